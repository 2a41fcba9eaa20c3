/*
 * Static helper that sends an intercepted HttpClient call to a remote mock address and traces it
 * as a mock client call. On success the span it opens is left open. On failure the span is closed
 * with status "500" and the error is rethrown.
 */
package com.alibaba.csp.pts.plugin.router.httpclient.v4x;

import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.EmptyTracingHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

import pts.shade.io.opentracing.Span;

public class HttpClientMockProvider {

    /**
     * Swaps argument 0 for the mock host and, for HttpRequestBase, replaces the URI's scheme,
     * host, port and path while keeping its query. The rpcApi string labels the span.
     */
    public static void mockRemoteReturn(RemoteReturnValueRule rule, HttpRequest request, InvokeEvent event, String rpcApi) {
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.clientSend(EmptyTracingHandler.getInstance());
        clientTracer.setRpcApi(span, RpcTypes.MOCK_CLIENT, rpcApi);
        try {
            // A malformed mock address makes URI.create throw, which ends up in the catch below.
            URI mockUri = URI.create(rule.getMockApiAddr());
            HttpHost mockHost = new HttpHost(mockUri.getHost(), mockUri.getPort(), mockUri.getScheme());
            event.setMethodArg(0, mockHost);
            if(request instanceof HttpRequestBase){
                HttpRequestBase requestBase = (HttpRequestBase) request;

                URI newUri = new URIBuilder(requestBase.getURI())
                                    .setScheme(mockUri.getScheme())
                                    .setHost(mockUri.getHost())
                                    .setPort(mockUri.getPort())
                                    .setPath(mockUri.getPath())
                                    .build();

                requestBase.setURI(newUri);
            }
        } catch (Exception e) {
            clientTracer.setRpcException(span, e);
            clientTracer.clientReceived(span, "500", EmptyTracingHandler.getInstance());
            throw new PtsBlockException("mock failed " + e.getMessage());
        }
    }

    private static void doMockFixedReturn(FixedHttpResponseRule rule) throws InterruptProcessException {
    }

}
