package com.alibaba.csp.sentinel.adapter.gateway.zuul.fallback;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.netflix.zuul.context.RequestContext;

/**
 * Writes the response of a request blocked by a gateway rule.
 */
public interface ZuulBlockHandler {

    void doHandle(RequestContext requestContext, String gatewayRuleName, BlockException ex);
}
