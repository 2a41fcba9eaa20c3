package com.alibaba.csp.pts.plugin.common.tablestore.parser;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.route.TablestoreTableRouteRule;

import java.util.List;

/**
 * 解析 table store 请求中的表名、数据等
 */
public interface RequestParser<T> {

    /**
     * Placeholder text for values that cannot be rendered.
     */
    static final String UNKNOWN = "<?>";

    /**
     * 获取 table store(rpc) 请求参数
     * @param request 请求对象
     * @return 查询表名、主键等信息字符串
     */
    String getRpcParam(T request);

    /**
     * 表名替换
     * @param routeRule 路由规则
     * @param request 请求对象
     */
    void replaceTableName(TablestoreTableRouteRule routeRule, T request);

    /**
     * 校验数据（主键和属性列）
     * @param rules 数据校验规则
     * @param request 请求对象
     */
    void checkData(List<BaseDataCheckRule> rules, T request);
}
