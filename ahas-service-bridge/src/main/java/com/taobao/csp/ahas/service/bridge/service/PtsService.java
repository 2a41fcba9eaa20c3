package com.taobao.csp.ahas.service.bridge.service;

/**
 * A load-test (pts) service; these are started before the other services.
 */
public interface PtsService extends Service {
}
