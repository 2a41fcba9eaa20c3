/*
 * Handles single-row deletes. The summary is the table name and primary key joined by ⌃, and the
 * check covers only the row's numeric primary key columns. Routing renames the delete change's
 * table in place.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.plugin.common.tablestore.TablestoreTableReplacer;
import com.alicloud.openservices.tablestore.model.DeleteRowRequest;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.RowDeleteChange;

import java.util.List;
import java.util.Map;

public class DeleteRowRequestParser extends BaseRequestParser implements RequestParser<DeleteRowRequest> {
    public static final DeleteRowRequestParser INSTANCE = new DeleteRowRequestParser();

    @Override
    public String getRpcParam(DeleteRowRequest request) {
        RowDeleteChange rowDeleteChange = request.getRowChange();
        StringBuilder rpcParam = new StringBuilder();
        // For example, table orders gives orders⌃ followed by the primary key's own string form,
        // with no length cap, unlike the batch parsers.
        rpcParam.append(rowDeleteChange.getTableName());
        rpcParam.append("⌃");
        rpcParam.append(rowDeleteChange.getPrimaryKey());
        return rpcParam.toString();
    }

    public Map<String, List<Object>> getColumnValues(DeleteRowRequest request) {
        RowDeleteChange rowDeleteChange = request.getRowChange();
        String tableName = rowDeleteChange.getTableName();
        PrimaryKeyColumn[] primaryKeyColumns = rowDeleteChange.getPrimaryKey().getPrimaryKeyColumns();
        // Keys whose values do not convert to a long are left out of the map, so a row that has
        // only such keys passes every offset check.
        return getKeyColumns(tableName, primaryKeyColumns);
    }

    @Override
    public void replaceTableName(TablestoreTableRouteRule routeRule, DeleteRowRequest request) {
        RowDeleteChange rowDeleteChange = request.getRowChange();
        String mappingTableName = TablestoreTableReplacer.getMappingTableName(routeRule,rowDeleteChange.getTableName());
        // A null result comes only from a null source table name, and in that case the name is
        // left unchanged.
        if(mappingTableName!=null){
            rowDeleteChange.setTableName(mappingTableName);
        }
    }

    @Override
    public void checkData(List<BaseDataCheckRule> rules, DeleteRowRequest request) {
        Map<String, List<Object>> columnValues = getColumnValues(request);
        check(columnValues, rules);
    }
}
