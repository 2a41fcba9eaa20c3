package com.alibaba.csp.sentinel.adapter.mybatis;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.ResourceTypeConstants;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;

/**
 * Guards each intercepted executor call as an outbound SQL resource; a blocked call throws the
 * {@link BlockException} to the caller, other failures are traced on the entry.
 */
abstract class AbstractSentinelMyBatisInterceptor implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Entry entry = null;
        try {
            entry = SphU.entry(getResourceName(invocation), ResourceTypeConstants.COMMON_DB_SQL, EntryType.OUT);
            return invocation.proceed();
        } catch (BlockException e) {
            throw e;
        } catch (Throwable e) {
            Tracer.traceEntry(e, entry);
            throw e;
        } finally {
            if (entry != null) {
                entry.exit();
            }
        }
    }

    /**
     * @param invocation an {@code Executor.update/query} call, whose first two arguments are the
     *                   mapped statement and the parameter object
     */
    abstract String getResourceName(Invocation invocation);
}
