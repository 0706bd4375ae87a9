/*
 * Stand-in for the XXL-JOB admin server, which cannot be had here: a plain HTTP server that keeps
 * business groups, executors (jobgroup) and jobs (jobinfo) in memory, behind a login. After the
 * build:
 *
 *   java -Dxxl.port=8080 -Dxxl.username=admin -Dxxl.password=123456 \
 *        -cp stubs/servers/target/classes cn.melnorio.standin.XxlAdminStandIn
 *
 * POST /login (userName, password) sets the session cookie; then form posts to
 * /bizgroup/pageList and /bizgroup/save, /jobgroup/pageList and /jobgroup/save,
 * /jobinfo/pageList and /jobinfo/add. Lists page by start and length; ids are handed out in order.
 * A call without a valid session cookie is sent to /toLogin.
 */
package cn.melnorio.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Serves an in-memory imitation of the XXL-JOB admin form API over HTTP: a correct POST /login
 * adds a random UUID to the session set and returns it in the XXL_JOB_LOGIN_IDENTITY cookie, and
 * any other path without a known cookie value gets a 302 to /toLogin. The synchronized handle and
 * list getters share one lock, so a test reads consistent copies of the lists. Listing filters by
 * substring and slices by start and length. Saving requires the named fields, gives the next id as
 * size plus one, and accepts a job only if its jobGroup matches an executor id.
 */
public class XxlAdminStandIn extends StandInServer {

    private static final String COOKIE = "XXL_JOB_LOGIN_IDENTITY";

    private final String username;
    private final String password;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> groups = new ArrayList<>();
    private final List<Map<String, Object>> executors = new ArrayList<>();
    private final List<Map<String, Object>> jobs = new ArrayList<>();

    public XxlAdminStandIn(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        XxlAdminStandIn standIn = new XxlAdminStandIn(System.getProperty("xxl.username", "admin"), System.getProperty("xxl.password", "123456"));
        int port = standIn.start(Integer.parseInt(System.getProperty("xxl.port", "8080")));
        System.out.println("XXL-JOB admin stand-in on http://127.0.0.1:" + port);
    }

    public synchronized List<Map<String, Object>> groups() {
        return new ArrayList<>(groups);
    }

    public synchronized List<Map<String, Object>> executors() {
        return new ArrayList<>(executors);
    }

    public synchronized List<Map<String, Object>> jobs() {
        return new ArrayList<>(jobs);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        if ("/login".equals(path)) {
            if (!username.equals(form.get("userName")) || !password.equals(form.get("password"))) {
                answer(exchange, Map.of("code", 500, "msg", "账号或密码错误"));
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; HttpOnly");
            answer(exchange, Map.of("code", 200));
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !sessions.contains(cookie.replaceAll(".*" + COOKIE + "=([^;]*).*", "$1"))) {
            exchange.getResponseHeaders().add("Location", "/toLogin");
            send(exchange, 302, null, null);
            return;
        }
        switch (path) {
            case "/bizgroup/pageList":
                page(exchange, form, groups, g -> true);
                break;
            case "/bizgroup/save":
                save(exchange, form, groups, "name");
                break;
            case "/jobgroup/pageList":
                page(exchange, form, executors, e -> contains(e, form, "appname") && contains(e, form, "title"));
                break;
            case "/jobgroup/save":
                save(exchange, form, executors, "appname", "title");
                break;
            case "/jobinfo/pageList":
                page(exchange, form, jobs, j -> String.valueOf(j.get("jobGroup")).equals(form.get("jobGroup"))
                        && contains(j, form, "jobDesc") && contains(j, form, "executorHandler") && contains(j, form, "author"));
                break;
            case "/jobinfo/add":
                boolean executorExists = executors.stream().anyMatch(e -> e.get("id").toString().equals(form.get("jobGroup")));
                if (executorExists) {
                    save(exchange, form, jobs, "jobDesc", "author");
                } else {
                    answer(exchange, Map.of("code", 500, "msg", "jobGroup not found"));
                }
                break;
            default:
                send(exchange, 404, null, null);
        }
    }

    private static boolean contains(Map<String, Object> item, Map<String, String> form, String field) {
        String wanted = form.getOrDefault(field, "");
        return wanted.isEmpty() || String.valueOf(item.get(field)).contains(wanted);
    }

    private static void page(HttpExchange exchange, Map<String, String> form, List<Map<String, Object>> items,
                             Predicate<Map<String, Object>> filter) throws IOException {
        List<Map<String, Object>> matching = items.stream().filter(filter).collect(Collectors.toList());
        int start = Integer.parseInt(form.getOrDefault("start", "0"));
        int length = Integer.parseInt(form.getOrDefault("length", "10"));
        List<Map<String, Object>> data = matching.subList(Math.min(start, matching.size()), Math.min(start + length, matching.size()));
        answer(exchange, Map.of("recordsTotal", matching.size(), "recordsFiltered", matching.size(), "data", data));
    }

    /**
     * Stores the form under the next id when every required field is given.
     */
    private static void save(HttpExchange exchange, Map<String, String> form, List<Map<String, Object>> items, String... required)
            throws IOException {
        for (String field : required) {
            if (form.getOrDefault(field, "").isBlank()) {
                answer(exchange, Map.of("code", 500, "msg", field + " is required"));
                return;
            }
        }
        Map<String, Object> item = new LinkedHashMap<>();
        int id = items.size() + 1;
        item.put("id", id);
        item.putAll(form);
        items.add(item);
        System.out.println("XXL-JOB admin stand-in stored " + exchange.getRequestURI().getPath() + " " + item);
        answer(exchange, Map.of("code", 200, "content", String.valueOf(id)));
    }

    private static void answer(HttpExchange exchange, Map<String, Object> body) throws IOException {
        send(exchange, 200, "application/json;charset=UTF-8", json(body).getBytes(StandardCharsets.UTF_8));
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(XxlAdminStandIn::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value == null || value instanceof Number) {
            return String.valueOf(value);
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
