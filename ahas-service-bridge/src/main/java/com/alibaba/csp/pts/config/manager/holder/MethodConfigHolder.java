package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.mock.rule.MethodInvokeMockRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Mock rules for Java methods (class name, method name, parameter types), all of them or by method
 * name.
 */
public class MethodConfigHolder {

    private final List<MethodInvokeMockRule> rules;
    private final Map<String, List<MethodInvokeMockRule>> byMethod;

    public MethodConfigHolder(JSONArray rules) {
        this.rules = Rules.read(rules, MethodInvokeMockRule.class);
        this.byMethod = Rules.all(this.rules, new Rules.Key<MethodInvokeMockRule>() {
            @Override
            public String of(MethodInvokeMockRule rule) {
                return Rules.trim(rule.getMethodName());
            }
        });
    }

    public List<MethodInvokeMockRule> getMockRules() {
        return rules;
    }

    /**
     * @return the rules for the method name in configuration order, empty when none
     */
    public List<MethodInvokeMockRule> getMockRules(String methodName) {
        List<MethodInvokeMockRule> list = byMethod.get(methodName);
        return list == null ? Collections.<MethodInvokeMockRule>emptyList() : list;
    }
}
