/*
 * Reads the returnValueRule field of a mock rule with fastjson. The value is first parsed as
 * generic JSON, its integer type is matched against the codes of MockReturnValueTypeEnum, and the
 * object is then bound to the matching subclass. Anything that is not an object, has no type or
 * has an unknown type becomes null.
 */
package com.alibaba.csp.pts.model.config.mock;

import com.alibaba.csp.pts.model.config.mock.enums.MockReturnValueTypeEnum;
import com.alibaba.csp.pts.model.config.mock.rule.FixedHttpResponseRule;
import com.alibaba.csp.pts.model.config.mock.rule.FixedReturnValueRule;
import com.alibaba.csp.pts.model.config.mock.rule.RemoteReturnValueRule;
import com.taobao.csp.third.com.alibaba.fastjson.JSONObject;
import com.taobao.csp.third.com.alibaba.fastjson.parser.DefaultJSONParser;
import com.taobao.csp.third.com.alibaba.fastjson.parser.JSONToken;
import com.taobao.csp.third.com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

/**
 * Reads a return-value rule into the subclass its {@code type} names; an unknown or missing type
 * gives null, so the rule falls back to the default provider.
 */
public class ReturnValueRuleDeserializer implements ObjectDeserializer {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // Parsing into a generic value first lets the type be read before a concrete class is
        // chosen. A JSON null or an array is not a JSONObject and returns null.
        Object value = parser.parse(fieldName);
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) value;
        Integer valueType = json.getInteger("type");
        if (valueType == null) {
            return null;
        }
        // valueType is unboxed and compared with the int code, so type 1 binds
        // FixedReturnValueRule, 2 RemoteReturnValueRule and 3 FixedHttpResponseRule.
        if (valueType == MockReturnValueTypeEnum.FIXED.getType()) {
            return (T) json.toJavaObject(FixedReturnValueRule.class);
        }
        if (valueType == MockReturnValueTypeEnum.FROM_REMOTE.getType()) {
            return (T) json.toJavaObject(RemoteReturnValueRule.class);
        }
        if (valueType == MockReturnValueTypeEnum.FIXED_HTTP.getType()) {
            return (T) json.toJavaObject(FixedHttpResponseRule.class);
        }
        return null;
    }

    @Override
    public int getFastMatchToken() {
        // Tells fastjson that the value is expected to start with an opening brace.
        return JSONToken.LBRACE;
    }
}
