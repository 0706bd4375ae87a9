/*
 * Posts form-encoded requests to an XXL-JOB admin at the configured base URL. The caller logs in
 * first to get session cookies, then passes those cookies to each later call that lists or adds
 * business groups, executors and jobs. Every call goes through post, which sets the form content
 * type, joins the cookies into one Cookie header and turns a RestClientException into a logged
 * null. Lookups return the parsed body or null, and additions report whether the admin's JSON
 * answer carried code 200. One RestTemplate serves all calls, and the client keeps no session of
 * its own.
 */
package cn.melnorio.starter.xxl.client;

import cn.melnorio.starter.xxl.client.request.ExecutorAddRequest;
import cn.melnorio.starter.xxl.client.request.JobAddRequest;
import cn.melnorio.starter.xxl.client.response.ExecutorPageResponse;
import cn.melnorio.starter.xxl.client.response.GroupPageResponse;
import cn.melnorio.starter.xxl.client.response.JobPageResponse;
import cn.melnorio.starter.xxl.client.response.LoginResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Form posts to the XXL-JOB admin server. The executor (jobgroup) and job (jobinfo) calls are the
 * admin's own; the business group calls are under /bizgroup. Request failures are logged and give
 * null or false.
 */
public class XxlAdminClient {
    private static final Logger log = LoggerFactory.getLogger(XxlAdminClient.class);

    /**
     * getExecutorPage always asks for page 1 with this length, so any matches past this count are
     * never returned.
     */
    private static final int EXECUTOR_PAGE_SIZE = 100;

    private final RestTemplate restTemplate = new RestTemplate();
    private final String url;
    private final String username;
    private final String password;

    public XxlAdminClient(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * Tries up to tries times; a success carries the session cookies as name=value pairs.
     */
    public LoginResponse login(int tries) {
        LoginResponse loginResponse = new LoginResponse();
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("userName", username);
        params.add("password", password);
        // The loop stops at the first success. A failed attempt (null response, non-200 code or no
        // Set-Cookie header) just tries again. A tries value of zero or less posts nothing and
        // returns an unsuccessful response.
        for (int i = 0; i < tries && !loginResponse.isSuccess(); i++) {
            // Login is the one call sent without cookies, which makes post skip the Cookie header.
            ResponseEntity<Map> response = post(null, "/login", params, Map.class);
            List<String> cookies = response != null ? response.getHeaders().get(HttpHeaders.SET_COOKIE) : null;
            if (isOk(response) && cookies != null) {
                // Keeps only the name=value part before the first semicolon and drops attributes.
                // For example "SESSION=abc; Path=/; HttpOnly" becomes "SESSION=abc", ready to be
                // sent back by post.
                loginResponse.setCookie(cookies.stream().map(c -> c.split(";")[0]).collect(Collectors.toList()));
                loginResponse.setSuccess(true);
            }
        }
        return loginResponse;
    }

    public boolean addGroup(List<String> cookie, String name) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("name", name);
        return isOk(post(cookie, "/bizgroup/save", params, Map.class));
    }

    public GroupPageResponse getGroupPage(List<String> cookie, int pageNo, int size) {
        // pageNo is 1-based because page() turns it into a row offset. A failed request gives null
        // rather than an empty page.
        return body(post(cookie, "/bizgroup/pageList", page(pageNo, size), GroupPageResponse.class));
    }

    /**
     * Executors whose appname contains appName, up to the first hundred.
     */
    public ExecutorPageResponse getExecutorPage(List<String> cookie, String appName) {
        MultiValueMap<String, Object> params = page(1, EXECUTOR_PAGE_SIZE);
        params.add("appname", appName);
        params.add("title", "");
        return body(post(cookie, "/jobgroup/pageList", params, ExecutorPageResponse.class));
    }

    public boolean addExecutor(List<String> cookie, ExecutorAddRequest request) {
        return isOk(post(cookie, "/jobgroup/save", request.toMap(), Map.class));
    }

    /**
     * Jobs of the executor in any trigger state, filtered by description when jobDesc is given.
     */
    public JobPageResponse getJobPage(List<String> cookie, Integer executorId, String jobDesc, int pageNo, int size) {
        MultiValueMap<String, Object> params = page(pageNo, size);
        params.add("jobGroup", executorId);
        params.add("triggerStatus", -1);
        // A null jobDesc is sent as an empty string rather than left out of the form.
        params.add("jobDesc", Optional.ofNullable(jobDesc).orElse(""));
        params.add("executorHandler", "");
        params.add("author", "");
        return body(post(cookie, "/jobinfo/pageList", params, JobPageResponse.class));
    }

    public boolean addJob(List<String> cookie, JobAddRequest request) {
        return isOk(post(cookie, "/jobinfo/add", request.toMap(), Map.class));
    }

    private MultiValueMap<String, Object> page(int pageNo, int size) {
        MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        // Converts the 1-based page number into a row offset: page 3 of size 10 gives start 20 and
        // length 10, while page 0 would give a negative start.
        params.add("start", (pageNo - 1) * size);
        params.add("length", size);
        return params;
    }

    private <T> ResponseEntity<T> post(List<String> cookie, String path, MultiValueMap<String, Object> params, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        if (cookie != null) {
            // The cookies are joined into a single header, so [a=1, b=2] is sent as "a=1; b=2".
            headers.add(HttpHeaders.COOKIE, String.join("; ", cookie));
        }
        try {
            return restTemplate.postForEntity(url + path, new HttpEntity<>(params, headers), type);
        } catch (RestClientException e) {
            log.error("xxl-job admin {} fail: {}", path, e.getMessage());
            return null;
        }
    }

    private static <T> T body(ResponseEntity<T> response) {
        return response != null ? response.getBody() : null;
    }

    /**
     * The admin answers its changes with {"code": 200} on success.
     */
    private static boolean isOk(ResponseEntity<Map> response) {
        Map<?, ?> body = body(response);
        // The code must be parsed as an Integer 200 to match. A null body or a missing code counts
        // as failure.
        return body != null && Integer.valueOf(200).equals(body.get("code"));
    }
}
