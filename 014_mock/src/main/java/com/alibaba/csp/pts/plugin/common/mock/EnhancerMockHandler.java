/*
 * Replaces intercepted method calls with mock results, but only for load-test traffic.
 * beforeAdvice checks the REDIRECT test bag and then enters the barrier for the current thread and
 * event id. It then asks the subclass for a MockRequest, looks up a provider in
 * MockProviderFactory by the request's rule, and passes it the stored response handler.
 * afterAdvice and throwAdvice leave the barrier with the same thread and event id, so every
 * successful entry is paired with an exit whether the call returns or throws.
 */
package com.alibaba.csp.pts.plugin.common.mock;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockProvider;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerBarrier;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

public abstract class EnhancerMockHandler implements EnhancerHandler {

    /**
     * Optional: when null, every qualifying call is mocked and the exit steps do nothing.
     */
    private EnhancerBarrier barrier;

    private MockResponseHandler responseHandler;

    public EnhancerMockHandler() {
    }

    public EnhancerMockHandler(EnhancerBarrier barrier, MockResponseHandler responseHandler) {
        this.barrier = barrier;
        this.responseHandler = responseHandler;
    }

    @Override
    public boolean accept(InvokeEvent event) {
        return true;
    }

    @Override
    public void beforeAdvice(InvokeEvent event) throws InterruptProcessException {

        // 不是压测请求走不能走此代码
        if (!TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT)) {
            return;
        }

        // 此处判断解决多个插件之间的模拟数据方法调用多次的问题
        if (barrier != null && !barrier.tryEnter(Thread.currentThread(), event.getId())) {
            // When entry is refused, the method returns without mocking and the intercepted call
            // proceeds as it normally would.
            return;
        }

        // 如果根据目标切面事件和模拟规则匹配不到抽象转换模型不继续后续流程
        MockRequest request = createRequest(event);
        if (request == null) {
            return;
        }

        try {
            // 获取并调用模拟实现
            MockProvider provider = MockProviderFactory.getInstance().get(request.getMockRule());
            provider.mock(request, responseHandler);
        } catch (InterruptProcessException e) {
            throw e;
        } catch (PtsBlockException e) {
            // Any other failure, including a PtsBlockException from the tracing wrapper, is handed
            // to throwThrowsImmediately.
            InterruptProcessException.throwThrowsImmediately(e);
        } catch (Throwable t) {
            InterruptProcessException.throwThrowsImmediately(t);
        }
    }

    /**
     * Returning null means no rule matched the event, and beforeAdvice then does nothing.
     */
    protected abstract MockRequest createRequest(InvokeEvent event);

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) {
        if (barrier != null) {
            barrier.tryExit(Thread.currentThread(), event.getId());
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable throwable) {
        if (barrier != null) {
            barrier.tryExit(Thread.currentThread(), event.getId());
        }
    }
}
