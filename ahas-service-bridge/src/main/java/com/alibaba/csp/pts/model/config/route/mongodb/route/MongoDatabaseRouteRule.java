package com.alibaba.csp.pts.model.config.route.mongodb.route;

/**
 * Load-test MongoDB commands go to a shadow database.
 */
public class MongoDatabaseRouteRule {

    private String database;

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }
}
