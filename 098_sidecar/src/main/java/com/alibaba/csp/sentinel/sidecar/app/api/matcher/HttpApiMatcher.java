/*
 * Tests one HTTP request against a single API definition. The constructor fills in empty host and
 * path matches when they are absent and precompiles regexes for non-empty patterns. test then
 * checks the host rule and the path rule separately by their types and reports a match only when
 * both pass.
 */
package com.alibaba.csp.sentinel.sidecar.app.api.matcher;

import com.alibaba.csp.sentinel.sidecar.api.match.HostMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpUrlPathMatch;
import com.alibaba.csp.sentinel.sidecar.app.ctx.HttpRequestContext;
import com.alibaba.csp.sentinel.sidecar.app.matcher.AppHttpApiMatcher;
import com.alibaba.csp.sentinel.util.StringUtil;

import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

public class HttpApiMatcher {
    private HttpApiMatch httpApiMatch;
    private final HostMatch hostMatch;
    private final HttpUrlPathMatch pathMatch;

    public HttpApiMatcher(HttpApiMatch item) {
        this.httpApiMatch = item;
        // A definition without a host or path match matches any host or path.
        this.hostMatch = ObjectUtils.defaultIfNull(item.getHostMatch(), new HostMatch());
        this.pathMatch = ObjectUtils.defaultIfNull(item.getPathMatch(), new HttpUrlPathMatch());
        // A bad regex throws PatternSyntaxException here; HttpApiMatcherManager catches it and
        // skips this definition.
        if (hostMatch.getPattern() != null && !hostMatch.getPattern().isEmpty()) {
            patternHost = hostMatch.getPattern();
            regexHost = Pattern.compile(patternHost);
        }
        if (pathMatch.getPattern() != null && !pathMatch.getPattern().isEmpty()) {
            patternPath = pathMatch.getPattern();
            regexPath = Pattern.compile(patternPath);
        }
    }

    /**
     * These initializers run before the constructor body, so the patterns and regexes that the
     * body sets are not overwritten; with no pattern they stay empty and null.
     */
    private String patternHost = "";
    private String patternPath = "";
    private Pattern regexHost = null;
    private Pattern regexPath = null;


    public HttpApiMatch getHttpApiMatch() {
        return httpApiMatch;
    }

    public boolean test(HttpRequestContext context) {
        boolean isHostMatch = false, isPathMatch = false;

        boolean isHostPatternBlank = StringUtil.isBlank(patternHost);
        boolean isPathPatternBlank = StringUtil.isBlank(patternPath);

        // A missing type counts as Any, so a definition with no host match accepts every host.
        HostMatch.Type hostMatchType = ObjectUtils.defaultIfNull(hostMatch.getType(),
                HostMatch.Type.Any);
        switch (hostMatchType) {
            case Any:
                isHostMatch = true;
                break;
            case Regex:
                isHostMatch = !isHostPatternBlank && AppHttpApiMatcher.regexMatch(regexHost, context.getHost());
                break;
            case Suffix:
                isHostMatch = !isHostPatternBlank && context.getHost().endsWith(patternHost);
                break;
            // Any other host type compares for exact equality; with a blank pattern, every type
            // except Any fails.
            default:
                isHostMatch = !isHostPatternBlank && context.getHost().equals(patternHost);
                break;
        }

        // Only an explicit TRUE selects the client request path; null or false uses the context
        // path.
        String matchPath = Boolean.TRUE.equals(pathMatch.getUseClientRequestPath()) ?
                context.getClientRequestPath() : context.getPath();

        HttpUrlPathMatch.Type pathMatchType = ObjectUtils.defaultIfNull(pathMatch
                .getType(), HttpUrlPathMatch.Type.Any);
        // Example: type Prefix with pattern /api matches path /api/users but not /v1/api; any
        // other type than the four listed leaves the path unmatched.
        switch (pathMatchType) {
            case Any:
                isPathMatch = true;
                break;
            case Regex:
                isPathMatch = !isPathPatternBlank && AppHttpApiMatcher.regexMatch(regexPath, matchPath);
                break;
            case Prefix:
                isPathMatch = !isPathPatternBlank && matchPath.startsWith(patternPath);
                break;
            case Exact:
                isPathMatch = !isPathPatternBlank && matchPath.equals(patternPath);
                break;
            default:
                break;
        }

        return isHostMatch && isPathMatch;
    }

}
