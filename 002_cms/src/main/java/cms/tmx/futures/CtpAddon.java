/*
 * Add-on startup that injects its collaborators, subscribes the replace and cancel handlers, then
 * calls loadDone.
 */
package cms.tmx.futures;

import ObteNo.CallBackInit;

import cms.tmx.core.MAddon;
import cms.tmx.futures.entrust.CtpCancelAndOrder;
import cms.tmx.futures.entrust.CtpCancelOrder;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class CtpAddon extends MAddon {
	
	@Inject
	private CtpCancelAndOrder ctpReplace;
	
	@Inject
	private CtpCancelOrder ctpCancel;
	
	@Inject
	private CallBackInit callback;
	
	@Inject
	private HeartBeatMng hbMng;
	
	@PostConstruct
	public void init()
	{
		ctpReplace.subscribe();
		ctpCancel.subscribe();
		super.loadDone();
	}
}
