/*
 * Keeps a Sentinel property in step with one config-centre entry. The constructor loads the
 * current content once, through readSource and loadConfig, then registers a listener whose pushes
 * go through the same loadConfig. Both paths pass the text to the optional decryptor and then to
 * the parser. Failures on either path are logged, not thrown, so the property keeps its last
 * value. Whether tenantId is blank picks the calls with or without a tenant.
 */
package com.alibaba.csp.sentinel.datasource.acm;

import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.impl.DiamondEnv;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.client.impl.DiamondEnvRepo;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.exception.DiamondException;
import com.alibaba.csp.ahas.shaded.com.taobao.diamond.manager.ManagerListener;
import com.alibaba.csp.sentinel.datasource.AbstractDataSource;
import com.alibaba.csp.sentinel.datasource.Converter;
import com.alibaba.csp.sentinel.log.RecordLog;
import com.alibaba.csp.sentinel.util.AssertUtil;
import com.alibaba.csp.sentinel.util.StringUtil;

import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * Sentinel data source of one config (tenant, dataId, group) in the ACM / Diamond config centre:
 * the config is read once at construction and again on every change the Diamond client reports.
 * <p>
 * The config centre's address server is {@code ahas.address.server.domain} when set (and
 * {@code address.server.domain} is not), else the Diamond client's own settings.
 */
public class DiamondDataSource<T> extends AbstractDataSource<String, T> {

    /**
     * Timeout, in milliseconds, given to each getConfig call.
     */
    private static final long READ_TIMEOUT_MS = 3000L;

    private final String tenantId;
    private final String dataId;
    private final String group;
    private final AcmDecryptor decryptor;
    private final DiamondEnv env;
    private final ManagerListener listener = new ManagerListener() {
        @Override
        public Executor getExecutor() {
            // No executor of its own, so receiveConfigInfo runs on whatever thread the Diamond
            // client calls it from.
            return null;
        }

        @Override
        public void receiveConfigInfo(String config) {
            RecordLog.info("[DiamondDataSource] New config received, dataId: {}, group: {}", dataId, group);
            try {
                // A push is handled like the initial read: decrypted, parsed and stored. An
                // exception leaves the previous value in place.
                getProperty().updateValue(loadConfig(config));
            } catch (Exception ex) {
                RecordLog.warn("[DiamondDataSource] Failed to apply config, dataId: " + dataId, ex);
            }
        }
    };

    public DiamondDataSource(String tenantId, String dataId, String group, Converter<String, T> parser)
            throws DiamondException {
        this(tenantId, dataId, group, parser, null);
    }

    protected DiamondDataSource(String tenantId, String dataId, String group, Converter<String, T> parser,
            AcmDecryptor decryptor) throws DiamondException {
        super(parser);
        AssertUtil.notEmpty(dataId, "dataId cannot be empty");
        AssertUtil.notEmpty(group, "group cannot be empty");
        this.tenantId = tenantId;
        this.dataId = dataId;
        this.group = group;
        this.decryptor = decryptor;
        String domain = System.getProperty("ahas.address.server.domain");
        // An explicitly set address.server.domain wins, and the AHAS value is copied only when
        // that one is unset. The copy happens before getDefaultEnv below, which is the first call
        // here into the Diamond client.
        if (StringUtil.isNotBlank(domain) && System.getProperty("address.server.domain") == null) {
            System.setProperty("address.server.domain", domain);
        }
        this.env = DiamondEnvRepo.getDefaultEnv();
        try {
            // A failed first read is only logged, so construction still succeeds and the listener
            // is still added. The property then has no value until a push applies.
            getProperty().updateValue(loadConfig());
        } catch (Exception ex) {
            RecordLog.warn("[DiamondDataSource] Failed to load initial config, dataId: " + dataId, ex);
        }
        // A blank tenantId, e.g. null or "  ", uses the calls without a tenant. readSource and
        // close make the same choice, so the listener is removed from where it was added.
        if (StringUtil.isBlank(tenantId)) {
            env.addListeners(dataId, group, Collections.singletonList(listener));
        } else {
            env.addListeners(tenantId, dataId, group, Collections.singletonList(listener));
        }
    }

    @Override
    public String readSource() throws Exception {
        return StringUtil.isBlank(tenantId) ? env.getConfig(dataId, group, READ_TIMEOUT_MS)
                : env.getConfig(tenantId, dataId, group, READ_TIMEOUT_MS);
    }

    @Override
    public T loadConfig(String conf) throws Exception {
        // Null content skips the decryptor and reaches the parser as null, so the parser must
        // accept null. With no decryptor, the text goes to the parser unchanged.
        return parser.convert(decryptor == null || conf == null ? conf : decryptor.decrypt(conf));
    }

    @Override
    public void close() throws Exception {
        if (StringUtil.isBlank(tenantId)) {
            env.removeListener(dataId, group, listener);
        } else {
            env.removeListener(tenantId, dataId, group, listener);
        }
    }
}
