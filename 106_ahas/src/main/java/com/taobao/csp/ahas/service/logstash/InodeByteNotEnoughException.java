/*
 * Checked exception, declared by InodeFactory.createInode, that carries no data.
 */
package com.taobao.csp.ahas.service.logstash;

public class InodeByteNotEnoughException extends Exception {
}
