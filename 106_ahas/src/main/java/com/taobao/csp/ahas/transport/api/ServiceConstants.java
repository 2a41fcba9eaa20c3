package com.taobao.csp.ahas.transport.api;

/**
 * A call target on the gateway: a server and one of its handlers.
 */
public interface ServiceConstants {

    String getServerName();

    String getHandlerName();

    /**
     * Data the agent ships to the gateway.
     */
    enum DataProcess implements ServiceConstants {
        /**
         * Lines of the agent's own log files.
         */
        JAVA_AGENT_LOG("data-process", "java-agent-log");

        private final String serverName;
        private final String handlerName;

        DataProcess(String serverName, String handlerName) {
            this.serverName = serverName;
            this.handlerName = handlerName;
        }

        @Override
        public String getServerName() {
            return serverName;
        }

        @Override
        public String getHandlerName() {
            return handlerName;
        }
    }

    /**
     * Switch commands the gateway sends to the agent.
     */
    enum Switch implements ServiceConstants {
        GET_SWITCH("switch.get"),
        SET_SWITCH("switch.set"),
        LIST_SWITCH("switch.list"),
        VIEW_SWITCH("switch.view"),
        VERSION_SWITCH("switch.version");

        private final String handlerName;

        Switch(String handlerName) {
            this.handlerName = handlerName;
        }

        @Override
        public String getServerName() {
            return "switch";
        }

        @Override
        public String getHandlerName() {
            return handlerName;
        }
    }
}
