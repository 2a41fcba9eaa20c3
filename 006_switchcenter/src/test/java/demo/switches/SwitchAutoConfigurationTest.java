/*
 * Boots one non-web Spring context for all tests and calls the switch command handlers directly
 * with parameter maps. It checks that a @Switch class field, a @Value field and a
 * @ConfigurationProperties field are listed, read and set, and that a @SwitchListener bean records
 * changes. The context and the switch values are shared: a value set by one test, such as
 * demo.greeting becoming "hi" or "hey", stays for the tests run after it.
 */
package demo.switches;

import com.alibaba.csp.ahas.switchcenter.anotation.Switch;
import com.alibaba.csp.ahas.switchcenter.anotation.SwitchListener;
import com.taobao.csp.switchcenter.core.Listener;
import com.taobao.csp.switchcenter.command.handler.GetCommandHandler;
import com.taobao.csp.switchcenter.command.handler.ListCommandHandler;
import com.taobao.csp.switchcenter.command.handler.SetCommandHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A small Spring Boot app with the switch-centre auto-configuration (found through spring.factories):
 * its switches are listed, read and set through the command handlers.
 */
class SwitchAutoConfigurationTest {

    /**
     * Built in start before any test and closed in stop; tests fetch from it the beans whose
     * fields the set command changes.
     */
    private static ConfigurableApplicationContext context;

    /**
     * Component scanning starts at this class's package, demo.switches, so the nested component
     * classes below are candidates.
     */
    @Configuration
    @EnableAutoConfiguration
    @ComponentScan
    static class App {
    }

    /**
     * Its switch is named by the class's binary name plus the field, e.g.
     * demo.switches.SwitchAutoConfigurationTest$DemoSwitches.enabled.
     */
    @Switch
    public static class DemoSwitches {
        public static boolean enabled = false;
    }

    @SwitchListener
    public static class ChangeLog implements Listener {
        final List<String> changes = new ArrayList<>();

        @Override
        public void onChange(String appName, String name, String oldValue, String newValue) {
            // Entries are appended in order, so the last one is the newest change, e.g. "demo-app
            // demo.greeting hello->hey".
            changes.add(appName + " " + name + " " + oldValue + "->" + newValue);
        }
    }

    @Component
    public static class Greeter {
        /**
         * No demo.greeting property is given at startup, so the default "hello" is what the list
         * command reports.
         */
        @Value("${demo.greeting:hello}")
        private String greeting;
    }

    @Component
    @ConfigurationProperties(prefix = "demo")
    public static class DemoProperties {
        /**
         * Replaced by demo.timeout=5 from the startup properties, which is the "5" the list test
         * expects.
         */
        private int timeout = 1;

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }

    @BeforeAll
    static void start() {
        // project.name is the app name that params sends as appName and that the listener test
        // expects to find in the system properties.
        context = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
                .properties("project.name=demo-app", "ahas.switch.spring.enabled=true", "demo.timeout=5").run();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Every map carries appName=demo-app plus the alternating key/value arguments, e.g.
     * params("name", "x", "value", "true") gives {appName=demo-app, name=x, value=true}; an odd
     * argument count throws at kv[i + 1].
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> params = new HashMap<>();
        params.put("appName", "demo-app");
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        return params;
    }

    @Test
    void switchClassFieldIsListedReadAndSet() {
        String name = DemoSwitches.class.getName() + ".enabled";
        assertTrue(new ListCommandHandler().handle(params()).containsKey(name));
        // Read before the set below, so the field still holds its initial false.
        assertEquals("false", new GetCommandHandler().handle(params("name", name)));
        assertTrue(new SetCommandHandler().handle(params("name", name, "value", "true")).isSuccess());
        assertTrue(DemoSwitches.enabled);
    }

    @Test
    void valueAndConfigurationPropertiesFieldsBecomeSwitches() {
        Map<String, String> switches = new ListCommandHandler().handle(params());
        assertEquals("hello", switches.get("demo.greeting"));
        assertEquals("5", switches.get("demo.timeout"));

        assertTrue(new SetCommandHandler().handle(params("name", "demo.greeting", "value", "hi")).isSuccess());
        assertTrue(new SetCommandHandler().handle(params("name", "demo.timeout", "value", "7")).isSuccess());
        assertEquals("hi", context.getBean(Greeter.class).greeting);
        assertEquals(7, context.getBean(DemoProperties.class).getTimeout());
    }

    @Test
    void listenerBeanHearsChangesAndAppNameIsCopiedToSystemProperties() {
        assertEquals("demo-app", System.getProperty("project.name"));
        assertTrue(new SetCommandHandler().handle(params("name", "demo.greeting", "value", "hey")).isSuccess());
        List<String> changes = context.getBean(ChangeLog.class).changes;
        // The old value is matched with .* because it depends on earlier sets; the dot in the
        // switch name is escaped.
        assertTrue(changes.get(changes.size() - 1).matches("demo-app demo\\.greeting .*->hey"), changes.toString());
    }

    @Test
    void aValueOfTheWrongTypeIsRefused() {
        // "soon" is not an int, so the set is refused rather than applied to the timeout field.
        assertEquals("VALUE_INVALID",
                new SetCommandHandler().handle(params("name", "demo.timeout", "value", "soon")).getErrorCode());
    }
}
