package com.taobao.csp.switchcenter.core;

/**
 * Run after a switch got a new value (see {@link com.taobao.csp.switchcenter.annotation.Callback}).
 */
public interface SwitchCallback {

    Object excute(String nameSpace, String name, String value);
}
