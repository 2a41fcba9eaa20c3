/*
 * Builds a rule's API name by joining class and method with '#', e.g. "a.B" and "run" give
 * "a.B#run".
 */
package com.alibaba.csp.pts.plugin.router.method;

import com.alibaba.csp.pts.model.config.mock.rule.MethodInvokeMockRule;

public class MethodMockAdapter {

    protected static String getRpcApi(MethodInvokeMockRule mockRule) {
        return mockRule.getClassName() + "#" + mockRule.getMethodName();
    }

}
