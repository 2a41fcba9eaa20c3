package cn.lorleto.fx.common.lang.util;

/**
 * 对象工具
 */
public class ObjectUtils {

    /**
     * @return object 为 null 时返回 defaultValue，否则返回 object
     */
    public static <T> T defaultIfNull(T object, T defaultValue) {
        return object != null ? object : defaultValue;
    }

    private ObjectUtils() {
    }
}
