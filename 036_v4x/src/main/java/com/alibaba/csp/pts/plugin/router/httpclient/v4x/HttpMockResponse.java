/*
 * Builds an HTTP/1.1 response from a fixed-response mock rule, carrying the rule's status code,
 * each of its headers, and its body as a JSON string entity. Its close does nothing, since the
 * response is built in memory and holds no connection.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v4x;

import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;

import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * The fixed response of a mock rule, returned by doExecute in place of the real call.
 */
public class HttpMockResponse extends BasicHttpResponse implements CloseableHttpResponse {

    private HttpMockResponse(int statusCode) {
        // The reason phrase is null; only the status code comes from the rule.
        super(HttpVersion.HTTP_1_1, statusCode, null);
    }

    public static CloseableHttpResponse getInstance(FixedHttpResponseRule ruleResponse) {
        HttpMockResponse response = new HttpMockResponse(ruleResponse.getStatusCode());
        // A rule without headers gives a response with no headers.
        if (ruleResponse.getHeaders() != null) {
            for (Map.Entry<String, String> entry : ruleResponse.getHeaders().entrySet()) {
                response.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // A null body becomes an empty entity rather than no entity, so callers reading the entity
        // get an empty string.
        String returnBody = ruleResponse.getReturnBody() == null ? "" : ruleResponse.getReturnBody();
        response.setEntity(new StringEntity(returnBody, ContentType.APPLICATION_JSON));
        return response;
    }

    @Override
    public void close() {
    }
}
