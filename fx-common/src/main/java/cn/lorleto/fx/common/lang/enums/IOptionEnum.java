/*
 * Lets an enum expose its constants as label/value options. toOptions walks the constants in
 * declaration order and pairs each description with the constant name, not with getValue's result.
 * getValue serves only as a probe when filtering, so a constant counts as a combination exactly
 * when that call throws.
 */
package cn.lorleto.fx.common.lang.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 可作为下拉框选项的枚举
 */
public interface IOptionEnum {

    /**
     * @return 存储值；组合项（没有单一存储值的选项）抛出异常
     */
    Object getValue();

    /**
     * @return 选项展示名
     */
    String getDescription();

    /**
     * @return 枚举常量名
     */
    String name();

    /**
     * 枚举的所有选项，选项值为常量名
     *
     * @param clazz             枚举类
     * @param filterCombination 为 true 时去掉组合项（getValue 抛出异常的常量）
     * @return 选项列表
     */
    static List<Option> toOptions(Class<? extends IOptionEnum> clazz, boolean filterCombination) {
        List<Option> options = new ArrayList<>();
        for (IOptionEnum value : clazz.getEnumConstants()) {
            if (filterCombination) {
                try {
                    // The result is discarded and only whether the call throws matters: such a
                    // constant is dropped when filterCombination is true and kept when it is
                    // false.
                    value.getValue();
                } catch (Exception ignore) {
                    continue;
                }
            }
            options.add(new Option(value.getDescription(), value.name()));
        }
        return options;
    }

    /**
     * 下拉框选项
     */
    class Option {
        private final String label;
        private final Object value;

        public Option(String label, Object value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public Object getValue() {
            return value;
        }
    }
}
