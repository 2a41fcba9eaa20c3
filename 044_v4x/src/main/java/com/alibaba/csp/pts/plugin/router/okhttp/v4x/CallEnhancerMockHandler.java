/*
 * Intercepts OkHttp Call.execute and Call.enqueue for requests that carry the REDIRECT test bag
 * and whose URL matches a configured mock rule. Such a call is answered with a fixed response,
 * failed with PtsBlockException, or pointed at a remote mock address. beforeAdvice opens a
 * mock-client span and stores the rule's response time and a start timestamp in a thread-local.
 * afterAdvice or throwAdvice on the same thread then take and clear that entry, close the span
 * where needed and pad the call out to the configured time.
 */
package com.alibaba.csp.pts.plugin.router.okhttp.v4x;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.HttpClientConfigHolder;
import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;
import com.alibaba.csp.pts.model.config.mock.rule.HttpClientMockRule;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.okhttp.PtsCallBack;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.util.collection.Pair;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.io.IOException;
import java.net.URI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import pts.shade.com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.io.opentracing.Span;

public class CallEnhancerMockHandler extends BaseTracingEnhancerHandler {

    /**
     * Per thread, holds the rule's configured response time (left) and the millisecond time the
     * rule matched (right); only its presence tells the after and throw advice that this call was
     * mocked.
     */
    private static final ThreadLocal<Pair<Integer, Long>> MOCK_RT          = new ThreadLocal<>();
    /**
     * Creator tag given to PtsCallBack; OkHttpMockResponseHandler.canClose accepts a span only
     * when its creator equals this class name.
     */
    public static final  CharSequence                     SPAN_CREATOR     = CallEnhancerMockHandler.class.getName();
    private static final String ASYNC_METHOD = "enqueue";
    private static final String SYNC_METHOD = "execute";

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {

        // Calls without the REDIRECT test bag leave MOCK_RT empty, so the after and throw advice
        // skip them too.
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // 获取AOP目标
        Call target = (Call) event.getTarget();
        Request request = target.request();
        // 获取配置
        HttpClientConfigHolder configHolder = MockConfigManager.getHttpClientConfigHolder();
        // 判断URL是否需要mock
        HttpUrl url = request.url();
        // Rules are keyed by scheme, host, optional port and path; query and fragment play no part
        // in the lookup.
        String uri = parseUri(url);
        HttpClientMockRule rule = configHolder.get(uri);
        // 支持 "/" 的后缀兼容
        if (uri.endsWith("/") && rule == null) {
            // Example: a path ending in /api/users/ first tries that key, then the key ending in
            // /api/users.
            rule = configHolder.get(uri.substring(0, uri.length() - 1));
        }
        // In this case the real call runs unchanged, and no span or MOCK_RT entry is created.
        if (rule == null || rule.getHttpUri() == null || rule.getReturnValueRule() == null) {
            return;
        }

        // 记录RT
        MOCK_RT.set(new Pair<Integer, Long>(rule.getRt(), System.currentTimeMillis()));

        // 创建Span
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // The span is opened before the execute or enqueue handling, so the fixed and block paths
        // below can record on it.
        SofaTracerSpan span = (SofaTracerSpan) clientTracer.clientSend(this);
        clientTracer.setRpcApi(span, RpcTypes.MOCK_CLIENT, uri);
        String methodName = event.getMethodName();
        // 从enqueue方法入口的
        if (ASYNC_METHOD.endsWith(methodName)) {
            handleAsyncResponse(event, request, rule, span);
        }
        // 从execute方法入口的
        else if (SYNC_METHOD.equals(methodName)) {
            handleSyncResponse(event, request, rule);
        }
    }

    private String parseUri(HttpUrl uri) {
        try {
            URI url = URI.create(uri.toString());
            StringBuilder sb = new StringBuilder();
            sb.append(url.getScheme()).append("://").append(url.getHost());
            if (url.getPort() != -1) {
                sb.append(":").append(url.getPort());
            }
            String path = url.getPath();
            // 暂时不剔除尾部的斜杠，因为后面规则中校验了是否需要去掉 “/”
            sb.append(path);
            return sb.toString();
        } catch (Exception e) {
            throw new PtsBlockException("parse uri failed, " + uri, e);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event,  Object r) {
        // Taking the entry also clears it, so a later unmocked call on this thread is not treated
        // as mocked.
        Pair<Integer, Long> pair = checkMocked();
        if (pair == null) {
            return;
        }

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        SofaTracerSpan span = (SofaTracerSpan) clientTracer.currentSpan();

        // A null return from execute is reported as 200; otherwise the code of the returned
        // Response is used.
        String statusCode = "200";
        String methodName = event.getMethodName();
        if (SYNC_METHOD.equals(methodName)) {
            if (null != r) {
                Response response = (Response) r;
                statusCode = String.valueOf(response.code());
            }
            clientTracer.clientReceived(span, statusCode, this);
        } else if (ASYNC_METHOD.equals(methodName)) {
            // 如果是异步模式，返回值一定是null，span在回调callback的时候，才会关闭
            // 回调的时候会经过PtsCallback，规则是canClose方法

        }

        // For execute the span is closed before this padding, so its recorded time leaves out the
        // delay; throwAdvice pads first.
        tryMockRt(pair.getLeft(), pair.getRight());
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        Pair<Integer, Long> pair = checkMocked();
        if (pair == null) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The error is attached to the current span, which is closed with status 500 only after
        // padding.
        clientTracer.setRpcException(span, throwable);

        tryMockRt(pair.getLeft(), pair.getRight());
        clientTracer.clientReceived(span, "500", this);
    }

    /**
     * 获取并清除当前线程的mock记录
     */
    private Pair<Integer, Long> checkMocked() {
        Pair<Integer, Long> pair = MOCK_RT.get();
        if (pair == null) {
            return null;
        }
        MOCK_RT.remove();
        return pair;
    }

    /**
     * 模拟返回时长
     */
    private void tryMockRt(int configRt, long startTime) {
        // Sleeps only for what remains of the configured time. Example: 300 ms configured and 120
        // ms elapsed gives 300 - 120 - 1 = 179 ms; at 299 ms elapsed or more, nothing sleeps.
        long leftTime = configRt - (System.currentTimeMillis() - startTime) - 1;
        if (leftTime <= 0) {
            return;
        }

        try {
            // An interrupt only cuts the delay short, and the interrupt flag is restored.
            Thread.sleep(leftTime);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // 处理异步执行
    private void handleAsyncResponse(InvokeEvent event, Request request,
                               HttpClientMockRule rule, SofaTracerSpan span) throws InterruptProcessException {
        // enqueue's first argument is the caller's Callback; when it is null, the fixed path
        // invokes no callback.
        Callback callBack = (Callback) event.getMethodArg(0);
        if (MockReturnValueTypeEnum.FIXED_HTTP.getType() == rule.getReturnValueRule().getType()) {
            ClientTracer clientTracer = TracerFactory.getClientTracer();
            FixedHttpResponseRule returnRule = (FixedHttpResponseRule) rule.getReturnValueRule();
            // Here the block exception is recorded on the span before it is thrown.
            if (returnRule.isThrowException()) {
                PtsBlockException ptsBlockException = new PtsBlockException("request blocked by mock.");
                clientTracer.setRpcException(span, ptsBlockException);
                throw ptsBlockException;
            } else {
                Response response = (Response) OkHttpMockResponseHandler.getInstance(returnRule, request);
                int statusCode = returnRule.getStatusCode();
                // No real response will arrive, so the span is closed at once with the configured
                // status.
                clientTracer.clientReceived(span, String.valueOf(statusCode), this);
                handleAsyncResponseCallback(event, response, callBack);
                // By this point onResponse has already run on the calling thread with the
                // fabricated response; returning immediately keeps the real enqueue from sending a
                // request.
                InterruptProcessException.throwReturnImmediately(null);
            }
        } else if (MockReturnValueTypeEnum.FROM_REMOTE.getType() == rule.getReturnValueRule().getType()) {
            RemoteReturnValueRule returnRule = (RemoteReturnValueRule) rule.getReturnValueRule();
            // newBuilder(link) resolves the mock address against the original URL: an absolute
            // address replaces the whole URL, while a relative one keeps the original scheme and
            // host.
            HttpUrl.Builder urlBuilder = request.url().newBuilder(returnRule.getMockApiAddr());
            Request newRequest = request.newBuilder().url(urlBuilder.build()).build();

            // 直接修改originalRequest实例变量的值，使请求指向mock地址
            Call target = (Call) event.getTarget();
            // The Call already holds its request, so the field is overwritten by reflection to
            // make the real dispatch go to the mock address.
            ReflectUtil.setFieldValueQuietly(target, "originalRequest", newRequest);

            // 用PtsCallBack包装原callback，回调时关闭span
            PtsCallBack ptsCallBack = new PtsCallBack(callBack, span, SPAN_CREATOR);
            // This span stays open until PtsCallBack closes it when the result is delivered, so
            // the parent is pushed back as the thread's current span.
            SofaTraceContextHolder.getSofaTraceContext().push(span.getParentSofaTracerSpan());
            // OkHttp now calls the wrapper instead of the caller's callback.
            event.setMethodArg(0, ptsCallBack);
        } else {
            throw new PtsBlockException("unsupported return type " + rule.getReturnValueRule().getType());
        }
    }

    private void handleAsyncResponseCallback(InvokeEvent event, Response response, Callback callback) throws InterruptProcessException {
        Call call = (Call) event.getTarget();
        if (callback != null) {
            try {
                callback.onResponse(call, response);
            } catch (IOException e) {
                // An IOException from the caller's onResponse surfaces as if enqueue itself had
                // thrown it.
                InterruptProcessException.throwThrowsImmediately(e);
            }
        }
    }

    // 处理同步执行
    private void handleSyncResponse(InvokeEvent event, Request request,
                              HttpClientMockRule rule) throws InterruptProcessException {
        if (MockReturnValueTypeEnum.FIXED_HTTP.getType() == rule.getReturnValueRule().getType()) {
            FixedHttpResponseRule returnRule = (FixedHttpResponseRule) rule.getReturnValueRule();
            if (returnRule.isThrowException()) {
                throw new PtsBlockException("request blocked by mock.");
            } else {
                // The built Response becomes execute's return value, so the caller gets it without
                // any request being sent.
                InterruptProcessException.throwReturnImmediately(OkHttpMockResponseHandler.getInstance(returnRule, request));
            }
        } else if (MockReturnValueTypeEnum.FROM_REMOTE.getType() == rule.getReturnValueRule().getType()) {
            // 如果是远程调用，则将原始请求修改为指向mock的请求URL
            RemoteReturnValueRule returnRule = (RemoteReturnValueRule) rule.getReturnValueRule();
            HttpUrl.Builder urlBuilder = request.url().newBuilder(returnRule.getMockApiAddr());
            Request newRequest = request.newBuilder().url(urlBuilder.build()).build();

            // 直接修改originalRequest实例变量的值
            Call target = (Call) event.getTarget();
            ReflectUtil.setFieldValueQuietly(target, "originalRequest", newRequest);
        } else {
            throw new PtsBlockException("unsupported return type " + rule.getReturnValueRule().getType());
        }
    }
}
