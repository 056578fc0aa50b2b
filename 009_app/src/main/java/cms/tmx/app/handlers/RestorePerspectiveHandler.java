/*
 * Resets the user's perspective to the default template. It clones the init snippet and hides
 * every window of the current user perspective except the main one. It then unrenders the parts of
 * the second main part stack and swaps the clone into the perspective stack under the per-user id.
 * Failures, such as get(0) on an empty result, are logged and the remaining steps skipped.
 */
package cms.tmx.app.handlers;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class RestorePerspectiveHandler {
	@Inject
	private MEventService es;
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	private final String SHRINK = "shrink";
	
	private static final Logger logger = LogManager.getLogger(RestorePerspectiveHandler.class);
	
	@Execute
	public void execute(EModelService ms, MApplication app, MWindow window) {
		try {
			@SuppressWarnings("unchecked")
			MPerspectiveStack pstack = ms.findElements(app, MxConf.CMS_TMX_PERSTACK_MAIN, MPerspectiveStack.class, null).get(0);
			@SuppressWarnings("unchecked")
			MPerspective initPer = (MPerspective) ms.cloneSnippet(app, MxConf.CMS_TMX_PER_INIT, window);
			
			@SuppressWarnings("unchecked")
			MPerspective initPerUser = ms
					.findElements(app, "cms.tmx.per.init." + eCore.getStr(MxDict.USER_ID) + "." + eCore.getStr("post_id"), MPerspective.class, null)
					.get(0);
			List<MWindow> list = initPerUser.getWindows();
			for (MWindow mWindow : list) {
				if(!"cms.tmx.twin.main".equals(mWindow.getElementId())){
					mWindow.setVisible(false);
					mWindow.setToBeRendered(false);
				}
			}
			
			@SuppressWarnings("unchecked")
			List<MPartStack> findElements = ms.findElements(app, MxConf.MAIN_PART_STACK, MPartStack.class, null);
			MStackElement now = null;
			// Only the second element found with the main stack id is cleared, and only when it is
			// a PartStackImpl.
			if(findElements.size() > 1 && findElements.get(1) instanceof PartStackImpl){
				PartStackImpl stack = PartStackImpl.class.cast(findElements.get(1));
				List<MStackElement> children = stack.getChildren();
				if(!children.isEmpty()){
					for (MStackElement item : children) {
						//如果这个是part是可见的
						if(item instanceof MPart && item.isToBeRendered() && item.isOnTop()){
							now = item;
						}else{
							// Hidden, non-top or non-part children are unrendered right away.
							closePart(item);
						}
					}
					//选中的最后关闭
					if(now != null){
						closePart(now);
					}
				}
				stack.setSelectedElement(null);
			}
			
			if (initPer != null) {
				// The old perspective is removed before the clone takes its id, so the stack never
				// holds two elements with that id; inserting at index 1 needs at least one other
				// child.
				pstack.getChildren().remove(initPerUser);
				initPer.setElementId("cms.tmx.per.init." + eCore.getStr(MxDict.USER_ID) + "." + eCore.getStr("post_id"));
				pstack.getChildren().add(1, initPer);
				pstack.setSelectedElement(initPer);

				initPer.setToBeRendered(true);
			}
			
			es.sendEvent(MxTopic.CHECK_RIGHTS, null);
			es.postEvent(SHRINK, null);

		} catch (Exception e) {
			logger.error("默认模板异常", e);
		}
	}
	
	/**
	 * Closing only clears toBeRendered; the log lines record the id and the milliseconds that step
	 * took.
	 */
	private void closePart(MStackElement item){
		long begin = System.currentTimeMillis();
		logger.info("default template start ,id : " + item.getElementId());
		item.setToBeRendered(false);
		logger.info("default template done ,id : " + item.getElementId() + ", takes :" + (System.currentTimeMillis() - begin));
	}
}
