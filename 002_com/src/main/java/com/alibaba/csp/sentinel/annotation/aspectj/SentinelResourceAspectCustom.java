package com.alibaba.csp.sentinel.annotation.aspectj;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.annotation.SentinelResource;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.garneno.jk.center.common.sentinel.annotation.SentinelResourceExt;
import com.garneno.jk.center.common.sentinel.nacos.SentinelNacosExtGlobalProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * Aspect for methods annotated with {@link SentinelResourceExt}, run like
 * {@link SentinelResourceAspect}, with further answers when the call is blocked or fails.
 * <p>
 * Blocked: the annotation's own blockHandler/fallback/defaultFallback, unless the global
 * "force" is on; else the extension's defaultBlockHandler (a public method taking the
 * BlockException, static in blockHandlerClass[0] or on the target); else the global
 * blockClass#blockHandler (public static, taking the BlockException); else the global blockBody for
 * methods returning String; else the annotation's handling (which throws when nothing is set).
 * A traced exception goes the same way with fallback, fallbackClass#fallback and fallbackBody.
 */
@Aspect
public class SentinelResourceAspectCustom extends AbstractSentinelAspectSupport {

    private static final Object NONE = new Object();

    @Autowired(required = false)
    private SentinelNacosExtGlobalProperties globalProperties = new SentinelNacosExtGlobalProperties();

    @Pointcut("@annotation(com.garneno.jk.center.common.sentinel.annotation.SentinelResourceExt)")
    public void sentinelResourceExtPointcut() {
    }

    @Around("sentinelResourceExtPointcut()")
    public Object invokeResourceWithSentinel(ProceedingJoinPoint pjp) throws Throwable {
        Method originMethod = resolveMethod(pjp);
        SentinelResource annotation = AnnotatedElementUtils.findMergedAnnotation(originMethod, SentinelResource.class);
        SentinelResourceExt ext = originMethod.getAnnotation(SentinelResourceExt.class);
        String resourceName = getResourceName(annotation.value(), originMethod);
        Entry entry = null;
        try {
            entry = SphU.entry(resourceName, annotation.resourceType(), annotation.entryType(), pjp.getArgs());
            return pjp.proceed();
        } catch (BlockException ex) {
            boolean own = !annotation.blockHandler().isEmpty() || !annotation.fallback().isEmpty()
                || !annotation.defaultFallback().isEmpty();
            if (!own || globalProperties.isForce()) {
                if (!ext.defaultBlockHandler().isEmpty()) {
                    Class<?>[] classes = annotation.blockHandlerClass();
                    return classes.length > 0 ? invoke(classes[0], null, ext.defaultBlockHandler(), ex)
                        : invoke(pjp.getTarget().getClass(), pjp.getTarget(), ext.defaultBlockHandler(), ex);
                }
                Object answer = globalAnswer(pjp, globalProperties.getBlockClass(), globalProperties.getBlockHandler(),
                    globalProperties.getBlockBody(), ex);
                if (answer != NONE) {
                    return answer;
                }
            }
            return handleBlockException(pjp, annotation, ex);
        } catch (Throwable ex) {
            Class<? extends Throwable>[] exceptionsToIgnore = annotation.exceptionsToIgnore();
            if ((exceptionsToIgnore.length > 0 && exceptionBelongsTo(ex, exceptionsToIgnore))
                || !exceptionBelongsTo(ex, annotation.exceptionsToTrace())) {
                throw ex;
            }
            traceException(ex);
            if ((annotation.fallback().isEmpty() && annotation.defaultFallback().isEmpty()) || globalProperties.isForce()) {
                Object answer = globalAnswer(pjp, globalProperties.getFallbackClass(), globalProperties.getFallback(),
                    globalProperties.getFallbackBody(), ex);
                if (answer != NONE) {
                    return answer;
                }
            }
            return handleFallback(pjp, annotation, ex);
        } finally {
            if (entry != null) {
                entry.exit(1, pjp.getArgs());
            }
        }
    }

    private Object globalAnswer(ProceedingJoinPoint pjp, String className, String methodName, String body, Throwable ex)
        throws Throwable {
        Class<?> handlerClass = ResourceClassRegistry.lookupClass(className);
        if (handlerClass != null && !methodName.isEmpty()) {
            return invoke(handlerClass, null, methodName, ex);
        }
        if (!body.isEmpty() && ((MethodSignature) pjp.getSignature()).getReturnType().isAssignableFrom(String.class)) {
            return body;
        }
        return NONE;
    }

    /**
     * Calls the public method {@code name} of the class that takes the exception: a static one, or
     * with a target also an instance one.
     */
    private static Object invoke(Class<?> clazz, Object target, String name, Throwable ex) throws Throwable {
        for (Method method : clazz.getMethods()) {
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                && method.getParameterTypes()[0].isInstance(ex) && (isStatic || target != null)) {
                try {
                    return method.invoke(isStatic ? null : target, ex);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        }
        throw new IllegalStateException("No public method " + name + "(" + ex.getClass().getSimpleName() + ") in " + clazz.getName());
    }
}
