/*
 * Boots a demo Spring Boot application on a random port and checks, mostly over real HTTP calls to
 * loopback, what the library's auto-configuration adds: wrapped responses, exception mapping,
 * parameter binding, enum listings, a threads page, a Feign error decoder, the HTTP template, the
 * default zone, context utilities, Nacos metadata and a message converter. The nested controller
 * and handler are imported into the application. Tests reach them through get and url, which build
 * loopback addresses from the injected port.
 */
package cn.lorleto.demo.web;

import cn.lorleto.fx.common.exception.business.impl.DataNotFoundException;
import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.fx.common.exception.business.impl.UnauthorizedException;
import cn.lorleto.fx.common.exception.handler.SimpleExceptionHandler;
import cn.lorleto.fx.common.exception.internal.InternalException;
import cn.lorleto.fx.common.lang.annotation.EnumDefinition;
import cn.lorleto.fx.common.lang.annotation.EnumLabel;
import cn.lorleto.fx.common.lang.enums.IOptionEnum;
import cn.lorleto.fx.web.api.annotation.ResponseResult;
import cn.lorleto.fx.web.api.feign.ApiExceptionDecoder;
import cn.lorleto.fx.web.component.HttpTemplate;
import cn.lorleto.fx.web.util.ApplicationContextUtils;
import cn.lorleto.fx.web.util.BusinessValidate;
import cn.lorleto.fx.web.util.EnumUtils;
import cn.lorleto.fx.web.util.IpUtils;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import feign.Feign;
import feign.Request;
import feign.RequestLine;
import feign.Response;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.BufferedImageHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An application outside cn.lorleto.fx that gets the library only through its auto-configuration.
 * The proxy is switched on towards a closed port: loopback urls must still go direct.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.service-registry.auto-registration.enabled=false",
        "spring.cloud.nacos.discovery.watch.enabled=false", "app.enums.package=cn.lorleto.demo.web",
        "mybatis-plus.type-enums-package=cn.lorleto.demo.web",
        "proxy.enable=true", "proxy.host=127.0.0.1", "proxy.port=9"})
class FxWebApplicationTest {

    /** Nested classes of a test are left out of component scanning, so they are imported. */
    @SpringBootApplication
    @Import({DemoController.class, ConflictHandler.class})
    static class DemoApplication {
    }

    // The /enums/v2 endpoints list it under its simple name and, for a single enum, under
    // demo_color; each option takes the constant name as value and the field marked EnumLabel as
    // label.
    @EnumDefinition
    enum DemoColor {
        RED("红色"), BLUE("蓝色");

        @EnumLabel
        private final String label;

        DemoColor(String label) {
            this.label = label;
        }
    }

    /** An option enum of the older kind; ALL combines the others and has no single value. */
    enum LevelEnum implements IOptionEnum {
        /**
         * With combinations filtered only LOW is listed; unfiltered, both constants become
         * options, as the last two tests check.
         */
        LOW, ALL;

        @Override
        public Object getValue() {
            // ALL has no single value, so asking it for one fails.
            if (this == ALL) {
                throw new UnsupportedOperationException("combination");
            }
            // LOW's ordinal is 0, yet the listings still show the constant name LOW as value.
            return ordinal();
        }

        @Override
        public String getDescription() {
            // Gives the labels, e.g. LOW becomes low.
            return name().toLowerCase();
        }
    }

    // Because of ResponseResult each answer reaches the client inside the result envelope: the
    // tests find maps under data but strings under message.
    @RestController
    @ResponseResult
    static class DemoController {
        @GetMapping("/demo/user")
        Map<String, Object> user() {
            return Collections.singletonMap("name", "lorleto");
        }

        @GetMapping("/demo/fail")
        String fail() {
            // Only ConflictHandler matches this uri, so the reply gets status 409 and code 40900.
            throw new IllegalStateException("busy");
        }

        @GetMapping("/demo/missing")
        String missing() {
            // The Feign decoder test expects this exception rebuilt on the client with the same
            // message.
            throw new DataNotFoundException("no such user");
        }

        /**
         * Called with day=20200314, a space-separated time and ids=1,,2; the empty id is dropped,
         * giving [1, 2].
         */
        @GetMapping("/demo/bind")
        String bind(@RequestParam("day") LocalDate day, @RequestParam("time") LocalDateTime time,
                    @RequestParam("ids") Long[] ids) {
            return day + "|" + time + "|" + Arrays.toString(ids);
        }

        @GetMapping("/demo/echo")
        String echoGet(@RequestParam("a") String a) {
            return "GET " + a;
        }

        /**
         * Shares the path with echoGet; the template test posts a and b as form values, with b
         * holding a space.
         */
        @PostMapping("/demo/echo")
        String echoPost(@RequestParam("a") String a, @RequestParam("b") String b) {
            return "POST " + a + " " + b;
        }
    }

    /** The strategy chosen for /demo/fail: conflict status and its own code. */
    @Component
    static class ConflictHandler extends SimpleExceptionHandler {
        /**
         * Matches the exact /demo/fail uri only, so exceptions from the other endpoints are left
         * to other handlers.
         */
        @Override
        public boolean supported(String uri, Exception e) {
            return uri.equals("/demo/fail");
        }

        @Override
        public Integer getErrorCode(Exception e) {
            return 40900;
        }

        @Override
        public int getHttpStatus(Exception e) {
            return 409;
        }
    }

    // Feign interface aimed at the live server, used to see the decoder turn the failure reply
    // back into DataNotFoundException.
    interface RemoteApi {
        @RequestLine("GET /demo/missing")
        String missing();
    }

    @LocalServerPort
    int port;

    @Autowired
    NacosDiscoveryProperties nacosProperties;

    @Autowired
    RequestMappingHandlerAdapter handlerAdapter;

    @Autowired
    ApiExceptionDecoder decoder;

    // Picked by bean name; the context-utils test checks that a lookup by type returns this same
    // instance.
    @Autowired
    @Qualifier("ad-HttpTemplate")
    HttpTemplate httpTemplate;

    // Sends a plain GET with a new JDK HttpClient and returns the body as a string; the status is
    // not checked here, so tests assert it where it matters.
    private HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url(path))).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    // A map answer comes back wrapped: result true, code 20000, the map under data and trace set
    // to none.
    @Test
    void responseResultWrapsValue() throws Exception {
        JSONObject body = JSON.parseObject(get("/demo/user").body());
        assertEquals(true, body.getBoolean("result"));
        assertEquals(20000, body.getIntValue("code"));
        assertEquals("lorleto", body.getJSONObject("data").getString("name"));
        assertEquals("none", body.getString("trace"));
    }

    // The custom strategy supplies status 409 and code 40900, while message and exception class
    // name come from the thrown IllegalStateException.
    @Test
    void exceptionBecomesFailInfoWithChosenStatus() throws Exception {
        HttpResponse<String> response = get("/demo/fail");
        assertEquals(409, response.statusCode());
        JSONObject body = JSON.parseObject(response.body());
        assertEquals(false, body.getBoolean("result"));
        assertEquals(40900, body.getIntValue("code"));
        assertEquals("busy", body.getString("message"));
        assertEquals(IllegalStateException.class.getName(), body.getString("exception"));
    }

    @Test
    void dateAndLongArrayParametersBind() throws Exception {
        JSONObject body = JSON.parseObject(get("/demo/bind?day=20200314&time=2020-03-14%2008:09:10&ids=1,,2").body());
        assertEquals("2020-03-14|2020-03-14T08:09:10|[1, 2]", body.getString("message"));
    }

    // The full listing, keyed by simple name, and the single lookup by demo_color give the same
    // options in declaration order.
    @Test
    void enumsV2ListsEnumDefinition() throws Exception {
        String expected = "[{\"label\":\"红色\",\"value\":\"RED\"},{\"label\":\"蓝色\",\"value\":\"BLUE\"}]";
        assertEquals(expected, JSON.parseObject(get("/enums/v2").body()).getJSONObject("data").getString("DemoColor"));
        assertEquals(expected, JSON.parseObject(get("/enums/v2/demo_color").body()).getString("data"));
    }

    // The server runs in the test's JVM, so the page lists the current test thread's name as well
    // as the host name from IpUtils in an h1.
    @Test
    void threadsPageRenders() throws Exception {
        HttpResponse<String> response = get("/man/threads");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<h1>" + IpUtils.getHostName() + "</h1>"), response.body());
        assertTrue(response.body().contains(Thread.currentThread().getName()));
    }

    // Statuses 401, 403 and 404 without a body map to the three business exceptions, and a 500
    // with an HTML body becomes InternalException; a real Feign call then shows the server's
    // exception rebuilt with its message.
    @Test
    void decoderMapsStatusesAndFailInfoBody() {
        // Only attached to the built responses; nothing is sent to this address.
        Request request = Request.create(Request.HttpMethod.GET, url("/x"), Collections.emptyMap(), null,
                StandardCharsets.UTF_8, null);
        Map<Integer, Class<?>> expected = new LinkedHashMap<>();
        expected.put(401, UnauthorizedException.class);
        expected.put(403, IllegalTokenException.class);
        expected.put(404, DataNotFoundException.class);
        expected.forEach((status, type) -> assertInstanceOf(type, decoder.decode("Api#x()",
                Response.builder().status(status).request(request).headers(Collections.emptyMap()).build())));
        assertInstanceOf(InternalException.class, decoder.decode("Api#x()", Response.builder().status(500)
                .request(request).headers(Collections.emptyMap()).body("<html>oops</html>", StandardCharsets.UTF_8).build()));

        // Without the decoder Feign would raise its own error type instead of
        // DataNotFoundException.
        RemoteApi api = Feign.builder().errorDecoder(decoder).target(RemoteApi.class, url(""));
        DataNotFoundException e = assertThrows(DataNotFoundException.class, api::missing);
        assertEquals("no such user", e.getMessage());
    }

    // With the proxy switched on, GET and form POST still reach the loopback server and the space
    // in b survives encoding; a failing download throws IllegalStateException and leaves no file
    // behind.
    @Test
    void httpTemplateGetsAndPostsOnLoopback(@TempDir Path tempDir) {
        assertEquals("GET 1", JSON.parseObject(httpTemplate.get(url("/demo/echo?a=1"))).getString("message"));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y");
        assertEquals("POST 1 x y", JSON.parseObject(httpTemplate.post(url("/demo/echo"), params)).getString("message"));

        Path dest = tempDir.resolve("missing.txt");
        assertThrows(IllegalStateException.class, () -> httpTemplate.download(url("/demo/missing"), dest.toString()));
        assertFalse(Files.exists(dest));
    }

    // The library changes the JVM-wide default zone at startup, so every test in this JVM sees
    // GMT+08:00.
    @Test
    void libraryConfigurationSetsTheDefaultZone() {
        assertEquals("GMT+08:00", TimeZone.getDefault().getID());
    }

    // registerBean passes 7 to the AtomicInteger constructor and returns the new bean, which a
    // later lookup by name and type gives back as the same instance.
    @Test
    void applicationContextUtilsGetsAndRegistersBeans() {
        assertSame(httpTemplate, ApplicationContextUtils.getBean(HttpTemplate.class));
        AtomicInteger registered = ApplicationContextUtils.registerBean("demoCounter", AtomicInteger.class, 7);
        assertEquals(7, registered.get());
        assertSame(registered, ApplicationContextUtils.getBean("demoCounter", AtomicInteger.class));
    }

    // The expected value is HOSTNAME when it is set and not blank, otherwise the resolved local
    // host name; startup.time only needs to be present.
    @Test
    void nacosMetadataCarriesStartupTimeAndHostname() throws Exception {
        String hostname = System.getenv("HOSTNAME");
        assertEquals(hostname == null || hostname.isBlank() ? InetAddress.getLocalHost().getHostName() : hostname,
                nacosProperties.getMetadata().get("server.hostname"));
        assertNotNull(nacosProperties.getMetadata().get("startup.time"));
    }

    @Test
    void bufferedImageConverterIsAdded() {
        // Looks through the MVC handler adapter's converters for an image converter.
        assertTrue(handlerAdapter.getMessageConverters().stream().anyMatch(BufferedImageHttpMessageConverter.class::isInstance));
    }

    // With filterCombination=true only LOW is listed, with its description low as label and its
    // name as value.
    @Test
    void deprecatedEnumsListOptionsWithoutCombinations() throws Exception {
        assertEquals("[{\"label\":\"low\",\"value\":\"LOW\"}]",
                JSON.parseObject(get("/enums/level?filterCombination=true").body()).getString("data"));
    }

    @Test
    void validateAndEnumUtilities() {
        // notNull throws DataNotFoundException for null and returns quietly otherwise.
        assertThrows(DataNotFoundException.class, () -> BusinessValidate.notNull("a", null));
        BusinessValidate.notNull("a", 1);
        assertEquals("[{\"label\":\"low\",\"value\":\"LOW\"}]", JSON.toJSONString(EnumUtils.toOptions(LevelEnum.values(), true)));
        // Without filtering both LOW and ALL become options.
        assertEquals(2, EnumUtils.toOptions(LevelEnum.values(), false).size());
    }
}
