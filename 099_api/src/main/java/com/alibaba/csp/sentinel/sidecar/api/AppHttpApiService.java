package com.alibaba.csp.sentinel.sidecar.api;

import com.alibaba.csp.sentinel.sidecar.api.match.AppHttpApiMatch;
import com.alibaba.csp.sentinel.sidecar.api.match.HttpApiMatch;

/**
 * Per-app operations on Sentinel HTTP API matches: query the full match set of an app, and add,
 * update or delete a single HttpApiMatch, with the delete keyed by id.
 */
public interface AppHttpApiService {
    /**
     * find AppHttpApiMatch
     *
     * @param app the instance of the app
     * @return the instance of AppHttpApiMatch
     */
    AppHttpApiMatch SentinelHttpApiQueryForApp(AhasSentinelApp app);

    /**
     * add HttpApiMatch
     * @param app the instance of the app
     * @param httpApiMatch httpApiMatch
     * @return the add result of sentinel HttpApiMatch
     */
    HttpApiMatch SentinelHttpApiNew(AhasSentinelApp app, HttpApiMatch httpApiMatch);

    /**
     * update HttpApiMatch
     * @param app the instance of the app
     * @param httpApiMatch httpApiMatch
     * @return the result of the update of sentinel HttpApiMatch
     */
    HttpApiMatch SentinelHttpApiUpdate(AhasSentinelApp app, HttpApiMatch httpApiMatch);

    /**
     * delete HttpApiMatch
     * @param app the instance of the app
     * @param id the id of the HttpApiMatch
     * @return the delete result of sentinel HttpApiMatch
     */
    HttpApiMatch SentinelHttpApiDelete(AhasSentinelApp app, Long id);
}
