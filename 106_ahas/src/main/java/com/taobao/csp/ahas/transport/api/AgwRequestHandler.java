package com.taobao.csp.ahas.transport.api;

/**
 * Answers a command that the gateway sends to the agent, registered under a handler name.
 *
 * @param <R> the answer; a String goes back as is, anything else as JSON
 */
public interface AgwRequestHandler<R> {

    /**
     * @param request the command's parameters
     * @return the answer; an exception is sent back as a failure with its message
     */
    R handle(Request request) throws Exception;
}
