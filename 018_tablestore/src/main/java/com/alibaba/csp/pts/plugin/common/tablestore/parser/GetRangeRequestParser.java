/*
 * Turns a Tablestore range read into a log string, a column-value map for data checks, and an
 * in-place table-name rewrite. Both the inclusive start key and the exclusive end key feed the
 * map, so a rule sees values from either bound. checkData reads the table name at call time, so
 * running replaceTableName first makes the checks use the mapped name.
 */
package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;
import com.alibaba.csp.pts.plugin.common.tablestore.TablestoreTableReplacer;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.PrimaryKeyColumn;
import com.alicloud.openservices.tablestore.model.RangeRowQueryCriteria;

import java.util.List;
import java.util.Map;

/**
 * GetRangeRequest 请求参数解析类
 */
public class GetRangeRequestParser extends BaseRequestParser implements RequestParser<GetRangeRequest> {

    /**
     * One shared instance; the class declares no fields of its own.
     */
    public static final GetRangeRequestParser INSTANCE = new GetRangeRequestParser();

    @Override
    public String getRpcParam(GetRangeRequest request) {
        RangeRowQueryCriteria rangeRowQueryCriteria = request.getRangeRowQueryCriteria();
        // The result is the table name, a fixed separator, then the start and end keys joined by a
        // comma, each rendered through String.valueOf: table "t" with keys A and B gives "t", the
        // separator, then "A,B".
        StringBuilder rpcParam = new StringBuilder();
        rpcParam.append(rangeRowQueryCriteria.getTableName());
        rpcParam.append("\u2303");
        rpcParam.append(rangeRowQueryCriteria.getInclusiveStartPrimaryKey());
        rpcParam.append(",");
        rpcParam.append(rangeRowQueryCriteria.getExclusiveEndPrimaryKey());
        return rpcParam.toString();
    }

    public Map<String, List<Object>> getColumnValues(GetRangeRequest request) {
        RangeRowQueryCriteria rangeRowQueryCriteria = request.getRangeRowQueryCriteria();
        String tableName = rangeRowQueryCriteria.getTableName();
        // 解析 ColumnValues
        PrimaryKeyColumn[] leftPrimaryKeyColumns = rangeRowQueryCriteria.getInclusiveStartPrimaryKey().getPrimaryKeyColumns();
        // The start and end keys are parsed separately, under the same table name.
        Map<String, List<Object>> startKeyColumns = getKeyColumns(tableName, leftPrimaryKeyColumns);
        // 解析 ColumnValues
        PrimaryKeyColumn[] rightPrimaryKeyColumns = rangeRowQueryCriteria.getExclusiveEndPrimaryKey().getPrimaryKeyColumns();
        Map<String, List<Object>> endKeyColumns = getKeyColumns(tableName, rightPrimaryKeyColumns);
        // ColumnValues 合并
        mergeColumnValues(startKeyColumns, endKeyColumns);
        // startKeyColumns is returned after the merge, so the end-key values reach the caller only
        // through the merge into this map.
        return startKeyColumns;
    }

    @Override
    public void replaceTableName(TablestoreTableRouteRule routeRule, GetRangeRequest request) {
        RangeRowQueryCriteria rangeRowQueryCriteria = request.getRangeRowQueryCriteria();
        String mappingTableName = TablestoreTableReplacer.getMappingTableName(routeRule, rangeRowQueryCriteria.getTableName());
        if (mappingTableName != null) {
            // The criteria object is changed in place; when no mapping is found, the original name
            // stays.
            rangeRowQueryCriteria.setTableName(mappingTableName);
        }
    }

    @Override
    public void checkData(List<BaseDataCheckRule> rules, GetRangeRequest request) {
        Map<String, List<Object>> columnValues = getColumnValues(request);
        // 检查
        check(columnValues, rules);
    }
}
