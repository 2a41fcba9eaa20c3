/*
 * Minimal logging used before the agent's own logging is configured: each method prints one
 * timestamped line with the level, thread name and class name to standard output.
 */
package com.taobao.csp.ahas.starter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ConsoleLogger {

    public static void info(Class clazz, String message) {
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between threads.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String dateTime = dateFormat.format(System.currentTimeMillis());
        String thread = Thread.currentThread().getName();
        System.out.println(String.format("%s INFO [%s] %s : %s", dateTime, thread, clazz.getName(), message));
    }

    public static void warn(Class clazz, String message) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String dateTime = dateFormat.format(System.currentTimeMillis());
        String thread = Thread.currentThread().getName();
        System.out.println(String.format("%s WARN [%s] %s : %s", dateTime, thread, clazz.getName(), message));
    }

    public static void error(Class clazz, String message, Throwable e) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String dateTime = dateFormat.format(System.currentTimeMillis());
        String thread = Thread.currentThread().getName();
        System.out.println(String.format("%s ERROR [%s] %s : %s", dateTime, thread, clazz.getName(), message));
        if (e != null) {
            // The stack trace also goes to standard output, keeping it next to its message line
            // rather than on standard error.
            e.printStackTrace(System.out);
        }
    }
}
