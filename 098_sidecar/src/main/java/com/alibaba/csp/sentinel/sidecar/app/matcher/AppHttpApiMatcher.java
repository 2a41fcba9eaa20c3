/*
 * Contract for mapping an HTTP request to a resource name.
 */
package com.alibaba.csp.sentinel.sidecar.app.matcher;

import com.alibaba.csp.sentinel.sidecar.client.SentinelHttpRequest;

import java.util.regex.Pattern;

/**
 * RequestURI and RequestPath mapping
 */
public interface AppHttpApiMatcher {

    String getResourceName(SentinelHttpRequest request);

    static boolean regexMatch(Pattern pattern, CharSequence str) {
        // find() matches anywhere in the input, so the pattern "api" matches "/v1/api/x".
        return pattern.matcher(str).find();
    }
}
