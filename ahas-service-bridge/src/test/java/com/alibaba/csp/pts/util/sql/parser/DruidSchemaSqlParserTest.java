/*
 * Checks the parser that SqlParserFactory returns under the name DRUID_SCHEMA_PARSER. Given a
 * SqlColumnOffsetCheckRule listing columns and a context with the SQL text, the parsed JDBC info
 * and the prepared parameters, it returns the values bound to each listed column. The map is keyed
 * by the column name as spelled in the rule. Values come from INSERT rows, UPDATE SET clauses and
 * WHERE conditions, including IN lists, with ? placeholders replaced by parameters in order.
 */
package com.alibaba.csp.pts.util.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.csp.pts.model.config.route.sql.check.SqlColumnOffsetCheckRule;
import com.alibaba.csp.pts.util.jdbc.JdbcUrlParserFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DruidSchemaSqlParserTest {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/shop";

    /**
     * The rule lists user_id and Name; the mixed case of Name shows that map keys keep the rule's
     * spelling.
     */
    private static Map<String, List<Object>> parse(String sql, Object... parameters) {
        List<SqlColumnOffsetCheckRule.ColumnOffset> columns = new ArrayList<SqlColumnOffsetCheckRule.ColumnOffset>();
        for (String name : new String[] {"user_id", "Name"}) {
            SqlColumnOffsetCheckRule.ColumnOffset column = new SqlColumnOffsetCheckRule.ColumnOffset();
            column.setColumn(name);
            columns.add(column);
        }
        SqlColumnOffsetCheckRule rule = new SqlColumnOffsetCheckRule();
        rule.setRules(columns);
        SqlParserContext context = new SqlParserContext();
        context.setSqlStatement(sql);
        // The context gets JdbcInfo parsed from a MySQL URL, so the statements are read with MySQL
        // syntax.
        context.setJdbcInfo(JdbcUrlParserFactory.getParser(URL).parse(URL));
        context.setPreparedParameters(Arrays.asList(parameters));
        return SqlParserFactory.getInstance("DRUID_SCHEMA_PARSER").parse(rule, context);
    }

    @Test
    void insertValuesAreMatchedToTheirColumns() {
        // Backquotes and case are ignored, and the five placeholders bind in order: row one takes
        // id 1, USER_ID 1001L and the literal 'pt_a'; row two takes id 2, the literal 7 and name
        // "b".
        Map<String, List<Object>> values = parse(
            "insert into `orders` (id, `USER_ID`, name) values (?, ?, 'pt_a'), (?, 7, ?)", 1, 1001L, 2, "b");
        assertEquals(Arrays.<Object>asList(1001L, 7), values.get("user_id"));
        assertEquals(Arrays.<Object>asList("pt_a", "b"), values.get("Name"));
    }

    @Test
    void updateSetValuesAndWhereConditionsAreCollected() {
        // The o. alias is stripped, so both the SET value and the WHERE value are found; id = 3 is
        // not a listed column.
        Map<String, List<Object>> values = parse("update orders o set o.name = ? where o.user_id = ? and id = 3",
            "pt_x", 1002L);
        assertEquals(Collections.<Object>singletonList("pt_x"), values.get("Name"));
        assertEquals(Collections.<Object>singletonList(1002L), values.get("user_id"));
    }

    @Test
    void selectInListGivesEveryValue() {
        // Each IN value is collected, and a listed column the statement never mentions gets no
        // entry at all.
        Map<String, List<Object>> values = parse("select * from orders where user_id in (?, ?) and status = 1", 5L, 6L);
        assertEquals(Arrays.<Object>asList(5L, 6L), values.get("user_id"));
        assertFalse(values.containsKey("Name"));
    }

    @Test
    void unknownParserNameIsRejected() {
        // A parser name that the factory doesn't know is expected to raise
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SqlParserFactory.getInstance("NO_SUCH_PARSER"));
    }
}
