package com.alibaba.csp.pts.util.redis;

import java.util.concurrent.TimeUnit;

/**
 * Where a command carries an expire time: the argument index, whether it is a point in time (unix
 * time, as EXPIREAT) or a duration (as EXPIRE), and its unit.
 */
public class CommandExpire {

    private final int index;

    private final boolean at;

    private final TimeUnit unit;

    public CommandExpire(int index, boolean at, TimeUnit unit) {
        this.index = index;
        this.at = at;
        this.unit = unit;
    }

    public int getIndex() {
        return index;
    }

    public boolean isAt() {
        return at;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return "CommandExpire{index=" + index + ", at=" + at + ", unit=" + unit + "}";
    }
}
