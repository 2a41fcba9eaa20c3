package com.taobao.csp.ahas.sentinel.api;

/**
 * ContextUtil.enter always returns null, so no instance comes from there.
 */
public interface Context {
    Entry getCurEntry();
}
