/*
 * Handles batch writes, in which a request groups put, update and delete row changes by table
 * name. It formats a summary of the tables and of each change's primary key, and collects
 * table.column values from every change for the offset check. It also renames each table's changes
 * through the route rule. getRowColumns and formatRowChanges dispatch on the RowChange subtype to
 * the shared helpers in BaseRequestParser.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.plugin.common.tablestore.TablestoreTableReplacer;
import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.RowChange;
import com.alicloud.openservices.tablestore.model.RowDeleteChange;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchWriteRowRequestParser extends BaseRequestParser implements RequestParser<BatchWriteRowRequest> {
    public static final BatchWriteRowRequestParser INSTANCE = new BatchWriteRowRequestParser();

    @Override
    public String getRpcParam(BatchWriteRowRequest request) {
        Map<String, List<RowChange>> rowChanges = request.getRowChange();
        StringBuilder rpcParam = new StringBuilder();
        String tableNames = rowChanges.keySet().toString();
        // Appends the key set text without its surrounding brackets, e.g. [t1, t2] becomes t1, t2.
        rpcParam.append(tableNames,1,tableNames.length()-1);
        rpcParam.append("⌃");
        for (Map.Entry<String, List<RowChange>> entry : rowChanges.entrySet()) {
            // Each table's keys come out comma-separated; formatRowChanges drops the final comma
            // and the semicolon closes the table, giving a form such as t1⌃k1,k2;.
            formatRowChanges(rpcParam, entry.getValue());
            rpcParam.append(";");
        }
        return rpcParam.toString();
    }

    public Map<String, List<Object>> getColumnValues(BatchWriteRowRequest request) {
        Map<String, List<RowChange>> rowChanges = request.getRowChange();
        Map<String, List<Object>> columns = new HashMap<>();
        for (String key : rowChanges.keySet()) {
            // All tables share one map; because keys already include the table name, columns from
            // different tables stay apart.
            Map<String, List<Object>> tempColumnValues = getRowColumns(rowChanges.get(key));
            mergeColumnValues(columns, tempColumnValues);
        }

        return columns;
    }

    @Override
    public void replaceTableName(TablestoreTableRouteRule routeRule, BatchWriteRowRequest request) {
        Map<String, List<RowChange>> stringRowListMap = request.getRowChange();

        // Renamed lists go into a separate map that replaces the request's map contents after the
        // loop, because the map is being iterated. Each RowChange also gets the new name, so both
        // views agree. When two tables map to the same name, only the later list remains.
        Map<String, List<RowChange>> mappingTableMap = new HashMap<>(stringRowListMap.keySet().size());
        for (String tableName : stringRowListMap.keySet()) {
            String mappingTableName = TablestoreTableReplacer.getMappingTableName(routeRule,tableName);
            if(mappingTableName!=null){
                List<RowChange> rowChanges = stringRowListMap.get(tableName);
                for (RowChange rowChange : rowChanges) {
                    rowChange.setTableName(mappingTableName);
                }
                mappingTableMap.put(mappingTableName, rowChanges);
            }
        }

        stringRowListMap.clear();
        stringRowListMap.putAll(mappingTableMap);
    }

    @Override
    public void checkData(List<BaseDataCheckRule> rules, BatchWriteRowRequest request) {
        Map<String, List<Object>> columnValues = getColumnValues(request);
        check(columnValues, rules);
    }

    private Map<String, List<Object>> getRowColumns(List<RowChange> rows) {
        Map<String, List<Object>> columns = new HashMap<>();
        // Puts contribute numeric attributes and keys, updates contribute raw attribute values,
        // and deletes contribute only numeric primary key values; other RowChange types are
        // ignored.
        for (RowChange row : rows) {
            if (row instanceof RowPutChange) {
                Map<String, List<Object>> rowPutColumns = getRowPutColumns(row);
                mergeColumnValues(columns, rowPutColumns);
            } else if (row instanceof RowUpdateChange) {
                Map<String, List<Object>> rowUpdateColumns = getRowUpdateColumns(row);
                mergeColumnValues(columns, rowUpdateColumns);
            } else if (row instanceof RowDeleteChange) {
                RowDeleteChange rowDeleteChange = (RowDeleteChange) row;
                Map<String, List<Object>> keyColumns = getKeyColumns(rowDeleteChange.getTableName(),
                        rowDeleteChange.getPrimaryKey().getPrimaryKeyColumns());
                mergeColumnValues(columns, keyColumns);
            }
        }
        return columns;
    }


    private void formatRowChanges(StringBuilder rpcParam, List<RowChange> rowChanges) {
        for (RowChange rowChange : rowChanges) {
            if (rowChange instanceof RowPutChange) {
                formatRowPutChange(rpcParam, rowChange);
            } else if (rowChange instanceof RowDeleteChange) {
                formatRowDeleteChange(rpcParam, rowChange);
            } else if (rowChange instanceof RowUpdateChange) {
                formatRowUpdateChange(rpcParam, rowChange);
            }
        }
        // Removes the trailing comma left by the last formatted change.
        rpcParam.deleteCharAt(rpcParam.length()-1);
    }

}
