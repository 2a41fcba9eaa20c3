package com.taobao.csp.ahas.service.bridge.exception;

/**
 * Thrown from before advice to end the intercepted call at once: either the call returns the given
 * response without running ({@link State#RETURN_IMMEDIATELY}), or it throws the given Throwable
 * ({@link State#THROWS_IMMEDIATELY}). The sandbox module turns it into the sandbox's own process
 * control.
 */
public class InterruptProcessException extends Exception {

    public enum State {
        /**
         * The intercepted call returns {@link #getResponse()} at once.
         */
        RETURN_IMMEDIATELY,
        /**
         * The intercepted call throws {@link #getResponse()}, a Throwable, at once.
         */
        THROWS_IMMEDIATELY
    }

    private final State state;

    private final Object response;

    private InterruptProcessException(State state, Object response) {
        // Used for control flow only, so no stack trace is recorded.
        super(state.name(), null, false, false);
        this.state = state;
        this.response = response;
    }

    public static void throwReturnImmediately(Object response) throws InterruptProcessException {
        throw new InterruptProcessException(State.RETURN_IMMEDIATELY, response);
    }

    public static void throwThrowsImmediately(Throwable throwable) throws InterruptProcessException {
        throw new InterruptProcessException(State.THROWS_IMMEDIATELY, throwable);
    }

    public State getState() {
        return state;
    }

    public Object getResponse() {
        return response;
    }
}
