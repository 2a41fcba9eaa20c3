/*
 * Spring AOP aspect that wraps public calls on Spring Data Redis operation classes and
 * RedisTemplate in Sentinel outbound entries, active when AgentNotExistCondition matches,
 * RedisTemplate is present and spring.cloud.ahas.sentinel.redis-template.enabled is not false.
 * aroundAdvice finds the target's first interface, builds and caches the set of its guardable
 * method names, and lets any other method run unguarded. For guarded calls it builds a resource
 * name from the interface, method and runtime argument types, enters Sentinel, and turns a block
 * into a Spring data-access exception. The char arrays and the two name-matching helpers decide
 * which methods are guarded.
 */
package com.alibaba.csp.ahas.sentinel;

import com.alibaba.csp.ahas.sentinel.condition.AgentNotExistCondition;
import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.util.StringUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * redisTemplate接入Ahas/Sentinel Starter, 默认开启
 */
@Configuration
@Conditional(AgentNotExistCondition.class)
@ConditionalOnClass(RedisTemplate.class)
@ConditionalOnProperty(name="spring.cloud.ahas.sentinel.redis-template.enabled", matchIfMissing = true)
@Aspect
public class SentinelSpringRedisTemplateAdapterAutoConfiguration {

    /**
     * Declared methods whose names start with execute, ops or bound are never guarded, e.g.
     * executePipelined, opsForValue or boundValueOps.
     */
    private final char[] executePrefixChars = {'e', 'x', 'e', 'c', 'u', 't', 'e'};
    private final char[] opsPrefixChars = {'o', 'p', 's'};
    private final char[] boundPrefixChars = {'b', 'o', 'u', 'n', 'd'};

    /**
     * Methods ending in Serializer, such as getKeySerializer, are also left unguarded.
     */
    private final char[] serializerSuffixChars = {'S', 'e', 'r', 'i', 'a', 'l', 'i', 'z', 'e', 'r'};

    /**
     * Tested against the interface simple name, not a method name, to pick out Bound interfaces
     * whose key must be added to the arguments.
     */
    private final char[] boundInterfacePrefixChars = {'B', 'o', 'u', 'n', 'd'};

    /**
     * Interface simple name -> names of its methods that are guarded as resources.
     */
    private final Map<String, Set<String>> methodCache = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Matches every public method of the listed default operation classes and of RedisTemplate;
     * narrowing to real Redis commands happens later in aroundAdvice.
     */
    @Pointcut("execution(public * org.springframework.data.redis.core.DefaultValueOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultBoundValueOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultListOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultBoundListOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultSetOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultBoundSetOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultZSetOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultBoundZSetOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultHashOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultBoundHashOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultGeoOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultBoundGeoOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.DefaultHyperLogLogOperations.*(..))"
        +"||execution(public * org.springframework.data.redis.core.RedisTemplate.*(..))"
    )
    public void points() {}

    @Around("points()")
    public Object aroundAdvice(ProceedingJoinPoint joinPoint) throws Throwable {

        // get object type
        Object target = joinPoint.getTarget();
        // getInterfaces returns only interfaces declared directly on the class, so a subclass that
        // declares none falls back to its direct superclass's interfaces.
        Class<?>[] interfaces = target.getClass().getInterfaces();
        if(interfaces.length == 0) {
            Class<?> superclass = target.getClass().getSuperclass();
            if(superclass != null) {
                interfaces = superclass.getInterfaces();
            }

            // Also covers a null superclass, since interfaces is still the empty array then; such
            // calls proceed with no Sentinel entry.
            if(interfaces.length == 0) {return joinPoint.proceed();}
        }

        // get method cache.
        String interfaceSimpleName = interfaces[0].getSimpleName();
        // Built once per interface simple name from getDeclaredMethods, so only methods declared
        // on that interface itself, not inherited ones, can ever be guarded.
        if(!this.methodCache.containsKey(interfaceSimpleName)) {
            // every operation has own interface, like value, list or so on.
            Set<String> methods = new HashSet<String>();
            Method[] mt = interfaces[0].getDeclaredMethods();
            for(Method m : mt) {
                String methodName =  m.getName();
                // Non-public declared methods are skipped too, along with the prefix and suffix
                // exclusions above.
                if(this.isPrefixNameMatch(methodName, executePrefixChars)
                    || this.isPrefixNameMatch(methodName, opsPrefixChars)
                    || this.isPrefixNameMatch(methodName, boundPrefixChars)
                    || this.isSuffixNameMatch(methodName, serializerSuffixChars)
                    || (m.getModifiers() & Modifier.PUBLIC) != Modifier.PUBLIC
                ) continue;
                methods.add(methodName);
            }
            this.methodCache.put(interfaceSimpleName, methods);
        }

        // get current methods
        Set<String> methods = this.methodCache.get(interfaceSimpleName);

        // this method is in the previous methods set or not.
        Signature signature = joinPoint.getSignature();
        String curMethodName = signature.getName();
        // Any method not in the cached set, including those only on the implementing class, runs
        // without a Sentinel entry.
        if(!methods.contains(curMethodName)) return joinPoint.proceed();


        Object[] args = joinPoint.getArgs();

        // process BoundXXXOperations resource name.
        if(this.isPrefixNameMatch(interfaceSimpleName, boundInterfacePrefixChars)) {
            try {
                // getMethod finds only public methods; if there is no getKey or the call fails,
                // the stack trace is printed and the original arguments are used.
                Method getKeyMethod = target.getClass().getMethod("getKey");
                getKeyMethod.setAccessible(true);
                Object key = getKeyMethod.invoke(target);
                if(key != null) {
                    // The key goes first, so for an interface such as BoundValueOperations a call
                    // set("v") with key "k" is treated as having arguments ("k", "v"); a null key
                    // leaves args unchanged.
                    Object[] tmpArgs = new Object[args.length + 1];
                    tmpArgs[0] = key;
                    System.arraycopy(args, 0, tmpArgs, 1, args.length);
                    args = tmpArgs;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // build resource name
        StringBuilder resourceName = new StringBuilder();
        // Resource names read Interface.method(ArgType,ArgType) using runtime argument types, e.g.
        // ValueOperations.set with two String arguments gives
        // "ValueOperations.set(String,String)".
        resourceName.append(interfaceSimpleName).append(".").append(curMethodName).append("(");
        // A null argument has no class, so it is named null.
        for(Object arg : args) {
            if(arg == null) {
                resourceName.append("null").append(",");
                continue;
            }
            String argSimpleName = arg.getClass().getSimpleName();
            // Anonymous classes have a blank simple name, so the last segment of the full name is
            // used and cut at '$', e.g. com.x.Foo$1 gives Foo.
            if(StringUtil.isBlank(argSimpleName)) {
                String[] strs = arg.getClass().getName().split("\\.");
                argSimpleName = this.deleteSpecialChar(strs[strs.length - 1]);
            }
            resourceName.append(argSimpleName).append(",");
        }

        // Drops the trailing comma only when at least one argument was appended; a call with no
        // arguments yields "Interface.method()".
        if(args.length > 0)resourceName.deleteCharAt(resourceName.length() - 1);
        resourceName.append(")");

        // entry resource
        Entry entry = null;
        try {
            // EntryType.OUT marks the Redis call as outbound; the possibly key-prefixed args go to
            // both entry and exit.
            entry = SphU.entry(resourceName.toString(), 5, EntryType.OUT, args);
            return joinPoint.proceed();
        }
        catch (BlockException e) {
            // Callers see a Spring DataAccessResourceFailureException with the original
            // BlockException as its cause instead of a Sentinel type.
            throw new DataAccessResourceFailureException("SentinelBlockException",e);
        }
        catch (Exception e) {
            if (!BlockException.isBlockException(e)) {
                // Business exceptions are recorded against the entry before being rethrown;
                // Throwables that are not Exceptions bypass this block and are not traced.
                Tracer.traceEntry(e, entry);
                throw e;
            }
        } finally {
            // Runs on success and failure alike; entry stays null when SphU.entry itself threw, so
            // nothing is exited then.
            if (entry != null) entry.exit(1, args);
        }

        // normally, will not go here.
        return joinPoint.proceed();
    }

    /**
     * Cuts a class name at the first '$', e.g. Foo$Bar$1 becomes Foo.
     */
    private String deleteSpecialChar(String name) {
        StringBuilder sb = new StringBuilder();
        char[] chars = name.toCharArray();
        for(char c : chars) {
            if(c == '$') break;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Compares characters from the end backwards; the length check keeps idx1 from going below
     * zero, e.g. "getValueSerializer" matches Serializer.
     */
    private boolean isSuffixNameMatch(String methodName, char[] matchChars) {
        char[] methodChars = methodName.toCharArray();
        if(methodChars.length < matchChars.length) return false;
        int idx1 = methodChars.length - 1;
        int idx2 = matchChars.length - 1;

        while (idx2 >= 0) {
            if(methodChars[idx1--] != matchChars[idx2--]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-sensitive, character-by-character comparison of the leading characters; names shorter
     * than the prefix never match.
     */
    private boolean isPrefixNameMatch(String methodName, char[] matchChars) {
        char[] methodChars = methodName.toCharArray();
        if(methodChars.length < matchChars.length) return false;

        for(int i = 0; i < matchChars.length; i++) {
            if(methodChars[i] != matchChars[i]) {
                return false;
            }
        }
        return true;
    }
}
