/*
 * Command handler that sends the SHOW_SEARCH topic through the event service, with no data.
 */
package cms.tmx.app.handlers;

import cms.tmx.core.MEventService;
import cms.tmx.define.MxTopic;

import org.eclipse.e4.core.di.annotations.Execute;

public class SearchHandler {

	@Execute
	public void execute(MEventService es) {
		es.sendEvent(MxTopic.SHOW_SEARCH, null);
	}
}
