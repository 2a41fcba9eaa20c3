/*
 * Maps a failed Feign call to an exception in three stages, each tried only when the one before
 * yields nothing: the HTTP status (401, 403, 404), then a FailInfo JSON body naming an exception
 * class, then a catch-all InternalException. The body stage rebuilds the named exception by
 * reflection when its class extends BusinessException, preferring a public constructor that takes
 * the message string. Failures inside the first two stages are logged and swallowed, so they fall
 * through to the next stage rather than escaping decode.
 */
package cn.lorleto.fx.web.api.feign;

import cn.lorleto.fx.common.exception.business.BusinessException;
import cn.lorleto.fx.common.exception.business.impl.DataNotFoundException;
import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.fx.common.exception.business.impl.UnauthorizedException;
import cn.lorleto.fx.common.exception.internal.InternalException;
import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.fx.web.api.FailInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * {@link feign.Feign}调用过程中出现异常时，异常Decode的处理器<br/>
 *
 */
@Component
public class ApiExceptionDecoder implements ErrorDecoder {

    private static final Logger log = LoggerFactory.getLogger(ApiExceptionDecoder.class);

    private static final String HEADER_AUTHENTICATE = "authenticate";

    /**
     * Captures the quoted text after error_description= lazily, up to the next quote; matches()
     * needs the whole header to fit, which the leading and trailing .* allow.
     */
    private static final Pattern PATTERN = Pattern.compile(".*error_description=\"(.*?)\".*");

    @Override
    public Exception decode(String configKey, @Nonnull Response response) {
        // When the status stage yields an exception the body is never read, so a 403 or 404 body
        // is ignored.
        return decodeByStatus(response)
                .orElseGet(() -> decodeByBody(response)
                        .orElseGet(() -> decodeFail(configKey, response)));
    }

    /**
     * 根据http响应状态码解析异常信息
     *
     * @param response http响应
     * @return 如果能够解析并且解析成功，返回包含Exception的Optional，否则返回空Optional
     */
    protected Optional<Exception> decodeByStatus(@Nonnull Response response) {
        Exception exception = null;
        switch (response.status()) {
            case 401:
                try {
                    String message = "无权访问，请联系管理员！";
                    Map<String, Collection<String>> headers = response.headers();
                    if (headers.containsKey(HEADER_AUTHENTICATE)) {
                        // An empty header list makes orElseThrow throw; the catch below logs it
                        // and leaves exception null, so decoding moves on to the body.
                        String header = response.headers().get(HEADER_AUTHENTICATE).stream().findFirst().orElseThrow();
                        // For a header such as Bearer error="invalid_token",
                        // error_description="Token expired" the message becomes Token expired.
                        Matcher matcher = PATTERN.matcher(header);
                        // When the header lacks error_description the default text is kept.
                        message = matcher.matches() ? matcher.group(1) : message;
                    }
                    log.info("unauthorized");
                    log.info("unauthorized {}", response.headers());
                    exception = new UnauthorizedException(Message.of("message:{},reason:{},request:{}",
                            message, response.reason(), response.request()));
                } catch (Exception e) {
                    log.error("decode exception", e);
                }
                break;
            case 403:
                exception = new IllegalTokenException();
                break;
            case 404:
                exception = new DataNotFoundException();
                break;
            default:
                break;
        }
        return Optional.ofNullable(exception);
    }

    /**
     * 根据http响应内容解析异常信息
     *
     * @param response http响应
     * @return 如果能够解析并且解析成功，返回包含Exception的Optional，否则返回空Optional
     */
    protected Optional<Exception> decodeByBody(@Nonnull Response response) {
        if (response.body() != null) {
            try {
                // The body is decoded with the platform default charset, not one taken from the
                // response headers.
                final String body = Util.toString(response.body().asReader(Charset.defaultCharset()));
                final FailInfo failInfo = FailInfo.parse(body);
                // A blank body fails parse's assertion and a body that is not JSON throws
                // JSONException; both are caught below, so decoding falls back to decodeFail.
                Assert.notNull(failInfo, "系统错误，无法读取报错信息，请联系管理员");
                log.error("{}", failInfo);
                final Optional<Exception> optional = createException(Objects.requireNonNull(failInfo));
                // createException returns empty when the named class is not a BusinessException,
                // so that case also ends in IllegalArgumentException and the catch-all.
                Assert.isTrue(optional.isPresent(), "系统错误，无法构建Exception，请联系管理员");
                return optional;
            } catch (IOException | IllegalArgumentException | JSONException e) {
                log.error("decode exception by body", e);
            }
        }
        return Optional.empty();
    }

    /**
     * 当以上几种解析方式均无法解析异常时，使用该方式作为兜底方案，返回Exception
     *
     * @param configKey feign的configKey
     * @param response  http响应
     * @return 不为null的Exception
     */
    @Nonnull
    protected Exception decodeFail(String configKey, @Nonnull Response response) {
        // Reached when the status is not mapped and the body is missing or unusable; configKey and
        // the response's string form go into the message to identify the failed call.
        String message = Message.of("系统错误，报错信息缺少Body部分，请联系管理员 configKey {} response {}", configKey, response);
        return new InternalException(message);
    }

    private Optional<Exception> createException(@Nonnull FailInfo failInfo) {
        Exception exception = null;
        try {
            // The exception field is read as a fully qualified class name; a name the classpath
            // lacks becomes a RuntimeException carrying the whole FailInfo as JSON.
            Class<?> clazz = Class.forName(failInfo.getException());
            if (BusinessException.class.isAssignableFrom(clazz)) {
                final Optional<Constructor<?>> optional = findBusinessExceptionConstructor(clazz);
                if (optional.isPresent()) {
                    // A one-parameter constructor gets the remote message; a zero-argument one is
                    // called with a null argument array, which reflection treats as no arguments.
                    Object[] args = optional.get().getParameterCount() > 0 ? new Object[]{failInfo.getMessage()} : null;
                    exception = (Exception) optional.get().newInstance(args);
                } else {
                    log.error("不支持的错误类型 {}，请联系管理员", failInfo.getException());
                    exception = new RuntimeException("Exception(unsupported): " + JSON.toJSONString(failInfo));
                }
            }
        } catch (ClassNotFoundException e) {
            log.error("不支持的错误类型 {}，请联系管理员", failInfo.getException());
            exception = new RuntimeException("Exception(unsupported): " + JSON.toJSONString(failInfo));
        } catch (Exception e) {
            log.error("create rpc exception error", e);
            exception = e;
        }
        return Optional.ofNullable(exception);
    }

    private Optional<Constructor<?>> findBusinessExceptionConstructor(@Nonnull Class<?> clazz) {
        Assert.isTrue(BusinessException.class.isAssignableFrom(clazz), "findBusinessExceptionConstructor just supported BusinessException clazz");
        // Keeps public constructors taking nothing or a single String; the reversed comparator
        // makes min pick the one with more parameters, so given both () and (String) the (String)
        // one wins and the message is kept.
        return Arrays.stream(clazz.getConstructors())
                .filter(constructor -> constructor.getParameterCount() == 0
                        || (constructor.getParameterCount() == 1
                        && constructor.getGenericParameterTypes()[0].getTypeName().equals(String.class.getTypeName())))
                .min((o1, o2) -> Integer.compare(o2.getParameterCount(), o1.getParameterCount()));
    }
}
