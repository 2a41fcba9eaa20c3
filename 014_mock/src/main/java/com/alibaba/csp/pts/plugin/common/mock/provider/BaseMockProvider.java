/*
 * Shared driver for mock providers: mock reuses a cached result for the request's rule or asks
 * getMockedObject to build one. It passes a Throwable result to the handler's throwImmediately and
 * any other value to returnImmediately. It then pads the call out to the rule's configured
 * latency. Subclasses supply getType and getMockedObject, and createObject turns a JSON body into
 * the declared return type. When no handler is given, the provider's own handler methods end the
 * call by raising InterruptProcessException.
 */
package com.alibaba.csp.pts.plugin.common.mock.provider;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;
import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.plugin.common.mock.MockResponseHandler;
import com.alibaba.csp.pts.util.codec.JsonCodec;
import com.alibaba.csp.pts.util.reflect.AsmUtil;
import com.taobao.csp.ahas.service.bridge.cache.ConcurrentLinkedHashMapWrapper;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Type;

public abstract class BaseMockProvider implements MockProvider, MockResponseHandler {

    /**
     * 缓存最近使用过的MockRule
     * 避免每次都通过反复解析JSON为JAVA对象
     * 缓存个数10个，应该满足大部分使用场景
     */
    private static ConcurrentLinkedHashMapWrapper<BaseMockRule, Object> MOCK_CACHE = new ConcurrentLinkedHashMapWrapper<BaseMockRule, Object>(10);

    @Override
    public void mock(MockRequest request, MockResponseHandler handler)
            throws InterruptProcessException {

        long startTime = System.currentTimeMillis();

        if (handler == null) {
            handler = this;
        }

        try {
            Object response = null;

            BaseMockRule mockRule = request.getMockRule();

            // A null result is never cached, so rules that produce null are rebuilt on every call;
            // the cache is keyed by the rule object itself. A remote response depends on the call's
            // arguments, so it is fetched on every call and not cached.
            if (MOCK_CACHE.get(mockRule) != null) {
                //优先读取缓存
                response = MOCK_CACHE.get(mockRule);
            } else {
                //需要进行转换
                response = getMockedObject(request);
                if (MockReturnValueTypeEnum.FROM_REMOTE.getType() != getType()) {
                    MOCK_CACHE.put(mockRule, response);
                }
            }


            // A provider signals a simulated failure by returning a Throwable rather than throwing
            // it, so the failure can be cached like any other value.
            if (response instanceof Throwable) {
                handler.throwImmediately(request, (Throwable) response);
            } else {
                handler.returnImmediately(request, response);
            }
        } catch (InterruptProcessException e) {
            // Rethrown unchanged so the general catch below does not send this control-flow
            // exception on to throwImmediately.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a class that cannot be loaded or a body that cannot be
            // parsed, becomes the thrown result of the intercepted call.
            handler.throwImmediately(request, e);
        } finally {
            // Runs on every exit path, so latency is simulated for returned values and thrown
            // errors alike.
            mockRt(startTime, request.getMockRt());
        }
    }

    /**
     * 执行模拟RT耗时
     */
    private void mockRt(long startTime, long mockRt) {
        long costTime = System.currentTimeMillis() - startTime;
        long leftTime = mockRt - costTime;
        // Sleeps only for the time still missing: with a 100 ms rule and 30 ms already spent it
        // sleeps 70 ms, while 2 ms or less left, or slower work, adds no delay.
        if (leftTime > 2) { // rt 至少要超过该值才能生效
            try {
                Thread.sleep(leftTime);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 根据返回值字符串信息来构造具体对象
     *
     * @param classLoader 类加载器
     * @param body        返回值内容 JSON
     */
    protected Object createObject(ClassLoader classLoader, String className, String body, Type genericReturnType) throws Exception {
        // A blank type name or body yields null, which mock then returns as the call's value.
        if (StringUtils.isBlank(className) || StringUtils.isBlank(body)) {
            return null;
        }
        if (String.class.getName().equals(className)) {
            return body;
        }
        Class<?> clazz = AsmUtil.getPrimitiveClass(className);
        if (clazz == null) {
            clazz = classLoader.loadClass(className);
        }

        // Class.toString() puts "class " or "interface " before a reference type's name, so this
        // match holds for names printed alike, such as the primitive int; other bodies are parsed
        // against the full generic type, keeping arguments like List<String>.
        if (genericReturnType.toString().equals(className)) {
            return JsonCodec.fromJsonByFastJson(body, clazz);
        }

        return JsonCodec.fromJsonByFastJson(body, genericReturnType);
    }


    @Override
    public void returnImmediately(MockRequest request, Object value) throws InterruptProcessException {
        InterruptProcessException.throwReturnImmediately(value);
    }

    @Override
    public void throwImmediately(MockRequest request, Throwable e) throws InterruptProcessException {
        InterruptProcessException.throwThrowsImmediately(e);
    }

    /**
     * 子类实现此方法，根据 rule 的配置，创建相应的 mock 返回值，以及是否需要模拟异常
     *
     * @param mockRequest  mock 请求
     * @return mock 的返回值对象
     */
    protected abstract Object getMockedObject(MockRequest mockRequest) throws Exception;
}
