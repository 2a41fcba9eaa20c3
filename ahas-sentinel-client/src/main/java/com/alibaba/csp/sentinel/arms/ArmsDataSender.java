/*
 * Turns agent info, metric batches and span-stat batches into JSON and posts each to /arms/<kind>
 * on the collector. A single daemon thread does the posting, fed by a bounded queue. The send
 * methods only queue the work: they return at once, and failures are logged on the sender thread.
 * When the answer to the initial data is not blank, it is stored as the agent id in
 * ArmsCallbackContext.
 */
package com.alibaba.csp.sentinel.arms;

import com.alibaba.csp.ahas.shaded.com.alibaba.fastjson.JSON;
import com.alibaba.csp.sentinel.log.RecordLog;
import com.navercorp.pinpoint.thrift.dto.TAgentInfo;
import com.navercorp.pinpoint.thrift.dto.TMetricBatch;
import com.navercorp.pinpoint.thrift.dto.TSpanStatBatch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends data to the ARMS collector as JSON over HTTP, one task at a time on a daemon thread.
 * The collector address (host:port) is read from the system property
 * {@code ahas.arms.collector.address}, default {@code 127.0.0.1:8442}.
 */
public final class ArmsDataSender {

    public static final String ADDRESS_KEY = "ahas.arms.collector.address";

    private static final ArmsDataSender INSTANCE = new ArmsDataSender();

    /**
     * One thread and a queue of 1024 waiting tasks. When 1024 tasks are waiting behind the running
     * one, the next execute is rejected and the send method returns false.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<Runnable>(1024), r -> {
            Thread t = new Thread(r, "ahas-arms-sender");
            // The thread is a daemon, so pending sends never keep the JVM from exiting.
            t.setDaemon(true);
            return t;
        });

    public static ArmsDataSender getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the agent info; the agent id the collector answers becomes
     * {@link ArmsCallbackContext#getAgentId()}.
     *
     * @return false if the task could not be queued
     */
    public boolean sendInitialData(TAgentInfo agentInfo) {
        return submit("init", agentInfo, true);
    }

    public boolean sendMetricData(TMetricBatch metricBatch) {
        return submit("metric", metricBatch, false);
    }

    public boolean sendSpanStatData(TSpanStatBatch spanStatBatch) {
        return submit("spanstat", spanStatBatch, false);
    }

    /**
     * A result of true means queued, not delivered; only the initial data passes init as true,
     * which stores the answer.
     */
    private boolean submit(final String kind, final Object data, final boolean init) {
        try {
            executor.execute(() -> {
                try {
                    String answer = post(kind, JSON.toJSONString(data));
                    // The answer is trimmed, so "abc\n" becomes the id "abc". A blank answer
                    // leaves any earlier id in place.
                    if (init && answer != null && !answer.trim().isEmpty()) {
                        ArmsCallbackContext.setAgentId(answer.trim());
                    }
                } catch (Exception e) {
                    RecordLog.warn("[ArmsDataSender] Failed to send " + kind + " data", e);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private String post(String kind, String body) throws Exception {
        // The address is read on every post, so a changed property applies to the next send. For
        // example, kind "metric" posts to /arms/metric at that address.
        String address = System.getProperty(ADDRESS_KEY, "127.0.0.1:8442");
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + address + "/arms/" + kind).openConnection();
        // Three-second limits on connecting and on reading stop a silent collector from holding
        // the single thread longer than that in each phase.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 throws. The task catches and logs it, and the data is not sent
        // again.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("ARMS collector answered " + conn.getResponseCode());
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
        }
        return new String(answer.toByteArray(), StandardCharsets.UTF_8);
    }

    private ArmsDataSender() {}
}
