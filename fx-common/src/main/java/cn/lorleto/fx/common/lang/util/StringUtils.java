package cn.lorleto.fx.common.lang.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具，在 commons-lang3 的基础上增加分隔与命名转换。
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * 包名等列表的分隔符：逗号、分号与空白
     */
    private static final String LIST_SEPARATORS = ",; \t\n";

    private static final Pattern LINE_PATTERN = Pattern.compile("_(\\w)");

    /**
     * 按逗号、分号或空白分隔，空白项不返回
     */
    public static String[] split(final String str) {
        return split(str, LIST_SEPARATORS);
    }

    /**
     * 逗号分隔的数字转为长整型数组，空白项忽略
     *
     * @param str           如 1,2,3
     * @param ignoreInvalid 为 true 时忽略不是数字的项，否则抛出 NumberFormatException
     * @return 长整型数组
     */
    public static Long[] splitLongs(final String str, final boolean ignoreInvalid) {
        List<Long> values = new ArrayList<>();
        for (String item : split(str, ',')) {
            if (isBlank(item)) {
                continue;
            }
            try {
                values.add(Long.valueOf(item.trim()));
            } catch (NumberFormatException e) {
                if (!ignoreInvalid) {
                    throw e;
                }
            }
        }
        return values.toArray(new Long[0]);
    }

    /**
     * 下划线转驼峰，如 order_status 转为 orderStatus
     */
    public static String lineToHump(final String str) {
        if (str == null) {
            return null;
        }
        Matcher matcher = LINE_PATTERN.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, matcher.group(1).toUpperCase());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 首字母大写
     */
    public static String firstToUpper(final String str) {
        return capitalize(str);
    }
}
