/*
 * Integer codes for NetAsk.type: HTTP GET (the default), HTTP POST, and non-HTTP network.
 */
package com.elrotro.wtrade.quoteadapt.oper.nettool;

public class NetType {
	public static final int N_T_HTTP_GET = 0;
	public static final int N_T_HTTP_POST = 1;
	public static final int N_T_NET = 2;
}
