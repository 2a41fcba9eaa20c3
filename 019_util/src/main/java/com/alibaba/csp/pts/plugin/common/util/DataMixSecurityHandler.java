/*
 * Supplies how an element's test tag is read and what to do when it is dropped.
 */
package com.alibaba.csp.pts.plugin.common.util;

import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

public interface DataMixSecurityHandler<T> {

    TestBagEnum getTestBag(T object);

    void handleRemoveObject(InvokeEvent event, T object);

}
