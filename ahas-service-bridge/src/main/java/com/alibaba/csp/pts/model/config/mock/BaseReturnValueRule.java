package com.alibaba.csp.pts.model.config.mock;

/**
 * What a mock returns. The {@code type} (see MockReturnValueTypeEnum) tells the kind, and in JSON
 * it selects the subclass the rule is read into.
 */
public abstract class BaseReturnValueRule {

    private Integer type;

    protected BaseReturnValueRule(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
