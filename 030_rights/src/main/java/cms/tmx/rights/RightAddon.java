/*
 * Publishes the injected rights service implementations into the Eclipse context under their
 * interface types, then reports completion through loadDone.
 */
package cms.tmx.rights;

import cms.tmx.core.MAddon;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.rights.imp.RightServiceImpl;
import cms.tmx.rights.imp.UiRightServiceImpl;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * <strong>功能描述: </strong><br>
 * 权限Addon
 */

public class RightAddon extends MAddon {

	@Inject
	private IEclipseContext ctxt;
	
	@Inject
	private MxNodeFactory mxFac;
	
	@Inject
	private RightServiceImpl rmApi;
	
	@Inject
	private UiRightServiceImpl uirmApi;
	
	
	@PostConstruct
	private void init() {
        // Keys are the interfaces, so consumers can inject IRightService and IUiRightService
        // rather than the implementation classes.
        ctxt.set(IRightService.class, rmApi);
        ctxt.set(IUiRightService.class, uirmApi);
		super.loadDone();
	}
	

}
