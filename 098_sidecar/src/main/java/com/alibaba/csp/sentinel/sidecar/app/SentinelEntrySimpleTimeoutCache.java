/*
 * Holds Sentinel entries in a ring of slots. Each put stamps the entry with now plus a fixed
 * timeout and returns its slot number, so the entry can later be closed by id. nextPut marks the
 * next slot to fill and nextClean the oldest slot that may still hold an entry. tryClean walks
 * from nextClean toward nextPut and closes expired entries. Both put and close(id) call tryClean,
 * so expiry is handled in small batches without a timer.
 */
package com.alibaba.csp.sentinel.sidecar.app;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.ErrorEntryFreeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentinelEntrySimpleTimeoutCache {

    private static final Logger logger = LoggerFactory.getLogger(SentinelEntrySimpleTimeoutCache.class);

    /**
     * Slot 0 is never used, so id 0 is never issued and callers can use it to mean "no entry".
     */
    public static final int IdMin = 1;
    private final int idEnd;
    private final CacheItem[] cache;
    private final long timeout;
    private final int maxCleanCountEachTime;

    private static final class CacheItem {
        public Entry entry;
        public long expireTime;
    }

    public SentinelEntrySimpleTimeoutCache(int capacity, long timeout, int maxCleanCountEachTime) {
        // Capacity 3 gives idEnd 4 and ids 1, 2 and 3.
        this.idEnd = capacity + 1;
        this.cache = new CacheItem[idEnd];
        this.timeout = timeout;
        this.maxCleanCountEachTime = maxCleanCountEachTime;
        for (int i = IdMin; i < idEnd; ++i) {
            this.cache[i] = new CacheItem();
        }
    }

    private int nextPut = IdMin;
    private int nextClean = nextPut;

    private int nextId(int id) {
        ++id;
        // Wraps past the last id back to IdMin, e.g. nextId(3) is 1 for capacity 3.
        if (id == idEnd) {
            id = IdMin;
        }
        return id;
    }

    /**
     * An ErrorEntryFreeException from exit is logged and not rethrown, so one failing entry does
     * not stop a cleanup pass.
     */
    private static void doCloseEntry(long id, Entry entry) {
        if (entry != null) {
            try {
                entry.exit();
                if (logger.isDebugEnabled()) {
                    logger.debug("resource exit success, id={}", id);
                }
            } catch (ErrorEntryFreeException ex) {
                // ignore
                logger.error("resource exit error, id={}", id);
            }
        }
    }

    /**
     * Every entry gets the same timeout, in put order, so slots from nextClean on are in expiry
     * order and the first unexpired entry ends the scan. Already emptied slots are skipped but
     * still use up one of the maxCleanCountEachTime tries.
     */
    public int tryClean(final long now) {
        final int nextPut = this.nextPut;
        int tries = maxCleanCountEachTime;
        int count = 0;
        int id = nextClean;
        while (id != nextPut && tries > 0) {
            CacheItem item = cache[id];
            if (item.entry != null) {
                if (now < item.expireTime) {
                    break;
                }
                doCloseEntry(id, item.entry);
                item.entry = null;
                ++count;
            }
            id = nextId(id);
            --tries;
        }
        nextClean = id;
        if (count > 0) {
            logger.warn("clean expired entry count: {}", count);
        }
        return count;
    }

    public int put(final Entry entry) {
        final int id = nextPut;
        final CacheItem item = cache[id];
        final long now = System.currentTimeMillis();
        tryClean(now);
        // The ring has wrapped onto an occupied slot. Its entry is closed even if it has not
        // expired, and the warning marks that early close.
        if (item.entry != null) {
            if (now < item.expireTime) {
                logger.warn("close oldest entry because cache is full");
            }
            doCloseEntry(id, item.entry);
        }
        item.entry = entry;
        item.expireTime = now + timeout;
        nextPut = nextId(nextPut);
        // Without this step a full ring would show nextClean equal to nextPut and look empty to
        // tryClean. The slot at nextPut holds the oldest entry, and the next put closes that entry
        // itself.
        if (nextPut == nextClean) {
            nextClean = nextId(nextClean);
        }
        return id;
    }

    public void close(final long id) {
        // Ids outside 1 to capacity and slots already emptied only log a warning.
        final CacheItem item = (id >= IdMin && id < idEnd) ? cache[(int) id] : null;
        if (item != null && item.entry != null) {
            doCloseEntry(id, item.entry);
            item.entry = null;
        } else {
            logger.warn("entry not exists, id: {}", id);
        }
        final long now = System.currentTimeMillis();
        tryClean(now);
    }

    /**
     * Closes every entry still held in the ring, ignoring expiry; used when the
     * session shuts down.
     */
    public void close() {
        int count = 0;
        for (int id = IdMin; id < idEnd; ++id) {
            CacheItem item = cache[id];
            if (item.entry != null) {
                doCloseEntry(id, item.entry);
                item.entry = null;
                ++count;
            }
        }
        // Empties the scan range, since every slot is now empty.
        nextClean = nextPut;
        logger.info("close remaining entry count: {}", count);
    }
}
