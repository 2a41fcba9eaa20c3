/*
 * Checks the composable class and method matchers. Class matchers test a class name and a
 * ClassInfo carrying the class loader. Name matchers compare exact names, a witness matcher checks
 * visibility of a class from that loader, and And and Or combine them. Method matchers test a name
 * and a MethodInfo with parameter type names; name matchers combine through And, Or and Not.
 * ParameterMethodMatcher compares parameter types in an exact, a leading-prefix and an in-order
 * mode chosen by its second argument.
 */
package com.taobao.csp.ahas.service.bridge.aop;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.AndClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.OrClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.WitnessClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ManyNameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NotMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MatcherTest {

    private static boolean method(MethodMatcher matcher, String name, String... parameterTypes) {
        // Only the name and parameter type names are filled; the other MethodInfo fields are left
        // as 1 and null.
        return matcher.isMatched(name, new MethodInfo(1, name, parameterTypes, null, null));
    }

    private static boolean type(ClassMatcher matcher, String name, ClassLoader loader) {
        // The loader is the only part that varies, which is what the witness matcher looks
        // through.
        return matcher.isMatched(name, new ClassInfo(1, name, "java.lang.Object", null, null, loader));
    }

    @Test
    void classMatchersCombineNamesAndWitness() {
        ClassLoader loader = getClass().getClassLoader();
        ClassMatcher names = new NameClassMatcher(Arrays.asList("a.Consumer", "a.KafkaConsumer"));
        assertTrue(type(names, "a.KafkaConsumer", loader));
        // Names are compared in full, so a longer name with a listed prefix fails.
        assertFalse(type(names, "a.KafkaConsumerX", loader));

        ClassMatcher or = new OrClassMatcher().or(new NameClassMatcher("a.Jedis")).or(new NameClassMatcher("a.BinaryJedis"));
        assertTrue(type(or, "a.BinaryJedis", loader));
        assertFalse(type(or, "a.Other", loader));

        // The witness is this test class: visible from its own loader, not from an empty one.
        String witness = MatcherTest.class.getName();
        ClassMatcher and = new AndClassMatcher().and(names).and(new WitnessClassMatcher(witness, 1));
        assertTrue(type(and, "a.Consumer", loader));
        // A URLClassLoader with no URLs and a null parent sees only bootstrap classes, so the test
        // class is invisible to it.
        ClassLoader bare = new URLClassLoader(new URL[0], null);
        assertFalse(type(and, "a.Consumer", bare));
        // With 0 as its second argument, the same witness matches even from the bare loader.
        assertTrue(type(new WitnessClassMatcher(witness, 0), "a.Consumer", bare));
        // An And with no members matches nothing.
        assertFalse(type(new AndClassMatcher(), "a.Consumer", loader));
    }

    @Test
    void methodMatchersByNameAndCombination() {
        // Constructor names such as <init> are matched like any other name.
        assertTrue(method(new NameMethodMatcher("<init>"), "<init>"));
        assertTrue(method(new NameMethodMatcher(Arrays.asList("get", "set")), "set", "java.lang.String"));
        assertFalse(method(new NameMethodMatcher("get"), "getAll"));
        assertTrue(method(new ManyNameMethodMatcher(new HashSet<String>(Arrays.asList("incr", "decr"))), "decr"));

        // Not inverts its member, so any name other than close or quit matches.
        MethodMatcher notExcluded = new NotMethodMatcher().not(new NameMethodMatcher(Arrays.asList("close", "quit")));
        assertTrue(method(notExcluded, "get"));
        assertFalse(method(notExcluded, "quit"));

        MethodMatcher or = new OrMethodMatcher().or(new NameMethodMatcher("clearBatch"))
            .or(new AndMethodMatcher().and(new NameMethodMatcher("setInt"))
                .and(new ParameterMethodMatcher(new String[] {"int"}, 1)));
        assertTrue(method(or, "clearBatch"));
        // Mode 1 needs only the leading parameters to match, so setInt(int, int) passes and
        // setInt(String, int) fails.
        assertTrue(method(or, "setInt", "int", "int"));
        assertFalse(method(or, "setInt", "java.lang.String", "int"));
        // An empty And method matcher is expected to reject every method, just like the class one.
        assertFalse(method(new AndMethodMatcher(), "get"));
    }

    @Test
    void parameterMatcherModes() {
        // Mode 0 needs the whole parameter list to equal the given types.
        MethodMatcher exact = new ParameterMethodMatcher(new String[] {"long"}, 0);
        assertTrue(method(exact, "poll", "long"));
        assertFalse(method(exact, "poll", "long", "int"));
        // A null type array in mode 0 matches only methods without parameters.
        assertTrue(method(new ParameterMethodMatcher(null, 0), "init"));
        assertFalse(method(new ParameterMethodMatcher(null, 0), "init", "int"));

        MethodMatcher prefix = new ParameterMethodMatcher(new String[] {"java.lang.Runnable"}, 1);
        assertTrue(method(prefix, "execute", "java.lang.Runnable"));
        assertTrue(method(prefix, "execute", "java.lang.Runnable", "long"));
        // The given type has to come first in mode 1; in a later position it does not count.
        assertFalse(method(prefix, "execute", "long", "java.lang.Runnable"));

        // Mode 2 looks for the listed types in this order anywhere in the list, by exact name, so
        // a.ServersConfig is not taken for a.Config.
        MethodMatcher contains = new ParameterMethodMatcher(new String[] {"a.Config", "java.util.UUID"}, 2);
        assertTrue(method(contains, "<init>", "a.Config", "java.util.UUID"));
        assertTrue(method(contains, "<init>", "a.ServersConfig", "a.Config", "java.util.UUID"));
        assertFalse(method(contains, "<init>", "java.util.UUID", "a.Config"));
        assertFalse(method(contains, "<init>", "byte[]", "a.Config"));
    }
}
