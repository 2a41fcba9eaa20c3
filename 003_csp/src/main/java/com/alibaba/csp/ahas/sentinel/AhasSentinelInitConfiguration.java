/*
 * Spring configuration that, once its properties are set, calls Sentinel's PidUtil and
 * HostNameUtil so both lookups run during context startup.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.sentinel.util.HostNameUtil;
import com.alibaba.csp.sentinel.util.PidUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AhasSentinelInitConfiguration implements InitializingBean {

    @Override
    public void afterPropertiesSet() throws Exception {
        PidUtil.getPid();
        HostNameUtil.getHostName();
    }
}
