package com.alibaba.csp.pts.util.codec;

import com.taobao.csp.third.com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

/**
 * JSON decoding with the relocated fastjson, so the application's own fastjson is never touched.
 */
public final class JsonCodec {

    private JsonCodec() {
    }

    public static <T> T fromJsonByFastJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * Keeps the type arguments of a generic type, e.g. {@code List<Order>}.
     */
    public static Object fromJsonByFastJson(String json, Type type) {
        return JSON.parseObject(json, type);
    }
}
