package com.taobao.csp.ahas.service.bridge.aop.plugin;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lets only the outermost of nested intercepted calls on a thread through, e.g. when one
 * intercepted overload calls another. The call that enters first owns the thread until it exits;
 * the calls nested in it neither enter nor exit.
 */
public class EnhancerBarrier {

    /**
     * Owning call id per thread; threads are held weakly.
     */
    private final Map<Thread, String> owners = new WeakHashMap<Thread, String>();

    /**
     * @return true when no call of this thread is inside the barrier, the given call then owning it
     */
    public boolean tryEnter(Thread thread, String id) {
        synchronized (owners) {
            if (owners.containsKey(thread)) {
                return false;
            }
            owners.put(thread, id);
            return true;
        }
    }

    /**
     * @return true when the given call owns the barrier for this thread, which it then leaves
     */
    public boolean tryExit(Thread thread, String id) {
        synchronized (owners) {
            String owner = owners.get(thread);
            if (owner == null || !owner.equals(id)) {
                return false;
            }
            owners.remove(thread);
            return true;
        }
    }
}
