/*
 * Before the matched basicConsume runs, copies the queue-name argument onto the consumer's PTS
 * field and logs the stored value. The after and throw advice do nothing.
 */
package com.alibaba.csp.pts.plugin.initializer.rabbit.amqp.v4x;

import com.taobao.csp.ahas.service.bridge.aop.field.PTSFieldAccessor;
import com.taobao.csp.ahas.service.bridge.aop.plugin.EnhancerHandler;
import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ChannelNEnhancerQueueHandler implements EnhancerHandler {
	private final static Logger LOGGER = LoggerFactory.getLogger(ChannelNEnhancerQueueHandler.class);

	@Override
	public boolean accept(InvokeEvent event) {
		// Accepts every call, so which calls reach the advice is decided only by the pointcut.
		return true;
	}

	@Override
	public void beforeAdvice(InvokeEvent event) {
		// basicConsume的第0个参数为队列名, 第6个参数为消费者; 将队列名写入消费者的PTS字段
		String queue = (String)event.getMethodArg(0);
		// Index 6 is the Consumer slot in the seven-parameter signature the pointcut requires, so
		// these indexes hold only while both lists agree.
		Object consumer = event.getMethodArg(6);
		PTSFieldAccessor.setFieldValue(consumer, queue);
		// Reads the field back so the log shows what was stored next to the argument.
		String queueSet = (String)PTSFieldAccessor.getFieldValue(consumer, String.class);
		LOGGER.info("consumer={}, queue={}, ptsField={}", consumer.getClass(), queue, queueSet);

	}

	@Override
	public void afterAdvice(InvokeEvent event, Object result) {
	}

	@Override
	public void throwAdvice(InvokeEvent event, Throwable throwable) {
	}
}
