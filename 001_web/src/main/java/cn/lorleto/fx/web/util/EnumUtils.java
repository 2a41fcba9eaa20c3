/*
 * Turns an array of IOptionEnum constants into label/value options, using the description as label
 * and the constant name as value.
 */
package cn.lorleto.fx.web.util;

import cn.lorleto.fx.common.lang.enums.IOptionEnum;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class EnumUtils {


    public static List<Option> toOptions(IOptionEnum[] values, boolean dbValue) {
        ArrayList<Option> options = new ArrayList<>();
        for (IOptionEnum value : values) {
            // When dbValue is true, constants whose getValue throws any exception are left out;
            // the value itself is not used.
            if (dbValue) {
                try {
                    value.getValue();
                } catch (Exception ignore) {
                    continue;
                }
            }
            options.add(new Option(value.getDescription(), value.name()));
        }
        return options;
    }

    private EnumUtils() {
    }

    /**
     * Plain holder for one option; unlike SelectOption it accepts null parts and any value type.
     */
    public static class Option {
        /**
         * 选项展示名
         */
        private final String label;
        /**
         * 选项值
         */
        private final Object value;

        public String getLabel() {
            return this.label;
        }

        public Object getValue() {
            return this.value;
        }

        public Option(final String label, final Object value) {
            this.label = label;
            this.value = value;
        }

    }

}
