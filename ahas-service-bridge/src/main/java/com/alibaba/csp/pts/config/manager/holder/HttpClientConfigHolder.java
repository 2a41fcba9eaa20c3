package com.alibaba.csp.pts.config.manager.holder;

import com.alibaba.csp.pts.model.config.mock.rule.HttpClientMockRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

import java.util.Map;

/**
 * HTTP client mock rules, looked up by the request URI without query (scheme://host[:port]/path).
 */
public class HttpClientConfigHolder {

    private final Map<String, HttpClientMockRule> rules;

    public HttpClientConfigHolder(JSONArray rules) {
        this.rules = Rules.first(Rules.read(rules, HttpClientMockRule.class), new Rules.Key<HttpClientMockRule>() {
            @Override
            public String of(HttpClientMockRule rule) {
                return Rules.trim(rule.getHttpUri());
            }
        });
    }

    /**
     * @return the rule for exactly this URI, null when none
     */
    public HttpClientMockRule get(String uri) {
        return uri == null ? null : rules.get(uri);
    }
}
