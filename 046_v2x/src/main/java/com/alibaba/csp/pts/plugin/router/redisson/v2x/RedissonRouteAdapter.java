/*
 * Reads a String value out of the connection manager of a Redisson command service; the route
 * handler uses it as the Redis URI for looking up check and route rules.
 */
package com.alibaba.csp.pts.plugin.router.redisson.v2x;

import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;

import org.redisson.command.CommandAsyncService;
import org.redisson.connection.ConnectionManager;

public class RedissonRouteAdapter {

	public static String getRpcEndpoint(CommandAsyncService bean) {
		ConnectionManager target = bean.getConnectionManager();
		return PTSFieldAccessor.getFieldValue(target, String.class);
	}
}
