package com.taobao.csp.switchcenter.acm;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.csp.ahas.stub.acm.AcmServerStandIn;
import com.taobao.csp.switchcenter.agent.SwitchObserverManager;
import com.taobao.csp.switchcenter.annotation.NameSpace;
import com.taobao.csp.switchcenter.command.handler.SetCommandHandler;
import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.datasource.SwitchAcmDatasourceService;
import com.taobao.csp.switchcenter.presistence.PersistenceManager;
import com.taobao.csp.switchcenter.system.SystemSwitchProvider;
import com.taobao.csp.switchcenter.util.SwitchUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Persisted switch values in the config-centre stand-in, read through the public (relocated) diamond
 * client: applied at start, and on change when newer than the switch's own.
 */
class AcmPersistenceTest {

    private static final String APP = "acm-app";
    private static final String DATA_ID = APP + "-u1-ns1";
    private static final String TENANT = "tenant1";
    private static final String GROUP = SwitchAcmDatasourceService.PERSISTENCE_GROUP;

    private static AcmServerStandIn acm;

    @NameSpace(nameSpace = "demo")
    static class DemoSwitch {
        static int limit = 1;
    }

    @NameSpace(nameSpace = "multi")
    static class MultiSwitch {
        static int size = 1;
    }

    private static String persisted(String value, long time) {
        return "{\"demo.limit\":\"" + value + "\",\"" + Long.MAX_VALUE + "\":"
                + "\"[{\\\"name\\\":\\\"demo.limit\\\",\\\"lastModifiedTime\\\":" + time + "}]\"}";
    }

    @BeforeAll
    static void start() throws Exception {
        acm = new AcmServerStandIn("127.0.0.1");
        acm.setMaxHoldMillis(500L);
        acm.start(0);
        File tmp = new File("target/acm-client");
        System.setProperty("JM.LOG.PATH", tmp.getAbsolutePath());
        System.setProperty("JM.SNAPSHOT.PATH", tmp.getAbsolutePath());
        System.setProperty("address.server.port", String.valueOf(acm.getPort()));
        acm.put(DATA_ID, GROUP, TENANT, persisted("42", 100L));
        // as the switch service does with the client info from the gateway
        new SwitchAcmDatasourceService().init("127.0.0.1", "u1", APP, "ns1", TENANT);
        // loading it registers its persistence observer
        Class.forName(PersistenceManager.class.getName());
    }

    @AfterAll
    static void stop() {
        acm.stop();
    }

    @Test
    void storedValueIsAppliedAtStartAndOnChangeWhenNewer() throws Exception {
        SwitchManager.init(APP, DemoSwitch.class);
        SwitchObserverManager.updateSwitchPersistence(APP, new Class<?>[]{DemoSwitch.class});
        assertEquals(42, DemoSwitch.limit);

        // a later listener on the same config runs after the switch centre's own one
        BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
        assertTrue(AcmService.addListener(TENANT, DATA_ID, GROUP, new ManagerListenerAdapter() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                pushed.add(configInfo);
            }
        }));

        acm.put(DATA_ID, GROUP, TENANT, persisted("43", 200L));
        awaitPush(pushed, "43");
        assertEquals(43, DemoSwitch.limit);
        assertEquals(200L, SwitchManager.getSwitch(APP, "demo.limit").getLastModifiedTime());

        acm.put(DATA_ID, GROUP, TENANT, persisted("44", 150L));
        awaitPush(pushed, "44");
        assertEquals(43, DemoSwitch.limit);
    }

    @Test
    void multiDiamondAppReadsAndFollowsItsNamespaceConfig() throws Exception {
        String app = "multi-app";
        String dataId = app + "-u1-ns1";
        acm.put(dataId, "switch-config", TENANT, "{\"module\":\"multi_diamond\"}");
        acm.put(dataId + "-multi", GROUP, TENANT, "{\"multi.size\":\"8\"}");
        SwitchManager.init(app, MultiSwitch.class);
        SwitchObserverManager.updateSwitchPersistence(app, new Class<?>[]{MultiSwitch.class});
        assertEquals(8, MultiSwitch.size);

        acm.put(dataId + "-multi", GROUP, TENANT, "{\"multi.size\":\"9\",\"" + Long.MAX_VALUE + "\":"
                + "\"[{\\\"name\\\":\\\"multi.size\\\",\\\"lastModifiedTime\\\":300}]\"}");
        for (int i = 0; i < 100 && MultiSwitch.size != 9; i++) {
            Thread.sleep(100);
        }
        assertEquals(9, MultiSwitch.size);
    }

    @Test
    void encryptedContentIsDecryptedAndPlainTextPassesThrough() throws Exception {
        System.setProperty("ahas.switch.secret.key", "lic-1");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key = MessageDigest.getInstance("MD5").digest("lic-1".getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            String plain = persisted("5", 1L);
            String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
            SwitchAcmDatasourceService datasource = new SwitchAcmDatasourceService();
            assertEquals(plain, datasource.getDecryptor().decrypt(encrypted));
            assertEquals(plain, datasource.getDecryptor().decrypt(plain));
        } finally {
            System.clearProperty("ahas.switch.secret.key");
        }
    }

    private static void awaitPush(BlockingQueue<String> pushed, String value) throws InterruptedException {
        String content;
        do {
            content = pushed.poll(10, TimeUnit.SECONDS);
            assertNotNull(content, "no push of " + value);
        } while (!content.contains("\"demo.limit\":\"" + value + "\""));
    }

    @Test
    void logLevelSwitchChangesTheLoggerLevel() {
        SwitchManager.init(SystemSwitchProvider.getSystemSwitchList().toArray(new Class<?>[0]));
        Map<String, String> params = new HashMap<>();
        params.put("appName", SwitchUtil.getAppNameOrDefault());
        params.put("name", "system.log.logLevel");
        params.put("value", "{\"demo.logger\":\"DEBUG\"}");
        assertTrue(new SetCommandHandler().handle(params).isSuccess());
        assertEquals(ch.qos.logback.classic.Level.DEBUG,
                ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("demo.logger")).getLevel());
    }
}
