/*
 * Drives a batch fund-transfer table: each row wraps one transferable fund account and can send
 * money out of or into it through ITransferFundApi. On initialize it subscribes to server pushes,
 * loads the accounts into mxList with random per-row sequence ids, then queries counters and
 * available amounts for every row. Replies come back asynchronously through onPush, which finds
 * the row by its sequence id in availId or fundId and writes amounts, status text and the
 * transferMark/fundMark flags. One-shot daemon timers re-query amounts and run follow-up tasks
 * after fixed delays. The out/in radio buttons decide which columns are shown, what fastFill
 * writes and whether transfer calls fundOut or fundIn.
 */
package cms.tmx.trade.views;

import cms.tmx.api.trade.ITransferFundApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.TransferFundAccount;
import cms.tmx.entity.notice.OpStatusReport;
import cms.tmx.entity.notice.TransferFundReport;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.SyncFundAccntServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 批量划转
 *
 */
public class BatchTransferPart extends MxPart {

	static final Logger	logger	= LogManager.getLogger(BatchTransferPart.class);

	@FXML
	protected TableView<TransferFundAccount>		tableAccount;
	@FXML
	protected TableColumn<TransferFundAccount, Boolean>					selected;
	@FXML
	private TableColumn<TransferFundAccount, String>					colAcc;
	@FXML
	private TableColumn<TransferFundAccount, String>					colReason;
	@FXML
	private TableColumn<TransferFundAccount, ComboBox<TradeCounter>>	colOutCounterOut;
	@FXML
	private TableColumn<TransferFundAccount, ComboBox<TradeCounter>>	colOutCounterIn;
	@FXML
	private TableColumn<TransferFundAccount, Number>					colFundAllOut;
	@FXML
	private TableColumn<TransferFundAccount, Number>					colFundOut;
	@FXML
	private TableColumn<TransferFundAccount, ComboBox<TradeCounter>>	colInCounterIn;
	@FXML
	private TableColumn<TransferFundAccount, ComboBox<TradeCounter>>	colInCounterOut;
	@FXML
	private TableColumn<TransferFundAccount, Number>					colFundAllIn;
	@FXML
	private TableColumn<TransferFundAccount, Number>					colFundIn;

	@Inject
	private IFundAccountService	fundService;

	@Inject
	protected MxAlert		alert;
	@Inject
	protected MObjFactory	of;

	/** 数据源列表 */
	protected MxList<TransferFundAccount> mxList	= new MxList<>();

	/** 是否全选 */
	protected CheckBox				checkBox	= new CheckBox();

	@Inject
	protected MEventService es;

	@Inject
	private TradeCounterServiceImpl		tradeCSImp;

	@Inject
	private FundAccountMngServiceImpl	fundAccountMng;

	@Inject
	private ITransferFundApi			transApi;

	@Inject
	private SyncFundAccntServiceImpl	syncFundAccntImpl;

	@Inject
	private MxAlert						mAlert;

	private	ToggleGroup 	group = new ToggleGroup();

	@FXML
	protected RadioButton	outRadio;
	@FXML
	protected RadioButton	inRadio;

	private	MxNode		nodeStatus;

	/**
	 * Maps the random sequence id sent with each transfer-in amount query to its row, so a push of
	 * type 407 can be matched back by its seq; entries are added in getJzAvailable and never
	 * removed.
	 */
	private Map<Integer, TransferFundAccount>	availId = new HashMap<Integer, TransferFundAccount>();
	/**
	 * Maps the random sequence id sent with each transfer request to its row; onPush matches
	 * reports of type 403 or 404 against these keys by comparing their decimal text with the
	 * report data.
	 */
	private Map<Integer, TransferFundAccount>	fundId = new HashMap<Integer, TransferFundAccount>();
	/**
	 * Set to true for a sequence id once any 403 or 404 report for it arrives, whatever its
	 * status.
	 */
	public Map<Integer, Boolean>	transferMark = new HashMap<>();
	/**
	 * Holds whether the last 403 or 404 report for a sequence id had status 1 (true) or any other
	 * status (false).
	 */
	public Map<Integer, Boolean>	fundMark = new HashMap<>();

	DecimalFormat	fm = new DecimalFormat("0.00");

	/**
	 * Delays in milliseconds for the scheduleOnce timers: 500 ms before the per-row task in
	 * requery, 2500 ms before the result task after a transfer, 4000 ms before the second sync in
	 * fundRequery.
	 */
	private int	timeGet = 500;
	private int timeOut = 2500;
	private int timeAgainQuery = 4 * 1000;

	/**
	 * Passed as the last argument of every TransferFund call; both fundIn and fundOut set it to 0
	 * first.
	 */
	int operationType;

	/**
	 * Set while onPush scans fundId, so it ends true only when a key matched the report data.
	 */
	boolean	fundFlag = false;

	public static final String TIP = "请选择要进行操作的记录";

	/**
	 * Runs whenever the account manager's changed property is invalidated: each row is refreshed
	 * from its CCS account looked up by external account id, and fundOutAll is reset to the new
	 * available amount; rows whose lookup returns null are left as they are.
	 */
	protected InvalidationListener lstFund = ob -> {
		mxList.getList().forEach(each -> {
			FundAccount acc = fundAccountMng.getFundAccount(each.getExtAccntId(), "CCS");
			if (acc == null) {
				return;
			}
			each.update(acc);
			each.setFundOutAll(each.getAvailable());
		});
	};

	/**
	 * 全选选择框变化时更新所有行的选中状态.
	 */
	protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
		// Writes the header checkbox value into every row, so ticking the header selects all rows
		// and unticking clears them all.
		synchronized (mxList.getList()) {
			mxList.getList().forEach(e -> {
				e.setSelected(now);
			});
		}
	};

	/** 当界面加载完成之后执行初始化操作 */
	@FXML
	public void initialize() {
		// Subscribes before any query is sent so that the replies triggered by requery below are
		// not missed; the order afterwards matters too, since requery returns at once if initAcc
		// has not filled mxList yet.
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
		queryTradeCounter();
		initAcc();
		requery();
		createTableView();
		listener();
		outRadio.setToggleGroup(group);
		inRadio.setToggleGroup(group);
		// The listener is attached before setSelected(true), so when outRadio starts unselected
		// that call fires onTransChange(false, true) and the out columns are laid out once at
		// startup.
		outRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> onTransChange(old, now));
		outRadio.setSelected(true);
	}

	/**
	 * Called on every change of outRadio: now is true when the out direction became selected and
	 * false when the in direction did; stale status texts are cleared from every row before the
	 * columns are swapped.
	 */
	protected void onTransChange(Boolean old, Boolean now) {
		mxList.getList().forEach(acc -> {
			acc.setReason("");
		});
		checkCol(tableAccount, now);
		layout();
	}

	/**
	 * 快速填充，转出时填入可转出资金，转入时填入可转入资金
	 */
	@FXML
	public void fastFill() {
		// Out fills each amount to move with the fund-out total; in fills it with the transfer-in
		// amount last reported by push 407 (0 after a failed report).
		if (outRadio.isSelected()) {
			mxList.getList().forEach(acc -> {
				acc.setFundOut(acc.getFundOutAll());
			});
		}else {
			mxList.getList().forEach(acc -> {
				acc.setFundIn(acc.getJzAvailable());
			});
		}
	}

	/**
	 * 根据所选的划转方向执行资金转出或转入
	 */
	@FXML
	public void transfer() {
		// Exceptions from either direction are only printed, and the boolean results of fundOut
		// and fundIn are ignored.
		try {if (outRadio.isSelected()) {
				fundOut();
			}else {
				fundIn();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 切换划转方向时，相应的列显示或者隐藏
	 * @param out 如果为true,表示转出，否则表示转入
	 */
	protected void checkCol(TableView<TransferFundAccount> tableBase, boolean out) {
		// Swaps the direction-specific columns in the live column list, leaving other columns such
		// as the checkbox and account columns where they are; contains guards make each swap
		// idempotent, so calling it twice with the same flag changes nothing.
		ObservableList<TableColumn<TransferFundAccount, ?>> columns = tableBase.getColumns();
		if (out) {
			if (columns.contains(colInCounterIn)) {
				columns.remove(colInCounterIn);
			}
			if (columns.contains(colInCounterOut)) {
				columns.remove(colInCounterOut);
			}
			if (columns.contains(colFundAllIn)) {
				columns.remove(colFundAllIn);
			}
			if (columns.contains(colFundIn)) {
				columns.remove(colFundIn);
			}
			// colReason is taken out and added back last in both branches so the status column
			// always ends up after the amount columns just appended.
			if (columns.contains(colReason)) {
				columns.remove(colReason);
			}
			if (!columns.contains(colOutCounterOut)) {
				columns.add(colOutCounterOut);
			}
			if (!columns.contains(colOutCounterIn)) {
				columns.add(colOutCounterIn);
			}
			if (!columns.contains(colFundAllOut)) {
				columns.add(colFundAllOut);
			}
			if (!columns.contains(colFundOut)) {
				columns.add(colFundOut);
			}
			if (!columns.contains(colReason)) {
				columns.add(colReason);
			}
		}else {
			if (columns.contains(colOutCounterOut)) {
				columns.remove(colOutCounterOut);
			}
			if (columns.contains(colOutCounterIn)) {
				columns.remove(colOutCounterIn);
			}
			if (columns.contains(colFundAllOut)) {
				columns.remove(colFundAllOut);
			}
			if (columns.contains(colFundOut)) {
				columns.remove(colFundOut);
			}
			if (columns.contains(colReason)) {
				columns.remove(colReason);
			}
			if (!columns.contains(colInCounterIn)) {
				columns.add(colInCounterIn);
			}
			if (!columns.contains(colInCounterOut)) {
				columns.add(colInCounterOut);
			}
			if (!columns.contains(colFundAllIn)) {
				columns.add(colFundAllIn);
			}
			if (!columns.contains(colFundIn)) {
				columns.add(colFundIn);
			}
			if (!columns.contains(colReason)) {
				columns.add(colReason);
			}
		}
	}

	/** 查询交易柜台列表 */
	public void queryTradeCounter() {
		// The returned list is not kept here; a failure is only logged and initialization goes on.
		try {
			tradeCSImp.getTradeCounterList();
		} catch (MException e) {
			logger.error("queryTradeCounter error", e);
		}
	}

	/** 接收服务端推送的消息 */
	private synchronized void onPush(MEvent event) {
		// The cast below assumes the push type matches the object type; a mismatch would throw
		// ClassCastException from this handler.
		Object obj = event.getObj();
		String type = event.getStr(MxDict.PUSH_TYPE);
		String reason = "";
		// Type 407 carries a TransferFundReport answering a getTransferFund query, matched to its
		// row by the seq it was sent with.
		if ("407".equals(type)) {
			TransferFundReport report = TransferFundReport.class.cast(obj);
			int status = report.getReport().getStatus();
			reason = report.getReport().getErrorInfo();
			// A negative pushed amount is shown as 0, for example -12.5 becomes 0. On a non-1
			// status or unknown seq the failure is logged and, if the seq is known, the row gets
			// the error text and a transfer-in amount of 0.
			if (availId.containsKey(report.getReport().getSeq()) && status == 1) {
				double pushAvailable = report.getReport().getAvailable();
				availId.get(report.getReport().getSeq()).setJzAvailable((pushAvailable >= 0) ? pushAvailable : 0);
				logger.info(new StringBuilder().append("获取推送可转入资金:").append(pushAvailable).toString());
			}else {
				logger.error(new StringBuilder().append("get fund faild->  status:").append(status).append(" reason:")
						.append(reason).toString());
				if (availId.containsKey(report.getReport().getSeq())) {
					availId.get(report.getReport().getSeq()).setPush(reason);
					availId.get(report.getReport().getSeq()).setJzAvailable(0);
				}
				logger.error(new StringBuilder().append("获取推送可转入资金失败:").append(reason)
						.toString());
			}
		}else if ("403".equals(type) || "404".equals(type)) {
			// Types 403 and 404 carry an OpStatusReport whose data field holds the transfer
			// sequence id as text, for example key 12345 matches data "12345".
			OpStatusReport  report = OpStatusReport.class.cast(obj);
			fundFlag = false;
			for (Integer fundAccId : fundId.keySet()) {
				if (fundFlag = String.valueOf(fundAccId).equals(report.getReport().getData())) {
					break;
				}
			}
			// Reports whose data matches no key in fundId are dropped before parseInt, so the
			// parses below only see text that equals an Integer key.
			if (!fundFlag) {
				return;
			}
			int status = report.getReport().getStatus();
			reason = report.getReport().getReason();
			// The report reason becomes the row's push text, and fundMark records whether the
			// status was 1.
			fundId.get(Integer.parseInt(report.getReport().getData())).setPush(reason);
			if (status == 1) {
				fundMark.put(Integer.parseInt(report.getReport().getData()), true);
				logger.info(new StringBuilder().append("transfer success->  status:").append(status).append(" reason:")
						.append(reason).toString());
			}else {
				fundMark.put(Integer.parseInt(report.getReport().getData()), false);
				logger.error(new StringBuilder().append("transfer faild->  status:").append(status).append(" reason:")
						.append(reason).toString());
			}
			transferMark.put(Integer.parseInt(report.getReport().getData()), true);
		}
	}

	/**
	 * 生成n个不同且随机的整数
	 * @param n 需要生成的整数个数
	 * @return 生成的不同且随机的整数 list
	 */
	private List<Integer> getDiffNO(int n) {
	    // list 用来保存这些随机数
	    List<Integer> list = new ArrayList<>();
	    // Numbers come from nextInt(999999999), so each lies in 0..999999998; duplicates are
	    // redrawn, for n = 3 the list might be [42, 777, 42→redrawn as 9051]. list.contains is
	    // linear, so each draw costs O(n).
	    Random rand = new Random();
	    int num = 0;
	    for (int i = 0; i < n; i++) {
	    	do {
				// 如果产生的数相同继续循环
				num = rand.nextInt(999999999);
			} while (list.contains(num));
	        list.add(num);
	    }
	    return list;
	}

	/**
	 * 加载可划转的资金账户
	 */
	private void initAcc() {
		// Duplicates are removed with distinct(), which relies on FundAccount equality, before one
		// random id is drawn per remaining account.
		ObservableList<FundAccount> listFund = fundAccountMng.getCcsTransferFundAccountList();
		List<FundAccount> collect = listFund.stream().distinct().collect(Collectors.toList());
		List<TransferFundAccount> list = new ArrayList<>();
		List<Integer> no = getDiffNO(collect.size());
		// Every row receives its own clone of one status node rather than sharing the same
		// instance.
		nodeStatus = MxNodeFactory.create("accnt_status", "1");
		for (int i = 0; i < collect.size(); i++) {
			TransferFundAccount trans = new TransferFundAccount();
			trans.setStatus(nodeStatus.clone());
			trans.update(collect.get(i));
			// The same random number serves as both the availability-query seq and the transfer
			// seq of the row, so availId and fundId share keys for a given account.
			trans.setAvailId(no.get(i));
			trans.setFundId(no.get(i));
			list.add(trans);
		}
		mxList.updatePart(list);
		tableAccount.refresh();
	}

	/** Runs the task once after the delay, on a daemon Timer thread that ends when the task has run. */
	private static void scheduleOnce(TimerTask task, long delay) {
		// The Timer is a daemon so it cannot keep the JVM alive, and the wrapper cancels it before
		// running the task so its thread ends after one run; the task itself runs on that timer
		// thread, not the JavaFX thread.
		Timer t = new Timer(true);
		t.schedule(new TimerTask() { public void run() { t.cancel(); task.run(); } }, delay);
	}

	/** 刷新表格内容  */
	public void requery () {
		// Does nothing while mxList is empty; null rows are skipped. For each row it refreshes
		// amounts, starts a sync that repeats after 4 s, and runs a
		// BatchTransferPartFundOutAllTask 500 ms later.
		List<TransferFundAccount> checkItems = mxList.getList();
		if (checkItems.size() == 0) {
			return;
		}
		checkItems.forEach(acct -> {
			if (acct == null) {
				return;
			}
			initValues(acct);
			fundRequery(acct);
			TimerTask task = new BatchTransferPartFundOutAllTask(this, acct);
			scheduleOnce(task, timeGet);
		});
	}

	/**
	 * 初始化柜台、可转出资金和可转入资金
	 * @param accnt 账号
	 */
	public void initValues(TransferFundAccount accnt) {
		// fundOutAll starts from the account's available amount; the counter list is loaded only
		// when the counter id is non-empty, and the transfer-in amount then arrives later through
		// push 407.
		accnt.setFundOutAll(accnt.getAvailable());
		if (!accnt.getCounterId().isEmpty()) {
			ObservableList<TradeCounter> listCounter = tradeCSImp.getTradeCounterIdList(accnt.getCounterId());
			accnt.setListCounter(listCounter);
		}
		getJzAvailable(accnt);
	}

	/**
	 * 同步划转结果和可转出资金，并在延时之后再查询一次
	 */
	private void fundRequery(TransferFundAccount acct) {
		// The sync call may already set fundOutAll from the counter's answer, but when the counter
		// id is non-empty it is overwritten below with getAvailable; the timer then repeats the
		// sync after timeAgainQuery milliseconds.
		doSyncRequest(acct.getInvestId(), acct.getMarketGrp());
		doSyncAccount(acct);
		if (acct != null && !acct.getCounterId().isEmpty()) {
			ObservableList<TradeCounter> listCounter = tradeCSImp.getTradeCounterIdList(acct.getCounterId());
			acct.setListCounter(listCounter);
			acct.setFundOutAll(acct.getAvailable());
			getJzAvailable(acct);
		}
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				if (acct != null) {
					acct.setFundOutAll(acct.getAvailable());
				}
				againFundRequery(acct);
			}
		};
		scheduleOnce(task, timeAgainQuery);
	}

	/**
	 * 再次同步划转结果和可转出资金
	 * @param acct
	 */
	private void againFundRequery(TransferFundAccount acct) {
		// Runs on the timer thread; unlike fundRequery it does not null-check acct and ends by
		// resetting fundOutAll to the available amount.
		doSyncRequest(acct.getInvestId(), acct.getMarketGrp());
		doSyncAccount(acct);
		acct.setFundOutAll(acct.getAvailable());
	}

	/**
	 * 查询可转入资金
	 * @param item
	 */
	public void getJzAvailable(TransferFundAccount item) {
		try {
			// The row is registered before the request goes out so a fast push 407 reply can
			// already be matched; if the request throws, the entry stays in availId.
			availId.put(item.getAvailId(), item);
			transApi.getTransferFund(item.getMarketGrp(), item.getInvestId(), item.getCurrencyId(), item.getAvailId());
		} catch (MException e) {
			logger.error("查询可转入资金异常", e);
		}
	}

	/**
	 * 检查划转金额项是否符合规则
	 * @param filterList 要检查的列表
	 * @return 是否符合项
	 */
	private boolean checkFund(List<TransferFundAccount> filterList) {
		/** 划转资金不能等于零 */
		if (filterList.size() > 0) {
			// Any row in the list fails the check: callers pass the selected rows whose amount is
			// exactly 0.0, so selecting rows with 100 and 0 shows this error and nothing is sent.
			mAlert.alert(Alert.AlertType.ERROR, "划转金额不能等于零");
			return false;
		}
		return true;
	}

	/** 资金转入 */
	public boolean fundIn() throws Exception {
		//把要操作的选中的账户加入到要操作的列表中去
		List<TransferFundAccount> transList = mxList.getList().filtered(each -> (each.isSelected()));
		// Stops with an information alert when no row is selected; otherwise asks for
		// confirmation, and cancelling returns false without sending anything.
		if (!alert.check(!transList.isEmpty(), Alert.AlertType.INFORMATION, TIP)) { return false; }
		if (mAlert.alert(Alert.AlertType.CONFIRMATION, "确认资金转入？", "确认", "取消")) {
			// Only exact 0.0 amounts are caught here; the amount is sent as entered, positive for
			// a transfer in.
			List<TransferFundAccount> filterList = mxList.getList().filtered(each -> (each.isSelected()&&each.getFundIn()==0.0));
			//存在转入金额为0的选中记录时不进行划转
			if (!checkFund(filterList)) {return false;}

			operationType = 0;
			// A single executor task sends all selected rows in turn; each row is added to fundId
			// before its request so 403/404 replies can be matched, and its status text and result
			// timer are set on the executor thread after the call, even when it threw.
			exe.execute(() -> {
				transList.forEach(acc -> {
					try {
						fundId.put(acc.getFundId(), acc);
						// transList is a live filtered view of mxList, so the loop uses the
						// selection as it stands when the executor task runs.
						transApi.TransferFund(acc.getMarketGrp(), acc.getInvestId(), acc.getCurrencyId(), acc.getFundIn(), acc.getFundId(), operationType);
					} catch (MException | Exception e) {
						logger.error("资金转入异常", e);
					}
					acc.setReason("资金正在转入...");
					TimerTask task = new BatchTransferPartFundInResultTask(this, acc);
					scheduleOnce(task, timeOut);
				});
			});
			// requery runs right after the task is handed to the executor and does not wait for
			// the transfers.
			requery();
		}
		return false;
	}

	/** 资金转出 */
	public boolean fundOut() throws Exception {
		//把要操作的选中的账户加入到要操作的列表中去
		List<TransferFundAccount> transList = mxList.getList().filtered(each -> (each.isSelected()));
		if (!alert.check(!transList.isEmpty(), Alert.AlertType.INFORMATION, TIP)) { return false; }
		if (mAlert.alert(Alert.AlertType.CONFIRMATION, "确认资金转出？", "确认", "取消")) {
			// Same zero check as fundIn, applied to the amount to transfer out.
			List<TransferFundAccount> filterList = mxList.getList().filtered(each -> (each.isSelected()&&each.getFundOut() == 0.0));
			//存在转出金额为0的选中记录时不进行划转
			if (!checkFund(filterList)) {return false;}

			operationType = 0;
			// Unlike fundIn, each row gets its own executor task, while the status text and result
			// timer are set at once on the calling thread.
			transList.forEach(acc -> {
				exe.execute(() -> {
					try {
						fundId.put(acc.getFundId(), acc);
						// The out amount is negated before sending, so entering 300.00 sends
						// -300.00 to the same TransferFund call used for transfers in.
						transApi.TransferFund(acc.getMarketGrp(), acc.getInvestId(), acc.getCurrencyId(), -acc.getFundOut(), acc.getFundId(), operationType);
					} catch (MException | Exception e) {
						logger.error("资金转出异常", e);
					}
				});
				acc.setReason("资金正在转出...");
				TimerTask task = new BatchTransferPartFundOutResultTask(this, acc);
				scheduleOnce(task, timeOut);
			});
			requery();
		}
		return false;
	}

	/**
	 * 查询划转结果
	 * @param investorId
	 * @param marketGrp
	 */
	private void doSyncRequest(String investorId, String marketGrp) {
		try {
			transApi.getTransferResult(investorId, marketGrp);
		} catch (MException e) {
			logger.error("强制查询划转结果异常", e);
		}
	}

	/**
	 * 查询可转出资金
	 * @param acc
	 */
	private void doSyncAccount(TransferFundAccount acc){
		try {
			// Passes an empty string as the third argument and writes the returned amount into
			// fundOutAll; on MException the previous value is kept.
			double accountAvailable = syncFundAccntImpl.syncAccount(acc.getBrokerId(), acc.getInvestId(), "", acc.getMarketGrp());
			acc.setFundOutAll(accountAvailable);
		} catch (MException e) {
			logger.error("查询柜台可转出资金异常", e);
		}
	}

	/**
	 * 监听数据,包含全选按钮监听和资金账号更新监听
	 */
	protected void listener() {
		// Paired with close, which removes the same two listener instances; the fields hold them
		// so the removal finds them.
		fundAccountMng.changedProperty().addListener(lstFund);
		checkBox.selectedProperty().addListener(lstnCheckBox);
	}



	/**
	 * 关闭.
	 */
	@PreDestroy
	protected void close () {
		fundAccountMng.changedProperty().removeListener(lstFund);
		checkBox.selectedProperty().removeListener(lstnCheckBox);
	}


	/**
	 * 创建表格视图列表
	 */
	protected void createTableView() {
		// The select-all checkbox becomes the header of the selection column, and the table is
		// made editable so the checkbox cells accept clicks.
		selected.setGraphic(checkBox);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setCellFactory(column -> new MxCheckBoxTableCell());
		selected.setSortable(false);
		selected.getTableView().setEditable(true);

		colAcc.setCellValueFactory(data -> data.getValue().investIdProperty());
		colReason.setCellValueFactory(data -> data.getValue().reasonProperty());
		colFundAllOut.setCellValueFactory(data -> data.getValue().fundOutAllProperty());
		colFundAllOut.setCellFactory(column -> new DoubleTableCell());
		colFundOut.setCellValueFactory(data -> data.getValue().fundOutProperty());
		colFundOut.setCellFactory(column -> new PriceCell());
		colFundAllIn.setCellValueFactory(data -> data.getValue().jzAvailableProperty());
		colFundAllIn.setCellFactory(column -> new DoubleTableCell());
		colFundIn.setCellValueFactory(data -> data.getValue().fundInProperty());
		colFundIn.setCellFactory(column -> new PriceCell());

		// The counter columns hold a new ComboBox per cell value request rather than plain values;
		// both the in-counter and out-counter variants use the same two builders.
		colOutCounterIn.setCellValueFactory(data -> setJzCombobox(data));
		colInCounterOut.setCellValueFactory(data -> setJzCombobox(data));
		colOutCounterOut.setCellValueFactory(data -> setTransCombobox(data));
		colInCounterIn.setCellValueFactory(data -> setTransCombobox(data));
		// The table shows mxList's own observable list, so row updates from pushes and timers
		// appear without copying.
		tableAccount.setItems(mxList.getList());
		tableAccount.setPlaceholder(new Label());
		tableAccount.setEditable(true);
		TableUtils.orgnizeClmWidth(tableAccount);
	}

	private ReadOnlyObjectWrapper<ComboBox<TradeCounter>> setJzCombobox(TableColumn.CellDataFeatures<TransferFundAccount, ComboBox<TradeCounter>> data) {
		// Builds a disabled box with only prompt text and no items; the row data is not read.
		final ComboBox<TradeCounter> cmbBs = new ComboBox<>();
		cmbBs.setDisable(true);
		cmbBs.setPromptText("集中交易柜台");
		// Right clicks on the box close its popup.
		cmbBs.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			if (MouseButton.SECONDARY.equals(e.getButton())) {
				cmbBs.hide();
			}
		});
		return new ReadOnlyObjectWrapper<>(cmbBs);
	}

	private ReadOnlyObjectWrapper<ComboBox<TradeCounter>> setTransCombobox(TableColumn.CellDataFeatures<TransferFundAccount, ComboBox<TradeCounter>> data) {
		final ComboBox<TradeCounter> cmbBs = new ComboBox<>();
		cmbBs.setPrefWidth(150);
		// Lists the row's counters and preselects the first entry; with an empty or null list
		// nothing is shown as selected.
		TransferFundAccount acc = data.getValue();
		cmbBs.setItems(acc.getListCounter());
		cmbBs.getSelectionModel().select(0);
		cmbBs.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			if (MouseButton.SECONDARY.equals(e.getButton())) {
				cmbBs.hide();
			}
		});
		return new ReadOnlyObjectWrapper<>(cmbBs);
	}

	/**
	 * 表格列编辑显示初始格式化
	 *
	 */
	private class PriceCell extends EditTableCell<TransferFundAccount> {

		/**
		 * Digits after the decimal point, used both for display and for input checks.
		 */
		int	scale	= 2;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			// Negative values, and cells without a row item, keep whatever text the base class
			// set; otherwise the text shows two decimals and the format becomes "%1$,.2f" for
			// scale 2.
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null || item.doubleValue() < 0)
					return;
				this.setNum(scale);
				this.setFormat(new StringBuilder().append("%1$,.").append(scale).append("f").toString());
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}

		@Override
		public void startEdit() {

			super.startEdit();

			try {

				if (super.getTextField() != null) {

					// While editing, any non-empty text that StringUtils.isDouble rejects for
					// scale 2 is reset to the previous text, so the field keeps only values it
					// accepts; empty text is allowed so the field can be cleared.
					super.getTextField().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
						if (!""	.equals(now)) {
							if (!StringUtils.isDouble(now, scale)) {
								((StringProperty)ob).setValue(old);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
