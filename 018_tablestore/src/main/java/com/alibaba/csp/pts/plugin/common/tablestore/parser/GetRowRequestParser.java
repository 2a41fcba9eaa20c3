/*
 * Handles a Tablestore single-row read: it builds a log string from the table name and primary
 * key, collects the primary-key column values for rule checks, and rewrites the table name on the
 * request itself. checkData works only from the primary key, and it uses whatever table name the
 * criteria holds at that moment, so a replaceTableName call made earlier changes which name the
 * checks see.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.plugin.common.tablestore.TablestoreTableReplacer;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.SingleRowQueryCriteria;

import java.util.List;
import java.util.Map;

/**
 * GetRowRequest 请求参数解析类
 */
public class GetRowRequestParser extends BaseRequestParser implements RequestParser<GetRowRequest> {

    public static final GetRowRequestParser INSTANCE = new GetRowRequestParser();

    @Override
    public String getRpcParam(GetRowRequest request) {
        SingleRowQueryCriteria singleRowQueryCriteria = request.getRowQueryCriteria();
        // A table "t" with key K becomes "t", the separator, then K as rendered by String.valueOf.
        StringBuilder rpcParam = new StringBuilder();
        rpcParam.append(singleRowQueryCriteria.getTableName());
        rpcParam.append("\u2303");
        rpcParam.append(singleRowQueryCriteria.getPrimaryKey());
        return rpcParam.toString();
    }

    public Map<String, List<Object>> getColumnValues(GetRowRequest request) {
        SingleRowQueryCriteria singleRowQueryCriteria = request.getRowQueryCriteria();
        String tableName = singleRowQueryCriteria.getTableName();
        PrimaryKeyColumn[] primaryKeyColumns = singleRowQueryCriteria.getPrimaryKey().getPrimaryKeyColumns();
        // Only primary-key columns are returned here; the map comes straight from getKeyColumns,
        // with no merge step.
        return getKeyColumns(tableName, primaryKeyColumns);
    }


    @Override
    public void replaceTableName(TablestoreTableRouteRule routeRule, GetRowRequest request) {
        // 表名替换
        SingleRowQueryCriteria singleRowQueryCriteria = request.getRowQueryCriteria();
        String mappingTableName = TablestoreTableReplacer.getMappingTableName(routeRule, singleRowQueryCriteria.getTableName());
        if (mappingTableName != null) {
            // The request is changed in place; a null mapping leaves it untouched, so an unmapped
            // table keeps its name.
            singleRowQueryCriteria.setTableName(mappingTableName);
        }
    }

    @Override
    public void checkData(List<BaseDataCheckRule> rules, GetRowRequest request) {
        // Values come from the request's current state, so the result depends on whether the table
        // name was already replaced.
        Map<String, List<Object>> columnValues = getColumnValues(request);
        // 检查
        check(columnValues, rules);
    }
}
