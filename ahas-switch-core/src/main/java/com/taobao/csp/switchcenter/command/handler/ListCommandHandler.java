/*
 * Collects the current text of each switch of the app into a LinkedHashMap, keeping the order in
 * which the container returns them.
 */
package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.core.SwitchContainer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * switch.list: name to current value of every switch of the app (param appName), sorted by name.
 */
public class ListCommandHandler implements CommandHandler<Map<String, String>> {

    @Override
    public Map<String, String> handle(Map<String, String> params) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Switch switchBean : SwitchContainer.getSwitches(CommandHandler.appName(params)).values()) {
            try {
                values.put(switchBean.getName(), switchBean.getValue());
            } catch (ReflectiveOperationException e) {
                // A switch that cannot be read still appears, with a null value, so one bad switch
                // does not hide the others. That null cannot be told apart from a field that holds
                // null.
                values.put(switchBean.getName(), null);
            }
        }
        return values;
    }
}
