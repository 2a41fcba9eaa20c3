/*
 * Intercepts RestTemplate request execution for requests that carry the REDIRECT test bag, and
 * either answers them from a fixed mock rule or points them at a remote mock address. beforeAdvice
 * looks up the rule by scheme, host, port and path, starts a client span, and stores the
 * configured response time and start time in a thread-local. afterAdvice or throwAdvice then takes
 * and clears that entry, pads the call out to the configured time, and closes the span with status
 * 200 or 500. Requests without a matching complete rule pass through unchanged and leave no
 * thread-local state.
 */
package com.alibaba.csp.pts.plugin.router.spring.web.client;

import com.alibaba.csp.pts.config.manager.MockConfigManager;
import com.alibaba.csp.pts.config.manager.holder.HttpClientConfigHolder;
import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;
import com.alibaba.csp.pts.model.config.mock.rule.HttpClientMockRule;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.util.collection.Pair;
import com.taobao.csp.ahas.service.bridge.aop.plugin.BaseTracingEnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.ResponseExtractor;

import pts.shade.io.opentracing.Span;

/**
 * 拦截 RestTemplate.doExecute(URI, HttpMethod, RequestCallback, ResponseExtractor)：
 * 对带 REDIRECT 标记的请求按mock规则返回固定响应，或将请求改写到远端mock地址。
 */
public class RestTemplateEnhancerMockHandler extends BaseTracingEnhancerHandler {

    /**
     * Holds, per thread, the rule's configured response time and the start time in milliseconds
     * between beforeAdvice and the after or throw advice. Its presence is what marks the call as
     * mocked.
     */
    private static final ThreadLocal<Pair<Integer, Long>> MOCK_RT = new ThreadLocal<Pair<Integer, Long>>();

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {

        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)){
            return ;
        }

        URI uri = (URI)event.getMethodArg(0);
        String originUri = getUriWithPath(uri);
        HttpClientConfigHolder configHolder = MockConfigManager.getHttpClientConfigHolder();
        HttpClientMockRule rule = configHolder.get(originUri);
        // An incomplete rule leaves the request unchanged and sets no thread-local, so the later
        // advice neither sleeps nor closes a span.
        if (rule == null || rule.getHttpUri() == null || rule.getReturnValueRule() == null)
            return ;

        // The timing is recorded before the span starts and before any of the throws below.
        MOCK_RT.set(new Pair<Integer, Long>(rule.getRt(), System.currentTimeMillis()));

        ClientTracer tracer = TracerFactory.getClientTracer();
        Span span = tracer.clientSend(this);
        HttpMethod method = (HttpMethod)event.getMethodArg(1);
        tracer.setRpcApi(span, RpcTypes.MOCK_CLIENT, RestTemplateMockAdapter.getRpcApi(uri, method));

        if (MockReturnValueTypeEnum.FIXED_HTTP.getType() == rule.getReturnValueRule().getType()){
            FixedHttpResponseRule returnRule = (FixedHttpResponseRule) rule.getReturnValueRule();

            // A rule marked to throw blocks the call without building any response.
            if (returnRule.isThrowException()){
                throw new PtsBlockException("request blocked by mock.");
            }

            ResponseExtractor extractor = (ResponseExtractor)event.getMethodArg(3);
            MockClientHttpResponse response = new MockClientHttpResponse(returnRule);
            Object returnObj = null;
            try {
                if (extractor != null) {
                    // The caller's own extractor converts the mock response just as it would a
                    // real one. A null extractor gives a null return value, and any extraction
                    // failure is wrapped as a block exception.
                    returnObj = extractor.extractData(response);
                }
            } catch (Exception e) {
                throw new PtsBlockException(e);
            }

            // Ends the advice by throwing the interrupt that carries returnObj as the call's
            // result.
            InterruptProcessException.throwReturnImmediately(returnObj);
        } else if (MockReturnValueTypeEnum.FROM_REMOTE.getType() == rule.getReturnValueRule().getType()) {
            RemoteReturnValueRule returnRule = (RemoteReturnValueRule) rule.getReturnValueRule();
            URI mockUri = URI.create(returnRule.getMockApiAddr());
            // Replacing argument 0 sends the request to the mock address while keeping the
            // original method, callback and extractor.
            event.setMethodArg(0, mockUri);
        } else {
            throw new PtsBlockException("unsupported return type " + rule.getReturnValueRule().getType());
        }


    }

    private String getUriWithPath(URI uri){
        StringBuilder builder = new StringBuilder();
        builder.append(uri.getScheme()).append("://").append(uri.getHost());
        if (uri.getPort() != -1){
            builder.append(":").append(uri.getPort());
        }
        String path = uri.getPath();
        if (StringUtils.isEmpty(path))
            path = "/";
        builder.append(path);

        return builder.toString();
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        Pair<Integer, Long> pair = checkMocked();
        if (pair == null)
            return;

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // A normal return is always recorded as 200, whatever status the mock response carried.
        String statusCode = "200";
        tryMockRt(pair.getLeft(), pair.getRight());
        clientTracer.clientReceived(span, statusCode, this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        Pair<Integer, Long> pair = checkMocked();
        if (pair == null)
            return;

        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.setRpcException(span, throwable);
        tryMockRt(pair.getLeft(), pair.getRight());
        clientTracer.clientReceived(span, "500", this);
    }

    private Pair<Integer, Long> checkMocked(){
        Pair<Integer, Long> pair = MOCK_RT.get();
        if (pair == null)
            return null;
        // Removing the entry stops a reused thread from treating a later, unmocked call as mocked.
        MOCK_RT.remove();
        return pair;
    }

    private void tryMockRt(int configRt, long startTime){
        // Sleeps for the rest of the configured time minus one millisecond. For example, rt 100
        // with 30 ms elapsed sleeps 69 ms, and a call already past rt does not sleep.
        long leftTime = configRt - (System.currentTimeMillis() - startTime) - 1;
        if (leftTime > 0){
            try {
                Thread.sleep(leftTime);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption; the
                // padding is simply cut short.
                Thread.currentThread().interrupt();
            }
        }
    }
}
