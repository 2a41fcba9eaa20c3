package com.taobao.csp.switchcenter.bean;

/**
 * A pushed value of one switch, with the time it was changed at.
 */
public class SwitchModify {

    private final String name;
    private final String value;
    private final long lastModifiedTime;

    public SwitchModify(String name, String value, long lastModifiedTime) {
        this.name = name;
        this.value = value;
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }
}
