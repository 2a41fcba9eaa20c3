/*
 * Validates SQL about to run when the agent and data checking are both enabled. Each row of bound
 * parameter values goes to SqlSecurityChecker together with the connection's parsed JDBC info.
 * Returns null because JdbcFilterChain uses only the shadow-table filter's SQL.
 */
package com.alibaba.csp.pts.plugin.common.jdbc.filter;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.plugin.common.jdbc.JdbcRouteRuleCache;
import com.alibaba.csp.pts.plugin.common.sql.SqlSecurityChecker;
import com.alibaba.csp.pts.util.jdbc.JdbcInfo;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JdbcSecurityCheckFilter implements JdbcFilter {

    @Override
    public String beforeExecute(JdbcContext context, String sqlStatement) throws SQLException {
        securityCheck(context, sqlStatement);
        return null;
    }

    private void securityCheck(JdbcContext context, String sqlStatement) {
        if (!RouteConfigManager.enableAgent()) {
            return;
        }

        if (!RouteConfigManager.enableDataCheck()) {
            return;
        }

        // With no SQL passed in, the statement's recorded SQL is used; if that is empty too,
        // nothing is checked.
        if (StringUtils.isEmpty(sqlStatement)) {
            sqlStatement = context.getSqlStatement();
        }

        if (StringUtils.isEmpty(sqlStatement)) {
            return;
        }

        JdbcInfo jdbcInfo = JdbcRouteRuleCache.parseJdbcInfo(context.getJdbcUrl());
        List<List<JdbcParameter>> parametersList = context.getSqlParameters();
        // Unparameterized SQL is checked once with an empty value list; a batch is checked once
        // per row.
        if (parametersList == null || parametersList.isEmpty()) {
            SqlSecurityChecker.check(sqlStatement, Collections.emptyList(), jdbcInfo);

        } else {
            for (List<JdbcParameter> parameters : parametersList) {
                List<Object> paramValues = new ArrayList<Object>(parameters.size());
                for (JdbcParameter parameter : parameters) {
                    // Negative indices carry no position and are left out of the value list.
                    if (parameter.getIndex() < 0) {
                        continue;
                    }
                    // parameters may be set in any order, so place each value at its 1-based position
                    int position = parameter.getIndex() - 1;
                    // Gaps are padded with null, e.g. indices 3 then 1 give [v1, null, v3].
                    while (paramValues.size() <= position) {
                        paramValues.add(null);
                    }
                    paramValues.set(position, parameter.getValue());
                }
                SqlSecurityChecker.check(sqlStatement, paramValues, jdbcInfo);
            }
        }
    }
}
