package com.elrotro.wtrade.quoteadapt.oper.base;

import com.elrotro.wtrade.quoteadapt.oper.execption.CMSExecption;
import com.elrotro.wtrade.quoteadapt.oper.serverlet.CMSState;

/**
 * 提供控制接口
 */
public abstract class AysnServerlet implements IServerlet {

	@Override
	public IState getResponseAysn(final IAsk ask,final Action action) throws CMSExecption {
		// State is started before the work and stopped once the action has run.
		CMSState state = new CMSState();
		Thread thread = new Thread(){

			@Override
			public void run() {
				IResponse res = null;
				try {
					res = getResponse(ask);
				} catch (CMSExecption e) {
					e.printStackTrace();
					// On failure the action still receives the request's own response object.
					res  = ask.getResponse();
				}
				
				if(action != null){
					action.done(res);
				}
				
				state.stop();
			}
			
		};
		state.start();
		// The work and callback run on a new thread, so this returns without waiting for them.
		thread.start();
		return state;
	}

}
