/*
 * Checks EnhancerBarrier, which lets only the outermost enhanced call on a thread enter and exit.
 * Calls nested inside it on the same thread are refused in both directions. Other threads are
 * tracked separately, and after the outer call exits the thread can enter again.
 */
package com.taobao.csp.ahas.service.bridge.aop.plugin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnhancerBarrierTest {

    @Test
    void onlyTheOutermostCallPerThreadPasses() throws Exception {
        final EnhancerBarrier barrier = new EnhancerBarrier();
        Thread thread = Thread.currentThread();

        // Nothing is active on this thread yet, so the first call enters.
        assertTrue(barrier.tryEnter(thread, "1:1"));
        // A call nested in the first one, e.g. an overload calling another, neither enters nor exits.
        assertFalse(barrier.tryEnter(thread, "2:1"));
        assertFalse(barrier.tryExit(thread, "2:1"));

        final AtomicBoolean otherThreadEntered = new AtomicBoolean();
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                // The barrier for another thread is independent, so this entry succeeds while the
                // first one is still open.
                otherThreadEntered.set(barrier.tryEnter(Thread.currentThread(), "3:3"));
            }
        });
        other.start();
        other.join();
        assertTrue(otherThreadEntered.get());

        // The outer call's exit succeeds, and a second exit with the same key is refused because
        // nothing is open any more.
        assertTrue(barrier.tryExit(thread, "1:1"));
        assertFalse(barrier.tryExit(thread, "1:1"));
        // With the outer call closed, a new call on the same thread enters again.
        assertTrue(barrier.tryEnter(thread, "4:1"));
    }
}
