/*
 * Wraps each intercepted Oracle prepared-statement execution in a Sentinel async entry named after
 * the statement's SQL. beforeAdvice reads the driver's private fields by reflection to recover the
 * SQL text and, when exactly one row is bound, its parameter values. It then opens the entry and
 * parks it in a per-thread slot, and a blocked request becomes an SQLException. afterAdvice or
 * throwAdvice, whichever follows the call on the same thread, takes the entry from that slot,
 * records any thrown error, exits the entry and clears the slot.
 */
package com.alibaba.csp.sentinel.adapter.oracle;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.util.DbPluginUtils;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class OraclePreparedStatementEnhancer implements Enhancer {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * Carries the entry from beforeAdvice to the advice that ends the same call. It stays empty
     * when the SQL is empty or the request was blocked, and both exit methods treat an empty slot
     * as nothing to close.
     */
    private final ThreadLocal<AsyncEntry> entryThreadLocal = new ThreadLocal<AsyncEntry>();

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        Object target = event.getTarget();
        // The SQL text is two reflection hops away: first the statement's sqlObject field, then
        // that object's originalSql field.
        Object sqlObject = ReflectUtil.getFieldValue(target, "sqlObject", true);
        String sql = (String) ReflectUtil.getFieldValue(sqlObject, "originalSql", true);

        // Each inner array of binders describes one bound row, and the class of each element tells
        // which typed parameter array holds that column's value.
        Object[][] binders = (Object[][]) ReflectUtil.getFieldValue(target, "binders", true);

        // Stays null unless exactly one row is bound; with null, the entry is opened without
        // parameter arguments.
        Object[] parameters = null;

        if (binders != null) {
            // Each typed array is fetched by reflection at most once per call, on the first binder
            // that needs it, and is then reused for later columns.
            int[][] parameterInt = null;
            long[][] parameterLong = null;
            float[][] parameterFloat = null;
            double[][] parameterDouble = null;
            BigDecimal[][] parameterBigDecimal = null;
            String[][] parameterString = null;
            Date[][] parameterDate = null;
            Time[][] parameterTime = null;
            Timestamp[][] parameterTimestamp = null;
            byte[][][] parameterDatum = null;

            int i = 0;
            // Only the single-row case is decoded, so with two or more bound rows parameters stays
            // null. i stays 0, the index of that one row.
            if (binders.length == 1 && binders[i] != null) {
                parameters = new Object[binders[i].length];
                for (int j = 0; j < binders[i].length; j++) {
                    // The binder's runtime class name, compared as a string, picks which typed
                    // array and which conversion apply, so no driver class is referenced directly.
                    String className = binders[i][j].getClass().getName();
                    if ("oracle.jdbc.driver.IntBinder".equals(className)
                            || "oracle.jdbc.driver.ByteBinder".equals(className)
                            || "oracle.jdbc.driver.ShortBinder".equals(className)) {

                        if (parameterInt == null) {
                            parameterInt = (int[][]) ReflectUtil.getFieldValue(target, "parameterInt", true);
                        }
                        if (parameterInt != null && parameterInt[i] != null) {
                            // Byte, short and int binders all read from parameterInt, so the value
                            // comes back boxed as an Integer whatever the declared column type.
                            parameters[j] = parameterInt[i][j];
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterInt");
                        }
                    } else if ("oracle.jdbc.driver.LongBinder".equals(className)) {
                        if (parameterLong == null) {
                            parameterLong = (long[][]) ReflectUtil.getFieldValue(target, "parameterLong", true);
                        }
                        if (parameterLong != null && parameterLong[i] != null) {
                            parameters[j] = parameterLong[i][j];
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterLong");
                        }
                    } else if ("oracle.jdbc.driver.DoubleBinder".equals(className)
                            || "oracle.jdbc.driver.FloatBinder".equals(className)) {

                        // Float binders share parameterDouble with double binders, so a float
                        // parameter comes back as a Double.
                        if (parameterDouble == null) {
                            parameterDouble = (double[][]) ReflectUtil.getFieldValue(target, "parameterDouble", true);
                        }
                        if (parameterDouble != null && parameterDouble[i] != null) {
                            parameters[j] = parameterDouble[i][j];
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterDouble");
                        }
                    } else if ("oracle.jdbc.driver.BigDecimalBinder".equals(className)) {
                        if (parameterBigDecimal == null) {
                            parameterBigDecimal = (BigDecimal[][]) ReflectUtil.getFieldValue(target, "parameterBigDecimal", true);
                        }
                        if (parameterBigDecimal != null && parameterBigDecimal[i] != null) {
                            parameters[j] = parameterBigDecimal[i][j];
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterBigDecimal");
                        }
                    } else if ("oracle.jdbc.driver.StringBinder".equals(className)) {
                        if (parameterString == null) {
                            parameterString = (String[][]) ReflectUtil.getFieldValue(target, "parameterString", true);
                        }
                        if (parameterString != null && parameterString[i] != null) {
                            parameters[j] = parameterString[i][j];
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterString");
                        }
                    } else if ("oracle.jdbc.driver.DateBinder".equals(className)) {
                        if (parameterDate == null) {
                            parameterDate = (Date[][]) ReflectUtil.getFieldValue(target, "parameterDate", true);
                        }
                        if (parameterDate != null && parameterDate[i] != null) {
                            parameters[j] = parameterDate[i][j];
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterDate");
                        }
                    } else if ("oracle.jdbc.driver.TimeBinder".equals(className)) {
                        if (parameterTime == null) {
                            parameterTime = (Time[][]) ReflectUtil.getFieldValue(target, "parameterTime", true);
                        }
                        if (parameterTime != null && parameterTime[i] != null) {
                            parameters[j] = parameterTime[i][j];
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterTime");
                        }
                    } else if ("oracle.jdbc.driver.TimestampBinder".equals(className)) {
                        if (parameterTimestamp == null) {
                            parameterTimestamp = (Timestamp[][]) ReflectUtil.getFieldValue(target, "parameterTimestamp", true);
                        }
                        if (parameterTimestamp != null && parameterTimestamp[i] != null) {
                            parameters[j] = parameterTimestamp[i][j];
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterTimestamp");
                        }
                    } else if ("oracle.jdbc.driver.BooleanBinder".equals(className)) {
                        if (parameterInt == null) {
                            parameterInt = (int[][]) ReflectUtil.getFieldValue(target, "parameterInt", true);
                        }
                        if (parameterInt != null && parameterInt[i] != null) {
                            // Booleans also live in parameterInt, and any nonzero entry maps to
                            // true: 0 gives false, and 1 or any other value gives true.
                            parameters[j] = (parameterInt[i][j] != 0);
                        } else {
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Null parameterInt");
                        }
                    } else if ("oracle.jdbc.driver.OracleDateBinder".equals(className)) {
                        if (parameterDatum == null) {
                            parameterDatum = (byte[][][]) ReflectUtil.getFieldValue(target, "parameterDatum", true);
                        }
                        // Oracle DATE: 7 bytes, century/year offset by 100, time fields offset by 1
                        if (parameterDatum != null && parameterDatum[i] != null
                                && parameterDatum[i][j] != null && parameterDatum[i][j].length == 7) {
                            // Each of the first two bytes has its offset stripped by %100. The
                            // first supplies the hundreds of the year and the second the last two
                            // digits. The & 0xFF first turns the signed byte into 0 to 255, which
                            // matters for stored values above 127.
                            int year = (parameterDatum[i][j][0] & 0xFF) % 100 * 100 + (parameterDatum[i][j][1] & 0xFF) % 100;
                            // Month and day bytes are used as stored after %100, without the mask
                            // and with no offset removed.
                            int month = parameterDatum[i][j][2] % 100;
                            int day = parameterDatum[i][j][3] % 100;
                            // Time bytes carry the +1 offset, so a stored hour byte of 11 becomes
                            // hour 10 and a stored 1 becomes hour 0.
                            int hour = parameterDatum[i][j][4] % 100 - 1;
                            int minute = parameterDatum[i][j][5] % 100 - 1;
                            int second = parameterDatum[i][j][6] % 100 - 1;

                            // Calendar months are zero-based, hence month - 1. The calendar uses
                            // the JVM default time zone, so getTime gives the instant of that
                            // local wall-clock time.
                            Calendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
                            parameters[j] = calendar.getTime();
                        } else {
                            // A missing array or a value that is not exactly 7 bytes leaves this
                            // slot null.
                            LOGGER.error("Class OraclePreparedStatementEnhancer", "Error time");
                        }
                    } else if ("oracle.jdbc.driver.VarcharNullBinder".equals(className)) {
                        // A null binder is recorded as null without reading any typed array.
                        parameters[j] = null;
                    } else {
                        // An unrecognized binder class leaves its slot null, and the remaining
                        // parameters are still collected.
                        LOGGER.error("Class OraclePreparedStatementEnhancer", "Unknown type: " + className);
                    }
                }
            }
        }

        // Without SQL there is no resource name, so no entry is opened and the later advice finds
        // an empty slot. Parameters collected above are simply discarded.
        if (StringUtil.isEmpty(sql)) {
            return;
        }
        // The cleaned text becomes the resource name, so statements that differ only in what
        // cleanSql changes share one resource.
        sql = DbPluginUtils.cleanSql(sql);
        try {
            AsyncEntry entry;
            if (parameters != null) {
                // The bound values go in as the entry's arguments, with an acquire count of 1.
                // Resource type and traffic direction are the same in both branches.
                entry = SphU.asyncEntry(sql, 4, EntryType.OUT, 1, parameters);
            } else {
                entry = SphU.asyncEntry(sql, 4, EntryType.OUT);
            }

            // Stored only after the entry has been opened.
            entryThreadLocal.set(entry);
        } catch (BlockException e) {
            // When a rule blocks the call, no entry exists to store. The caller gets an
            // SQLException through InterruptProcessException.throwThrowsImmediately instead of the
            // driver's result.
            InterruptProcessException.throwThrowsImmediately(new SQLException("SentinelBlockException"));
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        // Runs after a normal return. The lookup only finds the entry on the thread that ran
        // beforeAdvice.
        AsyncEntry entry = entryThreadLocal.get();
        if (entry != null) {
            entry.exit();
            // Removing the value keeps a later statement on this thread, such as one on a pooled
            // thread, from seeing a stale entry.
            entryThreadLocal.remove();
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable t) throws Exception {
        AsyncEntry entry = entryThreadLocal.get();
        if (entry != null) {
            // The exception is recorded against the entry before it exits, so it is counted for
            // this SQL resource.
            Tracer.traceEntry(t, entry);
            entry.exit();
            entryThreadLocal.remove();
        }
    }

}
