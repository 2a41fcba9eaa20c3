package cn.lorleto.fx.common.lang.util;

/**
 * 消息格式化：按顺序用参数替换 pattern 中的 {} 占位符，多余的占位符原样保留，多余的参数忽略。
 * 例如 {@code Message.of("date {} is blank", "x")} 得到 {@code date x is blank}。
 */
public class Message {

    private static final String PLACEHOLDER = "{}";

    public static String of(String pattern, Object... args) {
        if (pattern == null || args == null) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf(PLACEHOLDER, from);
            if (at < 0) {
                break;
            }
            sb.append(pattern, from, at).append(arg);
            from = at + PLACEHOLDER.length();
        }
        return sb.append(pattern.substring(from)).toString();
    }

    private Message() {
    }
}
