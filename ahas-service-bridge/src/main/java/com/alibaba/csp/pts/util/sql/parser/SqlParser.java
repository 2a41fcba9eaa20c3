package com.alibaba.csp.pts.util.sql.parser;

import com.alibaba.csp.pts.model.config.route.sql.check.SqlColumnOffsetCheckRule;

import java.util.List;
import java.util.Map;

/**
 * Finds the values a statement writes to or compares with the columns a check rule names.
 */
public interface SqlParser {

    /**
     * Values per column, keyed by the column name as the rule writes it; columns the statement
     * does not use are left out.
     */
    Map<String, List<Object>> parse(SqlColumnOffsetCheckRule rule, SqlParserContext context);
}
