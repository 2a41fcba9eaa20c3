/*
 * Splits request text into a Long array with StringUtils.splitLongs; blank text short-circuits to
 * an empty array instead of reaching the splitter.
 */
package cn.lorleto.fx.web.api.converter;

import cn.lorleto.fx.common.lang.util.StringUtils;

import javax.annotation.Nonnull;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * long数组转换器，<br/>
 * 字符串类型转长整型数组（空白字符串返回空数组）<br/>
 *
 */
@Component
public class LongArrayConverter implements Converter<String, Long[]> {

    @Override
    public Long[] convert(@Nonnull String ids) {
        if (StringUtils.isBlank(ids)) {
            return new Long[0];
        }
        return StringUtils.splitLongs(ids, false);
    }
}
