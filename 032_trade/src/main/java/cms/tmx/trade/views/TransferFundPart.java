/*
 * Drives a JavaFX panel that moves funds and security positions for a chosen fund account, in a
 * margin mode or a normal mode picked from the account's counter id. requery is the central
 * refresh: it loads the first checked account into the fields, sends fund and position queries,
 * and schedules timer tasks that rewrite the transfer-out amount. Replies to the transfer-fund
 * queries and to normal-mode transfers arrive asynchronously through onPush, which matches each
 * push against random sequence ids kept in fields (avaId, posiAvaId, fundId, posiId). Transfer
 * actions send their requests on the injected executor. A Timer then reads transferMark and
 * fundMark after timeOut while an information alert is open, and requery runs again at the end.
 * posiList is shared by push handling, the filter listener and requery, and the code synchronizes
 * on it when reading it for the table.
 */
package cms.tmx.trade.views;

import cms.tmx.api.trade.IQueryPositionsApi;
import cms.tmx.api.trade.ITransferFundApi;
import cms.tmx.control.combobox.ComboBoxModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.notice.OpStatusReport;
import cms.tmx.entity.notice.TransferFundReport;
import cms.tmx.entity.notice.TransferPositionReport;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.http.statement.api.RouterTransServiceApi;
import cms.tmx.http.statement.api.TransFundReq;
import cms.tmx.http.statement.api.TransFundResp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.SyncFundAccntServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.query.margin.models.MarginPositionModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransferFundPart extends MxPart {
	/**
	 * log4j logger
	 */
	private static final Logger logger = LogManager.getLogger(TransferFundPart.class);

	@FXML
	private TextField txtCode;
	@FXML
	private TextField txtFundOutAll, txtFundInAll, txtFundOut, txtFundIn;
	@FXML
	private Button btnOut, btnOutAll, btnIn, btnInAll, btnQuery;
	@FXML
	private ComboBox<FundAccount> cmbFund;
	@FXML
	private ComboBox<TradeCounter> cmbbkn;
	@FXML
	private ComboBox<MxNode> cmbCurrency;

	@FXML
	private TableView<CcsPosition> tablePosition;

	@FXML
	private TableColumn<CcsPosition, String> secCode, secName;
	@FXML
	private TableColumn<CcsPosition, Number> canSell;
	@FXML
	private TableColumn<CcsPosition, Object> operat;

	/**
	 * Passed to every transfer result alert. It is set true when a transfer starts, set false by
	 * the timer task on the FX thread, and forced false again once the alert returns.
	 */
	private BooleanProperty status = new SimpleBooleanProperty(false);
	/**
	 * Holds the last error or reason text taken from a 407, 408, 403 or 404 push. The transfer
	 * timer tasks read it to build their failure message.
	 */
	private String reason = "";

	@Inject
	private FundAccountMngServiceImpl fundAccountMng;
	@Inject
	protected PositionFactory fPosition;
	@Inject
	private ExecutorService exe;
	@Inject
	protected MObjFactory of;
	@Inject
	protected PositionFactory ft;
	@Inject
	private DialogFactory df;
	@Inject
	protected IQueryPositionsApi apiPosition;
	@Inject
	private MxAlert mAlert;
	@Inject
	private ITransferFundApi transApi;
	@Inject
	private SyncFundAccntServiceImpl syncFundAccntImpl; // 查询账户可转资金
	@Inject
	private TradeCounterServiceImpl tradeCSImp;
	@Inject
	private MarginPositionModel marginModel;
	@Inject
	private RouterTransServiceApi routerApi;
	
	private int avaId;// 可转入资金Id
	private int posiAvaId;// 持仓Id

	/**
	 * Sequence id of the latest fund transfer. A 403 or 404 push is handled only when its data
	 * string equals this id or posiId, e.g. fundId 4711 matches data "4711".
	 */
	private int fundId;
	/**
	 * Regenerated only by posiOutAll. posiInAll sends whatever value it currently holds.
	 */
	private int posiId;
	/**
	 * Backs the position table through getList(). Rows come from posiList, either filtered by pd
	 * in lstnModel or passed whole to updatePart.
	 */
	private MxList<CcsPosition> mxList = new MxList<CcsPosition>();
	private List<PMainTenance.TransferPosition> transferPosiList = new LinkedList<>();// 根据账户查询回集合
	private List<CcsPosition> posiList = new LinkedList<>();// 集合传入mxList
	/**
	 * Delay in ms before a transfer's timer task reads the result flags. A 403/404 push that
	 * arrives later than this is reported as a timeout.
	 */
	private int timeOut = 2500;// 划转超时
	private int timeGet = 500;// 页面赋值超时
	private int timeAgainQuery = 3000; // 的再次查询可转入资金超时
	private int timeBtnCool = 20000;// 查询按钮冷却超时时间
	private double pushAvailable;
	public boolean transferMark = false; // 用来绑定划转消息是否推送接收到的字段
	public boolean fundMark = false; // 用来判断划转是否成功
	/**
	 * Bound to txtFundInAll by bind(), so each accepted 407 push updates that field. fundIn later
	 * parses that text as the upper limit for a transfer in.
	 */
	private DoubleProperty jzAvailable = new SimpleDoubleProperty();
	private String available = "";// 可转资金
	private String investorId = "";
	private String marketGrp = "";
	private String brokerId = "";
	private String currencyId = "";
	private String fundTxtIn = "";// 资金转入文字
	private String fundTxtInAll = "";// 资金全部转入文字
	private String tradePlatformId = "";// 交易平台编号
	/**
	 * The pattern has no grouping, so 1234.5 becomes "1234.50" and -3.2 becomes "-3.20". Callers
	 * test the result for "-" and show "0.00" instead.
	 */
	DecimalFormat fm = new DecimalFormat("0.00"); // 四舍五入格式
	/**
	 * Set by initValues from the counter id. It decides between push-confirmed transfers and
	 * router or dialog transfers, and between getAvailable and getAvailableNew.
	 */
	private boolean marginMark = false; // 控制融资融券
	/**
	 * Snapshot of marginModel's list taken by marginPositionQuery. requery filters it down to the
	 * current investorId.
	 */
	private List<ObPositionMargin> marginQuery = new ArrayList<>();
	/**
	 * The account last passed to initValues. It is handed to the position transfer dialogs.
	 */
	private FundAccount fund = new FundAccount();// 控制操作平台
	private boolean coolMark = false; // 查询按钮置灰

	@Inject
	protected MxAlert alert;
	
	protected ComboBoxModel<FundAccount> accountModel;

	/**
	 * Keeps an account whose name or investor id contains the trimmed editor text. Empty text
	 * matches every account, because contains("") is true.
	 */
	protected Predicate<FundAccount> accountPd = inst -> {

		final String idName = cmbFund.getEditor().getText().trim();

		if (!inst.getAccountName().contains(idName) && !inst.getInvestId().contains(idName)) {
			return false;
		} else {
			return true;
		}
	};
	/**
	 * Returns 0 only for the same instance. An account with an empty investor id is placed before
	 * one with a non-empty id, and every other pair returns 1.
	 */
	protected Comparator<FundAccount> accountCp = (u, o) -> {
		if (u == o) {
			return 0;
		} else {
			if (u.getInvestId().isEmpty() && !o.getInvestId().isEmpty()) {
				return -1;
			} else if (!u.getInvestId().isEmpty() && o.getInvestId().isEmpty()) {
				return 1;
			} else {
				return 1;
			}
		}
	};

	/**
	 * Row filter on the search box. Typing "600" keeps a row with sec id "600519", and empty text
	 * keeps all rows.
	 */
	private Predicate<CcsPosition> pd = p -> {
		final String secCode = txtCode.getText().trim();
		if (!p.getSecId().contains(secCode) && !p.getSecName().contains(secCode)) {
			return false;
		} else {
			return true;
		}
	};

	/**
	 * Fires when txtCode changes. It copies posiList while holding its lock, the same lock onPush
	 * and requery take when changing the list, then filters the copy into mxList with pd on the FX
	 * thread.
	 */
	protected InvalidationListener lstnModel = ob -> {
		Platform.runLater(() -> {
			List<CcsPosition> newList = new ArrayList<>();
			synchronized (posiList) {
				newList.addAll(posiList);
			}
			mxList.update(newList, pd);
		});
	};

	// ---------------------------------------------------------------
	// 持仓属性 主要为了传递操作类型
	private String title = "";
	private String lbText = "";

	/**
	 * Parsed from txtFundIn, txtFundOut or txtFundOutAll. The executor task and the timer task
	 * read it after the calling method has moved on.
	 */
	Double amount;// 划转金额
	Double allAmount;// 可划转金额
	int operationType; // 操作类型：0-资金划转；1-资金一键转入；2-资金一键转出
	/**
	 * Stays 0 in this class and is passed as the volume argument to TransferAllPosi.
	 */
	int volume = 0;// 借出委托数量
	// ---------------------------------------------------------------
	
	private String rspReason = "";
	@FXML
	public void initialize() {
		txtCode.textProperty().addListener(lstnModel);
		// Every push on this topic is handed to onPush on the FX thread, so the handler can update
		// controls directly.
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, tag -> {
			Platform.runLater(() -> onPush(tag));
		});
		queryTradeCounter();
		bind();
		addCheck();
		initCheckBoxAcc();
		requery();
		createTable();
		coolMark = true;
	}

	/**
	 * 划转推送
	 * 
	 * @param event
	 */
	private synchronized void onPush(MEvent event) {
		// Dispatches on the push type string. "407" carries a TransferFundReport, "408" a
		// TransferPositionReport page, and "403"/"404" an OpStatusReport; any other type is
		// ignored.
		Object obj = event.getObj();
		String type = event.getStr(MxDict.PUSH_TYPE);
		if ("407".equals(type)) {
			TransferFundReport report = TransferFundReport.class.cast(obj);
			int status = report.getReport().getStatus();
			reason = report.getReport().getErrorInfo();
			// A 407 is accepted only when its seq equals the latest avaId and its status is 1. Any
			// other 407, including a reply to an older query, sets jzAvailable to 0. Negative
			// values are clamped, so -50.0 becomes 0.
			if (report.getReport().getSeq() == avaId && status == 1) {
				pushAvailable = report.getReport().getAvailable();
				jzAvailable.set(pushAvailable >= 0 ? pushAvailable : 0);
				logger.info(new StringBuilder().append("获取推送可转入资金:").append(jzAvailable).toString());
				System.err.println(new StringBuilder().append("----------jzAvailable:").append(jzAvailable).toString());
			} else {
				logger.debug(new StringBuilder().append("get fund faild->  status:").append(status).append(" reason:")
						.append(reason).toString());
				jzAvailable.set(0);
				logger.error(new StringBuilder().append("获取推送可转入资金失败:").append(reason).toString());
			}
		} else if ("408".equals(type)) {
			TransferPositionReport report = TransferPositionReport.class.cast(obj);
			int status = report.getReport().getStatus();
			reason = report.getReport().getErrorInfo();
			boolean isLast = report.getReport().getIsLast();
			// Pages whose seq matches posiAvaId with status 1 become CcsPosition rows appended to
			// posiList; pages from an earlier query are only logged. Because pages accumulate,
			// requery clears posiList before a new query is sent.
			if (report.getReport().getSeq() == posiAvaId && status == 1) {
				transferPosiList = report.getReport().getPositionList();
				synchronized (posiList) {
					for (PMainTenance.TransferPosition pPosition : transferPosiList) {
						CcsPosition position = (CcsPosition) ft.createCcs();
						// 字段对应
						position.setInvestorId(report.getReport().getInvestorId());
						position.setMarketGrp(report.getReport().getMarketGrp());
						position.setSecId(pPosition.getInstrument().getSecurityId());
						position.setSecName(pPosition.getInstrument().getSymbol());
						position.setSecType(pPosition.getInstrument().getSecurityType());
						// The transferable amount is stored twice: truncated to a long (150.7
						// becomes 150) and as the original double.
						position.setCanVol((long) pPosition.getTransferAvailable());
						position.setCanVolDouble(pPosition.getTransferAvailable());
						position.setExtSecAccId(pPosition.getSecAccntId());// 股东代码
						position.getMarket().setRaw(pPosition.getInstrument().getMarket());
						posiList.add(position);
					}
					// The list is sorted and pushed to the table when the last page arrives.
					if (isLast) {
						Collections.sort(posiList, (o1, o2) -> o1.getSecId().compareTo(o2.getSecId()));
						mxList.updatePart(posiList);
						tablePosition.refresh();
					}
				}
			} else {
				logger.debug(new StringBuilder().append("get positionList faild->  status:").append(status)
						.append(" reason:").append(reason).toString());
			}
		} else if ("403".equals(type) || "404".equals(type)) {
			OpStatusReport report = OpStatusReport.class.cast(obj);
			// The report's data is compared with the decimal string of fundId and of posiId.
			// Reports for any other id return here without touching the flags.
			if (!String.valueOf(fundId).equals(report.getReport().getData())
					&& !String.valueOf(posiId).equals(report.getReport().getData())) {
				return;
			}
			int status = report.getReport().getStatus();
			reason = report.getReport().getReason();
			if (status == 1) {
				fundMark = true;
				logger.debug(new StringBuilder().append("transfer success->  status:").append(status).append(" reason:")
						.append(reason).toString());
				logger.info(new StringBuilder().append("transfer success->  status:").append(status).append(" reason:")
						.append(reason).toString());
			} else {
				fundMark = false;
				logger.debug(new StringBuilder().append("transfer faild->  status:").append(status).append(" reason:")
						.append(reason).toString());
				logger.error(new StringBuilder().append("transfer faild->  status:").append(status).append(" reason:")
						.append(reason).toString());
			}
			// transferMark is set here, after fundMark, and is reset whenever a new transfer
			// request is sent.
			transferMark = true;
		}
	}

	/**
	 * 文本控制 只能输入数字
	 */
	private void addCheck() {
		// Each field gets its own TextFormatter instance, because JavaFX allows a formatter to be
		// attached to only one text control at a time.
		txtFundOutAll.setTextFormatter(new TextFormatter(new DoubleFilter(true, 15, 2)));
		txtFundInAll.setTextFormatter(new TextFormatter(new DoubleFilter(true, 15, 2)));
		txtFundIn.setTextFormatter(new TextFormatter(new DoubleFilter(true, 15, 2)));
		txtFundOut.setTextFormatter(new TextFormatter(new DoubleFilter(true, 15, 2)));
	}

	private void initCheckBoxAcc() {
		ObservableList<FundAccount> listFund = fundAccountMng.getCcsFundAccountList();
		// distinct() drops accounts that are equal by equals and keeps the first one of each in
		// order.
		List<FundAccount> collect = listFund.stream().distinct().collect(Collectors.toList());
		accountModel = new ComboBoxModel<FundAccount>(cmbFund);
		accountModel.initCellFactroy();
		// accountPd filters the combo items and accountCp orders them. requery later uses only the
		// first checked item.
		accountModel.initData(collect, accountPd, accountCp);
	}
	/**
	 * 获取账户信息模块（区别：融资融券 and 普通） 此时默认区分此时账户是哪种类型
	 */
	@SuppressWarnings("unused")
	public void initValues(FundAccount accnt) {
		ObservableList<MxNode> listCur = FxUtils.newList();
		MxNode node = MxNodeFactory.create("currency_type", "CNY");
		listCur.add(node);
		//增加判断按钮显示问题
		if ("99999-02-01".equals(accnt.getCounterId()) || "99999-02-02".equals(accnt.getCounterId()) || "99999-02-03".equals(accnt.getCounterId())) {
			available = fm.format(accnt.getAvailableNew());
			marginMark = true;
			btnOutAll.setText("证券转出");
			btnInAll.setText("证券转入");
			operat.setVisible(true);
		} else {
			available = fm.format(accnt.getAvailable());
			marginMark = false;
			btnOutAll.setText("资券全部转出");
			btnInAll.setText("资券全部转入");
			operat.setVisible(true);
		}
		
		
		// A negative formatted amount such as "-3.20" is shown as "0.00".
		if (available.contains("-")) {
			txtFundOutAll.setText("0.00");
		} else {
			setFundOutAllText();
		}

		node.setRaw(accnt.getCurrencyId());
		if (!listCur.contains(node)) {
			listCur.add(node);
		}
		investorId = accnt.getInvestId();
		brokerId = accnt.getBrokerId();
		marketGrp = accnt.getMarketGrp();
		currencyId = accnt.getCurrencyId();
		cmbCurrency.setItems(listCur);
		cmbCurrency.getSelectionModel().select(node);
		tradePlatformId = accnt.getCounterId();
		// The counter list is loaded only when the account has a counter id. An empty id leaves
		// cmbbkn with its previous items.
		if (!accnt.getCounterId().isEmpty()) {
			ObservableList<TradeCounter> listBork = tradeCSImp.getTradeCounterIdList(accnt.getCounterId());
			cmbbkn.setItems(listBork);
			cmbbkn.getSelectionModel().select(0);
		}
		fund = accnt;
		cmbFund.getEditor().setText(accnt.getInvestId());
		cmbFund.hide();
		// Sends a new fund query under a new avaId. Its 407 reply sets jzAvailable.
		getJzAvailable(accnt);

	}

	/**
	 * 融资融券持仓查询
	 */
	private void marginPositionQuery()  {
		// Clears the table rows, runs the margin query synchronously on the caller's thread, then
		// takes a snapshot of the model's list.
		mxList.clear();
			marginModel.query();
			marginQuery = marginModel.getList();
	}

	/**
	 * 设置可转出资金文本
	 */
	private synchronized void setFundOutAllText() {
		// Runs on the FX thread when called from the timer tasks via Platform.runLater. Any
		// exception while setting the text is logged and not rethrown.
		try {
			logger.info(new StringBuilder().append("txtFundOutAll 设值 :").append(available).toString());
			txtFundOutAll.setText(available);
		} catch (Exception e) {
			logger.error(new StringBuilder().append("txtFundOutAll 设值出错 ").append(available).toString(), e);
		}
	}

	/**
	 * 查询交易柜台
	 */
	public void queryTradeCounter() {
		try {
			// The returned list is not used here. A failure is logged and initialize continues.
			tradeCSImp.getTradeCounterList();
		} catch (MException e) {
			logger.error("queryTradeCounter error", e);
		}
	}

	// ---------------------------------------------------------------------------------------------------
	/**
	 * 功能： 查询按钮冷却
	 */

	private void btnCool(boolean cool) {
		// The query button stays disabled for timeBtnCool (20 s) and a Timer re-enables it
		// afterwards. This happens only when coolMark is true, and coolMark is false during the
		// first requery from initialize. The timer's task re-enables it on the FX thread.
		btnQuery.setDisable(cool);
		// A daemon Timer does not keep the JVM alive. The task cancels its own timer, so the
		// thread ends after its single run. The timer is scheduled even when cool is false, and in
		// that case it only re-enables a button that is already enabled.
		Timer t = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				Platform.runLater(() -> btnQuery.setDisable(false));
			}
		};
		t.schedule(task, timeBtnCool);
	}

	public void requery() {
		// Only the first checked account is used. With nothing checked, or a null first item,
		// nothing changes.
		List<FundAccount> checkItems = accountModel.getCheckItems();
		if (checkItems.size() == 0) {
			return;
		}
		FundAccount acct = checkItems.get(0);
		if (acct == null) {
			return;
		}
		// initValues and fundRequery each call getJzAvailable, so avaId is replaced twice and only
		// the second query's 407 reply is accepted.
		initValues(acct);
		btnCool(coolMark);
		// Clearing the search text fires lstnModel. Its update runs later on the FX thread, after
		// posiList has been cleared below.
		txtCode.clear();// 点击查询 置空查询框 做调整
		synchronized (posiList) {
			posiList.clear();
		}
		fundRequery(acct);// 资金查询
		// A new posiAvaId is drawn before the position query, so onPush only logs 408 pages from
		// the previous query.
		posiAvaId = new Random().nextInt(999999999);
		// 根据融资融券状态调用不同方法
		if (marginMark) {
			// Margin mode builds rows synchronously from marginModel, only for the current
			// investorId. Normal mode returns at once, and rows arrive later in 408 pushes.
			marginPositionQuery();
			for (ObPositionMargin mPosition : marginQuery) {
				if (investorId.equals(mPosition.getInvestorId())) {
					CcsPosition position = (CcsPosition) ft.createCcs();
					position.setInvestorId(mPosition.getInvestorId());
					position.setSecId(mPosition.getInstrument().getSecId());
					position.setSecName(mPosition.getInstrument().getSymbol());
					position.setSecType(mPosition.getInstrument().getSecType());
					position.setCanVol((long)mPosition.getSecAvail());//可用
					position.setExtSecAccId(mPosition.getPosAccnt().getSecAccntId());
					position.setMarket(mPosition.getInstrument().getMarket());//指定类型
					posiList.add(position);
				}
			}
			mxList.updatePart(posiList);
		} else {
			queryPosiList(investorId, marketGrp, posiAvaId);// 持仓查询
		}

		// After timeGet (500 ms), the transfer-out amount is refreshed from the account and the
		// table is redrawn on the FX thread.
		Timer t = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				if (acct != null) {
					if (!marginMark) {
						available = fm.format(acct.getAvailable());
					} else {
						available = fm.format(acct.getAvailableNew());
					}
					Platform.runLater(() -> setFundOutAllText());
				}
				Platform.runLater(tablePosition::refresh);
			}
		};
		t.schedule(task, timeGet);
	}

	/**
	 * 查询可转入资金，可转出资金
	 */
	private void fundRequery(FundAccount acct) {
		// 资金账户柜台查询
		doSyncRequest(investorId, marketGrp);

		// 资金账户的可转资金
		if (!marginMark) {
			// Normal mode only: writes the counter's synced amount to txtFundOutAll. The account
			// branch below then overwrites available again from the account object.
			doSyncAccount(brokerId, investorId, marketGrp);
		}
		// With a null account or an empty counter id, the transfer-out field shows "0.00".
		if (acct != null && !acct.getCounterId().isEmpty()) {
			ObservableList<TradeCounter> listBork = tradeCSImp.getTradeCounterIdList(acct.getCounterId());
			cmbbkn.setItems(listBork);
			investorId = acct.getInvestId();
			if (!marginMark) {
				available = fm.format(acct.getAvailable());
			} else {
				available = fm.format(acct.getAvailableNew());
			}
			currencyId = acct.getCurrencyId();
			marketGrp = acct.getMarketGrp();
			getJzAvailable(acct);
			cmbbkn.getSelectionModel().select(0);
			if (available.contains("-")) {
				txtFundOutAll.setText("0.00");
			} else {
				setFundOutAllText();
			}
		} else {
			txtFundOutAll.setText("0.00");
		}
		MxNode node = MxNodeFactory.create("currency_type", "CNY");

		// Replaces the currency list that initValues set with the child nodes of a new "CNY" node.
		cmbCurrency.setItems(node.getNodes());
		cmbCurrency.getSelectionModel().select(0);

		// After timeAgainQuery (3000 ms) the account value is applied again from the timer thread.
		// UI writes go through Platform.runLater, and againFundRequery runs on the FX thread.
		Timer t = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				t.cancel();
				if (acct != null) {
					if (!marginMark) {
						available = fm.format(acct.getAvailable());
					} else {
						available = fm.format(acct.getAvailableNew());
					}
					if (available.contains("-")) {
						Platform.runLater(() -> txtFundOutAll.setText("0.00"));
					} else {
						Platform.runLater(() -> setFundOutAllText());
					}
				}
				Platform.runLater(() -> againFundRequery(acct));
			}
		};
		t.schedule(task, timeAgainQuery);
	}

	/**
	 * Repeats both sync calls, with doSyncAccount run here whatever marginMark is, and then
	 * overwrites available from the account object. The field therefore ends up with the account's
	 * value, not the counter's.
	 */
	private void againFundRequery(FundAccount acct) {
		// 资金账户柜台查询
		doSyncRequest(investorId, marketGrp);

		// 资金账户的可转资金
		doSyncAccount(brokerId, investorId, marketGrp);
		if (!marginMark) {
			available = fm.format(acct.getAvailable());
		} else {
			available = fm.format(acct.getAvailableNew());
		}
		if (available.contains("-")) {
			txtFundOutAll.setText("0.00");
		} else {
			setFundOutAllText();
		}
	}

	/**
	 * 初始化资金查询
	 * 
	 * @param item
	 *            资金账户
	 */
	public void getJzAvailable(FundAccount item) {
		// nextInt gives 0 to 999999998. Each call replaces avaId, so later replies to earlier
		// queries fail the seq check in onPush and zero jzAvailable. This call also overwrites the
		// marketGrp, investorId and currencyId fields that the transfers read.
		avaId = new Random().nextInt(999999999);
		marketGrp = item.getMarketGrp();
		investorId = item.getInvestId();
		currencyId = item.getCurrencyId();
		try {
			transApi.getTransferFund(marketGrp, investorId, currencyId, avaId);
		} catch (MException e) {
			logger.error("查询可转入资金异常", e);
		}
	}

	public void queryPosiList(String investorId, String marketGrp, int posiAvaId) {
		// The table is emptied before the request, so old rows are gone while the 408 pages
		// arrive.
		mxList.clear();
		try {
			transApi.getTransferPosi(investorId, marketGrp, posiAvaId);
		} catch (MException e) {
			logger.error("查询账号持仓异常", e);
		}
	}

	private void bind() {
		// Ties txtFundInAll's text to jzAvailable, so accepted 407 pushes appear in that field.
		MxBindings.bindSDTwoScale(txtFundInAll.textProperty(), jzAvailable);
	}

	/**
	 * 生成表格
	 */
	private void createTable() {
		TableUtils.initValueFactory(tablePosition);
		// 设置CellFactory
		secCode.setCellValueFactory(data -> data.getValue().secIdProperty());
		secName.setCellValueFactory(data -> data.getValue().secNameProperty());
		canSell.setCellValueFactory(data -> data.getValue().canVolProperty());
		// setOperate builds a new button box each time the column asks for a row's value.
		operat.setCellValueFactory(data -> setOperate(data.getValue()));
		tablePosition.setPlaceholder(new Label());
		tablePosition.setItems(mxList.getList());
		TableUtils.orgnizeClmWidth(tablePosition);
	}

	/**
	 * 生成操作列
	 */
	private ReadOnlyObjectWrapper<Object> setOperate(CcsPosition order) {
		HBox box = new HBox();
		box.setSpacing(20);
		box.setAlignment(Pos.CENTER);
		// Both buttons capture this row's position. Direction 1 transfers in and 2 transfers out.
		Button posiIn = new Button("转入");
		Button posiOut = new Button("转出");

		posiIn.getStyleClass().add("btnOperation");
		posiOut.getStyleClass().add("btnOperation");
		posiIn.setOnAction(event -> transDialog(order, 1));
		posiOut.setOnAction(event -> transDialog(order, 2));

		box.getChildren().addAll(posiIn, posiOut);

		return new ReadOnlyObjectWrapper<Object>(box);
	}

	/**
	 * 持仓划转方法
	 * 
	 * @param order
	 * @param i
	 *            1为转入 2为转出
	 */
	private Object transDialog(CcsPosition order, int i) {
		// Selects the row, then opens a TransferPosiDialog in the chosen direction. OK triggers
		// requery, and an exception is shown in an error alert and logged. The method returns null
		// on every path.
		tablePosition.getSelectionModel().select(order);
		try {
			TransferPosiDialog obj = of.create(TransferPosiDialog.class);
			if (i == 1) {
				this.title = "证券转入";
				this.lbText = "转入数量";
				obj.setDirect(1);
			} else {
				this.title = "证券转出";
				this.lbText = "转出数量";
				obj.setDirect(2);
			}
			obj.setAccntInfo(fund);
			obj.setPosiInfo(order);
			obj.setMarginMark(marginMark);
			MxDialog dialog = df.create(obj, this.title);
			obj.getLb().setText(lbText);
			HBox buttons = new HBox();
			Button btnOK = dialog.getButton(ButtonType.OK);
			Button btnCancel = dialog.getButton(ButtonType.CANCEL);
			// Margins are applied only to buttons the dialog actually has.
			if (btnOK != null) {
				HBox.setMargin(btnOK, new Insets(0, 20, 20, 0));
			}
			if (btnCancel != null) {
				HBox.setMargin(btnCancel, new Insets(0, 40, 20, 0));
			}
			if (dialog.launch() != ButtonType.OK) {
				return null;
			} else {
				requery();
			}
		} catch (Exception e) {
			mAlert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error("划转证券持仓error", e);
		}
		return null;
	}

	// -----------------------------------------------------------------
	/**
	 * 资金转入
	 * 
	 * @throws Exception
	 */
	public boolean fundIn() throws Exception {
		// Nothing happens unless the user confirms. The empty-text and zero checks run before any
		// request is sent.
		if (mAlert.alert(Alert.AlertType.CONFIRMATION, "确认资金转入？", "确认", "取消")) {

			if (!checkFund(txtFundIn.getText()))
				return false;
			// Commas are stripped because Double.valueOf throws NumberFormatException on
			// "1,000.00". After stripping, "1000.00" parses to 1000.0.
			fundTxtIn = txtFundIn.getText().replace(",", "");
			fundTxtInAll = txtFundInAll.getText().replace(",", "");
			amount = Double.valueOf(fundTxtIn);
			if (!fundTxtInAll.isEmpty()) {
				allAmount = Double.valueOf(fundTxtInAll);
			}
			if (!checkValid(amount)) {
				return false;
			} else if (amount > allAmount && !marginMark) {
				mAlert.alert(Alert.AlertType.ERROR, "可转入资金不足");
				return false;
			}
			// A new fundId and a reset transferMark ensure that 403/404 reports from earlier
			// transfers cannot mark this one as done.
			fundId = new Random().nextInt(999999999);
			transferMark = false;
			operationType = 0;
			// Runs off the FX thread. Normal mode sends a positive amount. Margin mode sends a
			// router request with direct 1 and stores the outcome text in rspReason.
			exe.execute(() -> {
				try {
					if (!marginMark) {
						transApi.TransferFund(marketGrp, investorId, currencyId, amount, fundId, operationType);
					} else {
						TransFundReq req = new TransFundReq();
						req.setAccntId(investorId);
						req.setCashAccntId(investorId);
						req.setTradePlatformId(tradePlatformId);
						req.setFundAmt(amount);
						req.setDirect(1);
						TransFundResp resp = routerApi.doTransFund(req);
						if (resp.getCode() == 1) {
							rspReason = "资金转入成功.";
							logger.info("资金转入成功，编号:"+ resp.getSerialNo());
						}else {
							rspReason = "资金转入失败，原因:" + resp.getReason();
							logger.error("资金转入失败，原因:" + resp.getReason());
						}
						
					}
				} catch (Exception | MException e) {
					rspReason = "资金转入异常，原因:" + e.getMessage();
					logger.error("资金转入异常", e);
				}
			});
			SimpleStringProperty simpleStringProperty = new SimpleStringProperty("资金正在转入...");
			status.set(true);
			Timer t = new Timer(true);
			// After timeOut (2500 ms) the message is chosen. Normal mode uses the flags, and with
			// no push yet it shows the timeout text. Margin mode shows rspReason.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					t.cancel();
					if (!marginMark) {
						if (transferMark) {
							if (fundMark) {
								simpleStringProperty.set("资金转入成功。");
								logger.info(new StringBuilder().append("资金转入成功，金额:").append(amount).toString());
							} else {
								simpleStringProperty.set(new StringBuilder().append("资金转入失败:").append(reason).toString());
								logger.info(new StringBuilder().append("资金转入失败:").append(reason).toString());
							}
						} else {
							simpleStringProperty.set("划转超时。");
						}
					} else {
						simpleStringProperty.set(rspReason);
					}
					Platform.runLater(() -> status.set(false));
				}
			};
			t.schedule(task, timeOut);

			// The alert gets the live message property and the status property. After it returns,
			// status is forced false and requery refreshes the panel.
			mAlert.alert(Alert.AlertType.INFORMATION, simpleStringProperty, "提示", status);
			status.set(false);
			requery();
		}
		// Returns false on every path.
		return false;
	}

	/**
	 * 资金转出
	 * 
	 * @throws Exception
	 */
	public boolean fundOut() throws Exception {

		if (mAlert.alert(Alert.AlertType.CONFIRMATION, "确认资金转出？", "确认", "取消")) {
			if (!checkFund(txtFundOut.getText()))
				return false;
			amount = Double.valueOf(txtFundOut.getText());

			// txtFundOutAll holds "0.00" when the available amount was negative, so any nonzero
			// amount, e.g. 100, is then rejected.
			allAmount = Double.valueOf(txtFundOutAll.getText());
			if (!checkValid(amount)) {
				return false;
			} else if (amount > allAmount) {
				mAlert.alert(Alert.AlertType.ERROR, "可转出资金不足");
				return false;
			}
			fundId = new Random().nextInt(999999999);
			transferMark = false;
			operationType = 0;
			exe.execute(() -> {
				try {
					if (!marginMark) {
						// Normal mode sends the amount negated, so 100 becomes -100.0. Margin mode
						// sends the positive amount with direct 2.
						transApi.TransferFund(marketGrp, investorId, currencyId, -amount, fundId, operationType);
					} else {
						TransFundReq req = new TransFundReq();
						req.setAccntId(investorId);
						req.setCashAccntId(investorId);
						req.setTradePlatformId(tradePlatformId);
						req.setFundAmt(amount);
						req.setDirect(2);
						TransFundResp resp = routerApi.doTransFund(req);
						if (resp.getCode() == 1) {
							rspReason = "资金转出成功.";
							logger.info("资金转出成功，编号:"+ resp.getSerialNo());
						}else {
							rspReason = "资金转出失败，原因:" + resp.getReason();
							logger.error("资金转出失败，原因:" + resp.getReason());
						}
						
					}
				} catch (Exception | MException e) {
					rspReason = "资金转出异常，原因:" + e.getMessage();
					logger.error("资金转出异常", e);
				}
			});
			SimpleStringProperty simpleStringProperty = new SimpleStringProperty("资金正在转出...");
			status.set(true);
			Timer t = new Timer(true);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					t.cancel();
					if (!marginMark) {
						if (transferMark) {
							if (fundMark) {
								simpleStringProperty.set("资金转出成功。");
								logger.info(new StringBuilder().append("资金转出成功，金额:").append(amount).toString());
							} else {
								simpleStringProperty.set(new StringBuilder().append("资金转出失败:").append(reason).toString());
								logger.info(new StringBuilder().append("资金转出失败:").append(reason).toString());
							}
						} else {
							simpleStringProperty.set("划转超时。");
						}
					} else {
						simpleStringProperty.set(rspReason);
					}
					Platform.runLater(() -> status.set(false));
				}
			};
			t.schedule(task, timeOut);
			mAlert.alert(Alert.AlertType.INFORMATION, simpleStringProperty, "提示", status);
			status.set(false);
			requery();
		}
		return false;
	}

	/**
	 * 全部转入
	 * 
	 * @throws Exception
	 */
	public boolean posiInAll() throws Exception {
		// Normal mode moves all funds and positions in after confirmation. Margin mode instead
		// opens a DoTransferPosiDialog with direction 1 and refreshes on OK.
		if (!marginMark) {
			if (mAlert.alert(Alert.AlertType.CONFIRMATION, "确认资券全部转入？", "确认", "取消")) {
				fundTxtInAll = txtFundInAll.getText().replace(",", "");
				if (!fundTxtInAll.isEmpty()) {
					allAmount = Double.valueOf(fundTxtInAll);
				}
				fundId = new Random().nextInt(999999999);
				transferMark = false;
				operationType = 1;
				exe.execute(() -> {
					try {
						// A fund transfer is sent only when allAmount is nonzero. If the field
						// shows "0.00", only the position transfer is sent.
						if (allAmount != 0) {
							transApi.TransferFund(marketGrp, investorId, currencyId, allAmount, fundId, operationType);
						}
						transApi.TransferAllPosi(marketGrp, investorId, volume, posiId, operationType);
					} catch (MException e) {
						logger.error("资券全部转入异常", e);
					}
				});
				SimpleStringProperty simpleStringProperty = new SimpleStringProperty("资券正在转入...");
				status.set(true);
				Timer t = new Timer(true);
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						t.cancel();
						if (transferMark) {
							if (fundMark) {
								simpleStringProperty.set("划转成功。");
								logger.info(new StringBuilder().append("资券全部转入成功，金额:").append(allAmount).toString());
							} else {
								simpleStringProperty.set(new StringBuilder().append("划转失败:").append(reason).toString());
								logger.info(new StringBuilder().append("资券转入划转失败:").append(reason).toString());
							}
						} else {
							simpleStringProperty.set("划转超时。");
							logger.info(new StringBuilder().append("资券转入划转失败:").append(reason).toString());
						}
						Platform.runLater(() -> status.set(false));
					}
				};
				t.schedule(task, timeOut);

				mAlert.alert(Alert.AlertType.INFORMATION, simpleStringProperty, "提示", status);
				status.set(false);
				requery();
			}
		} else {
			DoTransferPosiDialog obj = of.create(DoTransferPosiDialog.class);
			obj.setAccntInfo(fund);
			obj.setDirect(1);
			MxDialog dialog = df.create(obj, "证券转入");
			HBox buttons = new HBox();
			Button btnOK = dialog.getButton(ButtonType.OK);
			Button btnCancel = dialog.getButton(ButtonType.CANCEL);
			if (btnOK != null) {
				HBox.setMargin(btnOK, new Insets(0, 20, 20, 0));
			}
			if (btnCancel != null) {
				HBox.setMargin(btnCancel, new Insets(0, 40, 20, 0));
			}
			if (dialog.launch() != ButtonType.OK) {
				return false;
			} else {
				requery();
			}
		}
		
		return false;
	}

	/**
	 * 资券全部转出
	 */
	public boolean posiOutAll() {
		if (!marginMark) {
			if (mAlert.alert(Alert.AlertType.CONFIRMATION, "确认资券全部转出？", "确认", "取消")) {
				// Parses the displayed transfer-out amount. With "0.00", only the position
				// transfer is sent.
				amount = Double.valueOf(txtFundOutAll.getText());
				fundId = new Random().nextInt(999999999);
				// Both ids are new, so a 403/404 for either the fund or the position transfer sets
				// the flags. Whichever matching report arrives last before the timer fires decides
				// fundMark.
				posiId = new Random().nextInt(999999999);
				transferMark = false;
				operationType = 2;
				exe.execute(() -> {
					try {
						if (amount != 0) {
							transApi.TransferFund(marketGrp, investorId, currencyId, -amount, fundId, operationType);
						}
						transApi.TransferAllPosi(marketGrp, investorId, volume, posiId, operationType);
					} catch (MException e) {
						logger.error("资券全部转出异常", e);
					}
				});
				status.set(true);
				SimpleStringProperty simpleStringProperty = new SimpleStringProperty("资券正在转出...");
				Timer t = new Timer(true);
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						t.cancel();
						if (transferMark) {
							if (fundMark) {
								simpleStringProperty.set("划转成功。");
								logger.info(new StringBuilder().append("资券全部转出成功，金额:").append(amount).toString());
							} else {
								simpleStringProperty.set(new StringBuilder().append("划转失败:").append(reason).toString());
								logger.info(new StringBuilder().append("资券转出划转失败:").append(reason).toString());
							}
						} else {
							simpleStringProperty.set("划转超时。");
							logger.info("资券转出划转超时");
						}
						Platform.runLater(() -> status.set(false));
					}
				};
				t.schedule(task, timeOut);

				mAlert.alert(Alert.AlertType.INFORMATION, simpleStringProperty, "提示", status);
				status.set(false);
				requery();
			}
		} else {
			// Margin mode opens a DoTransferPosiDialog with direction 2 and refreshes only when
			// the user presses OK.
			DoTransferPosiDialog obj = of.create(DoTransferPosiDialog.class);
			obj.setAccntInfo(fund);
			obj.setDirect(2);
			MxDialog dialog = df.create(obj, "证券转出");
			HBox buttons = new HBox();
			Button btnOK = dialog.getButton(ButtonType.OK);
			Button btnCancel = dialog.getButton(ButtonType.CANCEL);
			if (btnOK != null) {
				HBox.setMargin(btnOK, new Insets(0, 20, 20, 0));
			}
			if (btnCancel != null) {
				HBox.setMargin(btnCancel, new Insets(0, 40, 20, 0));
			}
			if (dialog.launch() != ButtonType.OK) {
				return false;
			} else {
				requery();
			}
		}
		return false;
	}
	

	/**
	 * 柜台强制查询
	 */
	private void doSyncRequest(String investorId, String marketGrp) {
		try {
			// Failures are logged only, and the caller continues.
			transApi.getTransferResult(investorId, marketGrp);
		} catch (MException e) {
			logger.error("强制查询划转结果异常", e);
		}
	}

	/**
	 * 查询账户可转资金
	 */
	private void doSyncAccount(String brokerId, String investorId, String marketGrp) {
		try {
			// The result is formatted with fm and shown, with a negative value shown as "0.00". If
			// the call throws, available keeps its previous value.
			double accountAvailable = syncFundAccntImpl.syncAccount(brokerId, investorId, "", marketGrp);
			available = fm.format(accountAvailable);
			if (available.contains("-")) {
				txtFundOutAll.setText("0.00");
			} else {
				setFundOutAllText();
			}
		} catch (MException e) {
			logger.error("查询柜台可转出资金异常", e);
		}
	}

	/**
	 * Rejects only empty text; parsing happens later in the caller.
	 */
	private boolean checkFund(String textFund) {
		if (textFund.isEmpty()) {
			mAlert.alert(Alert.AlertType.ERROR, "划转金额不能为空");
			return false;
		}
		return true;
	}

	/**
	 * Rejects only an amount of exactly zero.
	 */
	private boolean checkValid(Double amount) {
		if (amount == 0) {
			mAlert.alert(Alert.AlertType.ERROR, "划转金额不能等于零");
			return false;
		}
		return true;
	}

	/**
	 * This accessor trio follows the JavaFX property convention, so other code can bind to
	 * jzAvailable.
	 */
	public final DoubleProperty jzAvailableProperty() {
		return this.jzAvailable;
	}

	/**
	 * Only reads the current value, unlike getJzAvailable(FundAccount), which sends a new query.
	 */
	public final double getJzAvailable() {
		return this.jzAvailableProperty().get();
	}

	public final void setJzAvailable(final double jzAvailable) {
		this.jzAvailableProperty().set(jzAvailable);
	}

	/**
	 * Returns the live posiList, not a copy. Code that changes it should synchronize on it, as
	 * this class does.
	 */
	public List<CcsPosition> getList() {
		return this.posiList;
	}
}
