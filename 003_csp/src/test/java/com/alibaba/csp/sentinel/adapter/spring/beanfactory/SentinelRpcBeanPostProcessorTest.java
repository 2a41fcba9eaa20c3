/*
 * Runs the RPC bean post-processor, with HSF context on, over an HSF provider that holds an HSF
 * consumer field. It checks the method signatures the processor records in
 * SentinelServiceDiscoveryUtil.methodCache.
 */
package com.alibaba.csp.sentinel.adapter.spring.beanfactory;

import com.alibaba.boot.hsf.annotation.HSFConsumer;
import com.alibaba.boot.hsf.annotation.HSFProvider;
import com.alibaba.csp.sentinel.setting.SentinelServiceDiscoveryUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SentinelRpcBeanPostProcessorTest {

    @Test
    void hsfProviderAndConsumerMethodsAreCached() {
        new SentinelRpcBeanPostProcessor().setHsfContextEnabled(true).postProcessAfterInitialization(new Provider(), "provider");
        // Keys follow SentinelRpcUtils.getResourceName, and the values are generic return type
        // names.
        assertEquals("java.lang.String", SentinelServiceDiscoveryUtil.methodCache.get(Provider.class.getName() + ":hello(java.lang.String)"));
        assertEquals("java.util.List<java.lang.Long>", SentinelServiceDiscoveryUtil.methodCache.get(Remote.class.getName() + ":ids(int,long)"));
        // The type variable T is expected to be recorded as java.lang.Object.
        assertEquals("java.lang.Object", SentinelServiceDiscoveryUtil.methodCache.get(Remote.class.getName() + ":first(java.lang.String)"));
    }

    interface Remote {
        List<Long> ids(int page, long from);

        <T> T first(String key);
    }

    @HSFProvider
    static class Provider {
        @HSFConsumer
        Remote remote;

        public String hello(String name) {
            return name;
        }
    }
}
