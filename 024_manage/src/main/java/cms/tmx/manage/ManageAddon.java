/*
 * Registers the management services in the Eclipse context and wires application events to
 * handlers. It also keeps track of open parts and opens the account dialogs. init publishes each
 * service implementation under its interface key and subscribes to dialog, login, server-push,
 * exit and part-lifecycle topics. The newPart and removePart handlers keep mpartMap in step with
 * partMap, which other code reaches through eCore. Dialog requests name a public method of this
 * class, and that method is found and called by reflection with the object and dialog factories.
 */
package cms.tmx.manage;

import cms.tmx.api.mng.IUserApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MAddon;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.notice.LogoutReport;
import cms.tmx.entity.notice.SessionStatusReport;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.heartbeat.HeartBeatMng;
import cms.tmx.manage.login.LoginModel;
import cms.tmx.manage.models.AccountMngServiceImpl;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.BlacklistMngServiceImpl;
import cms.tmx.manage.models.BrokerMngServiceImpl;
import cms.tmx.manage.models.ClearingModel;
import cms.tmx.manage.models.ClearingNewModel;
import cms.tmx.manage.models.CounterPartyMngService;
import cms.tmx.manage.models.FuncMngServiceImpl;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.LockModel;
import cms.tmx.manage.models.PartyMngServiceImpl;
import cms.tmx.manage.models.PartyTreeModel;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.manage.models.RoleMngServiceImpl;
import cms.tmx.manage.models.SecAccountMngServiceImpl;
import cms.tmx.manage.models.SyncFundAccntServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.manage.models.UserMngServiceImpl;
import cms.tmx.manage.models.UserPreferServiceImpl;
import cms.tmx.manage.models.WorkFlowMngServiceImpl;
import cms.tmx.manage.parts.FeedBackDialog;
import cms.tmx.manage.parts.SystemSettingsDialog;
import cms.tmx.manage.parts.UpdatePwdDialog;
import cms.tmx.manage.parts.VersionDialog;
import cms.tmx.notification.IMessage;
import cms.tmx.notification.INotifyService;
import cms.tmx.web.service.IUserSettingsService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.osgi.service.event.Event;

/**
 * Needs init to run before anything looks up the service interfaces or sends the subscribed
 * events.
 */
public class ManageAddon extends MAddon {
	
	@Inject
	private MEventService es;
	@Inject
	private LockModel lock;
	@Inject
	private HeartBeatMng hbMng;
	@Inject
	private IEclipseContext ctxt;
	@Inject
	private PartyMngServiceImpl pmm;
	@Inject
	private PostMngServiceImpl pmmo;
	@Inject
	private PortfolioMngServiceImpl pmsi;
	@Inject
	private FuncMngServiceImpl fmsi;
	@Inject
	private UserMngServiceImpl umsi;
	@Inject
	private FundAccountMngServiceImpl fdmsi;
	@Inject
	private AccountMngServiceImpl amsi;
	@Inject
	private CounterPartyMngService cpService;
	@Inject
	private SecAccountMngServiceImpl semi;
	@Inject
	private ProductMngServiceImpl producti;
	@Inject
	private BrokerMngServiceImpl bmsi;
	@Inject
	private UserPreferServiceImpl userPre;
	@Inject
	private ClearingModel cleari;
	@Inject
	private ClearingNewModel clearNewi;
	@Inject
	private	TradeCounterServiceImpl tradeCounter;
	@Inject
	private DialogFactory df;
	@Inject
	private MObjFactory of;
	@Inject
	private PartyTreeModel partytree;
	@Inject
	private INotifyService ntService;
	@Inject
	private IDictMap dictService;
	@Inject
	private IUserSettingsService usService;
	@Inject
	private WorkFlowMngServiceImpl wfService;
	@Inject
	private RoleMngServiceImpl roleServiceImpl;
	@Inject
	private TraderModel traderModel;
	@Inject
	private BlacklistMngServiceImpl blacklist;
	@Inject
	private AssetGrpMngServiceImpl agsi;
	@Inject
	private SyncFundAccntServiceImpl sfasi;
	@Inject
	private IUserApi userApi;
	@Inject
	private MxAlert alert;
	@Inject
	private LoginModel loginModel;
	
	@Inject
	private IEventBroker eventBroker;
	
	/**
	 * 维持MPart与对应的对象之间的关系
	 * */
	private ConcurrentHashMap<Object, Boolean> partMap = new ConcurrentHashMap<>();
	
	/**
	 * Remembers each MPart whose object is an MxPart, so that object can still be removed from
	 * partMap after the MPart no longer returns it.
	 */
	private ConcurrentHashMap<MPart, MxPart> mpartMap = new ConcurrentHashMap<>();
	
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	private static final Logger logger = LogManager.getLogger(ManageAddon.class);
	
	/**
	 * Other parts inject these services by interface, so each implementation is stored in the
	 * context under its interface class. loadDone is called only after every registration and
	 * subscription is in place.
	 */
	@PostConstruct
	private void init() {
		ctxt.set(IPartyService.class, pmm);
		ctxt.set(IPostService.class, pmmo);
		ctxt.set(IPortfolioService.class, pmsi);
		ctxt.set(IFuncService.class, fmsi);
		ctxt.set(IUserService.class, umsi);
		ctxt.set(IAccountService.class, amsi);
		ctxt.set(IFundAccountService.class, fdmsi);
		ctxt.set(ISecAccountService.class, semi);
		ctxt.set(IBrokerService.class, bmsi);
		ctxt.set(IUserPreferService.class, userPre);
		ctxt.set(IProductService.class, producti);		
		ctxt.set(IPartyTreeModel.class, partytree);
		ctxt.set(ITradeCounterService.class, tradeCounter);
		ctxt.set(IClearingModel.class, cleari);
		ctxt.set(IClearingNewModel.class, clearNewi);
		ctxt.set(IWorkFlowService.class, wfService);
		ctxt.set(IRoleService.class, roleServiceImpl);
		ctxt.set(IBlacklistService.class, blacklist);
		ctxt.set(IAssetGrpService.class, agsi);
		ctxt.set(ISyncFundAccntService.class, sfasi);
		
		es.subscribe(MxDict.DIALOG_EVENT, hSetCode);
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> {
			afterLogin();
		});
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> {
			routerStatusOnPush(event);
		});
		es.subscribe(MxTopic.ON_EXIT, event -> logout());		
		eventBroker.subscribe("newPart", element -> newPart(element));
		eventBroker.subscribe("removePart", element -> removePart(element));
		eventBroker.subscribe("focusPart", element -> focusPart(element));
		
		// This shares the map's reference, not a copy; a later setPartMap changes only this field
		// and leaves eCore holding the map published here.
		eCore.put("partMap", partMap);
		
		super.loadDone();
		es.setLogger(logger);
	}
	
	/**
	 * The MPart comes from the event's "org.eclipse.e4.data" property. If the part still holds its
	 * object, that object is removed from partMap. Otherwise the MxPart recorded by newPart is
	 * removed, and the MPart's mapping is dropped too, so mpartMap does not grow with closed
	 * parts.
	 */
	private void removePart(Event element) {
		if(element instanceof Event) {
			Event event = Event.class.cast(element);
			MPart mPart = (MPart)event.getProperty("org.eclipse.e4.data");
			if(mPart.getObject() != null) {
				partMap.remove(mPart.getObject());
			} else if(mpartMap.get(mPart) != null) {
				partMap.remove(mpartMap.get(mPart));
				mpartMap.remove(mPart);
			}
		}
	}

	/**
	 * Records the MPart-to-MxPart pair only when the part's object is already set and is an
	 * MxPart. Other parts are ignored, and removePart then depends only on getObject.
	 */
	private void newPart(Object element) {
		if(element instanceof Event) {
			Event event = Event.class.cast(element);
			MPart mPart = (MPart)event.getProperty("org.eclipse.e4.data");
			if(mPart.getObject() != null && mPart.getObject() instanceof MxPart) {
				mpartMap.put(mPart, MxPart.class.cast(mPart.getObject()));
			}
		}
	}


	private void focusPart(Object element) {
	}

	/**
	 * Handles two kinds of pushed server report and ignores any other payload, including null. A
	 * session report is shown as a "系统异常" notice. Its text combines the dictionary labels for the
	 * router type and the session status, which are looked up by their numeric values as strings.
	 * For example, status 2 and router type 3 look up keys "2" and "3" and add the reconnecting
	 * note. Only status 1 leaves that note out.
	 */
	private void routerStatusOnPush(MEvent event) {
		if(event.getObj() == null) {
			return;
		}
		if(event.getObj() instanceof SessionStatusReport) {
			SessionStatusReport cast = SessionStatusReport.class.cast(event.getObj());
			String sessionStatusText = dictService.get("session_status").get(String.valueOf(cast.getReport().getSessionStatusValue()));
			String routerTypeText = dictService.get("router_service_type").get(String.valueOf(cast.getReport().getRouterTypeValue()));
			String content = 1 == cast.getReport().getSessionStatusValue() ? 
					routerTypeText+sessionStatusText : routerTypeText+sessionStatusText+"，正在重连，请稍后";				
			ntService.recordShow(new IMessage() {
				
				@Override
				public String getType() {
					return "系统异常 ";
				}
				
				@Override
				public String getCont() {
					return content;
				}
				
				@Override
				public String getAccount() {
					return "";
				}
			});
			
		} else if(event.getObj() instanceof LogoutReport) {
			LogoutReport report = LogoutReport.class.cast(event.getObj());
			logger.info("receive force closed msg: uuid = " + report.getReport().getUuid() + ", local uuid =" + eCore.get("uuid"));
			// Only the session whose local uuid matches the report is forced out. The UI work is
			// posted to the JavaFX thread, and a minimised main stage is restored first so the
			// alert can be seen before the application exits.
			if(eCore.get("uuid").equals(report.getReport().getUuid())) {
				Platform.runLater(() -> {
					Stage mainStage = of.getMainStage();
					if(mainStage.isIconified()) {
						mainStage.setIconified(false);
					}
					alert.alert(Alert.AlertType.ERROR, "您被管理员强制下线了！");
					Platform.exit();
				});
			}
		}		
	}

	/**
	 * Runs two separate tasks on the injected executor so the login event handler returns at once.
	 * A settings-cache failure is logged and does not stop the counter-bank load.
	 */
	private void afterLogin() {
		exe.execute(() -> {
			try {
				usService.cacheAllSettings();
			} catch (MException e) {
				logger.error("缓存用户设置信息出错", e);
			}
		});
		exe.execute(() -> {
			cpService.getCounterBanks();
		});		
	}
	
	/**
	 * Every public method whose name equals the event's "MethodName" string is invoked with the
	 * object factory and dialog factory. Methods are called on a fresh instance made with
	 * newInstance, which gets no injected fields. The dialog methods below therefore use only
	 * their two arguments.
	 */
	private MEventHandler hSetCode = event -> {
		Method methods[] = this.getClass().getMethods();
		for (Method method : methods) {
			// 按事件中的方法名反射调用本类的对话框方法
			if (event.getStr("MethodName").equals(method.getName())) {
				try {
					method.invoke(this.getClass().newInstance(), of, df);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
					logger.error(e,e);
				}
			}
		}
	};

	@Inject
	private ExecutorService exe;
	
	/**
	 * The OK button's disabled state is bound to the inverse of the dialog's saveProperty, so OK
	 * is enabled only while that property is true and follows its changes. The null check covers a
	 * dialog that has no OK button.
	 */
	public void updatePwd(MObjFactory mobj, DialogFactory dfa) {
		UpdatePwdDialog obj = mobj.create(UpdatePwdDialog.class);
		MxDialog dialog = dfa.create(obj, "修改密码");
		dialog.focusBtnSure(obj.getPwdPwdConfirm());
		Button btnOK = dialog.getButton(ButtonType.OK);
		if (btnOK != null) {
			btnOK.disableProperty().bind(obj.saveProperty().not());
		}
		dialog.launch();
	}
	
	public void version(MObjFactory mobj, DialogFactory dfa) {
		VersionDialog obj = mobj.create(VersionDialog.class);
		MxDialog dialog = dfa.create(obj, "关于");
		dialog.launch();
	}
	
	/**
	 * Both default buttons are hidden, so the dialog shows only its own content controls.
	 */
	public void feedBack(MObjFactory mobj, DialogFactory dfa) {
		FeedBackDialog obj = mobj.create(FeedBackDialog.class);
		MxDialog dialog = dfa.create(obj, "意见反馈");
		// 取消默认关闭按钮
		dialog.getButton(ButtonType.OK).setVisible(false);
		dialog.getButton(ButtonType.CANCEL).setVisible(false);
		dialog.launch();
	}
	
	/**
	 * Like feedBack, this hides the OK and Cancel buttons before launching the dialog.
	 */
	public void systemSettingsDialog(MObjFactory mobj, DialogFactory dfa){
		SystemSettingsDialog obj = mobj.create(SystemSettingsDialog.class);
		MxDialog dialog = dfa.create(obj, "安全控制");
		
		dialog.getButton(ButtonType.OK).setVisible(false);
		dialog.getButton(ButtonType.CANCEL).setVisible(false);
		
		dialog.launch();
	}
	
	/**
	 * Called when the ON_EXIT topic is received, so the login model's logout runs as the
	 * application exits.
	 */
	public void logout() {
		loginModel.logout();
	}
	
	public ConcurrentHashMap<Object, Boolean> getPartMap() {
		return partMap;
	}

	public void setPartMap(ConcurrentHashMap<Object, Boolean> partMap) {
		this.partMap = partMap;
	}
}
