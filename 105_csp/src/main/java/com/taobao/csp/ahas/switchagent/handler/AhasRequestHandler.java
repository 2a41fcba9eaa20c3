package com.taobao.csp.ahas.switchagent.handler;

import com.taobao.csp.ahas.transport.api.AgwRequestHandler;
import com.taobao.csp.ahas.transport.api.Request;
import com.taobao.csp.switchcenter.command.CommandHandler;

/**
 * Serves a switch command that comes through the gateway with a switch-core command handler, which
 * gets the command's parameters.
 */
public class AhasRequestHandler<T> implements AgwRequestHandler<T> {

    private final CommandHandler<T> commandHandler;

    public AhasRequestHandler(CommandHandler<T> commandHandler) {
        this.commandHandler = commandHandler;
    }

    @Override
    public T handle(Request request) throws Exception {
        return commandHandler.handle(request.getParams());
    }
}
