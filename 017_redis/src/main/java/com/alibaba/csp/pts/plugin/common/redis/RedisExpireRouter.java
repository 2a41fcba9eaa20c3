/*
 * Caps the expiry argument of a Redis command at the rule's expire time, rewriting that argument
 * in place in commandArgs. The rule's value is read as seconds and converted to the command's
 * unit, and to an absolute epoch time when the command takes a timestamp.
 */
package com.alibaba.csp.pts.plugin.common.redis;

import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.util.redis.CommandEncoder;
import com.alibaba.csp.pts.util.redis.CommandExpire;

import java.util.concurrent.TimeUnit;

public class RedisExpireRouter {

    public static void route(RedisKeyRouteRule rule, CommandExpire expire, String command, Object[] commandArgs) {
        if (rule == null || expire == null){
            return;
        }
        if (rule.getExpireTime() == null || rule.getExpireTime() <= 0) {
            return;
        }
        long oldExpire = CommandEncoder.toLong(commandArgs[expire.getIndex()]);
        long newExpire = -1;
        if (expire.isAt()) {
            if (TimeUnit.SECONDS.equals(expire.getUnit())) {
                newExpire = System.currentTimeMillis() / 1000 + rule.getExpireTime();
            } else if (TimeUnit.MILLISECONDS.equals(expire.getUnit())) {
                newExpire = System.currentTimeMillis() + rule.getExpireTime() * 1000L;
            }
        } else {
            if (TimeUnit.SECONDS.equals(expire.getUnit())) {
                newExpire = rule.getExpireTime();
            } else if (TimeUnit.MILLISECONDS.equals(expire.getUnit())) {
                newExpire = rule.getExpireTime() * 1000L;
            }
        }
        // Only ever shortens: with a rule of 60 s, a relative seconds argument of 3600 becomes
        // "60" while 30 stays. An unrecognised unit leaves newExpire at -1, so nothing changes.
        if (newExpire > 0 && oldExpire > newExpire) {
            commandArgs[expire.getIndex()] = CommandEncoder.stringToBytes(String.valueOf(newExpire));
        }
    }


}
