/*
 * Enters and exits 2018 named contexts, then opens one more context and requests entries for two
 * resources inside it, exiting each entry and finally the context.
 */
package com.alibaba.csp.sentinel.demo;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.context.ContextUtil;
import com.alibaba.csp.sentinel.slots.block.BlockException;

public class Test {
    public static void main(String[] args) {
        loadContexts();

        try {
            // The exit in finally pairs with this enter, so the context is closed even if an entry
            // call throws.
            ContextUtil.enter("context-more");
            entryFor("abc");
            entryFor("bcd");
        } finally {
            ContextUtil.exit();
        }
    }

    private static void loadContexts() {
        // The names run from a0 to a2017, and each context is exited before the next is entered.
        for (int i = 0; i < 2018; i++) {
            ContextUtil.enter("a" + i);
            ContextUtil.exit();
        }
    }

    private static void fucResources() {
        for (int i = 0; i < 6018; i++) {
            entryFor("a" + i);
        }
    }

    private static void nestedEntry(String a, String b) {
        Entry entry = null;
        try {
            entry = SphU.entry(a);

            entryFor(b);
        } catch (BlockException ex) {
            // Indicate the first resource is blocked.
            ex.printStackTrace();
        } finally {
            if (entry != null) {
                entry.exit();
            }
        }
    }

    private static void entryFor(String resourceName) {
        Entry entry = null;
        try {
            // On a BlockException, entry stays null, so the finally block exits only an entry that
            // was granted.
            entry = SphU.entry(resourceName);
        } catch (BlockException ex) {
            ex.printStackTrace();
        } finally {
            if (entry != null) {
                entry.exit();
            }
        }
    }
}
