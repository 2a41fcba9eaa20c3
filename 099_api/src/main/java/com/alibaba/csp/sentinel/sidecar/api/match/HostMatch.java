/*
 * Describes how a request host is matched, by a type and a pattern, and orders such matches so
 * that an ascending sort puts more specific ones first: Exact, then Suffix, then Regex, then Any,
 * with longer Exact or Suffix patterns ahead of shorter ones.
 */
package com.alibaba.csp.sentinel.sidecar.api.match;

import java.util.EnumMap;

import lombok.Data;

/**
 * Match for host
 */
@Data
public class HostMatch implements Comparable<HostMatch> {

    /**
     * Matching type
     */
    private Type type;
    /**
     * Matching pattern
     */
    private String pattern;

    @Override
    public int compareTo(HostMatch o) {
        // A null type ranks as Any, so null compared with Any returns 0.
        if (type != o.type) {
            // 不同的枚举类型，匹配优先级不同，所以优先类型的匹配顺序
            return Type.getOrder(this.type) - Type.getOrder(o.type);
        }
        // 如果是相同类型，Exact 和 Suffix 顺序取决于模式长度
        if (type == Type.Exact || type == Type.Suffix) {
            // 按模式长度降序，较长的模式排在前面
            return o.pattern.length() - this.pattern.length();
        }
        // Two Regex or two Any matches compare equal whatever their patterns.
        return 0;
    }


    public enum Type {
        Any,
        Exact,
        Suffix,
        Regex;

        private static final EnumMap<Type, Integer> orderMap = createOrderMap();

        /**
         * With four values, every case falls through to the end: Exact takes four decrements (0),
         * Suffix three (1), Regex two (2), Any one (3).
         */
        private static EnumMap<Type, Integer> createOrderMap() {
            EnumMap<Type, Integer> map = new EnumMap<>(Type.class);
            for (Type type : Type.values()) {
                // case 之间没有 break，会一直向下执行递减
                int order = Type.values().length;
                switch (type) {
                    case Exact:
                        order--;
                    case Suffix:
                        order--;
                    case Regex:
                        order--;
                    case Any:
                        order--;
                }
                map.put(type, order);
            }
            return map;
        }

        public static Integer getOrder(Type type) {
            if (type == null) {
                type = Type.Any;
            }
            return orderMap.get(type);
        }
    }
}
