package com.alibaba.csp.pts.model.config.route.redis.route;

import java.util.Set;

/**
 * Load-test Redis keys get a prefix.
 */
public class RedisKeyRouteRule {

    private String keyPrefix;

    /**
     * Keys that are never prefixed; "*" excludes every key.
     */
    private Set<String> excludeKeys;

    /**
     * Upper bound, in seconds, for the expire time of prefixed keys; null or 0 for none.
     */
    private Integer expireTime;

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public Set<String> getExcludeKeys() {
        return excludeKeys;
    }

    public void setExcludeKeys(Set<String> excludeKeys) {
        this.excludeKeys = excludeKeys;
    }

    public Integer getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Integer expireTime) {
        this.expireTime = expireTime;
    }
}
