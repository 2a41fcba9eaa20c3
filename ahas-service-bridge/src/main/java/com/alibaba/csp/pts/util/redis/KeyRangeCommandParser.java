package com.alibaba.csp.pts.util.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * Every argument from {@code first} on is a key, but for the last {@code trailing} ones: all
 * arguments for DEL or MGET, all but the timeout for BLPOP, all but the operation for BITOP.
 */
class KeyRangeCommandParser extends AbstractCommandParser {

    private final int first;

    private final int trailing;

    KeyRangeCommandParser(int first, int trailing) {
        this.first = first;
        this.trailing = trailing;
    }

    @Override
    public List<Integer> keyIndex(String command, Object[] args) {
        List<Integer> keys = new ArrayList<Integer>();
        int end = (args == null ? 0 : args.length) - trailing;
        for (int i = first; i < end; i++) {
            keys.add(i);
        }
        return keys;
    }
}
