/*
 * Connects the embedded-browser web pages to the workbench. On construction it hands the login and
 * message services to the browser service, registers an updater that writes the user and token
 * into each browser's localStorage, publishes the browser service and topic handler in the Eclipse
 * context, and subscribes to three topics. Static-risk pushes from the server are forwarded as a
 * JavaScript event to one web part. Custom-pane navigation opens or activates a per-id copy of the
 * customize pane. Style changes call a theme function in every web part of the main stack.
 * loadDone is called last, once all subscriptions exist.
 */
package cms.tmx.metrics.addons;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MAddon;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.notice.StaticRiskReport;
import cms.tmx.jxb.IBrowserUpdater;
import cms.tmx.jxb.WebBrowserPart;
import cms.tmx.jxb.WebBrowserService;
import cms.tmx.jxb.WebBrowserServiceImp;
import cms.tmx.metrics.service.impl.WebLoginServiceImpl;
import cms.tmx.metrics.service.impl.WebMsgServiceImpl;
import cms.tmx.metrics.topic.handler.WebTopicHandler;
import cms.tmx.metrics.topic.handler.impl.WebTopicHandlerImpl;
import cms.tmx.metrics.views.CustomizePanePart;

import com.google.gson.JsonObject;
import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.WebStorage;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;

import java.util.List;

import javafx.application.Platform;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.model.application.ui.basic.impl.PartStackImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class WebAddon extends MAddon {

	@Inject private IEclipseContext ctxt;
	@Inject private WebBrowserServiceImp serviceWB;
	@Inject private WebTopicHandlerImpl handler;
	@Inject private WebLoginServiceImpl serviceLogin;
	@Inject private WebMsgServiceImpl serviceMsg;
	@Inject private IBaseApi apiBase;
	@Inject private EPartService ps;
	@Inject protected MEventService es;
	@Inject private EPartService eps;
	@Inject private EModelService ms;
	@Inject private MApplication app;
	@Inject private HeartBeatMng hb;
	@Inject @Named(MxDict.CORE_EVENT) private MEvent eCore;
	
	@PostConstruct
	private void init() {
		this.serviceWB.injectServiceLogin(serviceLogin);
		this.serviceWB.injectServiceMsg(serviceMsg);
		
		this.addBrowserUpdater();

		// Later injections of the WebBrowserService and WebTopicHandler interfaces from this
		// context resolve to these instances.
		this.ctxt.set(WebBrowserService.class, this.serviceWB);
		this.ctxt.set(WebTopicHandler.class, this.handler);
		
		this.es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> {
			this.onPush(event);
		});
		//监听自定义pane的跳转
		this.es.subscribe(MxTopic.UI_NAVIGATE_CUSTOM_PANE, event -> {
			// navigateCustom edits the UI model, so it is queued onto the JavaFX application
			// thread whichever thread posted the event.
			Platform.runLater(() -> navigateCustom(event));			
		});
		
		//修改html主题
		this.es.subscribe(MxTopic.CHANGE_STYLE, event -> {
			changeWebStyle(event);
		});
		
		super.loadDone();
	}
	
	/**
	 * Token and user JSON, shaped like {"userId":…,"position":{"partyId":…,"postId":…}}, are
	 * captured once when the updater runs. They are written now and again after every main-frame
	 * document load, so navigating to another page writes the same captured values again rather
	 * than re-reading them.
	 */
	IBrowserUpdater updaterUser = browser -> {
		String token = this.apiBase.getToken();
		
		JsonObject user = new JsonObject();
		user.addProperty("userId", this.apiBase.getUserId());
		JsonObject position = new JsonObject();
		position.addProperty("partyId", this.apiBase.getPartyId());
		position.addProperty("postId", this.apiBase.getPostId());
		user.add("position", position);
		String userInfo = user.toString();
		browser.addLoadListener(new LoadAdapter() {
			@Override
			public void onDocumentLoadedInMainFrame(LoadEvent event) {
				addToken(event.getBrowser(), userInfo, token);
			}
		});

		this.addToken(browser, userInfo, token);
	};
	
	/**
	 * 将用户信息和token写入浏览器的localStorage
	 * @param browser
	 * @param userInfo
	 * @param token
	 */
	public void addToken(Browser browser, String userInfo, String token) {
		browser.executeJavaScript("localStorage");
		WebStorage webStorage = browser.getLocalWebStorage();
		if(this.logger.isDebugEnabled()) {
			this.logger.debug("set jxbrowser " + browser + " " + webStorage + " " + userInfo);
		}
		webStorage.setItem("currentUser", userInfo);
		webStorage.setItem("access_token_name", "cms_s_token");
		// A null token is stored as the literal string "token". The key name cms_s_token is itself
		// stored under access_token_name, so a page can find the token through that indirection.
		webStorage.setItem("cms_s_token", token == null ? "token" : token);
	}
	
	private void addBrowserUpdater() {
		this.serviceWB.addBrowserUpdater(this.updaterUser);
		this.serviceWB.update();
	}
	
	private void onPush(MEvent event) {
		// Other payload types on this topic are ignored. The push's ext field is taken as the
		// party id and sent on as {"partyId": ext}.
		if (event.getObj() instanceof StaticRiskReport){
			PUnifyRiskService.GetStaticRiskPush push = StaticRiskReport.class.cast(event.getObj()).getReport();
			this.logger.info(push);
			String partyId = push.getExt();
			JsonObject msg = new JsonObject();
			msg.addProperty("partyId", partyId);
			this.logger.info("receive static risk caculate push :" + partyId);
			this.sendMsgToWeb("cms.tmx.metrics.part.staticRisk", "staticRiskCaculate", msg.toString());
		}
	}
	
	private void sendMsgToWeb(String partId, String topic, String jsonParam) {
		MPart findPart = this.eps.findPart(partId);
		// Nothing is sent if the part is not found or its object is not a WebBrowserPart.
		// jsonParam is inserted raw as a JavaScript literal, giving for example
		// window.$EVENT.emit('staticRiskCaculate', {"partyId":"P1"}).
		if (findPart != null && findPart.getObject() instanceof WebBrowserPart){
			WebBrowserPart part = WebBrowserPart.class.cast(findPart.getObject());
			String script = "window.$EVENT.emit('" + topic + "', " + jsonParam + ")";
			this.logger.info("script ：" + script);
			part.getBrowser().executeJavaScript(script);
		}
	}
	
	/**
	 * 重新创建在执行激活
	 * @param event
	 */
	private synchronized void navigateCustom(MEvent event) {
		String name = event.getStr(MxDict.PART_NAME);
		String id = event.getStr("id");
		// Each opened pane gets the base id plus "&_&" plus the id; for example, id 42 gives
		// cms.tmx.metrics.part.customizePane&_&42. A repeat request for the same id therefore only
		// activates the existing pane, while a found part that is no longer to be rendered is
		// rebuilt.
		String trueId = "cms.tmx.metrics.part.customizePane&_&" + id;
		MPart truePart = ps.findPart(trueId);
		//是否已经存在
		if (truePart != null && truePart.isToBeRendered()) {
			ps.activate(truePart);
			return;
		}
		
		MPart part = ps.findPart("cms.tmx.metrics.part.customizePane");
		// createPart works from a descriptor with the base id. If it returns null, a descriptor is
		// built from the template part and registered, and creation is retried. The pane is
		// closeable only when the template sits in the stack cms.tmx.app.ps.right.
		MPart newPart = ps.createPart(part.getElementId());
		
		if (newPart == null) {
			this.createDesc(ms, app, part, ("cms.tmx.app.ps.right".equals(part.getParent().getElementId())));
			newPart = ps.createPart(part.getElementId());
		}
		
		if (newPart != null) {
			// The element id is changed only after creation, because the descriptor lookup needs
			// the base id. The new part then joins the template part's parent stack.
			newPart.setElementId(part.getElementId() + "&_&" + id);
			newPart.setLabel(name);
			part.getParent().getChildren().add(newPart);
			
			newPart.setToBeRendered(true);
			newPart.setVisible(true);
			ps.showPart(newPart, EPartService.PartState.ACTIVATE);
			//设置各个属性 (the part object exists once the part is shown; its page takes the id at its next hash change)
			if (newPart != null && newPart.getObject() instanceof CustomizePanePart) {
				newPart.setLabel(event.getStr(MxDict.PART_NAME));
				CustomizePanePart p = CustomizePanePart.class.cast(newPart.getObject());
				p.setId(event.getStr("id"));
			}
		}
	}
	
	@SuppressWarnings("deprecation")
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
	
	private void changeWebStyle(MEvent event) {
		List<MPartStack> findElements = this.ms.
				findElements(this.app, MxConf.MAIN_PART_STACK, MPartStack.class, null); 
		// Does nothing when no part stack has the MAIN_PART_STACK id.
		if (findElements.isEmpty()) return;
		//需要获取PartStack里面的part
		
		// The last stack with this id holds the parts, as RestorePerspectiveHandler expects the
		// second one when the id appears twice.
		MPartStack last = findElements.get(findElements.size() - 1);
		// Only a PartStackImpl is walked; any other stack implementation is left untouched.
		if (last instanceof PartStackImpl) {
			PartStackImpl stack = PartStackImpl.class.cast(last);
			List<MStackElement> children = stack.getChildren();
			if (children.isEmpty()) return;
			
			for (MStackElement item : children) {
				if (item instanceof MPart && ((MPart)item).getObject() instanceof WebBrowserPart) {
					WebBrowserPart browserPart = WebBrowserPart.class.cast(((MPart)item).getObject());
					Browser browser = browserPart.getBrowser();
					if (browser != null) {
						// The event object is inserted by its string form inside single quotes; an
						// object whose text is blue gives window.changeThemeStyle('blue'). Parts
						// whose browser is still null are skipped.
						browser.executeJavaScript("window.changeThemeStyle('" + event.getObj() + "')");						
					}
				}
			}
		}		
	}
}
