package com.taobao.csp.switchcenter.acm;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.impl.DiamondEnvRepo;

/**
 * 采用SPI的方式提供数据源,支持继承
 *
 */
public interface AcmDatasource {

    /**
     * 获取应用的ACM配置仓库
     *
     * @return
     */
    DiamondEnvRepo getRepo();

    /**
     * 获取应用名称
     *
     * @return
     */
    String getAppName();

    /**
     * 获取UserId
     *
     * @return
     */
    String getUserId();

    /**
     * 获取Namespace
     */
    String getNamespace();

    /**
     * 获取TenantId
     * @return
     */
    String getTenantId();

    /**
     * 获取解密器
     *
     * @return
     */
    AcmDecryptor getDecryptor();

    /**
     * 获取应用配置对应的DataId
     *
     * @param appName
     * @return
     */
    String getDataId(String appName);

    /**
     * 获取分组Id
     *
     * @return
     */
    String getGroupId();


}
