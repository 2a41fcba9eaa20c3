package cn.lorleto.fx.common.lang.util;

import java.util.Arrays;

/**
 * 数组工具
 */
public class ArrayUtils {

    /**
     * @return 去掉 null 与空白元素后的数组；参数为 null 时返回空数组
     */
    public static String[] ignoreBlank(String... values) {
        if (values == null) {
            return new String[0];
        }
        return Arrays.stream(values).filter(StringUtils::isNotBlank).toArray(String[]::new);
    }

    private ArrayUtils() {
    }
}
