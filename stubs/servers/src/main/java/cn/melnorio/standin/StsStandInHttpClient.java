/*
 * Stand-in plumbing for Aliyun STS, which cannot be reached here: an http client for the Aliyun
 * core SDK that sends every request to the OSS and STS stand-in instead of the address the SDK
 * builds. Chosen by settings alone, with no change to the starter:
 *
 *   -Daliyuncs.sdk.httpclient=cn.melnorio.standin.StsStandInHttpClient
 *   -Dsts.stand-in.url=http://127.0.0.1:9000
 */
package cn.melnorio.standin;

import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.CallBack;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.HttpClientConfig;
import com.aliyuncs.http.HttpRequest;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.http.IHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Future;

public class StsStandInHttpClient extends IHttpClient {

    public StsStandInHttpClient(HttpClientConfig clientConfig) throws ClientException {
        super(clientConfig);
    }

    /**
     * The HttpClientConfig is ignored, so its connect and read timeouts never reach the
     * connection, unlike the SDK's own clients, which apply them.
     */
    @Override
    protected void init(HttpClientConfig clientConfig) {
    }

    @Override
    public HttpResponse syncInvoke(HttpRequest request) throws IOException {
        URI original = URI.create(request.getSysUrl());
        String target = System.getProperty("sts.stand-in.url") + original.getRawPath()
                + (original.getRawQuery() != null ? "?" + original.getRawQuery() : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(request.getSysMethod().name());
        request.getSysHeaders().forEach(connection::setRequestProperty);
        byte[] content = request.getHttpContent();
        if (content != null && content.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
        }
        HttpResponse response = new HttpResponse(target);
        response.setStatus(connection.getResponseCode());
        try (InputStream in = response.isSuccess() ? connection.getInputStream() : connection.getErrorStream()) {
            response.setHttpContent(in != null ? in.readAllBytes() : new byte[0], "UTF-8", FormatType.JSON);
        }
        return response;
    }

    @Override
    public Future<HttpResponse> asyncInvoke(HttpRequest apiRequest, CallBack callback) {
        // Async calls throw here, whereas the SDK's own clients run them and report to the
        // callback.
        throw new UnsupportedOperationException("not supported by the stand-in");
    }

    @Override
    public void ignoreSSLCertificate() {
    }

    @Override
    public void restoreSSLCertificate() {
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public void close() {
    }
}
