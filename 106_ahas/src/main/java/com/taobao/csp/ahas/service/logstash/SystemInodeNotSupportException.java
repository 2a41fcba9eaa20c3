package com.taobao.csp.ahas.service.logstash;

/**
 *
 * 系统不支持捕获inode
 */
public class SystemInodeNotSupportException extends Exception {
}
