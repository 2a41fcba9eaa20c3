/*
 * Turns request text into a LocalDate by parsing it as a date-time with one of three patterns and
 * keeping only the date part, so "2020-03-14 00:00:00" and "20200314" both give 2020-03-14.
 */
package cn.lorleto.fx.web.api.converter;

import cn.lorleto.fx.common.lang.util.DateUtils;
import cn.lorleto.fx.common.lang.util.Message;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.annotation.Nonnull;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Date转换器，<br/>
 * 主要能对类似{@code 2020-03-14 00:00:00}、{@code 2020-03-14}、{@code 20200314} 这样的格式数据进行转换<br/>
 *
 */
@Component
public class DateConverter implements Converter<String, LocalDate> {

    @Override
    public LocalDate convert(@Nonnull String date) {
        Assert.hasText(date, Message.of("date {} is blank", date));
        final LocalDateTime localDateTime = DateUtils.parse(date, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd");
        // Like the blank check above, a null parse result throws IllegalArgumentException, so the
        // converter never returns null.
        Assert.notNull(localDateTime, Message.of("date {} parse error", date));
        return localDateTime.toLocalDate();
    }
}
