/*
 * Converter used by both sidecar data sources: it unwraps the pushed text with RulesAcmFormat,
 * logs the inner data and parses it as JSON into an AppHttpApiMatch.
 */
package com.alibaba.csp.sentinel.sidecar.app.acm.datasource.parser;

import com.alibaba.csp.ahas.shaded.com.alibaba.csp.sentinel.datasource.acm.RulesAcmFormat;
import com.alibaba.csp.sentinel.datasource.Converter;
import com.alibaba.csp.sentinel.sidecar.api.match.AppHttpApiMatch;
import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSON;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpApiDefinitionParser implements Converter<String, AppHttpApiMatch> {

    private static final Logger logger = LoggerFactory.getLogger(HttpApiDefinitionParser.class);

    @Override
    public AppHttpApiMatch convert(String source) {
        // Blank input yields null, which the manager's listener treats as having no API
        // definitions.
        if (StringUtil.isBlank(source)) {
            return null;
        }
        String data = new RulesAcmFormat(source).getData();
        logger.info("[HttpApiDefinitionParser] Get data: {}", data);
        return JSON.parseObject(data, AppHttpApiMatch.class);
    }
}
