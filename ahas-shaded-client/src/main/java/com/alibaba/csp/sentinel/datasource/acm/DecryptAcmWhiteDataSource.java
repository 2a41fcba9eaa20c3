package com.alibaba.csp.sentinel.datasource.acm;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.exception.DiamondException;
import com.alibaba.csp.sentinel.datasource.Converter;

/**
 * {@link DiamondDataSource} whose content passes through a decryptor before it is parsed.
 */
public class DecryptAcmWhiteDataSource<T> extends DiamondDataSource<T> {

    public DecryptAcmWhiteDataSource(String tenantId, String dataId, String group, Converter<String, T> parser,
            AcmDecryptor decryptor) throws DiamondException {
        super(tenantId, dataId, group, parser, decryptor);
    }
}
