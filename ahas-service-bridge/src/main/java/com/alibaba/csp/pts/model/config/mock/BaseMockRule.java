package com.alibaba.csp.pts.model.config.mock;

import com.taobao.csp.third.com.alibaba.fastjson.annotation.JSONField;

/**
 * Common part of every mock rule: the simulated response time, the class name of the value the
 * mocked method returns, and what the mock returns.
 * <p>
 * equals/hashCode stay those of Object: mock providers cache the built return value per rule
 * instance, and a new configuration brings new instances.
 */
public class BaseMockRule {

    /**
     * Simulated response time, in milliseconds.
     */
    private int rt;

    /**
     * Class name of the mocked method's return value.
     */
    private String returnType;

    private BaseReturnValueRule returnValueRule;

    public int getRt() {
        return rt;
    }

    public void setRt(int rt) {
        this.rt = rt;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public BaseReturnValueRule getReturnValueRule() {
        return returnValueRule;
    }

    @JSONField(deserializeUsing = ReturnValueRuleDeserializer.class)
    public void setReturnValueRule(BaseReturnValueRule returnValueRule) {
        this.returnValueRule = returnValueRule;
    }
}
