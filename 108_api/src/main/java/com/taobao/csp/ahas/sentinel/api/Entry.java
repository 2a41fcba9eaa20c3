package com.taobao.csp.ahas.sentinel.api;

/**
 * SphU类的entry()方法会抛出{@link BlockException};
 *
 */
public interface Entry {

    /**
     * 退出资源操作
     * @throws ErrorEntryFreeException
     */
    void exit() throws ErrorEntryFreeException;

    /**
     * 退出资源操作，指定占用指数(acquire permits)
     * @param acquirePermits 指定占用指数，如exit(3)代表退出3个占用，exit(4)代表退出4个占用
     * @throws ErrorEntryFreeException
     */
    void exit(int acquirePermits) throws ErrorEntryFreeException;

}
