/*
 * Runs each plugin's enhancer around an intercepted method and turns plugin outcomes into
 * jvm-sandbox control flow. beforeAdvice walks the plugins in list order and records on the event
 * the index it reached. afterAdvice and throwAdvice then walk backwards from that index to zero,
 * so only plugins whose before step was reached are unwound, in reverse order. A plugin can force
 * an immediate return or throw. Failures of non-Router plugins are logged and ignored.
 */
package com.taobao.csp.ahas.module.dispatcher;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.model.exception.PtsUnknownException;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.aop.plugin.PluginType;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

import java.util.List;

import pts.shade.com.alibaba.jvm.sandbox.api.ProcessControlException;

public class MethodAdviceHandler {

    private final AdviceLogger adviceLogger = new AdviceLogger();

    public void beforeAdvice(List<AspectPlugin> plugins, InvokeEvent event) throws Exception {
        for (int i = 0; i < plugins.size(); i++) {
            AspectPlugin plugin = plugins.get(i);
            try {
                // 记录当前执行的插件下标
                event.setHandlerInvokedIndex(i);

                // 目标方法执行前
                plugin.getEnhancer().beforeAdvice(event);

            } catch (InterruptProcessException e) {
                // The ProcessControlException calls sit inside catch blocks, so the catch
                // (Exception) below never swallows them. RETURN_IMMEDIATELY hands the response to
                // the sandbox as the return value. Any other state treats the response as a
                // Throwable to raise in the caller.
                if (InterruptProcessException.State.RETURN_IMMEDIATELY.equals(e.getState())) {
                    adviceLogger.onReturnImmediately(event, e.getResponse());
                    ProcessControlException.throwReturnImmediately(e.getResponse());
                } else {
                    adviceLogger.onThrowsImmediately(event, (Throwable) e.getResponse());
                    ProcessControlException.throwThrowsImmediately((Throwable) e.getResponse());
                }
            } catch( PtsBlockException e) {
                // A block decision is always passed on to the caller, whatever the plugin type.
                adviceLogger.onThrowsImmediately(event, e);
                ProcessControlException.throwThrowsImmediately(e);
            } catch (Exception e) {
                // Only Router plugins abort the call on an unexpected exception, wrapped in
                // PtsUnknownException. Other plugin types fall through to the next plugin.
                if (PluginType.Router.equals(plugin.getType())) {
                    adviceLogger.onThrowsImmediately(event, e);
                    ProcessControlException.throwThrowsImmediately(new PtsUnknownException(e));
                } else {
                    // 忽略其他插件的异常，防止对原有逻辑产生影响
                    adviceLogger.onIgnoreException(event, e);
                }
            }
        }
    }

    public void afterAdvice(List<AspectPlugin> plugins, InvokeEvent event, Object returnValue) {
        // With three plugins whose before steps all ran, the index is 2 and the loop calls plugins
        // 2, 1, 0. If beforeAdvice stopped at plugin 1, only 1 and 0 run.
        int runIndex = event.getHandlerInvokedIndex();
        for (int i = runIndex; i >= 0; i--) {
            AspectPlugin plugin = plugins.get(i);
            try {
                // The index is updated so each plugin sees its own position while its after step
                // runs.
                event.setHandlerInvokedIndex(i);

                // 目标方法执行后
                plugin.getEnhancer().afterAdvice(event, returnValue);
            } catch (Exception e) {
                // 忽略其他插件的异常，防止对原有逻辑产生影响
                adviceLogger.onIgnoreException(event, e);
            }
        }
    }

    public void throwAdvice(List<AspectPlugin> plugins, InvokeEvent event, Throwable throwable) {
        // Same reverse walk as afterAdvice, starting from the index beforeAdvice last recorded.
        int runIndex = event.getHandlerInvokedIndex();
        for (int i = runIndex; i >= 0; i--) {
            AspectPlugin plugin = plugins.get(i);
            try {
                event.setHandlerInvokedIndex(i);

                plugin.getEnhancer().throwAdvice(event, throwable);
            } catch (Exception e) {
                // 忽略其他插件的异常，防止对原有逻辑产生影响
                adviceLogger.onIgnoreException(event, e);
            }
        }
    }
}
