/*
 * Wraps each intercepted Kafka consumer poll in two Sentinel async entries: one named after the
 * subscribed topics or pattern, carrying the group id as an argument, and one named after the
 * group. beforeAdvice acquires both and pushes them onto a per-thread stack. afterAdvice and
 * throwAdvice pop and exit them in reverse order, and throwAdvice first records the error on each.
 * If either entry is blocked, the poll fails with a Kafka exception instead of running.
 */
package com.alibaba.csp.sentinel.adapter.kafka.consumer;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Pattern;

public class KafkaConsumerEnhancer implements Enhancer {
    /**
     * Per-thread stack of open entries. Each poll pushes the topic entry and then the group entry,
     * so popping from the tail gives the group entry first. Repeated or nested calls on one thread
     * stack up instead of overwriting each other.
     */
    private final ThreadLocal<LinkedList<AsyncEntry>> listThreadLocal = new ThreadLocal<LinkedList<AsyncEntry>>() {
        @Override
        protected LinkedList<AsyncEntry> initialValue() {
            return new LinkedList<>();
        }
    };

    /**
     * Built on the first block and then shared by every instance and thread. Its stack trace is
     * emptied, so reusing it carries no frames.
     */
    private static Throwable throwable;

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        Object target = event.getTarget();
        String groupId = (String) ReflectUtil.getFieldValue(target, "groupId", true);
        Object subscriptions = ReflectUtil.getFieldValue(target, "subscriptions", true);
        Set<String> subscription = (Set<String>) ReflectUtil.getFieldValue(subscriptions, "subscription", true);
        // With pattern subscription the topic set is empty, so the resource is named after the
        // regex instead. Without either (manual assignment before kafka-clients 2.3) the resource
        // is "Topic: []".
        if (subscription == null || subscription.size() == 0) {
            Pattern subscribedPattern = (Pattern) ReflectUtil.getFieldValue(subscriptions, "subscribedPattern", true);
            if (subscribedPattern != null) {
                subscription = new HashSet<>(Collections.singleton(subscribedPattern.pattern()));
            }
        }
        AsyncEntry topicEntry = null;
        try {
            // Entry type OUT with count 1, and the group id is passed as an argument so
            // parameter-based rules can key on it. For topics a and b the resource reads like
            // "Topic: [a, b]", in the set's iteration order.
            topicEntry = SphU.asyncEntry("Topic: " + Arrays.toString(subscription.toArray()), EntryType.OUT, 1, new Object[]{groupId});
            AsyncEntry groupEntry = SphU.asyncEntry("Group: " + groupId, EntryType.OUT);
            // Entries are pushed only after both succeed, so a block leaves nothing on the stack
            // for the after or throw advice to pop; a topic entry already taken is exited here.
            listThreadLocal.get().addLast(topicEntry);
            listThreadLocal.get().addLast(groupEntry);
        } catch (BlockException be) {
            if (topicEntry != null) {
                topicEntry.exit();
            }
            if (throwable == null) {
                // The Kafka exception class is loaded through the intercepted call's class loader,
                // which may differ from this plugin's loader.
                throwable = (Throwable) Class.forName("org.apache.kafka.common.KafkaException", true, event.getClassLoader()).getConstructor(String.class).newInstance("SentinelBlockException");
                throwable.setStackTrace(new StackTraceElement[0]);
            }
            // interrupt process
            InterruptProcessException.throwThrowsImmediately(throwable);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        // The group entry was pushed last, so it is exited before the topic entry. The null checks
        // cover an empty stack.
        AsyncEntry groupEntry = listThreadLocal.get().pollLast();
        if (groupEntry != null) {
            groupEntry.exit();
        }
        AsyncEntry topicEntry = listThreadLocal.get().pollLast();
        if (topicEntry != null) {
            topicEntry.exit();
        }
    }

    @Override
    public void throwAdvice(InvokeEvent event, Throwable t) throws Exception {
        AsyncEntry groupEntry = listThreadLocal.get().pollLast();
        if (groupEntry != null) {
            // Records the thrown error against the entry before exiting it, so Sentinel's
            // exception statistics count it.
            Tracer.traceEntry(t, groupEntry);
            groupEntry.exit();
        }
        AsyncEntry topicEntry = listThreadLocal.get().pollLast();
        if (topicEntry != null) {
            Tracer.traceEntry(t, topicEntry);
            topicEntry.exit();
        }
    }

}
