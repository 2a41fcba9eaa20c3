/*
 * Decrypts configuration text with AuthUtil's secret key and returns the input unchanged when it
 * is null or decryption throws, so a decryption failure never stops a config read.
 */
package com.taobao.csp.switchcenter.datasource;

import com.taobao.csp.switchcenter.acm.AcmDecryptor;
import com.taobao.csp.switchcenter.log.SwitchRecordLog;
import com.taobao.csp.switchcenter.utils.AuthUtil;

public class SimpleAcmDecryptor implements AcmDecryptor {

	@Override
	public String decrypt(String source) {
		if (source == null) {
			return source;
		}
		try {
			return AuthUtil.decrypt(AuthUtil.getSecretKey(), source);
		}catch (Exception e) {
			System.out.println("[SimpleAcmDecryptor] decrypt fail, will use source as it is " + e);
			SwitchRecordLog.info("decrypt fail, will use source as it is", e);
			return source;
		}
	}

}
