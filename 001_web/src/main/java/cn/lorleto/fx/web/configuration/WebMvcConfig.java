/*
 * Adds a converter for BufferedImage request and response bodies to the Spring MVC converter list.
 */
package cn.lorleto.fx.web.configuration;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.BufferedImageHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Appended after the default converters, so the existing converters are tried first for
        // the types they support.
        converters.add(new BufferedImageHttpMessageConverter());
    }

}
