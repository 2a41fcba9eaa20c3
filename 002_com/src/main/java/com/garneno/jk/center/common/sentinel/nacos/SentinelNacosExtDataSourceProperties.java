package com.garneno.jk.center.common.sentinel.nacos;

import com.alibaba.cloud.sentinel.datasource.config.DataSourcePropertiesConfiguration;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Rule data sources bound from "spring.cloud.sentinel.ext.datasource", in the same form as
 * "spring.cloud.sentinel.datasource"; they are used when the latter declares none.
 */
@Configuration
@ConfigurationProperties(prefix = "spring.cloud.sentinel.ext")
public class SentinelNacosExtDataSourceProperties {

	private Map<String, DataSourcePropertiesConfiguration> datasource = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Map<String, DataSourcePropertiesConfiguration> getDatasource() {
		return datasource;
	}

	public void setDatasource(Map<String, DataSourcePropertiesConfiguration> datasource) {
		this.datasource = datasource;
	}
}
