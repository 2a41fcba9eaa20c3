/*
 * Starts the sidecar process. `main` first parses the command line into the static `opts`. It
 * handles help, procmgr and error actions itself; otherwise it boots a Spring application, and the
 * `DetermineRpcServer` listener picks the server configuration sources before any bean is built.
 * Once the context is running, `run` calls `doRun`, which starts the nginx channel thread when a
 * channel exists and rewrites the extension-info JSON with runtime data and a module version
 * check. It then loads rules either locally or through AHAS and finally calls `server.run()`,
 * logging shutdown when that returns. `opts` is shared by `main`, the listeners and `doRun`, so
 * parsing must come before anything else.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import com.alibaba.csp.sentinel.sidecar.app.config.AhasMetadataInitConfiguration;
import com.alibaba.csp.sentinel.sidecar.app.config.SentinelProperties;
import com.alibaba.csp.sentinel.sidecar.app.config.SentinelSidecarProperties;
import com.alibaba.csp.sentinel.sidecar.app.rule.SentinelAppRuleManager;
import com.alibaba.csp.sentinel.sidecar.server.netty.SentinelNettyRpcServerContextConfig;
import com.alibaba.csp.sentinel.sidecar.server.netty.linux.SentinelNettyRpcServerLinuxConfig;
import com.alibaba.csp.sentinel.sidecar.server.netty.nio.SentinelNettyRpcServerNioConfig;
import com.alibaba.csp.sentinel.sidecar.server.threaded_selector_server.SentinelThreadedSelectorServerContextConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.epoll.Epoll;
import io.netty.util.NettyRuntime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Priority;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.unit.DataSize;
import org.springframework.util.unit.DataUnit;

@Configuration
@EnableConfigurationProperties({SentinelProperties.class,
        NginxChannel.class
})
@ComponentScan
public class SentinelSidecar implements ApplicationRunner, ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(SentinelSidecar.class);
    // Property name for the application home. `main` registers the working directory as its
    // default, and `DetermineRpcServer` logs the resolved value.
    public static final String APP_HOME_KEY = "app.home"; /* -Dapp.home=xxx */

    @SuppressWarnings("all")
    public static SentinelSidecarOptions opts;
    private ApplicationContext applicationContext;

    @Autowired
    private SentinelAppRuleManager appRuleManager;
    @Autowired
    private AhasMetadataInitConfiguration ahasConfig;
    @Autowired
    private SentinelProperties properties;
    @Autowired
    private SentinelSidecarProperties sidecarProperties;
    @Autowired
    @Qualifier("sentinelRpcServer")
    private SentinelRpcServer server;
    @Autowired
    @Qualifier("appExited")
    private CountDownLatch appExited;
    @Autowired
    private NginxChannel nginxChannel;

    public static void main(String[] args) {
        // Parsing must happen first: `ShowVersionListener` and `doRun` read `opts`. The original
        // arguments are also replaced by the translated Spring-style ones, such as
        // `--project.name=<app>`.
        SentinelSidecar.opts = SentinelSidecarOptions.parse(args);
        args = opts.args;

        // XXX: MUST parse command line at first.

        switch (opts.action) {
            case Help:
                SentinelSidecarOptions.printHelp();
                return;
            // Both procmgr actions bypass Spring entirely and exit with the launcher's return
            // code, using the resolved address and the raw (untranslated) arguments.
            case ProcmgrRun: {
                System.exit(new SentinelProcmgrLauncher(opts.addr, opts.rawArgs).runSentinelProcmgr());
                return;
            }
            case ProcmgrQuit: {
                System.exit(new SentinelProcmgrLauncher(opts.addr, opts.rawArgs).quitSentinelProcmgr());
                return;
            }
            // Exit code 2 marks a command-line error. `Run` and `Version` fall through to the
            // Spring start-up below, where `ShowVersionListener` handles `Version`.
            case Error:
                System.err.println("ERROR: " + opts.error);
                System.exit(2);
                return;
            default:
                break;

        }

        SpringApplication app = new SpringApplication(SentinelSidecar.class);
        // A plain annotation context is used whatever web application type Spring detects, so no
        // embedded web server context is created.
        app.setApplicationContextFactory((webApplicationType) -> new AnnotationConfigApplicationContext());
        HashMap<String, Object> defaultProperties = new HashMap<>();
        // As a default property this has the lowest precedence, so a `-Dapp.home=...` system
        // property overrides the working directory.
        defaultProperties.put(APP_HOME_KEY, SystemUtils.USER_DIR);
        app.setDefaultProperties(defaultProperties);
        // Both listeners react to the environment-prepared event, which fires before the context
        // exists. This lets the version be printed, or the sources changed, before any bean is
        // created.
        app.addListeners(
                new ShowVersionListener(),
                new DetermineRpcServer()
        );

        // The finally block always exits the JVM. A throwable sets code 2 and prints the trace,
        // and the `return` still runs the finally block. On a normal run the code comes from
        // `SpringApplication.exit`, which closes the context.
        int exitCode = 0;
        try {
            ConfigurableApplicationContext ctx = app.run(args);
            exitCode = SpringApplication.exit(ctx);
        } catch (Throwable ex) {
            exitCode = 2;
            ex.printStackTrace();
            return;
        } finally {
            System.exit(exitCode);
        }
    }

    @Priority(Ordered.HIGHEST_PRECEDENCE + 11)
    public static class ShowVersionListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {
        @Override
        public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
            if (SentinelSidecar.opts.action != SentinelSidecarOptions.Action.Version) {
                return;
            }

            ConfigurableEnvironment env = event.getEnvironment();
            String version = env.getProperty("ahas.sidecar.version", "unknown");
            System.out.println(version);
            System.exit(0);
        }
    }

    // Chooses the RPC server configuration from the environment and adds it as extra sources
    // alongside the primary `SentinelSidecar` class.
    public static class DetermineRpcServer implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {
        /**
         * `compareAndSet` makes only the first event this instance receives configure the sources;
         * later events return at once.
         */
        private AtomicBoolean guard = new AtomicBoolean(false);

        @Override
        public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
            if (!guard.compareAndSet(false, true)) {
                return;
            }

            ConfigurableEnvironment env = event.getEnvironment();
            SpringApplication app = event.getSpringApplication();
            String appHome = env.getProperty(APP_HOME_KEY);
            logger.info("-D{}={}", APP_HOME_KEY, appHome);
            String path = env.getProperty("java.library.path");
            logger.info("-Djava.library.path={}", path);

            String noNettyProp = env.getProperty("ahas.sidecar.noNetty");
            // `Boolean.parseBoolean` accepts only "true" (any case), so an absent or misspelled
            // value selects Netty.
            boolean noNetty = Boolean.parseBoolean(noNettyProp);
            HashSet<String> ctxSet = new HashSet<>();

            if (!noNetty) {
                int javaCpu = Runtime.getRuntime().availableProcessors();
                // fall back to one processor when the JVM reports none
                int nettyCpuDefault = 1;

                // If the JVM reports zero or fewer processors, Netty's processor count is set to 1
                // instead.
                if (javaCpu <= 0) {
                    NettyRuntime.setAvailableProcessors(nettyCpuDefault);
                }

                // The common Netty configuration is always added. The transport configuration is
                // epoll when the native library is available, otherwise Java NIO, with the reason
                // logged.
                ctxSet.add(SentinelNettyRpcServerContextConfig.class.getName());
                if (Epoll.isAvailable()) {
                    ctxSet.add(SentinelNettyRpcServerLinuxConfig.class.getName());
                } else {
                    logger.warn("Netty native transport is not availabe, use Java NIO instead. cause: {}", Epoll.unavailabilityCause().toString());
                    ctxSet.add(SentinelNettyRpcServerNioConfig.class.getName());
                }
            } else {
                ctxSet.add(SentinelThreadedSelectorServerContextConfig.class.getName());
            }

            // These become additional sources, loaded together with the `SentinelSidecar` class
            // passed to the `SpringApplication` constructor.
            app.setSources(ctxSet);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    // Returns null when the major and minor numbers are exactly 1 and 3, and an error message
    // otherwise. For example, "1.3.7" passes, while "1.4.0" yields "... current version 1.4.0,
    // version NOT match!". The do/while(false) block only lets the catch `break` out early.
    private static String checkNginxSentinelModuleVersion(String version) {
        int[] reqVer = new int[] {1, 3};
        boolean match = false;

        StringBuilder sb = new StringBuilder();
        sb.append("REQUIRE ngx_sentinel_module version ");
        sb.append(reqVer[0]).append('.').append(reqVer[1]).append(".x, ");
        sb.append("current version ");
        sb.append(version);

        do {
            try {
                String[] verStrArr = StringUtils.split(version, ".", 3);
                int[] ver = new int[2];
                for (int i = 0; i < ver.length; i++) {
                    ver[i] =  Integer.parseInt(verStrArr[i]);
                }

                if (ver[0] == reqVer[0] && ver[1] == reqVer[1]) {
                    match = true;
                } else {
                    sb.append(", version NOT match!");
                }
            } catch (Throwable ex) {
                sb.append(", parse version failed: ").append(ex.toString());
                break;
            }
        } while (false);

        return match ? null : sb.toString();
    }

    // formats a size in a major unit, plus the remainder in the next smaller unit
    private static String dataSizeToString(long size) {
        // Takes the largest unit with at least 8 whole units, e.g. 10 GB + 512 MB gives "10G
        // 512M", while 7 GB gives "7168M".
        DataSize dataSize = DataSize.ofBytes(size);

        // `DataSize` units are binary (1 KB = 1024 bytes) and `to*` conversions truncate. So 8000
        // bytes is only 7 KB, falls to the bytes branch, and prints "8000B".
        StringBuilder sb = new StringBuilder();
        long major /*MajorSize*/;
        DataUnit majorUnit;
        DataUnit minorUnit;
        long minor /*MinorSize*/;        // and all excess bytes

        final long MinMajorValue = 8;
        // Each condition reassigns `major`, so after the chain it holds the count in whichever
        // unit was chosen.
        if ((major = dataSize.toTerabytes()) >= MinMajorValue) {
            majorUnit = DataUnit.TERABYTES;
            minorUnit = DataUnit.GIGABYTES;
            minor = DataSize.ofBytes(size - DataSize.ofTerabytes(major).toBytes()).toGigabytes();
        } else if ((major = dataSize.toGigabytes()) >= MinMajorValue) {
            majorUnit = DataUnit.GIGABYTES;
            minorUnit = DataUnit.MEGABYTES;
            minor = DataSize.ofBytes(size - DataSize.ofGigabytes(major).toBytes()).toMegabytes();
        } else if ((major = dataSize.toMegabytes()) >= MinMajorValue) {
            majorUnit = DataUnit.MEGABYTES;
            minorUnit = DataUnit.KILOBYTES;
            minor = DataSize.ofBytes(size - DataSize.ofMegabytes(major).toBytes()).toKilobytes();
        } else if ((major = dataSize.toKilobytes()) >= MinMajorValue) {
            // The kilobyte branch drops leftover bytes. For example, 9000 bytes gives "8K", and
            // the remaining 808 bytes are not shown.
            majorUnit = DataUnit.KILOBYTES;
            minorUnit = DataUnit.BYTES;
            minor = 0;
        } else {
            // Below 8 KB the raw byte count is printed. `minorUnit` stays null but is never read,
            // because `minor` is 0.
            majorUnit = DataUnit.BYTES;
            minorUnit = null;
            major = size;
            minor = 0;
        }

        // The first letter of the unit name yields T, G, M, K or B.
        sb.append(major).append(majorUnit.name().charAt(0));

        final long MinMinorValue = 1;
        // The minor part is shown only when it is nonzero, e.g. 8 GB + 500 MB prints
        // "8G 500M".
        if (minor >= MinMinorValue) {
            sb.append(' ').append(minor).append(minorUnit.name().charAt(0));
        }

        return sb.toString();
    }

    // adds runtime info to the extension info JSON and checks the nginx module version
    private void updateExtensionInfo() {
        SentinelProperties.Ahas ahas = properties.getAhas();
        String extensionInfoStr = ahas.getExtensionInfo();

        // A parse failure is only logged; `info` stays null and is handled below like a malformed
        // string.
        JSONObject info = null;
        if (extensionInfoStr != null) {
            try {
                info = JSON.parseObject(extensionInfoStr);
            } catch (Throwable ex) {
                logger.error("parse sidecar extension info error", ex);
            }
        }

        final String none = "none";
        String originNginxFlavor;
        String nginxSentinelModuleVersion = null;

        // Without usable JSON, the flavor becomes "error" when a string was supplied and "none"
        // when absent. `originNginxFlavor` stays null in both cases, so outside local mode the
        // flavor check below exits.
        if (info == null) {
            originNginxFlavor = null;
            info =  new JSONObject();

            if (extensionInfoStr != null) {
                info.put("nginxFlavor", "error");

                System.err.println("ERROR: extension-info incorrect: " + extensionInfoStr);
                logger.error("extension-info incorrect: {}", extensionInfoStr);
            } else {
                info.put("nginxFlavor", none);
            }
        } else {
            originNginxFlavor = info.getString("nginxFlavor");
            nginxSentinelModuleVersion = info.getString("nginxSentinelModuleVersion");
        }

        // A missing module version becomes "none", which skips the nginx CPU logging and the
        // version check.
        if (nginxSentinelModuleVersion == null) {
            nginxSentinelModuleVersion = none;
        }

        String sentinelSidecarVersion = Objects.toString(ahas.sidecar.version, "unknown");
        info.put("sentinelSidecarVersion", sentinelSidecarVersion);
        logger.info("sentinelSidecarVersion: {}", sentinelSidecarVersion);
        logger.info("nginxSentinelModuleVersion: {}", nginxSentinelModuleVersion);

        // Memory figures are stored both as raw byte counts and as formatted strings from
        // `dataSizeToString`.
        Runtime runtime = Runtime.getRuntime();
        int javaCpuCount = runtime.availableProcessors();
        long javaFreeMemory = runtime.freeMemory();         // in bytes
        long javaMaxMemory = runtime.maxMemory();           // in bytes
        String javaFreeMemoryStr = dataSizeToString(javaFreeMemory);
        String javaMaxMemoryStr = dataSizeToString(javaMaxMemory);

        info.put("javaCpuCount", javaCpuCount);
        info.put("javaFreeMemory", javaFreeMemory);
        info.put("javaMaxMemory", javaMaxMemory);
        info.put("javaFreeMemoryStr", javaFreeMemoryStr);
        info.put("javaMaxMemoryStr", javaMaxMemoryStr);
        logger.info("Java cpuCount={} freeMemory={} maxMemory={}", javaCpuCount, javaFreeMemoryStr, javaMaxMemoryStr);

        if (!none.equals(nginxSentinelModuleVersion)) {
            Integer nginxCpuCount = info.getInteger("nginxCpuCount");
            Integer nginxWorkerCount  = info.getInteger("nginxWorkerCount");
            logger.info("Nginx cpuCount={} workerCount={}", nginxCpuCount, nginxWorkerCount);

            // A mismatched or unparsable module version is fatal, with exit code 2.
            String msg = checkNginxSentinelModuleVersion(nginxSentinelModuleVersion);
            if (msg != null) {
                logger.error(msg);
                System.exit(2);
            }
        }

        // Unless `--local` is given, a missing or empty flavor, or the flavor "sentinel-procmgr",
        // stops the process with exit code 2. Without extension info, only local mode can proceed.
        if (!opts.local && (StringUtils.isEmpty(originNginxFlavor) || "sentinel-procmgr".equals(originNginxFlavor))) {
            logger.error("Sentinel Sidecar must use with Nginx or supported client!");
            System.exit(2);
        }

        // The augmented JSON replaces the configured extension-info string in the properties.
        extensionInfoStr = JSON.toJSONString(info);
        ahas.setExtensionInfo(extensionInfoStr);
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        try {
            doRun();
        } finally {
            appExited.countDown();
        }
    }

    // Steps run in order: print the listen address and start the channel thread, update the
    // extension info (which may exit), initialize rules, then run the server last.
    private void doRun() {
        if (nginxChannel.getChannel() != null) {
            // print the listen address
            StringBuilder sb = new StringBuilder();
            // Builds the pattern "yyyy-MM-dd HH:mm:ss.SSS" from the ISO date and time patterns,
            // giving a log-like line printed to stderr.
            String datePtn = DateFormatUtils.ISO_8601_EXTENDED_DATE_FORMAT.getPattern() + " "
                + DateFormatUtils.ISO_8601_EXTENDED_TIME_FORMAT.getPattern() + ".SSS";
            FastDateFormat dateFormat = FastDateFormat.getInstance(datePtn);
            dateFormat.format(System.currentTimeMillis(), sb);
            sb.append(" [INFO] ").append(sidecarProperties.getListenAddrInfo());
            System.err.println(sb.toString());
            // start nginxChannel thread
            Thread nginxChannelThread = nginxChannel.createNginxChannelThread(server::destroy, logger);
            nginxChannelThread.start();
        }

        updateExtensionInfo();

        String projectName = ahasConfig.getProjectName();

        // Local mode only loads flow rules through the rule manager. Otherwise `Validate.isTrue`
        // throws `IllegalArgumentException` on an empty project name before AHAS is initialized.
        if (opts.local) {
            logger.info("LOCAL TEST ONLY");
            appRuleManager.initFlowRules();
        } else {
            Validate.isTrue(!StringUtils.isEmpty(projectName), "AHAS project name must be set!");
            logger.info("AHAS project name: {}, initializing AHAS", projectName);

            ahasConfig.init();
        }

        // Runs after all set-up, so the shutdown message is logged only once this call returns.
        server.run();

        logger.info("AHAS Sentinel sidecar shutdown");
    }

    // Returns the parsed options, or null before `main` has parsed the arguments.
    public static SentinelSidecarOptions getOpts() {
        return opts;
    }
}
