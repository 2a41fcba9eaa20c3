/*
 * The three states a watcher can be in: created, watching, closed.
 */
package com.taobao.csp.ahas.service.logstash;

public enum WatcherState {

    CREATED,

    WATCHING,

    CLOSED;
}
