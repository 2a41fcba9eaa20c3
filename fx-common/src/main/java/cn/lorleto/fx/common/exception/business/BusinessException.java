package cn.lorleto.fx.common.exception.business;

/**
 * 业务异常：调用方可以理解并处理的错误。
 * <p>
 * Subclasses keep a public no-arg or String constructor, so a Feign client can re-create them from
 * the class name carried in a FailInfo body.
 */
public class BusinessException extends RuntimeException {

    public BusinessException() {
        super();
    }

    public BusinessException(String message) {
        super(message);
    }
}
