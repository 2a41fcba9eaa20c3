/*
 * Ships new lines of one log file to the gateway for a single service. start fetches the
 * TransportService from SpiBeanFactory. Each modified call then reads from the saved offset with a
 * LogFileReader and sends the lines in batches of up to 20 as a JSON array. After each confirmed
 * batch it saves the offset in lastOffset, and on any failure it rolls offset back to lastOffset
 * and rethrows. A lock serializes modified and close, and once close has run, modified returns
 * without reading.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.api.transport.TransportService;
import com.taobao.csp.ahas.service.api.util.SpiBeanFactory;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.transport.api.AgwRequestUri;
import com.taobao.csp.ahas.transport.api.Request;
import com.taobao.csp.ahas.transport.api.Response;
import com.taobao.csp.ahas.transport.api.ServiceConstants;
import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultFileWatcher implements FileWatcher {

    private static final Logger LOGGER=LoggerInit.LOGGER;

    /**
     * With 45 new lines, modified sends 20, then 20, then the last 5 after the loop ends.
     */
    private static final int MAX_CACHE_LINE_NUM=20;

    private TransportService transportService;

    private ServiceConstants service;

    /**
     * Points just past the last line read, which during a pass may include lines not yet sent.
     */
    private long offset;

    /**
     * Points just past the last line confirmed sent; on failure, offset rolls back to this value.
     */
    private long lastOffset;

    /**
     * Set by close and checked under the lock in modified, so no pass starts once closing has
     * finished.
     */
    private volatile boolean isClosed;

    private Lock lock=new ReentrantLock();

    public DefaultFileWatcher(ServiceConstants service) {
        this.service = service;
    }

    @Override
    public void start() {
        // modified only logs and returns until this has run.
        this.transportService= SpiBeanFactory.getInstance(TransportService.class);
    }

    @Override
    public void modified(File file) throws Exception{
        LogFileReader reader=null;
        // If the lock is not acquired within 10 seconds, the call is skipped and the offset is kept,
        // so the lines are read on a later call.
        if(!lock.tryLock(10, TimeUnit.SECONDS)){
            LOGGER.warn("Lock not acquired within 10 seconds, skip reading. filePath: {}", file.getAbsolutePath());
            return;
        }
        try {
            if(transportService==null){
                LOGGER.warn("Transport service is null, the start method has not invoked.");
                return;
            }

            // After close, calls return without opening the file, so the offset stays frozen.
            if(isClosed){
                return;
            }

            ArrayList<String> lines=new ArrayList<String>(MAX_CACHE_LINE_NUM);
            // The reader resumes at offset, so each call picks up where the previous read or
            // rollback left it.
            reader=new LogFileReader(file, offset);
            String line;
            while ((line=reader.readLine())!=null){
                lines.add(line);
                offset=reader.getOffset();
                if(lines.size()>=MAX_CACHE_LINE_NUM){
                    report(file.getAbsolutePath(), lines);
                    lastOffset=offset;
                }
            }

            if(lines.size()>0){
                report(file.getAbsolutePath(), lines);
                lastOffset=offset;
            }
        }catch (Exception e){
            // On failure the offset goes back to the last point that was sent, so unsent lines are
            // read again next time.
            offset=lastOffset;
            throw e;
        }finally {
            if(reader!=null){
                // The reader is closed before the lock is released, so close never overlaps an
                // open reader.
                reader.close();
            }
            lock.unlock();
        }
    }

    private void report(String filePath, ArrayList<String> lines) {
        try{
            AgwRequestUri requestUri = new AgwRequestUri(service);
            Request request = new Request(true);

            // "size" carries the line count as text, and "msgs" carries the lines as one JSON
            // array string.
            request.addParam("size", lines.size() + "");
            String logs = JSONArray.toJSONString(lines);
            request.addParam("msgs", logs);

            Response<Object> response = transportService.invoke(requestUri,request,String.class);
            if(response.isSuccess()){
                LOGGER.info("Report log success. filePath: {}, offset: {}, lines: {}",filePath,offset,lines.size());
                // The list is cleared only on success, so a failed send keeps the lines and
                // throws, which triggers the rollback in modified.
                lines.clear();
            }else {
                // A response that is not successful is turned into an exception so that modified
                // rewinds the offset the same way it does for transport errors.
                throw new RuntimeException("Report log failed. "+response.getError());
            }
        }catch (RuntimeException e){
            LOGGER.warn("Report log failed. filePath: {}, offset: {}, lines: {}",filePath,offset,lines.size());
            throw e;
        }
    }

    @Override
    public void close() {
        boolean locked=false;
        try{
            // The watcher is marked closed even if the lock is not obtained within 10 seconds or
            // the wait is interrupted, and unlock runs only when the lock is held.
            locked=lock.tryLock(10, TimeUnit.SECONDS);
            isClosed=true;
        }catch (Exception e){
            isClosed=true;
        }finally {
            if(locked){
                lock.unlock();
            }
        }
    }

    @Override
    public long getOffset() {
        // Read without the lock, so the value may be taken in the middle of a pass.
        return offset;
    }
}
