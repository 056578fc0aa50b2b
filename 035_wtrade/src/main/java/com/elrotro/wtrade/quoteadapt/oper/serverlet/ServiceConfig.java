/*
 * Connection settings for one service. CMSServerlet copies Ip, Port and bPath into each outgoing
 * request.
 */
package com.elrotro.wtrade.quoteadapt.oper.serverlet;

import java.io.Serializable;

/**
 * 服务配置信息
 * 
 */
public class ServiceConfig implements Serializable, Cloneable {
    /**
     * 名称
     */
    public String name;
    /**
     * IP
     */
    public String Ip;
    /**
     * 端口
     */
    public String Port;
    /**
     * 二进制路径
     */
    public String bPath;
    /**
     * 服务类型
     */
    public int Type;

    /**
     * Uses Object.clone, so the copy shares the same String instances as the source.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
