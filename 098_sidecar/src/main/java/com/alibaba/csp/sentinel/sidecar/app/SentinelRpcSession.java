/*
 * Opens Sentinel entries for named resources or HTTP requests as a Thrift service and closes them
 * by id. Each opened entry is stored in a timeout cache, and the cache slot number goes back to
 * the caller as the id. The cache's cleanup exits any entry not closed within ten seconds.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.sidecar.app.filters.HttpFilter;
import com.alibaba.csp.sentinel.sidecar.client.BlockException;
import com.alibaba.csp.sentinel.sidecar.client.SentinelHttpRequest;
import com.alibaba.csp.sentinel.sidecar.rpc.SentinelRpc;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentinelRpcSession implements SentinelRpc.Iface, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SentinelRpcSession.class);

    public static final int SentinelEntry_CacheCapacity = 300_000;
    /**
     * Milliseconds, because the cache compares it against System.currentTimeMillis.
     */
    public static final long SentinelEntry_MaxTime = 10_000;
    public static final int SentinelEntry_CleanCountEachTime = 128;
    /**
     * The cache never issues this id, since its ids start at 1.
     */
    public static final int SentinelEntry_None = 0;

    private SentinelEntrySimpleTimeoutCache entryCache;

    HttpFilter filter;

    public SentinelRpcSession() {
        this.entryCache = new SentinelEntrySimpleTimeoutCache(SentinelEntry_CacheCapacity,
                SentinelEntry_MaxTime, SentinelEntry_CleanCountEachTime);
        filter = HttpFilter.getInstance();
    }

    @Override
    public long entry(String name) throws BlockException, TException {
        int id = SentinelEntry_None;
        try {
            // An async entry is not bound to the calling thread's context, so a later close call
            // can exit it.
            Entry entry = SphU.asyncEntry(name, EntryType.IN);
            id = entryCache.put(entry);
            if (logger.isDebugEnabled()) {
                logger.debug("resource entry success, name={} id={}", name, id);
            }
        } catch (com.alibaba.csp.sentinel.slots.block.BlockException ex) {
            logger.debug("resource entry blocked, name={} id={}", name, id, ex);
            // Translates a Sentinel block into the RPC's own BlockException, carrying the rule's
            // limit app and message.
            throw new BlockException(ex.getRuleLimitApp(), ex.getMessage());
        } catch (Throwable ex) {
            logger.error("resource entry error, name={} id={}", name, id, ex);
            throw ex;
        }
        return id;
    }

    @Override
    public long httpEntry(SentinelHttpRequest request) throws BlockException, TException {
        // When no resource name matches, no entry is opened and id 0 is returned; closing 0 later
        // only logs a warning.
        String name = filter.getResourceName(request);
        if (name == null || name.isEmpty()) {
            logger.debug("gateway mode, but not match any api.");
            return SentinelEntry_None;
        }
        return entry(name);
    }

    @Override
    public void close(long id) throws TException {
        entryCache.close(id);
    }

    public void tryClean() {
        final long now = System.currentTimeMillis();
        entryCache.tryClean(now);
    }

    @Override
    public void close() {
        entryCache.close();
    }
}
