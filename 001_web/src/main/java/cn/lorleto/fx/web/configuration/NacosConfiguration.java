/*
 * Builds the Nacos discovery properties bean and stamps its service metadata with the startup time
 * and a hostname before registration. The class is ordered ahead of the Nacos discovery
 * auto-configuration, so the metadata is already filled when discovery setup runs.
 */
package cn.lorleto.fx.web.configuration;

import cn.lorleto.fx.common.lang.util.DateUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.discovery.NacosDiscoveryAutoConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Nacos配置增强.
 */
@Configuration
@AutoConfigureBefore(NacosDiscoveryAutoConfiguration.class)
public class NacosConfiguration {

    @Bean
    public NacosDiscoveryProperties nacosProperties() throws UnknownHostException {
        // If the local host name cannot be resolved, the UnknownHostException propagates and
        // creation of this bean fails.
        final NacosDiscoveryProperties nacosDiscoveryProperties = new NacosDiscoveryProperties();
        final Map<String, String> metadata = nacosDiscoveryProperties.getMetadata();
        metadata.put("startup.time", DateUtils.getCurrentTime());
        metadata.put("server.hostname", InetAddress.getLocalHost().getHostName());
        // A non-blank HOSTNAME environment variable overwrites the resolved name; a blank or
        // missing one keeps the InetAddress value.
        final String hostname = System.getenv().get("HOSTNAME");
        if (StringUtils.isNotBlank(hostname)) {
            metadata.put("server.hostname", hostname);
        }
        return nacosDiscoveryProperties;
    }

}
