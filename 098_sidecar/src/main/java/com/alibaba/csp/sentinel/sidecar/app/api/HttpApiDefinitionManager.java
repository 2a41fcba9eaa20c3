/*
 * Keeps the matcher list in HttpApiMatcherManager in step with whichever SentinelProperty
 * currently holds the app's HTTP API definitions. One listener is attached to one property at a
 * time, and register2Property moves it from the old property to the new one. On every load or
 * update, the listener drops disabled or unnamed APIs, rebuilds the matchers from the rest and
 * sets the default resource name strategy.
 */
package com.alibaba.csp.sentinel.sidecar.app.api;

import com.alibaba.csp.sentinel.property.DynamicSentinelProperty;
import com.alibaba.csp.sentinel.property.PropertyListener;
import com.alibaba.csp.sentinel.property.SentinelProperty;
import com.alibaba.csp.sentinel.sidecar.api.match.AppHttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpDefaultResourceNameStrategy;
import com.alibaba.csp.sentinel.sidecar.app.api.matcher.HttpApiMatcherManager;
import com.alibaba.csp.sentinel.util.AssertUtil;
import com.alibaba.csp.sentinel.util.StringUtil;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpApiDefinitionManager {

    private static final Logger logger = LoggerFactory.getLogger(HttpApiDefinitionManager.class);
    private static final HttpApiPropertyListener LISTENER = new HttpApiPropertyListener();
    /**
     * Starts with no APIs and the DefaultHost strategy, so a valid state exists before any data
     * source registers.
     */
    private static SentinelProperty<AppHttpApiMatch> currentProperty = new DynamicSentinelProperty<AppHttpApiMatch>(
            new AppHttpApiMatch(null, HttpDefaultResourceNameStrategy.DefaultHost));

    static {
        try {
            // Attaching the listener to a DynamicSentinelProperty fires configLoad with the
            // initial value, which clears the matchers and sets DefaultHost.
            currentProperty.addListener(LISTENER);
        } catch (Throwable ex) {
            logger.warn("[HttpApiDefinitionManager] Failed to initialize {}", ex.toString());
            ex.printStackTrace();
        }
    }

    public static void register2Property(SentinelProperty<AppHttpApiMatch> property) {
        AssertUtil.notNull(property, "property cannot be null");
        // Locking on LISTENER stops two registrations from interleaving the detach, attach and
        // swap steps.
        synchronized (LISTENER) {
            logger.info("[HttpApiDefinitionManager] Registering new property to http API definition manager");
            currentProperty.removeListener(LISTENER);
            // Adding the listener triggers configLoad with the new property's current value, so
            // the matchers reflect it at once; a null value there falls back to DefaultHost.
            property.addListener(LISTENER);
            currentProperty = property;
        }
    }

    private static final class HttpApiPropertyListener implements PropertyListener<AppHttpApiMatch> {

        @Override
        public void configUpdate(AppHttpApiMatch app) {
            // An update to null clears every matcher but leaves the current default strategy
            // unchanged.
            if (null == app) {
                applyApiUpdateInternal(null);
                return;
            }
            applyApiUpdateInternal(app.getApiList());
            HttpApiMatcherManager.setDefaultResourceNameStrategy(app.getDefaultResourceNameStrategy());
            logger.info("[HttpApiDefinitionManager] Api definition updated: {}", app);
        }

        @Override
        public void configLoad(AppHttpApiMatch app) {
            if (null == app) {
                logger.warn("[HttpApiDefinitionManager] Empty initial client assignment config");
                // A missing initial config falls back to the manager's own DefaultHost default.
                app = new AppHttpApiMatch(null, HttpDefaultResourceNameStrategy.DefaultHost);
            }
            applyApiUpdateInternal(app.getApiList());
            HttpApiMatcherManager.setDefaultResourceNameStrategy(app.getDefaultResourceNameStrategy());
            logger.info("[HttpApiDefinitionManager] Api definition loaded: {}", app);
        }

        private static synchronized void applyApiUpdateInternal(ArrayList<HttpApiMatch> list) {
            if (list == null || list.isEmpty()) {
                HttpApiMatcherManager.loadApiDefinitions(null);
                return;
            }
            ArrayList<HttpApiMatch> validList = new ArrayList<>();
            // Example: three entries, one disabled and one with a blank name, leave one valid API,
            // so one matcher is built.
            for (HttpApiMatch api : list) {
                if (isValidApi(api)) {
                    validList.add(api);
                }
            }
            HttpApiMatcherManager.loadApiDefinitions(validList);
        }
    }

    public static boolean isValidApi(HttpApiMatch api) {
        return api != null && api.getEnable() && StringUtil.isNotBlank(api.getApiName());
    }
}
