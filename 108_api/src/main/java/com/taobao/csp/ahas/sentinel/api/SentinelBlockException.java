package com.taobao.csp.ahas.sentinel.api;

/**
 * Thrown into the application when an agent plugin's Sentinel entry, or one of {@link SphU}, is blocked.
 * Plugins keep one instance and throw it on every block, so it carries no stack trace of its own: its
 * only frame names the class that raised it.
 */
public class SentinelBlockException extends BlockException {

    public SentinelBlockException(String message, Class<?> source) {
        super(message);
        setStackTrace(new StackTraceElement[] {new StackTraceElement(source.getName(), "blocked", null, -1)});
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
