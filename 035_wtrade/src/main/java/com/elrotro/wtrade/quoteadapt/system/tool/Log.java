/*
 * Offers tag-and-message logging calls at six levels, each with and without a Throwable. Every
 * body is empty, so no call records anything, and DEBUG is not read here.
 */
package com.elrotro.wtrade.quoteadapt.system.tool;

public class Log {

    //log开关
    public static final boolean DEBUG = true;

    /**
     * Callers such as CmsNetWork.byteTOInputStream pass a tag and a message, and both are ignored.
     */
    public static void i(String tag, Object msg) {
    }

    public static void d(String tag, Object msg) {
    }

    public static void e(String tag, Object msg) {
    }

    public static void w(String tag, Object msg) {
    }


    public static void v(String tag, Object msg) {
    }

    public static void wtf(String tag, Object msg) {
    }


    public static void i(String tag, Object msg, Throwable throwable) {
    }

    public static void d(String tag, Object msg, Throwable throwable) {
    }

    public static void e(String tag, Object msg, Throwable throwable) {
    }

    public static void w(String tag, Object msg, Throwable throwable) {
    }

    public static void v(String tag, Object msg, Throwable throwable) {
    }

    public static void wtf(String tag, Object msg, Throwable throwable) {
    }
}
