package com.alibaba.csp.sentinel.adapter.spring.webmvc.callback;

import com.alibaba.csp.sentinel.slots.block.BlockException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callback for a request rejected by a Sentinel rule; it writes the response itself, given the
 * request, the matched path template and the block exception. It has the name of the open-source
 * adapter's callback, whose interceptor calls the 3-argument form: that form hands over to the
 * 4-argument one without a path template.
 */
public interface BlockExceptionHandler {

    void handle(HttpServletRequest request, HttpServletResponse response, String pathTemplate,
                BlockException ex) throws Exception;

    default void handle(HttpServletRequest request, HttpServletResponse response, BlockException ex) throws Exception {
        handle(request, response, null, ex);
    }
}
