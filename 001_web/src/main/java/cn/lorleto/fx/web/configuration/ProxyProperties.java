package cn.lorleto.fx.web.configuration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * HttpTemplate 的代理配置，前缀 proxy；enable 为 false（默认）时不使用代理。
 * 设置了 account 时使用 account/password 进行代理认证。
 */
@Data
@Component
@ConfigurationProperties(prefix = "proxy")
public class ProxyProperties {
    /**
     * 是否开启代理
     */
    private boolean enable;
    /**
     * 代理主机
     */
    private String host;
    /**
     * 代理端口
     */
    private int port;
    /**
     * 代理认证账号
     */
    private String account;
    /**
     * 代理认证密码
     */
    private String password;
}
