package com.taobao.csp.ahas.sentinel.api;

/**
 * The {@link Context} over the Sentinel context that {@link ContextUtil#enter} entered.
 */
class SentinelContext implements Context {

    private final com.alibaba.csp.sentinel.context.Context context;

    SentinelContext(com.alibaba.csp.sentinel.context.Context context) {
        this.context = context;
    }

    @Override
    public Entry getCurEntry() {
        com.alibaba.csp.sentinel.Entry entry = context.getCurEntry();
        return entry == null ? null : new SentinelEntry(entry);
    }
}
