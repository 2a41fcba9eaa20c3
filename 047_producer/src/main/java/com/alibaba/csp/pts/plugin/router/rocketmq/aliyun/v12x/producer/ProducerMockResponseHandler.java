/*
 * Ends an intercepted producer call with a mocked outcome in place of a real send.
 * returnImmediately builds a SendResult carrying a timestamped message ID and the message's topic.
 * For sendAsync it passes that result to the callback, for send it is passed to
 * throwReturnImmediately, and any other method passes null. throwImmediately hands the given error
 * to throwThrowsImmediately.
 */
package com.alibaba.csp.pts.plugin.router.rocketmq.aliyun.v12x.producer;

import com.alibaba.csp.pts.plugin.common.mock.MockResponseHandler;
import com.alibaba.csp.pts.plugin.common.mock.provider.MockRequest;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.taobao.csp.ahas.service.bridge.exception.InterruptProcessException;

class ProducerMockResponseHandler implements MockResponseHandler {

    private final static String METHOD_SEND_ASYNC = "sendAsync";
    private final static String METHOD_SEND = "send";

    @Override
    public void returnImmediately(MockRequest request, Object value) throws InterruptProcessException {
        Message message = request.getInvokeEvent().getMethodArg(0);
        SendResult result = new SendResult();
        // The ID is the prefix pts_mocked_ followed by the current time in milliseconds.
        result.setMessageId("pts_mocked_" + System.currentTimeMillis());
        result.setTopic(message.getTopic());

        // support sendAsync(Message, SendCallback)
        if (METHOD_SEND_ASYNC.equals(request.getInvokeEvent().getMethodName())) {
            SendCallback callback = request.getInvokeEvent().getMethodArg(1);
            // A null callback skips notification; the call still completes through the null return
            // below.
            if (callback != null) {
                callback.onSuccess(result);
            }
        }

        // Only send, in either overload, gets the result as its value; sendAsync and sendOneway
        // take the null branch.
        if (METHOD_SEND.equals(request.getInvokeEvent().getMethodName())) {
            InterruptProcessException.throwReturnImmediately(result);
        } else {
            InterruptProcessException.throwReturnImmediately(null);
        }

    }

    @Override
    public void throwImmediately(MockRequest request, Throwable e) throws InterruptProcessException {
        InterruptProcessException.throwThrowsImmediately(e);
    }


}
