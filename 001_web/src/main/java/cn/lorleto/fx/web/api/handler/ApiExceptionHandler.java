/*
 * Catches every exception thrown from a controller and answers with a FailInfo body: an
 * IExceptionHandler chosen by request URI and exception supplies the error code, message,
 * exception name and HTTP status, and the current trace id is attached. The exception field is the
 * one ApiExceptionDecoder reads as a class name when it decodes such a body.
 */
package cn.lorleto.fx.web.api.handler;

import cn.lorleto.fx.common.exception.handler.IExceptionHandler;
import cn.lorleto.fx.common.exception.handler.SimpleExceptionHandler;
import cn.lorleto.fx.web.api.FailInfo;
import cn.lorleto.fx.web.api.ResultInfo;
import cn.lorleto.fx.web.api.trace.TraceProvider;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller中出现异常时，异常的处理器
 * <p>
 * 服务端可以通过扩展{@link SimpleExceptionHandler}或者{@link IExceptionHandler}定制属于自己的异常处理
 *
 */
@ControllerAdvice
@RequiredArgsConstructor
public class ApiExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ApiExceptionHandler.class);

    private final Collection<IExceptionHandler> strategies;
    private final TraceProvider traceProvider;

    /**
     * Fallback used when no registered strategy supports the request; its supported override
     * accepts everything.
     */
    private final SimpleExceptionHandler defaultHandler = new SimpleExceptionHandler() {
        @Override
        public boolean supported(String uri, Exception e) {
            return true;
        }
    };

    /**
     * 异常处理器
     *
     * @param request  请求
     * @param response 响应
     * @param e        运行时异常
     * @return FailInfo对象
     */
    @ResponseBody
    @ExceptionHandler(Exception.class)
    public ResultInfo exceptionHandler(HttpServletRequest request, HttpServletResponse response, Exception e) {
        final String uri = request.getRequestURI();
        // 查找异常处理策略
        IExceptionHandler handler = strategies.stream().filter(h -> h.supported(uri, e)).findAny().orElse(defaultHandler);
        handler.log(e);
        // 构建FailInfo
        ResultInfo.Builder builder = FailInfo.builder();
        builder.code(handler.getErrorCode(e));
        builder.message(handler.getMessage(e));
        builder.exception(handler.getException(e));
        response.setStatus(handler.getHttpStatus(e));

        // A missing trace becomes an empty string rather than null.
        final String trace = traceProvider.get().orElse("");
        return builder.trace(trace).build();
    }
}
