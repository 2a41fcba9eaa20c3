/*
 * Builds the rpc api label of a mock span from the request method and path.
 */
package com.alibaba.csp.pts.plugin.router.spring.web.client;

import java.net.URI;

import org.springframework.http.HttpMethod;

/**
 * mock span 的 rpc api：请求方法加路径，如 "GET /pay"
 */
public class RestTemplateMockAdapter {

    public static String getRpcApi(URI uri, HttpMethod method) {
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        return method == null ? path : method.name() + " " + path;
    }
}
