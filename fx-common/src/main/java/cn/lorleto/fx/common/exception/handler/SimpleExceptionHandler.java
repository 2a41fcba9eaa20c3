/*
 * Base strategy meant for subclasses. supported always returns false, so an instance of this class
 * claims no exception. A subclass that overrides only supported inherits SLF4J error logging with
 * the stack trace, plus the fixed code and status.
 */
package cn.lorleto.fx.common.exception.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认的异常处理策略：不处理任何请求（子类覆盖 supported），错误码 50000，信息取异常信息，
 * 异常类名取异常的全限定类名，http 状态码 500。
 */
public class SimpleExceptionHandler implements IExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(SimpleExceptionHandler.class);

    private static final Integer DEFAULT_ERROR_CODE = 50000;

    private static final int DEFAULT_HTTP_STATUS = 500;

    @Override
    public boolean supported(String uri, Exception e) {
        return false;
    }

    @Override
    public void log(Exception e) {
        log.error(e.getMessage(), e);
    }

    @Override
    public Integer getErrorCode(Exception e) {
        return DEFAULT_ERROR_CODE;
    }

    @Override
    public String getMessage(Exception e) {
        // This is null when the exception has no message, so callers may receive a null message.
        return e.getMessage();
    }

    @Override
    public String getException(Exception e) {
        return e.getClass().getName();
    }

    @Override
    public int getHttpStatus(Exception e) {
        return DEFAULT_HTTP_STATUS;
    }
}
