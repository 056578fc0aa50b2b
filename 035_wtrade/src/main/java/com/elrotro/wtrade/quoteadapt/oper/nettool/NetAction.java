/*
 * IAction whose done callback does nothing with the object it receives.
 */
package com.elrotro.wtrade.quoteadapt.oper.nettool;

import com.elrotro.wtrade.quoteadapt.oper.base.IAction;

public class NetAction implements IAction{
	
	public NetAction()
	{
		
	}

	@Override
	public void done(Object obj) {

	}
}
