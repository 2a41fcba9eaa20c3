package com.alibaba.csp.pts.model.config.route.elasticsearch.route;

import java.util.HashSet;
import java.util.Set;

/**
 * Load-test Elasticsearch requests go to shadow indexes.
 */
public class EsDatabaseRouteRule {

    /**
     * Shadow index name with %s for the index, e.g. "pt_%s".
     */
    private String indexFormat;

    /**
     * Indexes that are never shadowed; never null.
     */
    private Set<String> excludeIndexes = new HashSet<String>();

    public String getIndexFormat() {
        return indexFormat;
    }

    public void setIndexFormat(String indexFormat) {
        this.indexFormat = indexFormat;
    }

    public Set<String> getExcludeIndexes() {
        return excludeIndexes;
    }

    public void setExcludeIndexes(Set<String> excludeIndexes) {
        this.excludeIndexes = excludeIndexes == null ? new HashSet<String>() : excludeIndexes;
    }
}
