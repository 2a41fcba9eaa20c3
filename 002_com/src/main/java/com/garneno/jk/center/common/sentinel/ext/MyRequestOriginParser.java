/*
 * Gives Sentinel the request's remote host as the caller origin, falling back to "default" when
 * that host is null, empty or whitespace.
 */
package com.garneno.jk.center.common.sentinel.ext;

import com.alibaba.csp.sentinel.adapter.servlet.callback.RequestOriginParser;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class MyRequestOriginParser implements RequestOriginParser {
    @Override
    public String parseOrigin(HttpServletRequest request) {
        String origin = request.getRemoteHost();
        if (StringUtils.isBlank(origin)) {
            origin = "default";
        }
        return origin;
    }
}
