/*
 * Switch callback whose value is a JSON object mapping logger names to level names; each entry is
 * applied to log4j2, log4j 1 and logback in that order. Every library is reached only through
 * reflection, so none has to be on the classpath. Each change method returns this so the three
 * calls chain, and a library whose classes are missing is skipped with a warning. forClass and
 * invoke return null on any failure, and each step checks those nulls and does nothing further.
 */
package com.taobao.csp.switchcenter.system.log;

import com.taobao.csp.switchcenter.core.SwitchCallback;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.third.com.alibaba.fastjson.JSON;
import com.taobao.csp.third.com.alibaba.fastjson.TypeReference;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogLevelCallback implements SwitchCallback {

    /**
     * Package prefixes joined with the rest of each reflected class name.
     */
    private static String ORG_DOT = "org.";
    private static String CH_DOT = "ch.";

    @Override
    public Void excute(String nameSpace, String name, String value) {
        // Example value {"root":"DEBUG","com.x":"WARN"} sets the root logger and com.x in all
        // three libraries.
        Map<String, String> logLevelConfig = JSON.parseObject(value, new TypeReference<Map<String, String>>() {});
        for (Map.Entry<String, String> logLevelEntry : logLevelConfig.entrySet()) {
            String logger = logLevelEntry.getKey();
            String loggerLevel = logLevelEntry.getValue();
            // The three updates are independent; a missing or failing library does not stop the
            // others.
            changeLog4j2Level(logger, loggerLevel)
            .changeLog4jLevel(logger, loggerLevel)
            .changeLogbackLevel(logger, loggerLevel);
        }
        return null;
    }

    private LogLevelCallback changeLog4j2Level(String loggerName,String loggerLevel){
        // log4j2 presence is detected by its Level class; toLevel(String) is static, so it is
        // invoked with a null target.
        final Class<?> logLevelClz = forClass(ORG_DOT+"apache.logging.log4j.Level");
        if (logLevelClz == null) {
            SwitchRecordLog.warn(ORG_DOT+"apache.logging.log4j.Level not found, won't change log4j2 log level");
            return this; // no such levels, no log4j2  
        }
        // Anonymous ArrayList subclasses with instance initializers build the exact parameter type
        // lists for getDeclaredMethod.
        Object logLevel = invoke(logLevelClz, "toLevel", new ArrayList<Class<?>>(1) {
            private static final long serialVersionUID = 1L;

            {
                add(String.class);
            }

        }, null, loggerLevel);
        // Null when toLevel could not be found or threw; then nothing is changed for log4j2.
        if (logLevel != null) {
            Class<?> configuratorClz = forClass(ORG_DOT+"apache.logging.log4j.core.config.Configurator");
            // "root" in any case goes to Configurator.setRootLevel(Level); any other name goes to
            // setLevel(String, Level).
            if ("root".equalsIgnoreCase(loggerName)) { // update root logger
                invoke(configuratorClz, "setRootLevel", new ArrayList<Class<?>>(2) {
                    private static final long serialVersionUID = 1L;

                    {
                        add(logLevelClz);
                    }

                }, null, logLevel);
            } else { // update other logger
                invoke(configuratorClz, "setLevel", new ArrayList<Class<?>>(2) {
                    private static final long serialVersionUID = 1L;

                    {
                        add(String.class);
                        add(logLevelClz);
                    }

                }, null, loggerName, logLevel);
            }
            // Written once a level was resolved; a failure inside the Configurator call itself is
            // not reported, because invoke swallows it.
            SwitchRecordLog.info("Success set log4j2  {0} logger to {1} level ", loggerName, loggerLevel);
        }
        return this;
    }

    private LogLevelCallback changeLog4jLevel(String loggerName,String loggerLevel){
        final Class<?> logLevelClz = forClass(ORG_DOT+"apache.log4j.Level");
        if (logLevelClz == null) {
            SwitchRecordLog.warn(ORG_DOT+"apache.log4j.Level not found, won't change log4j log level");
            return this; // no such levels, no log4j  
        }
        // log4j 1 has its own static Level.toLevel(String), reached the same way.
        Object logLevel = invoke(logLevelClz, "toLevel", new ArrayList<Class<?>>(1) {
            private static final long serialVersionUID = 1L;

            {
                add(String.class);
            }

        }, null, loggerLevel);
        if (logLevel != null) {
            Class<?> logManagerClz = forClass(ORG_DOT+"apache.log4j.LogManager");
            //getLogger
            Object logger = null;
            // The root logger is fetched with getRootLogger; other names use getLogger(String).
            if ("root".equalsIgnoreCase(loggerName)) { // update root logger
                logger = invoke(logManagerClz, "getRootLogger", new ArrayList<Class<?>>(0) {
                    private static final long serialVersionUID = 1L;

                }, null);
            } else { // update other logger
                logger = invoke(logManagerClz, "getLogger", new ArrayList<Class<?>>(1) {
                    private static final long serialVersionUID = 1L;

                    {
                        add(String.class);
                    }

                }, null, loggerName);
            }

            if (logger != null) { // logger can be null
                // getDeclaredMethod does not see inherited methods, so setLevel is looked up on
                // Category, the class that declares it.
                Class<?> loggerClz = forClass(ORG_DOT+"apache.log4j.Category");
                //setLevel
                invoke(loggerClz, "setLevel", new ArrayList<Class<?>>() {
                    private static final long serialVersionUID = 1L;

                    {
                        add(logLevelClz);
                    }
                }, logger, logLevel);
                SwitchRecordLog.info("Success set log4j {0} logger to {1} level ", loggerName, loggerLevel);
            }
        }
        return this;
    }

    private LogLevelCallback changeLogbackLevel(String loggerName,String loggerLevel){
        // The logger is obtained through the slf4j factory; the setLevel call below reaches it
        // only when that object is a logback Logger, otherwise invoke fails and returns null
        // without a log.
        Class<?> loggerFactoryClz = forClass(ORG_DOT+"slf4j.LoggerFactory");
        if (loggerFactoryClz == null) {
            SwitchRecordLog.warn(ORG_DOT+"slf4j.LoggerFactory not found");
            return this;
        }
        Object logger = invoke(loggerFactoryClz, "getLogger", new ArrayList<Class<?>>() {
            private static final long serialVersionUID = 1L;

            {
                add(String.class);
            }
        }, null, loggerName);

        if (logger != null) { // logger can be null
            // Checked after the logger lookup, so without logback the slf4j logger is fetched and
            // then left unchanged.
            Class<?> logLevelClz = forClass(CH_DOT+"qos.logback.classic.Level");
            if (logLevelClz == null) {
                SwitchRecordLog.warn( CH_DOT+"qos.logback.classic.Level not found, won't change logback log level");
                return this; // no such levels, no log
            }
            Object logLevel = invoke(logLevelClz, "toLevel", new ArrayList<Class<?>>() {
                private static final long serialVersionUID = 1L;

                {
                    add(String.class);
                }

            }, null, loggerLevel);
            if (logLevel != null) {
                Class<?> loggerClz = forClass(CH_DOT+"qos.logback.classic.Logger");
                invoke(loggerClz, "setLevel", new ArrayList<Class<?>>() {
                    private static final long serialVersionUID = 1L;

                    {
                        add(logLevelClz);
                    }

                }, logger, logLevel);
                SwitchRecordLog.info("Success set logback {0} logger to {1} level ", loggerName, loggerLevel);
            }
        }
        return this;
    }


    /**
     * A missing class becomes null, which callers treat as the library being absent.
     */
    private static Class<?> forClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            //skip
        }
        return null;
    }

    /**
     * Calls a method declared on clz, with obj null for static methods; setAccessible allows
     * non-public methods. A null clz, a missing method and any Throwable, including one thrown by
     * the target, all give null.
     */
    private static Object invoke(Class<?> clz, String methodName, List<Class<?>> paramsClzs, Object obj,
            Object... args) {
        if (clz == null) {
            return null;
        }
        try {
            Method method;
            if (paramsClzs != null) {
                // The parameter list must match the declared types exactly; a null list looks up
                // the no-argument method.
                method = clz.getDeclaredMethod(methodName, paramsClzs.toArray(new Class[paramsClzs.size()]));
            } else {
                method = clz.getDeclaredMethod(methodName);
            }
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Throwable e) {
            //skip
        }
        return null;
    }

}
