package com.taobao.csp.ahas.sentinel.api;

/**
 * 资源调用的流量类型：IN 为入口流量，OUT 为出口流量
 */
public enum EntryType {
    IN,
    OUT
}
