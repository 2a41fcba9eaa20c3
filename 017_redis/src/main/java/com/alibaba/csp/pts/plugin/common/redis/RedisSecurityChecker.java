/*
 * Guards against mixing test and real data in Redis keys. For each key argument it applies the
 * regex-offset rules set for the command: a number captured from the key at or above the rule's
 * offset marks test data. The check throws PtsBlockException when that result disagrees with
 * whether the current trace carries the REDIRECT test bag. The whole check is skipped when data
 * checking is off in RouteConfigManager, or when no rules or key positions are given; compiled
 * patterns are shared through a static cache.
 */
package com.alibaba.csp.pts.plugin.common.redis;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.check.RedisRegexOffsetDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.enums.RedisDataCheckMethodEnum;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.util.redis.CommandEncoder;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class RedisSecurityChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisSecurityChecker.class);

    private static final Charset UTF8 = Charset.forName("utf-8");

    /**
     * ConcurrentHashMap filled on demand; concurrent callers may compile the same regex twice.
     */
    private static final Map<String, Pattern> PATTERN_CACHE = new ConcurrentHashMap<String, Pattern>();

    public static void check(List<BaseDataCheckRule> rules, List<Integer> keyIndex, String command, Object[] commandArgs) {
        if (!RouteConfigManager.enableDataCheck()) {
            LOGGER.debug("redis data check is disabled.");
            return;
        }
        if (rules == null || rules.isEmpty()) {
            return;
        }
        if (keyIndex == null || keyIndex.isEmpty()) {
            return;
        }
        for (Integer index : keyIndex) {
            check(rules, command, CommandEncoder.toString(commandArgs[index]));
        }
    }

    /**
     * Handles only rules whose check method equals RegexOffsetCheck, casting each one to
     * RedisRegexOffsetDataCheckRule, and skips all other methods. Null or empty keys pass without
     * any check.
     */
    public static void check(List<BaseDataCheckRule> rules, String command, String key) {
        if (key == null || key.length() == 0) {
            return;
        }
        for (BaseDataCheckRule rule : rules) {
            if (RedisDataCheckMethodEnum.RegexOffsetCheck.getValue() == rule.getCheckMethod()) {
                regexOffsetCheck((RedisRegexOffsetDataCheckRule) rule, command, key);
            }
        }
    }

    private static void regexOffsetCheck(RedisRegexOffsetDataCheckRule rule, String command, String key) {
        List<RedisRegexOffsetDataCheckRule.KeyRegexOffset> offsets = rule.getRules(command);
        if (offsets == null || offsets.isEmpty()) {
            return;
        }
        for (RedisRegexOffsetDataCheckRule.KeyRegexOffset offset : offsets) {
            // A non-empty keywords value works as a cheap substring prefilter, so the regex runs
            // only on keys that contain it.
            if (offset.getKeywords() != null && !offset.getKeywords().isEmpty()) {
                if (key.indexOf(offset.getKeywords()) < 0) {
                    continue;
                }
            }
            Pattern pattern = PATTERN_CACHE.get(offset.getRegex());
            if (pattern == null) {
                pattern = Pattern.compile(offset.getRegex());
                PATTERN_CACHE.put(offset.getRegex(), pattern);
            }
            Matcher matcher = pattern.matcher(key);
            // Checks every match in the key, not just the first; a configured group number above
            // the pattern's group count is skipped rather than failing.
            while (matcher.find()) {
                if (matcher.groupCount() >= offset.getGroup()) {
                    checkOffset(matcher.group(offset.getGroup()), offset.getOffset(), key);
                }
            }
        }
    }

    private static void checkOffset(String numberText, long offset, String key) {
        // Non-digit captures such as "-5" or "" are ignored, so Long.valueOf never sees a sign;
        // digit strings beyond the long range are ignored too.
        if (!StringUtils.isNumeric(numberText)) {
            return;
        }
        Long longValue;
        try {
            longValue = Long.valueOf(numberText);
        } catch (NumberFormatException e) {
            return;
        }
        // With offset 1000000, a captured "1000123" is test data and passes only under the
        // REDIRECT bag, while a captured "42" passes only without it. Either mismatch is logged
        // and blocks the call.
        boolean isTestData = (longValue >= offset);
        boolean hasTestBag = TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT);
        if (isTestData && hasTestBag) {
            return;
        }
        if (!isTestData && !hasTestBag) {
            return;
        }
        String message = String.format("find mixed data, key=%s, rule=%s", key, offset);
        LOGGER.error(message);
        throw new PtsBlockException(message);

    }

}
