/*
 * Scans packages for enums marked with EnumDefinition and turns each one into a list of
 * label/value select options keyed by an alias. scan finds and loads the classes, scanSelectOption
 * gives each enum a key and checks that no two enums share it, and converterSelectOption reads
 * each enum's constants through reflection. SelectOption is the immutable pair that the conversion
 * produces.
 */
package cn.lorleto.fx.web.support;

import cn.lorleto.fx.common.lang.annotation.EnumDefinition;
import cn.lorleto.fx.common.lang.annotation.EnumKey;
import cn.lorleto.fx.common.lang.annotation.EnumLabel;
import cn.lorleto.fx.common.lang.util.CollectionUtils;
import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.fx.common.lang.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.util.ClassUtils;

/**
 * 枚举扫描器
 *
 */
public class EnumDefinitionScanner {

    private static final Logger log = LoggerFactory.getLogger(EnumDefinitionScanner.class);
    private static final Logger logger = LoggerFactory.getLogger(EnumDefinitionScanner.class);
    private final ClassPathScanningCandidateComponentProvider scan;

    public EnumDefinitionScanner() {
        // false turns off the default component filters, so only the EnumDefinition filter below
        // decides which classes become candidates.
        this.scan = new ClassPathScanningCandidateComponentProvider(false);
        this.scan.addIncludeFilter(
                (metadataReader, metadataReaderFactory) -> metadataReader.getAnnotationMetadata().hasAnnotation(EnumDefinition.class.getName())
        );
    }

    public Set<Class<? extends Enum<?>>> scan(String... packageNames) {

        // A set, so a class reached through overlapping package names is counted and returned only
        // once.
        final Set<Class<? extends Enum<?>>> classes = new HashSet<>();
        for (String packageName : packageNames) {
            logger.info("扫描包: {}", packageName);
            for (final BeanDefinition candidate : this.scan.findCandidateComponents(packageName)) {
                try {
                    final Class<?> cls = ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
                    // The annotation can sit on a non-enum class; such classes are matched by the
                    // filter but dropped here.
                    if (cls.isEnum()) {
                        classes.add((Class<? extends Enum<?>>) cls);
                    }
                } catch (IllegalArgumentException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        log.info("扫描到 @{} 注解的枚举有 {} 个", EnumDefinition.class.getName(), classes.size());
        return classes;
    }

    /**
     * Returns alias to options for every annotated enum in the packages, or throws if two enums
     * resolve to the same alias.
     */
    public Map<String, List<SelectOption>> scanSelectOption(String... packageNames) {
        final Map<String, List<SelectOption>> map = new HashMap<>();
        final Map<String, List<Class<? extends Enum>>> conflictMap = new HashMap<>();
        for (Class<? extends Enum<?>> enumClass : this.scan(packageNames)) {
            final EnumDefinition annotation = enumClass.getAnnotation(EnumDefinition.class);
            // A blank annotation value falls back to the simple class name, e.g. two enums named
            // Status in different packages, both without an alias, both get the key "Status".
            final String key = StringUtils.isBlank(annotation.value()) ? enumClass.getSimpleName() : annotation.value();
            final List<SelectOption> selectOptions = this.converterSelectOption(enumClass);
            // A duplicate key overwrites the earlier entry here; conflictMap keeps every class per
            // key so the overwrite is caught below.
            map.put(key, selectOptions);
            conflictMap.computeIfAbsent(key, k -> new ArrayList<>()).add((Class<? extends Enum>) enumClass);
            logger.info("{} ( {} ) {}", key, enumClass.getName(), selectOptions);
        }
        final ArrayList<String> conflict = new ArrayList<>();
        conflictMap.forEach((key, values) -> {
            if (values.size() > 1) {
                conflict.add(Message.of("key: {}, 请使用 @{} 进行别名设置\n\t冲突存在于枚举类: {}",
                        key, EnumDefinition.class.getName(), values.stream().map(Class::getName).collect(Collectors.joining(", ")))
                );
            }
        });
        // All conflicting keys are reported together, one message per key joined by line
        // separators, and no partial map is returned.
        if (CollectionUtils.isNotEmpty(conflict)) {
            throw new RuntimeException(String.join(System.lineSeparator(), conflict));
        } else {
            return map;
        }
    }

    /**
     * Maps each constant, in declaration order, to an option. The label comes from the first
     * declared field annotated with EnumLabel and the value from the first annotated with EnumKey,
     * and each falls back to the constant's name(). Example: a constant ENABLE whose label field
     * holds "启用" and with no key field gives {label=启用, value=ENABLE}.
     */
    public List<SelectOption> converterSelectOption(Class<? extends Enum> enumClass) {
        final Optional<Field> labelField = Stream.of(enumClass.getDeclaredFields())
                .filter(field -> Objects.nonNull(field.getAnnotation(EnumLabel.class))).findFirst();
        final Optional<Field> keyField = Stream.of(enumClass.getDeclaredFields())
                .filter(field -> Objects.nonNull(field.getAnnotation(EnumKey.class))).findFirst();

        return Stream.of(enumClass.getEnumConstants()).map(enumObject -> {
            Function<Field, String> map = field -> {
                try {
                    // Needed because the annotated fields are usually private.
                    field.setAccessible(true);
                    // String.valueOf turns a null field into the text "null", so the non-null
                    // checks in SelectOption are not triggered by null field contents.
                    return String.valueOf(FieldUtils.readField(field, enumObject));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            };
            final String labelValue = labelField.map(map).orElse(enumObject.name());
            final String keyValue = keyField.map(map).orElse(enumObject.name());
            return SelectOption.of(labelValue, keyValue);
        }).collect(Collectors.toList());
    }

    /**
     * Immutable label/value pair; both parts are checked to be non-null when built.
     */
    public static class SelectOption implements Serializable {
        private final String label;
        private final String value;

        public static SelectOption of(String label, String value) {
            return new SelectOption(label, value);
        }

        public SelectOption(String label, String value) {
            this.label = Objects.requireNonNull(label, "label is null.");
            this.value = Objects.requireNonNull(value, "value is null.");
        }

        @Override
        public String toString() {
            return String.format("{label=%s, value=%s}", this.label, this.value);
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

    }

}
