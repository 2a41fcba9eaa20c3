/*
 * Keeps one MockProvider per return-value type code, loaded through SPI and each wrapped in
 * MockTracingHandler. It resolves a mock rule to the provider for its return-value type. A missing
 * rule, a missing return-value rule, or an unregistered type all fall back to the FIXED type.
 */
package com.alibaba.csp.pts.plugin.common.mock;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;
import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockProvider;
import com.alibaba.csp.pts.util.resource.SpiServiceLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MockProviderFactory {

    /**
     * Static and shared by all instances, so each constructor call reloads the SPI providers into
     * the same map. A provider with a type already present replaces the earlier one.
     */
    private static final Map<Integer, MockProvider> REGISTRY = new ConcurrentHashMap<>();

    private static final MockProviderFactory INSTANCE = new MockProviderFactory();

    public static MockProviderFactory getInstance() {
        return INSTANCE;
    }

    public MockProviderFactory() {
        initProvider();
    }

    private void initProvider() {
        List<MockProvider> beans = SpiServiceLoader.load(MockProvider.class);
        for (MockProvider provider : beans) {
            // Because of this wrapping, every provider that get returns records a tracing span
            // around its mock call.
            REGISTRY.put(provider.getType(), new MockTracingHandler(provider));
        }
    }

    public MockProvider get(BaseMockRule rule) {
        if (rule == null || rule.getReturnValueRule() == null) {
            // 默认处理类型为固定返回值
            return REGISTRY.get(MockReturnValueTypeEnum.FIXED.getType());
        }
        MockProvider provider = REGISTRY.get(rule.getReturnValueRule().getType());
        if (provider != null) {
            return provider;
        }
        // If no provider with the FIXED type was loaded, this returns null.
        return REGISTRY.get(MockReturnValueTypeEnum.FIXED.getType());
    }
}
