package com.alibaba.csp.pts.model.config.route.tablestore.route;

import java.util.Set;

/**
 * Load-test Tablestore requests go to shadow tables.
 */
public class TablestoreTableRouteRule {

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
