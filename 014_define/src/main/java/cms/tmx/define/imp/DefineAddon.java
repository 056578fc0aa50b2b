/*
 * Publishes the dictionary and error-message services into the Eclipse context when the addon is
 * constructed, then logs how long that took. DefineAddon's init runs after injection, so both
 * services already exist by then.
 */
package cms.tmx.define.imp;

import cms.tmx.define.IDictMap;
import cms.tmx.define.IErrorMsg;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class DefineAddon {
	private static final Logger logger = LogManager.getLogger(DefineAddon.class);
	
	/**
	 * Taken at construction, so the logged time covers injection of both services plus init.
	 */
	private Date start = new Date();
	
	
	@Inject
	private DictMapImp dictMapImp;
	
	@Inject
	private ErrorMsgImp errorMsgImp;
	
	
	@PostConstruct
	public void init(IEclipseContext ctxt){
		
		// Registering under the interface types lets other components inject IDictMap and
		// IErrorMsg without knowing these classes.
		ctxt.set(IDictMap.class, dictMapImp);
		ctxt.set(IErrorMsg.class, errorMsgImp);
		
		
		Date end = new Date();
		logger.info(String.format("%s load done, takes [%d] ms",getClass().getSimpleName() ,end.getTime() - start.getTime()));
	}
}
