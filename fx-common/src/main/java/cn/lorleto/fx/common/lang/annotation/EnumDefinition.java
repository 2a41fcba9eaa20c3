package cn.lorleto.fx.common.lang.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要提供下拉框选项的枚举
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnumDefinition {
    /**
     * 下拉框 key，为空时取枚举的类名
     */
    String value() default "";
}
