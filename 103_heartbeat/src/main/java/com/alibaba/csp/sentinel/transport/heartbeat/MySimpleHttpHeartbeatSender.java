package com.alibaba.csp.sentinel.transport.heartbeat;

import java.lang.reflect.Field;

/**
 * Heartbeat sender that advertises the host and port taken from the HOST and PORT_8719 environment
 * variables instead of the defaults.
 */
public class MySimpleHttpHeartbeatSender extends SimpleHttpHeartbeatSender {

    public MySimpleHttpHeartbeatSender() {
        // Any failure, such as a missing field, only prints a message and leaves the default
        // heartbeat values in place.
        try {
            final String host = System.getenv("HOST");
            final String port = System.getenv("PORT_8719");

            System.out.println(String.format(" MySimpleHttpHeartbeatSender Host : %s, Port : %s", host, port));
            // Runs after the superclass constructor has already built the heartbeat message, so
            // this property only affects later readers.
            System.getProperties().put("csp.sentinel.api.port", port);
            // The parent's heartbeat message is private, so it is reached via reflection
            // to override the advertised hostname and port.
            Field field = this.getClass().getSuperclass().getDeclaredField("heartBeat");
            field.setAccessible(true);
            HeartbeatMessage heartBeat = (HeartbeatMessage)field.get(this);
            heartBeat.registerInformation("hostname", host);
            heartBeat.registerInformation("port", port);

        } catch (Exception e) {
            System.out.println(String.format("Error occurred while getting IP : %s ", e));
        }
    }
}
