/*
 * Runs before each XmlConfiguration constructor and builds a separate shadow XmlConfiguration from
 * the same configuration source. beforeAdvice takes the LoggerContext and ConfigurationSource from
 * the constructor's first two arguments. It creates a fresh context forced into STARTING, reopens
 * the source and parses it into the shadow. It then suffixes the fileName and filePattern values
 * with .pts, stores the shadow in XmlConfigurationHolder and installs it on the new context.
 * accept admits every event and the after and throw advices do nothing, so the intercepted
 * constructor itself runs unchanged.
 */
package com.alibaba.csp.pts.plugin.initializer.log4j2.v2x.config;

import com.alibaba.csp.pts.plugin.common.log4j2.XmlConfigurationHolder;
import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.sun.org.apache.xerces.internal.dom.DeferredDocumentImpl;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.w3c.dom.Element;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Copy load logic of XmlConfiguration instance,and set the Shadow XmlConfiguration instance.
 */
public class XmlConfigurationEnhancerHandler implements EnhancerHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlConfigurationEnhancerHandler.class);

    @Override
    public boolean accept(InvokeEvent invokeEvent) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent invokeEvent) {
        // The casts expect the intercepted constructor to take a LoggerContext first and a
        // ConfigurationSource second.
        LoggerContext loggerContext = (LoggerContext) invokeEvent.getMethodArg(0);
        // A separate context with the same name keeps the shadow configuration away from the
        // application's own context.
        LoggerContext newLoggerContext = new LoggerContext(loggerContext.getName());
        try {
            // The state field is declared on LoggerContext's superclass, so it is looked up one
            // level up. If the lookup fails, the error is only logged and the context keeps its
            // initial state.
            Field state = newLoggerContext.getClass().getSuperclass().getDeclaredField("state");
            state.setAccessible(true);
            state.set(newLoggerContext, LifeCycle.State.STARTING);
        } catch (NoSuchFieldException e) {
            LOGGER.error(e.getMessage());
        } catch (IllegalAccessException e) {
            LOGGER.error(e.getMessage());
        }

        ConfigurationSource configSource = (ConfigurationSource) invokeEvent.getMethodArg(1);
        File configFile = configSource.getFile();
        URL configUrl = configSource.getURL();
        InputStream configInputStream = null;
        try {
            // resetInputStream yields a copy with its own stream, so the shadow is read
            // independently of the original source. On IOException the stream stays null.
            ConfigurationSource copy = configSource.resetInputStream();
            configInputStream = copy.getInputStream();
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
        ConfigurationSource newConfigSource = null;
        // A file takes precedence over a URL. With neither, the stream-only constructor is used,
        // and if it throws, newConfigSource stays null.
        if (configFile != null) {
            newConfigSource = new ConfigurationSource(configInputStream, configFile);
        } else if (configUrl != null) {
            newConfigSource = new ConfigurationSource(configInputStream, configUrl);
        } else {
            try {
                newConfigSource = new ConfigurationSource(configInputStream);
            } catch (IOException e) {
                LOGGER.error(e.getMessage());
            }
        }
        // Constructing the shadow parses the XML, which populates the rootElement that
        // modifyConfig reads next.
        XmlConfiguration shadow = new XmlConfiguration(newLoggerContext, newConfigSource);
        // Enhance the code only for this part.
        modifyConfig(shadow);

        // The shadow is published before it is attached to the new context.
        XmlConfigurationHolder.setShadow(shadow);

        Object[] args = new Object[1];
        args[0] = shadow;
        // setConfiguration is called reflectively by name with the shadow as its single argument.
        ReflectUtil.invokeMethodByName(newLoggerContext, "setConfiguration", args);
    }

    @Override
    public void afterAdvice(InvokeEvent invokeEvent, Object result) {

    }

    @Override
    public void throwAdvice(InvokeEvent invokeEvent, Throwable throwable) {

    }

    /**
     * Appends ".pts" to every fileName and filePattern attribute value of the parsed XML document.
     */
    private void modifyConfig(XmlConfiguration xmlConfiguration) {
        // The rewrite reads the parser's internal fNodeName and fNodeValue tables, which are
        // two-dimensional chunked arrays. Missing chunks or empty slots are skipped.
        Element rootElement = (Element) ReflectUtil.getFieldValueQuietly(xmlConfiguration, "rootElement");
        DeferredDocumentImpl deferredDocument = (DeferredDocumentImpl) rootElement.getOwnerDocument();
        Object[][] nodeNames = (Object[][]) ReflectUtil.getFieldValueQuietly(deferredDocument, "fNodeName");
        Object[][] nodeValues = (Object[][]) ReflectUtil.getFieldValueQuietly(deferredDocument, "fNodeValue");
        for (int i = 0; i < nodeNames.length; i++) {
            if (nodeNames[i] == null) {
                continue;
            }
            for (int j = 0; j < nodeNames[i].length; j++) {
                if (nodeNames[i][j] == null) {
                    continue;
                }
                // The match is on any node name, ignoring case. For example, a value of
                // logs/app-%d.log.gz becomes logs/app-%d.log.gz.pts.
                if (nodeNames[i][j].toString().equalsIgnoreCase("filePattern")) {
                    nodeValues[i][j] = nodeValues[i][j] + ".pts";
                }
                if (nodeNames[i][j].toString().equalsIgnoreCase("fileName")) {
                    nodeValues[i][j] = nodeValues[i][j] + ".pts";
                }
            }
        }
    }
}
