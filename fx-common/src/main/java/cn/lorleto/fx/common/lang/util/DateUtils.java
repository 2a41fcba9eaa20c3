package cn.lorleto.fx.common.lang.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 依次按给定格式解析，返回第一个成功的结果；只有日期的格式得到当天零点。
     *
     * @param text     文本
     * @param patterns 格式，如 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd、yyyyMMdd
     * @return 解析结果，全部格式都不匹配时返回 null
     */
    public static LocalDateTime parse(String text, String... patterns) {
        if (text == null) {
            return null;
        }
        for (String pattern : patterns) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
            try {
                return LocalDateTime.parse(text, formatter);
            } catch (DateTimeParseException ignore) {
                // the pattern may hold no time part
            }
            try {
                return LocalDate.parse(text, formatter).atStartOfDay();
            } catch (DateTimeParseException ignore) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * @return 当前时间，格式 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(DEFAULT_PATTERN));
    }

    private DateUtils() {
    }
}
