/*
 * Maps each switch of the app to its last modification time in ms, in the container's order. Only
 * the Switch's own timestamp is read, never the field.
 */
package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.core.SwitchContainer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * switch.monitor: last modification time of every switch of the app (0 = unchanged since start).
 */
public class MonitorCommandHandler implements CommandHandler<Map<String, Long>> {

    @Override
    public Map<String, Long> handle(Map<String, String> params) {
        Map<String, Long> times = new LinkedHashMap<String, Long>();
        for (Switch switchBean : SwitchContainer.getSwitches(CommandHandler.appName(params)).values()) {
            // Zero means no change has been recorded since the Switch was created, because the
            // field starts at 0.
            times.put(switchBean.getName(), switchBean.getLastModifiedTime());
        }
        return times;
    }
}
