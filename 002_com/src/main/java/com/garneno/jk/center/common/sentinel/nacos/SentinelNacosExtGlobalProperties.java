/*
 * Holds global Sentinel extension settings bound from properties under the prefix
 * spring.cloud.sentinel.ext.global and exposed as a Spring configuration bean. Block and fallback
 * each get a body plus a handler class and method name, and force is a flag. The getters and
 * setters only read and write the fields.
 */
package com.garneno.jk.center.common.sentinel.nacos;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "spring.cloud.sentinel.ext.global")
public class SentinelNacosExtGlobalProperties {

	// 是否强制生效
	private boolean force = false;

	// block 时推送数据
	private String blockBody = "";

	// fallback 时推送数据
	private String fallbackBody = "";

	// block 时指定全局异常处理类
	private String blockClass = "";

	// block 时指定全局异常处理方法
	private String blockHandler = "";

	// fallback 时指定全局异常处理类
	private String fallbackClass = "";

	// fallback 时指定全局异常处理方法
	private String fallback = "";

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public String getBlockBody() {
		return blockBody;
	}

	public void setBlockBody(String blockBody) {
		this.blockBody = blockBody;
	}

	public String getFallbackBody() {
		return fallbackBody;
	}

	public void setFallbackBody(String fallbackBody) {
		this.fallbackBody = fallbackBody;
	}

	public String getBlockClass() {
		return blockClass;
	}

	public void setBlockClass(String blockClass) {
		this.blockClass = blockClass;
	}

	public String getBlockHandler() {
		return blockHandler;
	}

	public void setBlockHandler(String blockHandler) {
		this.blockHandler = blockHandler;
	}

	public String getFallbackClass() {
		return fallbackClass;
	}

	public void setFallbackClass(String fallbackClass) {
		this.fallbackClass = fallbackClass;
	}

	public String getFallback() {
		return fallback;
	}

	public void setFallback(String fallback) {
		this.fallback = fallback;
	}
}
