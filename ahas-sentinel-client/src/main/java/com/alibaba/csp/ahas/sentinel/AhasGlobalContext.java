package com.alibaba.csp.ahas.sentinel;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Process-wide AHAS client state.
 */
public final class AhasGlobalContext {

    /**
     * Who this process reports for; the implementation is found through
     * META-INF/services/com.alibaba.csp.ahas.sentinel.AhasGlobalContext$ClientInfoService.
     */
    public interface ClientInfoService {
        /**
         * @return the cloud user id, or null while it is not known yet
         */
        String getUserId();
    }

    private static volatile ClientInfoService clientInfoService;

    /**
     * Looks the service up until one is found, then keeps it; null while none is registered.
     */
    public static ClientInfoService getClientInfoService() {
        if (clientInfoService == null) {
            Iterator<ClientInfoService> it = ServiceLoader.load(ClientInfoService.class,
                AhasGlobalContext.class.getClassLoader()).iterator();
            if (it.hasNext()) {
                clientInfoService = it.next();
            }
        }
        return clientInfoService;
    }

    private AhasGlobalContext() {}
}
