/*
 * Gives the local host name, from address resolution or else the HOSTNAME variable.
 */
package cn.lorleto.fx.web.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 主机信息工具
 */
public class IpUtils {

    /**
     * @return 本机主机名；无法解析时取环境变量 HOSTNAME
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // May return null when HOSTNAME is unset.
            return System.getenv("HOSTNAME");
        }
    }

    private IpUtils() {
    }
}
