/*
 * Tracks the advices of nested intercepted calls as a last-in, first-out stack. An advice is
 * wrapped and pushed when its call begins. popByExpectInvokeId and peekByExpectInvokeId remove or
 * return the top entry only when its invoke id equals the expected one, and return null otherwise
 * or when the stack is empty. They never search below the top.
 */
package com.taobao.csp.ahas.module.extend;

import java.util.Stack;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class OpStack {

    private static Logger LOGGER = LoggerFactory.getLogger(OpStack.class);

    /**
     * java.util.Stack extends Vector, so each single operation is synchronized, but a check
     * followed by a pop is not atomic.
     */
    private final Stack<WrapAdvice> adviceStack = new Stack<WrapAdvice>();

    boolean isEmpty() {
        return adviceStack.isEmpty();
    }

    /**
     * Unlike the other accessors, this throws EmptyStackException on an empty stack instead of
     * returning null.
     */
    public WrapAdvice peek() {
        return adviceStack.peek();
    }

    public void pushForBegin(final Advice advice) {
        adviceStack.push(new WrapAdvice(advice));
    }

    public WrapAdvice pop() {
        if (adviceStack.isEmpty()) {
            return null;
        }

        return adviceStack.pop();
    }

    public WrapAdvice popByExpectInvokeId(int expectInvokeId) {
        if (adviceStack.isEmpty()) {
            return null;
        }

        WrapAdvice wrapAdvice = adviceStack.peek();
        // An entry deeper in the stack with the expected id is not looked at, and the stack is
        // left unchanged.
        if (wrapAdvice.getAdvice().getInvokeId() != expectInvokeId) {
            return null;
        }

        return adviceStack.pop();
    }


    public WrapAdvice peekByExpectInvokeId(int expectInvokeId) {
        if (adviceStack.isEmpty()) {
            return null;
        }

        WrapAdvice wrapAdvice = adviceStack.peek();
        if (wrapAdvice.getAdvice().getInvokeId() != expectInvokeId) {
            return null;
        }

        return adviceStack.peek();
    }


}
