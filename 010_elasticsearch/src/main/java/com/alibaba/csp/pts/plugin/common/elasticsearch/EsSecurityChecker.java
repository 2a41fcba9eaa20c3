/*
 * Blocks Elasticsearch requests whose data and traffic kind disagree. check pairs every extracted
 * field with every rule and passes those of the field-offset kind to checkFieldOffset. That method
 * reads the field's threshold, turns the value into a long and compares the two: a value at or
 * above the threshold counts as test data, and a lower positive one counts as regular data. The
 * current tracer's REDIRECT test bag marks test traffic. A mix of the two kinds is logged and
 * raised as PtsBlockException, which propagates out of check.
 */
package com.alibaba.csp.pts.plugin.common.elasticsearch;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.elasticsearch.check.EsFieldOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.elasticsearch.enums.EsDataCheckMethodEnum;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Es安全检查，发现压测数据与流量类型不匹配时阻断请求
 */
public class EsSecurityChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(EsSecurityChecker.class);

    public static void check(Map<String, Object> fieldValues, List<BaseDataCheckRule> dataCheckRules) {
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            for (BaseDataCheckRule rule : dataCheckRules) {
                // Rules of other check methods are skipped, and the cast in checkFieldOffset
                // relies on this filter.
                if (EsDataCheckMethodEnum.FieldOffsetCheck.getValue() == rule.getCheckMethod()) {
                    checkFieldOffset(entry, rule);
                }
            }
        }
    }


    private static void checkFieldOffset(Map.Entry<String, Object> entry, BaseDataCheckRule rule) {
        Long offset = ((EsFieldOffsetCheckRule)rule).getOffset(entry.getKey());
        if (offset == null || offset <= 0) {
            return;
        }

        Object value = entry.getValue();
        // The values of one field from several documents of a bulk request are checked one by one.
        if (value instanceof Object[]) {
            for (Object each : (Object[]) value) {
                checkFieldOffset(new AbstractMap.SimpleEntry<String, Object>(entry.getKey(), each), rule);
            }
            return;
        }
        long dataOffset = 0;
        // Floating values are truncated by longValue, so 1.9 becomes 1. Values of any other type,
        // and strings with non-digit characters such as a minus sign, keep 0 and are skipped
        // below.
        if (value instanceof Number) {
            dataOffset = ((Number) value).longValue();
        } else if (value instanceof String && StringUtils.isNumeric((String) value)) {
            try {
                dataOffset = Long.valueOf(value.toString());
            } catch (NumberFormatException e) {
                // A digit-only value beyond the long range is left unchecked.
                return;
            }
        }

        if (dataOffset <= 0) {
            return;
        }

        boolean isMiddlewareOrUserData = true;
        // Example: with offset 1000000, value 1000005 is test data and value 42 is regular data.
        // Sending 42 with test traffic, or 1000005 without it, is blocked.
        if (dataOffset >= offset) {
            isMiddlewareOrUserData = false;
        }
        boolean isTestFlow = TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT);
        // 压测数据且压测流量
        if (!isMiddlewareOrUserData && isTestFlow) {
            // 越界校验通过
            return;
        }
        // 非压测数据且非压测流量
        if (isMiddlewareOrUserData && !isTestFlow) {
            // 越界校验通过
            return;
        }

        String message = String.format("find mixed data, value=%s, rule=%s, offset=%s",
            value, entry.getKey(), offset);
        LOGGER.error(message);
        throw new PtsBlockException(message);
    }
}
