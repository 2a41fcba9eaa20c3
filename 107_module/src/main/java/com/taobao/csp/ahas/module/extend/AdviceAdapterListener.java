package com.taobao.csp.ahas.module.extend;

import pts.shade.com.alibaba.jvm.sandbox.api.ProcessControlException;
import pts.shade.com.alibaba.jvm.sandbox.api.event.BeforeEvent;
import pts.shade.com.alibaba.jvm.sandbox.api.event.Event;
import pts.shade.com.alibaba.jvm.sandbox.api.event.InvokeEvent;
import pts.shade.com.alibaba.jvm.sandbox.api.event.ReturnEvent;
import pts.shade.com.alibaba.jvm.sandbox.api.event.ThrowsEvent;
import pts.shade.com.alibaba.jvm.sandbox.api.listener.EventListener;

/**
 * Turns the sandbox's BEFORE/RETURN/THROWS events into {@link Advice}s for an {@link AdviceListener}:
 * a BEFORE event opens an advice on the thread's {@link OpStack}, the RETURN or THROWS event with the
 * same invoke id closes it. When the listener stops the method in its before (a
 * {@link ProcessControlException}), the advice is closed there: the listener has run its own
 * after-callbacks.
 */
public class AdviceAdapterListener implements EventListener {

    private final AdviceListener adviceListener;

    private final ThreadLocal<OpStack> opStackRef = new ThreadLocal<OpStack>() {
        @Override
        protected OpStack initialValue() {
            return new OpStack();
        }
    };

    public AdviceAdapterListener(AdviceListener adviceListener) {
        this.adviceListener = adviceListener;
    }

    @Override
    public void onEvent(Event event) throws Throwable {
        OpStack opStack = opStackRef.get();
        switch (event.type) {
            case BEFORE: {
                BeforeEvent before = (BeforeEvent) event;
                Advice advice = new Advice(before.processId, before.invokeId, before.javaClassLoader,
                    before.javaClassName.replace('/', '.'), before.javaMethodName, before.javaMethodDesc,
                    before.target, before.argumentArray);
                opStack.pushForBegin(advice);
                try {
                    adviceListener.before(advice);
                } catch (ProcessControlException e) {
                    opStack.popByExpectInvokeId(advice.getInvokeId());
                    throw e;
                }
                break;
            }
            case RETURN: {
                ReturnEvent returnEvent = (ReturnEvent) event;
                WrapAdvice wrapAdvice = opStack.popByExpectInvokeId(returnEvent.invokeId);
                if (wrapAdvice != null) {
                    adviceListener.afterReturning(wrapAdvice.getAdvice().applyReturn(returnEvent.object));
                }
                break;
            }
            case THROWS: {
                ThrowsEvent throwsEvent = (ThrowsEvent) event;
                WrapAdvice wrapAdvice = opStack.popByExpectInvokeId(throwsEvent.invokeId);
                if (wrapAdvice != null) {
                    adviceListener.afterThrowing(wrapAdvice.getAdvice().applyThrows(throwsEvent.throwable));
                }
                break;
            }
            case IMMEDIATELY_RETURN:
            case IMMEDIATELY_THROWS:
                // the method was stopped by the listener's before, which closed the advice already
                opStack.popByExpectInvokeId(((InvokeEvent) event).invokeId);
                break;
            default:
                break;
        }
    }
}
