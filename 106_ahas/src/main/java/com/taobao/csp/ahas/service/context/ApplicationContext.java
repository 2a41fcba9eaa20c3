/*
 * Static switches, read once from system properties when the class loads.
 */
package com.taobao.csp.ahas.service.context;

public class ApplicationContext {


    /**
     * 如果是用户开启该开关,目前默认始终不开启
     */
    public static final boolean SKIP_SWITCH = "false".equals(System.getProperty("ahas.switch.agent.plugin.group.enabled", "false"));
    /**
     * The default "true" makes this false, so sentinel heartbeats are skipped only when the
     * property is exactly "false".
     */
    public static final boolean SKIP_SENTINEL = "false".equals(System.getProperty("ahas.sentinel.agent.plugin.group.enabled", "true"));

}
