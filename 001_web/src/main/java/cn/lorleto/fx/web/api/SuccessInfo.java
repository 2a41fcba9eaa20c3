/*
 * Success counterpart to FailInfo. Its Builder collects code, message, data and trace, and build()
 * puts 20000 and the default success message in place of nulls before calling the constructor,
 * which sets result=true. builder(SuccessInfo) copies all four values from an existing instance
 * into a fresh builder.
 */
package cn.lorleto.fx.web.api;

import cn.lorleto.fx.common.lang.util.ObjectUtils;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.ToString;

/**
 * 请求成功的返回数据
 *
 */
@Getter
@ToString
public class SuccessInfo extends ResultInfo {
    protected static final Integer DEFAULT_CODE = 20000;
    protected static final String DEFAULT_MESSAGE = "操作成功";

    /**
     * 返回数据
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected Object data;

    protected SuccessInfo(Integer code, String message, Object data, String trace) {
        super(true, code, message, trace);
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SuccessInfo info) {
        return builder()
                .message(info.getMessage())
                .code(info.getCode())
                .data(info.getData())
                .trace(info.getTrace());
    }

    public static class Builder implements ResultInfo.Builder {
        protected Integer code;
        protected String message;
        private Object data;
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
        public Builder data(Object data) {
            // A String payload becomes the message rather than data, so data("saved") leaves data
            // null and sets message to "saved". It also replaces any message set earlier.
            if (data instanceof String) {
                return message((String) data);
            }
            this.data = data;
            return this;
        }

        @Override
        public Builder trace(String trace) {
            this.trace = trace;
            return this;
        }

        @Override
        public SuccessInfo build() {
            // Only nulls are replaced here; the trace default is applied later by the ResultInfo
            // constructor.
            code = ObjectUtils.defaultIfNull(code, DEFAULT_CODE);
            message = ObjectUtils.defaultIfNull(message, DEFAULT_MESSAGE);
            return new SuccessInfo(code, message, data, trace);
        }
    }
}
