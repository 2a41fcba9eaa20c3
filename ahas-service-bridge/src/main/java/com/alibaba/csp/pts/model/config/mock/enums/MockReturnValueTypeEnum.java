package com.alibaba.csp.pts.model.config.mock.enums;

/**
 * How a mock produces its return value; the code is the {@code type} of a return-value rule.
 */
public enum MockReturnValueTypeEnum {

    /**
     * A fixed JSON body turned into the method's return type, or a fixed failure.
     */
    FIXED(1),

    /**
     * The body is fetched from a mock server.
     */
    FROM_REMOTE(2),

    /**
     * A fixed HTTP response: status code, headers and body.
     */
    FIXED_HTTP(3);

    private final int type;

    MockReturnValueTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
