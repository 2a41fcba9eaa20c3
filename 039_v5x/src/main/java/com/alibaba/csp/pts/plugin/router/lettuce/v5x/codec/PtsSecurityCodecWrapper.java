/*
 * Codec wrapper that checks each key being encoded against the data-check rules configured for the
 * connection's Redis URI, then delegates. All decoding and value encoding pass straight through.
 * The command name and URI come lazily from a Pair read out of the wrapped CommandArgs: the left
 * side is the command and the right side is the URI. Each is cached once it is found non-null. A
 * PtsBlockException from the check is logged and rethrown. Any other exception is wrapped in
 * PtsUnknownException, so the key is not encoded after a failed check.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x.codec;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RedisConfigHolder;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.model.exception.PtsUnknownException;
import com.alibaba.csp.pts.plugin.common.redis.RedisSecurityChecker;
import com.alibaba.csp.pts.util.collection.Pair;
import com.alibaba.csp.pts.util.redis.CommandEncoder;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldLazyGetter;

import io.lettuce.core.codec.RedisCodec;

import java.nio.ByteBuffer;
import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class PtsSecurityCodecWrapper implements RedisCodec<Object, Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PtsSecurityCodecWrapper.class);

    /**
     * The delegate is the codec this wrapper forwards to, either the raw codec or the shadow-key
     * wrapper. The two string fields cache values read from the Pair.
     */
    private RedisCodec delegate;
    private PTSFieldLazyGetter lazyGetter;
    private String redisUri;
    private String command;

    private PtsSecurityCodecWrapper(RedisCodec delegate, PTSFieldLazyGetter lazyGetter) {
        this.delegate = delegate;
        this.lazyGetter = lazyGetter;
    }

    public static RedisCodec create(RedisCodec rawCodec, PTSFieldLazyGetter fieldGetter) {
        return new PtsSecurityCodecWrapper(rawCodec, fieldGetter);
    }

    private String getRedisUri() {
        if (redisUri == null) {
            // A null Pair leaves the cache empty, so the next call reads the field again instead
            // of remembering the miss.
            Pair<String, String> pair = (Pair<String, String>)lazyGetter.getValue(Pair.class);
            if (pair != null) {
                redisUri = pair.getRight();
            }
        }
        return redisUri;
    }

    private String getCommand() {
        if (command == null) {
            Pair<String, String> pair = (Pair<String, String>)lazyGetter.getValue(Pair.class);
            if (pair != null) {
                command = pair.getLeft();
            }
        }
        return command;
    }

    @Override
    public Object decodeKey(ByteBuffer bytes) {
        return delegate.decodeKey(bytes);
    }

    @Override
    public Object decodeValue(ByteBuffer bytes) {
        return delegate.decodeValue(bytes);
    }

    @Override
    public ByteBuffer encodeKey(Object key) {
        // The check runs only when both the agent and data checking are enabled; otherwise
        // encoding is the delegate's alone.
        if (!RouteConfigManager.enableAgent() || !RouteConfigManager.enableDataCheck()) {
            return delegate.encodeKey(key);
        }
        securityCheck(getCommand(), key);
        return delegate.encodeKey(key);
    }

    private void securityCheck(String command, Object redisKey) {
        // A missing command, a null key or an unknown URI each skip the check, and the key is
        // encoded unchecked.
        if (command == null) {
            // 不检查
            return;
        }
        if (redisKey == null) {
            return;
        }
        if (getRedisUri() == null) {
            return;
        }
        try {
            RedisConfigHolder redisConfigHolder = RouteConfigManager.getRedisConfigHolder();
            List<BaseDataCheckRule> rules = redisConfigHolder.getCheckRules(getRedisUri());
            if (rules == null || rules.isEmpty()) {
                // 无需检查
                return;
            }
            // Only String and byte[] keys are checked. A byte[] key is first turned into a string
            // by CommandEncoder, and any other key type is only logged and then encoded.
            if (redisKey instanceof String) {
                RedisSecurityChecker.check(rules, command, (String)redisKey);
            }else if (redisKey instanceof byte[]) {
                String key = CommandEncoder.bytesToString((byte[])redisKey);
                RedisSecurityChecker.check(rules, command, key);
            }else {
                LOGGER.warn("check redisKey failed, type={}", redisKey.getClass().getName());
            }
        } catch (PtsBlockException ex) {
            LOGGER.warn(ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("check redisKey failed.", ex);
            throw new PtsUnknownException(ex);
        }
    }

    @Override
    public ByteBuffer encodeValue(Object value) {
        return delegate.encodeValue(value);
    }
}
