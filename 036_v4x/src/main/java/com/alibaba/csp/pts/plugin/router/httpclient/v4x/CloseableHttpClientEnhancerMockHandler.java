/*
 * Intercepts CloseableHttpClient.doExecute for requests that carry the REDIRECT test bag and
 * applies the mock rule matched by the request's URI. A matched rule either ends the call early
 * with a fixed response or exception, or rewrites the target host and URI to a remote mock
 * address. beforeAdvice opens a client span and saves the rule's response time in a thread-local.
 * afterAdvice or throwAdvice then takes that value, pads the call to that time and closes the
 * span.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v4x;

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

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

import pts.shade.io.opentracing.Span;

public class CloseableHttpClientEnhancerMockHandler extends BaseTracingEnhancerHandler {

    /**
     * Holds the rule's configured response time and the start time in milliseconds. It is set only
     * once a rule has matched, and its presence tells the after and throw advice that this call
     * was mocked.
     */
    private static final ThreadLocal<Pair<Integer, Long>> MOCK_RT = new ThreadLocal<Pair<Integer, Long>>();

    public boolean accept(InvokeEvent event) {
        return true;
    }

    @SuppressWarnings("Duplicates")
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }
        // Index 1 is the HttpRequest argument of doExecute(HttpHost, HttpRequest, HttpContext),
        // the signature the pointcut matches.
        HttpRequest request = (HttpRequest) event.getMethodArgs()[1];
        HttpClientConfigHolder configHolder = MockConfigManager.getHttpClientConfigHolder();
        String uri = parseUri(request.getRequestLine().getUri());
        HttpClientMockRule rule = configHolder.get(uri);
        if(rule == null || rule.getHttpUri() == null || rule.getReturnValueRule() == null){
            return;
        }
        // Saved before the span opens, so every path out of here that throws after this line
        // leaves a pending value.
        MOCK_RT.set(new Pair<Integer, Long>(rule.getRt(), System.currentTimeMillis()));
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);
        clientTracer.setRpcApi(span, RpcTypes.MOCK_CLIENT, request.getRequestLine().getUri());
        if(MockReturnValueTypeEnum.FIXED_HTTP.getType() == rule.getReturnValueRule().getType()){
            FixedHttpResponseRule returnRule = (FixedHttpResponseRule) rule.getReturnValueRule();
            if(returnRule.isThrowException()){
                PtsBlockException ptsBlockException = new PtsBlockException("request blocked by mock.");
                clientTracer.setRpcException(span, ptsBlockException);
                throw ptsBlockException;
            }else {
                InterruptProcessException.throwReturnImmediately(HttpMockResponse.getInstance(returnRule));
            }
        }else if(MockReturnValueTypeEnum.FROM_REMOTE.getType() == rule.getReturnValueRule().getType()){
            RemoteReturnValueRule returnRule = (RemoteReturnValueRule) rule.getReturnValueRule();
            URI mockUri = URI.create(returnRule.getMockApiAddr());
            HttpHost mockHost = new HttpHost(mockUri.getHost(), mockUri.getPort(), mockUri.getScheme());
            // Swapping argument 0 sends the connection to the mock host, whatever host the caller
            // passed.
            event.setMethodArg(0, mockHost);
            // Only HttpRequestBase allows its URI to be replaced; other requests keep their own
            // URI and change only the target host.
            if(request instanceof HttpRequestBase){
                HttpRequestBase requestBase = (HttpRequestBase) request;
                requestBase.setURI(buildNewUri(requestBase, mockUri));
            }
        }else {
            // Any other return type blocks the call.
            throw new PtsBlockException("unsupported return type " + rule.getReturnValueRule().getType());
        }
    }

    private URI buildNewUri(HttpRequestBase requestBase, URI mockUri) {
        try {
            return new URIBuilder(requestBase.getURI())
                    .setScheme(mockUri.getScheme())
                    .setHost(mockUri.getHost())
                    .setPort(mockUri.getPort())
                    .setPath(mockUri.getPath())
                    .build();
        } catch (URISyntaxException e) {
            throw new PtsBlockException("build uri failed, " + mockUri, e);
        }
    }

    /**
     * A relative request-line URI such as "/a?x=1" has no scheme or host, so it becomes just "/a".
     */
    private String parseUri(String uri) {
        try {
            URI mockUri = URI.create(uri);
            String newUri = new URIBuilder()
                    .setScheme(mockUri.getScheme())
                    .setHost(mockUri.getHost())
                    .setPort(mockUri.getPort())
                    .setPath(mockUri.getPath())
                    .build().toString();

            return newUri;
        } catch (URISyntaxException e) {
            throw new PtsBlockException("parse uri failed, " + uri, e);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        Pair<Integer, Long> pair = checkMocked();
        if(pair == null){
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // Reported as "200" when nothing is returned or the response has no status line.
        String statusCode = "200";
        if(returnValue != null){
            CloseableHttpResponse response = (CloseableHttpResponse) returnValue;
            if(response.getStatusLine() != null){
                statusCode = String.valueOf(response.getStatusLine().getStatusCode());
            }
        }
        tryMockRt(pair.getLeft(), pair.getRight());
        clientTracer.clientReceived(span, statusCode, this);
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        Pair<Integer, Long> pair = checkMocked();
        if(pair == null){
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The thrown failure is recorded on the span and reported with status "500".
        clientTracer.setRpcException(span, throwable);
        tryMockRt(pair.getLeft(), pair.getRight());
        clientTracer.clientReceived(span, "500", this);
    }

    private Pair<Integer, Long> checkMocked(){
        Pair<Integer, Long> pair = MOCK_RT.get();
        if(pair == null){
            return null;
        }
        // Removed on read so that a later, unmocked call on the same thread is not taken as mocked
        // and the span is closed only once.
        MOCK_RT.remove();

        return pair;
    }

    private void tryMockRt(int configRt, long startTime){
        // The remaining wait after the elapsed time, minus 1 ms: with a rule time of 100 and 30 ms
        // elapsed it sleeps 69 ms, and from 99 ms elapsed on it does not sleep.
        long leftTime = configRt - (System.currentTimeMillis() - startTime) - 1;
        if(leftTime > 0){
            try {
                // An interrupt during the sleep ends it early and the thread's interrupt flag is
                // restored.
                Thread.sleep(leftTime);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
