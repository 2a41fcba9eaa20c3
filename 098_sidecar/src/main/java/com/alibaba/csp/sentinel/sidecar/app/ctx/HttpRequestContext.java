package com.alibaba.csp.sentinel.sidecar.app.ctx;

/**
 * The parts of an HTTP request that API definitions match on.
 */
public class HttpRequestContext {

    private final String host;
    private final String path;
    private final String clientRequestPath;

    public HttpRequestContext(String host, String path, String clientRequestPath) {
        this.host = host;
        this.path = path;
        this.clientRequestPath = clientRequestPath;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getClientRequestPath() {
        return clientRequestPath;
    }

    /**
     * The resource name of a request that matches no API under the DefaultHost strategy: its
     * host.
     */
    public String getDefaultHost() {
        return host;
    }

    @Override
    public String toString() {
        return "HttpRequestContext{host='" + host + "', path='" + path + "', clientRequestPath='"
                + clientRequestPath + "'}";
    }
}
