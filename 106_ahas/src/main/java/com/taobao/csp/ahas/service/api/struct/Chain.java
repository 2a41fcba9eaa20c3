package com.taobao.csp.ahas.service.api.struct;

/**
 * A link of a singly linked chain.
 */
public abstract class Chain<T> {

    private T next;

    public T getNext() {
        return next;
    }

    public void setNext(T next) {
        this.next = next;
    }
}
