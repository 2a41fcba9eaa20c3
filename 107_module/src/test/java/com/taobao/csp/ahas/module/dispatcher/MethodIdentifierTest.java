package com.taobao.csp.ahas.module.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.taobao.csp.ahas.module.bytecode.Descriptor;

import org.junit.jupiter.api.Test;

/**
 * The filter registers a method by Java type names, the listener looks it up by the descriptor of the
 * woven method: both must give the same key.
 */
class MethodIdentifierTest {

    @Test
    void typeNamesAndDescriptorGiveTheSameKey() {
        String desc = "(Ljava/lang/String;I[J[[Ljava/util/Map$Entry;Z)V";
        MethodIdentifier called = new MethodIdentifier("a.B", "run", Descriptor.getParameterDescriptor(desc));
        MethodIdentifier registered = new MethodIdentifier("a.B", "run",
            new String[] {"java.lang.String", "int", "long[]", "java.util.Map$Entry[][]", "boolean"});
        assertEquals(registered, called);
        assertEquals(registered.hashCode(), called.hashCode());
        assertEquals(new MethodIdentifier("a.B", "<init>", new String[0]),
            new MethodIdentifier("a.B", "<init>", Descriptor.getParameterDescriptor("()V")));
        assertNotEquals(registered, new MethodIdentifier("a.B", "run", new String[] {"java.lang.String"}));
    }
}
