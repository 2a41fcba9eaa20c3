/*
 * Keeps a list of sources of type T for subclasses, with synchronized add and remove, and an async
 * flag that subclasses read. asyncInvoke hands a task to the shared service listener thread pool.
 * getSources returns the list itself, so a caller sees later changes.
 */
package com.taobao.csp.ahas.service.api.struct;

import com.taobao.csp.ahas.service.api.thread.ThreadPoolService;

import java.util.ArrayList;
import java.util.List;

public abstract class Listable<T> {

    protected List<T> sources = new ArrayList<T>();
    protected boolean async;

    public Listable(boolean async) {
        this.async = async;
    }

    public List<T> getSources() {
        return sources;
    }

    /**
     * A source already present (by equals) is skipped, so adding one source twice this way stores
     * it once.
     */
    public synchronized void addSource(T source) {
        if (sources.contains(source)) {
            return;
        }

        sources.add(source);
    }

    public synchronized void removeSource(T source) {
        sources.remove(source);
    }

    /**
     * Null or empty input is ignored, and entries are appended without the duplicate check that
     * addSource makes.
     */
    public synchronized void addAll(List<T> sources) {
        if (sources == null || sources.size() == 0) {
            return;
        }

        this.sources.addAll(sources);
    }

    protected void asyncInvoke(Runnable runnable) {
        ThreadPoolService.getServiceListenerThreadPool().execute(runnable);
    }
}
