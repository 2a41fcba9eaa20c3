package com.alibaba.csp.pts.config.manager.holder;

import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

/**
 * MySQL route and check rules, by database name.
 */
public class MySqlConfigHolder extends SqlConfigHolder {

    public MySqlConfigHolder(JSONArray databases) {
        super(databases);
    }
}
