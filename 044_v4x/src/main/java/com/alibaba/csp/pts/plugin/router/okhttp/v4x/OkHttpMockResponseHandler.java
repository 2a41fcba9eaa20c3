/*
 * Builds fabricated OkHttp responses from fixed-response rules. It also offers sync and async
 * helpers that apply a mock rule to a Call: answer with that response, throw PtsBlockException, or
 * move the request to a remote mock address's scheme, host and port. As a TracingHandler it lets
 * the tracer close only spans whose creator is CallEnhancerMockHandler's class name, the creator
 * that PtsCallBack carries.
 */
package com.alibaba.csp.pts.plugin.router.okhttp.v4x;

import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;
import com.alibaba.csp.pts.model.config.mock.rule.HttpClientMockRule;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;

public class OkHttpMockResponseHandler implements TracingHandler {

    private static final CharSequence SPAN_CREATOR = CallEnhancerMockHandler.class.getName();

    /**
     * Returns the built Response typed as Object, so callers cast it. The message is always OK,
     * whatever the status code, and the body is always labelled application/json.
     */
    public static Object getInstance(FixedHttpResponseRule rule, Request request) {
        int statusCode = rule.getStatusCode();
        Map<String, String> headers = rule.getHeaders();
        Response.Builder responseBuilder = new Response.Builder();
        // response 的 code是必须有的字段
        responseBuilder.code(statusCode);
        // A rule without headers gives a response without headers.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                responseBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        String returnBody = rule.getReturnBody();
        // response 的 protocol是必须有的字段，不设置会报错
        responseBuilder.protocol(Protocol.HTTP_1_0);
        // response 的 request是必须有的字段，不设置会报错
        responseBuilder.request(request);
        ResponseBody body = ResponseBody.create(returnBody, MediaType.parse("application/json"));
        responseBuilder.body(body);
        responseBuilder.message("OK");
        return responseBuilder.build();
    }

    public static void handleSyncResponse(InvokeEvent event, Request request,
            HttpClientMockRule rule) throws InterruptProcessException {
        // The remote case differs from CallEnhancerMockHandler: it keeps the original path and
        // query and swaps only scheme, host and port.
        if (MockReturnValueTypeEnum.FIXED_HTTP.getType() == rule.getReturnValueRule().getType()) {
            FixedHttpResponseRule returnRule = (FixedHttpResponseRule) rule.getReturnValueRule();
            if (returnRule.isThrowException()) {
                throw new PtsBlockException("request blocked by mock.");
            } else {
                InterruptProcessException
                        .throwReturnImmediately(OkHttpMockResponseHandler.getInstance(
                                returnRule, request));
            }
        } else if (MockReturnValueTypeEnum.FROM_REMOTE.getType() == rule.getReturnValueRule().getType()) {
            // 如果是远程调用，则将原始请求修改为指向mock的请求URL
            RemoteReturnValueRule returnRule = (RemoteReturnValueRule) rule.getReturnValueRule();
            // Example: a mock address with scheme http, host m and port 9000 turns an https
            // request for path /a?b=1 into an http request to host m on port 9000, still for
            // /a?b=1.
            URI mockUri = URI.create(returnRule.getMockApiAddr());
            HttpUrl.Builder urlBuilder = request.url().newBuilder();
            urlBuilder.scheme(mockUri.getScheme());
            urlBuilder.host(mockUri.getHost());
            // 防止端口不指定解析为-1
            if (mockUri.getPort() != -1) {
                urlBuilder.port(mockUri.getPort());
            }
            Request newRequest = request.newBuilder().url(urlBuilder.build()).build();

            // 直接修改originalRequest实例变量的值
            Call target = (Call) event.getTarget();
            // Overwrites the request the Call already holds, so the real dispatch uses the
            // rewritten URL.
            ReflectUtil.setFieldValueQuietly(target, "originalRequest", newRequest);
        } else {
            throw new PtsBlockException("unsupported return type "
                                        + rule.getReturnValueRule().getType());
        }
    }

    /**
     * Instance method, so this handler can be passed as the TracingHandler when the span is
     * closed.
     */
    public void handleAsyncResponse(InvokeEvent event, Request request,
            HttpClientMockRule rule, SofaTracerSpan span) throws InterruptProcessException {
        Callback callBack = (Callback) event.getMethodArg(0);
        if (MockReturnValueTypeEnum.FIXED_HTTP.getType() == rule.getReturnValueRule().getType()) {
            FixedHttpResponseRule returnRule = (FixedHttpResponseRule) rule.getReturnValueRule();
            if (returnRule.isThrowException()) {
                throw new PtsBlockException("request blocked by mock.");
            } else {
                Response response = (Response) OkHttpMockResponseHandler.getInstance(returnRule, request);
                ClientTracer clientTracer = TracerFactory.getClientTracer();
                // The span is closed at once with the configured status, then the callback runs on
                // this thread with the fabricated response.
                int statusCode = ((FixedHttpResponseRule)rule.getReturnValueRule()).getStatusCode();
                clientTracer.clientReceived(span, String.valueOf(statusCode), this);
                handleAsyncResponseCallback(event, response, callBack);
            }
        } else if (MockReturnValueTypeEnum.FROM_REMOTE.getType() == rule.getReturnValueRule().getType()) {
            RemoteReturnValueRule returnRule = (RemoteReturnValueRule) rule.getReturnValueRule();
            URI mockUri = URI.create(returnRule.getMockApiAddr());
            HttpUrl.Builder urlBuilder = request.url().newBuilder();
            urlBuilder.scheme(mockUri.getScheme());
            urlBuilder.host(mockUri.getHost());
            // 防止端口不指定解析为-1
            if (mockUri.getPort() != -1) {
                urlBuilder.port(mockUri.getPort());
            }
            Request newRequest = request.newBuilder().url(urlBuilder.build()).build();

            // 直接修改originalRequest实例变量的值
            Call target = (Call) event.getTarget();
            ReflectUtil.setFieldValueQuietly(target, "originalRequest", newRequest);
            // Argument 0 is set back to the same callback, so no span-closing wrapper is installed
            // here.
            event.setMethodArg(0, callBack);
        } else {
            throw new PtsBlockException("unsupported return type "
                                        + rule.getReturnValueRule().getType());
        }
    }

    private static void handleAsyncResponseCallback(InvokeEvent event, Response response, Callback callback) throws InterruptProcessException {
        Call call = (Call) event.getTarget();
        if (callback != null) {
            try {
                callback.onResponse(call, response);
            } catch (IOException e) {
                InterruptProcessException.throwThrowsImmediately(e);
            }
        }
    }

    @Override
    public boolean canClose(Span span, String creator) {
        // StringUtils.equals compares the characters of both sequences and is null-safe, so a null
        // creator is never closable here.
        return StringUtils.equals(creator, SPAN_CREATOR);
    }
}
