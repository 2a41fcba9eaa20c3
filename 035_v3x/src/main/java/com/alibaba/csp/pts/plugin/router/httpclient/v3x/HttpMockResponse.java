/*
 * Fills an HttpClient 3.x method with a canned response from a fixed-HTTP rule by setting its
 * status line, response headers and body fields directly by reflection, so the method can be read
 * as if a server had answered. This bypasses the normal response parsing.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v3x;

import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;

import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderGroup;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.StatusLine;

public class HttpMockResponse{

    public static void handleResponse(FixedHttpResponseRule ruleResponse, HttpMethod httpMethod) throws HttpException {
        int statusCode = ruleResponse.getStatusCode();
        Map<String, String> headers = ruleResponse.getHeaders();
        String returnBody = ruleResponse.getReturnBody();

        // Parsing a fixed line yields a valid StatusLine, and the code is then overwritten, so a
        // rule with 503 reports status 503 while the reason text still reads "OK".
        StatusLine statusLine = new StatusLine("HTTP/1.1 200 OK");
        ReflectUtil.setFieldValueQuietly(statusLine, "statusCode", statusCode);
        ReflectUtil.setFieldValueQuietly(httpMethod, "statusLine", statusLine);

        // The method's existing headers are replaced only when the rule supplies a header map.
        if (headers != null) {
            HeaderGroup responseHeaders = new HeaderGroup();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Configured headers are set as response headers on the method.
                responseHeaders.addHeader(new Header(entry.getKey(), entry.getValue()));
            }
            ReflectUtil.setFieldValueQuietly(httpMethod, "responseHeaders", responseHeaders);
        }

        // A missing body becomes an empty array, so readers get zero bytes rather than null; the
        // text is encoded with the platform default charset.
        byte[] bodyBytes = returnBody == null ? "".getBytes() : returnBody.getBytes();

        ReflectUtil.setFieldValueQuietly(httpMethod, "responseBody", bodyBytes);
    }
}
