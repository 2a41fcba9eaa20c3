/*
 * Registers CoreSwitches once under app core-app and checks the switch core against that shared
 * static state. The tests rely on JVM-wide registries and on the static hosts list, so the
 * collection test assumes hosts still starts as ["h1"].
 */
package com.taobao.csp.switchcenter;

import com.taobao.csp.switchcenter.annotation.NameSpace;
import com.taobao.csp.switchcenter.command.handler.AddCommondHandler;
import com.taobao.csp.switchcenter.command.handler.RemoveCommondHandler;
import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.spi.SpiLoader;
import com.taobao.csp.switchcenter.spi.SpiOrder;
import com.taobao.csp.switchcenter.util.SwitchUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules the switch agent rests on: SPI priority, old persisted key and value forms, collection
 * switch commands, and an unknown switch.
 */
class SwitchCoreTest {

    private static final String APP = "core-app";

    public interface Source {
    }

    public static class Plain implements Source {
    }

    /**
     * -1000 beats Plain, whose missing SpiOrder counts as Integer.MAX_VALUE.
     */
    @SpiOrder(-1000)
    public static class Preferred implements Source {
    }

    @NameSpace(nameSpace = "core")
    static class CoreSwitches {
        /**
         * Both fields are static and non-final, so init registers them as "core.mode" and
         * "core.hosts".
         */
        static String mode = "a";
        static List<String> hosts = new ArrayList<>(Arrays.asList("h1"));
    }

    @BeforeAll
    static void register() {
        SwitchManager.init(APP, CoreSwitches.class);
    }

    @Test
    void lowestSpiOrderWins() {
        assertInstanceOf(Preferred.class, SpiLoader.loadHighestPriorityInstance(Source.class));
    }

    @Test
    void oldPersistedKeyAndValueAreAdapted() {
        // "mode" is not a registered key, and exactly one switch has that field name, so the key
        // maps to "core.mode".
        assertEquals("core.mode", SwitchUtil.adapterOldVersionKey(APP, "mode"));
        // mode is a String field, so the quoted old form loses its quotes. Nothing is set here.
        assertEquals("b", SwitchUtil.adapterOldVersionValue(APP, "core.mode", "\"b\""));
    }

    @Test
    void addAndRemoveChangeACollectionSwitch() {
        Map<String, String> params = new HashMap<>();
        params.put("appName", APP);
        params.put("name", "core.hosts");
        params.put("value", "h2");
        assertTrue(new AddCommondHandler().handle(params).isSuccess());
        // The list starts as ["h1"]; adding "h2" gives ["h1","h2"], and removing "h1" then leaves
        // ["h2"].
        assertEquals(Arrays.asList("h1", "h2"), CoreSwitches.hosts);
        params.put("value", "h1");
        assertTrue(new RemoveCommondHandler().handle(params).isSuccess());
        assertEquals(Arrays.asList("h2"), CoreSwitches.hosts);
    }

    @Test
    void unknownSwitchIsReported() {
        // core.none was never registered, so set fails straight away, and the test expects the
        // error code to equal the ErrorType name.
        assertEquals("SWITCH_NOT_EXIST", SwitchManager.setValue(APP, "core.none", "1", 1L).getErrorCode());
    }
}
