package com.taobao.csp.switchcenter.presistence;

import java.util.Map;

/**
 * Persistence service interface
 *
 */
public interface PersistenceDataSource {

    /**
     * get init config
     */
    Map<String, String> getAllPersistenceMap(String appName, Class<?>... switchClasses);

    /**
     *  reg listener
     */
    void listenPersistenceChange(String appName, Class<?>... switchClasses);
}
