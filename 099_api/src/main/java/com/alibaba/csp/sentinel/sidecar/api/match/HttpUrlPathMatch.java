/*
 * Describes how a URL path is matched and orders such matches like host matches: Exact, then
 * Prefix, then Regex, then Any, with longer Exact or Prefix patterns first; useClientRequestPath
 * plays no part in ordering.
 */
package com.alibaba.csp.sentinel.sidecar.api.match;

import java.util.EnumMap;

import lombok.Data;

/**
 * Match for URL path
 */
@Data
public class HttpUrlPathMatch implements Comparable<HttpUrlPathMatch> {

    /**
     * Matching type
     */
    private Type type;
    /**
     * Matching pattern
     */
    private String pattern;
    /**
     * Use client request path
     */
    private Boolean useClientRequestPath;

    @Override
    public int compareTo(HttpUrlPathMatch o) {
        if (type != o.type) {
            return Type.getOrder(this.type) - Type.getOrder(o.type);
        }
        if (type == Type.Exact || type == Type.Prefix) {
            // Descending length: patterns "/a/b" (4) and "/a" (2) give 2 - 4 = -2, so "/a/b" sorts
            // first.
            return o.pattern.length() - this.pattern.length();
        }
        return 0;
    }

    public enum Type {
        Any,
        Exact,
        Prefix,
        Regex;

        private static final EnumMap<Type, Integer> orderMap = createOrderMap();

        private static EnumMap<Type, Integer> createOrderMap() {
            EnumMap<Type, Integer> map = new EnumMap<>(Type.class);
            for (Type type : Type.values()) {
                // The fall-through gives Exact 0, Prefix 1, Regex 2 and Any 3; a lower order sorts
                // earlier.
                int order = Type.values().length;
                switch (type) {
                    case Exact:
                        order--;
                    case Prefix:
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
            // A null type is ranked as Any, the last position.
            if (type == null) {
                type = Type.Any;
            }
            return orderMap.get(type);
        }
    }
}
