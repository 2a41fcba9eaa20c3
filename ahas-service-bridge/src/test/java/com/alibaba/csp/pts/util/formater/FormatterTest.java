package com.alibaba.csp.pts.util.formater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class FormatterTest {

    @Test
    void redisEndpointJoinsNodesAndDatabase() {
        // The null node is expected to be skipped, so only two nodes are joined by a comma.
        String nodes = EndpointFormatter.toHostAndPortString(Arrays.asList("10.0.0.1:7000", null, "10.0.0.2:7001"));
        assertEquals("redis://10.0.0.1:7000,10.0.0.2:7001/0", EndpointFormatter.redisFormat(nodes, 0));
        // The database may be passed as a number or as text; either way it ends up after the last
        // slash.
        assertEquals("redis://127.0.0.1:6379/3", EndpointFormatter.redisFormat("127.0.0.1:6379", "3"));
        // An empty node list is expected to give an empty string rather than null.
        assertEquals("", EndpointFormatter.toHostAndPortString(Collections.<String>emptyList()));
    }

    @Test
    void parametersAreReadableTextWithBytesDecoded() {
        byte[][] jedisArgs = {"user:1".getBytes(), "v".getBytes()};
        assertEquals("[user:1, v]", ParameterFormatter.format(jedisArgs));
        Object key = "user:1".getBytes();
        // A lone byte array passed as an Object is decoded as text, without brackets.
        assertEquals("user:1", ParameterFormatter.format(key));
        assertEquals("[1, null, [a, b], [3, 4]]",
            ParameterFormatter.format(new Object[] {1, null, new String[] {"a", "b"}, new int[] {3, 4}}));

        StringBuilder builder = new StringBuilder("p=");
        ParameterFormatter.format(builder, new Object[] {"x"});
        assertEquals("p=[x]", builder.toString());
    }

    @Test
    void longParametersAreCut() {
        char[] chars = new char[300];
        Arrays.fill(chars, 'a');
        String value = new String(chars);
        // A 300-character value is expected to keep its first 256 characters, followed by three
        // dots.
        assertEquals(value.substring(0, 256) + "...", ParameterFormatter.format((Object) value));
        Object[] many = new Object[10];
        Arrays.fill(many, value);
        String text = ParameterFormatter.format(many);
        // Ten 300-character values add up to far more than 1024 characters, so the joined text is
        // expected to be cut to 1024 characters plus three dots.
        assertEquals(1024 + 3, text.length());
        assertTrue(text.endsWith("..."));
    }
}
