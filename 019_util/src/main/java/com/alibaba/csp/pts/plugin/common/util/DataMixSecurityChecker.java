/*
 * Removes test-tagged elements (tag REDIRECT) from a list argument of an intercepted call, but
 * only when that list mixes test and normal elements. checkAndRemoveQuietly reads the argument,
 * skips non-lists and lists under two elements, and asks removeTestDataIfMixed for a filtered
 * copy. That method classifies each element through the handler and tells the handler about each
 * one it drops. The event's argument is then replaced, and all logging shares one rate limiter.
 */
package com.alibaba.csp.pts.plugin.common.util;

import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.util.concurrent.limiter.IntervalRateLimiter;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.lang3.exception.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class DataMixSecurityChecker<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataMixSecurityChecker.class);

    /**
     * One limiter throttles both the mixed-data log and the failure log, so a burst of events
     * cannot flood the log.
     */
    private IntervalRateLimiter rateLimiter = new IntervalRateLimiter(60);

    private DataMixSecurityHandler<T> handler;

    public DataMixSecurityChecker(DataMixSecurityHandler<T> handler) {
        this.handler = handler;
    }

    /**
     * Returns how many elements were removed. For example, a list of 5 with 2 REDIRECT elements
     * becomes 3 normal ones and the method returns 2.
     */
    public int checkAndRemoveQuietly(InvokeEvent event, int listIndex) {
        try {
            if (!(event.getMethodArg(listIndex) instanceof List)) {
                return 0;
            }

            List<T> objects = (List<T>) event.getMethodArg(listIndex);
            if (objects == null) {
                return 0;
            }
            // A list of zero or one element cannot mix both kinds.
            if (objects.isEmpty() || objects.size() == 1) {
                return 0;
            }

            List<T> newObjects = removeTestDataIfMixed(event, objects);
            if (newObjects == null) {
                return 0;
            }

            event.setMethodArg(listIndex, newObjects);
            if (rateLimiter.tryAcquire()) {
                LOGGER.error("find mixed data, total={} normal={}", objects.size(), newObjects.size());
            }

            return objects.size() - newObjects.size();
        } catch (Throwable e) {
            if (rateLimiter.tryAcquire()) {
                LOGGER.error("mixed data check failed, {}", ExceptionUtils.getRootCauseMessage(e));
            }
            return 0;
        }
    }

    // Returns the objects without the test ones, or null if the list does not mix test and normal objects.
    private List<T> removeTestDataIfMixed(InvokeEvent event, List<T> objects) {
        boolean hasNormal = false;
        boolean hasTest = false;
        // The first pass stops early once both kinds have been seen.
        for (T object : objects) {
            if (TestBagEnum.REDIRECT.equals(handler.getTestBag(object))) {
                hasTest = true;
            } else {
                hasNormal = true;
            }
            if (hasNormal && hasTest) {
                break;
            }
        }
        if (!hasNormal || !hasTest) {
            return null;
        }

        List<T> newObjects = new ArrayList<T>(objects.size());
        for (T object : objects) {
            // The second pass asks the handler for each element's tag again rather than reusing
            // the first pass.
            if (!TestBagEnum.REDIRECT.equals(handler.getTestBag(object))) {
                newObjects.add(object);
                continue;
            }

            handler.handleRemoveObject(event, object);
        }
        return newObjects;
    }
}
