package com.alibaba.csp.pts.model.config.route.sql.route;

import com.alibaba.csp.pts.model.config.route.BaseDataRouteRule;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataRouteMethodEnum;

import java.util.Set;

/**
 * Load-test SQL goes to shadow tables in the same database.
 */
public class SqlTableRouteRule extends BaseDataRouteRule {

    /**
     * Shadow table name with %s for the table, e.g. "pt_%s".
     */
    private String tableFormat;

    /**
     * When not empty, only these tables are shadowed.
     */
    private Set<String> includeTables;

    /**
     * Tables that are never shadowed.
     */
    private Set<String> excludeTables;

    public SqlTableRouteRule() {
        setRouteMethod(SqlDataRouteMethodEnum.TableRoute.getValue());
    }

    public String getTableFormat() {
        return tableFormat;
    }

    public void setTableFormat(String tableFormat) {
        this.tableFormat = tableFormat;
    }

    public Set<String> getIncludeTables() {
        return includeTables;
    }

    public void setIncludeTables(Set<String> includeTables) {
        this.includeTables = includeTables;
    }

    public Set<String> getExcludeTables() {
        return excludeTables;
    }

    public void setExcludeTables(Set<String> excludeTables) {
        this.excludeTables = excludeTables;
    }
}
