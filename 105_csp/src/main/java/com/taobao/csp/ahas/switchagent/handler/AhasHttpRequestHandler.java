/*
 * Keeps a static name-to-handler table for switch commands, filled by init and read by getCommand.
 * Lookups made before init, or for a name not in the table, return null, so callers must call init
 * first and must handle a null result.
 */
package com.taobao.csp.ahas.switchagent.handler;

import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.command.handler.AddCommondHandler;
import com.taobao.csp.switchcenter.command.handler.AppCommondHandler;
import com.taobao.csp.switchcenter.command.handler.GetCommandHandler;
import com.taobao.csp.switchcenter.command.handler.ListCommandHandler;
import com.taobao.csp.switchcenter.command.handler.MonitorCommandHandler;
import com.taobao.csp.switchcenter.command.handler.RemoveCommondHandler;
import com.taobao.csp.switchcenter.command.handler.SetCommandHandler;
import com.taobao.csp.switchcenter.command.handler.VersionCommandHandler;
import com.taobao.csp.switchcenter.command.handler.ViewCommandHandler;

import java.util.HashMap;
import java.util.Map;

public class AhasHttpRequestHandler {

    /**
     * Holds nine entries after init; calling init again replaces each entry with a fresh handler
     * instance under the same name.
     */
    private static Map<String, CommandHandler> handlerMap = new HashMap<>();

    public static synchronized void init() {
        registerHandler();
    }

    private static synchronized void registerHandler() {
        handlerMap.put("switch.set", new SetCommandHandler());
        handlerMap.put("switch.list", new ListCommandHandler());
        handlerMap.put("switch.get", new GetCommandHandler());
        handlerMap.put("switch.view", new ViewCommandHandler());
        handlerMap.put("switch.monitor", new MonitorCommandHandler());
        handlerMap.put("switch.version", new VersionCommandHandler());
        handlerMap.put("switch.add", new AddCommondHandler());
        handlerMap.put("switch.remove", new RemoveCommondHandler());
        handlerMap.put("switch.app", new AppCommondHandler());
    }

    public static CommandHandler getCommand(String target) {
        return handlerMap.get(target);
    }

}
