package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseReturnValueRule;
import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;

import java.util.Map;

/**
 * The return value is fetched from a mock server.
 */
public class RemoteReturnValueRule extends BaseReturnValueRule {

    /**
     * Address of the mock server API.
     */
    private String mockApiAddr;

    /**
     * "GET" (parameters in the query) or "POST" (parameters as a form).
     */
    private String requestMethod = "GET";

    /**
     * Request parameters; a value holding "$" is an expression over the mocked call's arguments,
     * see ExpressionUtil.
     */
    private Map<String, String> parameters;

    private Map<String, String> headers;

    /**
     * Milliseconds.
     */
    private int connectTimeout = 1000;

    /**
     * Milliseconds.
     */
    private int socketTimeout = 3000;

    public RemoteReturnValueRule() {
        super(MockReturnValueTypeEnum.FROM_REMOTE.getType());
    }

    public String getMockApiAddr() {
        return mockApiAddr;
    }

    public void setMockApiAddr(String mockApiAddr) {
        this.mockApiAddr = mockApiAddr;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
