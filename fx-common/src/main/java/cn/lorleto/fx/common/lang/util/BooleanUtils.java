package cn.lorleto.fx.common.lang.util;

/**
 * 布尔工具
 */
public class BooleanUtils {

    /**
     * @return 仅当值为 false 时为 true，null 不算 false
     */
    public static boolean isFalse(Boolean value) {
        return Boolean.FALSE.equals(value);
    }

    private BooleanUtils() {
    }
}
