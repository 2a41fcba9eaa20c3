/*
 * Last-in-first-out stack whose top is the last list element, so push and pop work at the list's
 * end without shifting elements. peek and pop check for emptiness first and throw instead of
 * returning null, so null elements can still be pushed and told apart from an empty stack.
 */
package com.alibaba.csp.pts.util.collection;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * Unsynchronized stack on an ArrayList.
 */
public class ArrayStack<E> {

    private final ArrayList<E> elements = new ArrayList<E>();

    public void push(E element) {
        elements.add(element);
    }

    /**
     * @throws EmptyStackException when empty
     */
    public E peek() {
        if (elements.isEmpty()) {
            throw new EmptyStackException();
        }
        return elements.get(elements.size() - 1);
    }

    /**
     * @throws EmptyStackException when empty
     */
    public E pop() {
        if (elements.isEmpty()) {
            throw new EmptyStackException();
        }
        return elements.remove(elements.size() - 1);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }
}
