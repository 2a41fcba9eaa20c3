package com.alibaba.csp.pts.util.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * Key 0 plus the argument after a STORE or STOREDIST option, as SORT key ... STORE destination or
 * GEORADIUS key ... STORE destination.
 */
class OptionKeyCommandParser extends AbstractCommandParser {

    @Override
    public List<Integer> keyIndex(String command, Object[] args) {
        List<Integer> keys = new ArrayList<Integer>(2);
        int length = args == null ? 0 : args.length;
        if (length == 0) {
            return keys;
        }
        keys.add(0);
        for (int i = 1; i < length - 1; i++) {
            String option = CommandEncoder.toString(args[i]);
            if ("STORE".equalsIgnoreCase(option) || "STOREDIST".equalsIgnoreCase(option)) {
                keys.add(i + 1);
                i++;
            }
        }
        return keys;
    }
}
