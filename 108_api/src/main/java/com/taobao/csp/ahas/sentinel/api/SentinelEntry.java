/*
 * Adapts a Sentinel Entry to this API's Entry. Exits are forwarded, and Sentinel's
 * ErrorEntryFreeException is rethrown as this API's type, carrying only the message.
 */
package com.taobao.csp.ahas.sentinel.api;

/**
 * The {@link Entry} over the Sentinel entry that {@link SphU} entered.
 */
class SentinelEntry implements Entry {

    private final com.alibaba.csp.sentinel.Entry entry;

    SentinelEntry(com.alibaba.csp.sentinel.Entry entry) {
        this.entry = entry;
    }

    @Override
    public void exit() throws ErrorEntryFreeException {
        // The no-argument exit counts as one permit.
        exit(1);
    }

    @Override
    public void exit(int acquirePermits) throws ErrorEntryFreeException {
        try {
            entry.exit(acquirePermits);
        } catch (com.alibaba.csp.sentinel.ErrorEntryFreeException e) {
            // Only the message is carried over into the new exception.
            throw new ErrorEntryFreeException(e.getMessage()) {
            };
        }
    }
}
