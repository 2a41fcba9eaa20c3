/*
 * Handles a Tablestore single-row write. The log string holds the table name and the formatted put
 * change. The check map joins the attribute columns being written with the primary-key columns, so
 * rules see both the written values and the key values. replaceTableName changes the row change in
 * place.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.plugin.common.tablestore.TablestoreTableReplacer;
import com.alicloud.openservices.tablestore.model.PutRowRequest;
import com.alicloud.openservices.tablestore.model.RowPutChange;

import java.util.List;
import java.util.Map;

/**
 * PutRowRequest 请求参数解析类
 */
public class PutRowRequestParser extends BaseRequestParser implements RequestParser<PutRowRequest> {

    public static final PutRowRequestParser INSTANCE = new PutRowRequestParser();

    @Override
    public String getRpcParam(PutRowRequest request) {

        RowPutChange rowPutChange = request.getRowChange();
        StringBuilder rpcParam = new StringBuilder();
        rpcParam.append(rowPutChange.getTableName());
        rpcParam.append("\u2303");
        // formatRowPutChange appends the rest of the text straight into rpcParam, after the
        // separator.
        formatRowPutChange(rpcParam, rowPutChange);

        return rpcParam.toString();
    }

    public Map<String, List<Object>> getColumnValues(PutRowRequest request) {
        RowPutChange rowPutChange = request.getRowChange();
        String tableName = rowPutChange.getTableName();
        // The attribute map is the one returned, so the key columns are added into it.
        Map<String, List<Object>> attributeColumns = getRowPutColumns(rowPutChange);
        // 从 primary key 中获取主键对应的键值
        Map<String, List<Object>> keyColumns = getKeyColumns(tableName, rowPutChange.getPrimaryKey().getPrimaryKeyColumns());

        // putAll lets key columns replace attribute columns with the same name: if both maps hold
        // "id", the primary-key list is the one kept.
        attributeColumns.putAll(keyColumns);
        return attributeColumns;
    }


    @Override
    public void replaceTableName(TablestoreTableRouteRule routeRule, PutRowRequest request) {
        // 表名替换
        RowPutChange rowPutChange = request.getRowChange();
        String mappingTableName = TablestoreTableReplacer.getMappingTableName(routeRule, rowPutChange.getTableName());
        if (mappingTableName != null) {
            // With no mapping, the write goes to its original table.
            rowPutChange.setTableName(mappingTableName);
        }
    }

    @Override
    public void checkData(List<BaseDataCheckRule> rules, PutRowRequest request) {
        Map<String, List<Object>> columnValues = getColumnValues(request);
        check(columnValues, rules);
    }
}
