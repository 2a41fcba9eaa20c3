/*
 * Writes the Zuul response for a request that a gateway rule has rejected. If a fallback behavior
 * is configured for the rule and exception, the handler either redirects or sets the status, body
 * and content type from that configuration. Without one, it writes a BlockResponse body with
 * status 429, marked as application/json in UTF-8.
 */
package com.alibaba.csp.sentinel.adapter.gateway.zuul.fallback;

import com.alibaba.csp.sentinel.log.RecordLog;
import com.alibaba.csp.sentinel.setting.fallback.BlockFallbackConfig;
import com.alibaba.csp.sentinel.setting.fallback.BlockFallbackUtils;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import java.util.Objects;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.netflix.zuul.context.RequestContext;

import javax.servlet.http.HttpServletResponse;

public class DefaultZuulBlockHandler implements ZuulBlockHandler {

    @Override
    public void doHandle(RequestContext requestContext, String gatewayRuleName, BlockException ex) {
        // A null context or an empty rule name returns early and leaves the response untouched.
        if (requestContext == null || StringUtil.isEmpty(gatewayRuleName)) {
            return;
        }
        BlockFallbackConfig.WebBlockFallbackBehavior behavior = BlockFallbackUtils.getFallbackBehavior(gatewayRuleName, ex);
        if (behavior != null) {
            handleBlockWith(requestContext, behavior);
        } else {
            writeDefaultBlockPage(requestContext, gatewayRuleName, ex);
        }
    }

    private void handleBlockWith(RequestContext ctx, BlockFallbackConfig.WebBlockFallbackBehavior behavior) {
        // Fallback mode 1 means redirect
        if (Objects.equals(behavior.getWebFallbackMode(), Integer.valueOf(1))) {
            try {
                // A failed redirect is only logged, and the method then returns without setting a
                // status or body.
                ctx.getResponse().sendRedirect(behavior.getWebRedirectUrl());
            } catch (Exception e) {
                RecordLog.warn("DefaultZuulBlockHandler sendRedirect failed", e);
            }
            return ;
        }
        // A null or non-positive configured code keeps 429, so 0 yields 429 while 503 yields 503.
        int status = 429;
        if (behavior.getWebRespStatusCode() != null && behavior.getWebRespStatusCode() > 0) {
            status = behavior.getWebRespStatusCode();
        }
        Integer contentType = behavior.getWebRespContentType();
        // Content type 1 means JSON
        if (contentType != null && contentType.intValue() == 1) {
            setContentTypeToJson(ctx.getResponse());
        }
        ctx.setResponseStatusCode(status);
        ctx.setResponseBody(behavior.getWebRespMessage());
        setCharsetToUtf8(ctx.getResponse());
    }

    private static void setContentTypeToJson(HttpServletResponse response) {
        response.setContentType("application/json");
    }

    private static void setCharsetToUtf8(HttpServletResponse response) {
        response.setCharacterEncoding("utf-8");
    }

    private void writeDefaultBlockPage(RequestContext ctx, String gatewayRuleName, BlockException ex) {
        // For a FlowException on rule "api", the message is "Blocked by Sentinel: FlowException"
        // and the rule name is carried alongside it.
        BlockResponse blockResponse = new BlockResponse(429, "Blocked by Sentinel: " + ex.getClass().getSimpleName(), gatewayRuleName);
        ctx.setResponseBody(blockResponse.toString());
        ctx.setResponseStatusCode(blockResponse.getCode());
        setContentTypeToJson(ctx.getResponse());
        setCharsetToUtf8(ctx.getResponse());
    }
}
