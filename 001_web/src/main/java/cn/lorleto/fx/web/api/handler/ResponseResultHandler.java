/*
 * Wraps controller return values in a SuccessInfo envelope carrying the current trace id, for
 * methods or classes marked with ResponseResult whose ignore flag is false. supports decides per
 * method whether wrapping applies, and beforeBodyWrite then builds the envelope, leaving
 * ResultInfo values as they are apart from filling in a missing trace.
 */
package cn.lorleto.fx.web.api.handler;

import cn.lorleto.fx.common.lang.util.BooleanUtils;
import cn.lorleto.fx.common.lang.util.ObjectUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.fx.web.api.ResultInfo;
import cn.lorleto.fx.web.api.SuccessInfo;
import cn.lorleto.fx.web.api.annotation.ResponseResult;
import cn.lorleto.fx.web.api.trace.TraceProvider;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * {@link ResponseResult 添加注解}的方法根据成功返回
 *
 */
@ControllerAdvice
@RequiredArgsConstructor
public class ResponseResultHandler implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(ResponseResultHandler.class);

    private final TraceProvider traceProvider;

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        final Method method = returnType.getMethod();
        // A MethodParameter without a method, such as a constructor parameter, throws
        // NullPointerException here.
        final Class<?> clazz = Objects.requireNonNull(method, "method is null").getDeclaringClass();
        // The method's annotation takes precedence; the class annotation applies only when the
        // method has none.
        final ResponseResult annotation = ObjectUtils.defaultIfNull(
                method.getAnnotation(ResponseResult.class),
                clazz.getAnnotation(ResponseResult.class));
        // FileSystemResource returns are left as raw file content, so they are never wrapped even
        // under the annotation.
        if (method.getAnnotatedReturnType().getType().getTypeName().equals(FileSystemResource.class.getTypeName())) {
            return false;
        }
        return annotation != null && BooleanUtils.isFalse(annotation.ignore());
    }

    @Override
    public Object beforeBodyWrite(Object data,
                                  MethodParameter returnType,
                                  MediaType mediaType,
                                  Class<? extends HttpMessageConverter<?>> selectedContentType,
                                  ServerHttpRequest request,
                                  ServerHttpResponse response) {
        final String trace = traceProvider.get().orElse("");
        if (data instanceof ResultInfo) {
            return attachTrace((ResultInfo) data, trace);
        }
        SuccessInfo successInfo = SuccessInfo.builder().data(data).trace(trace).build();
        // A String return is written by a string converter, so the envelope is serialized to JSON
        // text here instead of being handed over as an object.
        if (data instanceof String) {
            return JSON.toJSON(successInfo).toString();
        }
        return successInfo;
    }

    private ResultInfo attachTrace(ResultInfo result, String trace) {
        // A trace already set by the controller is kept; otherwise the result is rebuilt through
        // SuccessInfo's copy builder with the current trace.
        if (StringUtils.isNotBlank(result.getTrace())) {
            return result;
        }
        return SuccessInfo.builder((SuccessInfo) result).trace(trace).build();
    }
}
