/*
 * Spring auto-configuration that plugs Sentinel flow control into Spring Cloud Gateway when the
 * agent condition holds and spring.cloud.ahas.sentinel.enabled is true or unset. The constructor
 * marks the JVM as a gateway application through a system property. It then reads the bound
 * fallback properties to install a block handler that returns a fixed JSON body or a redirect. The
 * bean methods register Sentinel's block exception handler and gateway filter. A nested
 * configuration adds the ARMS reporting filter and its background threads.
 */
package com.alibaba.csp.ahas.sentinel.gateway.sc;

import com.alibaba.csp.ahas.sentinel.gateway.sc.arms.ArmsInitExecutor;
import com.alibaba.csp.ahas.sentinel.gateway.sc.arms.ArmsLogFilter;
import com.alibaba.csp.ahas.sentinel.gateway.sc.arms.ArmsMetricSenderExecutor;
import com.alibaba.csp.ahas.sentinel.gateway.sc.condition.AgentNotExistOrAgentStarterCondition;
import com.alibaba.csp.sentinel.adapter.gateway.sc.SentinelGatewayFilter;
import com.alibaba.csp.sentinel.adapter.gateway.sc.callback.GatewayCallbackManager;
import com.alibaba.csp.sentinel.adapter.gateway.sc.callback.RedirectBlockRequestHandler;
import com.alibaba.csp.sentinel.adapter.gateway.sc.exception.SentinelGatewayBlockExceptionHandler;
import com.alibaba.csp.sentinel.util.StringUtil;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;

@Configuration
@Conditional(AgentNotExistOrAgentStarterCondition.class) // 如果Agent存在，只启用Agent自己带入的此自动配置
@ConditionalOnProperty(name = "spring.cloud.ahas.sentinel.enabled", matchIfMissing = true)
@EnableConfigurationProperties(SentinelGatewayProperties.class)
public class SentinelGatewayAutoConfiguration {
	private static final Logger LOGGER = LoggerFactory.getLogger(SentinelGatewayAutoConfiguration.class);

	private final SentinelGatewayProperties gatewayProperties;

	private final List<ViewResolver> viewResolvers;
	private final ServerCodecConfigurer serverCodecConfigurer;

	public SentinelGatewayAutoConfiguration(ObjectProvider<List<ViewResolver>> viewResolversProvider,
											ServerCodecConfigurer serverCodecConfigurer, final SentinelGatewayProperties gatewayProperties) {
		// With no ViewResolver beans the list is empty rather than null, so the block exception
		// handler always gets a usable list.
		this.viewResolvers = viewResolversProvider.getIfAvailable(Collections::emptyList);
		this.serverCodecConfigurer = serverCodecConfigurer;
		this.gatewayProperties = gatewayProperties;
		// Runs during construction, before any bean method of this instance is called, so the app
		// type and block handler are set once per context startup.
		doInit();
	}

	/**
	 * Highest precedence puts this handler ahead of other WebFlux exception handlers, so Sentinel
	 * block exceptions are rendered by it first.
	 */
	@Bean
	@Order(Ordered.HIGHEST_PRECEDENCE)
	public SentinelGatewayBlockExceptionHandler sentinelGatewayBlockExceptionHandler() {
		// Register the block exception handler for Spring Cloud Gateway.
		return new SentinelGatewayBlockExceptionHandler(viewResolvers, serverCodecConfigurer);
	}

	/**
	 * An application-defined SentinelGatewayFilter bean takes the place of this one.
	 */
	@Bean
	@ConditionalOnMissingBean
	public SentinelGatewayFilter sentinelGatewayFilter() {
		return new SentinelGatewayFilter();
	}

	/**
	 * Reports each request to ARMS; the initial data and the per-second statistics are sent from
	 * their own daemon threads. Ordered first, so that it sees each request before a routing filter
	 * answers it. A nested class, which stands aside where the ARMS data classes or the relocated
	 * fastjson are absent (e.g. the copy of this starter that the agent adds to an application).
	 */
	@Configuration
	@ConditionalOnClass(name = {"com.navercorp.pinpoint.thrift.dto.TMetricBatch",
			"com.alibaba.csp.ahas.shaded.com.alibaba.fastjson.JSON"})
	static class ArmsConfiguration {
		@Bean
		@Order(Ordered.HIGHEST_PRECEDENCE)
		public ArmsLogFilter armsLogFilter() {
			// The same init executor is handed to the metric sender, so the two threads share its
			// state.
			ArmsInitExecutor initExecutor = new ArmsInitExecutor();
			for (Runnable task : new Runnable[] {initExecutor, new ArmsMetricSenderExecutor(initExecutor)}) {
				// Daemon threads, named for example "ahas-arms-ArmsInitExecutor", do not keep the
				// JVM alive at shutdown.
				Thread thread = new Thread(task, "ahas-arms-" + task.getClass().getSimpleName());
				thread.setDaemon(true);
				thread.start();
			}
			return new ArmsLogFilter();
		}
	}

	private void doInit() {
		initAppType();
		initFallback();
	}

	/**
	 * 设置 csp.sentinel.app.type为1，标记当前应用为网关应用
	 */
	private void initAppType() {
		// The value is the string "1".
		System.setProperty("csp.sentinel.app.type", String.valueOf(1));
	}

	private void initFallback() {
		// Without bound properties no handler is installed, and GatewayCallbackManager keeps its
		// default.
		if (gatewayProperties == null) {
			return;
		}
		SentinelGatewayProperties.FallbackProperties fallbackProperties = gatewayProperties.getFallback();
		// A missing fallback section or a blank mode likewise leaves the default handler.
		if (fallbackProperties == null || StringUtil.isBlank(fallbackProperties.getMode())) {
			return;
		}

		// Mode "response" with a non-blank body answers each blocked request with responseStatus
		// and that body as UTF-8 JSON. The lambda reads fallbackProperties on every call.
		if (SentinelScGatewayConstants.FALLBACK_MSG_RESPONSE.equals(fallbackProperties.getMode())
				&& StringUtil.isNotBlank(fallbackProperties.getResponseBody())) {
			GatewayCallbackManager.setBlockHandler((exchange, t) -> ServerResponse.status(fallbackProperties.getResponseStatus())
					.contentType(MediaType.APPLICATION_JSON_UTF8)
					.body(BodyInserters.fromObject(fallbackProperties.getResponseBody())));
			LOGGER.info("[Sentinel SpringCloudGateway] using AnonymousBlockRequestHandler, responseStatus: {}, responseBody: {}", fallbackProperties.getResponseStatus(), fallbackProperties.getResponseBody());
		}

		String redirectUrl = fallbackProperties.getRedirect();
		// Both checks test the same mode against different constants, so at most one handler is
		// installed. For example, mode=redirect with redirect=/blocked installs a redirect to
		// /blocked. Mode "response" with a blank body, or any other mode, installs nothing.
		if (SentinelScGatewayConstants.FALLBACK_REDIRECT.equals(fallbackProperties.getMode()) && StringUtil.isNotBlank(redirectUrl)) {
			GatewayCallbackManager.setBlockHandler(new RedirectBlockRequestHandler(redirectUrl));
			LOGGER.info("[Sentinel SpringCloudGateway] Using RedirectBlockRequestHandler, redirectUrl: {}", redirectUrl);
		}
	}
}
