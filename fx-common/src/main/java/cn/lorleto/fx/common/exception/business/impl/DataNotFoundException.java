/*
 * Business error for missing data; the no-arg constructor supplies a fixed default message.
 */
package cn.lorleto.fx.common.exception.business.impl;

import cn.lorleto.fx.common.exception.business.BusinessException;

/**
 * 数据不存在
 */
public class DataNotFoundException extends BusinessException {

    public DataNotFoundException() {
        super("数据不存在");
    }

    public DataNotFoundException(String message) {
        super(message);
    }
}
