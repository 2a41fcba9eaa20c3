package com.alibaba.csp.pts.util.sql.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * SQL parsers by name.
 */
public final class SqlParserFactory {

    /**
     * Druid's SQL parser with its schema visitor.
     */
    public static final String DRUID_SCHEMA_PARSER = "DRUID_SCHEMA_PARSER";

    private static final Map<String, SqlParser> PARSERS = new HashMap<String, SqlParser>();

    static {
        PARSERS.put(DRUID_SCHEMA_PARSER, new DruidSchemaSqlParser());
    }

    private SqlParserFactory() {
    }

    /**
     * @throws IllegalArgumentException for an unknown name
     */
    public static SqlParser getInstance(String name) {
        SqlParser parser = PARSERS.get(name);
        if (parser == null) {
            throw new IllegalArgumentException("unknown sql parser " + name);
        }
        return parser;
    }
}
