package com.taobao.csp.switchcenter.command;

import com.taobao.csp.switchcenter.util.StringUtil;
import com.taobao.csp.switchcenter.util.SwitchUtil;

import java.util.Map;

/**
 * A remote switch command. Parameters: {@code appName} (default: this process's app), {@code name}
 * (switch name), {@code value}, {@code time} (modification time in ms, default now) and
 * {@code nameSpace}, as each command needs them.
 *
 * @param <R> the command's answer
 */
public interface CommandHandler<R> {

    String APP_NAME = "appName";
    String NAME = "name";
    String VALUE = "value";
    String TIME = "time";
    String NAME_SPACE = "nameSpace";

    R handle(Map<String, String> params);

    /**
     * The appName parameter, else the app name of this process.
     */
    static String appName(Map<String, String> params) {
        String appName = params == null ? null : params.get(APP_NAME);
        return StringUtil.isBlank(appName) ? SwitchUtil.getAppNameOrDefault() : appName;
    }

    /**
     * A parameter that must be there.
     */
    static String required(Map<String, String> params, String name) {
        String value = params == null ? null : params.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return value;
    }
}
