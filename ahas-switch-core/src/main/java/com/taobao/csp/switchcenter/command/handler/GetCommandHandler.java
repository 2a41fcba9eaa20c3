/*
 * Looks up one switch and returns its current text through Switch.getValue. An unknown switch or a
 * failed reflective read is reported by throwing SwitchCenterException, not by returning a Result.
 */
package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.bean.Switch;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.core.SwitchManager;
import com.taobao.csp.switchcenter.exception.SwitchCenterException;

import java.util.Map;

/**
 * switch.get: the current value of one switch (params appName, name).
 */
public class GetCommandHandler implements CommandHandler<String> {

    @Override
    public String handle(Map<String, String> params) {
        String appName = CommandHandler.appName(params);
        String name = CommandHandler.required(params, NAME);
        Switch switchBean = SwitchManager.getSwitch(appName, name);
        if (switchBean == null) {
            throw new SwitchCenterException("no switch " + name + " in app " + appName);
        }
        try {
            // Null when the field holds null; strings come back as they are, other values as JSON.
            return switchBean.getValue();
        } catch (ReflectiveOperationException e) {
            throw new SwitchCenterException("cannot read " + name + ": " + e);
        }
    }
}
