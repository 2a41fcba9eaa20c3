/*
 * Routes each intercepted onMessage call by its first argument. A List goes to the batch handler,
 * and anything else, null included, goes to the single-record handler, whose accept then rejects
 * null.
 */
package com.alibaba.csp.pts.plugin.tracer.spring.kafka.v10x.consumer;

import com.taobao.csp.ahas.service.bridge.aop.plugin.DefaultEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.DispatchEnhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.util.List;

public class MessageListenerEnhancer extends DispatchEnhancer {

    private DefaultEnhancerHandler singleHandler;

    private DefaultEnhancerHandler batchHandler;

    {
        singleHandler = new DefaultEnhancerHandler(MessageListenerEnhancerSingleTracingHandler.class.getName());
        batchHandler = new DefaultEnhancerHandler(MessageListenerEnhancerBatchTracingHandler.class.getName());
    }


    @Override
    protected EnhancerHandler getHandler(InvokeEvent event) {
        if (event.getMethodArg(0) instanceof List) {
            return batchHandler;
        }
        return singleHandler;
    }
}
