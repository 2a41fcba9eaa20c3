/*
 * Builds a fixed mocked result from the rule: either a PtsBlockException when the rule asks for
 * one, or the configured body converted by createObject.
 */
package com.alibaba.csp.pts.plugin.common.mock.provider;

import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.model.config.mock.rule.FixedReturnValueRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;

import java.lang.reflect.Type;

/**
 * json 类型的provider
 */
public class SimpleMockProvider extends BaseMockProvider {

    @Override
    public Integer getType() {
        return MockReturnValueTypeEnum.FIXED.getType();
    }

    @Override
    protected Object getMockedObject(MockRequest request) throws Exception {

        FixedReturnValueRule valueRule = request.getReturnValueRule(FixedReturnValueRule.class);
        if (valueRule == null) {
            return null;
        }
        // The exception is returned, not thrown, so the base class routes it to throwImmediately
        // and caches it, reusing the same instance for this rule.
        if (valueRule.isThrowException()) {
            return new PtsBlockException("request blocked by mock.");
        }

        Type genericReturnType = request.getInvokeEvent().getMethod().getGenericReturnType();

        return createObject(request.getClassLoader(), request.getReturnType(), valueRule.getReturnBody(), genericReturnType);
    }
}
