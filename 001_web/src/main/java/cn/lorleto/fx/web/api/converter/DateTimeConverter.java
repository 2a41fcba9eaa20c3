/*
 * Turns request text into a LocalDateTime using the same three patterns as the date converter, but
 * keeps the full value; how date-only input such as "20200314" gets its time part is left to
 * DateUtils.
 */
package cn.lorleto.fx.web.api.converter;

import cn.lorleto.fx.common.lang.util.DateUtils;
import cn.lorleto.fx.common.lang.util.Message;

import java.time.LocalDateTime;

import javax.annotation.Nonnull;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * DateTime转换器，<br/>
 * 主要能对类似{@code 2020-03-14 00:00:00}、{@code 2020-03-14}、{@code 20200314} 这样的格式数据进行转换<br/>
 *
 */
@Component
public class DateTimeConverter implements Converter<String, LocalDateTime> {

    @Override
    public LocalDateTime convert(@Nonnull String time) {
        // Blank input and a null parse result both throw IllegalArgumentException, so null is
        // never returned.
        Assert.hasText(time, Message.of("date time {} is blank", time));
        final LocalDateTime localDateTime = DateUtils.parse(time, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd");
        Assert.notNull(localDateTime, Message.of("date time {} parse error", time));
        return localDateTime;
    }
}
