package com.alibaba.csp.sentinel.adapter.spring.webmvc.callback;

import com.alibaba.csp.sentinel.slots.block.BlockException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callback for a request rejected by a Sentinel rule; it writes the response itself, given the
 * request, the matched path template and the block exception.
 */
public interface BlockExceptionHandler {

    void handle(HttpServletRequest request, HttpServletResponse response, String pathTemplate,
                BlockException ex) throws Exception;
}
