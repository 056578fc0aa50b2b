/*
 * Holds request header fields; writeCode reads its static seq and ver, incrementing seq per
 * request.
 */
package com.elrotro.wtrade.quoteadapt.oper.quote.pack;

public class Pack_ASK_HEAD //请求报文
{
	public byte  type=PackDefine.TYPE_ALL;//系统标示
	public byte[] sessionID=new byte[16];//会话标示
	public static  short seq=1;//异步标示
	public static byte ver=PackDefine.VER;
	public byte code;//请求功能号
	public byte language=1;//中文
	
	public Pack_ASK_HEAD()
	{
		sessionID[sessionID.length-1]=1;
	}
}
