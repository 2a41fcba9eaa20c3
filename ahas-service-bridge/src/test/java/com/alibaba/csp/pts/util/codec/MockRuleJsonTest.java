/*
 * Decodes mock rules with JsonCodec.fromJsonByFastJson. The nested returnValueRule must become the
 * subclass chosen by its numeric type field, with defaults filled in for fields the JSON leaves
 * out. An unknown type gives null, and a generic Type such as a list of HttpClientMockRule must
 * produce elements of that class rather than plain maps.
 */
package com.alibaba.csp.pts.util.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;
import com.alibaba.csp.pts.model.config.mock.rule.HttpClientMockRule;
import com.alibaba.csp.pts.model.config.mock.rule.MethodInvokeMockRule;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;

import java.lang.reflect.Type;
import java.util.List;

import org.junit.jupiter.api.Test;

class MockRuleJsonTest {

    @Test
    void returnValueRuleIsReadAsTheKindItsTypeNames() {
        // Type 3 selects FixedHttpResponseRule, the same number as
        // MockReturnValueTypeEnum.FIXED_HTTP.
        HttpClientMockRule fixed = JsonCodec.fromJsonByFastJson("{\"httpUri\":\"/order\",\"rt\":20,"
            + "\"returnValueRule\":{\"type\":3,\"statusCode\":503,\"returnBody\":\"busy\"}}", HttpClientMockRule.class);
        assertEquals(20, fixed.getRt());
        FixedHttpResponseRule response = (FixedHttpResponseRule) fixed.getReturnValueRule();
        assertEquals(MockReturnValueTypeEnum.FIXED_HTTP.getType(), (int) response.getType());
        assertEquals(503, response.getStatusCode());
        assertEquals("busy", response.getReturnBody());

        // Type 2 selects RemoteReturnValueRule, and only the address is given.
        MethodInvokeMockRule remote = JsonCodec.fromJsonByFastJson("{\"className\":\"a.B\",\"parameterTypes\":[\"int\"],"
            + "\"returnValueRule\":{\"type\":2,\"mockApiAddr\":\"http://127.0.0.1:8080/mock\"}}", MethodInvokeMockRule.class);
        RemoteReturnValueRule remoteRule = (RemoteReturnValueRule) remote.getReturnValueRule();
        assertEquals("http://127.0.0.1:8080/mock", remoteRule.getMockApiAddr());
        // Fields absent from the JSON keep their defaults: the request method is GET, and the two
        // timeouts add up to 4000. Only their sum is fixed here.
        assertEquals("GET", remoteRule.getRequestMethod());
        assertEquals(4000, remoteRule.getConnectTimeout() + remoteRule.getSocketTimeout());

        // Type 99 matches no kind, so the rule is left null instead of failing the whole decode.
        assertNull(JsonCodec.fromJsonByFastJson("{\"returnValueRule\":{\"type\":99}}", HttpClientMockRule.class)
            .getReturnValueRule());
    }

    @Test
    void genericTypeKeepsItsArguments() throws Exception {
        // A parameterized type cannot be written as a class literal, so it is taken from the
        // declared return type of orders.
        Type type = MockRuleJsonTest.class.getDeclaredMethod("orders").getGenericReturnType();
        Object orders = JsonCodec.fromJsonByFastJson("[{\"httpUri\":\"/a\"}]", type);
        assertTrue(((List<?>) orders).get(0) instanceof HttpClientMockRule);
    }

    /**
     * Exists only to carry its generic return type and is never called.
     */
    static List<HttpClientMockRule> orders() {
        return null;
    }
}
