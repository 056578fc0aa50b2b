/*
 * Drives a JavaFX screen that moves cash and security positions between two fund accounts chosen
 * from one shared list, an out side (cmbFund) and an in side (cmbFundIn). Each query or transfer
 * goes out through ITransferFundApi tagged with a fresh random id, and onPush, subscribed to the
 * server topic in initialize, matches incoming reports against those ids. The matched reports fill
 * the available-amount properties, the position lists and the result flags. A transfer resets
 * transferMark, sends the request on the injected executor and shows an information alert tied to
 * the status property. A daemon Timer then reads transferMark, fundMark and reason after timeOut
 * ms and writes the outcome text. initialize must run first, because it wires the push
 * subscription, formatters, bindings, listeners and the first account selection in that order.
 */
package cms.tmx.trade.views;

import cms.tmx.api.trade.IQueryPositionsApi;
import cms.tmx.api.trade.ITransferFundApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.TradeCounter;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.notice.OpStatusReport;
import cms.tmx.entity.notice.TransferFundReport;
import cms.tmx.entity.notice.TransferPositionReport;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.manage.models.SyncFundAccntServiceImpl;
import cms.tmx.manage.models.TradeCounterServiceImpl;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * Out-side state uses plain names (investorId, marketGrp, posiList, codeOut) and in-side state the
 * same names with an In suffix. The two sides share amount, volume, operationType, reason,
 * fundMark and transferMark, so only one transfer's outcome is tracked at a time.
 */
public class DoubleCenterTransferPart extends MxPart {
    /** some UI part */
    @FXML
    private ComboBox<FundAccount> cmbFund;
    @FXML
    private ComboBox<FundAccount> cmbFundIn;
    @FXML
    private ComboBox<TradeCounter> cmbInCount;
    @FXML
    private ComboBox<TradeCounter> cmbOutCount;
    @FXML
    private ComboBox<TradeCounter> cmbSecInCount;
    @FXML
    private ComboBox<TradeCounter> cmbSecOutCount;
    @FXML
    private TextField txtAvaFund;
    @FXML
    private TextField txtAvaFundIn;
    @FXML
    private TextField txtFundOutAll;
    @FXML
    private TextField txtFundInAll;
    @FXML
    private TextField txtFundOut;
    @FXML
    private TextField txtFundIn;
    @FXML
    private TextField txtOutCode;
    @FXML
    private TextField txtInCode;
    @FXML
    private TextField txtOutQty;
    @FXML
    private TextField txtInQty;
    @FXML
    private TextField txtAvaOutQty;
    @FXML
    private TextField txtAvaInQty;
    @FXML
    private Button btnFundOut;
    @FXML
    private Button btnPosiOut;
    @FXML
    private Button btnFundIn;
    @FXML
    private Button btnPosiIn;
    @FXML
    private Label lbOutCodeName;
    @FXML
    private Label lbInCodeName;
    /** some manager part */
    @Inject
    private FundAccountMngServiceImpl fundAccountMng;

    @Inject
    private ExecutorService exe;
    @Inject
    protected MObjFactory of;
    @Inject
    protected IQueryPositionsApi apiPosition;
    @Inject
    private MxAlert mAlert;
    @Inject
    private ITransferFundApi transApi;
    @Inject
    private SyncFundAccntServiceImpl syncFundAccntImpl;
    @Inject
    private TradeCounterServiceImpl tradeCSImp;

    /** some status part */
    private BooleanProperty status = new SimpleBooleanProperty(Boolean.FALSE);
    /**
     * Last error or reason text. onPush writes it for every 407 and 408 report and for matching
     * 403/404 reports, and a failed position send writes it too; the timer tasks show it when
     * fundMark is false.
     */
    private String reason = "";
    /**
     * Seq ids for the fund-availability queries, compared in onPush with the seq of 407 reports.
     * Each gets a new random value in 0..999999998 before its request, so a reply to an older
     * request no longer matches.
     */
    private int avaId;
    private int avaIdIn;
    /**
     * Seq ids for the position queries, compared with the seq of 408 reports; replaced before each
     * query for the same reason as avaId.
     */
    private int posiAvaId;
    private int posiAvaIdIn;
    /**
     * Ids of the current fund and position transfer. onPush compares their decimal text with the
     * data of 403/404 reports, e.g. fundId 12345 matches data "12345".
     */
    private int fundId;
    private int posiId;
    /**
     * Delay in ms before a transfer's timer task reads the result flags; a result report arriving
     * after 2500 ms leaves the alert showing a timeout.
     */
    private int timeOut = 2500;
    /**
     * Delay in ms after which requery and requeryIn re-read the selected account's cached
     * available amount.
     */
    private int timeGet = 300;

    /** 可转出资金对象 */
    private DoubleProperty jzAvailable = new SimpleDoubleProperty();
    /** 可转入资金对象 */
    private DoubleProperty jzInAvailable = new SimpleDoubleProperty();
    /** some data part */
    private String brokerId;
    private String brokerIdIn;
    /**
     * Two-decimal text of the out account's available amount. The account listener, fundRequery,
     * doSyncAccount and the requery timer write it, and setFundOutAllText shows it as the out
     * limit.
     */
    private String available;
    private String availableIn;
    private String investorId;
    private String marketGrp;
    private String currencyId;
    private String investorIdIn;
    private String marketGrpIn;
    private String currencyIdIn;
    private String fundTxt;
    private String fundTxtAll;
    /**
     * Formats amounts with two decimals and no grouping, e.g. 1234.5 gives "1234.50" and -3 gives
     * "-3.00". The "-" checks in fundRequery and doSyncAccount rely on that leading minus.
     */
    DecimalFormat fm = new DecimalFormat("0.00");
    /**
     * Raw amounts from the last matching 407 pushes; they keep negative values, while the
     * properties get 0 instead.
     */
    private double pushAvailable;
    private double pushAvailableIn;
    /**
     * transferMark is true once a 403/404 report for the current fundId or posiId has arrived, and
     * fundMark records whether that report had status 1. All four transfer kinds share both flags.
     */
    private boolean transferMark = false;
    private boolean fundMark = false;

    /**** 涉及转出部分数据 *******/
    @Inject
    protected PositionFactory ft;

    /**
     * Raw rows of the last matching 408 reply for the out side, replaced whole on each reply.
     */
    private List<PMainTenance.TransferPosition> transferPosiList = new LinkedList<>();
    /**
     * CcsPosition rows built from out-side 408 replies. Each matching reply appends to this list
     * and only requery clears it. posiOut only checks that some row has codeOut.
     */
    private List<CcsPosition> posiList = new LinkedList<>();
    /* 涉及转入部分数据 */
    private List<PMainTenance.TransferPosition> transferPosiListIn = new LinkedList<>();
    private List<CcsPosition> posiListIn = new LinkedList<>();
    /** for some autocompletions */
    protected AutoCompletion<RefItem> autoCompletionOut;
    protected AutoCompletion<RefItem> autoCompletionIn;

    /**
     * One suggestion source shared by both code fields, refilled by listener and initValues.
     */
    protected SecSuggest spCode = new SecSuggest();
    private SecConverter secCvt;
    @Inject
    protected IRefDataMng refMng;
    /**
     * A field rather than a local, because the forEach lambda in posiOut assigns it and Java
     * lambdas cannot assign non-final locals.
     */
    private boolean flag = false;

    /**
     * Refreshes the suggestions on every reference data change; initialize adds it and close
     * removes the same instance.
     */
    private InvalidationListener listener = ob -> {
        Collection<RefItem> list = getRefItems();
        spCode.setAllSuggestions(list);
    };

    /**
     * Set from the chosen RefItem by doChangeOut and doChangeIn, and used to build the Instrument
     * sent with a position transfer. posiIn also requires the in code field to still equal codeIn.
     */
    private String codeOut;
    private String codeIn;
    private String codeNameOut;
    private String codeNameIn;
    private String codeMarketOut;
    private String codeMarketIn;
    private String secTypeOut;
    private String secTypeIn;
    private String secAccntIdOut;
    private String secAccntIdIn;
    private double amount;// 转入转出金额
    private double allAmount;// 可转入转出金额
    private int operationType;// 操作类型

    /**
     * Quantity of the current position transfer. It is sent negated for the out side and as typed
     * for the in side.
     */
    int volume = 0;

    /**
     * Runs on whatever thread publishes to "server.sub". It is synchronized so that two pushes
     * never interleave their updates of reason, the marks and the position lists. The fund branch
     * and the quantity field updates hop onto the FX thread; the rest of the position and status
     * branches run on the calling thread.
     */
    private synchronized void onPush(MEvent event) {
        Object obj = event.getObj();
        String type = event.getStr(MxDict.PUSH_TYPE);

        // Fund-availability report. It is matched first to the out side by seq avaId plus the out
        // account's investor, then to the in side the same way. The matching and the writes run
        // later on the FX thread, so they use the ids current when the runnable executes.
        if ("407".equals(type)) {
            Platform.runLater(() -> {
                TransferFundReport fundReport = TransferFundReport.class.cast(obj);
                int fundStatus = fundReport.getReport().getStatus();
                reason = fundReport.getReport().getErrorInfo();
                if (fundReport.getReport().getSeq() == avaId && fundStatus == 1
                        && fundReport.getReport().getInvestorId().equals(cmbFund.getValue().getInvestId())) {
                    pushAvailable = fundReport.getReport().getAvailable();
                    // Negative amounts are shown as 0, e.g. -12.5 sets the property to 0 while
                    // pushAvailable keeps -12.5.
                    jzAvailable.set(pushAvailable >= 0 ? pushAvailable : 0);
                    logger.info("获取推送可转出资金:" + jzAvailable);

                } else if (fundReport.getReport().getSeq() == avaIdIn && fundStatus == 1
                        && fundReport.getReport().getInvestorId().equals(cmbFundIn.getValue().getInvestId())) {
                    pushAvailableIn = fundReport.getReport().getAvailable();
                    jzInAvailable.set(pushAvailableIn >= 0 ? pushAvailableIn : 0);
                    logger.info("获取推送可转入资金:" + jzInAvailable);
                } else {
                    // Reached on a status other than 1, or when the seq matches but the investor
                    // does not. Only a side whose seq matches is reset to 0, so reports for other
                    // requests leave both amounts alone.
                    if (fundReport.getReport().getSeq() == avaId) {
                        pushAvailable = 0;
                        jzAvailable.set(pushAvailable);
                    }
                    if (fundReport.getReport().getSeq() == avaIdIn) {
                        pushAvailableIn = 0;
                        jzInAvailable.set(pushAvailableIn);
                    }
                    logger.debug("get push fund available faild->  " + "status:" + fundStatus + " reason:" + reason);
                    logger.error("获取推送可转出转入资金失败:" + reason);
                }
            });
        }
        // Position report. Depending on its seq it belongs to the out side (posiAvaId) or the in
        // side (posiAvaIdIn). Each row becomes a CcsPosition appended under that list's lock, the
        // same lock requery and requeryIn take when clearing.
        if ("408".equals(type)) {
            TransferPositionReport report = TransferPositionReport.class.cast(obj);
            int status = report.getReport().getStatus();
            reason = report.getReport().getErrorInfo();
            if (report.getReport().getSeq() == posiAvaId && status == 1) {
                transferPosiList = report.getReport().getPositionList();

                synchronized (posiList) {
                    for (PMainTenance.TransferPosition pPosition : transferPosiList) {
                        CcsPosition position = (CcsPosition) ft.createCcs();
                        position.setInvestorId(report.getReport().getInvestorId());
                        position.setMarketGrp(report.getReport().getMarketGrp());
                        position.setSecId(pPosition.getInstrument().getSecurityId());
                        position.setSecName(pPosition.getInstrument().getSymbol());
                        position.setSecType(pPosition.getInstrument().getSecurityType());
                        position.setCanVol(pPosition.getTransferAvailable());
                        position.setCanVolDouble(pPosition.getTransferAvailable());
                        position.setExtSecAccId(pPosition.getSecAccntId());
                        position.getMarket().setRaw(pPosition.getInstrument().getMarket());
                        // When the row's code equals the out code field, its transfer-available
                        // volume goes into the out quantity field. secAccntIdOut takes the row's
                        // security account, which posiOut sends with the transfer.
                        if (txtOutCode.getText().equals(position.getSecId())) {
                            Platform.runLater(() -> txtAvaOutQty.setText(String.valueOf(position.getCanVol())));
                            logger.info("证券代码：" + position.getSecId() + " 持仓数量：" + position.getCanVol());
                            secAccntIdOut = pPosition.getSecAccntId();
                        }
                        posiList.add(position);

                    }
                }
            } else if (report.getReport().getSeq() == posiAvaIdIn && status == 1) {
                transferPosiListIn = report.getReport().getPositionList();

                synchronized (posiListIn) {
                    for (PMainTenance.TransferPosition pPosition : transferPosiListIn) {
                        CcsPosition position = (CcsPosition) ft.createCcs();
                        position.setInvestorId(report.getReport().getInvestorId());
                        position.setMarketGrp(report.getReport().getMarketGrp());
                        position.setSecId(pPosition.getInstrument().getSecurityId());
                        position.setSecName(pPosition.getInstrument().getSymbol());
                        position.setSecType(pPosition.getInstrument().getSecurityType());
                        position.setCanVol(pPosition.getTransferAvailable());
                        position.setCanVolDouble(pPosition.getTransferAvailable());
                        position.setExtSecAccId(pPosition.getSecAccntId());
                        position.getMarket().setRaw(pPosition.getInstrument().getMarket());
                        // This branch compares against txtInCode and writes txtAvaInQty.
                        // secAccntIdIn is set only when the in-side code matches a row in the
                        // in-side reply, and posiIn refuses to run while secAccntIdIn is empty.
                        if (txtInCode.getText().equals(position.getSecId())) {
                            Platform.runLater(() -> txtAvaInQty.setText(String.valueOf(position.getCanVol())));
                            logger.info("证券代码：" + position.getSecId() + " 持仓数量：" + position.getCanVol());
                            secAccntIdIn = pPosition.getSecAccntId();
                        }
                        posiListIn.add(position);
                    }
                }
            } else {
                logger.debug("get position faild->  " + "status:" + status + " reason:" + reason);
                logger.error("get position faild->  " + "status:" + status + " reason:" + reason);
            }
        }
        // Transfer results for fund and position transfers alike. A report counts only when its
        // data equals the current fundId or posiId as text.
        if ("403".equals(type) || "404".equals(type)) {
            OpStatusReport report = OpStatusReport.class.cast(obj);
            if (String.valueOf(fundId).equals(report.getReport().getData())
                    || String.valueOf(posiId).equals(report.getReport().getData())) {
                int status = report.getReport().getStatus();
                reason = report.getReport().getReason();

                if (status == 1) {
                    fundMark = true;
                    logger.debug("transfer success->  " + "status:" + status + " reason:" + reason);
                    logger.info("transfer success->  " + "status:" + status + " reason:" + reason);
                } else {
                    fundMark = false;
                    logger.debug("transfer faild->  " + "status:" + status + " reason:" + reason);
                    logger.error("transfer faild->  " + "status:" + status + " reason:" + reason);
                }
                // transferMark is reset to false before each transfer is sent, so a timeout check
                // sees it as true only when a report for the current transfer arrived.
                transferMark = true;
            }
        }
    }

    @FXML
    public void initialize() {
        // The push subscription comes first so replies to requests made later can be matched.
        // initListenner runs before initValues, so the select(0) calls there fire the account
        // listeners and start the first queries.
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
        // 加载代码表
        refMng.changedProperty().addListener(listener);
        queryTradeCounter();
        addCheck();
        initBind();
        initListenner();
        initValues();

    }

    /** 和可转出可转入资金amount绑定,并且改变精度 */
    private void initBind() {
        // The properties written by onPush reach the screen only through these bindings. fundIn
        // reads txtFundInAll as its limit, so the in-side limit comes from the 407 push, while
        // fundOut's limit in txtFundOutAll comes from setFundOutAllText.
        MxBindings.bindSDTwoScale(txtAvaFund.textProperty(), jzAvailable);
        MxBindings.bindSDTwoScale(txtFundInAll.textProperty(), jzInAvailable);

    }

    private void initListenner() {
        ObservableList<TradeCounter> listCounter = FxUtils.newList();
        // Selecting an out account copies its identifiers into the out fields and clears the code
        // field. When the account has a counter id, its counters are loaded with the first one
        // selected. A transferable-cash request then goes out under a new avaId. fundRequery
        // inside requery sends another such request under a newer avaId, so only a reply to that
        // one can match.
        cmbFund.getSelectionModel().selectedItemProperty().addListener((ChangeListener<FundAccount>) (ob, old, now) -> {
            cmbFund.hide();
            txtOutCode.clear();
            listCounter.clear();
            available = fm.format(now.getAvailable());
            investorId = now.getInvestId();
            brokerId = now.getBrokerId();
            marketGrp = now.getMarketGrp();
            currencyId = now.getCurrencyId();
            if (!now.getCounterId().isEmpty()) {
                ObservableList<TradeCounter> listBork = tradeCSImp.getTradeCounterIdList(now.getCounterId());
                cmbOutCount.setItems(listBork);
                cmbOutCount.getSelectionModel().select(0);
            }
            avaId = new Random().nextInt(999999999);
            getJzAvailable(now, avaId);
            requery();
        });
        // 转入
        cmbFundIn.getSelectionModel().selectedItemProperty().addListener((ChangeListener<FundAccount>) (ob, old, now) -> {
            cmbFundIn.hide();
            txtInCode.clear();
            listCounter.clear();
            availableIn = fm.format(now.getAvailable());
            investorIdIn = now.getInvestId();
            brokerIdIn = now.getBrokerId();
            marketGrpIn = now.getMarketGrp();
            currencyIdIn = now.getCurrencyId();
            if (!now.getCounterId().isEmpty()) {
                ObservableList<TradeCounter> listBork = tradeCSImp.getTradeCounterIdList(now.getCounterId());
                cmbSecInCount.setItems(listBork);
                cmbSecInCount.getSelectionModel().select(0);
            }
            avaIdIn = new Random().nextInt(999999999);
            getJzAvailable(now, avaIdIn);
            requeryIn();
        });
        // Emptying the out code field also blanks the quantity and name shown for it.
        txtOutCode.textProperty().addListener((ChangeListener<String>) (change, old, now) -> {
            if (now.isEmpty()) {
                txtAvaOutQty.setText("");
                lbOutCodeName.setText("");
            }
        });

    }

    /** 精度处理 */
    private void addCheck() {
        txtFundOutAll.setTextFormatter( // max scale is 2
                new TextFormatter<>(new DoubleFilter(true, 15, 2)));
        txtFundInAll.setTextFormatter( // max scale is 2
                new TextFormatter<>(new DoubleFilter(true, 15, 2)));
        txtFundIn.setTextFormatter( // max scale is 2
                new TextFormatter<>(new DoubleFilter(true, 15, 2)));
        txtFundOut.setTextFormatter( // max scale is 2
                new TextFormatter<>(new DoubleFilter(true, 15, 2)));
        txtAvaFundIn.setTextFormatter( // max scale is 2
                new TextFormatter<>(new DoubleFilter(true, 15, 2)));

        // Code fields accept only letters and digits, and quantity fields only digits; posiOut and
        // posiIn parse the quantity text with Integer.valueOf.
        txtOutCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6))); // 证券代码
        txtInCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6))); // 证券代码
        txtOutQty.setTextFormatter(new MxFormatter("[0-9]*", 20)); // 划转数量
        txtInQty.setTextFormatter(new MxFormatter("[0-9]*", 20)); // 划转数量
    }

    /** 初始化页面 */
    @FXML
    public void initValues() {
        // 查询交易账户
        ObservableList<FundAccount> listCssFund = fundAccountMng.getCcsFundAccountList();// 当前管理的交易账户

        // Only accounts whose counter id equals one of these two literal values are offered. Both
        // combos share this one list, so either account can be the source or the target.
        ObservableList<FundAccount> listDoubleFund = FxUtils.newList();
        listCssFund.forEach(ob -> {
            if ("77777-01-01".equals(ob.getCounterId()) || "77777-01-02".equals(ob.getCounterId()))
                listDoubleFund.add(ob);
        });
        cmbFund.setItems(listDoubleFund);
        // select(0) fires the listeners from initListenner for each combo; on an empty list
        // nothing is selected and no query starts.
        cmbFund.getSelectionModel().select(0);
        cmbFundIn.setItems(listDoubleFund);
        cmbFundIn.getSelectionModel().select(0);

        // The converter must exist before the autocompletions are bound; both code fields share
        // spCode and secCvt.
        secCvt = of.create(SecConverter.class);
        spCode.setAllSuggestions(getRefItems());
        autoCompletionOut = Search.bindAutoCompletion(txtOutCode, spCode, secCvt);
        // The handler runs later on the FX thread and takes the chosen item from the field's user
        // data rather than from newV.
        autoCompletionOut.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            Platform.runLater(() -> onSecurityChangeOut(txtOutCode, newV));
        });
        autoCompletionIn = Search.bindAutoCompletion(txtInCode, spCode, secCvt);
        autoCompletionIn.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            Platform.runLater(() -> onSecurityChangeIn(txtInCode, newV));
        });
        txtOutCode.focusedProperty().addListener((ob, old, newV) -> loseFocus(newV));
    }

    /**
     * Called with the new focus state on every focus change of the out code field. It does nothing
     * here, and being protected and non-final it can be overridden.
     */
    protected void loseFocus(final Boolean val) {
    }

    /** 证券代码匹配下事件 */
    protected void onSecurityChangeOut(final TextField txtCode, final String newText) {
        // Without a RefItem in the user data, doChangeOut only moves the caret, so the code name
        // and quantity stay cleared.
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        long beginChange = System.currentTimeMillis();
        txtAvaOutQty.clear();
        lbOutCodeName.setText("");
        doChangeOut(refItem, newText);
        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
    }

    /** 证券代码匹配下事件 */
    protected void onSecurityChangeIn(final TextField txtCode, final String newText) {
        // Unlike the out side, the in quantity field is not cleared here; doChangeIn sets it to 0
        // only when a RefItem is present.
        txtInCode.setText(txtCode.getText());
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        long beginChange = System.currentTimeMillis();
        lbInCodeName.setText("");
        doChangeIn(refItem, newText);
        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
    }

    public void doChangeOut(final RefItem refItem, final String newText) {
        // With a RefItem, the out code fields are filled and the quantity shows 0 until the 408
        // reply writes the real value. A new position query is then sent for the code.
        if (refItem != null) {
            txtOutCode.setText(refItem.getCode());
            lbOutCodeName.setText(refItem.getName());
            codeOut = refItem.getCode();
            codeNameOut = refItem.getName();
            codeMarketOut = refItem.getMarket();
            secTypeOut = refItem.getType();
            txtAvaOutQty.setText("0");

            queryPosiOut(codeOut, codeMarketOut, investorId, marketGrp);
        }
        // selectEnd followed by deselect leaves the caret at the end with no text selected.
        txtOutCode.selectEnd();
        txtOutCode.deselect();
    }

    public void doChangeIn(final RefItem refItem, final String newText) {
        if (refItem != null) {
            txtInCode.setText(refItem.getCode());
            lbInCodeName.setText(refItem.getName());
            codeIn = refItem.getCode();
            codeNameIn = refItem.getName();
            codeMarketIn = refItem.getMarket();
            secTypeIn = refItem.getType();
            // Cleared so a security account found for an earlier code is not reused for this one.
            secAccntIdIn = null;
            txtAvaInQty.setText("0");

            // The position query uses the in-side code and market. queryPosiIn ignores its
            // investor and market-group parameters and always uses the in-side fields.
            queryPosiIn(codeIn, codeMarketIn, investorIdIn, marketGrpIn);
        }
        txtInCode.selectEnd();
        txtInCode.deselect();
    }

    /** 查询转出持仓 */
    private void queryPosiOut(String code, String market, String investorId, String marketGrp) {
        // A new posiAvaId makes onPush drop replies to earlier out-side queries. A failed request
        // is only logged, and the quantity keeps the 0 set by doChangeOut.
        posiAvaId = new Random().nextInt(999999999);
        try {
            transApi.getTransferPosition(code, market, investorId, marketGrp, posiAvaId);
        } catch (MException e) {
            logger.error("查询账号持仓异常", e);
        }

    }

    /** 证券代码列表 */
    protected Collection<RefItem> getRefItems() {
        // Suggestions cover the four security types named here; listener calls this again on every
        // reference data change.
        return refMng.getItems(new String[] { "STOCK", "BOND", "FUND", "REPO" });
    }

    /** 查询所有营业部信息 */
    public void queryTradeCounter() {

        try {
            // Called once from initialize, before the account listeners use
            // tradeCSImp.getTradeCounterIdList. The returned value is not used and a failure is
            // only logged.
            tradeCSImp.getTradeCounterList();
        } catch (MException e) {
            logger.error("queryTradeCounter error", e);
        }
    }

    /** 查询可转出资金和持仓 */
    public void requery() {
        // Clearing under the posiList lock keeps it from interleaving with onPush appending rows.
        synchronized (posiList) {
            posiList.clear();
        }
        // fundRequery refreshes the out-side cash. onSecurityChangeOut then clears the quantity
        // and name and, if the field still holds a RefItem in its user data, queries its positions
        // again.
        fundRequery();
        onSecurityChangeOut(txtOutCode, "");
        // After timeGet ms (300) this re-reads the cached available amount of the selected account
        // on the Timer thread. Each call creates a new daemon Timer, which its task cancels.
        Timer t = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                t.cancel();
                FundAccount itemFund = cmbFund.getSelectionModel().getSelectedItem();
                if (itemFund != null) {
                    available = fm.format(itemFund.getAvailable());
                }
            }
        };
        t.schedule(task, timeGet);

    }

    /** 查询可转入资金和持仓 */
    public void requeryIn() {
        synchronized (posiListIn) {
            posiListIn.clear();
        }
        fundRequeryIn();
        onSecurityChangeIn(txtInCode, "");
        // Same delayed re-read as in requery, here for the in account into availableIn.
        Timer t = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                t.cancel();
                FundAccount itemFund = cmbFundIn.getSelectionModel().getSelectedItem();
                if (itemFund != null) {
                    availableIn = fm.format(itemFund.getAvailable());
                }
            }
        };
        t.schedule(task, timeGet);
    }

    /** 查询转入持仓 */
    private void queryPosiIn(String code, String market, String investorId, String marketGrp) {
        // A new posiAvaIdIn makes onPush drop replies to earlier in-side queries.
        posiAvaIdIn = new Random().nextInt(999999999);
        try {
            transApi.getTransferPosition(code, market, investorIdIn, marketGrpIn, posiAvaIdIn);
        } catch (MException e) {
            logger.error("查询划入证券持仓异常", e);
        }
    }

    /** 查询转出资金 */
    private void fundRequery() {
        // 强制刷新划转结果
        doSyncRequest(investorId, marketGrp);
        // 获取内存账户
        FundAccount itemFund = cmbFund.getSelectionModel().getSelectedItem();
        // doSyncAccount runs before the fields are copied from itemFund, so it uses the brokerId,
        // investorId and marketGrp already held. The synced amount it puts in available is then
        // replaced by the account's cached amount below.
        doSyncAccount(brokerId, investorId, marketGrp);
        // No selection, or an account without a counter id, shows 0.00 as the out limit.
        if (itemFund != null && !itemFund.getCounterId().isEmpty()) {
            investorId = itemFund.getInvestId();
            available = fm.format(itemFund.getAvailable());
            currencyId = itemFund.getCurrencyId();
            marketGrp = itemFund.getMarketGrp();
            avaId = new Random().nextInt(999999999);
            getJzAvailable(itemFund, avaId);// 可转入资金
            // A negative amount formats with a leading minus, e.g. -5 gives "-5.00", and is shown
            // as 0.00.
            if (available.contains("-")) {
                txtFundOutAll.setText("0.00");
            } else {
                setFundOutAllText();
            }

        } else {
            txtFundOutAll.setText("0.00");
        }
    }

    /** 查询转入资金 */
    private void fundRequeryIn() {
        // 强制刷新划转结果
        doSyncRequest(investorIdIn, marketGrpIn);
        // 获取内存账户
        FundAccount itemFund = cmbFundIn.getSelectionModel().getSelectedItem();
        // Same sequence for the in side. Its negative case writes txtAvaFundIn, while
        // setFundOutAllText writes the limit fields of both sides.
        doSyncAccountIn(brokerIdIn, investorIdIn, marketGrpIn);
        if (itemFund != null && !itemFund.getCounterId().isEmpty()) {
            investorIdIn = itemFund.getInvestId();
            availableIn = fm.format(itemFund.getAvailable());
            currencyIdIn = itemFund.getCurrencyId();
            marketGrpIn = itemFund.getMarketGrp();
            avaIdIn = new Random().nextInt(999999999);
            getJzAvailable(itemFund, avaIdIn);// 可转入资金
            if (availableIn.contains("-")) {
                txtAvaFundIn.setText("0.00");
            } else {
                setFundOutAllText();
            }

        } else {
            txtAvaFundIn.setText("0.00");
        }
    }

    /**
     * 查询可转入资金
     */
    public void getJzAvailable(FundAccount item, int avaId) {
        // The reply arrives as a 407 push whose seq is the avaId passed here. That parameter
        // shadows the field, and callers store the same value in avaId or avaIdIn first, which is
        // what onPush compares.
        String itemMarketGrp = item.getMarketGrp();
        String itemInvestorId = item.getInvestId();
        String itemCurrencyId = item.getCurrencyId();

        try {
            transApi.getTransferFund(itemMarketGrp, itemInvestorId, itemCurrencyId, avaId);
        } catch (MException e) {
            logger.error("查询可转入资金异常", e);
        }
    }

    /*
     * 强制刷新划转结果
     */
    private void doSyncRequest(String investorId, String marketGrp) {
        try {
            // Skipped when StringUtils.isEmpty reports either id as empty; a failure is only
            // logged.
            if (!StringUtils.isEmpty(investorId) && !StringUtils.isEmpty(marketGrp)) {
                transApi.getTransferResult(investorId, marketGrp);
            }
        } catch (MException e) {
            logger.error("强制查询划转结果异常", e);
        }
    }

    /** 查询柜台可转出资金 */
    private void doSyncAccount(String brokerId, String investorId, String marketGrp) {
        try {
            // The synced amount is formatted into available and shown as the out limit, or as 0.00
            // when it is negative.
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

    /** 查询柜台可转入资金 */
    private void doSyncAccountIn(String brokerId, String investorId, String marketGrp) {
        try {
            // In-side counterpart of doSyncAccount, writing availableIn and txtAvaFundIn.
            double accountAvailable = syncFundAccntImpl.syncAccount(brokerId, investorId, "", marketGrp);
            availableIn = fm.format(accountAvailable);
            if (availableIn.contains("-")) {
                txtAvaFundIn.setText("0.00");
            } else {
                setFundOutAllText();
            }
        } catch (MException e) {
            logger.error("查询柜台可转出资金异常", e);
        }

    }

    /**
     * 查询持仓
     */
    public void queryPosiList(String investorId, String marketGrp, int posiAvaId) {

        try {
            // Asks for all transferable positions of an account. posiIn calls it after a
            // successful transfer with a fresh posiAvaIdIn, then replaces that id again in
            // queryPosiIn.
            transApi.getTransferPosi(investorId, marketGrp, posiAvaId);
        } catch (MException e) {
            logger.error("查询账号持仓异常", e);
        }
    }

    /**
     * Writes both limit fields from the formatted strings, whichever side triggered it. It is
     * synchronized so two callers do not interleave the two writes, and a failure is logged rather
     * than rethrown.
     */
    private synchronized void setFundOutAllText() {
        try {
            logger.info("txtFundOutAll 可转出金额设值 :" + available);
            logger.info("txtAvaFundIn 转入可用金额设值 :" + availableIn);
            txtFundOutAll.setText(available);
            txtAvaFundIn.setText(availableIn);

        } catch (Exception e) {
            logger.error("txtFundOutAll 设值出错 " + available, e);
            logger.error("txtAvaFundIn 设值出错 " + availableIn, e);
        }
    }

    public boolean fundIn() throws Exception {
        // Only a confirmed dialog proceeds. Every path returns false, a sent transfer included;
        // the outcome is reported only in the information alert.
        if (mAlert.alert(AlertType.CONFIRMATION, "确认资金转入？", "确认", "取消")) {
            if (!checkFund(txtFundIn.getText())) {
                return false;
            }
            // Commas are stripped before parsing, e.g. "1,000.50" becomes 1000.5. A blank limit
            // field leaves allAmount at its previous value.
            fundTxt = txtFundIn.getText().replace(",", "");
            fundTxtAll = txtFundInAll.getText().replace(",", "");
            amount = Double.valueOf(fundTxt);
            if (!fundTxtAll.isEmpty())
                allAmount = Double.valueOf(fundTxtAll);
            if (!checkValid(amount)) {
                return false;
            }
            if (amount > allAmount) {
                mAlert.alert(AlertType.ERROR, "可转入资金不足");
                return false;
            } else {
                // fundId is fixed before the executor runs the request, so onPush can match this
                // transfer's report.
                fundId = new Random().nextInt(999999999);
                operationType = 0;
                transferMark = false;
                exe.execute(() -> {
                    try {
                        // The amount is sent positive for the in account; fundOut makes the same
                        // call with the out ids and the amount negated.
                        transApi.TransferFund(marketGrpIn, investorIdIn, currencyIdIn, amount, fundId, operationType);
                        logger.info("资金开始转入，转入金额:" + amount);
                    } catch (MException | Exception e) {
                        logger.error("资金转入异常", e);
                    }
                });
                // The alert shows this text while status is true. The timer task replaces the text
                // and clears status on the FX thread after timeOut ms.
                SimpleStringProperty simpleStringProperty = new SimpleStringProperty("资金正在转入...");
                status.set(true);
                Timer t = new Timer(true);
                TimerTask task = new TimerTask() {
                    public void run() {
                        t.cancel();
                        if (transferMark == true) {
                            if (fundMark == true) {
                                simpleStringProperty.set("资金转入成功。");
                                logger.info("资金转入成功，金额:" + amount);
                            } else {
                                simpleStringProperty.set("资金转入失败:" + reason);
                                logger.error("资金转入失败:" + reason);
                            }
                        } else {
                            simpleStringProperty.set("划转超时。");
                        }
                        Platform.runLater(() -> status.set(false));
                    }
                };
                t.schedule(task, timeOut);
                mAlert.alert(AlertType.INFORMATION, simpleStringProperty, "提示", status);
                // After the alert returns, status is cleared and both sides are queried again so
                // the limits and positions follow the transfer.
                status.set(false);
                requery();
                requeryIn();
            }
        }

        return false;
    }

    public boolean fundOut() throws Exception {
        if (mAlert.alert(AlertType.CONFIRMATION, "确认资金转出？", "确认", "取消")) {
            if (!checkFund(txtFundOut.getText())) {
                return false;
            }
            fundTxt = txtFundOut.getText().replace(",", "");
            fundTxtAll = txtFundOutAll.getText().replace(",", "");
            // e.g. "2,500.00" parses to 2500.0 and is checked against txtFundOutAll, filled by
            // setFundOutAllText.
            amount = Double.valueOf(fundTxt);
            if (!fundTxtAll.isEmpty())
                allAmount = Double.valueOf(fundTxtAll);
            if (!checkValid(amount)) {
                return false;
            }
            if (amount > allAmount) {
                mAlert.alert(AlertType.ERROR, "可转出金额不足");
                return false;
            } else {
                fundId = new Random().nextInt(999999999);
                operationType = 0;
                transferMark = false;
                exe.execute(() -> {
                    try {
                        // The amount is sent negated, e.g. 100.0 goes as -100.0, using the out
                        // account's market group, investor and currency.
                        transApi.TransferFund(marketGrp, investorId, currencyId, -amount, fundId, operationType);
                        logger.info("资金开始转出，转出金额:" + amount);
                    } catch (MException | Exception e) {
                        logger.error("资金转出异常", e);
                    }
                });
                SimpleStringProperty simpleStringProperty = new SimpleStringProperty("资金正在转出...");
                status.set(true);
                Timer t = new Timer(true);
                TimerTask task = new TimerTask() {
                    public void run() {
                        t.cancel();
                        if (transferMark == true) {
                            if (fundMark == true) {
                                simpleStringProperty.set("资金转出成功。");
                                logger.info("资金转出成功，金额:" + amount);
                            } else {
                                simpleStringProperty.set("资金转出失败:" + reason);
                                logger.info("资金转出失败:" + reason);
                            }
                        } else {
                            simpleStringProperty.set("划转超时。");
                        }
                        Platform.runLater(() -> status.set(false));
                    }
                };
                t.schedule(task, timeOut);
                mAlert.alert(AlertType.INFORMATION, simpleStringProperty, "提示", status);
                status.set(false);
                requery();
                requeryIn();
            }
        }
        return false;
    }

    public void posiOut() {
        if (mAlert.alert(AlertType.CONFIRMATION, "确认证券转出？", "确认", "取消")) {
            // Reset on each attempt and set by the scan below when posiList holds a row for
            // codeOut.
            flag = false;
            if (StringUtils.isEmpty(txtOutCode.getText())) {
                mAlert.alert(AlertType.WARNING, "请输入转出的证券代码");
                return;
            }
            posiList.forEach(ob -> {
                if (ob.getSecId().equals(codeOut)) {
                    flag = true;
                }
            });
            if (!flag) {
                mAlert.alert(AlertType.WARNING, "无此证券代码持仓,无法转出");
                return;
            }

            // Integer.valueOf throws NumberFormatException on empty text or on values above
            // 2147483647, and posiOut does not catch it.
            int canVol = Integer.valueOf(txtAvaOutQty.getText());
            volume = Integer.valueOf(txtOutQty.getText());
            if (volume == 0) {
                mAlert.alert(AlertType.ERROR, "划转数量不能等于零");
                return;
            }
            // Compared against the quantity shown in txtAvaOutQty, written by onPush or set to 0
            // after a code change.
            if (volume > canVol) {
                mAlert.alert(AlertType.ERROR, "可转出数量不足");
                return;
            } else {
                PComponent.Instrument.Builder builder = PComponent.Instrument.newBuilder();
                builder.setSecurityId(codeOut);
                builder.setSymbol(codeNameOut);
                builder.setMarket(codeMarketOut);
                builder.setSecurityType(secTypeOut);
                posiId = new Random().nextInt(999999999);
                transferMark = false;
                exe.execute(() -> {
                    try {
                        // operationType is 0, the only value ever assigned. The volume is negated
                        // for the out side, e.g. 100 goes as -100.
                        transApi.TransferPosi(marketGrp, investorId, secAccntIdOut, -volume, posiId, operationType,
                                builder.build());
                        logger.info("证券代码：" + codeOut + "，开始转出，转出数量:" + volume);
                    } catch (MException | Exception e) {
                        logger.error("证券代码:" + codeOut + "证券转出异常", e);
                        // The message is kept in reason, but the timer shows reason only when a
                        // non-1 status report arrives, and that report overwrites it.
                        reason = e.getMessage();
                    }
                });
                SimpleStringProperty simpleStringProperty = new SimpleStringProperty("证券正在转出...");
                status.set(true);
                Timer t = new Timer(true);
                TimerTask task = new TimerTask() {
                    public void run() {
                        t.cancel();
                        if (transferMark == true) {
                            if (fundMark == true) {
                                simpleStringProperty.set("证券转出成功。");
                                logger.info("证券代码：" + codeOut + "，转出数量:" + volume + "，转出成功");
                            } else {
                                simpleStringProperty.set("证券转出失败:" + reason);
                                logger.info("证券代码：" + codeOut + "，转出失败：" + reason);
                            }
                            Platform.runLater(() -> status.set(false));
                        } else {
                            simpleStringProperty.set("划转超时");
                            Platform.runLater(() -> status.set(false));
                        }
                        // Whatever the outcome, positions for the same code are queried again on
                        // the timer thread, refreshing txtAvaOutQty.
                        queryPosiOut(codeOut, codeMarketOut, investorId, marketGrp);
                    }
                };
                t.schedule(task, timeOut);
                mAlert.alert(AlertType.INFORMATION, simpleStringProperty, "提示", status);
                status.set(false);
            }
        }
    }

    public void posiIn() {
        if (mAlert.alert(AlertType.CONFIRMATION, "确认证券转入？", "确认", "取消")) {
            if (StringUtils.isEmpty(txtInCode.getText())) {
                mAlert.alert(AlertType.WARNING, "请输入转入的证券代码");
                return;
            }
            // The field must still hold the code chosen through completion; typing another code
            // after choosing one is refused.
            if (!txtInCode.getText().equals(codeIn)) {
                mAlert.alert(AlertType.ERROR, "请输入正确的证券代码");
                return;
            }
            volume = Integer.valueOf(txtInQty.getText());
            if (volume == 0) {
                mAlert.alert(AlertType.ERROR, "划转数量不能等于零");
                return;
            }
            if (StringUtils.isEmpty(secAccntIdIn)) {
                mAlert.alert(AlertType.ERROR, "无可转入数量");
                return;
            } else {
                PComponent.Instrument.Builder builder = PComponent.Instrument.newBuilder();
                builder.setSecurityId(codeIn);
                builder.setSymbol(codeNameIn);
                builder.setMarket(codeMarketIn);
                builder.setSecurityType(secTypeIn);
                posiId = new Random().nextInt(999999999);
                transferMark = false;
                exe.execute(() -> {
                    try {
                        // The volume is sent positive, with the in account's ids and the security
                        // account found for codeIn.
                        transApi.TransferPosi(marketGrpIn, investorIdIn, secAccntIdIn, volume, posiId, operationType,
                                builder.build());
                        logger.info("证券代码：" + codeIn + "，开始转入，转入数量:" + volume);
                    } catch (MException | Exception e) {
                        logger.error("证券代码:" + codeIn + "证券转入异常", e);
                        reason = e.getMessage();
                    }
                });
                SimpleStringProperty simpleStringProperty = new SimpleStringProperty("证券正在转入...");
                status.set(true);
                Timer t = new Timer(true);
                TimerTask task = new TimerTask() {
                    public void run() {
                        t.cancel();
                        if (transferMark == true) {
                            if (fundMark == true) {
                                simpleStringProperty.set("证券转入成功。");
                                logger.info("证券代码：" + codeIn + "，转入数量:" + volume + "，转入成功");
                                // A successful transfer also requests the full in-side position
                                // list under a new posiAvaIdIn before the per-code query below.
                                posiAvaIdIn = new Random().nextInt(999999999);
                                queryPosiList(investorIdIn, marketGrpIn, posiAvaIdIn);
                            } else {
                                simpleStringProperty.set("证券转入失败:" + reason);
                                logger.info("证券代码：" + codeIn + "，转入失败：" + reason);
                            }
                            Platform.runLater(() -> status.set(false));
                        } else {
                            simpleStringProperty.set("划转超时");
                            Platform.runLater(() -> status.set(false));
                        }
                        queryPosiIn(codeIn, codeMarketIn, investorId, marketGrp);
                    }
                };
                t.schedule(task, timeOut);
                mAlert.alert(AlertType.INFORMATION, simpleStringProperty, "提示", status);
                status.set(false);
            }
        }
    }

    /**
     * 关闭
     *
     */
    @PreDestroy
    private void close() {
        // The reference data listener removed here is the same instance added in initialize.
        refMng.changedProperty().removeListener(listener);
        es.unSubscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
    }

    private boolean checkFund(String textFund) {
        // Only empty text is rejected here; the characters allowed are left to the field's
        // DoubleFilter.
        if (textFund.isEmpty()) {
            mAlert.alert(AlertType.ERROR, "划转金额不能为空");
            return false;
        }
        return true;
    }

    private boolean checkValid(Double amount) {
        // Only exactly zero is refused, e.g. "0.00" parses to 0 and fails.
        if (amount == 0) {
            mAlert.alert(AlertType.ERROR, "划转金额不能等于零");
            return false;
        }
        return true;
    }

    public void inClear() {
        txtFundIn.clear();
    }

    public void outClear() {
        txtFundOut.clear();
    }

    public void outQtyclear() {
        txtOutQty.clear();
    }

    public void inQtyclear() {
        txtInQty.clear();
    }

    /** getter and setter */
    public final DoubleProperty jzAvailableProperty() {
        return this.jzAvailable;
    }

    /**
     * Reads the out-side amount that onPush sets from 407 pushes; the in-side property has no
     * accessor here.
     */
    public final double getJzAvailable() {
        return this.jzAvailableProperty().get();
    }

    /**
     * A value set here reaches txtAvaFund through the binding made in initBind.
     */
    public final void setJzAvailable(final double jzAvailable) {
        this.jzAvailableProperty().set(jzAvailable);
    }

}
