/*
 * Parses the optional time and passes name, value and time to SwitchManager.setValue, returning
 * its Result as it is.
 */
package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.bean.Result;
import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.core.SwitchManager;

import java.util.Map;

/**
 * switch.set: sets one switch (params appName, name, value, time).
 */
public class SetCommandHandler implements CommandHandler<Result> {

    @Override
    public Result handle(Map<String, String> params) {
        // An absent or empty time means now, e.g. "" becomes System.currentTimeMillis(). A
        // non-numeric time throws NumberFormatException.
        String time = params.get(TIME);
        long modifiedTime = time == null || time.isEmpty() ? System.currentTimeMillis() : Long.parseLong(time);
        // A missing value is passed on as null rather than refused.
        return SwitchManager.setValue(CommandHandler.appName(params), CommandHandler.required(params, NAME),
                params.get(VALUE), modifiedTime);
    }
}
