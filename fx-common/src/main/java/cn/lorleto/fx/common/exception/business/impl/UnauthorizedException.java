/*
 * Business error for denied access; it offers only a String constructor, so a message is required.
 */
package cn.lorleto.fx.common.exception.business.impl;

import cn.lorleto.fx.common.exception.business.BusinessException;

/**
 * 未授权访问
 */
public class UnauthorizedException extends BusinessException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
