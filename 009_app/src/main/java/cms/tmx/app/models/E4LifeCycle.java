package cms.tmx.app.models;

import cms.tmx.core.MEventService;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxTopic;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.PreSave;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class E4LifeCycle {

	/**
	 * Runs when the program ends: "on.exit" lets the addons sign the user out and keep the user's
	 * layout.
	 */
	@PreSave
	private void preSave(MEventService es, ExecutorService exe) {
		es.sendEvent(MxTopic.ON_EXIT, null);
	}

	/**
	 * Once the workbench has started (its addons have put the event service in the context), the
	 * handler of the tab menu's "part.close" (关闭其他, 关闭左侧, 关闭右侧, 全部关闭) is made.
	 */
	@PostContextCreate
	private void postCtxtCreate(IEventBroker broker, IEclipseContext ctx) {
		broker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, e -> ContextInjectionFactory.make(PartCloseHandler.class, ctx));
	}

	/**
	 * Runs before the model is rendered, so clones made here exist before any perspective is
	 * shown.
	 */
	@ProcessAdditions
	public void excute(EModelService ms, MApplication app) {
		List<MPerspectiveStack> listPerStack = ms.findElements(app, MxConf.CMS_TMX_PERSTACK_MAIN,
			MPerspectiveStack.class, null);
		MPerspectiveStack perStack = null;
		// Only the first stack with this id is used; if none is found, nothing happens.
		if (listPerStack.size() > 0) {
			perStack = listPerStack.get(0);
		}
		if (perStack != null) {
			for (MPerspective per : perStack.getChildren()) {
				if (per != null) {
					// A perspective is cloned only when no snippet exists under its id, so
					// repeated starts don't make duplicates.
					if (ms.findSnippet(app, per.getElementId()) == null) {
						MPerspective copy = (MPerspective) ms.cloneElement(per, app);
						// The clone gets a different id from the live perspective it was copied
						// from.
						copy.setElementId(copy.getElementId() + ".default");
					}
				}
			}

		}

	}

}
