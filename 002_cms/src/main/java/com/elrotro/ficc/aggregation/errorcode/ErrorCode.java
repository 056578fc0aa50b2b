/*
 * Represents a module-scoped error code with a message, and keeps each constructed instance in a
 * static map so a code string can be turned back into its object.
 */
package com.elrotro.ficc.aggregation.errorcode;

import java.util.HashMap;
import java.util.Map;

public class ErrorCode {
    private static Map<String, ErrorCode> allErrors = new HashMap<>();

    protected String errorCode = "Cms";
    protected String errorMessage = "";
    protected String toString = "Error";

    /**
     * @param errorCate 错误类别(所在模块),英文字符串
     * @param errorCode 错误代码
     * @param errorMessage 错误信息
     * 对外暴露的错误代码 CMS-<错误类别>-xxxx
     * 其中错误编码部分固定为4位数字.
     */
    public ErrorCode(String errorCate, int errorCode, String errorMessage) {
        // %4d pads with spaces, which are then turned into zeros: 7 gives "   7" and then "0007",
        // so with category AGGREGATION the code is CMS-AGGREGATION-0007; numbers over four digits
        // are not cut.
        this.errorCode = "CMS-" + errorCate + "-" + String.format("%4d", errorCode).replace(' ', '0');
        this.errorMessage = errorMessage;
        this.toString = this.errorCode + "(" + this.errorMessage + ")";
        register(this);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return toString;
    }

    /**
     * A repeated code only prints a warning, and the new instance replaces the old one in the map.
     */
    private static void register(ErrorCode errorCode) {
        if (allErrors.containsKey(errorCode.getErrorCode())) {
            System.err.println("Duplicate error code" + errorCode.toString());
        }
        allErrors.put(errorCode.getErrorCode(), errorCode);
    }

    /**
     * Returns null for a code that no loaded class has created.
     */
    public static ErrorCode getErrorCode(String errorCode) {
        return allErrors.get(errorCode);
    }
}
