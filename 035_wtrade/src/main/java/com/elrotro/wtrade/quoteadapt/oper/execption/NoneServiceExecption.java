/*
 * Subclass of CMSExecption with a fixed message prefix; the second constructor appends a colon and
 * the caller's text to that prefix.
 */
package com.elrotro.wtrade.quoteadapt.oper.execption;

public class NoneServiceExecption extends CMSExecption {

	private static final long serialVersionUID = -8069997477916315008L;

	public NoneServiceExecption() {
		super("\ufffd\ufffd\u03b4\u02b5\ufffd\u05b4\u02f9\ufffd\ufffd\ufffd");
	}
	
	/**
	 * The text is joined by string concatenation, so a null s adds the word null after the colon.
	 */
	public NoneServiceExecption(String s) {
		super("\ufffd\ufffd\u03b4\u02b5\ufffd\u05b4\u02f9\ufffd\ufffd\ufffd:" + s);
	}
}
