package com.alibaba.csp.pts.model.config.route.sql.check;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.sql.enums.DataOffsetCheckTypeEnum;
import com.alibaba.csp.pts.model.config.route.sql.enums.SqlDataCheckMethodEnum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL column values are checked against an offset or a pattern per column.
 */
public class SqlColumnOffsetCheckRule extends BaseDataCheckRule {

    private List<ColumnOffset> rules = new ArrayList<ColumnOffset>();

    public SqlColumnOffsetCheckRule() {
        setCheckMethod(SqlDataCheckMethodEnum.ColumnOffsetCheck.getValue());
    }

    public List<ColumnOffset> getRules() {
        return rules;
    }

    public void setRules(List<ColumnOffset> rules) {
        this.rules = rules;
    }

    /**
     * The check of a column (names compare case-insensitively), keyed by DataOffsetCheckTypeEnum
     * value: a Long offset for LongOffset, the pattern for StringOffset. Empty when the column is
     * not checked.
     */
    public Map<Integer, Object> getColumnFormatOrOffset(String column) {
        Map<Integer, Object> result = new LinkedHashMap<Integer, Object>(2);
        if (column == null || rules == null) {
            return result;
        }
        for (ColumnOffset rule : rules) {
            if (rule == null || !column.equalsIgnoreCase(rule.getColumn()) || rule.getOffsetType() == null) {
                continue;
            }
            if (rule.getOffsetType() == DataOffsetCheckTypeEnum.LongOffset.getValue()) {
                result.put(rule.getOffsetType(), rule.getOffset());
            } else if (rule.getOffsetType() == DataOffsetCheckTypeEnum.StringOffset.getValue()) {
                result.put(rule.getOffsetType(), rule.getFormat());
            }
        }
        return result;
    }

    /**
     * The check of one column.
     */
    public static class ColumnOffset {

        private String column;

        /**
         * See DataOffsetCheckTypeEnum.
         */
        private Integer offsetType;

        /**
         * For LongOffset: values at or above it are test data.
         */
        private Long offset;

        /**
         * For StringOffset: "pt_%" (prefix) or "%_pt" (suffix) marks test data.
         */
        private String format;

        public String getColumn() {
            return column;
        }

        public void setColumn(String column) {
            this.column = column;
        }

        public Integer getOffsetType() {
            return offsetType;
        }

        public void setOffsetType(Integer offsetType) {
            this.offsetType = offsetType;
        }

        public Long getOffset() {
            return offset;
        }

        public void setOffset(Long offset) {
            this.offset = offset;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }
}
