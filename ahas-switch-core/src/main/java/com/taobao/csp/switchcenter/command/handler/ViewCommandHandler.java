package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.core.SwitchContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * switch.view: the switches of the app (param appName), optionally of one namespace (param
 * nameSpace), with namespace, type, value and last modification time.
 */
public class ViewCommandHandler implements CommandHandler<List<Switch>> {

    @Override
    public List<Switch> handle(Map<String, String> params) {
        String nameSpace = params == null ? null : params.get(NAME_SPACE);
        List<Switch> switches = new ArrayList<Switch>();
        for (Switch switchBean : SwitchContainer.getSwitches(CommandHandler.appName(params)).values()) {
            if (nameSpace == null || nameSpace.equals(switchBean.getNameSpace())) {
                switches.add(switchBean);
            }
        }
        return switches;
    }
}
