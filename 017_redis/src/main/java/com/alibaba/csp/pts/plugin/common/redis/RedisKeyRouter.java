/*
 * Turns Redis keys into shadow keys by putting the rule's key prefix in front, for both String and
 * byte[] keys, and can strip that prefix again. route walks the given argument positions, asks
 * accept whether each key is eligible under the rule's exclude list, and replaces it in place.
 * Prefixing can be repeated safely because an already-prefixed key comes back unchanged.
 */
package com.alibaba.csp.pts.plugin.common.redis;

import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.util.redis.CommandEncoder;
import com.taobao.csp.third.org.apache.commons.lang3.ArrayUtils;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.List;

public class RedisKeyRouter {

    /**
     * Returns true only if at least one argument was rewritten; keys rejected by accept, null
     * arguments among them, are left as they are. Any key that is neither String nor byte[] stops
     * the command with PtsBlockException.
     */
    public static boolean route(RedisKeyRouteRule rule, List<Integer> keyIndex, String command, Object[] commandArgs) {
        if (rule == null || StringUtils.isEmpty(rule.getKeyPrefix()) || keyIndex == null) {
            return false;
        }
        boolean shadowed = false;
        for (Integer index : keyIndex) {
            // 不影子化的key
            if (!accept(rule, commandArgs[index])) {
                continue;
            }
            if (commandArgs[index] instanceof String) {
                commandArgs[index] = createStringShadowKey(rule, (String) commandArgs[index]);
            } else if (commandArgs[index] instanceof byte[]) {
                commandArgs[index] = createBytesShadowKey(rule, (byte[]) commandArgs[index]);
            } else {
                throw new PtsBlockException("fail create shadow key, type unsupported " + commandArgs[index].getClass());
            }
            shadowed = true;
        }
        return shadowed;
    }

    public static boolean accept(RedisKeyRouteRule rule, Object key) {
        if (rule == null || key == null || StringUtils.isEmpty(rule.getKeyPrefix())) {
            return false;
        }
        if (rule.getExcludeKeys() == null || rule.getExcludeKeys().isEmpty()) {
            return true;
        }
        // A "*" entry excludes every key; otherwise a key must match an entry exactly in its
        // string form, with no pattern syntax applied.
        if (rule.getExcludeKeys().size() >= 1 && rule.getExcludeKeys().contains("*")) {
            return false;
        }
        String keyStr = CommandEncoder.toString(key);
        return !rule.getExcludeKeys().contains(keyStr);
    }

    public static Object createShadowKey(RedisKeyRouteRule rule, Object key) {
        if (key instanceof String) {
            return createStringShadowKey(rule, (String) key);
        }
        if (key instanceof byte[]) {
            return createBytesShadowKey(rule, (byte[]) key);
        }
        throw new PtsBlockException("unsupported key type, " + key.getClass().getName());
    }


    public static String createStringShadowKey(RedisKeyRouteRule rule, String redisKey) {
        if (redisKey == null) {
            return null;
        }
        if (isRedisKeyShadowed(rule.getKeyPrefix(), redisKey)) {
            return redisKey;
        }
        return rule.getKeyPrefix() + redisKey;
    }


    public static byte[] createBytesShadowKey(RedisKeyRouteRule rule, byte[] redisKey) {
        if (redisKey == null) {
            return null;
        }
        if (isRedisKeyShadowed(CommandEncoder.stringToBytes(rule.getKeyPrefix()), redisKey)) {
            return redisKey;
        }
        // Builds a new array of the prefix bytes followed by the key bytes, so prefix "pt_" and
        // key "k1" give "pt_k1".
        return ArrayUtils.addAll(CommandEncoder.stringToBytes(rule.getKeyPrefix()), redisKey);
    }

    public static byte[] removeBytesShadowKey(RedisKeyRouteRule rule, byte[] redisKey) {
        if (redisKey == null) {
            return null;
        }
        byte[] prefix = CommandEncoder.stringToBytes(rule.getKeyPrefix());
        if (isRedisKeyShadowed(prefix, redisKey)) {
            // Copies only the bytes after the prefix; a key without the prefix comes back as the
            // same array.
            byte[] bytes = new byte[redisKey.length - prefix.length];
            System.arraycopy(redisKey, prefix.length, bytes, 0, redisKey.length - prefix.length);
            return bytes;
        }
        return redisKey;
    }

    /**
     * With an empty prefix this String overload matches any non-null key, even an empty one,
     * unlike the byte overload, which rejects an empty key.
     */
    public static boolean isRedisKeyShadowed(String prefix, String redisKey) {
        return redisKey != null && redisKey.startsWith(prefix);
    }

    /**
     * Compares the two arrays byte by byte from the start; an empty key is never shadowed, while
     * an empty prefix matches any non-empty key.
     */
    public static boolean isRedisKeyShadowed(byte[] prefix, byte[] redisKey) {
        if (redisKey == null || redisKey.length == 0) {
            return false;
        }
        if (prefix.length > redisKey.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (redisKey[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

}
