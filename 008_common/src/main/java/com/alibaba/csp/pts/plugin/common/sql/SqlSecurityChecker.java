/*
 * Blocks SQL statements that mix test data and real data in the current call. check picks the
 * column-offset rules set for the connection's database type and name. A Druid-based parser then
 * pulls each ruled column's values out of the statement and its prepared parameters. Each value is
 * compared with that column's string pattern or numeric offset, and a value that matches the
 * pattern or reaches the offset counts as test data. When that disagrees with whether the tracer
 * carries the REDIRECT test bag, the mismatch is logged and a PtsBlockException is thrown, which
 * stops the remaining checks.
 */
package com.alibaba.csp.pts.plugin.common.sql;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.config.manager.holder.MySqlConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.OracleConfigHolder;
import com.alibaba.csp.pts.config.manager.holder.SqlServerConfigHolder;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.enums.DatabaseTypeEnum;
import com.alibaba.csp.pts.model.config.route.sql.check.SqlColumnOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.sql.enums.DataOffsetCheckTypeEnum;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataCheckMethodEnum;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.jdbc.JdbcInfo;
import com.alibaba.csp.pts.util.sql.parser.SqlParser;
import com.alibaba.csp.pts.util.sql.parser.SqlParserContext;
import com.alibaba.csp.pts.util.sql.parser.SqlParserFactory;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class SqlSecurityChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlSecurityChecker.class);

    /**
     * Returns quietly when checking is off, when the database type is not MySQL, Oracle or SQL
     * Server, or when no rules exist for the database name. Otherwise it runs the column-offset
     * rules in list order, and the first PtsBlockException propagates to the caller.
     */
    public static void check(String sqlStatement, List<Object> parameters, JdbcInfo jdbcInfo) {
        if (!RouteConfigManager.enableDataCheck()) {
            LOGGER.debug("sql data check is disabled.");
            return;
        }
        LOGGER.debug("start check, {}", sqlStatement);
        long startTime = System.currentTimeMillis();
        List<BaseDataCheckRule> rules = null;
        if (DatabaseTypeEnum.MySQL.getValue() == jdbcInfo.getDbType()) {
            MySqlConfigHolder configHolder = RouteConfigManager.getMySQLConfigHolder();
            rules = configHolder.getCheckRules(jdbcInfo.getDbName());
        } else if (DatabaseTypeEnum.Oracle.getValue() == jdbcInfo.getDbType()) {
            OracleConfigHolder configHolder = RouteConfigManager.getOracleConfigHolder();
            rules = configHolder.getCheckRules(jdbcInfo.getDbName());
        } else if (DatabaseTypeEnum.SqlServer.getValue() == jdbcInfo.getDbType()) {
            SqlServerConfigHolder configHolder = RouteConfigManager.getSqlServerConfigHolder();
            rules = configHolder.getCheckRules(jdbcInfo.getDbName());
        }
        if (rules == null || rules.isEmpty()) {
            return;
        }

        // One context is shared by all rules, so each parse sees the same statement, connection
        // info and parameter list.
        SqlParserContext context = new SqlParserContext();
        context.setSqlStatement(sqlStatement);
        context.setJdbcInfo(jdbcInfo);
        context.setPreparedParameters(parameters);

        for (BaseDataCheckRule rule : rules) {
            // Rules with any other check method are skipped without error.
            if (SqlDataCheckMethodEnum.ColumnOffsetCheck.getValue() == rule.getCheckMethod()) {
                checkColumnOffset((SqlColumnOffsetCheckRule)rule, context);
            }
        }
        LOGGER.debug("finish check, cost {} ms", System.currentTimeMillis() - startTime);
    }

    private static void checkColumnOffset(SqlColumnOffsetCheckRule rule, SqlParserContext context) {
        if (rule.getRules() == null || rule.getRules().isEmpty()) {
            return;
        }
        SqlParser parser = SqlParserFactory.getInstance("DRUID_SCHEMA_PARSER");

        // The parser returns, per column name, the list of values it extracted for this rule and
        // context.
        Map<String, List<Object>> columnValues = parser.parse(rule, context);
        checkParameter(columnValues, rule);
    }

    /**
     * For each column it reads the rule's map from offset type to configured value, drops unusable
     * configuration, and sends the column's values to the string or long check that matches the
     * type.
     */
    private static void checkParameter(Map<String, List<Object>> columnValues,
        SqlColumnOffsetCheckRule rule) {
        if (columnValues == null || columnValues.isEmpty()) {
            return;
        }
        for (Entry<String, List<Object>> entry : columnValues.entrySet()) {
            Map<Integer, Object> columnFormatOrOffset = rule.getColumnFormatOrOffset(entry.getKey());
            if (columnFormatOrOffset.size() == 0) {continue;}
            Set<Integer> offsetTypes = columnFormatOrOffset.keySet();
            List<Integer> offsetList = new ArrayList<>(offsetTypes);
            //目前只有一个类型
            Integer offsetType = offsetList.get(0);
            // Both lookups run whatever the type. A missing string entry becomes the text "null"
            // through String.valueOf, and the skip test below treats that like an empty format.
            Long offset = objectToLong(columnFormatOrOffset.get(DataOffsetCheckTypeEnum.LongOffset.getValue()));
            String format = String.valueOf(columnFormatOrOffset.get(DataOffsetCheckTypeEnum.StringOffset.getValue()));
            boolean isStringOffset = (DataOffsetCheckTypeEnum.StringOffset.getValue() == offsetType);
            boolean isLongOffset = (DataOffsetCheckTypeEnum.LongOffset.getValue() == offsetType);
            // Skips a column whose long offset is missing, not numeric or negative, or whose
            // string format is absent or empty.
            if ((isLongOffset && (offset == null || offset < 0)) || (isStringOffset && ("null".equals(format) || "".equals(format)))) {
                continue;
            }
            // A type that is neither string nor long leaves the column unchecked.
            if (offsetType == DataOffsetCheckTypeEnum.StringOffset.getValue()) {
                checkStringParam(String.valueOf(columnFormatOrOffset.get(offsetType)), entry);
            } else if (offsetType == DataOffsetCheckTypeEnum.LongOffset.getValue()) {
                checkLongParam(offset, entry);
            }

        }
    }

    /**
     * 检验字符串类型的数据
     */
    private static void checkStringParam(String columnFormat, Entry<String, List<Object>> entry) {
        if (columnFormat == null || columnFormat.isEmpty()) {
            return;
        }
        if (entry.getValue() == null || entry.getValue().isEmpty()) {
            return;
        }
        for (Object value : entry.getValue()) {
            // String.valueOf turns a null value into "null", so it is compared as text instead of
            // being skipped.
            String formatVal = String.valueOf(value);
            if (formatVal == null || formatVal.isEmpty()) {continue;}
            //data param不是测试数据, 并且parser解析input的类型为测试类型, check is error
            //data param是测试数据, 并且parser解析input的类型为非测试类型, check is error
            boolean isStartWith = columnFormat.endsWith("%") && formatVal.startsWith(columnFormat.substring(0, columnFormat.indexOf("%")));
            boolean isEndWith = columnFormat.startsWith("%") && formatVal.endsWith(columnFormat.substring(columnFormat.indexOf("%") + 1));
            boolean isTestData = isStartWith || isEndWith;
            boolean hasTestBag = TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT);
            // Agreement means test data inside a redirected test trace, or real data outside one,
            // and either case passes.
            if (isTestData && hasTestBag || !isTestData && !hasTestBag) {
                continue;
            }
            // The message shows the format with every '%' removed.
            String message = String.format("find mixed data, column=%s, value=%s, and config offset=%s", entry.getKey(),
                value,
                columnFormat.replace("%", ""));
            LOGGER.error(message);
            throw new PtsBlockException(message);
        }
    }

    /**
     * 检验long类型的数据
     */
    private static void checkLongParam(Long offset, Entry<String, List<Object>> entry) {
        if (offset == null || offset < 0) {
            return;
        }
        if (entry.getValue() == null || entry.getValue().isEmpty()) {
            return;
        }
        for (Object value : entry.getValue()) {
            // Values that cannot be read as a long, such as null, "-5" or "1.5", are skipped.
            Long longValue = objectToLong(value);
            if (longValue == null) {continue;}
            //如果data param >= offset 并且parser解析input的类型为非测试类型, check is error
            //如果data param < offset 并且 parser类型是测试类型, check is error
            boolean isTestData = longValue >= offset;
            boolean hasTestBag = TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT);
            if (isTestData && hasTestBag || !isTestData && !hasTestBag) {
                continue;
            }
            String message = String.format("find mixed data, column=%s, value=%s, and config offset=%s", entry.getKey(),
                value, offset);
            LOGGER.error(message);
            throw new PtsBlockException(message);
        }
    }

    /**
     * Object转Long
     */
    protected static Long objectToLong(Object value) {
        if (value == null) {
            return null;
        }
        Long number = null;
        if (value instanceof Number) {
            number = ((Number)value).longValue();
        } else if (StringUtils.isNumeric(value.toString())) {
            try {
                number = Long.valueOf(value.toString());
            } catch (NumberFormatException e) {
                number = null;
            }
        }
        return number;
    }

}
