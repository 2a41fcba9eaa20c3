package com.alibaba.csp.pts.util.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * The argument at {@code numKeysIndex} counts the keys that follow it, as EVAL script numkeys
 * key... arg... or ZUNIONSTORE destination numkeys key...; {@code leading} keys (the destination)
 * come before it.
 */
class NumKeysCommandParser extends AbstractCommandParser {

    private final int numKeysIndex;

    private final int[] leading;

    NumKeysCommandParser(int numKeysIndex, int... leading) {
        this.numKeysIndex = numKeysIndex;
        this.leading = leading;
    }

    @Override
    public List<Integer> keyIndex(String command, Object[] args) {
        List<Integer> keys = new ArrayList<Integer>();
        int length = args == null ? 0 : args.length;
        for (int position : leading) {
            if (position < length) {
                keys.add(position);
            }
        }
        if (numKeysIndex >= length) {
            return keys;
        }
        long numKeys;
        try {
            numKeys = CommandEncoder.toLong(args[numKeysIndex]);
        } catch (NumberFormatException e) {
            return keys;
        }
        for (int i = numKeysIndex + 1; i < length && i <= numKeysIndex + numKeys; i++) {
            keys.add(i);
        }
        return keys;
    }
}
