/*
 * Keeps the client-side list of XREPO_MARKET_MAKING strategies in sync with the strategy service.
 * A full query rebuilds the list from the server, and pushed StrategyEvent messages add, merge or
 * remove single entries in between. Both paths end in changed(), which hands the view notification
 * to the sdPush scheduler instead of firing it directly. The REQUERY_DATA topic reruns the full
 * query. Update pushes whose error text reports a BID or OFR limit being hit are also written to
 * the message log for the strategy's investor.
 */
package cms.tmx.bond.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.define.IErrorMsg;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.XRepoStrategy;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.NewStrategyServiceApi;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.CtxResp;
import cms.tmx.http.api.strategy.dto.EventType;
import cms.tmx.http.api.strategy.dto.ExecModeType;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsResp;
import cms.tmx.http.api.strategy.dto.StopContextReq;
import cms.tmx.http.api.strategy.dto.StopContextResp;
import cms.tmx.http.api.strategy.dto.StrategyEvent;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.http.utils.RespResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.trade.message.MessagePromptMng;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class XRepoStrategyModel extends MxModel {

	@Inject
	private NewStrategyServiceApi api;

	@Inject
	private HttpBaseApi baseApi;

	/**
	 * Flipped by statusChanged(), so listeners fire on every call whatever the previous value was.
	 */
	public BooleanProperty statusChanged = new SimpleBooleanProperty();

	@Inject
	protected IBaseApi iba;
	@Inject
	protected MObjFactory of;

	@Inject
	private MEventService es;

	@Inject
	protected MScheduler sdQuery;

	@Inject
	protected MScheduler sdPush;

	@Inject
	private MxAlert alert;

	@Inject
	private MessagePromptMng msgMng;

	@Inject
	private IFundAccountService fundService;

	private static final int FULL_QUERY_INTERVAL = 1 * 1000;
	private static final int PUSH_INTERVAL = 1 * 1000;

	/**
	 * Entries are removed on DELETE pushes and cleared on a null full query; nothing in this class
	 * adds to it.
	 */
	public Map<String, XRepoStrategy> map = new HashMap<>();

	/**
	 * Backing list for the view; getList() exposes its observable list and getXRepoStrategy()
	 * searches it.
	 */
	private MxList<XRepoStrategy> list = new MxList<>();

	private XRepoStrategy copyStrategy;

	protected Gson gson = GsonFactory.getInstance();

	private MEventHandler handler = e -> onPush(e);

	@Inject
	private IErrorMsg msg;

	/**
	 * Both schedulers get a one-second interval before the subscriptions are made, so the first
	 * push or requery already runs on configured schedulers.
	 */
	@PostConstruct
	public void init() {
		sdQuery.setInterval(FULL_QUERY_INTERVAL);
		sdPush.setInterval(PUSH_INTERVAL);

		es.subscribe("uap.push.StrategyEvent", handler);
		es.subscribe(MxTopic.REQUERY_DATA, e -> query());
	}

	public void query() {

		// Runs off the caller's thread; a failure is logged and then shown as an error alert on
		// the JavaFX thread, because alerts must be built there.
		sdQuery.schedule(e -> {
			try {
				fullQuery();

			} catch (IOException | MException ee) {
				logger.error("xbond strategy query faild", ee);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, ee.getMessage()));
			}
		});
	}

	/**
	 * Synchronized, so overlapping callers replace the list one at a time rather than interleaving
	 * updates.
	 */
	public synchronized void fullQuery() throws IOException, MException {

		GetCtxSettingsReq req = new GetCtxSettingsReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setServiceType("XREPO_MARKET_MAKING");

		// 设置分页
		req.setPage(baseApi.getHttpDefPage());
		GetCtxSettingsResp resp = api.getStrategy(req);

		updateData(resp.getSettings());
		changed();
	}

	/**
	 * The event payload is a JsonElement holding a JSON string, which is parsed twice: first the
	 * StrategyEvent envelope, then its details as ContextSettings.
	 */
	protected void onPush(MEvent e) {

		JsonElement obj = (JsonElement) e.getObj();

		StrategyEvent strategyEvent = gson.fromJson(obj.getAsString(), StrategyEvent.class);
		if (strategyEvent.getType().equals(EventType.NOTICE)) {// 通知类型事件不处理
			return;
		}
		ContextSettings context = gson.fromJson(strategyEvent.getDetails(), ContextSettings.class);

		// Exec modes are compared as strings, so only repo-algo contexts (the mode
		// XRepoTradeModel.getSettingsByStrategy sets) reach the list.
		if (!ExecModeType.EXEC_MODE_TYPE_REPO_ALGO.strValue().equals(String.valueOf(context.getExecModeType()))) {
			return;
		}

		XRepoStrategy strategy = new XRepoStrategy();
		strategy.update(context);

		if (strategyEvent.getType().equals(EventType.ADD)) {
			list.add(strategy);
		} else if (strategyEvent.getType().equals(EventType.UPDATE)) {
			// The pushed strategy is merged into the instance already in the list, which keeps
			// table rows bound to the same object.
			XRepoStrategy old = list.get(strategy);
			old.update(strategy);
			triggerLimitCheck(strategy);
		} else if (strategyEvent.getType().equals(EventType.DELETE)) {
			list.remove(strategy);
			map.remove(strategy.getContextId());
		}

		changed();

	}

	// 触发上下限时记录策略异常
	private void triggerLimitCheck(XRepoStrategy strategy) {

		String msg = strategy.getErrorMsg();

		// The check only acts on the four BID/OFR upper and lower limit phrases; any other error
		// text is ignored.
		if (!msg.contains("触发BID上限") && !msg.contains("触发BID下限") && !msg.contains("触发OFR上限")
				&& !msg.contains("触发OFR下限")) {
			return;
		}

		String invesId = fundService.getCcsInvesId(strategy.getParentExtAccntId());
		msgMng.logger(invesId, "策略异常 ", strategy.getErrorMsg());
	}

	/**
	 * A null settings list empties both the list and the map. Any other list, including an empty
	 * one, is rebuilt into fresh strategies and passed whole to list.update.
	 */
	private void updateData(List<ContextSettings> listInfo) throws InvalidProtocolBufferException {

		if (listInfo == null) {
			list.clear();
			map.clear();
			return;
		}

		List<XRepoStrategy> listTmp = new ArrayList<>();

		for (ContextSettings info : listInfo) {

			XRepoStrategy strategy = new XRepoStrategy();

			strategy.update(info);
			listTmp.add(strategy);
		}

		list.update(listTmp);

	}

	/**
	 * Returns null when market is empty, and an empty result when the response carries no
	 * per-context replies. Each reply whose status is not 1 adds one failure. The text comes from
	 * the error-message lookup, or falls back to a code label, for example status 5 with no mapped
	 * text gives "错误码: 5".
	 */
	public RespResult stopStrategy(String market, List<String> listId) throws MException {

		if (market.isEmpty()) {
			return null;
		}

		StopContextReq req = new StopContextReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setServiceType("XREPO_MARKET_MAKING");
		req.setAlgoId(listId);

		StopContextResp resp = api.stopStrategy(req);

		RespResult result = new RespResult();

		if (resp.getCtxResp() == null) {
			return result;
		}

		for (CtxResp ctx : resp.getCtxResp()) {
			if (ctx.getStatus() != 1) {
				String errorInfo = msg.getMsg(ctx.getStatus());
				if (errorInfo.isEmpty()) {
					errorInfo = "错误码: " + ctx.getStatus();
				}
				result.incrementFailed(errorInfo);
			}
		}

		return result;
	}

	/** Get RepoStrategy with contextId */
	public XRepoStrategy getXRepoStrategy(String contextId) {
		// Linear scan of the current list; returns null when no strategy has that context id.
		for (XRepoStrategy strategy : list.getList()) {
			if (strategy.getContextId().equals(contextId)) {
				return strategy;
			}
		}
		return null;
	}

	@Override
	public void changed() {
		// super.changed() runs later on sdPush, so pushes and queries never notify listeners on
		// their own thread.
		sdPush.schedule(e -> super.changed());
	}

	public ObservableList<XRepoStrategy> getList() {
		return list.getList();
	}

	public final BooleanProperty statusChangedProperty() {
		return this.statusChanged;
	}

	public void statusChanged() {
		this.statusChanged.set(!this.statusChanged.get());
	}

	public XRepoStrategy getCopyStrategy() {
		return copyStrategy;
	}

	public void setCopyStrategy(XRepoStrategy copyStrategy) {
		this.copyStrategy = copyStrategy;
	}

}
