package com.taobao.csp.switchcenter.system.log;

import com.taobao.csp.switchcenter.annotation.Callback;
import com.taobao.csp.switchcenter.annotation.NameSpace;

/**
 * System switch for log levels: a JSON map of logger name ("root" for the root logger) to level, e.g.
 * {"com.example":"DEBUG"}, applied by LogLevelCallback (shipped with the switch agent).
 */
@NameSpace(nameSpace = "system.log")
public class SystemLogSwitch {

    @Callback("com.taobao.csp.switchcenter.system.log.LogLevelCallback")
    public static String logLevel = "{}";
}
