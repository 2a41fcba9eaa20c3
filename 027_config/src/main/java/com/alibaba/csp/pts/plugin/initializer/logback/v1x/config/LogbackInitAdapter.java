/*
 * Builds the shadow logging configuration. Each entry point creates a second configurator bound to
 * the new LoggerContext and feeds it a rewritten copy of the intercepted event list.
 * modifyConfigures appends ".pts" to the text inside each File or FileNamePattern element, so the
 * shadow configuration names its own log files. The Spring path constructs a new instance of the
 * intercepted configurator's class reflectively so that it can reuse the same initialization
 * context.
 */
package com.alibaba.csp.pts.plugin.initializer.logback.v1x.config;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.event.BodyEvent;
import ch.qos.logback.core.joran.event.SaxEvent;
import ch.qos.logback.core.joran.event.StartEvent;

import com.alibaba.csp.pts.util.reflect.ReflectUtil;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Locator;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class LogbackInitAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogbackInitAdapter.class);

    public static void initSpringConfig(InvokeEvent event, LoggerContext loggerContext) throws Exception {

        Class<?> configuratorClass = event.getTarget().getClass();

        // The Spring configurator is built through a constructor whose parameter type matches the
        // initializationContext field, and that field's current value is passed in, so the copy
        // starts with the same context as the intercepted instance.
        Field initContextField = configuratorClass.getDeclaredField("initializationContext");
        initContextField.setAccessible(true);

        Constructor<?> declaredConstructor = configuratorClass.getDeclaredConstructor(initContextField.getType());
        declaredConstructor.setAccessible(true);

        Object initializationContext = ReflectUtil.getFieldValueQuietly(event.getTarget(), "initializationContext");

        // The pointcut matches the inner doConfigure call too, but the sandbox delivers no event for
        // a call made while its listener runs on this thread, so the advice does not run again.
        Object instance = declaredConstructor.newInstance(initializationContext);

        // setContext has to run before doConfigure so that the copy configures the shadow
        // LoggerContext.
        ReflectUtil.invokeMethodByName(instance, "setContext", new Object[]{loggerContext});

        Method doConfigureMethod = configuratorClass.getMethod("doConfigure", List.class);

        // The intercepted list itself is left unchanged, because modifyConfigures returns a new
        // list.
        List<SaxEvent> eventList = (List<SaxEvent>)event.getMethodArg(0);

        ReflectUtil.invokeMethod(instance, doConfigureMethod, new Object[]{modifyConfigures(eventList)});

    }

    public static void initDefaultConfig(InvokeEvent event, LoggerContext loggerContext) throws Exception {

        JoranConfigurator configurator = new JoranConfigurator();

        configurator.setContext(loggerContext);

        List<SaxEvent> eventList = (List<SaxEvent>)event.getMethodArg(0);

        configurator.doConfigure(modifyConfigures(eventList));

    }

    /**
     * 将 File / FileNamePattern 标签内容追加 ".pts" 后缀，生成影子日志配置
     */
    public static List<SaxEvent> modifyConfigures(List<SaxEvent> eventList) throws Exception {

        // The declared BodyEvent constructor is made accessible so that replacement events can
        // carry the new text along with the original locator.
        Constructor<BodyEvent> bodyEventConstructor = BodyEvent.class.getDeclaredConstructor(String.class, Locator.class);
        bodyEventConstructor.setAccessible(true);

        List<SaxEvent> newEventList = new ArrayList<SaxEvent>(eventList.size());

        boolean changeNext = false;

        for (SaxEvent event : eventList) {

            // Only the event right after the tag is checked; if it is not a BodyEvent, the flag
            // is cleared.
            if (changeNext) {
                if (event instanceof BodyEvent) {
                    String text = ((BodyEvent) event).getText();
                    text += ".pts";
                    // Example: a body of "logs/app.log" becomes "logs/app.log.pts", and the new
                    // event takes the original's place in the list.
                    newEventList.add(bodyEventConstructor.newInstance(text, event.locator));
                    changeNext = false;
                    continue;
                } else {
                    LOGGER.warn("file content not found after tag File/FileNamePattern");
                    changeNext = false;
                }
            }

            if (event instanceof StartEvent) {

                if ("File".equalsIgnoreCase(event.localName)
                        || "File".equalsIgnoreCase(event.qName)) {

                    changeNext = true;

                } else if ("FileNamePattern".equalsIgnoreCase(event.localName)
                        || "FileNamePattern".equalsIgnoreCase(event.qName)) {

                    changeNext = true;

                }

            }

            // Every event except a replaced body is copied through unchanged and in order,
            // including the tag's StartEvent and any non-body event that follows it.
            newEventList.add(event);

        }

        return newEventList;

    }

}
