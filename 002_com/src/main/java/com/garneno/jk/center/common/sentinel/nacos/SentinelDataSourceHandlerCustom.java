/*
 * Extends the Sentinel data source handler so that, when the bound Sentinel properties hold no
 * data source map, the map passed to the constructor is installed after the parent constructor
 * runs.
 */
package com.garneno.jk.center.common.sentinel.nacos;

import com.alibaba.cloud.sentinel.SentinelProperties;
import com.alibaba.cloud.sentinel.custom.SentinelDataSourceHandler;
import com.alibaba.cloud.sentinel.datasource.config.DataSourcePropertiesConfiguration;

import java.util.Map;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.CollectionUtils;

public class SentinelDataSourceHandlerCustom extends SentinelDataSourceHandler {
	public SentinelDataSourceHandlerCustom(DefaultListableBeanFactory beanFactory, SentinelProperties sentinelProperties,
	                                       Map<String, DataSourcePropertiesConfiguration> datasource, Environment env, ConfigurableApplicationContext applicationContext
	) {
		super(beanFactory, sentinelProperties, env);
		// 赋值 datasource
		if (CollectionUtils.isEmpty(sentinelProperties.getDatasource())) {
			// Only fills in when the properties map is null or empty; a configured map is kept as
			// is, so the injected map acts as a fallback.
			sentinelProperties.setDatasource(datasource);
			// Prints whether the injected map is itself empty, since an empty injected map still
			// leaves the properties with no data sources.
			System.out.println("===========sentinelProperties.setDatasource  datasource isEmpty : ==================" + CollectionUtils.isEmpty(datasource));
		}
	}
}
