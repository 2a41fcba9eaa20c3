/*
 * Failure response built through a fluent Builder, where callers set code, message, exception
 * class name and trace. build() puts 50000 in place of a null code and the default failure text in
 * place of a null message, then calls the protected constructor, which passes result=false to
 * ResultInfo. parse() turns a JSON string back into a FailInfo through the same builder, and
 * builder(FailInfo) seeds a new builder from an existing instance.
 */
package cn.lorleto.fx.web.api;

import cn.lorleto.fx.common.lang.util.ObjectUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.ToString;

import org.springframework.util.Assert;

/**
 * 请求失败的返回数据
 *
 */
@Getter
@ToString
public class FailInfo extends ResultInfo {
    protected static final Integer DEFAULT_CODE = 50000;
    protected static final String DEFAULT_MESSAGE = "操作失败";

    /**
     * 异常全限定类名
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final String exception;

    protected FailInfo(Integer code, String exception, String message, String trace) {
        super(false, code, message, trace);
        this.exception = exception;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies message, code and trace into the new builder; the exception field is not carried
     * over.
     */
    public static Builder builder(FailInfo info) {
        return builder()
                .message(info.getMessage())
                .code(info.getCode())
                .trace(info.getTrace());
    }

    public static FailInfo parse(@Nonnull String jsonText) {
        // Rejects null, empty or whitespace-only text with IllegalArgumentException before
        // parsing. Only code, message and exception are read, so the trace falls back to the
        // ResultInfo default.
        Assert.hasText(jsonText, "json is blank!");
        JSONObject json = JSON.parseObject(jsonText);
        return builder()
                .code(json.getInteger("code"))
                .message(json.getString("message"))
                .exception(json.getString("exception"))
                .build();
    }

    public static class Builder implements ResultInfo.Builder {
        private Integer code;
        private String message;
        private String exception;
        private String trace;

        @Override
        public Builder code(Integer code) {
            this.code = code;
            return this;
        }

        @Override
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        @Override
        public Builder exception(String exception) {
            this.exception = exception;
            return this;
        }

        @Override
        public Builder trace(String trace) {
            this.trace = trace;
            return this;
        }

        @Override
        public FailInfo build() {
            // Defaults are written back into the builder's own fields, so a second build() from
            // the same builder reuses them.
            code = ObjectUtils.defaultIfNull(code, DEFAULT_CODE);
            message = ObjectUtils.defaultIfNull(message, DEFAULT_MESSAGE);
            return new FailInfo(code, exception, message, trace);
        }
    }
}
