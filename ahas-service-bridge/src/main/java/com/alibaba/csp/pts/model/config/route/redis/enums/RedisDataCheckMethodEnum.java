package com.alibaba.csp.pts.model.config.route.redis.enums;

/**
 * How Redis keys are checked for mixed test and real data.
 */
public enum RedisDataCheckMethodEnum {

    /**
     * A number captured from the key by a regex, against an offset (RedisRegexOffsetDataCheckRule).
     */
    RegexOffsetCheck(1);

    private final int value;

    RedisDataCheckMethodEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
