/*
 * Maps a Tablestore table name to a target name by applying the route rule's format pattern,
 * subject to the rule's exclude and include sets. getMappingTableName checks the rule first. It
 * falls back to the source name whenever getTableMapping returns null, so a non-null source always
 * gives a non-null result.
 */
package com.alibaba.csp.pts.plugin.common.tablestore;

import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Set;

public class TablestoreTableReplacer {

    public static String getMappingTableName(TablestoreTableRouteRule routeRule, String sourceTableName) {
        if (StringUtils.isEmpty(routeRule.getTableFormat())) {
            throw new IllegalArgumentException("tableFormat is empty.");
        }

        //表名为空或者""直接返回
        if (sourceTableName == null || sourceTableName.isEmpty()) {
            return sourceTableName;
        }

        //表名映射
        String targetTableName = getTableMapping(sourceTableName,
                routeRule.getTableFormat(),
                routeRule.getIncludeTables(),
                routeRule.getExcludeTables());
        // A blank name, or one filtered out by the sets, gives null here, and the request keeps
        // its original table.
        if (targetTableName == null || targetTableName.isEmpty()) {
            return sourceTableName;
        } else {
            return targetTableName;
        }

    }

    /**
     * 获取映射表名
     *
     * @return : 如果tableName在excludes中或不在非空的includes中，返回null
     */
    private static String getTableMapping(String tableName,
                                          String tableFormat,
                                          Set<String> includes,
                                          Set<String> excludes) {
        if (StringUtils.isBlank(tableName)) {
            return null;
        }

        // Excludes are tested before includes. Each set is checked against the name as given,
        // fully lower-cased and fully upper-cased, so Orders matches entries Orders, orders or
        // ORDERS but not oRders.
        if (excludes != null && !excludes.isEmpty()
                && (excludes.contains(tableName)
                || excludes.contains(tableName.toLowerCase())
                || excludes.contains(tableName.toUpperCase()))) {
            return null;
        }
        // A null or empty include set puts no limit on the name, so every table that is not
        // excluded is mapped.
        if (includes != null && !includes.isEmpty()
                && !includes.contains(tableName)
                && !includes.contains(tableName.toLowerCase())
                && !includes.contains(tableName.toUpperCase())) {
            return null;
        }
        // For example, format pt_%s and table orders give pt_orders.
        return String.format(tableFormat, tableName);
    }
}
