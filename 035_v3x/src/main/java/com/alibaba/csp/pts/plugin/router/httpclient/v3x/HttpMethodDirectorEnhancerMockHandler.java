/*
 * Mocks outbound HttpClient 3.x calls for traffic that carries the REDIRECT test bag, keyed by the
 * request URI reduced to scheme, host, port and path. A fixed-HTTP rule writes a canned response
 * into the method and ends the call with the configured status code, or throws if the rule asks
 * for an exception. A from-remote rule points the method at a mock address and lets the real send
 * go ahead. beforeAdvice stores the rule's response time and a start time in a thread-local, and
 * afterAdvice or throwAdvice on the same thread takes that entry, pads the elapsed time and closes
 * the client span.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v3x;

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

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.StringUtils;

import pts.shade.io.opentracing.Span;

import sun.net.util.IPAddressUtil;

public class HttpMethodDirectorEnhancerMockHandler  extends BaseTracingEnhancerHandler {

    /**
     * Holds the rule's configured response time (left) and the time mocking began (right) for the
     * current thread; a present entry marks the call as mocked.
     */
    private static final ThreadLocal<Pair<Integer, Long>> MOCK_RT = new ThreadLocal<Pair<Integer, Long>>();


    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) throws InterruptProcessException {
        // Calls without the REDIRECT test bag pass straight through, and nothing is stored, so the
        // after and throw advice do nothing for them.
        if(!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)){
            return;
        }

        // Index 1 is the HttpMethod parameter of executeMethod(HostConfiguration, HttpMethod,
        // HttpState) as matched by the pointcut.
        HttpMethod method = (HttpMethod)invokeEvent.getMethodArg(1);
        HttpClientConfigHolder httpMockConfigHolder = MockConfigManager.getHttpClientConfigHolder();
        String uri = null;
        try {
            uri = parseUri(method.getURI().getURI());
        } catch (URIException e) {
            throw new PtsBlockException("parse uri failed, " + uri, e);
        }
        // Lookup uses the normalized key, so query strings never affect which rule matches.
        HttpClientMockRule rule = httpMockConfigHolder.get(uri);


        if (rule == null || rule.getHttpUri() == null || rule.getReturnValueRule() == null){
            return ;
        }

        // Stored only once a usable rule is found, which is what later tells the after and throw
        // advice that this call was mocked.
        MOCK_RT.set(new Pair<Integer, Long>(rule.getRt(), System.currentTimeMillis()));
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(this);
        clientTracer.setRpcApi(span, RpcTypes.MOCK_CLIENT, uri);

        // Return types other than fixed-HTTP and from-remote are rejected at the end with a
        // PtsBlockException.
        if(MockReturnValueTypeEnum.FIXED_HTTP.getType() == rule.getReturnValueRule().getType()){
            FixedHttpResponseRule returnRule=(FixedHttpResponseRule)rule.getReturnValueRule();
            if (returnRule.isThrowException()) {
                PtsBlockException e = new PtsBlockException("request blocked by mock.");
                clientTracer.setRpcException(span, e);
                throw e;
            }

            try{
                HttpMockResponse.handleResponse(returnRule, method);
            }catch (Exception e){
                throw new PtsBlockException("init response failed, " + uri, e);
            }
            // Ends the intercepted call with the configured status code as its result, so no
            // request reaches the network.
            InterruptProcessException.throwReturnImmediately(returnRule.getStatusCode());
        } else if (MockReturnValueTypeEnum.FROM_REMOTE.getType() == rule.getReturnValueRule().getType()) {
            RemoteReturnValueRule returnRule=(RemoteReturnValueRule)rule.getReturnValueRule();
            URI mockUri = null;
            try {
                mockUri = new URI(returnRule.getMockApiAddr(), false);
                method.setURI(mockUri);
            } catch (URIException e) {
                throw new PtsBlockException("parse uri failed, " + uri, e);
            }
            //替换掉uri参数，否则真实发送时走的还是原来的uri
            invokeEvent.setMethodArg(0, null);
            // The host configuration and state arguments are cleared, so they cannot send the call
            // back to the original target instead of the new URI.
            invokeEvent.setMethodArg(2, null);
        }else{
            throw new PtsBlockException("unsupported return type " + rule.getReturnValueRule().getType());
        }
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object res) {
        Pair<Integer, Long> pair = checkMocked();
        if (pair == null) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // Falls back to "200" when no result is available; otherwise the result is stringified, so
        // a returned 404 is traced as "404".
        String statusCode = "200";
        if(res != null){
            statusCode = String.valueOf(res);
        }
        // The pause comes before clientReceived, so the span covers the padded duration.
        tryMockRt(pair.getLeft(), pair.getRight());
        clientTracer.clientReceived(span, statusCode, this);
    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable t) {
        Pair<Integer, Long> pair = checkMocked();
        if (pair == null) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        clientTracer.setRpcException(span, t);
        tryMockRt(pair.getLeft(), pair.getRight());
        // Failures are always traced with status "500", whatever the exception.
        clientTracer.clientReceived(span, "500", this);
    }


    private String parseUri(String uriStr) throws URIException {
        URI uri = null;
        String newUri = null;
        uri = new URI(uriStr, false);
        if(null == uri){
            return null;
        }
        StringBuilder sb = new StringBuilder();

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        int port = uri.getPort();
        if(StringUtils.isNotEmpty(scheme)){
            sb.append(scheme).append(":");
        }
        if(StringUtils.isNotEmpty(host)){
            sb.append("//");
            // An IPv6 literal host is wrapped in brackets, so "::1" becomes "//[::1]" and its
            // colons cannot be confused with the port separator.
            if(IPAddressUtil.isIPv6LiteralAddress(host)){
                sb.append("[").append(host).append("]");
            }else{
                sb.append(host);
            }
        }
        // A URI with no explicit port reports a non-positive value here, so no port segment is
        // written.
        if(port > 0){
            sb.append(":").append(port);
        }
        if(StringUtils.isNotEmpty(path)){
            sb.append(path);
        }
        newUri = sb.toString();
        return newUri;
    }

    private Pair<Integer, Long> checkMocked(){
        Pair<Integer, Long> pair = MOCK_RT.get();
        if (pair == null) {
            return null;
        }
        // Removing the entry means a later, unmocked call on a reused thread cannot pick up stale
        // timing.
        MOCK_RT.remove();
        return pair;
    }

    private void tryMockRt(int configRt, long startTime) {
        // Sleeps for whatever is left of the configured time, minus 1 ms. For example, with
        // configRt 200 and 50 ms already elapsed, it sleeps 149 ms. If the time is already used
        // up, it returns at once.
        long leftTime = configRt - (System.currentTimeMillis() - startTime) - 1;
        if (leftTime > 0) {
            try {
                Thread.sleep(leftTime);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

}
