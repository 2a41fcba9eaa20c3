package com.alibaba.csp.sentinel.transport.heartbeat;

import com.alibaba.csp.sentinel.spi.SpiOrder;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Heartbeat sender that advertises the host and port taken from the HOST and PORT_8719 environment
 * variables instead of the defaults. Registered as Sentinel's HeartbeatSender SPI, ahead of the
 * SimpleHttpHeartbeatSender (no order, the lowest precedence) that sentinel-transport-simple-http registers.
 */
@SpiOrder(-1)
public class MySimpleHttpHeartbeatSender extends SimpleHttpHeartbeatSender {

    public MySimpleHttpHeartbeatSender() {
        // Any failure, such as a missing field, only prints a message and leaves the default
        // heartbeat values in place.
        try {
            final String host = System.getenv("HOST");
            final String port = System.getenv("PORT_8719");

            System.out.println(String.format(" MySimpleHttpHeartbeatSender Host : %s, Port : %s", host, port));
            // Runs after the superclass constructor has already built the heartbeat message, so
            // this property only affects later readers. Unset variables keep the defaults.
            if (port != null) {
                System.getProperties().put("csp.sentinel.api.port", port);
            }
            // The parent's heartbeat message is private, so it is replaced via reflection by one
            // that puts the advertised port back after each beat's TransportConfig.getPort().
            Field field = this.getClass().getSuperclass().getDeclaredField("heartBeat");
            field.setAccessible(true);
            HeartbeatMessage heartBeat = new HeartbeatMessage() {
                @Override
                public Map<String, String> generateCurrentMessage() {
                    Map<String, String> message = super.generateCurrentMessage();
                    if (port != null) {
                        message.put("port", port);
                    }
                    return message;
                }
            };
            field.set(this, heartBeat);
            if (host != null) {
                heartBeat.registerInformation("hostname", host);
            }

        } catch (Exception e) {
            System.out.println(String.format("Error occurred while getting IP : %s ", e));
        }
    }
}
