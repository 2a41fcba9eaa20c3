/*
 * Internal error for failures in the Spring bean factory, carrying only a message and no cause.
 */
package cn.lorleto.fx.common.exception.internal.impl;

import cn.lorleto.fx.common.exception.internal.InternalException;

/**
 * Spring bean 注册或获取失败
 */
public class SpringBeanFactoryException extends InternalException {

    public SpringBeanFactoryException(String message) {
        super(message);
    }
}
