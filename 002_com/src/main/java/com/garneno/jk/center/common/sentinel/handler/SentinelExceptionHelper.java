/*
 * Turns a Sentinel BlockException into a code and readable message by matching its concrete type
 * to a BlockExceptionTypeEnum constant, with OtherException for any type not listed.
 * formatGlobalBlock adds the request URI and returns the code as well, while formatBlock returns
 * only the message. formatDefaultFallback routes block exceptions to formatBlock and formats any
 * other throwable by its message.
 */
package com.garneno.jk.center.common.sentinel.handler;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.block.flow.param.ParamFlowException;
import com.alibaba.csp.sentinel.slots.system.SystemBlockException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SentinelExceptionHelper {
    private static final String GLOBAL_BLOCK_MSG_FORMAT = "[%s]触发sentinel的GlobalBlock[%s]-[%s]";
    private static final String BLOCK_MSG_FORMAT = "触发sentinel的[%s]-[%s]";
    private static final String DEFAULT_FALLBACK_MSG_FORMAT = "触发sentinel的DefaultFallback[%s]";

    public static BlockExceptionInfo formatGlobalBlock(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, BlockException e) throws Exception {
        String uri = httpServletRequest.getRequestURI();
        BlockExceptionTypeEnum typeEnum = null;
        if (e instanceof FlowException) {
            typeEnum = BlockExceptionTypeEnum.FlowException;
        } else if (e instanceof DegradeException) {
            typeEnum = BlockExceptionTypeEnum.DegradeException;
        } else if (e instanceof ParamFlowException) {
            typeEnum = BlockExceptionTypeEnum.ParamFlowException;
        } else if (e instanceof AuthorityException) {
            typeEnum = BlockExceptionTypeEnum.AuthorityException;
        } else if (e instanceof SystemBlockException) {
            typeEnum = BlockExceptionTypeEnum.SystemBlockException;
        } else {
            typeEnum = BlockExceptionTypeEnum.OtherException;
        }
        // Example: a FlowException on /orders gives typeId -8001 and a message with /orders,
        // FlowException and that constant's label filled into GLOBAL_BLOCK_MSG_FORMAT.
        return new BlockExceptionInfo(typeEnum.typeId(), String.format(GLOBAL_BLOCK_MSG_FORMAT, uri, typeEnum.name(), typeEnum.typeName()));
    }


    public static String formatBlock(BlockException e) {
        BlockExceptionTypeEnum typeEnum = null;
        if (e instanceof FlowException) {
            typeEnum = BlockExceptionTypeEnum.FlowException;
        } else if (e instanceof DegradeException) {
            typeEnum = BlockExceptionTypeEnum.DegradeException;
        } else if (e instanceof ParamFlowException) {
            typeEnum = BlockExceptionTypeEnum.ParamFlowException;
        } else if (e instanceof AuthorityException) {
            typeEnum = BlockExceptionTypeEnum.AuthorityException;
        } else if (e instanceof SystemBlockException) {
            typeEnum = BlockExceptionTypeEnum.SystemBlockException;
        } else {
            typeEnum = BlockExceptionTypeEnum.OtherException;
        }
        // Same mapping as formatGlobalBlock but with no URI or code: a DegradeException, for
        // instance, yields the DegradeException name and its label in BLOCK_MSG_FORMAT.
        return String.format(BLOCK_MSG_FORMAT, typeEnum.name(), typeEnum.typeName());
    }

    public static String formatDefaultFallback(Throwable e) {
        if (e instanceof BlockException) {
            return formatBlock((BlockException) e);
        }
        // e must not be null; a throwable with no message is formatted as "null" by String.format.
        return String.format(DEFAULT_FALLBACK_MSG_FORMAT, e.getMessage());
    }

}
