/*
 * Declares one entry point, launch, which takes a single string of data.
 */
package com.taobao.csp.ahas.service.bootstrap;

public interface Bootstrap {

    void launch(String data);

}
