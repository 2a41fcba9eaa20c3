package com.alibaba.csp.pts.model.config.mock.rule;

import com.alibaba.csp.pts.model.config.mock.BaseMockRule;

/**
 * Mocks an outgoing HTTP call to a URI.
 */
public class HttpClientMockRule extends BaseMockRule {

    private String httpUri;

    public String getHttpUri() {
        return httpUri;
    }

    public void setHttpUri(String httpUri) {
        this.httpUri = httpUri;
    }
}
