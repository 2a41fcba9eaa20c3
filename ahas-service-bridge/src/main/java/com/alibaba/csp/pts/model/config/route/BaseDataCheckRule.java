package com.alibaba.csp.pts.model.config.route;

/**
 * Common part of the data-check rules, which detect test and real data mixed in one call.
 */
public class BaseDataCheckRule {

    /**
     * See the DataCheckMethodEnum of the store; it also tells which subclass a rule is.
     */
    private Integer checkMethod;

    public Integer getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(Integer checkMethod) {
        this.checkMethod = checkMethod;
    }
}
