/*
 * A singleton that listens for part-close events and hides parts in the main part stack relative
 * to an anchor part, whose element id comes in as the event object. The event id picks the mode:
 * "others", "all", "left" or "right". Parts are hidden by closePart, which sets toBeRendered to
 * false, and the stack's selection is then cleared. Exceptions inside the stack handling are
 * logged and not rethrown.
 */
package cms.tmx.app.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

@Creatable
@Singleton
public class PartCloseHandler {
	@Inject
	private EModelService ms;

	@Inject
	private MApplication app;
	
	@Inject
	private MEventService es;
	
	/**
	 * Looked up again on every event, rather than being cached at start-up.
	 */
	private MWindow window;
	
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	private static final Logger logger = LogManager.getLogger(PartCloseHandler.class);
	private final String SHRINK = "shrink";

	@PostConstruct
	private void initialize() {
		// Subscribes in @PostConstruct because the field-injected services are not yet set while
		// the constructor runs.
		es.subscribe(MxTopic.PART_CLOSE, evet -> partClose(evet));
	}

	private void partClose(MEvent event) {
		window = ms.findElements(app, MxConf.MAIN_WINDOW_ID, MWindow.class, null).get(0);
		
		String id = event.getId();
		switch(id) {
		case "all":
			break;
		case "others":
			break;
		case "left":
			break;
		case "right":
			break;
		}
		
		try {
			MPerspectiveStack stack = ms.findElements(app, MxConf.CMS_TMX_PERSTACK_MAIN, MPerspectiveStack.class, null)
					.get(0);
			MPerspective perspective = (MPerspective) ms.cloneSnippet(app, MxConf.CMS_TMX_PER_INIT, window);
			List<MPartStack> findElements = ms.findElements(app, MxConf.MAIN_PART_STACK, MPartStack.class, null);
			if (!findElements.isEmpty()) {
				MStackElement now = null;
				// Works on the second stack returned for MAIN_PART_STACK.
				if (findElements.get(1) instanceof PartStackImpl) {
					PartStackImpl partStack = PartStackImpl.class.cast(findElements.get(1));
					List<MStackElement> children = partStack.getChildren();
					if (!children.isEmpty()) {
						// close the parts around the one named by the event, depending on the event id
						for (MStackElement item : children) {
							if (item instanceof MPart) {
								// The anchor is kept out of the loop's closing. For example, with
								// children A, B, C and anchor B, "left" closes A, "right" closes
								// C, "others" closes A and C, and "all" closes A, C and then B.
								if (item.isToBeRendered() && item.getElementId().equals(event.getObj())) {
									now = item;
									continue;
								}
							}
							if("others".equals(event.getId()) || "all".equals(event.getId())) {
								closePart(item);
								continue;
							}
							// Only parts after the anchor are closed, because now is still null
							// before the anchor is reached.
							if("right".equals(event.getId()) && now != null) {
								closePart(item);
								continue;
							}
							// Closes parts before the anchor, and closes every child if no anchor
							// matched.
							if("left".equals(event.getId()) && now == null) {
								closePart(item);
							}
						}
						// The anchor is closed last, so that "all" hides the whole stack.
						if(now != null && "all".equals(event.getId())) {
							closePart(now);
						}
					}
					// Clears the selection, because the selected part may just have been hidden.
					partStack.setSelectedElement(null);
				}
			}
		} catch (Exception e) {
			logger.error("默认模板异常", e);
		}
	}

	private void closePart(MStackElement item) {
		// Times setToBeRendered and logs the element id before it and the elapsed milliseconds
		// after it.
		long begin = System.currentTimeMillis();
		logger.info(new StringBuilder().append("default template start ,id : ").append(item.getElementId()).toString());
		item.setToBeRendered(false);
		logger.info(new StringBuilder().append("default template done ,id : ").append(item.getElementId())
				.append(", takes :").append(System.currentTimeMillis() - begin).toString());
	}

}
