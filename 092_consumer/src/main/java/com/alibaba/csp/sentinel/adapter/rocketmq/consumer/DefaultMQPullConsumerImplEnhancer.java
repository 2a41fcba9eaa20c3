/*
 * Guards each matched pull call with two Sentinel entries, one for the topic and one for the
 * consumer group. beforeAdvice opens both and pushes them onto a per-thread stack. afterAdvice or
 * throwAdvice then pops and exits them in reverse order: group first, then topic. throwAdvice also
 * records the error on each entry. The stack lets nested pull calls on one thread each unwind
 * their own pair, as long as each beforeAdvice that pushed entries is matched by exactly one after
 * or throw advice.
 */
package com.alibaba.csp.sentinel.adapter.rocketmq.consumer;

import com.alibaba.csp.sentinel.AsyncEntry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.taobao.csp.ahas.sentinel.api.SentinelBlockException;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Enhancer;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;
import com.taobao.csp.ahas.service.bridge.util.ReflectUtil;

import java.util.LinkedList;

public class DefaultMQPullConsumerImplEnhancer implements Enhancer {

    /**
     * Per-thread LIFO of open entries; each successful beforeAdvice adds two, and each after or
     * throw advice removes up to two.
     */
    private final ThreadLocal<LinkedList<AsyncEntry>> listThreadLocal = new ThreadLocal<LinkedList<AsyncEntry>>() {
        @Override
        protected LinkedList<AsyncEntry> initialValue() {
            return new LinkedList<AsyncEntry>();
        }
    };

    /**
     * One shared instance is thrown for every blocked call, so it carries no per-call detail.
     */
    private static final SentinelBlockException SENTINEL_BLOCK_EXCEPTION = new SentinelBlockException("SentinelBlockException",
            DefaultMQPullConsumerImplEnhancer.class);

    @Override
    public void beforeAdvice(InvokeEvent event) throws Exception {
        Object[] methodArguments = event.getMethodArgs();

        // Reads the private wrapper consumer held by the target and takes its consumerGroup, so
        // the group does not come from the call's arguments.
        Object defaultMQPullConsumer = ReflectUtil.getFieldValue(event.getTarget(), "defaultMQPullConsumer", true);
        String consumerGroup = (String) ReflectUtil.getFieldValue(defaultMQPullConsumer, "consumerGroup", true);

        // The second method argument must expose a "topic" field; the pointcut matches methods by
        // name only, so both matched methods must share this argument layout.
        String topic = (String)ReflectUtil.getFieldValue(methodArguments[1], "topic", true);

        AsyncEntry topicEntry = null;
        try {
            // Resources are named by prefix. For example, topic "T" and group "G" give "Topic: T"
            // and "Group: G". The group is passed as the topic entry's argument with a count of 1.
            topicEntry = SphU.asyncEntry("Topic: " + topic, EntryType.OUT, 1, new Object[]{consumerGroup});
            AsyncEntry groupEntry = SphU.asyncEntry("Group: " + consumerGroup, EntryType.OUT);
            // Entries are pushed only after both succeed; if the group entry blocks, the topic
            // entry is exited below.
            listThreadLocal.get().addLast(topicEntry);
            listThreadLocal.get().addLast(groupEntry);
        } catch (BlockException e) {
            // topicEntry is null when the topic entry itself was the one that blocked, so only an
            // already-opened topic entry is exited here.
            if (topicEntry != null) {
                topicEntry.exit();
            }
            InterruptProcessException.throwThrowsImmediately(SENTINEL_BLOCK_EXCEPTION);
        }
    }

    @Override
    public void afterAdvice(InvokeEvent event, Object returnValue) throws Exception {
        // Pops in reverse of push order, so the group entry added last comes off first. If the
        // list is empty, nothing is exited.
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
    public void throwAdvice(InvokeEvent event, Throwable throwable) throws Exception {
        AsyncEntry groupEntry = listThreadLocal.get().pollLast();
        if (groupEntry != null) {
            Tracer.traceEntry(throwable, groupEntry);
            groupEntry.exit();
        }

        AsyncEntry topicEntry = listThreadLocal.get().pollLast();
        if (topicEntry != null) {
            Tracer.traceEntry(throwable, topicEntry);
            topicEntry.exit();
        }
    }

}
