/*
 * Builds an in-memory ClientHttpResponse from a fixed mock rule, so a RestTemplate response
 * extractor can read it as if a server had answered. The constructor copies the status, headers
 * and body once, and the getters only read those fields.
 */
package com.alibaba.csp.pts.plugin.router.spring.web.client;

import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

/**
 * 用于mock请求，返回规则中配置的固定响应
 *
 */
public class MockClientHttpResponse implements ClientHttpResponse {

    private static final Charset UTF8 = Charset.forName("utf-8");

    private int statusCode = 200;

    private HttpHeaders headers = new HttpHeaders();

    private String responseText;

    public MockClientHttpResponse(FixedHttpResponseRule responseRule){
        // A status of zero or below in the rule keeps the default 200.
        if (responseRule.getStatusCode() > 0){
            this.statusCode = responseRule.getStatusCode();
        }

        if (responseRule.getHeaders() != null){
            for (Map.Entry<String, String> entry : responseRule.getHeaders().entrySet()) {
                this.headers.add(entry.getKey(), entry.getValue());
            }
        }

        this.responseText = responseRule.getReturnBody();
        // A missing body becomes an empty string, so getBody yields an empty stream instead of
        // failing.
        if (this.responseText == null)
            this.responseText = "";
    }

    @Override
    public HttpStatus getStatusCode() {
        return HttpStatus.valueOf(this.statusCode);
    }

    @Override
    public int getRawStatusCode() {
        return this.statusCode;
    }

    @Override
    public String getStatusText() {
        // Returns the enum constant name, not a reason phrase; for example, 404 gives NOT_FOUND.
        // valueOf throws for codes that HttpStatus does not define.
        return HttpStatus.valueOf(this.statusCode).name();
    }


    @Override
    public void close() {

    }

    @Override
    public InputStream getBody() {
        if (this.responseText == null)
            this.responseText = "";
        // The body is encoded as UTF-8 again on each call, so every caller gets a fresh stream
        // positioned at the start.
        return new ByteArrayInputStream(this.responseText.getBytes(UTF8));
    }

    @Override
    public HttpHeaders getHeaders() {
        return this.headers;
    }
}
