package com.alibaba.csp.sentinel.sidecar.api.match;

import java.util.ArrayList;

import lombok.Data;

/**
 * Matches of an app
 */
@Data
public class AppHttpApiMatch {

    /**
     * Http API matches of current app
     */
    private final ArrayList<HttpApiMatch> apiList;
    /**
     * Default resource name generation strategy
     */
    private HttpDefaultResourceNameStrategy defaultResourceNameStrategy;

    /**
     * No default resource name strategy is set here; a null list still becomes an empty one.
     */
    public AppHttpApiMatch(ArrayList<HttpApiMatch> apiList) {
        this(apiList, null);
    }

    public AppHttpApiMatch(ArrayList<HttpApiMatch> apiList, HttpDefaultResourceNameStrategy defaultResourceNameStrategy) {
        // A null list is replaced by an empty one, so apiList is never null after construction.
        this.apiList = apiList != null ? apiList : new ArrayList<>();
        this.defaultResourceNameStrategy = defaultResourceNameStrategy;
    }
}
