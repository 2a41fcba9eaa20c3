/*
 * Fills a config's property map from every properties resource of a given name visible to a
 * subclass-chosen class loader, then calls the subclass's doInit. Subclasses supply the loader and
 * the resource name. init reads each matching URL through load and merges its keys without
 * overwriting, so doInit sees the merged result.
 */
package com.taobao.csp.ahas.service.api.config;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.config.AbstractConfig;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * Abstract properties config.<p>
 * 基于可自定义的properties文件,实现业务Config.<p>
 * <ul>
 * <li>{@link #getResourceLoader()}就是加载property文件的ClassLoader</li>
 * <li>{@link #getResourceName()}需要加载的文件名.</li>
 * <li>{@link #doInit()}子类实现真正的init过程,此时config已填充已加载的properties文件.</li>
 * </ul>
 *
 */
public abstract class AbstractPropertiesConfig extends AbstractConfig {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    public AbstractPropertiesConfig(String configPrefix) {
        super(configPrefix);
    }

    /**
     * 从类路径中加载配置,并执行{@link #doInit()}<p>
     * 配置内容从类加载路径中读取的properties文件中获取,已存在的配置项不会被覆盖
     */
    public void init() throws Exception {
        ClassLoader classLoader = getResourceLoader();
        String resourceName = getResourceName();
        // With no loader or no resource name, nothing is loaded and doInit is not called.
        if (classLoader == null || resourceName == null) {
            return;
        }

        try {
            // An IOException from getResources skips both the merge and doInit, leaving the config
            // as it was.
            Enumeration<URL> urlEnumeration = classLoader.getResources(resourceName);
            while (urlEnumeration.hasMoreElements()) {
                URL url = urlEnumeration.nextElement();

                Properties properties = load(url);

                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    String key = entry.getKey().toString();
                    // Keys already present win: a value set before init, or by an earlier
                    // resource, is kept. For example, if the first file has a=1 and the second
                    // a=2, a stays 1.
                    if (getProperties().containsKey(key)) {
                        continue;
                    } else {
                        getProperties().put(key, entry.getValue());
                    }
                }
            }
            doInit();
        } catch (IOException e) {
            // resources that cannot be resolved are ignored
        }
    }

    protected abstract void doInit();

    /**
     * Load properties from url
     *
     * @param url The url of config.
     * @return The properties.
     */
    private Properties load(URL url) {
        // Reading a single URL never throws: an open or parse failure returns whatever was read so
        // far, possibly nothing, and a failing close is ignored.
        Properties properties = new Properties();
        InputStream is = null;
        try {
            is = url.openStream();
            properties.load(is);
        } catch (IOException e) {
            // unreadable file yields the properties loaded so far
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return properties;
    }

    /**
     * 获取配置文件的类加载器
     */
    protected abstract ClassLoader getResourceLoader();

    protected abstract String getResourceName();
}
