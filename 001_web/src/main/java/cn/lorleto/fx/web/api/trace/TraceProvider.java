package cn.lorleto.fx.web.api.trace;

import java.util.Optional;

/**
 * trace 输出
 */
public interface TraceProvider {

    /**
     * 获取信息
     * @return optional
     */
    Optional<String> get();

}
