/*
 * The post-processor only installs the interceptor, and all guarding happens per request in
 * SentinelProtectInterceptor. The interceptor enters a Sentinel entry before the request is
 * executed and exits it in a finally block, so any entry obtained is closed whether the call
 * succeeds, is blocked or fails. The two share no state except the constant block message, which
 * is also the body of the 429 answer.
 */
package com.alibaba.csp.sentinel.adapter.spring.resttemplate;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.ResourceTypeConstants;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Puts a Sentinel interceptor first on every {@link RestTemplate} bean of the context. Each call is
 * an outbound resource named {@code METHOD:scheme://host:port/path}; a blocked call fails with
 * HTTP 429 ({@link HttpClientErrorException.TooManyRequests}) without reaching the server.
 */
public class SentinelRestTemplateBeanPostProcessor implements BeanPostProcessor {

    static final String BLOCK_MESSAGE = "Blocked by Sentinel (flow limiting)";

    private final ApplicationContext applicationContext;

    public SentinelRestTemplateBeanPostProcessor(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // A RestTemplate that the context does not report under this bean name passes through
        // unchanged.
        if (bean instanceof RestTemplate && applicationContext.containsBean(beanName)) {
            RestTemplate restTemplate = (RestTemplate) bean;
            // An interceptor already present means the template was handled before; adding a
            // second would enter the resource twice per call.
            for (ClientHttpRequestInterceptor interceptor : restTemplate.getInterceptors()) {
                if (interceptor instanceof SentinelProtectInterceptor) {
                    return bean;
                }
            }
            // Index 0 makes Sentinel's check run before any other interceptor, so a blocked call
            // never reaches them.
            restTemplate.getInterceptors().add(0, new SentinelProtectInterceptor());
        }
        return bean;
    }

    static class SentinelProtectInterceptor implements ClientHttpRequestInterceptor {

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
            URI uri = request.getURI();
            String resource = request.getMethodValue() + ":" + uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + uri.getPath();
            // Stays null when SphU.entry throws, and the finally block checks for that.
            Entry entry = null;
            try {
                entry = SphU.entry(resource, ResourceTypeConstants.COMMON_WEB, EntryType.OUT);
                return execution.execute(request, body);
            } catch (BlockException e) {
                throw HttpClientErrorException.create(HttpStatus.TOO_MANY_REQUESTS, BLOCK_MESSAGE, new HttpHeaders(),
                    BLOCK_MESSAGE.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                // Counts the failure as an exception of this resource, then rethrows it unchanged.
                Tracer.traceEntry(e, entry);
                throw e;
            } finally {
                if (entry != null) {
                    entry.exit();
                }
            }
        }
    }
}
