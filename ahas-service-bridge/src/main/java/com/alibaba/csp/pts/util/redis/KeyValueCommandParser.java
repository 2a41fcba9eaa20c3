package com.alibaba.csp.pts.util.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * Key and value pairs, as MSET k1 v1 k2 v2: the keys are at the even positions.
 */
class KeyValueCommandParser extends AbstractCommandParser {

    @Override
    public List<Integer> keyIndex(String command, Object[] args) {
        List<Integer> keys = new ArrayList<Integer>();
        int length = args == null ? 0 : args.length;
        for (int i = 0; i < length; i += 2) {
            keys.add(i);
        }
        return keys;
    }
}
