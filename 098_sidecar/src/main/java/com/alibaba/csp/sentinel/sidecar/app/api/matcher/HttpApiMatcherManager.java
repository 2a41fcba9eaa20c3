/*
 * Holds the process-wide list of API matchers and the default resource name strategy, both updated
 * by HttpApiDefinitionManager's listener. loadApiDefinitions replaces the whole list. It clears
 * the list, then builds one matcher per definition and skips any whose construction throws, for
 * example on an invalid regex.
 */
package com.alibaba.csp.sentinel.sidecar.app.api.matcher;

import com.alibaba.csp.sentinel.sidecar.api.match.HttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpDefaultResourceNameStrategy;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpApiMatcherManager {
    private static final Logger logger = LoggerFactory.getLogger(HttpApiMatcherManager.class);
    /**
     * Copy-on-write, so request threads can iterate the list while a reload changes entries,
     * without locking.
     */
    private static final CopyOnWriteArrayList<HttpApiMatcher> API_MATCHER_LIST = new CopyOnWriteArrayList<>();
    /**
     * Null until it is first set.
     */
    private static HttpDefaultResourceNameStrategy defaultResourceNameStrategy;

    /**
     * Returns the live list itself, so callers see later reloads.
     */
    public static CopyOnWriteArrayList<HttpApiMatcher> getApiMatcherList() {
        return API_MATCHER_LIST;
    }

    public static HttpDefaultResourceNameStrategy getDefaultResourceNameStrategy() {
        return defaultResourceNameStrategy;
    }

    public static void setDefaultResourceNameStrategy(HttpDefaultResourceNameStrategy strategy) {
        defaultResourceNameStrategy = strategy;
    }

    public static boolean isEmpty() {
        return API_MATCHER_LIST.isEmpty();
    }

    public static synchronized void loadApiDefinitions(ArrayList<HttpApiMatch> list) {
        API_MATCHER_LIST.clear();
        if (list == null || list.isEmpty()) {
            return;
        }
        for (HttpApiMatch item : list) {
            try {
                HttpApiMatcher matcher = new HttpApiMatcher(item);
                addApiDefinition(matcher);
            } catch (Exception e) {
                logger.warn("api matcher is not invalid, Exception: {}", e.toString());
            }
        }
    }

    static void addApiDefinition(HttpApiMatcher item) {
        API_MATCHER_LIST.add(item);
    }

    private HttpApiMatcherManager() {
    }

}
