/*
 * Listens on the event service for navigation, multi-open and close topics and turns them into
 * changes of the e4 part model on the JavaFX thread. Navigation either forwards dialog requests or
 * reveals an existing part, moving a hidden part to the end of the main stack and sizing its two
 * halves. The multi-open handlers clone a template part under a unique id, first registering a
 * part descriptor when none exists, and put the clone into the event. Closing activates a
 * neighbouring rendered part. The main stack's children are cached in a field that each stack
 * operation refreshes before use.
 */
package cms.tmx.core.imps;

import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.utils.JAXB;
import cms.tmx.core.utils.PageXml;
import cms.tmx.core.utils.XmlConfig;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;

import java.awt.Toolkit;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MCompositePart;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;
import org.eclipse.fx.ui.workbench.renderers.fx.widget.WLayoutedWidgetImpl;

@Creatable
@Singleton
public class UIServiceImpl implements IUIService {
	
	@Inject 
	private JAXB jaxb;

	@Inject
	private EPartService ps;

	@Inject
	private MEventService es;

	@Inject
	private EModelService ms;

	@Inject
	private MApplication app;

	/**
	 * Children of the second main part stack, reloaded by refreshStackChildren before navigate and
	 * closePart read them; if a refresh fails it keeps its previous value.
	 */
	private List<MStackElement> children; 

	private static final Logger logger = LogManager.getLogger(UIServiceImpl.class);

	@PostConstruct
	private void init() {
		// 订阅ui.navigate话题(即显示part)
		es.subscribe(MxTopic.UI_NAVIGATE, (event) -> Platform.runLater(() -> navigate(event)));

		// Each handler but multiOpen is posted to the JavaFX thread; multiOpen posts its own work
		// and waits for it, so NEW_PART is set in the event before the subscriber returns.
		es.subscribe(MxTopic.UI_NAVIGATE_MULTI_OPEN_CUSTOM, (event) -> Platform.runLater(() -> multiOpenSync(event)));

		es.subscribe(MxTopic.UI_NAVIGATE_MULTI_OPEN, (event) -> multiOpen(event));

		es.subscribe(MxTopic.UI_NAVIGATE_MULTI_OPEN_HK, (event) -> Platform.runLater(() -> multiHKOpenSync(event)));

		es.subscribe(MxTopic.CLOSE_PART, (event) -> Platform.runLater(() -> closePart(event)));
	}

	/**
	 * Clones the part whose id is in the event: createPart by the template's element id, and if
	 * that yields null, registers a descriptor copied from the template (closeable only under
	 * "cms.tmx.app.ps.right") and tries again.
	 */
	private synchronized void multiOpenSync(MEvent event) {
		String name = event.getStr(MxDict.PART_NAME);
		String id = event.getStr("id");
		MPart part = ps.findPart(id);

		MPart newPart = ps.createPart(part.getElementId());
		if (newPart == null) {
			createDesc(ms, app, part, "cms.tmx.app.ps.right".equals(part.getParent().getElementId()));
			newPart = ps.createPart(part.getElementId());
		}

		if (newPart != null) {
			// A random UUID suffix keeps every clone's id distinct, so the same template can be
			// opened any number of times.
			newPart.setElementId(part.getElementId() + ":" + UUID.randomUUID());
			newPart.setLabel(name);
			part.getParent().getChildren().add(newPart);
			newPart.setToBeRendered(true);
			newPart.setVisible(true);

			ps.showPart(newPart, PartState.ACTIVATE);

			event.put(MxDict.NEW_PART, newPart);
		}
	}

	/**
	 * Opens one clone of the template part per page in the loaded HK configuration, labels it with
	 * the page label and writes the page id back to the XML file; nothing happens if the
	 * configuration or the part is missing.
	 */
	private synchronized void multiHKOpenSync(MEvent event) {
		XmlConfig formXML = jaxb.getFormXML();
		event.getStr(MxDict.PART_NAME);
		String id = event.getStr("id");
		MPart part = ps.findPart(id);
		if(formXML==null||part==null) {return;}
		for (PageXml page : formXML.getPage()) {
			MPart newPart = ps.createPart(part.getElementId());
			if (newPart == null) {
				createDesc(ms, app, part, "cms.tmx.app.ps.right".equals(part.getParent().getElementId()));
				newPart = ps.createPart(part.getElementId());
			}	
			if (newPart != null) {
				newPart.setElementId(part.getElementId() + ":" + UUID.randomUUID());
				newPart.setLabel(page.getLabel());
				part.getParent().getChildren().add(newPart);
				newPart.setToBeRendered(true);
				newPart.setVisible(true);
				ps.showPart(newPart, PartState.ACTIVATE);
				// The template takes the new clone's id, so the next page is created from that id,
				// which goes through the descriptor branch when no descriptor exists for it yet.
				part.setElementId(newPart.getElementId());
				part.setVisible(false);
				part.setToBeRendered(false);
				// The stored page id is the part object's string form, "=", then the clone's
				// element id.
				page.setPageId(newPart.getObject() + "=" + newPart.getElementId());
				event.put(MxDict.NEW_PART, newPart);
			}
		}
		// After the loop the template's id gets the "*_*" suffix, then the updated page ids are
		// saved.
		part.setElementId(part.getElementId()+"*_*");//标记模板窗口的elementid
		jaxb.writeXML();
	}
	
	private void multiOpen(MEvent event) {
		// The model work runs as a FutureTask on the JavaFX thread; get() blocks this thread until
		// it finishes, and failures or interruption are only logged.
		FutureTask<Boolean> newPartTask = new FutureTask<Boolean>(() -> {
			String name = event.getStr(MxDict.PART_NAME);
			String id = event.getStr("id");
			MPart part = ps.findPart(id);

			MPart newPart = ps.createPart(part.getElementId());
			if (newPart == null) {
				createDesc(ms, app, part, "cms.tmx.app.ps.right".equals(part.getParent().getElementId()));
				newPart = ps.createPart(part.getElementId());
			}

			if (newPart != null) {
				newPart.setElementId(part.getElementId() + ":" + UUID.randomUUID());
				newPart.setLabel(name);
				part.getParent().getChildren().add(newPart);
				newPart.setToBeRendered(true);
				newPart.setVisible(true);

				ps.showPart(newPart, PartState.ACTIVATE);

				event.put(MxDict.NEW_PART, newPart);
			}
			return true;
		});
		Platform.runLater(newPartTask);
		try {
			newPartTask.get();
		} catch (InterruptedException | ExecutionException e) {
			logger.error("创建新面板失败", e);
		}
	}

	/**
	 * Reveals an existing part; returns false only when no part has the given id. A part that is
	 * not yet rendered is first moved to the end of the cached stack list.
	 */
	private synchronized boolean navigate(String perId, String partId, String partName) {
		MPart part = ps.findPart(partId);
		if (part == null)
			return false;
		part.setLabel(partName);

		refreshStackChildren();

		if (!part.isToBeRendered()) {
			swap(children, children.indexOf(part));

			// 传入面板 划分part比
			if (part instanceof MCompositePart) {
				MCompositePart comPart = MCompositePart.class.cast(part);
				// Only vertically split composite parts have their two halves resized.
				if (!comPart.isHorizontal()) {
					calHeightIfCompositepart(part);
				}
			}
		}
		if (part != null) {
			part.setVisible(true);
			part.setToBeRendered(true);
			ps.showPart(part, PartState.ACTIVATE);
		}
		return true;
	}

	/**
	 * Splits a two-child composite into weights that sum to 100000: on a screen at least 900
	 * pixels high, a canvas 1046 high gives 523/1046 = 0.5, so both children get "50000.0";
	 * shorter screens use 494 instead of 523. Any exception is logged.
	 */
	private void calHeightIfCompositepart(MPart part) {
		try {
			List<MPartStack> findElements = ms.findElements(app, MxConf.MAIN_PART_STACK, MPartStack.class, null);
			// 获取到主画面的画布
			WLayoutedWidgetImpl cast = WLayoutedWidgetImpl.class
					.cast(MPartStack.class.cast(findElements.get(1)).getWidget());
			// 用于计算主画面画布的高度比
			BorderPane borderPane = BorderPane.class.cast(cast.getWidgetNode());
			List<MPartSashContainerElement> sChildren = MCompositePart.class.cast(part).getChildren();
			if (sChildren.size() == 2 && Toolkit.getDefaultToolkit().getScreenSize().height >= 900) {
				// 第一个part比
				double doubleValue = new BigDecimal(523 / borderPane.getHeight()).setScale(3, RoundingMode.DOWN)
						.doubleValue();
				sChildren.get(0).setContainerData(Double.toString(100000.0 * doubleValue));
				sChildren.get(1).setContainerData(Double.toString(100000.0 * (1.0 - doubleValue)));
			} else if (sChildren.size() == 2 && Toolkit.getDefaultToolkit().getScreenSize().height < 900) {
				double doubleValue = new BigDecimal(494 / borderPane.getHeight()).setScale(3, RoundingMode.DOWN)
						.doubleValue();
				sChildren.get(0).setContainerData(Double.toString(100000.0 * doubleValue));
				sChildren.get(1).setContainerData(Double.toString(100000.0 * (1.0 - doubleValue)));
			}
		} catch (Exception e) {
			logger.error("计算交易面板高度异常", e);
		}
	}

	@Override
	public boolean navigate(MEvent event) {
		boolean success = false;
		String name = event.getStr(MxDict.PART_NAME);
		String type = event.getStr("type");
		// A "dialog" type is not shown as a part; the event is resent on DIALOG_EVENT with its id
		// under "MethodName".
		if ("dialog".equals(type)) {
			event.put("MethodName", event.getStr("id"));
			es.sendEvent(MxDict.DIALOG_EVENT, event);
			success = true;
		} else {
			success = navigate(event.getStr("per"), event.getStr("id"), name);
		}
		return success;
	}

	// after a part is closed, activate a neighbouring rendered part
	public synchronized void closePart(MEvent event) {
		MPart mPart = event.get(MPart.class, MxDict.CLOSE_PART);
		refreshStackChildren();
		// The search walks forward from the closed part for the first rendered child, then
		// backward, stopping before index 0; if the part is not in the list, indexOf gives -1 and
		// the forward search starts at 0.
		int old = children.indexOf(mPart);
		// down
		for (int i = old + 1; i < children.size(); i++) {
			if (children.get(i).isToBeRendered()) {
				ps.activate(MPart.class.cast(children.get(i)), true);
				return;
			}
		}
		// up
		for (int i = old - 1; i > 0; i--) {
			if (children.get(i).isToBeRendered()) {
				ps.activate(MPart.class.cast(children.get(i)), true);
				return;
			}
		}
	}

	private void refreshStackChildren() {
		List<MPartStack> findElements = ms.findElements(app, MxConf.MAIN_PART_STACK, MPartStack.class, null);
		
		// The part stack at index 1 of the lookup result is used; when the list is empty or that
		// element is not a PartStackImpl, an error is logged and children keeps its old value.
		if (findElements.isEmpty() ||!(findElements.get(1) instanceof PartStackImpl)) {
			logger.error("==============find all parts error=================");
			return;
		}
		PartStackImpl cast = PartStackImpl.class.cast(findElements.get(1));
		
		children = cast.getChildren();
	}

	/**
	 * Moves the element at oldPosition to the end of the list, shifting later elements down by
	 * one.
	 */
	public <T> void swap(List<T> list, int oldPosition) {
		T tempElement = list.get(oldPosition);
		list.remove(oldPosition);
		list.add(tempElement);
	}

	//业务所有地方可以调用每个页面
	@Override
	public void showPart(String partId) {
		try {
			MPart part = ps.findPart(partId);
			ps.showPart(part, PartState.ACTIVATE);
		} catch (Exception e) {
			// Lookup or show failures are logged with the requested id instead of being thrown.
			logger.error("跳转页面失败:"+partId,e);
		}
	}
	
	/**
	 * Builds a descriptor carrying the template's element id, URIs, label, icon, tooltip, tags,
	 * variables, properties, persisted state and binding contexts, and adds it to the application
	 * so that createPart can find it by that id.
	 */
	private void createDesc(EModelService ms, MApplication app, MPart part, boolean closeable) {
		MPartDescriptor desc = ms.createModelElement(MPartDescriptor.class);
		desc.setElementId(part.getElementId());
		desc.setContributorURI(part.getContributorURI());
		desc.setContributionURI(part.getContributionURI());
		desc.setLabel(part.getLabel());
		desc.setCloseable(closeable);
		desc.setIconURI(part.getIconURI());
		desc.setTooltip(part.getTooltip());
		desc.getTags().addAll(part.getTags());
		desc.getVariables().addAll(part.getVariables());
		desc.getProperties().putAll(part.getProperties());
		desc.getPersistedState().putAll(part.getPersistedState());
		desc.getBindingContexts().addAll(part.getBindingContexts());
		app.getDescriptors().add(desc);
	}

	public static void main(String [] atgs) {
		int height=463;
		int width=931;
		// 463/931 ≈ 0.4973, truncated to 0.497, prints roughly 49700.
		double doubleValue = new BigDecimal(((float)height/(float)width)).setScale(3, RoundingMode.DOWN).doubleValue();
		System.out.println("ddd==="+doubleValue*100000);
	}
}
