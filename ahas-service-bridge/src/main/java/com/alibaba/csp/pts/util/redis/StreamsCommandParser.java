/*
 * Finds the keys of XREAD and XREADGROUP from the first STREAMS argument.
 */
package com.alibaba.csp.pts.util.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * XREAD and XREADGROUP: after the STREAMS option come the keys, then as many ids.
 */
class StreamsCommandParser extends AbstractCommandParser {

    @Override
    public List<Integer> keyIndex(String command, Object[] args) {
        List<Integer> keys = new ArrayList<Integer>();
        int length = args == null ? 0 : args.length;
        for (int i = 0; i < length; i++) {
            if ("STREAMS".equalsIgnoreCase(CommandEncoder.toString(args[i]))) {
                // The keys are half of what follows, rounded down: STREAMS a b 0 0, with STREAMS
                // at 2 of 7 arguments, gives count 2 and keys 3 and 4.
                int count = (length - i - 1) / 2;
                for (int k = 1; k <= count; k++) {
                    keys.add(i + k);
                }
                break;
            }
        }
        return keys;
    }
}
