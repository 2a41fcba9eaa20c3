/*
 * Deprecated enum endpoint that maps the simple names of IOptionEnum implementations to their
 * classes and turns one class into options per request. init runs after injection: it builds the
 * package list from fixed prefixes plus the mybatis-plus enum packages, scans those classpath URLs
 * with Reflections, and stores an unmodifiable name-to-class map. getEnums normalises the path id,
 * looks it up with an optional Enum suffix, and delegates to IOptionEnum.toOptions.
 */
package cn.lorleto.fx.web.api.controller;

import cn.lorleto.fx.common.lang.enums.IOptionEnum;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.fx.web.api.annotation.ResponseResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ResponseResult
@RequestMapping({"/enums", "/open-api/enums"})
@Deprecated
public class EnumsDeprecatedController {
    private static final Logger log = LoggerFactory.getLogger(EnumsDeprecatedController.class);

    // Keyed by simple class name, so classes from different packages share one namespace.
    private Map<String, Class<? extends IOptionEnum>> hmEnums = null;

    private final String[] PACKAGES = new String[]{"cn.pconline.ad", "cn.pconline.ada", "cn.pcauto.sem"};

    private final String ENUM_SUFFIX = "Enum";

    @Value("${mybatis-plus.type-enums-package:}")
    private String mybatisEnums;

    @PostConstruct
    public void init() {
        // 获取所有可用的package
        List<String> packages = new ArrayList<>(Arrays.asList(PACKAGES));
        // A blank property adds nothing. Otherwise, entries that are blank after splitting are
        // dropped and the rest are trimmed.
        if (StringUtils.isNotBlank(mybatisEnums)) {
            packages.addAll(Arrays.stream(StringUtils.split(mybatisEnums))
                    .filter(org.apache.commons.lang3.StringUtils::isNotBlank)
                    .map(org.apache.commons.lang3.StringUtils::trim)
                    .collect(Collectors.toList())
            );
        }

        // 获取所有URL
        Collection<URL> urls = packages.stream()
                .flatMap(pg -> ClasspathHelper.forPackage(pg, getClass().getClassLoader()).stream())
                .collect(Collectors.toList());

        // 获取所有IOptionEnum的实现
        Reflections reflections = new Reflections(
                new ConfigurationBuilder()
                        .setUrls(urls)
                        .setScanners(new SubTypesScanner(true))
        );
        // Collectors.toMap throws IllegalStateException if two implementations share a simple
        // name, which fails init and with it bean creation.
        hmEnums = Collections.unmodifiableMap(reflections.getSubTypesOf(IOptionEnum.class).stream()
                .collect(Collectors.toMap(
                        Class::getSimpleName,
                        value -> value
                ))
        );
    }

    @GetMapping("/{id}")
    public List<IOptionEnum.Option> getEnums(@PathVariable("id") String id, @RequestParam(value = "filterCombination", required = false, defaultValue = "false") boolean filterCombination) {
        // lowerCamelCase
        id = StringUtils.lineToHump(id);
        //upperCamelCase
        id = StringUtils.firstToUpper(id);
        Class<? extends IOptionEnum> clazz = hmEnums.get(id);
        // Unlike the v2 controller there is no lookup on the raw id; only the normalised name and
        // its Enum-suffixed form are tried.
        if (clazz == null && !id.endsWith(ENUM_SUFFIX)) {
            clazz = hmEnums.get(id + ENUM_SUFFIX);
        }
        // A missing enum surfaces as IllegalArgumentException with this message.
        Assert.notNull(clazz, "找不到对应的enum");
        // filterCombination is false when the query parameter is absent and is passed straight to
        // toOptions.
        return IOptionEnum.toOptions(clazz, filterCombination);
    }
}
