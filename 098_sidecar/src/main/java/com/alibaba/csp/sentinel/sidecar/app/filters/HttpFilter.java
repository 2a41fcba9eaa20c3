package com.alibaba.csp.sentinel.sidecar.app.filters;

import com.alibaba.csp.sentinel.Constants;
import com.alibaba.csp.sentinel.CtSph;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpApiResourceNameGenerator;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpDefaultResourceNameStrategy;
import com.alibaba.csp.sentinel.sidecar.app.api.matcher.HttpApiMatcher;
import com.alibaba.csp.sentinel.sidecar.app.api.matcher.HttpApiMatcherManager;
import com.alibaba.csp.sentinel.sidecar.app.ctx.HttpRequestContext;
import com.alibaba.csp.sentinel.sidecar.app.matcher.AppHttpApiMatcher;
import com.alibaba.csp.sentinel.sidecar.client.SentinelHttpRequest;
import com.alibaba.csp.sentinel.slots.clusterbuilder.ClusterBuilderSlot;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http request filter
 *
 * @Description HTTP Request filter for match list or default resourceName
 */
public class HttpFilter implements AppHttpApiMatcher {

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(HttpFilter.class);

    /**
     * Eagerly created single instance that every caller shares.
     */
    private static HttpFilter instance = new HttpFilter();

    public static HttpFilter getInstance() {
        return instance;
    }

    /**
     * sentinel resources limit: past it Sentinel creates no slot chain for a new resource
     */
    public static final int ResourceMaxLimit = Constants.MAX_SLOT_CHAIN_SIZE;

    /**
     * For sentinel resource cleaner
     **/
    public static final String Overflow_Resource_Name = "INTERNAL:API-COUNT-OVERFLOW";

    /**
     * test sentinel defined ResourcesName is contain in CtEntry
     */
    @Override
    public String getResourceName(SentinelHttpRequest request) {

        // An unset client path falls back to the request path, so matching always has a value to
        // compare.
        if (request.getClientRequestPath()==null) {
            request.setClientRequestPath(request.getPath());
        }
        /**
         * Matching the corresponding Resource Name according to the context
         */
        String resourceName = pickMatchingApiDefinitions(new HttpRequestContext(request.getHost(),
                request.getPath(),request.getClientRequestPath()));

        /**
         * Exceeding the resource limit, return INTERNAL:API-COUNT-OVERFLOW
         **/
        if (CtSph.entrySize() >= ResourceMaxLimit) {
            // Once the global entry count reaches ResourceMaxLimit, only names that already exist
            // keep their own resource. Any new name collapses into Overflow_Resource_Name, so the
            // count cannot grow further. For example, an unseen "/a" becomes
            // INTERNAL:API-COUNT-OVERFLOW.
            if (ClusterBuilderSlot.getClusterNode(resourceName) != null) {
                return resourceName;
            }
            return Overflow_Resource_Name;
        }
        return resourceName;
    }
    /**
     * Matching the corresponding Resource Name according to the context
     *
     * @param context The context entity of the HTTP request context uses the host, path, and serverMappingPath to match apiRule
     * @return http api Match apiName or default Host And path
     */
    public String pickMatchingApiDefinitions(HttpRequestContext context) {

        // A null context or an empty host yields the empty string, not a default name.
        String resourceName = "";
        if (context == null || context.getHost().isEmpty()) {
            return resourceName;
        }

        CopyOnWriteArrayList<HttpApiMatcher> apiMatcherList = HttpApiMatcherManager.getApiMatcherList();
        if(logger.isDebugEnabled()){
            logger.debug("[pickMatchingApiDefinitions] match apiMatcherList: {}",apiMatcherList);
        }

        // The first matcher that accepts the context wins, so list order sets priority.
        for (HttpApiMatcher matcher : apiMatcherList) {
            if (matcher.test(context)) {
                HttpApiMatch api = matcher.getHttpApiMatch();
                // A null strategy is treated as ApiName.
                HttpApiResourceNameGenerator.Strategy strategy = (HttpApiResourceNameGenerator.Strategy)
                        ObjectUtils.defaultIfNull(api.getResourceNameGenerator().getStrategy(), HttpApiResourceNameGenerator.Strategy.ApiName);
                switch (strategy) {
                    case ApiName:
                        resourceName = matcher.getHttpApiMatch().getApiName();
                        break;
                    case HostPatternAndPathPattern:
                        // A missing host or path match contributes "". For example, host pattern
                        // "a.com" with path pattern "/x" gives "a.com/x".
                        String hostPattern = api.getHostMatch() != null ? api.getHostMatch().getPattern() : "";
                        String pathPattern = api.getPathMatch() != null ? api.getPathMatch().getPattern() : "";
                        resourceName = hostPattern + pathPattern;
                        break;
                    case Constant:
                        resourceName = api.getResourceNameGenerator().getPattern();
                        break;
                    // Any other strategy leaves the name as the empty string.
                    default:
                        break;
                }
                return resourceName;
            }
        }

        /**
         * Default HTTP rule
         **/
        resourceName = HttpApiMatcherManager.getDefaultResourceNameStrategy() == HttpDefaultResourceNameStrategy.UrlPath
                ? context.getPath(): context.getDefaultHost();
        if(logger.isDebugEnabled()){
            logger.debug("[pickMatchingApiDefinitions] match default api getDefaultResourceNameStrategy: {}",HttpApiMatcherManager.getDefaultResourceNameStrategy());

        }
        // Reached only when no matcher applied. The name is the path under UrlPath, otherwise the
        // default host.
        return resourceName;
    }

}
