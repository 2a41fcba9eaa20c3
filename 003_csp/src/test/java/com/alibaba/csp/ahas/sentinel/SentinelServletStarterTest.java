/*
 * Starts one servlet application on a free port whose controller also serves as the remote end of
 * its own RestTemplate and Feign client, so all three guarded paths are exercised against the same
 * process. The static context and base URL are set up once in start() and shared by every test.
 * Each test replaces the flow rules with a one-per-second rule for its own resource, so the tests
 * do not depend on each other's order.
 */
package com.alibaba.csp.ahas.sentinel;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import com.alibaba.cloud.sentinel.feign.SentinelTargeterAspect;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** MVC interceptor, RestTemplate interceptor and Feign builder of the starter in one servlet app. */
class SentinelServletStarterTest {

    static ConfigurableApplicationContext app;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // The port must be known before startup, because hello.url points the Feign client back at
        // this application; the socket is closed so the server can bind the port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        // The two flags switch on Sentinel for Feign and the starter's RestTemplate
        // post-processor.
        app = new SpringApplicationBuilder(App.class).web(WebApplicationType.SERVLET)
            .run("--server.port=" + port, "--hello.url=" + base, "--feign.sentinel.enabled=true",
                "--spring.cloud.ahas.sentinel.rest-template.enabled=true");
        // Warms the server, RestTemplate and Feign through other resources, so the first guarded call is quick.
        status("/warm");
        app.getBean(RestTemplate.class).getForObject(base + "/warm", String.class);
        app.getBean(HelloClient.class).warm();
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    @Test
    void mvcSecondCallBlocked() throws Exception {
        // For Spring MVC the resource is the request path.
        Rules.qps1("/mvc");
        assertEquals(200, status("/mvc"));
        // Only the first call in the second passes, and the web interceptor answers the second
        // with status 429.
        assertEquals(429, status("/mvc"));
    }

    @Test
    void restTemplateSecondCallBlocked() {
        Rules.qps1("GET:" + base + "/rest");
        RestTemplate rest = app.getBean(RestTemplate.class);
        assertEquals("hello", rest.getForObject(base + "/rest", String.class));
        HttpClientErrorException e = assertThrows(HttpClientErrorException.TooManyRequests.class,
            () -> rest.getForObject(base + "/rest", String.class));
        // The response body is the interceptor's BLOCK_MESSAGE.
        assertEquals("Blocked by Sentinel (flow limiting)", e.getResponseBodyAsString());
    }

    @Test
    void feignSecondCallAnsweredByFallback() {
        // The Feign call is guarded under the same METHOD:url form.
        Rules.qps1("GET:" + base + "/feign");
        HelloClient client = app.getBean(HelloClient.class);
        assertEquals("hello", client.hello());
        // The blocked call returns the fallback's value instead of throwing.
        assertEquals("fallback", client.hello());
    }

    private static int status(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            // getResponseCode returns error statuses such as 429 rather than throwing, and the MVC
            // test relies on this.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    @FeignClient(name = "hello", url = "${hello.url}", fallback = HelloFallback.class)
    interface HelloClient {
        @GetMapping("/feign")
        String hello();

        @GetMapping("/warm")
        String warm();
    }

    /**
     * Supplies the values the client returns when a call does not go through.
     */
    static class HelloFallback implements HelloClient {
        @Override
        public String hello() {
            return "fallback";
        }

        @Override
        public String warm() {
            return "fallback";
        }
    }

    /** Spring Cloud Alibaba's SentinelFeign takes the fallback through its SentinelTargeterAspect, as in an app with its starter. */
    @Configuration
    @RestController
    @EnableFeignClients(clients = HelloClient.class)
    @ImportAutoConfiguration({ServletWebServerFactoryAutoConfiguration.class, DispatcherServletAutoConfiguration.class,
        WebMvcAutoConfiguration.class, HttpMessageConvertersAutoConfiguration.class, FeignAutoConfiguration.class,
        AopAutoConfiguration.class,
        SentinelWebServletAutoConfiguration.class, SentinelRestTemplateAutoConfiguration.class,
        SentinelFeignAutoConfiguration.class})
    static class App {
        // One handler serves every path, so the tests differ only in the resource each path
        // yields.
        @GetMapping({"/mvc", "/rest", "/feign", "/warm"})
        String hello() {
            return "hello";
        }

        @Bean
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        SentinelTargeterAspect sentinelTargeterAspect() {
            return new SentinelTargeterAspect();
        }

        // The fallback is looked up as a bean, so it must be defined here.
        @Bean
        HelloFallback helloFallback() {
            return new HelloFallback();
        }
    }
}
