package com.alibaba.csp.pts.model.config.route.none;

import com.alibaba.csp.pts.model.config.route.BaseDataRouteRule;

/**
 * Stands for "no route rule" where a cache needs a non-null value.
 */
public class NoneDataRouteRule extends BaseDataRouteRule {
}
