/*
 * Supplies one shared list of file suffixes for scripts, styles, images and HTML pages.
 */
package com.alibaba.csp.pts.plugin.common.web;

import java.util.Arrays;
import java.util.List;

/**
 * 请求资源后缀
 *
 */
public class WebExtensionList {

    private final static List<String> IGNORE_EXTENSIONS = Arrays.asList(".js", ".css", ".jpg", ".gif", ".ico", ".bmp", ".png", ".tiff", ".tga", ".html", ".htm");

    public static List<String> excludes() {
        // Returns the shared fixed-size list itself, so add or remove throws, but set changes it
        // for every caller.
        return IGNORE_EXTENSIONS;
    }
}
