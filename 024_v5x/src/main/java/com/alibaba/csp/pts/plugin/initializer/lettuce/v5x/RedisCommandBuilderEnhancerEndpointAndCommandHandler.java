/*
 * Tags each Lettuce command that the builder creates with the command name, the builder's Redis
 * address and the current trace span. accept skips command types listed in
 * RedisCommandList.excludes(). For the other types, beforeAdvice stores a (command name, address)
 * Pair on the CommandArgs argument. afterAdvice then stores the current SOFA trace span on the
 * returned command object. throwAdvice is empty, so exceptions from the intercepted call add no
 * tagging.
 */
package com.alibaba.csp.pts.plugin.initializer.lettuce.v5x;

import com.alibaba.csp.pts.plugin.common.redis.RedisCommandList;
import com.alibaba.csp.pts.util.collection.Pair;
import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.protocol.CommandType;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RedisCommandBuilderEnhancerEndpointAndCommandHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisCommandBuilderEnhancerEndpointAndCommandHandler.class);

    @Override
    public boolean accept(InvokeEvent event) {
        // Argument 0 is the CommandType in the matched createCommand signature. The exclusion list
        // is checked against the enum's name(), so its entries must be exact type names.
        CommandType commandType = event.getMethodArg(0);
        if (RedisCommandList.excludes().contains(commandType.name())) {
            return false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeAdvice(InvokeEvent event) {
        // 从命令构建器中获取Redis地址字符串
        Object commandBuilder = event.getTarget();
        // The address is looked up by its value type, String, rather than by a field name.
        String redisUri = PTSFieldAccessor.getFieldValue(commandBuilder, String.class);

        // 拿出入参CommandType、CommandArgs实例
        CommandType commandType = event.getMethodArg(0);
        // Index 2 is the CommandArgs parameter. Index 1, the CommandOutput, is not read.
        CommandArgs commandArgs = event.getMethodArg(2);

        // 构建Pair对象：命令名和Redis地址
        Pair<String, String> pair = new Pair<>(commandType.name(), redisUri);

        // 赋值
        PTSFieldAccessor.setFieldValue(commandArgs, pair);
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        // 把TraceContext里的当前Span注入到返回的命令对象里面
        PTSFieldAccessor.setFieldValue(returnValue, SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan());
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {

    }
}
