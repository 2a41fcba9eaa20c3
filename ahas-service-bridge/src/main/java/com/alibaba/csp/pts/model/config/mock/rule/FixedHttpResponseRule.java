/*
 * A return-value rule whose constructor fixes its type to the FIXED_HTTP code, so an instance
 * reports that kind whether it is built in code or bound from JSON. It carries a status code,
 * headers and a body.
 */
package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseReturnValueRule;
import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;

import java.util.Map;

/**
 * A fixed HTTP response (status code, headers, body), or a failure when throwException is set.
 */
public class FixedHttpResponseRule extends BaseReturnValueRule {

    /**
     * Stays 200 when the JSON gives no statusCode, because the setter is then never called.
     */
    private int statusCode = 200;

    private Map<String, String> headers;

    private String returnBody;

    /**
     * Primitive, so it is false when the JSON omits it.
     */
    private boolean throwException;

    public FixedHttpResponseRule() {
        super(MockReturnValueTypeEnum.FIXED_HTTP.getType());
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getReturnBody() {
        return returnBody;
    }

    public void setReturnBody(String returnBody) {
        this.returnBody = returnBody;
    }

    public boolean isThrowException() {
        return throwException;
    }

    public void setThrowException(boolean throwException) {
        this.throwException = throwException;
    }
}
