package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.command.CommandHandler;

import java.util.Map;

/**
 * switch.version: version of the switch core (from the jar manifest; "unknown" when run from classes).
 */
public class VersionCommandHandler implements CommandHandler<String> {

    @Override
    public String handle(Map<String, String> params) {
        String version = CommandHandler.class.getPackage().getImplementationVersion();
        return version == null ? "unknown" : version;
    }
}
