package com.taobao.csp.ahas.service.api.util;

import com.taobao.csp.ahas.service.bridge.annotation.Order;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts objects by the {@link Order} on their class, lowest value first. Objects without it go
 * last; equal values keep their list order.
 */
public class OrderSortUtil {

    public static <T> void sortByOrder(List<T> list) {
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                return Integer.compare(orderOf(o1), orderOf(o2));
            }
        });
    }

    private static int orderOf(Object o) {
        Order order = o.getClass().getAnnotation(Order.class);
        return order == null ? Integer.MAX_VALUE : order.value();
    }
}
