/*
 * Answers the names of apps with switches here, copied into a TreeSet so they come back sorted and
 * apart from the container. The params are ignored.
 */
package com.taobao.csp.switchcenter.command.handler;

import com.taobao.csp.switchcenter.command.CommandHandler;
import com.taobao.csp.switchcenter.core.SwitchContainer;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * switch.app: the apps that have switches in this process.
 */
public class AppCommondHandler implements CommandHandler<Set<String>> {

    @Override
    public Set<String> handle(Map<String, String> params) {
        return new TreeSet<String>(SwitchContainer.getAppNames());
    }
}
