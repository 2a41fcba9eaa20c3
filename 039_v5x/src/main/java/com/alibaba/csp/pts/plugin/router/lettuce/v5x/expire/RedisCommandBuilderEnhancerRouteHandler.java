/*
 * Caps the expiry of Redis expire-style commands built for traffic that carries the REDIRECT test
 * bag. Before each intercepted builder method runs, the handler reads a String field from the
 * builder as the Redis URI and looks up the RedisKeyRouteRule configured for it. When that rule
 * has an expire time, the handler rewrites argument 1 of the call in place, so the command never
 * sets a longer lifetime than the rule allows. Other traffic, builders without a URI, and rules
 * without an expire time pass through unchanged.
 */
package com.alibaba.csp.pts.plugin.router.lettuce.v5x.expire;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.RedisConfigHolder;
import com.alibaba.csp.pts.model.config.route.redis.route.RedisKeyRouteRule;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.concurrent.TimeUnit;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RedisCommandBuilderEnhancerRouteHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisCommandBuilderEnhancerRouteHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Every intercepted call is accepted; filtering by traffic and by rule happens in
        // beforeAdvice.
        return true;
    }

    //利用agent提供当前流量路由信息,修改过期时间
    @Override
    public void beforeAdvice(InvokeEvent event) {
        if(!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)){
            return;
        }else {
            // The URI is taken from whichever String field the accessor finds on the builder; if
            // it yields null, nothing is changed.
            String redisUri = (String) PTSFieldAccessor.getFieldValue(event.getTarget(),String.class);
            if(redisUri==null){
                return;
            }
            //取 redisKeyRules
            RedisConfigHolder configHolder = RouteConfigManager.getRedisConfigHolder();
            RedisKeyRouteRule routeRule = configHolder.getRouteRule(redisUri, RedisKeyRouteRule.class);
            if(null ==routeRule || null == routeRule.getExpireTime() ){
                return;
            }
            Integer expireTime = routeRule.getExpireTime();
            modifyExpireTime(event, expireTime);
        }
    }

    private void modifyExpireTime(InvokeEvent event, Integer expireTime) {

        // Argument 1 holds the expiry for all six matched commands. It is replaced inside the
        // call's own argument array before the builder method runs.
        Long oldExpireTime = (Long) event.getMethodArgs()[1];
        // Upper-casing lets the lowercase names matched by the pointcut compare against the
        // command names; a name outside the six leaves the argument untouched.
        String methodName = event.getMethodName().toUpperCase();
        if("EXPIRE".equals(methodName)){ //过期时间为秒数，命令对应的参数位置为1
            event.getMethodArgs()[1] = modifyExpireTime(expireTime, oldExpireTime, TimeUnit.SECONDS);
        } else if("EXPIREAT".equals(methodName)){ //过期时间为时间戳，单位为秒，命令对应的参数位置为1
            event.getMethodArgs()[1] = modifyExpireTimeAt(expireTime, oldExpireTime, TimeUnit.SECONDS);
        } else if("PEXPIRE".equals(methodName)){ //过期时间为毫秒数，命令对应的参数位置为1
            event.getMethodArgs()[1] = modifyExpireTime(expireTime, oldExpireTime, TimeUnit.MICROSECONDS);
        }else if("PEXPIREAT".equals(methodName)){ //过期时间为时间戳，单位为毫秒，命令对应的参数位置为1
            event.getMethodArgs()[1] = modifyExpireTimeAt(expireTime, oldExpireTime, TimeUnit.MICROSECONDS);
        }else if("SETEX".equals(methodName)){ //过期时间为秒数，命令对应的参数位置为1
            event.getMethodArgs()[1] = modifyExpireTime(expireTime, oldExpireTime, TimeUnit.SECONDS);
        }else if("PSETEX".equals(methodName)){ //过期时间为毫秒，命令对应的参数位置为1
            event.getMethodArgs()[1] = modifyExpireTime(expireTime, oldExpireTime, TimeUnit.MICROSECONDS);
        }
    }

    /**
     * @param newExpireTime 压测时配置的过期时间，单位为秒
     * @param expireTimeAt 命令时间的过期时间，为时间戳，单位为秒或毫秒
     */
    private Long modifyExpireTimeAt(int newExpireTime, Long expireTimeAt, TimeUnit timeUnit){
        // Any unit other than SECONDS is treated as milliseconds. Example: with now at 1000 s and
        // a rule of 60 s, a command timestamp of 2000 becomes 1060, while 1030 is kept.
        if(TimeUnit.SECONDS.equals(timeUnit)){
            // 将当前时间+压测配置的相对过期时间赋值给临时变量,作为绝对过期时间
            long deadline = System.currentTimeMillis()/1000 + newExpireTime;
            // 若命令带来的时间大于临时变量,取临时变量;否则使用命令时间;
            if (expireTimeAt > deadline) {
                return deadline;
            }
            return expireTimeAt;
        }else {
            // 将当前时间+压测配置的相对过期时间赋值给临时变量,作为绝对过期时间  s->ms
            long deadline = System.currentTimeMillis() + newExpireTime*1000L;
            // 若命令带来的时间大于临时变量,取临时变量;否则使用命令时间;
            if (expireTimeAt > deadline) {
                return deadline;
            }
            return expireTimeAt;
        }

    }

    /**
     * @param newExpireTime 压测时配置的过期时间，单位为秒
     * @param expireTime 命令中的过期时间，该时间为相对时间，单位为秒或毫秒
     */
    private Long modifyExpireTime(Integer newExpireTime, Long expireTime, TimeUnit timeUnit){
       // Only the SECONDS branch compares against the rule directly; every other unit is compared
       // against the rule converted to milliseconds. Example: with a rule of 60, PSETEX with
       // 120000 ms gives 60000, while 30000 ms is kept because it is already shorter.
       if(TimeUnit.SECONDS.equals(timeUnit)){
           // 默认取传入压测配置的过期时间,若命令过期时间小于压测配置过期时间,则取命令时间;
           if(expireTime>newExpireTime){
               return newExpireTime.longValue();
           }
       }else {    //毫秒
           // 默认取传入压测配置的过期时间,若命令过期时间小于压测配置过期时间,则取命令时间;
           long newExpireTimeMillis = newExpireTime*1000L;
           if(expireTime>newExpireTimeMillis){
               return newExpireTimeMillis;
           }
       }
        return expireTime;
    }


    /**
     * No work is needed after the call or on failure, because the change is made to the arguments
     * beforehand.
     */
    @Override
    public void afterAdvice(InvokeEvent event, Object o) {

    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }

}
