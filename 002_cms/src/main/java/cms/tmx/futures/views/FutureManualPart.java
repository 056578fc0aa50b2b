/*
 * Drives a manual futures order panel. It shows the chosen contract's bid and ask depth in two
 * tables. It derives buy and sell prices from a base price and two spreads, and submits orders
 * through the injected model after a confirmation dialog. The base price comes from clicks on
 * quotes or depth rows, or from a formula that is re-evaluated whenever the market item changes. A
 * second path reads rows from an Excel sheet and submits each one. initialize registers listeners
 * on the model's market item, the reference data manager and the event service, and close removes
 * them again.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.utils.ImportExcel;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.FuturePriceCell;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpPosition;
import cms.tmx.entity.trade.FutureEntrust;
import cms.tmx.entity.web.settings.FuturePriceMaxDiff;
import cms.tmx.futures.FuturesUtils;
import cms.tmx.futures.models.FutureManualModel;
import cms.tmx.futures.models.FutureMktMakingSettingsModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.trade.views.EntrustConfirmDialog;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import com.elrotro.ficc.aggregation.ExpressionCalculator;
import com.elrotro.ficc.aggregation.FalseRuleResult;
import com.elrotro.ficc.aggregation.RuleResult;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FutureManualPart extends MxPart {
	/**
	 * Holds the form state that the controls are bound to in both directions; isValid, order and
	 * excelOrder read their values back from it.
	 */
	@Inject protected FutureManualModel model;
	
	/**
	 * Sell-side depth; createMarketTable feeds it a view sorted by descending index, so the
	 * highest level sits at the top.
	 */
	@FXML private TableView<HandicapInfo> tableSell;
	@FXML private TableView<HandicapInfo> tableBuy;
    @FXML private TableColumn<String, String> colSellIndex;
    @FXML private TableColumn<String, String> colBuyIndex;
    @FXML private TableColumn<HandicapInfo, String> colSellPrice;
    @FXML private TableColumn<HandicapInfo, String> colBuyPrice;
    @FXML private TableColumn<HandicapInfo, Number> colSellCount;
    @FXML private TableColumn<HandicapInfo, Number> colBuyCount;
	
	@Inject public CtpAccountMap accMng;
	
	@FXML private Spinner<Double> spnBasePrice;
	@FXML private Spinner<Double> spnDiffMax;
	@FXML private Spinner<Double> spnDiffBuy;
	@FXML private Spinner<Double> spnDiffSell;
	@FXML private Label lbName;
	@FXML private TextField txtPriceBuy;
	@FXML private TextField txtPriceSell;
	@FXML private Spinner<Integer> spnQtyBuy;
	@FXML private Spinner<Integer> spnQtySell;
	@FXML private ComboBox<String> cmbAcct;
	@FXML private Button btnForceOrder;
	@FXML private Label lbNowPrice;
	@FXML private Label lbRate;
	@FXML private Label lbUpLimit;
	@FXML private Label lbDownLimit;
	@FXML protected TextField txtCode;
	@FXML private TextField txtPriceCustom;
	
	@Inject private IRefDataMng refMng;
	@FXML private CheckBox chkEnable;
	@Inject protected DialogFactory df;
	@Inject private MxAlert alert;
	@Inject protected MEventService es;
	
	/**
	 * Taken from the model in initialize and never replaced; close removes its listeners through
	 * this same reference.
	 */
	private MarketItem mktItem;
	/**
	 * Suggestions for the code field, filled from getRefList.
	 */
	private SecSuggest spCode = new SecSuggest();
	/**
	 * The six price controllers get their unit and scale reset by resetUnit on each contract
	 * change; the two integer controllers below are left as built.
	 */
	private DoubleSpinnerCtrl ctrlBasePrice = new DoubleSpinnerCtrl(true, 6, 3);
	private DoubleSpinnerCtrl ctrlDiffMax = new DoubleSpinnerCtrl(true, 6, 3);
	private DoubleSpinnerCtrl ctrlDiffBuy = new DoubleSpinnerCtrl(true, 6, 3);
	private DoubleSpinnerCtrl ctrlDiffSell = new DoubleSpinnerCtrl(true, 6, 3);
	private DoubleSpinnerCtrl ctrlPriceBuy = new DoubleSpinnerCtrl(true, 6, 3);
	private DoubleSpinnerCtrl ctrlPriceSell = new DoubleSpinnerCtrl(true, 6, 3);
	private IntSpinnerCtrl ctrlCountBuy = new IntSpinnerCtrl(true, 9, 1);
	private IntSpinnerCtrl ctrlCountSell = new IntSpinnerCtrl(true, 9, 1);
	
	private static final Logger logger = LogManager.getLogger(FutureManualPart.class);
	
	/**
	 * Decimal places used when formatting derived buy and sell prices; starts at 3 and is
	 * overwritten with the contract's scale in onSecurityChange.
	 */
	private int scale = 3;
	@Inject private FutureMktMakingSettingsModel settings;
	
	/**
	 * Re-runs the formula on every market item change, but only while formula mode is checked.
	 */
	private InvalidationListener listenerMktItem = (ob) -> {
    	if(chkEnable.isSelected()) updateBasePrice();
    };
	
	/**
	 * Resets the suggestions when reference data changes; getRefList returns its cache once it is
	 * non-empty, so later refreshes reuse the first list.
	 */
	private InvalidationListener listenerRefMng = (ob) -> {
		spCode.setAllSuggestions(getRefList());
	};
	
	/**
	 * Rebinds the quote labels and price units whenever the market item's contract changes.
	 */
	private InvalidationListener listenerRefItem = (ob) -> onRefChange();
	/**
	 * Lazily filled cache; null and empty are both treated as not loaded yet.
	 */
	private List<RefItem> nationalRefList = null;
	@Inject private ExpressionCalculator exp;
	/**
	 * Runs on the FX thread through runLater. It accepts either a code string or a CtpPosition
	 * under the event key, and writes to the code field only if requesting focus actually gave it
	 * focus.
	 */
	private MEventHandler handler = event -> Platform.runLater(() -> {
		Object obj = event.get("input_ctp_market_making");
		if(obj instanceof String) {
			String txt = (String) obj;
			txtCode.requestFocus();
			if(txtCode.isFocused()) {
				txtCode.setText(txt);
			}
		} else if(obj instanceof CtpPosition) {
			CtpPosition position = (CtpPosition) obj;
			txtCode.requestFocus();
			if(txtCode.isFocused()) {
				txtCode.setText(position.getSecId());
			}
		}
	});

	/**
	 * Extensions accepted by checkExcel, matched case-sensitively with endsWith.
	 */
	private final String XLSX = ".xlsx";
	private final String XLS = ".xls";

	@Inject private FormulaUtils formula;
	private SecConverter secCvt;
	@Inject private MObjFactory of;

	/**
	 * Trimmed copy of the formula field, kept current by a text listener; expressionResult
	 * validates it and updateBasePrice evaluates it.
	 */
	private String priceExpression = "";
	@FXML private ComboBox<MxNode> cmbHedgeType;
	@FXML private ComboBox<MxNode> cmbOcFlag;
	@FXML private RadioButton radioBS;
	@FXML private RadioButton radioBuy;
	@FXML private RadioButton radioSell;
	/**
	 * Makes the three side buttons exclusive. Only two-sided and buy are bound to the model, so
	 * sell-only shows in the model as both flags false.
	 */
	private ToggleGroup group = new ToggleGroup();
	private SecSuggest.StrSuggest suggestFund = SecSuggest.getStrSuggest();
	
	/**
	 * Resolved contract for the code field; null means the code did not resolve, and isValid
	 * rejects that.
	 */
	private RefItem refItem = null;

	/**
	 * mktItem must be read before its listeners are added and before createMarketTable binds
	 * labels and tables to it; the event subscription comes last, once the code field is wired.
	 */
	@FXML protected void initialize() {
		mktItem = model.getMI();
		mktItem.refItemProperty().addListener(listenerRefItem);
		refMng.changedProperty().addListener(listenerRefMng);
		mktItem.changedProperty().addListener(listenerMktItem);
		initControls();
		createMarketTable();
		enterEventHandler();
		disableHandler();
		es.subscribe(MxTopic.INPUT_CTP_MARKET_MAKING, handler);
	}
	
	/**
	 * Undoes the registrations made in initialize; the null check covers the case where initialize
	 * never ran.
	 */
	@PreDestroy private void close() {
		if(mktItem != null) {
			mktItem.refItemProperty().removeListener(listenerRefItem);
			mktItem.changedProperty().removeListener(listenerMktItem);
		}
		refMng.changedProperty().removeListener(listenerRefMng);
		es.unSubscribe(MxTopic.INPUT_CTP_MARKET_MAKING, handler);
	}
	
	/**
	 * Filters the FUT reference items through FuturesUtils. An empty result is not cached, so it
	 * is queried again on the next call.
	 */
	private List<RefItem> getRefList() {
		if(nationalRefList == null || nationalRefList.size() == 0) {
			nationalRefList = FuturesUtils
					.getNationalDebtCode(refMng.getItems(new String[]{"FUT"}));
		}
		return nationalRefList;
	}

	/**
	 * Flow: pick a file (cancel returns silently), parse it, show the confirmation, then submit
	 * each entrust only on OK. A failure building the list is alerted and stops the flow; any
	 * other error, including one from parsing, is caught at the end and alerted.
	 */
	@FXML public void excelOrder() {
		try {
			FileChooser chooser = new FileChooser();
			File file = chooser.showOpenDialog(null);
			if(file == null) return;
			List<FutureEntrust> entrusts = checkExcel(file);
			@SuppressWarnings("unchecked")
			EntrustConfirmDialog<FutureSingleEntrust> obj = 
					of.create(EntrustConfirmDialog.class);
			// The dialog's contract is looked up on CCFX from the first parsed row only, even when
			// later rows hold other codes.
			RefItem ref = refMng.getItem("CCFX", entrusts.get(0).getSecurityId());
			obj.setRefItem(ref);
			try {
				obj.setList(model.getEntrustList(entrusts));
			} catch(MException | Exception e) {
				alert.alert(AlertType.ERROR, e.getMessage());
				logger.error(e.getMessage());
				return;
			}
			MxDialog dialog = df.create(obj, "下单确认");
			if(dialog.launch() == ButtonType.OK) {
				for(FutureEntrust entrust : entrusts) {
					model.submit(entrust);
				}
			}
		} catch(Exception | MException e) {
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}
	
	/**
	 * Drops the header row, skips all-blank rows and maps columns 0 to 4 to code, sell price, buy
	 * price, sell quantity and buy quantity; further columns are ignored. Messages report j + 2
	 * because j is zero-based after the header was removed, so the first data row is reported as
	 * row 2.
	 */
	private List<FutureEntrust> checkExcel(File file) throws Exception, MException {
		if(!file.getPath().endsWith(XLSX) && !file.getPath().endsWith(XLS)) {
			throw new Exception("导入失败，文件格式不正确");
		}
		List<List<String>> list1 = ImportExcel.read(file.getPath());
		if(list1 == null) throw new Exception("导入失败，文件内容错误");
		// A sheet holding only a header becomes empty here and fails on the next check.
		if(list1.size() > 0) list1.remove(0);
		if(list1.size() == 0) throw new Exception("导入失败，文件内容为空");
		List<FutureEntrust> list = new ArrayList<>();
		for(int j = 0; j < list1.size(); j++) {
			FutureEntrust future = new FutureEntrust();
			// Counts blank or null cells; the row is skipped only when every cell is blank.
			int nullRow = 0;
			for(String str : list1.get(j)) {
				if(str == null || "".equals(str.trim())) {
					nullRow++;
				}
			}
			if(nullRow == list1.get(j).size()) {
				continue;
			}
			for(int i = 0; i < list1.get(j).size(); i++) {
				String value = list1.get(j).get(i);
				// The field is chosen by column position, so a row shorter than five cells leaves
				// the missing fields at their FutureEntrust defaults.
				switch (i) {
					case 0 :
						if("".equals(value.trim())) {
							throw new Exception("导入失败，第" + (j + 2) + "行合约代码为空");
						}
						future.setSecurityId(value);
						break;
					case 1 :
						// Only an exactly empty cell defaults to 0; whitespace-only text fails
						// BigDecimal parsing and raises the row's price error.
						if("".equals(value)) value = "0";
						BigDecimal b1;
						try {
							b1 = new BigDecimal(value);
						} catch(Exception e) {
							logger.error("import failed", e);
							throw new Exception("导入失败 ，第" + (j + 2) + "行"
									+ future.getSecurityId() + " 卖价错误");
						}
						future.setPriceSell(b1.doubleValue());
						break;
					case 2 :
						if("".equals(value)) value = "0";
						BigDecimal b2;
						try {
							b2 = new BigDecimal(value);
						} catch(Exception e) {
							logger.error("import failed", e);
							throw new Exception("导入失败 ，第" + (j + 2) + "行"
									+ future.getSecurityId() + " 买价错误");
						}
						future.setPriceBuy(b2.doubleValue());
						break;
					case 3 :
						if("".equals(value)) value = "0";
						BigDecimal b3;
						try {
							b3 = new BigDecimal(value);
						} catch(Exception e) {
							logger.error("import failed", e);
							throw new Exception("导入失败 ，第" + (j + 2) + "行"
									+ future.getSecurityId() + " 卖量错误");
						}
						// intValue truncates, so 39.9 becomes 39 and passes, while 40 is rejected;
						// the same cap applies to buy quantity below.
						if(b3.intValue() > 39) {
							String error = "导入失败 ，第" + (j + 2) + "行"
									+ future.getSecurityId() + " 卖量超过39";
							throw new Exception(error);
						}
						future.setCountSell(b3.intValue());
						break;
					case 4 :
						if("".equals(value)) value = "0";
						BigDecimal b4;
						try {
							b4 = new BigDecimal(value);
						} catch(Exception e) {
							logger.error("import failed", e);
							throw new Exception("导入失败 ，第" + (j + 2) + "行"
									+ future.getSecurityId() + " 买量错误");
						}
						if(b4.intValue() > 39) {
							String error = "导入失败 ，第" + (j + 2) + "行"
									+ future.getSecurityId() + " 买量超过39";
							throw new Exception(error);
						}
						future.setCountBuy(b4.intValue());
						break;
					default :
						break;
				}
			}
			list.add(future);
		}
		return list;
	}

	/**
	 * Validates the form, shows the model's entrust list with the current contract, and on OK
	 * submits both sides when two-sided is selected, otherwise a single side.
	 */
	@FXML
	private void order() {
		if(!isValid()) {
			return;
		}
		
		@SuppressWarnings("unchecked")
		EntrustConfirmDialog<FutureSingleEntrust> obj = 
				of.create(EntrustConfirmDialog.class);
		obj.setRefItem(mktItem.getRefItem());
		try {
			obj.setList(model.getEntrustList());
		} catch(MException | Exception e1) {
			alert.alert(AlertType.ERROR, e1.getMessage());
			logger.error(e1.getMessage());
			return;
		}
		MxDialog dialog = df.create(obj, "下单确认");
		if(dialog.launch() == ButtonType.OK) {
			try {
				if(model.isBs()) {
					model.submit();
				} else {
					model.submitSingle();
				}
			} catch(MException | Exception e) {
				logger.error(e.getMessage());
				alert.alert(AlertType.ERROR, e.getMessage());
			}
		}
	}
	
	/**
	 * Scans the fund account's security accounts and returns the first whose hedge flag, as a
	 * string, and raw exchange code both match; returns null when none matches.
	 */
	public SecAccount getExtSecAcc(String fundAcct, String hedgeFlag, String market) throws MException {
		SecAccount secAcct = null;
		CtpFundAccount fund = accMng.getFundAcc(fundAcct);
		List<SecAccount> listSec = accMng.getAccountMap().get(fund);
		for(SecAccount sec : listSec) {
			CtpSecAccount acc = (CtpSecAccount) sec;
			if(hedgeFlag.equals(String.valueOf(acc.getHedgeFlag()))
					&& acc.getExchange().getRaw().equals(market)) {
				secAcct = acc;
				break;
			}
		}
		return secAcct;
	}

	/**
	 * Checks run in order and the first failure alerts and returns false. Example of the spread
	 * rule in two-sided mode: buy spread 0.02 plus sell spread 0.03 is 0.05, which exceeds a
	 * maximum of 0.04, so the order is refused.
	 */
	private boolean isValid() {
		if(model.getFundAcct().isEmpty()) {
			alert.alert(AlertType.ERROR, "请选择资金账号");
			return false;
		}
		if(txtCode.getText().isEmpty()) {
			alert.alert(AlertType.ERROR, "请输入证券代码");
			return false;
		}
		if(refItem == null) {
			alert.alert(AlertType.ERROR, "输入的证券代码无效");
			return false;
		}
		
		// Parses the editor text directly. getPriceMaxDiff yields 0.0 when no enabled setting
		// exists, and that value blocks ordering here.
		if(Double.valueOf(spnDiffMax.getEditor().getText()).doubleValue() == 0.0) {
			alert.alert(AlertType.ERROR, "请在 '用户设置 - 期货' 中设置最大价差");
			return false;
		}

		if(!model.accMng.getFundAccList().contains(model.getFundAcct())) {
			alert.alert(AlertType.ERROR, "资金账号错误");
			return false;
		}

		// Formula mode needs a non-empty expression that also passes validation.
		if(chkEnable.isSelected() && priceExpression.isEmpty()) {
			alert.alert(AlertType.ERROR, "请输入基准公式");
			return false;
		}
		
		if(chkEnable.isSelected()) {
			String result = expressionResult();
			if(!result.isEmpty()) {
				alert.alert(AlertType.ERROR, result);
				return false;
			}
		}
		
		if(radioBS.isSelected()) {
			if(model.getDiffBuy() + model.getDiffSell() > model.getDiffMax()) {
				alert.alert(AlertType.ERROR, "买价点差与卖价点差之和不能大于最大价差");
				return false;
			}
		}
		
		if(model.getDiffBuy() == 0 && model.getDiffSell() == 0 && model.isBs()) {
			alert.alert(AlertType.ERROR, "买价点差与卖价点差不可同时为0");
			return false;
		}
		
		// Buy quantity is required for two-sided or buy; sell quantity is required whenever
		// buy-only is not selected, which covers two-sided and sell.
		if(model.getCountBuy() == 0 && (model.isBs() || model.isBuy())) {
			alert.alert(AlertType.ERROR, "买入数量应大于0");
			return false;
		}
		
		if(model.getCountSell() == 0 && !model.isBuy()) {
			alert.alert(AlertType.ERROR, "卖出数量应大于0");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns early when the contract was cleared; otherwise binds the quote labels to the
	 * contract's scale and refreshes the spinners' unit and scale.
	 */
	private void onRefChange() {
		if(mktItem.getRefItem() == null) return;
		TradeBindings.ctpPriceBinding(lbNowPrice.textProperty(), 
				mktItem.nowPriceProperty(), 
				mktItem.getRefItem().scaleProperty());
		TradeBindings.ctpPriceBinding(lbUpLimit.textProperty(), 
				mktItem.upLimitPriceProperty(), 
				mktItem.getRefItem().scaleProperty());
		TradeBindings.ctpPriceBinding(lbDownLimit.textProperty(), 
				mktItem.downLimitPriceProperty(), 
				mktItem.getRefItem().scaleProperty());
		
		this.resetUnit(ctrlBasePrice, ctrlDiffBuy, ctrlDiffMax, 
				ctrlDiffSell, ctrlPriceBuy, ctrlPriceSell);
	}
	
	/**
	 * A zero price unit is replaced by 0.001 on the contract object itself before it is pushed
	 * into every controller along with the current scale.
	 */
	private void resetUnit(DoubleSpinnerCtrl... ctrls) {
		if(mktItem.getRefItem().getPriceUnit() == 0) {
			mktItem.getRefItem().setPriceUnit(0.001);
		}
		if(scale == 0) {
			mktItem.getRefItem().setScale(3);
		}
		for(DoubleSpinnerCtrl ctrl : ctrls) {
			ctrl.getVF().setUnit(mktItem.getRefItem().getPriceUnit());
			ctrl.setScale(scale);
		}
	}
	
	/**
	 * Wires every input to the model. The account list may not be loaded yet, so filling the combo
	 * can be deferred to the account manager's change event.
	 */
	private void initControls() {
		cmbAcct.valueProperty().bindBidirectional(model.fundAcctProperty());
		if(model.accMng.getFundAccList().size() == 0) {
			logger.debug("资金账号为空，触发监听...");
			// Fills the combo and suggestions once accounts arrive, then selects the first entry
			// on the FX thread.
			model.accMng.changedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				logger.debug("资金账号change已触发" + model.accMng.getFundAccList().size());
				cmbAcct.getItems().addAll(model.accMng.getFundAccList());
				suggestFund.addPossibleSuggestions(model.accMng.getFundAccList());
				Platform.runLater(() -> cmbAcct.getSelectionModel().select(0));
			});
		} else {
			logger.debug("FutureManualPart 资金账号不为空，");
			cmbAcct.getItems().addAll(model.accMng.getFundAccList());
			suggestFund.addPossibleSuggestions(model.accMng.getFundAccList());
		}
		Search.bindAutoCompletion(cmbAcct.getEditor(), suggestFund);
		cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));
		cmbAcct.getSelectionModel().select(0);
		// Typing in the editor selects the matching account and closes the popup.
		cmbAcct.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			cmbAcct.getSelectionModel().select(now);
			cmbAcct.hide();
		});

		secCvt = of.create(SecConverter.class);
		spCode.addPossibleSuggestions(getRefList());
    	// Each change reported by auto-completion re-reads the resolved contract in
    	// onSecurityChange.
    	Search.bindAutoCompletion(txtCode, spCode, secCvt)
    		.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> onSecurityChange());
    	
    	txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
    	txtCode.textProperty().bindBidirectional(model.securityProperty());
    	
    	radioBS.setToggleGroup(group);
    	radioBuy.setToggleGroup(group);
    	radioSell.setToggleGroup(group);

    	// Two-sided mode removes entry 67 from the open/close list; the other modes show the full
    	// list. The listener is added before the binding below, so a value that binding pushes in
    	// also runs it.
    	radioBS.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
    		MxNode node = of.create(MxNode.class).load("position_effect", "70");
    		if(now) {
    			node.removeNode("67");
    		}
			cmbOcFlag.setItems(node.getNodes());
			cmbOcFlag.setValue(node);
    	});
    	radioBS.selectedProperty().bindBidirectional(model.bsProperty());
    	radioBuy.selectedProperty().bindBidirectional(model.buyProperty());
    	MxBindings.bindSD(txtPriceBuy.textProperty(), model.priceBuyProperty());
    	MxBindings.bindSD(txtPriceSell.textProperty(), model.priceSellProperty());

    	ctrlCountBuy.ctrl(spnQtyBuy);
    	MxBindings.bindSI(spnQtyBuy.getEditor().textProperty(), model.countBuyProperty());
    	spnQtyBuy.getEditor().setOnMouseClicked(event -> spnQtyBuy.getEditor().selectAll());
    	
    	ctrlCountSell.ctrl(spnQtySell);
    	MxBindings.bindSI(spnQtySell.getEditor().textProperty(), model.countSellProperty());
    	spnQtySell.getEditor().setOnMouseClicked(event -> spnQtySell.getEditor().selectAll());
    	
    	MxNode node = of.create(MxNode.class).load("sh_flag", "1");
    	cmbHedgeType.setItems(node.getNodes());
    	cmbHedgeType.setValue(node);
    	cmbHedgeType.valueProperty().bindBidirectional(model.hedgeTypeProperty());
    	
    	// The initial list drops the same entry as the two-sided branch above.
    	node = of.create(MxNode.class).load("position_effect", "70");
    	node.removeNode("67");
		cmbOcFlag.setItems(node.getNodes());
		cmbOcFlag.setValue(node);
    	cmbOcFlag.valueProperty().bindBidirectional(model.ocFlagProperty());

    	txtPriceCustom.setTextFormatter(new MxFormatter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$", 300));
    	txtPriceCustom.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> priceExpression = txtPriceCustom.getText().trim());
    	// On focus loss, an empty or invalid formula clears the base price; otherwise it is
    	// evaluated. updateBasePrice does nothing while this field has focus, which is why
    	// evaluation happens here.
    	txtPriceCustom.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
    		if(!now) {
    			if(txtPriceCustom.getText().isEmpty()) {
    				spnBasePrice.getEditor().setText("");
    				return;
    			}
    			String result = expressionResult();
    			if(!result.isEmpty()) {
    				spnBasePrice.getEditor().setText("");
    				return;
    			}
    			updateBasePrice();
    		}
    	});
    	// The formula field is editable only in formula mode.
    	txtPriceCustom.disableProperty().bind(chkEnable.selectedProperty().not());
    	
    	tableSell.getSelectionModel().selectedItemProperty()
    	.addListener((ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));
    	tableBuy.getSelectionModel().selectedItemProperty()
    	.addListener((ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));

    	// Clicking a quote label uses that price as the base; setPrice ignores non-positive prices
    	// and formula mode.
    	lbNowPrice.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
    	lbUpLimit.setOnMouseClicked(event -> setPrice(mktItem.getUpLimitPrice()));
    	lbDownLimit.setOnMouseClicked(event -> setPrice(mktItem.getDownLimitPrice()));
    	
    	ctrlBasePrice.ctrl(spnBasePrice);
    	// Derives buy = base − buy spread and sell = base + sell spread at the contract scale,
    	// only once a contract is known. Example: base 100.000, spreads 0.005 and 0.010 give
    	// 99.995 and 100.010. Clearing the base clears both prices.
    	spnBasePrice.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
    		if(!now.isEmpty() && mktItem.getRefItem() != null) {
    			double d = Double.valueOf(now) - model.getDiffBuy();
    			txtPriceBuy.setText(StringUtils.toStr(d, scale));
    			d = Double.valueOf(now) + model.getDiffSell();
    			txtPriceSell.setText(StringUtils.toStr(d, scale));
    		}
    		if(now.isEmpty()) {
    			txtPriceBuy.setText("");
    			txtPriceSell.setText("");
    		}
    	});
    	// In formula mode the base price spinner is read-only and disabled, so only
    	// updateBasePrice sets it.
    	spnBasePrice.editableProperty().bind(chkEnable.selectedProperty().not());
    	spnBasePrice.disableProperty().bind(chkEnable.selectedProperty());
    	MxBindings.bindSD(spnBasePrice.getEditor().textProperty(), model.basePriceProperty());
    	
    	ctrlDiffMax.ctrl(spnDiffMax);
    	MxBindings.bindSD(spnDiffMax.getEditor().textProperty(), model.diffMaxProperty());
    	ctrlDiffBuy.ctrl(spnDiffBuy);
    	MxBindings.bindSD(spnDiffBuy.getEditor().textProperty(), model.diffBuyProperty());
    	// Recomputes the buy price from the model's base when the buy spread changes. It skips
    	// equal values and skips while the user is typing in the buy price field. Commas are
    	// stripped so formatted text parses as a number.
    	spnDiffBuy.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
    		Double d = model.getBasePrice() - getDouble(now);
    		double priceBuy = getDouble(txtPriceBuy.getText().replaceAll(",", ""));
    		if(d.doubleValue() != priceBuy && !txtPriceBuy.isFocused()) {
        		txtPriceBuy.setText(StringUtils.toStr(d, scale));
    		}
    	});
    	ctrlDiffSell.ctrl(spnDiffSell);
    	MxBindings.bindSD(spnDiffSell.getEditor().textProperty(), model.diffSellProperty());
    	// Mirror of the buy-spread rule: sell price = base + sell spread, not overwritten while
    	// the sell price field has focus.
    	spnDiffSell.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
    		double d = model.getBasePrice() + getDouble(now);
    		double priceSell = getDouble(txtPriceSell.getText().replaceAll(",", ""));
    		if(d != priceSell && !txtPriceSell.isFocused()) {
        		txtPriceSell.setText(StringUtils.toStr(d, scale));
    		}
    	});
	}
	
	/**
	 * A clicked depth row sets the base price, then the selection is cleared later so the same row
	 * can be clicked again.
	 */
	private void onItemSelected(HandicapInfo now) {
		if(now != null) {
			setPrice(now.getPrice());
			Platform.runLater(() -> clearSelection());
		}
	}
	
	private void setPrice(double price) {
		if(price > 0 && !chkEnable.isSelected()) {
			model.setBasePrice(price);
		}
	}
	
	private void clearSelection() {
		tableSell.getSelectionModel().clearSelection();
		tableBuy.getSelectionModel().clearSelection();
	}
	
	/**
	 * Skipped while the formula is empty, being edited or invalid. A negative result clears the
	 * base price; otherwise the result is rounded to the contract's price unit when one is known
	 * and always written with three decimals.
	 */
	private void updateBasePrice() {
		if(txtPriceCustom.getText().isEmpty() || txtPriceCustom.isFocused()) {
			return;
		}
		
		String result = expressionResult();
		if(!result.isEmpty()) {
			return;
		}
		
		double price = formula.getPriceByFormula(priceExpression);
		if(price < 0) {
			spnBasePrice.getEditor().clear();
		} else if(model.getMI().getRefItem() == null) {
			spnBasePrice.getEditor().setText(String.format("%.3f", price));
		} else {
			spnBasePrice.getEditor().setText(String.format("%.3f", FormulaUtils.round(price, model.getMI().getRefItem().getPriceUnit())));
		}
	}
	
	/**
	 * Returns an empty string for a valid expression, otherwise a message with the validator's
	 * error text; callers treat non-empty as failure.
	 */
	private String expressionResult() {
    	RuleResult result = exp.validateExpression(priceExpression);
    	if(!result.getResult()) {
    		FalseRuleResult falseResult = (FalseRuleResult) result;
    		return new StringBuilder().append("基准公式不合法")
    				.append("(").append(falseResult.getCode().getErrorMessage())
    				.append(")").toString();
    	}
    	return "";
	}
	
	/**
	 * Empty text counts as 0 so spread listeners can compute while a field is cleared.
	 */
	private double getDouble(String txt) {
		return txt.isEmpty() ? 0.00 : StringUtils.parseDouble(txt);
	}
	
	/**
	 * Binds quote label visibility, colours and the percent change to the market item, and feeds
	 * both depth tables from its lists.
	 */
	private void createMarketTable() {
		MxBindings.bindVisible(lbNowPrice, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbRate, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbUpLimit, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbDownLimit, mktItem.clearProperty().not());
		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
		mktItem.pctProperty().addListener(ob -> {
			CssUtils.checkPrice(lbNowPrice, mktItem.getPreSettlementPrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});
		
        // Buy labels count down from the top: row index 0 gets level one. Sell labels count from
        // the bottom: with five rows the top row (index 0) is 5 − 0 = five and the bottom is one.
        colBuyIndex.setCellValueFactory(p -> new ReadOnlyStringWrapper(
        		new StringBuilder().append("买").append(StringUtils.numToChinese(tableBuy.getItems().indexOf(p.getValue()) + 1)).toString()));
        colSellIndex.setCellValueFactory(p -> new ReadOnlyStringWrapper(
        		new StringBuilder().append("卖").append(StringUtils.numToChinese(tableSell.getItems().size() - tableSell.getItems().indexOf(p.getValue())))
        		.toString()));
        colSellPrice.setCellFactory(data -> new FuturePriceCell(mktItem));
        colSellCount.setCellFactory(data -> new HandicapCountCell(mktItem));
        colSellCount.setCellValueFactory(data -> data.getValue().countProperty());
        colSellPrice.setCellValueFactory(data -> data.getValue().priceStrProperty());

        colBuyPrice.setCellFactory(data -> new FuturePriceCell(mktItem));
        colBuyCount.setCellFactory(data -> new HandicapCountCell(mktItem));
        colBuyCount.setCellValueFactory(data -> data.getValue().countProperty());
        colBuyPrice.setCellValueFactory(data -> data.getValue().priceStrProperty());

        tableBuy.setItems(mktItem.getListBuyHandicap());
        // Sorted view with higher index first, so the sell levels read downward toward the best
        // ask.
        tableSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> 
        		(h1.getIndex() > h2.getIndex() ? -1 : 1)));
        tableBuy.setPlaceholder(new Label());
        tableSell.setPlaceholder(new Label());
        // Selection is cleared on a later pulse, after the selection listener from initControls
        // has read the row.
        tableBuy.getSelectionModel().selectedItemProperty().addListener(
        		(ChangeListener<HandicapInfo>) (ob, old, now) -> Platform.runLater(() -> tableBuy.getSelectionModel().clearSelection()));
        tableSell.getSelectionModel().selectedItemProperty().addListener(
        		(ChangeListener<HandicapInfo>) (ob, old, now) -> Platform.runLater(() -> tableSell.getSelectionModel().clearSelection()));
        
	}
	
	/**
	 * Takes the resolved contract from the code field's user data. Setting it on the market item
	 * fires onRefChange through the listener, and then the model is told the security changed. For
	 * a resolved code it normalises the text, moves the caret to the end and, for CTP contracts,
	 * fills the maximum spread.
	 */
	protected void onSecurityChange() {
		Object obj = txtCode.getUserData();
		if(obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		} else refItem = null;
		if(refItem != null) scale = refItem.getScale();
		model.getMI().setRefItem(refItem);
		model.onSecChange();
		if(refItem != null) {
			txtCode.setText(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
			scale = refItem.getScale();
			if(refItem instanceof CtpRefItem) {
				CtpRefItem ref = (CtpRefItem) refItem;
				spnDiffMax.getEditor().setText(String.valueOf(this.getPriceMaxDiff(ref)));
			}
		}
	}
	
	/**
	 * Builds a map by type on each call, where a later entry replaces an earlier one of the same
	 * type. It uses the product's setting unless that is missing or its enable value is 3, then
	 * falls back to DEFAULT under the same test, and returns 0.0 if neither applies. A
	 * main-contract value of 1 picks the dominant figure.
	 */
	private double getPriceMaxDiff(CtpRefItem ref) {
		if(ref == null) return Double.MAX_VALUE;
		int mainContract = ref.getMainContract();
		Map<String, FuturePriceMaxDiff> map = new HashMap<>();
		for(FuturePriceMaxDiff future : settings.getMaxDifPriceSettingList()) {
			map.put(future.getType(), future);
		}
		FuturePriceMaxDiff future = map.get(ref.getProductId());
		if(future == null || future.getEnable() == 3) {
			future = map.get("DEFAULT");
		}
		if(future == null || future.getEnable() == 3) return 0.0;
		return mainContract == 1 ? future.getDominantContract() : future.getNonPrimeContract();
	}
	
	/**
	 * Sell-only disables the buy spread, buy price and buy quantity; buy-only disables the sell
	 * counterparts; two-sided leaves all enabled.
	 */
	private void disableHandler() {
		spnDiffBuy.disableProperty().bind(radioSell.selectedProperty());;
		txtPriceBuy.disableProperty().bind(radioSell.selectedProperty());
		spnQtyBuy.disableProperty().bind(radioSell.selectedProperty());
		
		spnDiffSell.disableProperty().bind(radioBuy.selectedProperty());;
		txtPriceSell.disableProperty().bind(radioBuy.selectedProperty());
		spnQtySell.disableProperty().bind(radioBuy.selectedProperty());
	}
	
	/**
	 * Enter moves focus along the form, skipping disabled fields, and the last quantity field
	 * places the order. Example in sell-only mode: max spread, sell spread, sell price, sell
	 * quantity, then order.
	 */
	private void enterEventHandler() {
		cmbAcct.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) txtCode.requestFocus();
		});
		txtCode.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) txtPriceCustom.requestFocus();
		});
		txtPriceCustom.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) spnBasePrice.requestFocus();
		});
		spnBasePrice.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) spnDiffMax.requestFocus();
		});
		spnDiffMax.getEditor().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) {
				if(spnDiffBuy.isDisabled()) spnDiffSell.requestFocus();
				else spnDiffBuy.requestFocus();
			}
		});
		spnDiffBuy.getEditor().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) {
				if(spnDiffSell.isDisabled()) txtPriceBuy.requestFocus();
				else spnDiffSell.requestFocus();
			}
		});
		spnDiffSell.getEditor().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) {
				if(txtPriceBuy.isDisabled()) txtPriceSell.requestFocus();
				else txtPriceBuy.requestFocus();
			}
		});
		txtPriceBuy.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) {
				if(txtPriceSell.isDisabled()) spnQtyBuy.requestFocus();
				else txtPriceSell.requestFocus();
			}
		});
		txtPriceSell.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) {
				if(spnQtyBuy.isDisabled()) spnQtySell.requestFocus();
				else spnQtyBuy.requestFocus();
			}
		});
		spnQtyBuy.getEditor().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) {
				// In buy-only mode the sell quantity is disabled, so Enter here places the order
				// directly.
				if(spnQtySell.isDisabled()) order();
				else spnQtySell.requestFocus();
			}
		});
		spnQtySell.getEditor().addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if(event.getCode() == KeyCode.ENTER) order();
		});
	}

}
