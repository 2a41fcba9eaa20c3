package com.alibaba.csp.pts.util.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys at fixed positions, e.g. 0 for GET, 0 and 1 for RENAME; positions beyond the arguments are
 * left out. No positions at all for commands without keys.
 */
class KeyPositionCommandParser extends AbstractCommandParser {

    private final int[] positions;

    KeyPositionCommandParser(int... positions) {
        this.positions = positions;
    }

    @Override
    public List<Integer> keyIndex(String command, Object[] args) {
        List<Integer> keys = new ArrayList<Integer>(positions.length);
        int length = args == null ? 0 : args.length;
        for (int position : positions) {
            if (position < length) {
                keys.add(position);
            }
        }
        return keys;
    }
}
