package com.elrotro.wtrade.quoteadapt.oper.serverlet;

/**
 * 服务类型定义
 * 
 */
public class ServiceType {
    /**
     * 上海长版后台1
     */
    public final static int SHLongV1 = 0;
    /**
     * 上海长版后台2
     */
    public final static int SHLongV2 = 1;
}
