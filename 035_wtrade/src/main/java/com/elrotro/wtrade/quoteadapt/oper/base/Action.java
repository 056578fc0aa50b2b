/*
 * A callback whose done does nothing until a subclass overrides it. Id is a tag the caller can
 * set.
 */
package com.elrotro.wtrade.quoteadapt.oper.base;

public class Action implements IAction {
	/**
	 * 标识id
	 */
	public Object Id;
	
	@Override
	public void done(Object response) {
	}

}
