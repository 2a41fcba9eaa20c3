/*
 * Rewrites table names in SQL text by a routing rule. replace parses the text with Druid for the
 * given database type and gathers the tables the statements reference. It maps each name to the
 * rule's format applied to the bare name, skipping excluded tables and tables outside a non-empty
 * include list. It then reprints the statements through Druid's output visitor with that map.
 * Helpers strip a schema prefix and one matching pair of back quotes, single quotes or double
 * quotes, so the format gets the bare name.
 */
package com.alibaba.csp.pts.plugin.common.sql;

import com.alibaba.csp.pts.model.config.route.sql.route.SqlTableRouteRule;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pts.shade.com.alibaba.druid.sql.SQLUtils;
import pts.shade.com.alibaba.druid.sql.ast.SQLStatement;
import pts.shade.com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import pts.shade.com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import pts.shade.com.alibaba.druid.stat.TableStat;

public class SqlTableReplacer {

    /**
     * Returns the input unchanged when it is empty, when the rule is null, or when no table is
     * found or mapped; an empty tableFormat throws IllegalArgumentException. The result is
     * regenerated from the parsed tree, with ';' between statements and none at the end.
     */
    public static String replace(String dbType, String sqlStatement, SqlTableRouteRule rule) {
        if (StringUtils.isEmpty(sqlStatement) || rule == null) {
            return sqlStatement;
        }

        if (StringUtils.isEmpty(rule.getTableFormat())) {
            throw new IllegalArgumentException("tableFormat is empty.");
        }

        List<SQLStatement> statements = SQLUtils.parseStatements(sqlStatement, dbType);

        Set<String> sourceTables = getSourceTables(statements, dbType);
        if (sourceTables == null || sourceTables.isEmpty()) {
            return sqlStatement;
        }

        Map<String, String> tableMapping = getTableMapping(sourceTables, rule);
        if (tableMapping == null || tableMapping.isEmpty()) {
            return sqlStatement;
        }

        StringBuilder output = new StringBuilder();
        SQLASTOutputVisitor visitor = SQLUtils.createOutputVisitor(output, dbType);
        visitor.setTableMapping(tableMapping);

        for (int i = 0; i < statements.size(); i++) {
            SQLStatement stmt = statements.get(i);
            stmt.accept(visitor);
            if (i < statements.size() - 1) {
                output.append(';');
            }
        }

        return output.toString();
    }

    /**
     * With format "pt_%s", the table "db.order" gives key "db.order" and value "pt_order", because
     * the format receives the name without schema or quotes.
     */
    private static Map<String, String> getTableMapping(Set<String> tables, SqlTableRouteRule rule) {
        Map<String, String> mapping = new HashMap<>(tables.size());

        for (String table : tables) {
            String cleanTableName = cleanTableName(table);
            if (StringUtils.isBlank(cleanTableName)) {
                continue;
            }

            // Exclude and include lists are matched against the bare name as written, in lower
            // case and in upper case. A null or empty include list admits every table that is not
            // excluded.
            if (rule.getExcludeTables() != null && (rule.getExcludeTables().contains(cleanTableName) ||
                rule.getExcludeTables().contains(cleanTableName.toLowerCase())
                || rule.getExcludeTables().contains(cleanTableName.toUpperCase()))) {
                continue;
            }

            if (rule.getIncludeTables() != null && !rule.getIncludeTables().isEmpty() &&
                !rule.getIncludeTables().contains(cleanTableName)
                && !rule.getIncludeTables().contains(cleanTableName.toLowerCase())
                && !rule.getIncludeTables().contains(cleanTableName.toUpperCase())) {
                continue;
            }

            // For quoted `t`, the mapping key is t and the value is `fmt(t)`, so the replacement
            // keeps its back quotes; a quoted name "t" or 't' keeps its own quote character.
            if (hasBackQuote(table)) {
                char quote = table.charAt(0);
                mapping.put(removeBackQuote(table), quote + String.format(rule.getTableFormat(), cleanTableName) + quote);
            } else {
                mapping.put(table, String.format(rule.getTableFormat(), cleanTableName));
            }
        }

        return mapping;
    }

    /**
     * Names are kept as Druid reports them, which may include schema prefixes and quotes, and the
     * set drops names seen more than once.
     */
    private static Set<String> getSourceTables(List<SQLStatement> stmtList, String dbType) {
        Set<String> tables = new HashSet<>();
        SchemaStatVisitor statVisitor = SQLUtils.createSchemaStatVisitor(dbType);
        for (SQLStatement stmt : stmtList) {
            stmt.accept(statVisitor);
            Map<TableStat.Name, TableStat> tableStatMap = statVisitor.getTables();
            for (TableStat.Name tableName : tableStatMap.keySet()) {
                tables.add(tableName.getName());
            }
        }
        return tables;
    }

    /**
     * Keeps the text after the last '.', trims it, then drops one outer quote pair, so
     * "db.`order`" becomes "`order`" and then "order".
     */
    protected static String cleanTableName(String tableName) {
        String clean = tableName;

        int index = clean.lastIndexOf(".");
        if (index >= 0) {
            clean = clean.substring(index + 1);
        }

        return removeBackQuote(clean.trim());
    }

    /**
     * Null, empty and one-character strings come back as given. Only a pair with the same quote
     * character at both ends is removed, so "`a'" is kept.
     */
    private static String removeBackQuote(String str) {
        if (str == null || str.length() <= 1) {
            return str;
        }

        int len = str.length();

        char c0 = str.charAt(0);
        char last = str.charAt(len - 1);

        if (c0 == last && (c0 == '`' || c0 == '\'' || c0 == '"')) {
            return str.substring(1, len - 1);
        } else {
            return str;
        }
    }

    /**
     * Uses the same test as removeBackQuote, so true means removeBackQuote will strip exactly one
     * outer pair.
     */
    private static boolean hasBackQuote(String str) {
        if (str == null || str.length() <= 1) {
            return false;
        }

        int len = str.length();

        char c0 = str.charAt(0);
        char last = str.charAt(len - 1);

        if (c0 == last && (c0 == '`' || c0 == '\'' || c0 == '"')) {
            return true;
        } else {
            return false;
        }
    }

}
