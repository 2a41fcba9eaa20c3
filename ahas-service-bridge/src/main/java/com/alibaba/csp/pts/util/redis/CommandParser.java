package com.alibaba.csp.pts.util.redis;

import java.util.List;

/**
 * Reads a Redis command's arguments (the command name itself not included).
 */
public interface CommandParser {

    /**
     * Indexes of the arguments that are keys, in order; empty when there are none.
     */
    List<Integer> keyIndex(String command, Object[] args);

    /**
     * Where the command sets an expire time, or null when it sets none.
     */
    CommandExpire expireTime(String command, Object[] args);
}
