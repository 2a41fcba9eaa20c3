package com.alibaba.csp.pts.model.config.route.redis.check;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.redis.enums.RedisDataCheckMethodEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Redis keys are checked by a number a regex captures from them, against an offset.
 */
public class RedisRegexOffsetDataCheckRule extends BaseDataCheckRule {

    private List<KeyRegexOffset> rules = new ArrayList<KeyRegexOffset>();

    public RedisRegexOffsetDataCheckRule() {
        setCheckMethod(RedisDataCheckMethodEnum.RegexOffsetCheck.getValue());
    }

    public List<KeyRegexOffset> getRules() {
        return rules;
    }

    public void setRules(List<KeyRegexOffset> rules) {
        this.rules = rules;
    }

    /**
     * The checks that apply to a command: those naming it (case-insensitively) and those naming
     * no command at all.
     */
    public List<KeyRegexOffset> getRules(String command) {
        List<KeyRegexOffset> result = new ArrayList<KeyRegexOffset>();
        if (rules == null) {
            return result;
        }
        for (KeyRegexOffset rule : rules) {
            if (rule == null || rule.getRegex() == null) {
                continue;
            }
            if (rule.getCommands() == null || rule.getCommands().isEmpty() || containsIgnoreCase(rule.getCommands(), command)) {
                result.add(rule);
            }
        }
        return result;
    }

    private static boolean containsIgnoreCase(Set<String> commands, String command) {
        for (String each : commands) {
            if (each != null && each.equalsIgnoreCase(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One check: keys containing the keywords are matched with the regex, and the number in the
     * group is test data when it is at or above the offset.
     */
    public static class KeyRegexOffset {

        /**
         * Commands the check applies to; empty for all.
         */
        private Set<String> commands;

        private String keywords;

        private String regex;

        private int group = 1;

        private long offset;

        public Set<String> getCommands() {
            return commands;
        }

        public void setCommands(Set<String> commands) {
            this.commands = commands;
        }

        public String getKeywords() {
            return keywords;
        }

        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }

        public String getRegex() {
            return regex;
        }

        public void setRegex(String regex) {
            this.regex = regex;
        }

        public int getGroup() {
            return group;
        }

        public void setGroup(int group) {
            this.group = group;
        }

        public long getOffset() {
            return offset;
        }

        public void setOffset(long offset) {
            this.offset = offset;
        }

        @Override
        public String toString() {
            return "{keywords=" + keywords + ", regex=" + regex + ", group=" + group + ", offset=" + offset + "}";
        }
    }
}
