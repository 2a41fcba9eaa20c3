/*
 * Appends one JSON line per finished span to a digest file whose location is recomputed on every
 * report. report encodes the span first without holding a lock, then, under the instance monitor,
 * opens or reopens the writer when none is open or the target path has changed, writes the line
 * and flushes. The fields file and writer are shared state guarded by that monitor; close is
 * synchronized on it as well. A write failure is logged and the writer dropped, so the next report
 * retries with a fresh stream.
 */
package com.alibaba.csp.pts.tracer.plugin.sofa.reporter;

import com.alibaba.csp.pts.tracer.plugin.sofa.extend.PtsTracerConstants;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import pts.shade.com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import pts.shade.com.alipay.common.tracer.core.reporter.facade.Reporter;
import pts.shade.com.alipay.common.tracer.core.span.SofaTracerSpan;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Writes each finished span as one JSON line to {@code <ahas.log.path>/pts/pts-trace-digest.log}
 * ({@code <user.home>/logs} when ahas.log.path is unset): time, ids, kind, sampled flag, load-test
 * marker, cost, then the span's tags (rpc.type, rpc.api, rpc.endpoint, rpc.result.code, ...).
 */
public class DigestFileReporter implements Reporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DigestFileReporter.class);

    /**
     * Relative to the log directory chosen by getDigestFile.
     */
    public static final String DIGEST_FILE = "pts/pts-trace-digest.log";

    /**
     * The path the open writer appends to; both fields are null whenever no writer is open.
     */
    private File file;
    private Writer writer;

    /**
     * The digest file for the current value of ahas.log.path.
     */
    public static File getDigestFile() {
        // Read on every call, so changing the property at run time moves output to the new file at
        // the next report.
        String logPath = System.getProperty("ahas.log.path");
        if (logPath == null || logPath.isEmpty()) {
            logPath = System.getProperty("user.home") + File.separator + "logs";
        }
        return new File(logPath, DIGEST_FILE);
    }

    @Override
    public String getReporterType() {
        return "pts-digest";
    }

    @Override
    public void report(SofaTracerSpan span) {
        // Encoding outside the lock keeps the critical section to the file work only.
        String line = encode(span);
        synchronized (this) {
            try {
                File target = getDigestFile();
                // E.g. ahas.log.path changed from "/a" to "/b": target differs from file, so the
                // old writer is closed and "/b/pts/pts-trace-digest.log" opened.
                if (writer == null || !target.equals(file)) {
                    close();
                    // The result of mkdirs is not checked; if the directory cannot be made, the
                    // FileOutputStream constructor throws a FileNotFoundException, which the
                    // IOException catch handles.
                    target.getParentFile().mkdirs();
                    // Opened in append mode with UTF-8, so earlier lines survive a reopen.
                    writer = new OutputStreamWriter(new FileOutputStream(target, true), PtsTracerConstants.DEFAULT_CHARSET);
                    file = target;
                }
                writer.write(line);
                writer.write('\n');
                // Flushing each line makes it visible at once instead of waiting in the writer's
                // buffer.
                writer.flush();
            } catch (IOException e) {
                LOGGER.warn("write trace digest failed: {}", e.getMessage());
                // Dropping the writer forces a reopen attempt on the next report.
                close();
            }
        }
    }

    static String encode(SofaTracerSpan span) {
        SofaTracerSpanContext context = span.getSofaTracerSpanContext();
        JSONObject line = new JSONObject(true);
        // A new SimpleDateFormat per call, since that class is not thread-safe; it formats in the
        // JVM default time zone.
        line.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(span.getStartTime())));
        line.put("traceId", context.getTraceId());
        line.put("spanId", context.getSpanId());
        line.put("parentId", context.getParentId());
        // span.kind gets its own field here; the tag loop below skips it and span.creator so
        // neither appears twice.
        line.put("kind", span.getTagsWithStr().get(PtsTracerConstants.TAG_SPAN_KIND));
        line.put("sampled", context.isSampled());
        line.put("test", context.getSysBaggageItem(PtsTracerConstants.TEST_BAGGAGE_KEY));
        // Both timestamps also feed Date, so cost is in milliseconds, e.g. start 1000 and end 1250
        // give 250.
        line.put("cost", span.getEndTime() - span.getStartTime());
        // The thread calling report.
        line.put("thread", Thread.currentThread().getName());
        for (Map.Entry<String, String> tag : span.getTagsWithStr().entrySet()) {
            if (!PtsTracerConstants.TAG_SPAN_KIND.equals(tag.getKey())
                && !PtsTracerConstants.TAG_CREATOR.equals(tag.getKey())) {
                line.put(tag.getKey(), tag.getValue());
            }
        }
        // Number and boolean tags go in last, so one whose key equals a fixed field such as "time"
        // replaces that field's value.
        line.putAll(span.getTagsWithNumber());
        line.putAll(span.getTagsWithBool());
        return line.toJSONString();
    }

    @Override
    public synchronized void close() {
        // Does nothing when no writer is open, so calling close twice is harmless.
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                // ignore
            }
            writer = null;
            file = null;
        }
    }
}
