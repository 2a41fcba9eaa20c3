package cn.lorleto.fx.common.lang.util;

import java.util.Map;

/**
 * Map 工具
 */
public class MapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    private MapUtils() {
    }
}
