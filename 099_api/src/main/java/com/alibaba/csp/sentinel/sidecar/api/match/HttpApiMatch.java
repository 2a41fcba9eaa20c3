package com.alibaba.csp.sentinel.sidecar.api.match;

import lombok.Data;

/**
 * Http API definition: requests whose host and URL path both match are named by the resource name
 * generator
 */
@Data
public class HttpApiMatch implements Comparable<HttpApiMatch> {

    /**
     * Definition id
     */
    private Long id;
    /**
     * API name
     */
    private String apiName;
    /**
     * Disabled definitions are not matched
     */
    private Boolean enable = Boolean.TRUE;
    /**
     * Match for host
     */
    private HostMatch hostMatch;
    /**
     * Match for URL path
     */
    private HttpUrlPathMatch pathMatch;
    /**
     * Resource name generator; without one the API name is the resource name
     */
    private HttpApiResourceNameGenerator resourceNameGenerator = new HttpApiResourceNameGenerator();

    /**
     * Orders by host match, then by path match, so the more specific definitions come first; a
     * missing match ranks last.
     */
    @Override
    public int compareTo(HttpApiMatch o) {
        int result = compare(hostMatch, o.hostMatch);
        return result != 0 ? result : compare(pathMatch, o.pathMatch);
    }

    private static <T extends Comparable<T>> int compare(T a, T b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        return a.compareTo(b);
    }
}
