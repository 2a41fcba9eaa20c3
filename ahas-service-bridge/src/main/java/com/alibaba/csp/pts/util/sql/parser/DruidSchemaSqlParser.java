/*
 * Maps the rule's column names to the literal or bound values that a statement writes or compares.
 * Rule columns are normalized into a lookup first. The text is then parsed with the dialect taken
 * from JdbcInfo. For each statement, INSERT rows and UPDATE SET items go through add, and then
 * Druid's schema visitor adds the values of its conditions. The class holds no fields, so the one
 * instance in SqlParserFactory can serve every call.
 */
package com.alibaba.csp.pts.util.sql.parser;

import com.alibaba.csp.pts.model.config.route.enums.DatabaseTypeEnum;
import com.alibaba.csp.pts.model.config.route.sql.check.SqlColumnOffsetCheckRule;
import com.alibaba.csp.pts.util.jdbc.JdbcInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pts.shade.com.alibaba.druid.sql.SQLUtils;
import pts.shade.com.alibaba.druid.sql.ast.SQLExpr;
import pts.shade.com.alibaba.druid.sql.ast.SQLName;
import pts.shade.com.alibaba.druid.sql.ast.SQLStatement;
import pts.shade.com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import pts.shade.com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import pts.shade.com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import pts.shade.com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import pts.shade.com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import pts.shade.com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import pts.shade.com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import pts.shade.com.alibaba.druid.stat.TableStat;

/**
 * Parses the statement with Druid and collects, for the columns of the rule: the values an INSERT
 * writes, the values an UPDATE sets, and the values the WHERE conditions compare them with (as
 * Druid's schema visitor reports them). '?' placeholders are replaced with the bound values.
 * Column names compare case-insensitively, without quotes and table qualifier.
 */
class DruidSchemaSqlParser implements SqlParser {

    @Override
    public Map<String, List<Object>> parse(SqlColumnOffsetCheckRule rule, SqlParserContext context) {
        // A linked map keeps the columns in the order in which their first value was found.
        Map<String, List<Object>> values = new LinkedHashMap<String, List<Object>>();
        // The key is the normalized name and the value is the rule's own spelling, so results come
        // back keyed as the rule writes them; if two rule columns normalize alike, the later one
        // wins.
        Map<String, String> ruleColumns = new HashMap<String, String>();
        if (rule != null && rule.getRules() != null) {
            for (SqlColumnOffsetCheckRule.ColumnOffset offset : rule.getRules()) {
                if (offset != null && offset.getColumn() != null) {
                    ruleColumns.put(normalize(offset.getColumn()), offset.getColumn());
                }
            }
        }
        // With no usable rule column or no text, the result is an empty map, never null.
        if (ruleColumns.isEmpty() || context.getSqlStatement() == null) {
            return values;
        }
        // Without bound parameters, placeholders add nothing, because the index check in add fails
        // on an empty list.
        List<Object> parameters = context.getPreparedParameters() == null
            ? Collections.emptyList() : context.getPreparedParameters();
        // Null when there is no JdbcInfo or its database type is not one of the four mapped.
        String dbType = toDruidDbType(context.getJdbcInfo());

        // Parse errors are not caught here and reach the caller.
        for (SQLStatement statement : SQLUtils.parseStatements(context.getSqlStatement(), dbType)) {
            if (statement instanceof SQLInsertStatement) {
                SQLInsertStatement insert = (SQLInsertStatement) statement;
                List<SQLExpr> columns = insert.getColumns();
                for (SQLInsertStatement.ValuesClause row : insert.getValuesList()) {
                    List<SQLExpr> rowValues = row.getValues();
                    // Pairs column i with value i up to the shorter list, so columns (a, b, c)
                    // with values (1, 2) give a=1 and b=2, and c gets nothing.
                    for (int i = 0; i < columns.size() && i < rowValues.size(); i++) {
                        add(values, ruleColumns, columns.get(i), rowValues.get(i), parameters);
                    }
                }
            } else if (statement instanceof SQLUpdateStatement) {
                for (SQLUpdateSetItem item : ((SQLUpdateStatement) statement).getItems()) {
                    add(values, ruleColumns, item.getColumn(), item.getValue(), parameters);
                }
            }
            // Runs for every statement, inserts and updates included, so a column that is both set
            // and compared collects values from both.
            SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(dbType);
            // Passing the parameters lets conditions on '?' report the bound values.
            visitor.setParameters(parameters);
            statement.accept(visitor);
            for (TableStat.Condition condition : visitor.getConditions()) {
                String ruleColumn = ruleColumns.get(normalize(condition.getColumn().getName()));
                if (ruleColumn != null) {
                    valuesOf(values, ruleColumn).addAll(condition.getValues());
                }
            }
        }
        return values;
    }

    private static void add(Map<String, List<Object>> values, Map<String, String> ruleColumns, SQLExpr column,
                            SQLExpr value, List<Object> parameters) {
        // Only plain or qualified column names can match a rule column.
        if (!(column instanceof SQLName)) {
            return;
        }
        String ruleColumn = ruleColumns.get(normalize(((SQLName) column).getSimpleName()));
        if (ruleColumn == null) {
            return;
        }
        // A placeholder's index selects the bound value, and an index outside the list adds
        // nothing.
        if (value instanceof SQLVariantRefExpr) {
            int index = ((SQLVariantRefExpr) value).getIndex();
            if (index >= 0 && index < parameters.size()) {
                valuesOf(values, ruleColumn).add(parameters.get(index));
            }
        } else if (value instanceof SQLNullExpr) {
            // SQL NULL is recorded as a Java null so that the list still shows it.
            valuesOf(values, ruleColumn).add(null);
        } else if (value instanceof SQLValuableExpr) {
            // Other literals give their value, while any other expression, such as a function call
            // or a column, adds nothing.
            valuesOf(values, ruleColumn).add(((SQLValuableExpr) value).getValue());
        }
    }

    /**
     * Creates the list of a column on first use.
     */
    private static List<Object> valuesOf(Map<String, List<Object>> values, String column) {
        List<Object> list = values.get(column);
        if (list == null) {
            list = new ArrayList<Object>();
            values.put(column, list);
        }
        return list;
    }

    /**
     * "`T`.`Col`" gives "col".
     */
    private static String normalize(String column) {
        // Only the text after the last dot is kept, which drops any schema and table qualifier.
        String name = column.trim();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(dot + 1);
        }
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Backticks, double quotes and square brackets are removed wherever they occur in the
            // name.
            if (c != '`' && c != '"' && c != '[' && c != ']') {
                builder.append(c);
            }
        }
        // Locale.ROOT keeps lower-casing the same in every default locale, for example Turkish,
        // where 'I' would otherwise lower-case differently.
        return builder.toString().toLowerCase(Locale.ROOT);
    }

    private static String toDruidDbType(JdbcInfo jdbcInfo) {
        if (jdbcInfo == null) {
            return null;
        }
        // Compares the numeric value of each enum constant, and any other type falls through to
        // null.
        int dbType = jdbcInfo.getDbType();
        if (dbType == DatabaseTypeEnum.MySQL.getValue()) {
            return "mysql";
        }
        if (dbType == DatabaseTypeEnum.Oracle.getValue()) {
            return "oracle";
        }
        if (dbType == DatabaseTypeEnum.SqlServer.getValue()) {
            return "sqlserver";
        }
        if (dbType == DatabaseTypeEnum.PostgreSQL.getValue()) {
            return "postgresql";
        }
        return null;
    }
}
