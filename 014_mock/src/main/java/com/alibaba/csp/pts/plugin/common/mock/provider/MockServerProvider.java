/*
 * Builds a mocked result by asking a remote service. The request parameters come from the rule's
 * parameter map, and values containing "$" are evaluated as expressions against the call's
 * arguments. The parameters are sent through HttpRequestSender, and createObject converts the
 * response body using the invoked method's generic return type. Results of this type are not
 * cached by the base class.
 */
package com.alibaba.csp.pts.plugin.common.mock.provider;

import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;
import com.alibaba.csp.pts.plugin.common.mock.http.HttpRequestSender;
import com.alibaba.csp.pts.util.expression.ExpressionUtil;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * 远端mock类型的provider
 *
 */
public class MockServerProvider extends BaseMockProvider {

    private static Logger LOGGER = LoggerFactory.getLogger(MockProvider.class);

    @Override
    public Integer getType() {
        return MockReturnValueTypeEnum.FROM_REMOTE.getType();
    }

    /**
     * 请求远端获取返回值内容，并构造具体对象
     *
     * @param request 模拟请求
     */
    @Override
    public Object getMockedObject(MockRequest request) throws Exception {
        // A rule that is not a RemoteReturnValueRule gives null, which the base class returns as
        // the value.
        RemoteReturnValueRule valueRule = request.getReturnValueRule(RemoteReturnValueRule.class);
        if (valueRule == null) {
            return null;
        }

        Map<String, String> params = createRequestParams(valueRule, request.getBizMethodArgs());

        String body = HttpRequestSender.sendRequest(valueRule, params);

        Type genericReturnType = request.getInvokeEvent().getMethod().getGenericReturnType();

        return createObject(request.getClassLoader(), request.getReturnType(), body, genericReturnType);
    }

    /**
     * Entries with an empty key or value are dropped, so {"id": ""} sends nothing for id. The
     * method arguments are exposed to expressions under the single context key "params".
     */
    private Map<String, String> createRequestParams(RemoteReturnValueRule valueRule, Object[] methodArgs) {
        Map<String, String> parameters = valueRule.getParameters();
        if (parameters == null || parameters.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> newParameters = new HashMap<String, String>(parameters.size());

        Map<String, Object> context = new HashMap<String, Object>(parameters.size());
        context.put("params", methodArgs);

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (!StringUtils.isEmpty(entry.getKey()) && !StringUtils.isEmpty(entry.getValue())) {
                // Values without "$" are copied literally, so {"id": "123"} is sent as id=123.
                if (entry.getValue().indexOf("$") != -1) {
                    String evaluate = ExpressionUtil.evaluate(context, entry.getValue());
                    newParameters.put(entry.getKey(), evaluate);
                } else {
                    newParameters.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return newParameters;
    }

}
