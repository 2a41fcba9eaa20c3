/*
 * Service named FrameworkService for its AbstractService base, whose start, restart, pause and
 * destroy hooks all do nothing.
 */
package com.taobao.csp.ahas.service.pts;

import com.taobao.csp.ahas.service.api.service.AbstractService;

public class FrameworkService extends AbstractService {

    public FrameworkService() {
        super("FrameworkService");
    }

    @Override
    protected void doStart() {

    }

    @Override
    protected void doRestart() {

    }

    @Override
    protected void doPause() {

    }

    @Override
    protected void doDestroy() {

    }
}
