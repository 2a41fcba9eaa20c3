/*
 * Common shape of the API responses: a result flag, a code, an optional message and a trace id,
 * plus the Builder contract that FailInfo and SuccessInfo implement.
 */
package cn.lorleto.fx.web.api;

import cn.lorleto.fx.common.lang.util.StringUtils;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;

/**
 * api响应结果
 *
 */
@Getter
public abstract class ResultInfo implements Serializable {
    protected static final String DEFAULT_TRACE = "none";

    /**
     * 是否正确
     */
    protected Boolean result;

    /**
     * 返回码
     */
    protected Integer code;

    /**
     * 信息说明
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected String message;

    /**
     * 日志跟踪号
     */
    protected String trace;

    protected ResultInfo(Boolean result, Integer code, String message, String trace) {
        this.result = result;
        this.code = code;
        this.message = message;
        // A blank or missing trace is stored as "none" through defaultIfBlank, so trace holds a
        // value after construction.
        this.trace = StringUtils.defaultIfBlank(trace, DEFAULT_TRACE);
    }

    /**
     * 构建器
     */
    public interface Builder {
        /**
         * By default a code is ignored and the builder is returned unchanged. exception and data
         * throw UnsupportedOperationException unless an implementation overrides them.
         */
        default Builder code(Integer code) {
            return this;
        }

        Builder message(String message);

        default Builder exception(String exception) {
            throw new UnsupportedOperationException();
        }

        default Builder data(Object data) {
            throw new UnsupportedOperationException();
        }

        Builder trace(String trace);

        ResultInfo build();
    }
}
