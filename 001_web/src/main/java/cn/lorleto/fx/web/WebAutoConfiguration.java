/*
 * Spring configuration that scans this package for components and turns on OpenAPI docs, async
 * execution and scheduling. It also registers an ApplicationContextUtils bean and, once
 * constructed, sets the JVM-wide default time zone.
 */
package cn.lorleto.fx.web;

import cn.lorleto.fx.web.util.ApplicationContextUtils;

import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

import springfox.documentation.oas.annotations.EnableOpenApi;

@Configuration
@ComponentScan
@AutoConfigurationPackage
@EnableOpenApi
@EnableAsync
@EnableScheduling
public class WebAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(WebAutoConfiguration.class);

    private static final String DEFAULT_TIME_ZONE = "GMT+8";

    @PostConstruct
    void started() {
        log.info("default TimeZone: {}", DEFAULT_TIME_ZONE);
        // TimeZone.setDefault is JVM-wide, so any code that reads the default zone after this runs
        // sees GMT+8 instead of the host's zone, not only this context's beans.
        TimeZone.setDefault(TimeZone.getTimeZone(DEFAULT_TIME_ZONE));
    }

    @Bean
    public ApplicationContextUtils applicationContextUtils() {
        return new ApplicationContextUtils();
    }
}
