package com.alibaba.csp.sentinel.datasource.acm;

import com.alibaba.csp.ahas.shaded.com.alibaba.fastjson.JSON;

/**
 * A config as the console writes it to the config centre: a JSON envelope whose {@code data}
 * holds the rules, as a JSON string or as JSON.
 */
public class RulesAcmFormat {

    private final String data;

    public RulesAcmFormat(String raw) {
        this.data = JSON.parseObject(raw).getString("data");
    }

    public String getData() {
        return data;
    }
}
