/*
 * Command handler whose only action is sending the SHOW_DISKLESS topic through the event service,
 * with no data, leaving the display change to that topic's subscribers.
 */
package cms.tmx.app.handlers;

import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxTopic;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class FullScreenHandler {
	@Execute
	public void execute(EModelService ms, MApplication app,
			EPartService ps, MEventService es, MObjFactory of){
		es.sendEvent(MxTopic.SHOW_DISKLESS, null);
	}
}
