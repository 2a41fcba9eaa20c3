/*
 * Turns Tablestore requests into a short log string and into a map of column values, then checks
 * those values against column-offset rules. getRequestParser picks the singleton parser for a
 * request type. Subclasses collect values keyed as table.column, each key holding a list of longs
 * or raw values, combine them with mergeColumnValues and pass the map to check. check treats a
 * value at or above the rule's offset as test data and throws when that disagrees with whether the
 * current trace carries the REDIRECT test bag.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.check.TablestoreColumnOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.enums.TablestoreDataCheckMethodEnum;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alicloud.openservices.tablestore.core.utils.Pair;
import com.alicloud.openservices.tablestore.model.BatchGetRowRequest;
import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.Column;
import com.alicloud.openservices.tablestore.model.DeleteRowRequest;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.PrimaryKeyType;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.PutRowRequest;
import com.alicloud.openservices.tablestore.model.Request;
import com.alicloud.openservices.tablestore.model.RowChange;
import com.alicloud.openservices.tablestore.model.RowDeleteChange;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;
import com.alicloud.openservices.tablestore.model.UpdateRowRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public abstract class BaseRequestParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseRequestParser.class);

    /**
     * Returns one shared instance per request class, or null for any other request type, so
     * callers must handle null before using the result.
     */
    public static RequestParser getRequestParser(Request request) {
        if (request instanceof GetRowRequest) {
            return GetRowRequestParser.INSTANCE;
        }
        if (request instanceof PutRowRequest) {
            return PutRowRequestParser.INSTANCE;
        }
        if (request instanceof UpdateRowRequest) {
            return UpdateRowRequestParser.INSTANCE;
        }
        if (request instanceof DeleteRowRequest) {
            return DeleteRowRequestParser.INSTANCE;
        }
        if (request instanceof BatchGetRowRequest) {
            return BatchGetRowRequestParser.INSTANCE;
        }
        if (request instanceof BatchWriteRowRequest) {
            return BatchWriteRowRequestParser.INSTANCE;
        }
        if (request instanceof GetRangeRequest) {
            return GetRangeRequestParser.INSTANCE;
        }
        return null;
    }

    protected void formatRowUpdateChange(StringBuilder rpcParam, RowChange rowChange) {
        // Once the summary reaches 200 characters, further rows are dropped without notice; one
        // row can still push it past 200 because the length is checked only before appending.
        if(rpcParam.length()>=200){
            return;
        }
        // The cast assumes the caller has already matched the RowChange subtype, as
        // formatRowChanges does; the trailing comma is left for the caller to remove.
        RowUpdateChange rowUpdateChange = (RowUpdateChange) rowChange;
        rpcParam.append(rowUpdateChange.getPrimaryKey());
        rpcParam.append(",");
    }

    protected void formatRowDeleteChange(StringBuilder rpcParam, RowChange rowChange) {
        if(rpcParam.length()>=200){
            return;
        }
        RowDeleteChange rowDeleteChange = (RowDeleteChange) rowChange;
        rpcParam.append(rowDeleteChange.getPrimaryKey());
        rpcParam.append(",");
    }

    protected void formatRowPutChange(StringBuilder rpcParam, RowChange rowChange) {
        if(rpcParam.length()>=200){
            return;
        }
        RowPutChange rowPutChange = (RowPutChange) rowChange;
        rpcParam.append(rowPutChange.getPrimaryKey());
        rpcParam.append(",");
    }

    /**
     * 获取RowChange的列
     */
    protected Map<String, List<Object>> getRowPutColumns(RowChange row) {
        // Keys are table.column; non-numeric attribute values are skipped, and the row's numeric
        // primary key values are merged in at the end.
        Map<String, List<Object>> columnValues = new HashMap<>();
        RowPutChange rowPutChange = (RowPutChange) row;
        String tableName = rowPutChange.getTableName();
        Map<String, List<Object>> keyColumns = getKeyColumns(tableName,
                rowPutChange.getPrimaryKey().getPrimaryKeyColumns());
        for (Column column : rowPutChange.getColumnsToPut()) {
            try {
                // The value's string form must parse as a long: 42 or the text 42 is kept, while
                // 4.2 or abc throws NumberFormatException and the column is left out.
                Long value = Long.valueOf(column.getValue().getValue().toString());
                String key = tableName + "." + column.getName();
                List<Object> list = new ArrayList<>();
                list.add(value);
                columnValues.put(key, list);
            } catch (NumberFormatException e) {
            }
        }

        // Merging appends key values to any same-named attribute list, so both values reach the
        // check.
        mergeColumnValues(columnValues,keyColumns);
        return columnValues;
    }

    /**
     * Unlike put columns, update values are kept raw and unparsed; a value that is not numeric
     * is skipped by the offset check later.
     */
    protected Map<String, List<Object>> getRowUpdateColumns(RowChange row) {
        Map<String, List<Object>> columns = new HashMap<>();
        RowUpdateChange rowUpdateChange = (RowUpdateChange) row;
        String tableName = row.getTableName();
        // Only the update's attribute columns are gathered and primary key columns are not added
        // here; a column listed twice keeps the last value because put overwrites.
        for (Pair<Column, RowUpdateChange.Type> column : rowUpdateChange.getColumnsToUpdate()) {
            List<Object> list = new ArrayList<>();
            list.add(column.getFirst().getValue());
            columns.put(tableName + "." + column.getFirst().getName(), list);
        }
        return columns;
    }

    /**
     * 获取主键列
     */
    protected Map<String, List<Object>> getKeyColumns(String tableName, PrimaryKeyColumn[] primaryKeyColumns) {
        Map<String, List<Object>> columnValues = new HashMap<>();
        // Key columns whose value cannot be turned into a long are omitted rather than stored as
        // null, so check never sees them.
        for (PrimaryKeyColumn primaryKeyColumn : primaryKeyColumns) {
            Long value = primaryKeyValueToLong(primaryKeyColumn.getValue());
            if (value != null) {
                ArrayList<Object> values = new ArrayList<>();
                values.add(value);
                columnValues.put(tableName + "." + primaryKeyColumn.getName(), values);
            }
        }
        return columnValues;
    }

    /**
     * 将PrimaryKeyValue转换为Long
     */
    protected Long primaryKeyValueToLong(PrimaryKeyValue primaryKeyValue) {
        Long value = null;
        // A STRING key counts only when its whole text parses as a long, e.g. 1001 gives 1001 and
        // u1001 gives null; INTEGER keys are taken directly; any other key type gives null.
        if (primaryKeyValue.getType() == PrimaryKeyType.STRING) {
            try {
                value = Long.valueOf(primaryKeyValue.asString());
            } catch (NumberFormatException e) {
            }
        } else if (primaryKeyValue.getType() == PrimaryKeyType.INTEGER) {
            value = primaryKeyValue.asLong();
        }

        return value;
    }

    /**
     * For a key already present, the lists are joined into the list held by columns; a new key
     * takes the incoming list object itself, so later merges may append to it, and the incoming
     * map should not be reused afterward.
     */
    protected void mergeColumnValues(Map<String, List<Object>> columns, Map<String, List<Object>> tempColumnValues) {
        for (Map.Entry<String, List<Object>> entry : tempColumnValues.entrySet()) {
            if (columns.containsKey(entry.getKey())) {
                columns.get(entry.getKey()).addAll(entry.getValue());
            } else {
                columns.put(entry.getKey(), entry.getValue());
            }
        }
    }

    protected void check(Map<String, List<Object>> columnValues, List<BaseDataCheckRule> rules) {
        //校验规则
        for (BaseDataCheckRule rule : rules) {
            // Only column-offset rules are acted on; rules with any other check method are
            // ignored.
            if (TablestoreDataCheckMethodEnum.ColumnOffsetCheck.getValue() == rule.getCheckMethod()) {
                TablestoreColumnOffsetCheckRule columnOffsetCheckRule = (TablestoreColumnOffsetCheckRule) rule;
                check(columnValues, columnOffsetCheckRule);
            }
        }
    }

    protected void check(Map<String, List<Object>> columnValues, TablestoreColumnOffsetCheckRule rule) {
        for (Map.Entry<String, List<Object>> entry : columnValues.entrySet()) {
            Long offset = rule.getOffset(entry.getKey());
            // A column with no configured offset, or with an offset of zero or less, is not
            // checked.
            if (offset == null || offset <= 0) {
                continue;
            }

            //check value
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            for (Object value : entry.getValue()) {
                Long longValue = null;
                try {
                    // Calling toString lets both Long values and the raw update column values go
                    // through the same parse.
                    longValue = Long.valueOf(value.toString());
                } catch (NumberFormatException e) {
                    // A value that cannot be read as a long is not checked.
                    continue;
                }
                // Example with offset 1000000: value 1000005 under a REDIRECT test bag passes, and
                // so does value 5 without the bag; value 5 with the bag, or 1000005 without it,
                // counts as mixed data.
                boolean isTestData = longValue >= offset;
                boolean hasTestBag = TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT);
                if ((isTestData && hasTestBag) || (!isTestData && !hasTestBag)) {
                    continue;
                }
                String message = String.format("find mixed data, column=%s, value=%s", entry.getKey(), value);
                LOGGER.error(message);
                // The first mismatching value is logged and stops the request with
                // PtsBlockException, and the remaining values are not examined.
                throw new PtsBlockException(message);
            }
        }
    }

}
