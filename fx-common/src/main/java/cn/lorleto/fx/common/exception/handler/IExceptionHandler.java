package cn.lorleto.fx.common.exception.handler;

/**
 * 异常处理策略：决定某个请求的异常如何记录，以及返回给调用方的错误码、信息、异常类名和 http 状态码。
 */
public interface IExceptionHandler {

    /**
     * @param uri 请求 uri
     * @param e   异常
     * @return 本策略是否处理该异常
     */
    boolean supported(String uri, Exception e);

    /**
     * 记录异常
     */
    void log(Exception e);

    /**
     * @return 返回给调用方的错误码
     */
    Integer getErrorCode(Exception e);

    /**
     * @return 返回给调用方的错误信息
     */
    String getMessage(Exception e);

    /**
     * @return 异常全限定类名
     */
    String getException(Exception e);

    /**
     * @return http 状态码
     */
    int getHttpStatus(Exception e);
}
