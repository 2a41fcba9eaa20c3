package com.alibaba.csp.sentinel.sidecar.api.match;

import java.util.ArrayList;
import java.util.Collections;

public interface AppHttpApiMatchUtils {

    String AppHttpApiDataIdPrefix = "app-http-api-match-";

    /**
     * Generate data id
     *
     * @param userId userId
     * @param namespace app namespace
     * @param appName app name
     * @return data id
     */
    static String getAppHttpApiMatchDataId(String userId, String namespace, String appName) {
        // Example: userId "u1", namespace "ns", appName "shop" give
        // "app-http-api-match-u1-ns-shop".
        return AppHttpApiDataIdPrefix + userId + "-" + namespace + "-" + appName;
    }

    /**
     * Sort api list by the natural ordering of HttpApiMatch
     *
     * @param apiList apiList
     */
    static void sort(final ArrayList<HttpApiMatch> apiList) {
        // Sorts in place, so the caller's list is reordered; HttpApiMatch must implement
        // Comparable.
        Collections.sort(apiList); // 这里直接调用 HttpApiMatch 的 compareTo 方法
    }
}
