package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseReturnValueRule;
import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;

/**
 * A fixed return value: the JSON body read into the mocked method's return type, or a failure when
 * throwException is set.
 */
public class FixedReturnValueRule extends BaseReturnValueRule {

    private boolean throwException;

    private String returnBody;

    public FixedReturnValueRule() {
        super(MockReturnValueTypeEnum.FIXED.getType());
    }

    public boolean isThrowException() {
        return throwException;
    }

    public void setThrowException(boolean throwException) {
        this.throwException = throwException;
    }

    public String getReturnBody() {
        return returnBody;
    }

    public void setReturnBody(String returnBody) {
        this.returnBody = returnBody;
    }
}
