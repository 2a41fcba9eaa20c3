package com.alibaba.csp.pts.config.manager.holder;

import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

/**
 * SQL Server route and check rules, by database name.
 */
public class SqlServerConfigHolder extends SqlConfigHolder {

    public SqlServerConfigHolder(JSONArray databases) {
        super(databases);
    }
}
