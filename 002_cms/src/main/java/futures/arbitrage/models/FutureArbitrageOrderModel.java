/*
 * Holds the current user's arbitrage algorithm parent orders and shows them as a filtered tree.
 * algoQuery schedules a query through ObteNoService; the answer arrives later as a callback event,
 * is merged into list, and may trigger further paged queries. Status pushes for the user's own
 * orders update their status. Each refresh copies list under its lock into parentItems and
 * reapplies the algo-id search filter. createTree builds the tree lazily, once list has entries,
 * and refreshTree falls back to it while no tree exists; cancel requests go out the same way and
 * their results update cancelNum or cancelErr.
 */
package futures.arbitrage.models;

import ObteNo.ObteNoService;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.futures.arbitrage.Data;
import cms.tmx.entity.futures.arbitrage.FutureArbitrageOrderResp;
import cms.tmx.entity.notice.AlgorithmStatusNoticeReport;
import cms.tmx.entity.trade.AlgoCtpOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.CtpOrderModel;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable

@Singleton
public class FutureArbitrageOrderModel extends MxModel {
	@Inject
	public CtpAccountMap accMng;
	@Inject
	protected MEventService es;
	@Inject
	protected MxAlert alert;
	@Inject
	protected ExecutorService exe;
	@Inject
	private MScheduler scheduler;
	@Inject
	private MScheduler schedulerPush;

	@Inject
	protected CtpOrderModel orderModel;
	protected MxTreeList<AlgoCtpOrder> parentItems;
	/**
	 * Maps a parent order's algo id to the tree list of its child orders under that parent's tree
	 * node; it is filled by createTree.
	 */
	protected Map<String, MxTreeList<AlgoCtpOrder>> orderItems = new ConcurrentHashMap<>();

	/**
	 * Parent orders reached from event, scheduler and UI paths. onPush, refreshTree and createTree
	 * lock list.getList() while reading it.
	 */
	private MxList<AlgoCtpOrder> list = new MxList<>();

	protected StringProperty searchAlgo = new SimpleStringProperty("");
	protected boolean hasRecord = false;
	protected boolean isInit = false; // 是否初始化树结构
	protected Gson gson = new Gson();
	@Inject
	protected IBaseApi baseApi;

	private MEventHandler handler = event -> callback(event.getStr("rspInfo"));
	private MEventHandler handlerCancle = event -> callbackCancel(event.getStr("rspInfo"));
	private String investorId = "";

	@PostConstruct
	private void init() {
		// investorId is read first so that later queries and cancels have an operator. The two
		// schedulers are given intervals of 1000 and 2000.
		initAccnts();
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
		scheduler.setInterval(1000);
		schedulerPush.setInterval(2000);

		orderModel.query();
		es.subscribe(MxTopic.CALLBACK_QUERY_ALGO_ORDER, handler);
		es.subscribe(MxTopic.CALLBACK_CANCLE_ALGO_ORDER, handlerCancle);
		searchAlgo.addListener(ob -> filterAlgoId());
		// Any change in the CTP order model triggers a scheduled tree refresh.
		orderModel.changedProperty().addListener(orderListener);
		// A new-day event empties list so the next query repopulates it.
		es.subscribe(MxTopic.NEW_DAY_REQUERY_DATA, event -> {
			list.clear();
		});
	}

	private InvalidationListener orderListener = ob -> {
		refresh();
	};
	/**
	 * Empty after a successful query; otherwise it holds the last failure message.
	 */
	private String queryErr; // 查询失败

	protected void onPush(MEvent event) {
		Object obj = event.getObj();
		if (obj == null)
			return;
		// 如果是算法状态的推送
		if (obj instanceof AlgorithmStatusNoticeReport) {
			AlgorithmStatusNoticeReport report = AlgorithmStatusNoticeReport.class.cast(obj);
			// 过滤自己的数据
			if (StringUtils.isEmpty(report.getReport().getExtAccntId())
					|| !report.getReport().getExtAccntId().equals(baseApi.getUserId())) {
				return;
			}
			synchronized (list.getList()) {
				list.getList().forEach(algo -> {
					// Matching is by algo id. The raw status becomes the number of the base order
					// status as a decimal string, and statusValue is recomputed from it.
					if (algo.getAlgoId().equals(report.getReport().getAlgoSysOrderId())) {
						// 设置state
						algo.getAlgoStatus()
								.setRaw(Integer.toString(report.getReport().getBaseOrderStatus().getNumber()));
						algo.setStatusValue(algo.getAlgoStatus().getValue());
					}
				});
				// The tree refresh is posted to the JavaFX thread; posting it inside the lock does
				// not wait for it to run.
				Platform.runLater(() -> refreshTree());
			}
		}
	}

	private void initAccnts() {
		investorId = baseApi.getUserId();
	}

	public void algoQuery() {
		// investorId is re-read on every call, and with no user id nothing is queried. An empty
		// index asks for the first page.
		initAccnts();
		if (StringUtils.isEmpty(investorId)) {
			return;
		}
		scheduler.schedule(e -> query("", investorId));
	};

	/**
	 * 查询母单
	 */
	public void query(String algoOrderIndexId, String acct) {
		// The account is sent as both operator and user_id, with is_summary 0, and a random UUID
		// with its dashes removed (32 hex characters) tags the request in the log. An index from a
		// previous response is added to continue paging.
		JsonObject para = new JsonObject();
		para.add("operator", new JsonPrimitive(acct));
		para.add("is_summary", new JsonPrimitive(0));
		para.add("user_id", new JsonPrimitive(acct));
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		para.add("uuid", new JsonPrimitive(uuid));
		if (!algoOrderIndexId.isEmpty()) {
			para.add("algo_order_id_index", new JsonPrimitive(algoOrderIndexId));
		}
		int reqId = 0;
		int ret = 0;
		String reqInfo = para.toString();
		// The return code is only logged; the rows arrive later through the
		// CALLBACK_QUERY_ALGO_ORDER event handled by callback.
		ret = ObteNoService.getInstance().QueryAlgoOrder("b", "", reqId, reqInfo); // 构造调用发送请求接口
		logger.info("QueryAlgoOrder. ret = " + ret + "母单查询uuid:" + uuid);
	}

	/**
	 * 算法算法查询回调
	 * 
	 * @param rspInfo
	 */
	public void callback(String rspInfo) {
		logger.info("组合套利查询返回信息：" + rspInfo);
		try {
			FutureArbitrageOrderResp response = gson.fromJson(rspInfo, FutureArbitrageOrderResp.class);
			// 查询成功则遍历data数组，依次构造母单返回实体
			if (response.getRet_code() == 0) {
				queryErr = "";
				logger.info("查询成功: " + gson.toJson(response.getData()) + "---------------------");
				if (response.getData() != null && response.getData().size() > 0) {
					for (Data data : response.getData()) {
						AlgoCtpOrder order = new AlgoCtpOrder();
						order.update(data);
						if (list.get(order) == null) {
							list.add(order);
						} else {
							list.get(order).update(order);
						}
					}
				}
			} else {
				// A failed query leaves list unchanged and stores a message with the server text
				// and code for getQueryErr.
				queryErr = "组合套利查询失败: " + response.getRet_msg() + " 错误码:" + response.getRet_code();
				logger.info("组合套利查询失败: " + response.getRet_msg() + " 错误码:" + response.getRet_code());
			}
			// 判断是否需要分页查询
			if (response.getAlgo_order_id_index() != null && !response.getAlgo_order_id_index().isEmpty()) {
				query(response.getAlgo_order_id_index(), investorId);
			}
		} catch (Exception e) {
			logger.error("JSON解析字符串异常", e);
		}
		// While no tree has been built, each answer tries createTree again; once isInit is set,
		// answers only schedule a refresh.
		if (!isInit) {
			createTree();
		}
		refresh();
	}

	/** 刷新策略缓存map */
	private void refresh() {
		// Hands the tree refresh to schedulerPush, which both callback and orderListener use.
		schedulerPush.schedule(event -> {
			buildMap();
			refreshTree();
		});
	}

	private TreeItem<AlgoCtpOrder> rootNode = new TreeItem<>(new AlgoCtpOrder());
	private Map<String, List<AlgoCtpOrder>> map = new ConcurrentHashMap<>();

	/** 更新母单对象 */
	public synchronized void refreshTree() {
		if (parentItems == null) { // no tree yet: it is made from the first orders listed
			createTree();
			return;
		}
		// list is copied under its lock, so MxTreeList.update works on a snapshot that pushes
		// cannot change meanwhile. The search filter is then reapplied to the new items.
		List<AlgoCtpOrder> newList = new LinkedList<>();
		synchronized (list.getList()) {
			newList.addAll(list.getList());
		}
		parentItems.update(newList);
		showAll(parentItems);
	}

	/** Description:初始化树 */
	public synchronized void createTree() {
		if (list == null) {
			return;
		}
		List<AlgoCtpOrder> newList = new LinkedList<>();
		synchronized (list.getList()) {
			// With no orders it returns without setting isInit, so the next callback tries again.
			if (list.getList().size() == 0) {
				return;
			}
			newList.addAll(list.getList());
		}
		List<AlgoCtpOrder> parentList = new LinkedList<>();
		parentItems = new MxTreeList<>(rootNode, rootNode.getChildren(), parentList);
		// Parents are added one at a time and the tree list is updated after each one, so the
		// newest child of rootNode is this parent's node. For example, the third parent uses child
		// index 2 as the node for its son list.
		for (AlgoCtpOrder parentOrder : newList) {
			// 更新mxTree
			parentList.add(parentOrder);
			parentItems.update(parentList);

			List<AlgoCtpOrder> sonOrders = map.get(parentOrder.getAlgoId());
			// Parents without an entry in map get no entry in orderItems.
			if (sonOrders == null) {
				continue;
			}
			MxTreeList<AlgoCtpOrder> sonMxList = new MxTreeList<>(
					rootNode.getChildren().get(parentList.size() - 1),
					rootNode.getChildren().get(parentList.size() - 1).getChildren(), sonOrders);
			orderItems.put(parentOrder.getAlgoId(), sonMxList);
		}
		isInit = true;
	}

	private void buildMap() {

	}

	/**
	 * Keeps an order only if its algo id contains the search text, so an empty search matches
	 * every id. For example, search "12" keeps "A120" and hides "B99".
	 */
	protected Predicate<AlgoCtpOrder> pdShow = dist -> {
		// 判断是否满足过滤条件
		String search = getSearchAlgo();
		// 搜索框为空,或者名字包含搜索字符串,就过滤
		if (!dist.getAlgoId().contains(search)) {
			return false;
		}
		return true;
	};

	private void filterAlgoId() {
		// Runs on each change of searchAlgo; before the tree exists there is nothing to filter.
		if (parentItems == null) {
			return;
		}
		showAll(parentItems);
		return;
	}

	protected void showAll(MxTreeList<AlgoCtpOrder> distList) {
		if (distList.getOrList() == null) {
			return;
		}

		distList.filter(pdShow);
		return;
	}

	/** 撤单成功 */
	private int cancelNum = 0;
	/** 撤单失败 */
	private String cancelErr = "";

	// 撤单：
	public void orderCancel(String algoOrderId) {
		// An empty id sends nothing. The request names the fixed algorithm TFArbitrage and uses
		// the investorId read by the last initAccnts; the outcome arrives through the
		// CALLBACK_CANCLE_ALGO_ORDER event.
		if (algoOrderId.isEmpty()) {
			return;
		}
		JsonObject para = new JsonObject();
		para.add("algo_order_id", new JsonPrimitive(algoOrderId));
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		para.add("uuid", new JsonPrimitive(uuid));
		System.out.println(uuid);
		para.add("algo_name", new JsonPrimitive("TFArbitrage"));
		para.add("operator", new JsonPrimitive(investorId));
		int reqId = 0;
		int ret = 0;
		String reqInfo = para.toString();
		ret = ObteNoService.getInstance().CancelAlgoOrder("b", algoOrderId, reqId, reqInfo);
		System.out.println("CancelAlgoOrder. ret = " + ret + " 撤单UUID:" + uuid);
	}

	// 撤单回报处理
	private void callbackCancel(String rspInfo) {
		logger.info("撤单回报信息：" + rspInfo);
		Gson gson = new Gson();
		FutureArbitrageOrderResp response = gson.fromJson(rspInfo, FutureArbitrageOrderResp.class);
		// A success counts the cancel in cancelNum, while a failure keeps only the latest server
		// message in cancelErr.
		if (response.getRet_code() == 0) {
			cancelNum++;
			logger.info("母单号：" + response.getAlgo_order_id_index() + " 撤单成功");
			if (cancelNum == 0) {
				alert.alert(Alert.AlertType.INFORMATION, "撤单成功");
			}
		} else {
			logger.error("撤单失败:" + response.getRet_msg());
			cancelErr = "撤单失败：" + response.getRet_msg();
		}
	}

	public final StringProperty searchAlgoProperty() {
		return this.searchAlgo;
	}

	public final String getSearchAlgo() {
		return searchAlgoProperty().get();
	}

	public final void setSearchAlgo(final String searchAlgo) {
		searchAlgoProperty().set(searchAlgo);
	}

	public int getCancelNum() {
		return cancelNum;
	}

	public void setCancelNum(int cancelNum) {
		this.cancelNum = cancelNum;
	}

	public String getCancelErr() {
		return cancelErr;
	}

	public void setCancelErr(String cancelErr) {
		this.cancelErr = cancelErr;
	}

	public TreeItem<AlgoCtpOrder> getRootNode() {
		return rootNode;
	}

	public void setRootNode(TreeItem<AlgoCtpOrder> rootNode) {
		this.rootNode = rootNode;
	}

	public String getQueryErr() {
		return queryErr;
	}

	public void setQueryErr(String queryErr) {
		this.queryErr = queryErr;
	}

}
