package com.alibaba.csp.sentinel.auto.gateway.nacos;

import com.alibaba.cloud.sentinel.datasource.config.DataSourcePropertiesConfiguration;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Gateway rule data sources bound from "spring.cloud.sentinel.ext.gateway.datasource", in the same
 * form as "spring.cloud.sentinel.datasource"; they are used when the latter declares none.
 */
@Configuration
@ConfigurationProperties(prefix = "spring.cloud.sentinel.ext.gateway")
public class SentinelNacosExtDataSourceGwProperties {

    private Map<String, DataSourcePropertiesConfiguration> datasource = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Map<String, DataSourcePropertiesConfiguration> getDatasource() {
        return datasource;
    }

    public void setDatasource(Map<String, DataSourcePropertiesConfiguration> datasource) {
        this.datasource = datasource;
    }
}
