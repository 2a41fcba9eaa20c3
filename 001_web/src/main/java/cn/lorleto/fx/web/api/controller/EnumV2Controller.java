/*
 * REST endpoint that serves select-option lists for enums found by EnumDefinitionScanner.
 * afterPropertiesSet fills hmEnums once, after property injection, from a fixed package list plus
 * the configured packages. The GET handlers only read that map, returning either the whole map or
 * one entry looked up by a normalised key.
 */
package cn.lorleto.fx.web.api.controller;

import cn.lorleto.fx.common.exception.business.impl.DataNotFoundException;
import cn.lorleto.fx.common.lang.util.ArrayUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.fx.web.api.annotation.ResponseResult;
import cn.lorleto.fx.web.support.EnumDefinitionScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ResponseResult
@RequestMapping({"/enums/v2", "/open-api/enums/v2"})
public class EnumV2Controller implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(EnumV2Controller.class);

    // Filled once in afterPropertiesSet and only read afterwards; get() returns this same
    // instance.
    private final Map<String, List<EnumDefinitionScanner.SelectOption>> hmEnums = new HashMap<>();

    private final String[] PACKAGES = new String[]{"cn.lorleto.fx", "cn.pconline.ad", "cn.lorleto.ado", "cn.pcauto.sem"};

    private final String ENUM_SUFFIX = "Enum";

    @Value("${mybatis-plus.type-enums-package:}")
    private String mybatisEnums;

    @Value("${app.enums.package:}")
    private String enumsPackage;

    @GetMapping
    public Map<String, List<EnumDefinitionScanner.SelectOption>> get() {
        return hmEnums;
    }

    @GetMapping("/{id}")
    public List<EnumDefinitionScanner.SelectOption> getEnums(@PathVariable("id") String id) {
        // An exact match on the raw path value wins before any rewriting.
        if (hmEnums.containsKey(id)) {
            return hmEnums.get(id);
        }
        // lineToHump
        id = StringUtils.lineToHump(id);
        //firstToUpper
        id = StringUtils.firstToUpper(id);
        List<EnumDefinitionScanner.SelectOption> result = hmEnums.get(id);
        // Falls back to the suffixed name: an id normalised to OrderStatus that is absent is
        // retried as OrderStatusEnum. Ids already ending in Enum get no retry.
        if (Objects.isNull(result) && !id.endsWith(ENUM_SUFFIX)) {
            result = hmEnums.get(id + ENUM_SUFFIX);
        }
        if (Objects.isNull(result)) {
            // The message shows the normalised id, not the one from the request.
            throw new DataNotFoundException("找不到数据下拉框 key=" + id);
        }
        return result;
    }

    @Override
    public void afterPropertiesSet() {
        EnumDefinitionScanner enumDefinitionScanner = new EnumDefinitionScanner();
        List<String> packages = new ArrayList<>(Arrays.asList(PACKAGES));
        // Both properties default to empty and pass through ignoreBlank. Each remaining value is
        // split into package names, and the set removes repeats among them, though not against
        // PACKAGES.
        packages.addAll(Stream.of(ArrayUtils.ignoreBlank(mybatisEnums, enumsPackage))
                .flatMap(pks -> Stream.of(StringUtils.split(pks)))
                .collect(Collectors.toSet())
        );
        hmEnums.putAll(enumDefinitionScanner.scanSelectOption(packages.toArray(String[]::new)));
    }
}
