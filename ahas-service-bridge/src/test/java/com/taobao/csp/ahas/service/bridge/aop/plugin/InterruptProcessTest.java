/*
 * Checks that an enhancer whose before advice interrupts the call reports how the call must end. A
 * plain response becomes an immediate return carrying that response. A Throwable becomes an
 * immediate throw carrying the same instance. Each case wraps a handler that accepts every event
 * in a DefaultEnhancer, calls beforeAdvice directly and inspects the InterruptProcessException
 * that escapes.
 */
package com.taobao.csp.ahas.service.bridge.aop.plugin;

import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InterruptProcessTest {

    /**
     * Ends every call from before advice with the given response, as mock handlers do.
     */
    private static Enhancer interrupting(final Object response) {
        return new DefaultEnhancer(new EnhancerHandler() {
            @Override
            public boolean accept(InvokeEvent event) {
                return true;
            }

            @Override
            public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {
                // The Throwable check comes first, and the assertions below rely on
                // throwThrowsImmediately not returning; otherwise control would reach the
                // return-immediately line.
                if (response instanceof Throwable) {
                    InterruptProcessException.throwThrowsImmediately((Throwable) response);
                }
                // A null response also ends up here, since instanceof is false for null.
                InterruptProcessException.throwReturnImmediately(response);
            }

            @Override
            public void afterAdvice(InvokeEvent event, Object returnValue) {
            }

            @Override
            public void throwAdvice(InvokeEvent event, Throwable throwable) {
            }
        });
    }

    @Test
    void returnOrThrowImmediately() {
        // One event serves both cases, because the handler never reads it.
        final InvokeEvent event = new InvokeEvent();
        InterruptProcessException returned = assertThrows(InterruptProcessException.class,
            () -> interrupting("mocked").beforeAdvice(event));
        assertEquals(InterruptProcessException.State.RETURN_IMMEDIATELY, returned.getState());
        assertEquals("mocked", returned.getResponse());

        IllegalStateException failure = new IllegalStateException("blocked");
        InterruptProcessException thrown = assertThrows(InterruptProcessException.class,
            () -> interrupting(failure).beforeAdvice(event));
        assertEquals(InterruptProcessException.State.THROWS_IMMEDIATELY, thrown.getState());
        // assertSame, not assertEquals: the carried response must be the very exception passed in.
        assertSame(failure, thrown.getResponse());
    }
}
