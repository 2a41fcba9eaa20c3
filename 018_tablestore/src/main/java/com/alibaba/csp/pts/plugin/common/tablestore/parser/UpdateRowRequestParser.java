/*
 * Handles a Tablestore single-row update. The log string holds the table name and the formatted
 * update change. The check map joins the columns named in the update with the primary-key columns,
 * so rules see both the updated values and the key values. replaceTableName rewrites the table
 * name on the row change itself, and checkData reads whichever name is current when it runs.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.plugin.common.tablestore.TablestoreTableReplacer;
import com.alicloud.openservices.tablestore.model.RowUpdateChange;
import com.alicloud.openservices.tablestore.model.UpdateRowRequest;

import java.util.List;
import java.util.Map;

/**
 * UpdateRowRequest 请求参数解析类
 */
public class UpdateRowRequestParser extends BaseRequestParser implements RequestParser<UpdateRowRequest> {

    public static final UpdateRowRequestParser INSTANCE = new UpdateRowRequestParser();

    @Override
    public String getRpcParam(UpdateRowRequest request) {
        RowUpdateChange rowUpdateChange = request.getRowChange();
        StringBuilder rpcParam = new StringBuilder();
        rpcParam.append(rowUpdateChange.getTableName());
        rpcParam.append("\u2303");
        // formatRowUpdateChange writes the rest of the text directly into rpcParam, after the
        // separator.
        formatRowUpdateChange(rpcParam, rowUpdateChange);
        return rpcParam.toString();
    }

    public Map<String, List<Object>> getColumnValues(UpdateRowRequest request) {
        RowUpdateChange rowUpdateChange = request.getRowChange();
        String tableName = rowUpdateChange.getTableName();
        Map<String, List<Object>> rowUpdateColumns = getRowUpdateColumns(rowUpdateChange);
        // 从 primary key 中获取主键对应的键值
        Map<String, List<Object>> keyColumns = getKeyColumns(tableName, rowUpdateChange.getPrimaryKey().getPrimaryKeyColumns());

        // Key columns overwrite update columns of the same name: if both maps hold "id", the
        // primary-key values win.
        rowUpdateColumns.putAll(keyColumns);

        return rowUpdateColumns;
    }


    @Override
    public void replaceTableName(TablestoreTableRouteRule routeRule, UpdateRowRequest request) {
        // 表名替换
        RowUpdateChange rowUpdateChange = request.getRowChange();
        String mappingTableName = TablestoreTableReplacer.getMappingTableName(routeRule, rowUpdateChange.getTableName());
        if (mappingTableName != null) {
            // The change object is mutated in place; a null mapping keeps the original table name.
            rowUpdateChange.setTableName(mappingTableName);
        }
    }

    @Override
    public void checkData(List<BaseDataCheckRule> rules, UpdateRowRequest request) {
        Map<String, List<Object>> columnValues = getColumnValues(request);
        // Both the update columns and the key columns reach the rules through the single merged
        // map.
        check(columnValues, rules);
    }
}
