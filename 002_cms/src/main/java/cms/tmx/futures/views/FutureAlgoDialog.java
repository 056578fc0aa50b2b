/*
 * Runs a JavaFX dialog that edits one futures market-making strategy (FutureAlgo): initialize
 * fills the option combos, preselecting values from algo when one is set, then fillDialog copies
 * an existing algo's values into the controls, and getStrategy reads the controls back into a new
 * FutureAlgo. Prices travel as text formulas such as "[AB1].LAST+0.2", which getStrategy builds
 * and setPriceSpreadByFormula and initialize parse back. The position-adjust mode enables or
 * disables the adjust and hedge panels, and that enablement decides which fields are validated,
 * filled and saved. refItem, the contract resolved from the code field, is shared by getStrategy
 * and resetUnit, and initialize, fillDialog and getStrategy all read the algo field.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.control.utils.TooltipUtil;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.FutureAlgo;
import cms.tmx.futures.FuturesUtils;
import cms.tmx.futures.models.FutureAlgoModel;
import cms.tmx.futures.models.FutureMktMakingSettingsModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import com.elrotro.ficc.aggregation.ExpressionCalculator;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * mapValid, onFinished and the two-argument registerCheck used below come from DialogObj; this
 * class only registers its own validators and listeners.
 */
public class FutureAlgoDialog extends DialogObj {
	private Logger logger = LogManager.getLogger(FutureAlgoDialog.class);

	/**
	 * Shown in lbName or lbContract when a typed code resolves to no usable reference item; the
	 * code validator detects a bad code by comparing lbName's text with this same constant, so the
	 * label text doubles as state.
	 */
	protected static final String INVALID_CODE = "无效代码"; //$NON-NLS-N$

	@FXML
	protected ComboBox<String> cmbAcct;
	@FXML
	protected TextField txtCode;
	@FXML
	protected Label lbName;
	@FXML
	protected Label lbContract;
	@FXML
	protected TextField txtName;
	@FXML
	protected ComboBox<MxNode> cmbType;
	@FXML
	protected ComboBox<MxNode> cmbCancelType;
	@FXML
	protected ComboBox<MxNode> cmbShFlag;
	@FXML
	protected ComboBox<MxNode> cmbOcFlag;
	@FXML
	protected TextField txtBaseCode;
	@FXML
	protected Label lbBaseCodeErr;// 基础代码

	@FXML
	private Spinner<Double> spnPriceSlip; // 最大滑点-[true,6,3]

	@FXML
	protected ComboBox<MxNode> cmbPriceTypeBuy;
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeSell;

	@FXML
	private Spinner<Double> spnSpreadBuy; // 买入价差-[false,6,3]
	@FXML
	private Spinner<Double> spnSpreadSell;// 卖出价差-[false,6,3]

	@FXML
	private Spinner<Integer> spnMaxExposure; // 最大净敞口-[true,9,1]
	@FXML
	private Spinner<Integer> spnDealLimit; // 最大允许成交-[true,9,1]
	@FXML
	protected TextField txtQtyBuy; // 买入发单手数
	@FXML
	protected TextField txtQtySell; // 卖出发单手数
	@FXML
	protected ComboBox<String> cmbDelay;
	@FXML
	protected ComboBox<MxNode> cmbExposureEnable; // 风控开关
	@FXML
	protected ComboBox<MxNode> cmbDirectionFunction; // 拐弯锁定功能
	@FXML
	private Spinner<Double> spnDirectionEffect; // 拐弯锁定最大影响[true,6,3]
	@FXML
	protected ComboBox<MxNode> cmbAdjustLimit; // 限价追单功能
	@FXML

	protected ComboBox<MxNode> cmbProtectFunction; // 点差保护功能
	@FXML
	private Spinner<Double> spnBondEffect; // 点差保护界限值[true,6,3]

	@FXML
	private Spinner<Integer> spnFuseLimit; // 点差保护熔断值[true,6,1]

	@FXML
	protected ComboBox<MxNode> cmbPositionAdjustMode; // 净敞口自动平衡功能
	// 三方对冲合约
	@FXML
	protected TextField txtHedgeContract; // 三方对冲合约

	@FXML
	protected ComboBox<MxNode> cmbPriceTypeBuyHedge;// 价格类型

	@FXML
	protected ComboBox<MxNode> cmbPriceTypeSellHedge;// 三方对价格类型

	@FXML
	protected Spinner<Double> spnSpreadBuyHedge;// 三方对冲买入价差

	@FXML
	protected Spinner<Double> spnSpreadSellHedge;// 三方对冲卖出价差
	// 做市对冲合约
	@FXML
	protected TextField txtMarketMaking;
	@FXML
	protected TextField txtHedge;
	@FXML
	protected TextField txtTimeoutFill;
	@FXML
	protected Spinner<Double> spnStoplossFill;
	// 自动平衡
	@FXML
	private Spinner<Integer> spnTriggerPosition; // 触发净敞口-[true,9,1]
	@FXML
	private TextField txtBidAdjust; // 买入发单数量
	@FXML
	private TextField txtAskAdjust; // 卖出发单数量

	@FXML
	public VBox vboxAll;
	@FXML
	private VBox vboxAdjust;
	@FXML
	private VBox vboxHedge;

	@FXML
	private Label lbAcctErr;
	@FXML
	protected Label lbCodeErr;
	@FXML
	private Label lbNameErr;
	@FXML
	private Label lbQtyBuyErr;
	@FXML
	private Label lbQtySellErr;
	@FXML
	private Label lbAdjustQtyBuyErr;
	@FXML
	private Label lbAdjustQtySellErr;
	@FXML
	private Label lbMaxExposureErr; // 最大净敞口
	@FXML
	private Label lbDealLimitErr; // 最大成交
	@FXML
	private Label lbTriggerPositionErr; // 触发净敞口
	@FXML
	private Label lbMarketMakingErr;
	@FXML
	private Label lbHedgeErr;

	@Inject
	protected IRefDataMng refMng;
	@Inject
	private MObjFactory of;
	@Inject
	protected FutureAlgoModel model;
	@Inject
	protected MxAlert alert;
	@Inject
	private FutureMktMakingSettingsModel settings;

	public double maxDiff = Double.MAX_VALUE;

	/**
	 * Each controller is bound to one spinner in initControls; all eight double controllers are
	 * passed to resetUnit, which applies the current contract's price unit and scale to them,
	 * while the integer ones are never rescaled.
	 */
	private DoubleSpinnerCtrl ctrlSlip = new DoubleSpinnerCtrl(true, 6, 3);
	private DoubleSpinnerCtrl ctrlStoploss = new DoubleSpinnerCtrl(true, 6, 3);
	private DoubleSpinnerCtrl ctrlSpreadBuy = new DoubleSpinnerCtrl(false, 6, 3);
	private DoubleSpinnerCtrl ctrlSpreadSell = new DoubleSpinnerCtrl(false, 6, 3);
	private DoubleSpinnerCtrl ctrlSpreadBuyHedge = new DoubleSpinnerCtrl(false, 6, 3);
	private DoubleSpinnerCtrl ctrlSpreadSellHedge = new DoubleSpinnerCtrl(false, 6, 3);
	private DoubleSpinnerCtrl ctrlDirectEffect = new DoubleSpinnerCtrl(true, 6, 3);
	private DoubleSpinnerCtrl ctrlProtectEffect = new DoubleSpinnerCtrl(true, 6, 3);
	private IntSpinnerCtrl ctrlProtectFuse = new IntSpinnerCtrl(true, 6, 1);
	private IntSpinnerCtrl ctrlMaxExposure = new IntSpinnerCtrl(true, 9, 1);
	private IntSpinnerCtrl ctrlDealLimit = new IntSpinnerCtrl(true, 9, 1);
	private IntSpinnerCtrl ctrlTriggerPosition = new IntSpinnerCtrl(true, 9, 1);

	/**
	 * One suggestion source shared by the three code fields (txtCode, txtBaseCode,
	 * txtHedgeContract), seeded from getRefList and reset by refListener.
	 */
	private SecSuggest spCode = new SecSuggest();
	/**
	 * Contract resolved from txtCode, set by the code listener and by fillDialog; getStrategy
	 * throws when it is null and resetUnit does nothing.
	 */
	protected RefItem refItem;
	private RefItem refItemHedge = null;
	/**
	 * Read only by the name validator, which depends on txtName alone, so a change to this list
	 * takes effect at the next edit of the name.
	 */
	public List<String> nameList = new ArrayList<String>();

	/**
	 * Lazily filled cache for getRefList; this class never resets it, so later calls return the
	 * first result.
	 */
	private List<RefItem> nationalRefList = null;
	private SecSuggest.StrSuggest suggestFund = SecSuggest.getStrSuggest();
	/**
	 * Never assigned in this class; null means a new strategy, and initialize, fillDialog and
	 * getStrategy branch on it or dereference it.
	 */
	protected FutureAlgo algo;

	@Inject
	private ExpressionCalculator exp;

	/**
	 * create a view
	 */
	public FutureAlgoDialog() {
		super("FutureAlgoDialog.fxml"); //$NON-NLS-1$
	}

	/**
	 * Filters the "FUT" reference items through FuturesUtils on the first call only and caches the
	 * result.
	 */
	private List<RefItem> getRefList() {
		if (nationalRefList == null)
			nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems("FUT")); //$NON-NLS-N$
		return nationalRefList;
	}

	/**
	 * Kept in a field so onFinished can remove the exact instance that initialize adds.
	 */
	private ChangeListener<? super Boolean> refListener = (observable, oldValue, newValue) -> spCode
			.setAllSuggestions(getRefList());

	@Override
	public void onFinished(final ButtonType bt) {
		// Without this removal refMng's property would keep holding the listener, and through it
		// the dialog, after the dialog closes.
		refMng.changedProperty().removeListener(refListener);
	}

	@FXML
	public void initialize() {
		// Reference data changes refresh the code suggestions for as long as the dialog is open.
		refMng.changedProperty().addListener(refListener);
		// Registered before the mode combo gets its value (further down), so that assignment fires
		// this listener and fills the direction and protection combos, which the direction lookup
		// later in this method reads. Mode "0" disables both panels, "1" enables only hedge, "2"
		// enables only adjust; "0" and "1" also drop the two net-exposure options. Any other raw
		// value leaves the panels as they are and keeps all options. Every mode change rebuilds
		// both combos with their default formulas and drops the earlier choice.
		cmbPositionAdjustMode.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<MxNode>) (observable, oldValue, newValue) -> {
					String mode = cmbPositionAdjustMode.getSelectionModel().getSelectedItem().getRaw();
					// Default formulas use a [CODE] placeholder and ';' as separator; getStrategy
					// swaps in the typed code and ',' before storing, and initialize swaps them
					// back when matching an existing algo.
					MxNode nodeDir = MxNodeFactory.createNew("direction_function",
							"LOG((" + "[CODE].BID_QTY_1/[CODE].ASK_QTY_1);3)");
					MxNode nodePro = MxNodeFactory.createNew("protection_function",
							"MAX((([CODE].ASK_1-[CODE].BID_1)/0.005-2);0)");
					if (mode.equals("0")) {
						vboxAdjust.setDisable(true);
						vboxHedge.setDisable(true);
						nodeDir.removeNode("NET_EXPOSURE_CONTROL_D");
						nodePro.removeNode("NET_EXPOSURE_CONTROL_P");
					} else if (mode.equals("1")) {
						vboxAdjust.setDisable(true);
						vboxHedge.setDisable(false);
						nodeDir.removeNode("NET_EXPOSURE_CONTROL_D");
						nodePro.removeNode("NET_EXPOSURE_CONTROL_P");
					} else if (mode.equals("2")) {
						vboxAdjust.setDisable(false);
						vboxHedge.setDisable(true);
					}
					cmbDirectionFunction.setItems(nodeDir.getNodes());
					cmbDirectionFunction.setValue(nodeDir);
					cmbProtectFunction.setItems(nodePro.getNodes());
					cmbProtectFunction.setValue(nodePro);
				});

		// Runs after the mode listener is added and before any combo used by the validators is
		// filled.
		initControls();

		MxNode node = MxNodeFactory.create("sh_flag", this.algo != null ? this.algo.getShFlag() : "1");
		this.cmbShFlag.setItems(node.getNodes());
		this.cmbShFlag.setValue(node);

		// The option whose raw value is "67" is removed, so it cannot be chosen here.
		node = MxNodeFactory.create("position_effect", this.algo != null ? this.algo.getOcFlag() : "70");//$NON-NLS-2$
		node.removeNode("67");
		this.cmbOcFlag.setItems(node.getNodes());
		this.cmbOcFlag.setValue(node);

		// Each of the four price-type combos gets its own node, so their selections stay
		// independent; all start at LAST until fillDialog parses stored formulas.
		node = new MxNode().load("future_algo_price_type", "LAST");
		this.cmbPriceTypeBuy.setItems(node.getNodes());
		this.cmbPriceTypeBuy.setValue(node);

		node = new MxNode().load("future_algo_price_type", "LAST");
		this.cmbPriceTypeSell.setItems(node.getNodes());
		this.cmbPriceTypeSell.setValue(node);
		// 三方对冲
		node = new MxNode().load("future_algo_price_type", "LAST");
		this.cmbPriceTypeBuyHedge.setItems(node.getNodes());
		this.cmbPriceTypeBuyHedge.setValue(node);

		node = new MxNode().load("future_algo_price_type", "LAST");
		this.cmbPriceTypeSellHedge.setItems(node.getNodes());
		this.cmbPriceTypeSellHedge.setValue(node);
		// 制市
		txtHedge.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 6));
		txtMarketMaking.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 6));

		// 策略类型
		String type;
		// An existing strategy keeps its type and the combo is made non-editable; a new one starts
		// at type "1", the type for which the code listener mirrors txtCode into the base code.
		if (this.algo != null) {
			type = algo.getTacticsType().getRaw();
			this.cmbType.setEditable(false);
		} else
			type = "1";
		node = MxNodeFactory.create("future_algo_type", type);
		this.cmbType.setItems(node.getNodes());
		this.cmbType.setValue(node);

		// 撤单方式
		if (this.algo != null) {
			type = algo.getCancelType().getRaw();
			this.cmbCancelType.setEditable(false);
		} else
			type = "false";
		node = MxNodeFactory.create("strategy_cancel_type", type);
		this.cmbCancelType.setItems(node.getNodes());
		this.cmbCancelType.setValue(node);

		// 净敞口自动平衡
		String mode = "0";
		if (this.algo != null) {
			mode = algo.getPositonAdjustMode().getRaw();
		}
		node = MxNodeFactory.create("position_adjust_mode", mode);
		this.cmbPositionAdjustMode.setItems(node.getNodes());
		this.cmbPositionAdjustMode.setValue(node);
		// 这里加一部分 (替换code, )分隔符
		if (this.algo != null) {
			String direction = this.algo.getDirectionFunction().replace(this.algo.getSecurity(), "CODE")
					.replace(",", ";");
			// Looks the formula up among the nodes the mode listener just loaded.
			node = this.cmbDirectionFunction.getValue().getNode(direction);
			this.cmbDirectionFunction.setValue(node);
		}
		if (this.algo != null) {
			String protect = this.algo.getSpreadProtectionFunction().replace(this.algo.getSecurity(), "CODE")
					.replace(",", ";");
			// The protection combo gets a freshly created node as its value instead of a lookup,
			// so its item list stays as the mode listener built it.
			node = MxNodeFactory.create("protection_function", protect);
			this.cmbProtectFunction.setValue(node);
		}
		// 风控开关
		node = MxNodeFactory.create("exposure_enable", "false");
		this.cmbExposureEnable.setItems(node.getNodes());
		this.cmbExposureEnable.setValue(node);

		// 限价追单
		mode = "BID_1";
		// Stored adjust limits have the form "[code].FIELD"; the text after the first '.' recovers
		// the field, e.g. "[AB1].BID_1" gives "BID_1". Without a '.', indexOf returns -1 and the
		// whole string is used.
		if (this.algo != null) {
			int begin = this.algo.getAdjustLimit().indexOf('.');
			mode = this.algo.getAdjustLimit().substring(begin + 1);
		}
		node = MxNodeFactory.create("adjust_limit_price", mode);
		this.cmbAdjustLimit.setItems(node.getNodes());
		this.cmbAdjustLimit.setValue(node);
		// 延时开仓
		ObservableList<String> value = FxUtils.newList();
		value.add("不启用");
		value.add("500ms/NP");
		cmbDelay.setItems(value);
		cmbDelay.getSelectionModel().select(0);
		if (this.algo != null && algo.isDelay()) {
			cmbDelay.getSelectionModel().select(1);
		}
		// Called last so that every control the validators read, such as cmbType's value, already
		// holds one.
		registerCheck();
	}

	/**
	 * Requires algo to be non-null; it is dereferenced throughout without a check.
	 */
	public void fillDialog() {
		cmbAcct.setValue(this.algo.getInvestorId());
		txtCode.setText(this.algo.getSecurity());
		// Gives getStrategy and the final resetUnit a contract without the user retyping the code.
		this.refItem = refMng.getItem(algo.getMarket(), algo.getSecurity());
		txtName.setText(this.algo.getName());

		setPriceSpreadByFormula(this.algo.getBidRefPriceCustom(), this.cmbPriceTypeBuy, this.spnSpreadBuy);
		setPriceSpreadByFormula(this.algo.getOfferRefPriceCustom(), this.cmbPriceTypeSell, this.spnSpreadSell);
		txtBaseCode.setText(this.algo.getSecurity());
		// Spinners are filled through their editor text, and getStrategy reads editor text too, so
		// the text, not the spinner value, carries the data.
		spnPriceSlip.getEditor().setText(String.valueOf(this.algo.getPriceSlip()));
		spnMaxExposure.getEditor().setText(String.valueOf(this.algo.getMaxAllowExposure()));
		spnDealLimit.getEditor().setText(String.valueOf(this.algo.getMaxAllowFilledQty()));
		txtQtyBuy.setText(this.algo.getBidRefQtyStr());
		txtQtySell.setText(this.algo.getAskRefQtyStr());
		this.cmbCancelType.getSelectionModel().select(this.algo.getCancelType());
		this.cmbExposureEnable.getSelectionModel().select(this.algo.getExposureEnable());
		spnDirectionEffect.getEditor().setText(String.valueOf(this.algo.getDirectionMaxEffect()));
		spnBondEffect.getEditor().setText(String.valueOf(this.algo.getBoundEffect()));
		// The stored double is truncated for the integer spinner, e.g. 5.0 is shown as "5" rather
		// than "5.0".
		spnFuseLimit.getEditor().setText(String.valueOf((int) this.algo.getFuseLimit()));
		// If this changes the selection, the mode listener updates panel enablement, which the two
		// isDisable checks below then read, so only fields of enabled panels are filled.
		this.cmbPositionAdjustMode.getSelectionModel().select(this.algo.getPositonAdjustMode());
		if (!vboxAdjust.isDisable()) {
			spnTriggerPosition.getEditor().setText(String.valueOf(this.algo.getTriggerPositon()));
			txtBidAdjust.setText(this.algo.getBidAdjust());
			txtAskAdjust.setText(this.algo.getAskAdjust());
		}
		if (!vboxHedge.isDisable()) {
			// Long hedge goes to the sell-hedge controls and short hedge to the buy-hedge
			// controls, matching how getStrategy stores them.
			setPriceSpreadByFormula(this.algo.getLongHedgePriceCustom(), this.cmbPriceTypeSellHedge, this.spnSpreadSellHedge);
			setPriceSpreadByFormula(this.algo.getShortHedgePriceCustom(), this.cmbPriceTypeBuyHedge, this.spnSpreadBuyHedge);
			txtHedgeContract.setText(this.algo.getHedgeContract());
			// A ratio of zero or less leaves the field empty, which the hedge validators then
			// report as missing.
			if (algo.getHedgeContractQtyScale() > 0)
				txtHedge.setText(String.valueOf(this.algo.getHedgeContractQtyScale()));
			if (algo.getAlgoContractQtyScale() > 0)
				txtMarketMaking.setText(String.valueOf(this.algo.getAlgoContractQtyScale()));
			txtTimeoutFill.setText(String.valueOf(this.algo.getTimeoutFill()));

			spnStoplossFill.getEditor().setText(String.valueOf(this.algo.getStoplossFill()));

		}
		// Runs after refItem is set so the spinners take this contract's price unit and scale.
		resetUnit(ctrlSpreadBuy, ctrlSpreadSell, ctrlSlip, ctrlProtectEffect, ctrlDirectEffect, ctrlStoploss,
				ctrlSpreadBuyHedge, ctrlSpreadSellHedge);
	}

	/*
	 * 加上正号
	 */
	private String addPositive(String value) {
		// Prefixes '+' unless the text is empty or starts with '-': "0.2" gives "+0.2", "-0.2"
		// stays, and "" stays empty so the formula ends at the price type. setPriceSpreadByFormula
		// depends on the sign being present to find the spread.
		return (value.length() > 0 && value.toCharArray()[0] != '-') ? '+' + value : value;
	}

	/**
	 * Builds a new FutureAlgo from the controls. With isCopyOrNew true, market, accounts and
	 * security come from refItem and the typed account; with false they are copied from algo,
	 * which must then be non-null. Numbers are parsed after removing ',' grouping.
	 */
	protected FutureAlgo getStrategy(boolean isCopyOrNew) throws Exception, MException {
		FutureAlgo strategy = of.create(FutureAlgo.class);
		// The execution flag follows the edited algo in both modes.
		if (algo != null)
			strategy.setInExe(algo.isInExe());
		if (isCopyOrNew) {
			if (refItem == null) {
				throw new Exception("做市合约无效, 请检查是否过期!");
			}
			strategy.setMarket(refItem.getMarket());
			// account relative
			strategy.setExtFundAccntId(model.accMng.getFundAcc(cmbAcct.getEditor().getText()).getExtAccntId());
			// The security account depends on the account text, the selected sh flag and the
			// contract's market.
			SecAccount secAcct = model.getExtSecAcc(cmbAcct.getEditor().getText(),
					cmbShFlag.getSelectionModel().getSelectedItem().getRaw(), refItem.getMarket());
			strategy.setExtSecAccntId(secAcct.getExtSecAccntId());
			// instram relative
			strategy.setSecurity(txtCode.getText());
			strategy.setSecurityType(refItem.getType());
		} else {
			strategy.setContextId(algo.getContextId());
			strategy.setMarket(algo.getMarket());
			strategy.setExtFundAccntId(algo.getExtFundAccntId());
			strategy.setExtSecAccntId(algo.getExtSecAccntId());
			strategy.setSecurity(algo.getSecurity());
			strategy.setSecurityType(algo.getSecurityType());
			strategy.setCurrentExposure(algo.getCurrentExposure());
		}
		strategy.setShFlag(cmbShFlag.getSelectionModel().getSelectedItem().getRaw());
		strategy.setOcFlag(cmbOcFlag.getSelectionModel().getSelectedItem().getRaw());
		strategy.setTacticsType(cmbType.getSelectionModel().getSelectedItem());
		strategy.setName(txtName.getText());
		// 更改报价
		String priceBuyCustom = null, priceSellCustom = null;
		// This check also covers the edit path, since the formulas below need refItem's code.
		if (refItem == null) {
			throw new Exception("做市合约无效, 请检查是否过期!");
		}
		// E.g. code AB1, type LAST and spread "0.2" give "[AB1].LAST+0.2"; spread "-0.2" gives
		// "[AB1].LAST-0.2"; an empty spread gives "[AB1].LAST".
		priceBuyCustom = "[" + refItem.getCode() + "]." + cmbPriceTypeBuy.getSelectionModel().getSelectedItem().getRaw()
				+ addPositive(spnSpreadBuy.getEditor().getText().trim());
		priceSellCustom = "[" + refItem.getCode() + "]."
				+ cmbPriceTypeSell.getSelectionModel().getSelectedItem().getRaw()
				+ addPositive(spnSpreadSell.getEditor().getText().trim());

		strategy.setBidRefPriceCustom(priceBuyCustom);
		strategy.setOfferRefPriceCustom(priceSellCustom);

		// Optional double fields are set only when their text is non-empty; otherwise they keep
		// whatever of.create produced.
		if (!spnPriceSlip.getEditor().getText().isEmpty()) {
			strategy.setPriceSlip(Double.valueOf(spnPriceSlip.getEditor().getText().replaceAll(",", "")));
		}
		if (!spnSpreadBuy.getEditor().getText().isEmpty()) {
			strategy.setBidSpread(Double.valueOf(spnSpreadBuy.getEditor().getText().replaceAll(",", "")));
		}
		if (!spnSpreadSell.getEditor().getText().isEmpty()) {
			strategy.setAskSpread(Double.valueOf(spnSpreadSell.getEditor().getText().replaceAll(",", "")));
		}
		// These two are parsed without an emptiness check; their validators reject empty text and
		// zero.
		strategy.setMaxAllowExposure(Integer.valueOf(spnMaxExposure.getEditor().getText().replaceAll(",", "")));
		strategy.setMaxAllowFilledQty(Integer.valueOf(spnDealLimit.getEditor().getText().replaceAll(",", "")));

		strategy.setBidRefQtyStr(txtQtyBuy.getText());
		strategy.setAskRefQtyStr(txtQtySell.getText());

		if (cmbDelay.getSelectionModel().isSelected(0)) {
			strategy.setDelay(false);
		} else {
			strategy.setDelay(true);
		}
		strategy.setCancelType(cmbCancelType.getSelectionModel().getSelectedItem());
		strategy.setExposureEnable(cmbExposureEnable.getSelectionModel().getSelectedItem());

		// Puts the typed code into the [CODE] placeholder and turns ';' into ','; initialize
		// reverses both.
		strategy.setDirectionFunction(cmbDirectionFunction.getSelectionModel().getSelectedItem().getRaw()
				.replace("CODE", txtCode.getText()).replace(";", ","));

		if (!spnDirectionEffect.getEditor().getText().isEmpty()) {
			strategy.setDirectionMaxEffect(Double.valueOf(spnDirectionEffect.getEditor().getText().replace(",", "")));
		}

		// Stored as "[code].FIELD", the form initialize parses back.
		strategy.setAdjustLimit("[" + this.refItem.getCode() + "]."
				+ this.cmbAdjustLimit.getSelectionModel().getSelectedItem().getRaw());

		strategy.setSpreadProtectionFunction(cmbProtectFunction.getSelectionModel().getSelectedItem().getRaw()
				.replace("CODE", txtCode.getText()).replace(";", ","));

		if (!spnBondEffect.getEditor().getText().isEmpty()) {
			strategy.setBoundEffect(Double.valueOf(spnBondEffect.getEditor().getText().replace(",", "")));
		}
		if (!spnFuseLimit.getEditor().getText().isEmpty()) {
			strategy.setFuseLimit(Double.valueOf(spnFuseLimit.getEditor().getText().replace(",", "")));
		}

		strategy.setPositonAdjustMode(cmbPositionAdjustMode.getSelectionModel().getSelectedItem());
		// 三方对价
		if (!vboxHedge.isDisabled()) {

			String priceBuyHedgeCustom = null, priceSellHedgeCustom = null;
			priceBuyHedgeCustom = "[" + txtHedgeContract.getText() + "]."
					+ cmbPriceTypeBuyHedge.getSelectionModel().getSelectedItem().getRaw()
					+ addPositive(spnSpreadBuyHedge.getEditor().getText().trim());
			priceSellHedgeCustom = "[" + txtHedgeContract.getText() + "]."
					+ cmbPriceTypeSellHedge.getSelectionModel().getSelectedItem().getRaw()
					+ addPositive(spnSpreadSellHedge.getEditor().getText().trim());
			// For LAST_FILL_PRICE the market-making code replaces the hedge contract, e.g.
			// "[XY1].LAST_FILL_PRICE+0.1" with refItem AB1 becomes "[AB1].LAST_FILL_PRICE+0.1".
			if (priceSellHedgeCustom.contains("LAST_FILL_PRICE")) {
				priceSellHedgeCustom = priceSellHedgeCustom.replaceAll(txtHedgeContract.getText(), refItem.getCode());
			}
			if (priceBuyHedgeCustom.contains("LAST_FILL_PRICE")) {
				priceBuyHedgeCustom = priceBuyHedgeCustom.replaceAll(txtHedgeContract.getText(), refItem.getCode());
			}
			// The sell-side hedge formula is stored as the long hedge and the buy-side one as the
			// short hedge.
			strategy.setLongHedgePriceCustom(priceSellHedgeCustom);
			strategy.setShortHedgePriceCustom(priceBuyHedgeCustom);
			strategy.setHedgeContract(txtHedgeContract.getText());

			if (!txtMarketMaking.getText().isEmpty()) {
				strategy.setAlgoContractQtyScale(Integer.valueOf(txtMarketMaking.getText()));
			}
			if (!txtHedge.getText().isEmpty()) {
				strategy.setHedgeContractQtyScale(Integer.valueOf(txtHedge.getText()));
			}

			if (!txtTimeoutFill.getText().isEmpty()) {
				strategy.setTimeoutFill(Integer.valueOf(txtTimeoutFill.getText()));
			}

			if (!spnStoplossFill.getEditor().getText().isEmpty()) {
				strategy.setStoplossFill(Double.valueOf(spnStoplossFill.getEditor().getText().replaceAll(",", "")));
			}
		}
		// 自动平衡单
		if (!vboxAdjust.isDisabled()) {
			if (!spnTriggerPosition.getEditor().getText().isEmpty()) {
				strategy.setTriggerPositon(Integer.valueOf(spnTriggerPosition.getEditor().getText().replaceAll(",", "")));
			}
			strategy.setBidAdjust(txtBidAdjust.getText());
			strategy.setAskAdjust(txtAskAdjust.getText());
		}
		return strategy;
	}

	protected void initControls() {

		// 机构 风格
		cmbAcct.getEditor().textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
			cmbAcct.getSelectionModel().select(newValue);
			cmbAcct.hide();
		});
		cmbAcct.getItems().addAll(model.accMng.getFundAccList());
		cmbAcct.getSelectionModel().select(0);
		suggestFund.addPossibleSuggestions(model.accMng.getFundAccList());
		Search.bindAutoCompletion(cmbAcct.getEditor(), suggestFund);
		// Only digits are accepted in the account editor.
		cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));

		// code
		txtCode.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*", 6)));
		spCode.addPossibleSuggestions(getRefList());
		TooltipUtil.bind(lbName);

		// After each resolution the contract is read from txtCode's user data. A null contract or
		// an empty name shows INVALID_CODE, and an empty field clears the label, which the code
		// validator treats as missing for a new strategy. Spinner units are then reset, and for
		// type "1" the code is mirrored into the base code and, when the hedge panel is enabled,
		// into the hedge contract.
		Search.bindAutoCompletion(txtCode, spCode, of.create(SecConverter.class)).changedProperty().addListener(
				(ChangeListener<String>) (observable, oldValue, newValue) -> {
					refItem = (RefItem) txtCode.getUserData();
					if (refItem == null || refItem.getName().equals(""))
						lbName.setText(INVALID_CODE);
					else
						lbName.setText(refItem.getName());
					if (txtCode.getText().isEmpty())
						lbName.setText("");
					resetUnit(ctrlSpreadBuy, ctrlSpreadSell, ctrlSlip, ctrlProtectEffect, ctrlDirectEffect,
							ctrlStoploss, ctrlSpreadBuyHedge, ctrlSpreadSellHedge);
					if (cmbType.getValue().getRaw().equals("1")) {
						txtBaseCode.setText(this.txtCode.getText());
						if (!vboxHedge.isDisable()) {
							txtHedgeContract.setText(txtCode.getText());
						}
					}
				});

		txtBaseCode.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*", 6)));
		Search.bindAutoCompletion(txtBaseCode, spCode, of.create(SecConverter.class)).changedProperty().addListener(
				(ChangeListener<String>) (observable, oldValue, newValue) -> {
					// Types "6" and "9" keep their own hedge contract; other types follow the base
					// code while the hedge panel is enabled.
					if (!StringUtils.belongto(cmbType.getValue().getRaw(), new String[] { "6", "9" })) {
						if (!vboxHedge.isDisable()) {
							txtHedgeContract.setText(txtBaseCode.getText());
						}

					}

				});

		// When the hedge panel turns enabled (newValue false), the hedge contract is seeded from
		// the base code under the same type rule.
		vboxHedge.disabledProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue && !StringUtils.belongto(cmbType.getSelectionModel().getSelectedItem().getRaw(),
					new String[] { "6", "9" })) {
				this.txtHedgeContract.setText(txtBaseCode.getText());
			}
		});
		// 三方对价合约
		txtHedgeContract.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*", 6)));
		Search.bindAutoCompletion(txtHedgeContract, spCode, of.create(SecConverter.class)).changedProperty().addListener(
				(ChangeListener<String>) (observable, oldValue, newValue) -> {
					// refItemHedge only feeds lbContract; getStrategy uses the typed hedge text,
					// not this item.
					refItemHedge = (RefItem) txtHedgeContract.getUserData();
					if (refItemHedge == null || refItemHedge.getName().equals(""))
						lbContract.setText(INVALID_CODE);
					else
						lbContract.setText(refItemHedge.getName());
					if (txtHedgeContract.getText().isEmpty())
						lbContract.setText("");
				});
		// An event filter runs before the field's own click handling, so a click selects the whole
		// code for retyping.
		txtHedgeContract.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			txtHedgeContract.selectAll();
		});

		// 名称
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4E00-\u9FA5\\.]*", 32));
		// 最大滑点
		ctrlSlip.ctrl(spnPriceSlip);
		spnPriceSlip.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnPriceSlip.getEditor()));
		// 买入价差
		ctrlSpreadBuy.ctrl(spnSpreadBuy);
		spnSpreadBuy.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnSpreadBuy.getEditor()));
		// 卖出价差
		ctrlSpreadSell.ctrl(this.spnSpreadSell);
		spnSpreadSell.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnSpreadSell.getEditor()));
		// 三方对冲买入价差
		ctrlSpreadBuyHedge.ctrl(this.spnSpreadBuyHedge);
		spnSpreadBuyHedge.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnSpreadBuyHedge.getEditor()));
		// 三方对冲卖出价差
		ctrlSpreadSellHedge.ctrl(this.spnSpreadSellHedge);
		spnSpreadSellHedge.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnSpreadSellHedge.getEditor()));
		// 最大成交

		ctrlDealLimit.ctrl(this.spnDealLimit);
		spnDealLimit.getEditor().setOnMouseClicked(event -> spnDealLimit.getEditor().selectAll());

		// 制市
		this.txtTimeoutFill.setTextFormatter(new MxFormatter("^([1-9]{1}\\d*)$", 9));
		this.ctrlStoploss.ctrl(spnStoplossFill);

		ctrlMaxExposure.ctrl(this.spnMaxExposure);

		spnPriceSlip.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnPriceSlip.getEditor()));
		// 拐弯锁定最大影响
		ctrlDirectEffect.ctrl(this.spnDirectionEffect);
		spnDirectionEffect.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnDirectionEffect.getEditor()));
		// 点差保护界线值
		ctrlProtectEffect.ctrl(this.spnBondEffect);
		spnBondEffect.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnBondEffect.getEditor()));
		// 点差保护熔断值
		ctrlProtectFuse.ctrl(this.spnFuseLimit);
		spnFuseLimit.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnFuseLimit.getEditor()));

		// 触发净敞口-[true,9,1]
		ctrlTriggerPosition.ctrl(this.spnTriggerPosition);
		spnDealLimit.getEditor().setOnMouseClicked(event -> spnDealLimit.getEditor().selectAll());
	}

	/**
	 * Clears earlier registrations, then adds one binding per error label. Each binding writes its
	 * message into its label before returning false, so a label shows the last failing rule. The
	 * properties listed after each lambda are what trigger re-evaluation.
	 */
	protected void registerCheck() {
		mapValid.clear();
		// account
		registerCheck(lbAcctErr, Bindings.createBooleanBinding(() -> {
			if (cmbAcct.getEditor().getText().isEmpty()) {
				lbAcctErr.setText("请输入资金账户");
				return false;
			}
			if (!model.accMng.getFundAccList().contains(cmbAcct.getEditor().getText())) {
				lbAcctErr.setText("输入的资金账号无效");
				return false;
			}
			return true;
		}, cmbAcct.getEditor().textProperty()));
		// code
		registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
			// An empty label counts as missing only for a new strategy; INVALID_CODE always fails.
			if (lbName.getText().isEmpty() && algo == null) {
				lbCodeErr.setText("请输入证券代码");
				return false;
			}
			if (INVALID_CODE.equals(lbName.getText())) {
				lbCodeErr.setText("输入的代码无效");
				return false;
			}
			return true;
		}, lbName.textProperty()));
		// name
		registerCheck(lbNameErr, Bindings.createBooleanBinding(() -> {
			if (txtName.getText().isEmpty()) {
				lbNameErr.setText("请输入策略名称");
				return false;
			}
			if (nameList.contains(txtName.getText())) {
				lbNameErr.setText("此名称已存在");
				return false;
			}
			return true;
		}, txtName.textProperty()));
		// base code
		registerCheck(this.lbBaseCodeErr, Bindings.createBooleanBinding(() -> {
			String type = this.cmbType.getValue().getRaw();
			if (!StringUtils.belongto(type, new String[] { "5", "7", "8", "11" })) {
				return true;
			}
			if (txtBaseCode.getText().isEmpty()) {
				return false;
			}
			return true;
		}, txtBaseCode.textProperty(), cmbType.getSelectionModel().selectedItemProperty()));
		// -BuyQty
		registerCheck(lbQtyBuyErr, Bindings.createBooleanBinding(() -> {
			if (txtQtyBuy.getText().isEmpty()) {
				lbQtyBuyErr.setText("请输入买入数量");
				return false;
			}
			// E.g. "40" fails with the upper-limit message and "39" passes; the same limit applies
			// to the sell quantity.
			if (Integer.valueOf(txtQtyBuy.getText().replaceAll(",", "")) > 39) {
				lbQtyBuyErr.setText("买入手数上限为39");
				return false;
			}
			return true;
		}, txtQtyBuy.textProperty()));
		// -SellQty
		registerCheck(lbQtySellErr, Bindings.createBooleanBinding(() -> {
			if (txtQtySell.getText().isEmpty()) {
				lbQtySellErr.setText("请输入卖出数量");
				return false;
			}
			if (Integer.valueOf(txtQtySell.getText().replaceAll(",", "")) > 39) {
				lbQtySellErr.setText("卖出手数上限为39");
				return false;
			}
			return true;
		}, txtQtySell.textProperty()));

		// -最大净敞口
		registerCheck(lbMaxExposureErr, Bindings.createBooleanBinding(() -> {
			if (spnMaxExposure.getEditor().getText().isEmpty()) {
				lbMaxExposureErr.setText("请输入最大净敞口");
				return false;
			}
			// Only a value of exactly 0 is rejected here.
			if (Integer.valueOf(spnMaxExposure.getEditor().getText().replaceAll(",", "")) == 0) {
				lbMaxExposureErr.setText("最大净敞口应大于0");
				return false;
			}
			return true;
		}, spnMaxExposure.getEditor().textProperty()));
		// --最大成交
		registerCheck(lbDealLimitErr, Bindings.createBooleanBinding(() -> {
			if (spnDealLimit.getEditor().getText().isEmpty()) {
				lbDealLimitErr.setText("请输入最大成交");
				return false;
			}
			if (Integer.valueOf(spnDealLimit.getEditor().getText().replaceAll(",", "")) == 0) {
				lbDealLimitErr.setText("最大成交应大于0");
				return false;
			}
			return true;
		}, spnDealLimit.getEditor().textProperty()));
		// -触发净敞口
		registerCheck(lbTriggerPositionErr, Bindings.createBooleanBinding(() -> {
			// Skipped while the adjust panel is disabled; listing its disabled property makes a
			// mode change re-run the check.
			if (vboxAdjust.isDisable())
				return true;
			if (spnTriggerPosition.getEditor().getText().isEmpty()) {
				lbTriggerPositionErr.setText("请输入触发净敞口");
				return false;
			}
			if (Integer.valueOf(spnTriggerPosition.getEditor().getText().replaceAll(",", "")) == 0) {
				lbTriggerPositionErr.setText("触发净敞口应大于0");
				return false;
			}
			return true;
		}, spnTriggerPosition.getEditor().textProperty(), vboxAdjust.disabledProperty()));
		// -做市
		registerCheck(lbMarketMakingErr, Bindings.createBooleanBinding(() -> {
			if (vboxHedge.isDisable())
				return true;
			if (txtMarketMaking.getText().isEmpty()) {
				lbMarketMakingErr.setText("请输入比例");
				return false;
			}
			// Zero or less fails; an empty field has its own message above.
			if (Integer.valueOf(txtMarketMaking.getText().replaceAll(",", "")) <= 0) {
				lbMarketMakingErr.setText("输入数量应大于0");
				return false;
			}
			return true;
		}, txtMarketMaking.textProperty(), vboxHedge.disabledProperty()));
		// -市场对冲
		registerCheck(this.lbHedgeErr, Bindings.createBooleanBinding(() -> {
			if (vboxHedge.isDisable())
				return true;
			if (txtHedge.getText().isEmpty()) {
				lbHedgeErr.setText("请输入比例");
				return false;
			}
			if (Integer.valueOf(txtHedge.getText().replaceAll(",", "")) <= 0) {
				lbHedgeErr.setText("输入数量应大于0");
				return false;
			}
			return true;
		}, txtHedge.textProperty(), vboxHedge.disabledProperty()));
		// 自动平衡
		registerCheck(this.lbAdjustQtyBuyErr, Bindings.createBooleanBinding(() -> {
			if (vboxAdjust.isDisable())
				return true;
			if (txtBidAdjust.getText().isEmpty()) {
				lbAdjustQtyBuyErr.setText("请输入买入发单数量");
				return false;
			}
			return true;
		}, txtBidAdjust.textProperty(), vboxAdjust.disabledProperty()));
		// -SellQty
		registerCheck(this.lbAdjustQtySellErr, Bindings.createBooleanBinding(() -> {
			if (vboxAdjust.isDisable())
				return true;
			if (txtAskAdjust.getText().isEmpty()) {
				lbAdjustQtySellErr.setText("请输入卖出发单数量");
				return false;
			}
			return true;
		}, txtAskAdjust.textProperty(), vboxAdjust.disabledProperty()));

	}

	/**
	 * Inverse of getStrategy's formula building. For "[AB1].LAST+0.2", begin=5 (first '.') and
	 * end=10 ('+'), so the spread is "0.2" and the type substring(6,10) is "LAST". With no '+',
	 * the first '-' marks a negative spread, so "[AB1].LAST-0.2" gives "-0.2". With neither sign,
	 * end is -1, no spread is written and everything after the '.' is the type.
	 */
	private void setPriceSpreadByFormula(String formula, ComboBox<MxNode> price, Spinner<Double> spread) {
		int begin = formula.indexOf('.');
		int end = formula.indexOf('+');
		boolean negative = false;
		if (end < 0) {
			end = formula.indexOf('-');
			negative = true;
		}
		if (end > 0) {
			spread.getEditor().setText(formula.substring(end + 1).trim());
			if (negative) {
				spread.getEditor().setText("-" + formula.substring(end + 1).trim());
			}
		}
		// 更改报价
		String raw = "LAST";
		if (end > 0) {
			raw = formula.substring(begin + 1, end).trim();
		} else {
			raw = formula.substring(begin + 1).trim();
		}
		// An empty type falls back to LAST so the combo always gets a value.
		if (raw.isEmpty())
			raw = "LAST";
		// Each call rebuilds the combo's items as well as its value.
		MxNode node = new MxNode().load("future_algo_price_type", raw);
		price.setItems(node.getNodes());
		price.setValue(node);
	}

	/**
	 * Does nothing until a contract is known.
	 */
	private void resetUnit(DoubleSpinnerCtrl... ctrls) {
		if (refItem == null)
			return;

		// A zero unit becomes 0.001 and a zero scale becomes 3; these defaults are written into
		// refItem itself, so later reads of it see them.
		if (refItem.getPriceUnit() == 0) {
			refItem.setPriceUnit(0.001);
		}
		if (refItem.getScale() == 0) {
			refItem.setScale(3);
		}
		// Every controller passed in gets the contract's unit through its value factory, and the
		// contract's scale.
		for (DoubleSpinnerCtrl ctrl : ctrls) {
			ctrl.getVF().setUnit(refItem.getPriceUnit());
			ctrl.setScale(refItem.getScale());
		}
	}
}
