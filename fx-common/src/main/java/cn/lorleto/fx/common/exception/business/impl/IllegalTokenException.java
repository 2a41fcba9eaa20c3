/*
 * Business error for a rejected token, built only through its fixed-message no-arg constructor.
 */
package cn.lorleto.fx.common.exception.business.impl;

import cn.lorleto.fx.common.exception.business.BusinessException;

/**
 * token 非法或已失效
 */
public class IllegalTokenException extends BusinessException {

    public IllegalTokenException() {
        super("token 非法");
    }
}
