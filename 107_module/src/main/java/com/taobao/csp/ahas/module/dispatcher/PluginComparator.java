/*
 * Orders plugins by the value of the Order annotation on their runtime class, lowest first.
 * Plugins without the annotation count as Integer.MAX_VALUE and so sort last.
 */
package com.taobao.csp.ahas.module.dispatcher;

import com.taobao.csp.ahas.service.bridge.annotation.Order;
import com.taobao.csp.ahas.service.bridge.aop.plugin.AspectPlugin;

import java.util.Comparator;

/**
 * 插件排序
 */
public class PluginComparator implements Comparator<AspectPlugin> {

    /**
     * The comparator keeps no state, so one shared instance serves every sort.
     */
    private static final PluginComparator INSTANCE = new PluginComparator();

    public static PluginComparator getInstance() {
        return INSTANCE;
    }

    /**
     * compare o1 to o2: o1 - o2
     *
     * <li> < 0  -  小于
     * <li> > 0  -  大于
     * <li> = 0  -  等于
     */
    @Override
    public int compare(AspectPlugin o1, AspectPlugin o2) {
        Order order1 = o1.getClass().getAnnotation(Order.class);
        Order order2 = o2.getClass().getAnnotation(Order.class);

        // Example: Order(1) against Order(5) gives a negative result, so the first plugin runs
        // first. Two unannotated plugins compare equal, and because Collections.sort is stable
        // they keep their insertion order.
        Integer v1 = order1 != null ? order1.value() : Integer.MAX_VALUE;
        Integer v2 = order2 != null ? order2.value() : Integer.MAX_VALUE;
        return v1.compareTo(v2);
    }
}
