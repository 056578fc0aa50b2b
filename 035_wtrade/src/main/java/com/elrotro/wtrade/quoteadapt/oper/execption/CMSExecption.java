/*
 * Checked exception carrying a text message; the asynchronous net call throws it and
 * NoneServiceExecption extends it.
 */
package com.elrotro.wtrade.quoteadapt.oper.execption;

public class CMSExecption extends Exception {
	
	private static final long serialVersionUID = 149035770582043797L;

	public CMSExecption(String detailMessage) {
		super(detailMessage);
	}
}
