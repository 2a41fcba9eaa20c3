/*
 * Shared helpers for the holders. read turns a JSON array into an unmodifiable list of rule
 * objects, and first and all index such a list by a key that each holder computes through Key.
 */
package com.alibaba.csp.pts.config.manager.holder;

import com.taobao.csp.third.com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading and indexing of the rule lists of the configuration.
 */
final class Rules {

    private Rules() {
    }

    static <T> List<T> read(JSONArray array, Class<? extends T> type) {
        if (array == null) {
            // A missing array reads as an empty list, so callers need no null check.
            return Collections.emptyList();
        }
        List<T> rules = new ArrayList<T>(array.size());
        for (Object rule : array.toJavaList(type)) {
            // Null elements are dropped, so the list can be shorter than the array.
            if (rule != null) {
                rules.add(type.cast(rule));
            }
        }
        return Collections.unmodifiableList(rules);
    }

    interface Key<T> {
        String of(T rule);
    }

    /**
     * Rules by key; the first rule of a key wins, rules without key are left out.
     */
    static <T> Map<String, T> first(List<T> rules, Key<T> key) {
        Map<String, T> index = new HashMap<String, T>();
        for (T rule : rules) {
            String k = key.of(rule);
            // containsKey keeps the first rule of a key, so later duplicates are ignored.
            if (k != null && !index.containsKey(k)) {
                index.put(k, rule);
            }
        }
        return index;
    }

    /**
     * Rules by key, in configuration order.
     */
    static <T> Map<String, List<T>> all(List<T> rules, Key<T> key) {
        Map<String, List<T>> index = new HashMap<String, List<T>>();
        for (T rule : rules) {
            String k = key.of(rule);
            // A rule whose key is null is skipped, so it is reachable only through the full list,
            // as MethodConfigHolder offers.
            if (k == null) {
                continue;
            }
            List<T> list = index.get(k);
            if (list == null) {
                list = new ArrayList<T>();
                index.put(k, list);
            }
            list.add(rule);
        }
        return index;
    }

    static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
