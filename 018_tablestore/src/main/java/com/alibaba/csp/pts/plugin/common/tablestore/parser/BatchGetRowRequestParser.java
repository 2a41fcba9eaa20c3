/*
 * Handles batch reads, in which a request groups row keys by table name. It builds a log summary
 * of the table names and row keys and gathers the numeric primary key values of every requested
 * row for the offset check. It also renames each table's criteria through the route rule.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.plugin.common.tablestore.TablestoreTableReplacer;
import com.alicloud.openservices.tablestore.model.BatchGetRowRequest;
import com.alicloud.openservices.tablestore.model.MultiRowQueryCriteria;
import com.alicloud.openservices.tablestore.model.PrimaryKey;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchGetRowRequestParser extends BaseRequestParser implements RequestParser<BatchGetRowRequest> {
    public static final BatchGetRowRequestParser INSTANCE = new BatchGetRowRequestParser();

    @Override
    public String getRpcParam(BatchGetRowRequest request) {
        Map<String, MultiRowQueryCriteria> multiRowQueryCriteriaMap = request.getCriteriasByTable();
        StringBuilder rpcParam = new StringBuilder();
        String tableNames = multiRowQueryCriteriaMap.keySet().toString();
        // The key set's toString looks like [t1, t2]; dropping the first and last characters
        // leaves t1, t2, and ⌃ then separates the names from the keys.
        rpcParam.append(tableNames.substring(1, tableNames.length() - 1));
        rpcParam.append("⌃");
        for (Map.Entry<String, MultiRowQueryCriteria> entry : multiRowQueryCriteriaMap.entrySet()) {
            List<PrimaryKey> rowKeys = entry.getValue().getRowKeys();
            for (PrimaryKey rowKey : rowKeys) {
                rpcParam.append(rowKey);
                rpcParam.append(";");
                // The limit is checked after each key, so the summary ends with the key that
                // crossed 200 characters, followed by an ellipsis.
                if (rpcParam.length()>200) {
                    rpcParam.append("...");
                    return rpcParam.toString();
                }
            }
        }
        return rpcParam.toString();
    }

    public Map<String, List<Object>> getColumnValues(BatchGetRowRequest request) {
        Map<String, List<Object>> columns = new HashMap<>();
        Map<String, MultiRowQueryCriteria> multiRowQueryCriteriaMap = request.getCriteriasByTable();
        for (String tableName : multiRowQueryCriteriaMap.keySet()) {
            MultiRowQueryCriteria multiRowQueryCriteria = multiRowQueryCriteriaMap.get(tableName);
            List<PrimaryKey> rowKeys = multiRowQueryCriteria.getRowKeys();

            for (PrimaryKey primaryKey : rowKeys) {
                PrimaryKeyColumn[] primaryKeyColumns = primaryKey.getPrimaryKeyColumns();
                Map<String, List<Object>> tempKeyColumns = getKeyColumns(tableName, primaryKeyColumns);
                // Merging keeps every key value of a table in one table.column list, e.g. two rows
                // with id 1 and 2 give t1.id -> [1, 2].
                mergeColumnValues(columns, tempKeyColumns);
            }
        }
        return columns;
    }

    @Override
    public void replaceTableName(TablestoreTableRouteRule routeRule, BatchGetRowRequest request) {
        Map<String, MultiRowQueryCriteria> multiRowQueryCriteriaMap = request.getCriteriasByTable();
        // Entries are collected in a new map and written back into the request's criteria map
        // after the loop, because that map is being iterated. If two tables map to the same name,
        // the later one replaces the earlier. Criteria whose mapped name is null are not written
        // back.
        Map<String, MultiRowQueryCriteria> mappingTableMap = new HashMap<>();
        for (String tableName : multiRowQueryCriteriaMap.keySet()) {
            String mappingTableName = TablestoreTableReplacer.getMappingTableName(routeRule,tableName);
            if(mappingTableName!=null){
                MultiRowQueryCriteria multiRowQueryCriteria = multiRowQueryCriteriaMap.get(tableName);
                multiRowQueryCriteria.setTableName(mappingTableName);
                mappingTableMap.put(mappingTableName, multiRowQueryCriteria);
            }
        }
        multiRowQueryCriteriaMap.clear();
        multiRowQueryCriteriaMap.putAll(mappingTableMap);
    }

    @Override
    public void checkData(List<BaseDataCheckRule> rules, BatchGetRowRequest request) {
        // Only primary key values take part in the check here.
        Map<String, List<Object>> columnValues = getColumnValues(request);
        check(columnValues, rules);
    }
}
