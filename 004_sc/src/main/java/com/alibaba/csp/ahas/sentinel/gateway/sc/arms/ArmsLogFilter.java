/*
 * Spring Cloud Gateway global filter that feeds per-request data to ARMS. Until
 * ArmsCallbackContext holds an agent id, each request only triggers an attempt to submit the
 * initial agent data and passes through unrecorded. Once an agent id exists, the filter prepares a
 * metric batch, registers a before-commit hook on the response and lets the chain proceed. The
 * hook measures the elapsed time, collects request and response attributes through
 * buildCurrentAccess and pickMatchingApiDefinitions, and sends the batch. Every path returns
 * chain.filter(exchange), so the filter never blocks or rewrites a request.
 */
package com.alibaba.csp.ahas.sentinel.gateway.sc.arms;

import com.alibaba.csp.ahas.sentinel.AhasGlobalContext;
import com.alibaba.csp.ahas.shaded.com.alibaba.fastjson.JSON;
import com.alibaba.csp.sentinel.adapter.gateway.sc.api.GatewayApiMatcherManager;
import com.alibaba.csp.sentinel.adapter.gateway.sc.api.matcher.WebExchangeApiMatcher;
import com.alibaba.csp.sentinel.arms.ArmsCallbackContext;
import com.alibaba.csp.sentinel.arms.ArmsDataSender;
import com.alibaba.csp.sentinel.arms.ArmsKeyGeneratorUtil;
import com.alibaba.csp.sentinel.log.RecordLog;
import com.alibaba.csp.sentinel.util.AppNameUtil;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.navercorp.pinpoint.thrift.dto.TAgentInfo;
import com.navercorp.pinpoint.thrift.dto.TMetric;
import com.navercorp.pinpoint.thrift.dto.TMetricBatch;
import com.navercorp.pinpoint.thrift.dto.TMetricValue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 发现未发送初始化数据的话，进行发送。发现发送了的话，发送业务数据流水到ARMS。
 *
 */
public class ArmsLogFilter implements GlobalFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArmsLogFilter.class);

    private final ArmsDataSender armsDataSender = ArmsDataSender.getInstance();

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        //初始化数据未发送的情况下发送初始化数据，不记录统计数据
        if (ArmsCallbackContext.getAgentId() == null) {
            // Without the client info service no user id, and hence no license key, can be
            // derived, so the request passes through and a later request tries again.
            if (AhasGlobalContext.getClientInfoService() == null) {
                LOGGER.warn("clientInfoService has not been initialized.");
                return chain.filter(exchange);
            }
            TAgentInfo agentInfo = new TAgentInfo();
            agentInfo.setAppName(AppNameUtil.getAppName());
            agentInfo.setAgentEnv("AHAS");
            agentInfo.setLicenseKey(ArmsKeyGeneratorUtil.genArmsLicenseKey(
                AhasGlobalContext.getClientInfoService().getUserId()));
            // Each request seen before an agent id is set repeats this attempt; the result only
            // affects logging, and the request always continues down the chain.
            if (!armsDataSender.sendInitialData(agentInfo)) {
                LOGGER.error("Failed to initialize data for ARMS sender");
                RecordLog.warn("[ArmsLogFilter] Failed to initialize data for ARMS sender");
            }
            RecordLog.info("[ArmsLogFilter] ArmsDataSender sendInitialData task submitted");
            return chain.filter(exchange);
        }

        //发送统计数据
        TMetricBatch metricBatch = new TMetricBatch();
        metricBatch.setTimestamp(System.currentTimeMillis());
        metricBatch.setAgentEnv("AHAS");
        metricBatch.setAgentId(ArmsCallbackContext.getAgentId());
        metricBatch.setLicenseKey(ArmsKeyGeneratorUtil.genArmsLicenseKey(
            AhasGlobalContext.getClientInfoService().getUserId()));

        // Taken before the chain runs, so the difference in the hook covers routing and downstream
        // handling up to the moment the response is about to be written; for example, a start of
        // 1,000 and a commit at 1,250 gives an rt of 250 ms.
        long start = System.currentTimeMillis();
        // Deferring collection to beforeCommit means the status code and response headers read by
        // buildCurrentAccess are already set. The batch built above is captured and completed
        // here, and returning an empty Mono lets the commit go ahead without waiting on the send.
        exchange.getResponse().beforeCommit(() -> {
            long rt = System.currentTimeMillis() - start;
            List<TMetric> metrics = buildCurrentAccess(exchange);
            TMetric rtMetric = new TMetric("rt", TMetricValue.longValue(rt));
            metrics.add(rtMetric);

            metricBatch.setMetrics(metrics);
            armsDataSender.sendMetricData(metricBatch);
            return Mono.empty();
        });
        return chain.filter(exchange);
    }

    /**
     * Maps an absent header or address to an empty string so every string metric carries a value.
     */
    private String orElseEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Builds the per-request metric list; route and statusCode are added only when present, while
     * every other key is always included.
     */
    private List<TMetric> buildCurrentAccess(ServerWebExchange exchange) {
        List<TMetric> metrics = new ArrayList<>();

        Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);

        Set<String> matchingApis = pickMatchingApiDefinitions(exchange);
        if (route != null) {
            // The route id joins the same set, so matchingApis lists both custom API names and the
            // route; for example, API "a" and route "r" serialize to a JSON array holding "a" and
            // "r" in set order.
            matchingApis.add(route.getId());
            TMetric routeMetric = new TMetric("route", TMetricValue.stringValue(route.getId()));
            metrics.add(routeMetric);
        }

        TMetric matchingApisMetric = new TMetric("matchingApis", TMetricValue.stringValue(JSON.toJSONString(matchingApis)));
        metrics.add(matchingApisMetric);

        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();

        TMetric method = new TMetric("method", TMetricValue.stringValue(request.getMethodValue()));
        metrics.add(method);
        TMetric uri = new TMetric("uri", TMetricValue.stringValue(request.getPath().value()));
        metrics.add(uri);

        InetSocketAddress remoteAddress = exchange.getRequest().getRemoteAddress();
        String xForwardedFor = request.getHeaders().getFirst("X-Forwarded-For");
        // X-Forwarded-For is used as given when present; the socket peer address is used only when
        // that header is empty or absent.
        String clientIp = xForwardedFor;
        if (StringUtil.isEmpty(clientIp) && remoteAddress != null) {
            clientIp = remoteAddress.getAddress().getHostAddress();
        }
        TMetric clientIpMetric = new TMetric("clientIp", TMetricValue.stringValue(orElseEmpty(clientIp)));
        metrics.add(clientIpMetric);


        // HttpHeaders.getContentLength returns -1 when no Content-Length header is present, so
        // requests without that header report -1.
        TMetric requestLengthMetric = new TMetric("requestLength", TMetricValue.longValue(request.getHeaders().getContentLength()));
        metrics.add(requestLengthMetric);

        TMetric httpReferer = new TMetric("httpReferer", TMetricValue.stringValue(orElseEmpty(request.getHeaders().getFirst("Referer"))));
        metrics.add(httpReferer);
        TMetric host = new TMetric("host", TMetricValue.stringValue(orElseEmpty(request.getHeaders().getFirst("Host"))));
        metrics.add(host);
        TMetric httpUserAgentMetric = new TMetric("httpUserAgent", TMetricValue.stringValue(orElseEmpty(request.getHeaders().getFirst("User-Agent"))));
        metrics.add(httpUserAgentMetric);

        // The raw header is also sent under its own key, so its value stays visible even when
        // clientIp was taken from it.
        TMetric xForwardFor = new TMetric("xForwardFor", TMetricValue.stringValue(orElseEmpty(xForwardedFor)));
        metrics.add(xForwardFor);

        // The status can still be null if no handler has set one, in which case the statusCode
        // metric is omitted.
        HttpStatus status = response.getStatusCode();
        if (status != null) {
            TMetric statusCode = new TMetric("statusCode", TMetricValue.intValue(status.value()));
            metrics.add(statusCode);
        }
        TMetric responseLengthMetric = new TMetric("responseLength",
            TMetricValue.longValue(response.getHeaders().getContentLength()));
        metrics.add(responseLengthMetric);
        return metrics;
    }

    /**
     * Tests every registered API matcher against the exchange and collects the names of those that
     * accept it; duplicate names collapse in the set, and with no matchers the set is empty.
     */
    Set<String> pickMatchingApiDefinitions(ServerWebExchange exchange) {
        return GatewayApiMatcherManager.getApiMatcherMap().values()
            .stream()
            .filter(m -> m.test(exchange))
            .map(WebExchangeApiMatcher::getApiName)
            .collect(Collectors.toSet());
    }
}
