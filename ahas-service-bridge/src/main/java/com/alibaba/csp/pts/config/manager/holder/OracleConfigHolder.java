package com.alibaba.csp.pts.config.manager.holder;

import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

/**
 * Oracle route and check rules, by database name.
 */
public class OracleConfigHolder extends SqlConfigHolder {

    public OracleConfigHolder(JSONArray databases) {
        super(databases);
    }
}
