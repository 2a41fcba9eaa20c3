/*
 * Unchecked internal error type that carries a message only.
 */
package cn.lorleto.fx.common.exception.internal;

/**
 * 系统内部异常：调用方无法处理的错误。
 */
public class InternalException extends RuntimeException {

    public InternalException(String message) {
        super(message);
    }
}
