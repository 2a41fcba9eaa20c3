package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.mock.rule.DubboClientMockRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Dubbo consumer mock rules, looked up by method name.
 */
public class DubboConfigHolder {

    private final Map<String, List<DubboClientMockRule>> rules;

    public DubboConfigHolder(JSONArray rules) {
        this.rules = Rules.all(Rules.read(rules, DubboClientMockRule.class), new Rules.Key<DubboClientMockRule>() {
            @Override
            public String of(DubboClientMockRule rule) {
                return Rules.trim(rule.getMethodName());
            }
        });
    }

    /**
     * @return the rules for the method name in configuration order, empty when none
     */
    public List<DubboClientMockRule> getMockRules(String methodName) {
        List<DubboClientMockRule> list = rules.get(methodName);
        return list == null ? Collections.<DubboClientMockRule>emptyList() : list;
    }
}
