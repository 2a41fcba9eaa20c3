/*
 * Codec wrapper that rewrites keys into shadow keys on encode and applies the rule's removal step
 * to keys on decode. Both directions use the RedisKeyRouteRule configured for the connection's
 * Redis URI. The URI is the right side of a Pair read lazily from the wrapped CommandArgs and is
 * cached once non-null. Values pass through unchanged. Failures other than PtsBlockException are
 * logged and wrapped in PtsUnknownException.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x.codec;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.SystemConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RedisConfigHolder;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.model.exception.PtsUnknownException;
import com.alibaba.csp.pts.plugin.common.redis.RedisKeyRouter;
import com.alibaba.csp.pts.util.collection.Pair;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldLazyGetter;

import io.lettuce.core.codec.RedisCodec;

import java.nio.ByteBuffer;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class PtsShadowKeyCodecWrapper implements RedisCodec<Object, Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PtsShadowKeyCodecWrapper.class);

    private RedisCodec delegate;
    private PTSFieldLazyGetter lazyGetter;
    private String redisUri;

    private PtsShadowKeyCodecWrapper(RedisCodec delegate, PTSFieldLazyGetter lazyGetter) {
        this.delegate = delegate;
        this.lazyGetter = lazyGetter;
    }

    public static RedisCodec create(RedisCodec rawCodec, PTSFieldLazyGetter lazyGetter) {
        return new PtsShadowKeyCodecWrapper(rawCodec, lazyGetter);
    }

    private String getRedisUri() {
        if (redisUri == null) {
            Pair<String, String> pair = (Pair<String, String>)lazyGetter.getValue(Pair.class);
            if (pair != null) {
                redisUri = pair.getRight();
            }
        }
        return redisUri;
    }

    @Override
    public Object decodeKey(ByteBuffer shadowKey) {
        // A disabled agent, an unknown URI or an empty buffer leaves the key for the delegate to
        // decode untouched.
        if (!RouteConfigManager.enableAgent() || getRedisUri() == null || !shadowKey.hasRemaining()) {
            return delegate.decodeKey(shadowKey);
        }
        ByteBuffer sourceKey = shadowKey;
        try {
            RedisConfigHolder redisConfigHolder = RouteConfigManager.getRedisConfigHolder();
            // The rule is looked up on every call rather than cached in this wrapper; without a
            // rule the buffer is decoded as received.
            RedisKeyRouteRule actionConfig = (RedisKeyRouteRule)redisConfigHolder.getRouteRule(getRedisUri(), RedisKeyRouteRule.class);
            if (actionConfig != null) {
                // Only the buffer's remaining bytes are the key (heap or direct buffer).
                byte[] keySrc = RedisKeyRouter.removeBytesShadowKey(actionConfig, bytes(shadowKey));
                // bytes() reads from a duplicate, so the incoming buffer's position is untouched;
                // the stripped key goes to the delegate in a fresh buffer.
                sourceKey = ByteBuffer.wrap(keySrc);
            }
        } catch (Exception ex) {
            LOGGER.error("shadowKey decode failed.", ex);
            throw new PtsUnknownException(ex);
        }
        return delegate.decodeKey(sourceKey);
    }

    @Override
    public Object decodeValue(ByteBuffer bytes) {
        return delegate.decodeValue(bytes);
    }

    @Override
    public ByteBuffer encodeKey(Object key) {
        // The delegate encodes first, so routing works on raw bytes whatever the key's Java type
        // is.
        ByteBuffer sourceKey = delegate.encodeKey(key);
        // An empty encoded key is returned before any config lookup.
        if (!sourceKey.hasRemaining()) {
            return sourceKey;
        }
        if (!RouteConfigManager.enableAgent() || getRedisUri() == null) {
            return sourceKey;
        }
        try {
            RedisConfigHolder redisConfigHolder = RouteConfigManager.getRedisConfigHolder();
            RedisKeyRouteRule actionConfig = (RedisKeyRouteRule)redisConfigHolder.getRouteRule(getRedisUri(), RedisKeyRouteRule.class);
            if (actionConfig == null) {
                // In strict routing mode, a URI without a route rule blocks the command instead of
                // letting the unshadowed key through.
                if (SystemConfigManager.isInStrictRoutingMode()) {
                    throw new PtsBlockException("strict mode, redis not configured " + redisUri);
                }
                // 无需改造
                return sourceKey;
            }
            // 判断该Key是否需要修改成影子key
            if (!RedisKeyRouter.accept(actionConfig, bytes(sourceKey))) {
                // 无需改造
                return sourceKey;
            }
            byte[] keyShadow = RedisKeyRouter.createBytesShadowKey(actionConfig, bytes(sourceKey));
            return ByteBuffer.wrap(keyShadow);
        } catch (PtsBlockException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("shadowKey encode failed.", ex);
            throw new PtsUnknownException(ex);
        }
    }

    /**
     * Copies only the bytes from position to limit through a duplicate, so the source buffer's
     * position and limit stay intact. For example, position 2 and limit 7 yield a 5-byte array
     * holding bytes 2 to 6.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    @Override
    public ByteBuffer encodeValue(Object value) {
        return delegate.encodeValue(value);
    }
}
