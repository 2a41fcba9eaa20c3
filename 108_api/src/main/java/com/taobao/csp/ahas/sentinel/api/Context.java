package com.taobao.csp.ahas.sentinel.api;

/**
 * The invocation context that {@link ContextUtil#enter(String, String)} enters for the current thread.
 */
public interface Context {
    Entry getCurEntry();
}
