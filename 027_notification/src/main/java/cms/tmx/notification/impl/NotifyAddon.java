/*
 * Publishes the injected notification service implementation into the Eclipse context under the
 * INotifyService key, then reports loading as done.
 */
package cms.tmx.notification.impl;

import cms.tmx.core.MAddon;
import cms.tmx.notification.INotifyService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

public class NotifyAddon extends MAddon {
	@Inject
	private INotifiyServiceImpl ns;
	@Inject
	private IEclipseContext ctxt;
	
	@PostConstruct
	public void init(){
		ctxt.set(INotifyService.class, ns);
		// Called after the set, so the service is already in the context when loading is reported.
		super.loadDone();
	}

}
