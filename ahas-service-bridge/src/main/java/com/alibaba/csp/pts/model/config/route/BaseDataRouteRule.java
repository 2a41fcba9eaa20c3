package com.alibaba.csp.pts.model.config.route;

/**
 * Common part of the SQL route rules. equals stays identity: JdbcRouteRuleCache uses a
 * NoneDataRouteRule instance as its marker for "no rule".
 */
public class BaseDataRouteRule {

    /**
     * See SqlDataRouteMethodEnum; it also tells which subclass a rule is.
     */
    private int routeMethod;

    public int getRouteMethod() {
        return routeMethod;
    }

    public void setRouteMethod(int routeMethod) {
        this.routeMethod = routeMethod;
    }
}
