package com.alibaba.csp.pts.plugin.common.jdk;

import com.alibaba.csp.pts.tracer.plugin.sofa.async.AsyncTraceContext;

/**
 * 异步任务的包装
 */
public interface AsyncTaskWrapper {

    /**
     * 获得异步回调的跟踪上下文
     * 
     * @return 创建包装时捕获的跟踪上下文
     */
    AsyncTraceContext getTraceContext();

}
