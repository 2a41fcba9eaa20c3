package com.taobao.csp.switchcenter.bean;

/**
 * Entry of the persisted switch list: which switch has a stored value, and when it was changed.
 */
public class PersistenceSwitch {

    private String name;
    private long lastModifiedTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }
}
