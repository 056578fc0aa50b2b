/*
 * Builds a dialog for creating or editing a futures market-making strategy, then turns the user's
 * input back into a FutureStrategy. initialize wires the formatters, autocompletion, combos and
 * validators, and the type combo drives typeChanged, which rearranges the form for each strategy
 * type. fillDialog copies an existing strategy (stg) into the controls, and getStrategy reads the
 * controls into a new FutureStrategy. Shared state includes refItem, the reference data of the
 * market-making contract, and maxDiff, the quote-spread cap derived from settings. initialize uses
 * stg's flags and type only if stg is already set when it runs, and fillDialog reads cmbType, so
 * fillDialog needs a selected type.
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
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.FutureStrategy;
import cms.tmx.entity.web.settings.FuturePriceMaxDiff;
import cms.tmx.futures.FuturesUtils;
import cms.tmx.futures.models.FutureMarketMakingModel;
import cms.tmx.futures.models.FutureMktMakingSettingsModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import com.elrotro.ficc.aggregation.ExpressionCalculator;
import com.elrotro.ficc.aggregation.FalseRuleResult;
import com.elrotro.ficc.aggregation.RuleResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FXML controller for the strategy form, loaded through DialogObj from the FXML file named after
 * this class.
 */
public class FutureStrategyDialog extends DialogObj {
  private Logger logger = LogManager.getLogger(FutureStrategyDialog.class);

  /**
   * Written into lbName or lbContract when a typed code does not resolve to a named ref item; the
   * code validator compares lbName with it to raise an error.
   */
  protected static final String INVALID_CODE = "无效代码";

  /**
   * vboxUp and vboxDown each hold a single grid that typeChanged swaps between the Define and
   * UnDefine variants; vboxSplit holds gridSplit or nothing.
   */
  @FXML protected VBox vboxAll;
  @FXML protected VBox vboxUp;
  @FXML protected VBox vboxSplit;
  @FXML protected VBox vboxDown;
  @FXML protected GridPane gridUpDefine;
  @FXML protected GridPane gridUpUnDefine;
  @FXML protected GridPane gridSplit;
  @FXML protected GridPane gridDownDefine;
  @FXML protected GridPane gridDownUnDefine;
  @FXML protected GridPane gridBottom;
  @FXML protected GridPane gridHedgeContract;
  @FXML protected ComboBox<String> cmbAcct;

  /**
   * Market-making contract code; its autocompletion listener sets refItem, lbName and maxDiff.
   */
  @FXML protected TextField txtCode;
  @FXML protected Label lbName;
  @FXML protected Label lbContract;
  @FXML protected ComboBox<MxNode> cmbShFlag;
  @FXML protected ComboBox<MxNode> cmbOcFlag;
  @FXML protected ComboBox<MxNode> cmbType;
  @FXML protected TextField txtName;

  /**
   * Base contract of the composed reference formula "[code].PRICETYPE+spread" used by every type
   * other than "6" and "9".
   */
  @FXML protected TextField txtBaseCode;
  @FXML protected Label lbBaseCodeErr;


  /**
   * Free-form reference price formula, read and validated only for types "6" and "9".
   */
  @FXML protected TextField txtPriceCustom;
  /**
   * Signed offset that addPositive appends after the base price type in the composed formula.
   */
  @FXML private Spinner<Double> spnBaseSpread;
  @FXML private Label lbBaseSpread;
  @FXML private Label lbSpreadSum;
  @FXML private Label lbPriceBuyType;
  @FXML private Label lbPriceSellType;
  @FXML private Spinner<Double> spnPriceSlip;
  /**
   * Shows buy diff plus sell diff to three decimals; the spread-sum validator writes it, and its
   * prompt text shows the cap from maxDiff.
   */
  @FXML private Spinner<Double> spnSpreadSum;
  /**
   * Price type for the base contract; its item list never includes LFP.
   */
  @FXML protected ComboBox<MxNode> cmbPriceType;
  @FXML private Spinner<Double> spnDiffBuy;
  @FXML private Spinner<Double> spnDiffSell;
  @FXML private Spinner<Integer> spnQtyBuy;
  @FXML private Spinner<Integer> spnQtySell;
  @FXML private Spinner<Integer> spnTotalQty;
  @FXML private Spinner<Integer> spnDealLimit;
  /**
   * Only visible for type "9". They share the ToggleGroup below, so exactly one side is selected.
   */
  @FXML private RadioButton radioBuy;
  @FXML private RadioButton radioSell;
  protected ToggleGroup group = new ToggleGroup();
  @FXML protected TextField txtHedgeContract;
  @FXML protected CheckBox checkSplit;
  @FXML protected CheckBox checkHedge;
  @FXML protected TextField txtHedgePriceCustomSell;
  @FXML protected TextField txtHedgePriceCustomBuy;
  @FXML protected ComboBox<MxNode> cmbPriceBuyType;
  @FXML protected ComboBox<MxNode> cmbPriceSellType;
  /**
   * Visible only for type "11", where it feeds both derived hedge spreads.
   */
  @FXML protected Spinner<Double> spnHedgeSlip;
  @FXML protected Spinner<Double> spnSpreadBuy;
  @FXML protected Spinner<Double> spnSpreadSell;
  /**
   * Hedge ratio counts, checked only while checkHedge is on; type "11" forces both to 1.
   */
  @FXML protected TextField txtMarketMaking;
  @FXML protected TextField txtHedge;
  @FXML protected TextField txtTimeoutFill;
  @FXML protected Spinner<Double> spnStoplossFill;

  @FXML private Label lbAcctErr;
  @FXML private Label lbPriceCustomErr;
  @FXML private Label lbHedgePriceCustomSellErr;
  @FXML private Label lbHedgePriceCustomBuyErr;
  @FXML protected Label lbCodeErr;
  @FXML private Label lbNameErr;
  @FXML private Label lbPriceSlipErr;
  @FXML private Label lbDealLimitErr;
  @FXML private Label lbDiffBuyErr;
  @FXML private Label lbDiffSellErr;
  @FXML private Label lbSpreadSumErr;
  @FXML private Label lbQtyBuyErr;
  @FXML private Label lbQtySellErr;
  @FXML private Label lbTotalQtyErr;
  @FXML private Label lbMarketMakingErr;
  @FXML private Label lbHedgeErr;
  @FXML private Label lbStarLong;
  @FXML private Label lbStarShort;
  @FXML private Label lbStarPercent;
  /**
   * Mirrors the spread prompt. The spread-sum validator depends on its text, so each update reruns
   * that check against the new maxDiff.
   */
  @FXML private Label lbMaxDiff;

  @FXML private Label lbStarDiffSell;
  @FXML private Label lbStarQtySell;
  @FXML private Label lbStarDiffBuy;
  @FXML private Label lbStarQtyBuy;
  @FXML private Label lbStarPriceBuyType;
  @FXML private Label lbStarPriceSellType;
  @FXML private Label lbStarTotalQty;

  /**
   * Injected services: reference data, object factory, account model, alerts and max-diff
   * settings.
   */
  @Inject protected IRefDataMng refMng;
  @Inject private MObjFactory of;
  @Inject protected FutureMarketMakingModel model;
  @Inject protected MxAlert alert;
  @Inject private FutureMktMakingSettingsModel settings;

  /**
   * Upper bound for each quote diff and for their sum. Double.MAX_VALUE means no cap was found,
   * and the prompt then says there is no limit.
   */
  public double maxDiff = Double.MAX_VALUE;

  /**
   * One controller per spinner. resetUnit later replaces the step and scale of the price
   * controllers with the contract's price unit and scale.
   */
  private DoubleSpinnerCtrl ctrlThreshold = new DoubleSpinnerCtrl(true, 6, 3);
  private DoubleSpinnerCtrl ctrlStoploss = new DoubleSpinnerCtrl(true, 6, 3);
  private DoubleSpinnerCtrl ctrlBaseSpread = new DoubleSpinnerCtrl(false, 6, 3);
  private DoubleSpinnerCtrl ctrlSpreadBuy = new DoubleSpinnerCtrl(false, 6, 3);
  private DoubleSpinnerCtrl ctrlSpreadSell = new DoubleSpinnerCtrl(false, 6, 3);
  private DoubleSpinnerCtrl ctrlDiffBuy = new DoubleSpinnerCtrl(true, 6, 3);
  private DoubleSpinnerCtrl ctrlDiffSell = new DoubleSpinnerCtrl(true, 6, 3);
  private DoubleSpinnerCtrl ctrlHedgeSlip = new DoubleSpinnerCtrl(true, 6, 3);
  private IntSpinnerCtrl ctrlCountBuy = new IntSpinnerCtrl(true, 9, 1);
  private IntSpinnerCtrl ctrlCountSell = new IntSpinnerCtrl(true, 9, 1);
  private IntSpinnerCtrl ctrlDealLimit = new IntSpinnerCtrl(true, 9, 1);
  private IntSpinnerCtrl ctrlTotalCount = new IntSpinnerCtrl(true, 9, 1);
  /**
   * Suggestion source shared by the code, base-code and hedge-contract fields, filled from
   * getRefList.
   */
  private SecSuggest spCode = new SecSuggest();
  /**
   * Ref data of the market-making contract, set by fillDialog or by txtCode's autocompletion. The
   * hedge-formula validators, resetUnit and getStrategy all read it.
   */
  protected RefItem refItem;
  private RefItem refItemHedge = null;
  /**
   * Names the name validator rejects as duplicates; this class never fills it.
   */
  public List<String> nameList = new ArrayList<>();
  /**
   * Lazily cached by getRefList and reused on every later call.
   */
  private List<RefItem> nationalRefList = null;
  private SecSuggest.StrSuggest suggestFund = SecSuggest.getStrSuggest();
  /**
   * Built in initialize, but bound to the hedge spread editors only while type "11" is selected.
   */
  private StringBinding stringBindingBuySpread = null;
  private StringBinding stringBindingSellSpread = null;

  /**
   * Strategy being edited; null when creating a new one.
   */
  protected FutureStrategy stg;

  /**
   * Validates price formula strings. A failed result carries the error message shown under the
   * field.
   */
  @Inject
  private ExpressionCalculator exp;


  /**
   * Passes the FXML resource name "FutureStrategyDialog.fxml" to DialogObj.
   */
  public FutureStrategyDialog() {
    super(FutureStrategyDialog.class.getSimpleName() + ".fxml");
  }

  /**
   * Parses a stored formula back into a price-type combo and a spread spinner. For
   * "[A1].LAST+0.5", begin is the dot after ']' and end is the '+', so the spinner gets "0.5" and
   * the type is "LAST". For "[A1].BID-0.5", no '+' is found, so the '-' is used and the spinner
   * gets "-0.5".
   */
  private void setPriceSpreadByFormula(String formula, ComboBox<MxNode> price, Spinner<Double> spread) {
    int begin = formula.indexOf('.');
    int end = formula.indexOf('+');
    boolean negative = false;
    // When there is no '+', the code falls back to '-' and marks the spread negative, so the sign
    // stripped by substring is put back below.
    if (end < 0) {
      end = formula.indexOf('-');
      negative = true;
    }
    // For type "11", the two hedge spread editors are bound by typeChanged, and JavaFX rejects
    // setting a bound property, so they are skipped here.
    if (end > 0 && !(cmbType.getSelectionModel().getSelectedItem().getRaw().equals("11") &&
        (spread == spnSpreadBuy || spread == spnSpreadSell))) {
      spread.getEditor().setText(formula.substring(end + 1).trim());
      if (negative) {
        spread.getEditor().setText("-".concat(formula.substring(end + 1).trim()));
      }
    }
    // Without a '+' or '-', everything after the dot is the price type. An empty result falls back
    // to LAST.
    String raw = "LAST";
    // Any formula that contains LFP, or its expanded name LAST_FILL_PRICE, selects the LFP price
    // type, whatever follows the dot.
    if (formula.contains("LFP") || formula.contains("LAST_FILL_PRICE")) {
      raw = "LFP";
    }
    else {
      if (end > 0) {
        raw = formula.substring(begin + 1, end).trim();
      }
      else {
        raw = formula.substring(begin + 1).trim();
      }
    }
    if (raw.isEmpty()) {
      raw = "LAST";
    }
    // Loads the price-type dictionary with raw as the selected entry, then uses its child nodes as
    // the combo items.
    MxNode node = new MxNode().load("future_strategy_price_type", raw);
    // The base price combo never offers LFP, matching initialize, so LFP is removed even when the
    // loaded raw is not LFP.
    if (price == cmbPriceType) {
      node.removeNode("LFP");
    }
    price.setItems(node.getNodes());
    price.setValue(node);
  }

  /**
   * Copies stg into the controls. It needs stg set and cmbType already holding the strategy's
   * type, because the type decides whether formulas are shown raw or parsed.
   */
  public void fillDialog() {
    txtCode.setText(stg.getSecurity());
    refItem = refMng.getItem(stg.getMarket(), stg.getSecurity());
    CtpRefItem ctpItem = (CtpRefItem) refItem;
    // 动态计算报价最大价差
    if (ctpItem != null) {
      this.maxDiff = getPriceMaxDiff(ctpItem);
      if (this.maxDiff == Double.MAX_VALUE) {
        spnSpreadSum.getEditor().setPromptText("报价价差无上限");
      }
      else {
        spnSpreadSum.getEditor().setPromptText("最大为 " + getPriceMaxDiff(ctpItem));
      }
    } else {
      this.maxDiff = Double.MAX_VALUE;
      lbMaxDiff.setText("");
    }

    txtName.setText(stg.getName());
    cmbAcct.setValue(stg.getInvestorId());
    spnPriceSlip.getEditor().setText(String.valueOf(stg.getPriceSlip()));
    // Types "6" and "9" store formulas exactly as typed, so they go straight back into the text
    // fields.
    if (cmbType.getValue().getRaw().equals("6")) {
      txtPriceCustom.setText(stg.getRefPriceCustom());
      txtHedgePriceCustomSell.setText(stg.getHedgePriceCustomSell());
      txtHedgePriceCustomBuy.setText(stg.getHedgePriceCustomBuy());
    }
    else if (cmbType.getValue().getRaw().equals("9")) {
      txtPriceCustom.setText(stg.getRefPriceCustom());
      txtHedgePriceCustomSell.setText(stg.getHedgePriceCustomSell());
      txtHedgePriceCustomBuy.setText(stg.getHedgePriceCustomBuy());
    }
    else {
      // For composed types, the base code is the text between the first '[' and the first ']';
      // "[A1].LAST+0.5" gives "A1".
      int begin = stg.getRefPriceCustom().indexOf('[');
      int end = stg.getRefPriceCustom().indexOf(']');
      txtBaseCode.setText(stg.getRefPriceCustom().substring(begin + 1, end));
      setPriceSpreadByFormula(stg.getRefPriceCustom(), cmbPriceType, spnBaseSpread);
      setPriceSpreadByFormula(stg.getHedgePriceCustomSell(), cmbPriceSellType, spnSpreadSell);
      setPriceSpreadByFormula(stg.getHedgePriceCustomBuy(), cmbPriceBuyType, spnSpreadBuy);
    }
    if (cmbType.getValue().getRaw().equals("11")) {
      spnHedgeSlip.getEditor().setText(String.valueOf(stg.getHedgeSlip()));
    }
    spnDiffBuy.getEditor().setText(String.valueOf(stg.getBidSpread()));
    spnDiffSell.getEditor().setText(String.valueOf(stg.getAskSpread()));
    // The sum is shown to three decimals, so a bid of 0.5 and an ask of 0.25 display "0.750".
    spnSpreadSum.getEditor().setText(String.format("%.3f", stg.getBidSpread() + stg.getAskSpread()));
    spnQtyBuy.getEditor().setText(String.valueOf(stg.getBidQty()));
    spnQtySell.getEditor().setText(String.valueOf(stg.getAskQty()));
    spnDealLimit.getEditor().setText(String.valueOf(stg.getDealLimit()));
    txtHedgeContract.setText(stg.getHedgeContract());
    // A zero count leaves the field empty instead of showing "0".
    if (stg.getHedgeCount() > 0) {
      txtHedge.setText(String.valueOf(stg.getHedgeCount()));
    }
    if (stg.getMarketMakingCount() > 0) {
      txtMarketMaking.setText(String.valueOf(stg.getMarketMakingCount()));
    }
    txtTimeoutFill.setText(String.valueOf(stg.getTimeoutFill()));
    spnStoplossFill.getEditor().setText(String.valueOf(stg.getStoplossFill()));
    // Called after refItem is resolved above, so the price spinners step by the contract's price
    // unit and scale.
    resetUnit(ctrlDiffBuy, ctrlBaseSpread, ctrlDiffSell, ctrlThreshold, ctrlStoploss, ctrlSpreadBuy, ctrlSpreadSell);
    // Selecting the box fires the checkHedge listener. For composed types, that listener sets
    // txtHedgeContract to txtBaseCode, replacing the text set just above.
    checkHedge.setSelected(!stg.getHedgeContract().isEmpty());
    if (stg.isBuy()) {
      radioBuy.setSelected(true);
    }
    else {
      radioSell.setSelected(true);
    }
    // The total quantity is restored only for split strategies, because the spinner is disabled
    // otherwise.
    checkSplit.setSelected(stg.isSplit());
    if (stg.isSplit()) {
      spnTotalQty.getEditor().setText(String.valueOf(stg.getTotalQty()));
    }
  }

  /**
   * Filters the FUT items through FuturesUtils.getNationalDebtCode on the first call only, then
   * returns the cached list.
   */
  private List<RefItem> getRefList() {
    if (nationalRefList == null) {
      nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems(new String[] {"FUT"}));
    }
    return nationalRefList;
  }

  /**
   * Runs when the ref manager reports a change and reloads spCode's suggestions from getRefList.
   */
  private ChangeListener<? super Boolean> refListener = (observable, oldValue, newValue) -> {
    spCode.setAllSuggestions(getRefList());
  };

  /**
   * Removes the listener added in initialize; without this, the ref manager would keep calling
   * into a closed dialog.
   */
  public void onFinished(ButtonType bt) {
    refMng.changedProperty().removeListener(refListener);
  }

  /**
   * Initializes the controller class.
   */
  @FXML
  public void initialize() {
    // Derived buy hedge spread for type "11": minus the base spread, minus the sell diff, plus the
    // hedge slip. Empty editors count as 0 and commas are stripped before parsing, so base 1, sell
    // diff 0.5 and slip 0.25 give "-1.25".
    stringBindingBuySpread = Bindings
      .createStringBinding(() -> {
        double baseSpread = 0, diffSell = 0, hedgeSlip = 0, spreadBuy = 0;
        if (!spnBaseSpread.getEditor().getText().isEmpty()) {
          baseSpread = Double.valueOf(spnBaseSpread.getEditor().getText().replaceAll(",", ""));
        }
        if (!spnDiffSell.getEditor().getText().isEmpty()) {
          diffSell = Double.valueOf(spnDiffSell.getEditor().getText().replaceAll(",", ""));
        }
        if (!spnHedgeSlip.getEditor().getText().isEmpty()) {
          hedgeSlip = Double.valueOf(spnHedgeSlip.getEditor().getText().replaceAll(",", ""));
        }
        spreadBuy = -1 * baseSpread - diffSell + hedgeSlip;
        return String.valueOf(spreadBuy);
      }, spnBaseSpread.getEditor().textProperty(), spnDiffSell.getEditor().textProperty(),
          spnHedgeSlip.getEditor().textProperty());
    // Derived sell hedge spread: minus the base spread, plus the buy diff, minus the hedge slip.
    // Base 1, buy diff 0.5 and slip 0.25 give "-0.75".
    stringBindingSellSpread = Bindings
      .createStringBinding(() -> {
        double baseSpread = 0, diffBuy = 0, hedgeSlip = 0, spreadSell = 0;
        if (!spnBaseSpread.getEditor().getText().isEmpty()) {
          baseSpread = Double.valueOf(spnBaseSpread.getEditor().getText().replaceAll(",", ""));
        }
        if (!spnDiffBuy.getEditor().getText().isEmpty()) {
          diffBuy = Double.valueOf(spnDiffBuy.getEditor().getText().replaceAll(",", ""));
        }
        if (!spnHedgeSlip.getEditor().getText().isEmpty()) {
          hedgeSlip = Double.valueOf(spnHedgeSlip.getEditor().getText().replaceAll(",", ""));
        }
        spreadSell = -1 * baseSpread + diffBuy - hedgeSlip;
        return String.valueOf(spreadSell);
      }, spnBaseSpread.getEditor().textProperty(), spnDiffBuy.getEditor().textProperty(),
          spnHedgeSlip.getEditor().textProperty());

    // Paired with the removeListener in onFinished.
    refMng.changedProperty().addListener(refListener);
    initControls();
    // New strategies default to sh_flag "1" and position_effect "70"; edited ones preselect their
    // stored flags.
    MxNode node = of.create(MxNode.class).load("sh_flag", stg != null ? stg.getShFlag() : "1");
    cmbShFlag.setItems(node.getNodes());
    cmbShFlag.setValue(node);

    node = of.create(MxNode.class).load("position_effect", stg != null ? stg.getOcFlag() : "70");
    // Drops the "67" entry from the position-effect options so it cannot be chosen.
    node.removeNode("67");
    cmbOcFlag.setItems(node.getNodes());
    cmbOcFlag.setValue(node);

    // A new strategy starts all three price-type combos at LAST. For an edited one, fillDialog
    // fills them through setPriceSpreadByFormula.
    if (stg == null) {
      node = new MxNode().load("future_strategy_price_type", "LAST");
      cmbPriceBuyType.setItems(node.getNodes());
      cmbPriceBuyType.setValue(node);
      node = new MxNode().load("future_strategy_price_type", "LAST");
      cmbPriceSellType.setItems(node.getNodes());
      cmbPriceSellType.setValue(node);
      node = new MxNode().load("future_strategy_price_type", "LAST");
      node.removeNode("LFP");
      cmbPriceType.setItems(node.getNodes());
      cmbPriceType.setValue(node);
    }

    // Accepts "0" or a positive integer without leading zeros.
    txtHedge.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 6));
    txtMarketMaking.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 6));
    // Formula fields allow letters, digits, + - * / . [ ] space, full-width brackets, parentheses
    // and underscore.
    txtPriceCustom.setTextFormatter(new MxFormatter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$", 300));
    txtHedgePriceCustomSell.setTextFormatter(new MxFormatter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$", 300));
    txtHedgePriceCustomBuy.setTextFormatter(new MxFormatter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$", 300));
    // The total quantity can be edited, and shows its required star, only while split is checked.
    spnTotalQty.disableProperty().bind(checkSplit.selectedProperty().not());
    lbStarTotalQty.visibleProperty().bind(checkSplit.selectedProperty());

    // Shows the composed-formula grids until a type change picks the layout.
    vboxUp.getChildren().setAll(gridUpUnDefine);
    vboxDown.getChildren().setAll(gridDownUnDefine);
    // Every type change goes through typeChanged, which resets the form and registers the
    // validators again.
    cmbType.getSelectionModel().selectedItemProperty()
      .addListener((observable, oldValue, newValue) -> typeChanged(newValue));
    // With split on, the sell quantity copies the buy quantity and is locked; the qty listener in
    // initControls keeps copying it afterwards.
    checkSplit.selectedProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue) {
        spnQtySell.getEditor().setText(spnQtyBuy.getEditor().getText());
        spnQtySell.setDisable(true);
      }
      else {
        spnQtySell.setDisable(false);
      }
    });

    // New strategies default to type "1"; for an existing strategy, the combo's editor is made
    // non-editable.
    String type = "1";
    if (stg != null) {
      type =  stg.getTacticsType().getRaw();
      cmbType.setEditable(false);
    }
    node = of.create(MxNode.class).load("future_strategy_type", type);
    cmbType.setItems(node.getNodes());
    cmbType.setValue(node);
    // Registered last, once the combos and formatters are in place, because the validators read
    // them.
    registerCheck();
  }

  /**
   * Returns every control that typeChanged may alter to its default, so changes made for the
   * previous type do not carry over.
   */
  private void reset() {
    txtBaseCode.setEditable(true);
    txtHedgeContract.setEditable(true);
    txtBaseCode.setPromptText("");
    txtHedgeContract.setPromptText("");

    spnSpreadSum.setVisible(true);
    spnDiffBuy.setDisable(false);
    spnQtyBuy.setDisable(false);
    spnDiffSell.setDisable(false);
    spnQtySell.setDisable(false);
    cmbPriceBuyType.setDisable(false);
    cmbPriceBuyType.setVisible(true);
    spnSpreadBuy.setDisable(false);
    cmbPriceSellType.setDisable(false);
    cmbPriceSellType.setVisible(true);
    spnHedgeSlip.setVisible(false);
    lbPriceSellType.setText("卖价类型");
    lbPriceBuyType.setVisible(true);
    spnSpreadSell.setDisable(false);
    spnBaseSpread.setVisible(true);
    lbBaseSpread.setVisible(true);
    checkSplit.setSelected(false);
    // Removes gridSplit; only types "5", "1" and "11" put it back.
    vboxSplit.getChildren().setAll();
    txtMarketMaking.setDisable(false);
    txtHedge.setDisable(false);

    lbSpreadSum.setText("报价价差");
    lbSpreadSum.setVisible(true);
    lbStarDiffBuy.setVisible(true);
    lbStarDiffSell.setVisible(true);
    lbStarQtyBuy.setVisible(true);
    lbStarQtySell.setVisible(true);
    lbStarPriceBuyType.setVisible(true);
    lbStarPriceSellType.setVisible(true);
    txtHedgePriceCustomBuy.setDisable(false);
    radioBuy.setVisible(false);
    radioSell.setVisible(false);

    // Releases the type "11" bindings so later writes, such as type "7" clearing spnSpreadBuy or
    // fillDialog setting spreads, do not hit a bound property.
    spnSpreadBuy.getEditor().textProperty().unbind();
    spnSpreadSell.getEditor().textProperty().unbind();
  }

  /**
   * Always resets first, then applies the layout for the chosen raw type. Validators are
   * re-registered so each type starts with fresh checks.
   */
  protected void typeChanged(MxNode node) {
    reset();
    registerCheck();
    // Types "6" and "9" use the free-formula grids, so the base spread is hidden.
    if (node.getRaw().equals("6")) {
      vboxUp.getChildren().setAll(gridUpDefine);
      vboxDown.getChildren().setAll(gridDownDefine);
      spnBaseSpread.setVisible(false);
      lbBaseSpread.setVisible(false);
    }
    else if (node.getRaw().equals("9")) {
      vboxUp.getChildren().setAll(gridUpDefine);
      vboxDown.getChildren().setAll(gridDownDefine);
      spnBaseSpread.setVisible(false);
      lbBaseSpread.setVisible(false);

      // Type "9" swaps the spread sum for the buy/sell radios. The sell diff, sell quantity and
      // hedge buy formula start disabled because buy is preselected.
      lbSpreadSum.setText("买卖方向");
      spnSpreadSum.setVisible(false);
      radioBuy.setVisible(true);
      radioSell.setVisible(true);
      spnDiffSell.setDisable(true);
      spnQtySell.setDisable(true);
      txtHedgePriceCustomBuy.setDisable(true);
    }
    else if (StringUtils.belongto(node.getRaw(), new String[] {"5", "1"})) {
      vboxUp.getChildren().setAll(gridUpUnDefine);
      vboxDown.getChildren().setAll(gridDownUnDefine);
      vboxSplit.getChildren().setAll(gridSplit);
      // For type "5", the hedge contract follows the base code and cannot be edited.
      if (node.getRaw().equals("5")) {
        txtHedgeContract.setEditable(false);
        txtHedgeContract.setPromptText("同基准合约");
        txtHedgeContract.setText(txtBaseCode.getText());
      }
      // For type "1", both the base code and the hedge contract follow the market-making code; the
      // txtCode listener keeps them in step afterwards.
      if (node.getRaw().equals("1")) {
        txtBaseCode.setEditable(false);
        txtHedgeContract.setEditable(false);
        txtBaseCode.setPromptText("同做市合约");
        txtHedgeContract.setPromptText("同做市合约");

        txtBaseCode.setText(txtCode.getText());
        txtHedgeContract.setText(txtCode.getText());
      }
    }
    else if (node.getRaw().equals("11")) {
      vboxUp.getChildren().setAll(gridUpUnDefine);
      vboxDown.getChildren().setAll(gridDownUnDefine);
      vboxSplit.getChildren().setAll(gridSplit);

      // For type "11", the hedge contract follows the base code, the hedge price-type combos give
      // way to spnHedgeSlip, and both hedge spreads become read-only derived values.
      txtHedgeContract.setEditable(false);
      txtHedgeContract.setPromptText("同基准合约");
      txtHedgeContract.setText(txtBaseCode.getText());

      lbPriceBuyType.setVisible(false);
      lbPriceSellType.setText("对冲滑点");
      cmbPriceBuyType.setVisible(false);
      cmbPriceSellType.setVisible(false);
      spnHedgeSlip.setVisible(true);

      spnSpreadBuy.setDisable(true);
      spnSpreadSell.setDisable(true);
      spnSpreadBuy.getEditor().textProperty().bind(stringBindingBuySpread);
      spnSpreadSell.getEditor().textProperty().bind(stringBindingSellSpread);

      // Type "11" fixes both hedge ratios at 1.
      txtMarketMaking.setText("1");
      txtMarketMaking.setDisable(true);
      txtHedge.setText("1");
      txtHedge.setDisable(true);
    }
    else if (StringUtils.belongto(node.getRaw(), new String[] {"7"})) {
      vboxUp.getChildren().setAll(gridUpUnDefine);
      vboxDown.getChildren().setAll(gridDownUnDefine);

      // Type "7" hides the spread sum and disables and clears the sell diff, sell quantity, hedge
      // buy price type and hedge buy spread, along with their stars.
      txtHedgeContract.setEditable(false);
      txtHedgeContract.setPromptText("同基准合约");
      txtHedgeContract.setText(txtBaseCode.getText());
      lbSpreadSum.setVisible(false);
      spnSpreadSum.setVisible(false);
      spnDiffSell.setDisable(true);
      spnQtySell.setDisable(true);
      spnDiffSell.getEditor().clear();
      spnQtySell.getEditor().clear();
      cmbPriceBuyType.setDisable(true);
      spnSpreadBuy.setDisable(true);
      spnSpreadBuy.getEditor().clear();

      lbStarDiffSell.setVisible(false);
      lbStarQtySell.setVisible(false);
      lbStarPriceBuyType.setVisible(false);
    }
    else if (StringUtils.belongto(node.getRaw(), new String[] {"8"})) {
      vboxUp.getChildren().setAll(gridUpUnDefine);
      vboxDown.getChildren().setAll(gridDownUnDefine);
      // Type "8" is the mirror of type "7": the buy diff, buy quantity, hedge sell price type and
      // hedge sell spread are disabled and cleared.
      txtHedgeContract.setEditable(false);
      txtHedgeContract.setPromptText("同基准合约");
      txtHedgeContract.setText(txtBaseCode.getText());
      lbSpreadSum.setVisible(false);
      spnSpreadSum.setVisible(false);
      spnDiffBuy.setDisable(true);
      spnQtyBuy.setDisable(true);
      spnDiffBuy.getEditor().clear();
      spnQtyBuy.getEditor().clear();
      cmbPriceSellType.setDisable(true);
      spnSpreadSell.setDisable(true);
      spnSpreadSell.getEditor().clear();

      lbStarDiffBuy.setVisible(false);
      lbStarQtyBuy.setVisible(false);
      lbStarPriceSellType.setVisible(false);
    }
  }

  /**
   * Builds one BooleanBinding per error label, which sets the label's message before returning
   * false. A binding is recomputed only when a listed dependency changes. Branches on cmbType are
   * still rebuilt on every type change, because typeChanged calls this method again after clearing
   * the inherited mapValid.
   */
  protected void registerCheck() {
    mapValid.clear();
    // The fund account must be non-empty and appear in the account manager's fund account list.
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

    registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
      // An empty name counts as missing only for a new strategy. The INVALID_CODE marker fails in
      // both cases.
      if (lbName.getText().isEmpty() && stg == null) {
        lbCodeErr.setText("请输入证券代码");
        return false;
      }
      if (INVALID_CODE.equals(lbName.getText())) {
        lbCodeErr.setText("输入的代码无效");
        return false;
      }
      return true;
    }, lbName.textProperty()));

    registerCheck(lbPriceCustomErr, Bindings.createBooleanBinding(() -> {
      // Passes while the formula field has focus, so no error appears mid-typing. It also passes
      // when a type outside "6" and "9" is selected, because && binds tighter than ||.
      if (txtPriceCustom.isFocused() || cmbType.getValue() != null &&
        !StringUtils.belongto(cmbType.getValue().getRaw(), new String[] {"6", "9"})) {
        return true;
      }
      if (txtPriceCustom.getText().isEmpty()) {
        lbPriceCustomErr.setText("请输入价格公式");
        return false;
      }

      // The expression is trimmed before validation. A failed RuleResult is cast to
      // FalseRuleResult to get its error message.
      RuleResult result = exp.validateExpression(txtPriceCustom.getText().trim());
      if (!result.getResult()) {
        FalseRuleResult falseResult = (FalseRuleResult) result;
        lbPriceCustomErr.setText(falseResult.getCode().getErrorMessage());
        return false;
      }
      return true;
    }, txtPriceCustom.focusedProperty(), txtPriceCustom.textProperty(), cmbType.valueProperty()));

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

    // The base code is required only for types "5", "7", "8" and "11"; this check sets no message
    // text.
    registerCheck(lbBaseCodeErr, Bindings.createBooleanBinding(() -> {
      if (!StringUtils.belongto(cmbType.getValue().getRaw(), new String[] {"5", "7", "8", "11"})) {
        return true;
      }
      if (txtBaseCode.getText().isEmpty()) {
        return false;
      }
      return true;
    }, txtBaseCode.textProperty(), cmbType.getSelectionModel().selectedItemProperty()));

    registerCheck(lbPriceSlipErr, Bindings.createBooleanBinding(() -> {
      if (spnPriceSlip.getEditor().getText().isEmpty()) {
        lbPriceSlipErr.setText("请输入最小移动");
        return false;
      }

      // The text is parsed after removing commas, so "0.000" counts as zero and is rejected.
      if (Double.valueOf(spnPriceSlip.getEditor().getText().replaceAll(",", "")) == 0) {
        lbPriceSlipErr.setText("最小移动应大于0");
        return false;
      }
      return true;
    }, spnPriceSlip.getEditor().textProperty()));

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

    // The buy diff is not needed for type "8" or for type "9" with sell selected.
    registerCheck(lbDiffBuyErr, Bindings.createBooleanBinding(() -> {
      if (cmbType.getValue().getRaw().equals("8")) {
        return true;
      }
      if (cmbType.getValue().getRaw().equals("9") && radioSell.isSelected()) {
        return true;
      }

      if (spnDiffBuy.getEditor().getText().isEmpty()) {
        lbDiffBuyErr.setText("请输入买价点差");
        return false;
      }

      return true;
    }, spnDiffBuy.getEditor().textProperty(), radioBuy.selectedProperty()));

    registerCheck(lbDiffSellErr, Bindings.createBooleanBinding(() -> {
      if (cmbType.getValue().getRaw().equals("7")) {
        return true;
      }
      if (cmbType.getValue().getRaw().equals("9") && radioBuy.isSelected()) {
        return true;
      }
      if (spnDiffSell.getEditor().getText().isEmpty()) {
        lbDiffSellErr.setText("请输入卖价点差");
        return false;
      }
      return true;
    }, spnDiffSell.getEditor().textProperty(), radioBuy.selectedProperty()));

    // Types "7", "8" and "9" quote a single side, so the spread cap does not apply to them.
    registerCheck(lbSpreadSumErr, Bindings.createBooleanBinding(() -> {
      if (StringUtils.belongto(cmbType.getValue().getRaw(), new String[] {"7", "8", "9"})) {
        return true;
      }

      double buy = StringUtils.parseDouble(spnDiffBuy.getEditor().getText());
      double sell = StringUtils.parseDouble(spnDiffSell.getEditor().getText());
      // 以报价最大维度判断
      if (buy > maxDiff || sell > maxDiff) {
        lbSpreadSumErr.setText("报价价差不能大于最大报价价差" + maxDiff);
        spnSpreadSum.getEditor().setText(String.format("%.3f", buy + sell));
        return false;
      }

      // If the sum exceeds the cap, the side not being edited is lowered. With maxDiff 2, buy 1.5
      // and sell 1 being typed, buy becomes "1.000". That write is a dependency, so the binding
      // reruns and the sum shows "2.000".
      if (buy + sell > maxDiff) {
        // 触发自动修正
        if (spnDiffSell.isFocused()) {
          spnDiffBuy.getEditor().setText(String.format("%.3f", maxDiff - sell));
        }
        else {
          spnDiffSell.getEditor().setText(String.format("%.3f", maxDiff - buy));
        }
      }
      // At least one side must be positive. A total of 0 or less clears the sum field and fails.
      if (buy + sell > 0) {
        spnSpreadSum.getEditor().setText(String.format("%.3f", buy + sell));
        return true;
      }
      else {
        spnSpreadSum.getEditor().setText("");
        lbSpreadSumErr.setText("买卖点差不可同时为0");
        return false;

      }
    }, spnDiffSell.getEditor().textProperty(), spnDiffBuy.getEditor().textProperty(), lbMaxDiff.textProperty()));

    // The buy quantity must be between 1 and 39 lots, except for type "8" or type "9" with sell
    // selected.
    registerCheck(lbQtyBuyErr, Bindings.createBooleanBinding(() -> {
      if (cmbType.getValue().getRaw().equals("8")) {
        return true;
      }
      if (cmbType.getValue().getRaw().equals("9") && radioSell.isSelected()) {
        return true;
      }

      if (spnQtyBuy.getEditor().getText().isEmpty()) {
        lbQtyBuyErr.setText("请输入买入数量");
        return false;
      }

      if (Integer.valueOf(spnQtyBuy.getEditor().getText().replaceAll(",", "")) == 0) {
        lbQtyBuyErr.setText("买入数量应大于0");
        return false;
      }

      if (Integer.valueOf(spnQtyBuy.getEditor().getText().replaceAll(",", "")) > 39) {
        lbQtyBuyErr.setText("买入手数上限为39");
        return false;
      }
      return true;
    }, spnQtyBuy.getEditor().textProperty(), radioBuy.selectedProperty()));

    registerCheck(lbQtySellErr, Bindings.createBooleanBinding(() -> {
      if (cmbType.getValue().getRaw().equals("7")) {
        return true;
      }
      if (cmbType.getValue().getRaw().equals("9") && radioBuy.isSelected()) {
        return true;
      }

      // Skipped under split, because the sell quantity is a locked copy of the buy quantity.
      if (checkSplit.isSelected()) {
        return true;
      }
      if (spnQtySell.getEditor().getText().isEmpty()) {
        lbQtySellErr.setText("请输入卖出数量");
        return false;
      }

      if (Integer.valueOf(spnQtySell.getEditor().getText().replaceAll(",", "")) == 0) {
        lbQtySellErr.setText("卖出数量应大于0");
        return false;
      }

      if (Integer.valueOf(spnQtySell.getEditor().getText().replaceAll(",", "")) > 39) {
        lbQtySellErr.setText("卖出手数上限为39");
        return false;
      }

      return true;
    }, spnQtySell.getEditor().textProperty(), radioBuy.selectedProperty()));

    // Under split, the number of sub-strategies is ceil(total / buy qty) and must not exceed 80. A
    // total of 100 with qty 1 gives 100 and fails; with qty 2 it gives 50 and passes.
    registerCheck(lbTotalQtyErr, Bindings.createBooleanBinding(() -> {
      if (checkSplit.isSelected() && gridSplit.isVisible()) {
        if (spnTotalQty.getEditor().getText().isEmpty()) {
          lbTotalQtyErr.setText("请输入总下单数量");
          return false;
        }
        int total = Integer.valueOf(spnTotalQty.getEditor().getText().replaceAll(",", ""));
        int qty = Integer.valueOf(spnQtyBuy.getEditor().getText().replaceAll(",", ""));
        if (total == 0) {
          lbTotalQtyErr.setText("总下单数量应大于0");
          return false;
        }

        if (qty > 0 && Math.ceil(1.0 * total / qty) > 80) {
          lbTotalQtyErr.setText("子策略数量不能大于80");
          return false;
        }
      }
      return true;
    }, spnTotalQty.getEditor().textProperty(), spnQtyBuy.getEditor().textProperty(), checkSplit.selectedProperty(),
        gridSplit.visibleProperty()));

    // Ratio fields are checked only while hedging is on, and must be positive integers.
    registerCheck(lbMarketMakingErr, Bindings.createBooleanBinding(() -> {
      if (!checkHedge.isSelected()) {
        return true;
      }
      if (txtMarketMaking.getText().isEmpty()) {
        lbMarketMakingErr.setText("请输入比例");
        return false;
      }

      if (Integer.valueOf(txtMarketMaking.getText().replaceAll(",", "")) <= 0) {
        lbMarketMakingErr.setText("输入数量应大于0");
        return false;
      }
      return true;
    }, txtMarketMaking.textProperty(), checkHedge.selectedProperty()));

    registerCheck(lbHedgeErr, Bindings.createBooleanBinding(() -> {
      if (!checkHedge.isSelected()) {
        return true;
      }
      if (txtHedge.getText().isEmpty()) {
        lbHedgeErr.setText("请输入比例");
        return false;
      }

      if (Integer.valueOf(txtHedge.getText().replaceAll(",", "")) <= 0) {
        lbHedgeErr.setText("输入数量应大于0");
        return false;
      }

      return true;
    }, txtHedge.textProperty(), checkHedge.selectedProperty()));
    // 对冲卖出公式
    registerCheck(lbHedgePriceCustomSellErr, Bindings.createBooleanBinding(() -> {
      // Checks are skipped when hedging is off, when the type is not "6" or "9", or for type "9"
      // with sell selected. A missing refItem fails even while the field has focus, because LFP
      // cannot be expanded without it.
      if (!checkHedge.isSelected()) {
        return true;
      }
      if (cmbType.getValue() != null &&
        !StringUtils.belongto(cmbType.getValue().getRaw(), new String[] {"6", "9"})) {
        return true;
      }
      if (cmbType.getValue().getRaw().equals("9") && radioSell.isSelected()) {
        return true;
      }
      if (txtHedgePriceCustomSell.isFocused() || refItem == null) {
        if (refItem == null) {
          lbHedgePriceCustomSellErr.setText("请先输入有效代码");
          return false;
        }
        else {
          return true;
        }
      }
      if (txtHedgePriceCustomSell.getText().isEmpty()) {
        lbHedgePriceCustomSellErr.setText("请输入价格公式");
        return false;
      }

      // LFP is expanded to the market-making contract's last fill price before validation;
      // getStrategy stores the same substitution. With code A1, "LFP+1" becomes
      // "[A1].LAST_FILL_PRICE+1".
      String expression = txtHedgePriceCustomSell.getText().trim().replaceAll("LFP", "[" + refItem.getCode()
        + "].LAST_FILL_PRICE");
      RuleResult result = exp.validateExpression(expression);
      if (!result.getResult()) {
        FalseRuleResult falseResult = (FalseRuleResult) result;
        lbHedgePriceCustomSellErr.setText(falseResult.getCode().getErrorMessage());
        return false;
      }
      return true;
    }, txtHedgePriceCustomSell.focusedProperty(), checkHedge.selectedProperty(), txtHedgePriceCustomSell
      .textProperty(), cmbType.valueProperty(), radioSell.selectedProperty()));
    // 对冲买入公式
    registerCheck(lbHedgePriceCustomBuyErr, Bindings.createBooleanBinding(() -> {
      // Mirror of the sell formula check, except that type "9" skips it when buy is selected.
      if (!checkHedge.isSelected()) {
        return true;
      }
      if (cmbType.getValue() != null &&
        !StringUtils.belongto(cmbType.getValue().getRaw(), new String[] {"6", "9"})) {
        return true;
      }

      if (cmbType.getValue().getRaw().equals("9") && radioBuy.isSelected()) {
        return true;
      }
      if (txtHedgePriceCustomBuy.isFocused() || refItem == null) {
        if (refItem == null) {
          lbHedgePriceCustomBuyErr.setText("请先输入有效代码");
          return false;
        }
        else {
          return true;
        }
      }
      if (txtHedgePriceCustomBuy.getText().isEmpty()) {
        lbHedgePriceCustomBuyErr.setText("请输入价格公式");
        return false;
      }
      String expression = txtHedgePriceCustomBuy.getText().trim().replaceAll("LFP", "[" + refItem.getCode() +
        "].LAST_FILL_PRICE");
      RuleResult result = exp.validateExpression(expression);
      if (!result.getResult()) {
        FalseRuleResult falseResult = (FalseRuleResult) result;
        lbHedgePriceCustomBuyErr.setText(falseResult.getCode().getErrorMessage());
        return false;
      }
      return true;
    }, txtHedgePriceCustomBuy.focusedProperty(), checkHedge.selectedProperty(), txtHedgePriceCustomBuy
      .textProperty(), cmbType.valueProperty(), radioBuy.selectedProperty()));
  }

  /**
   * Adds a '+' to a non-empty spread that has no leading '-': "0.5" becomes "+0.5", "-0.5" is
   * unchanged, and "" stays empty, so the formula ends at the price type. setPriceSpreadByFormula
   * relies on this sign when parsing.
   */
  private String addPositive(String text) {
    if (text.length() > 0 && text.toCharArray()[0] != '-') {
      return "+" + text;

    }
    return text;
  }

  /**
   * Builds a new FutureStrategy from the controls. With isCopyOrNew, the market and accounts come
   * from refItem and the account combos; otherwise the identity fields are copied from stg, which
   * must be set. Numeric parsing assumes the validators passed.
   */
  protected FutureStrategy getStrategy(boolean isCopyOrNew) throws Exception, MException {
    FutureStrategy strategy = of.create(FutureStrategy.class);
    if (stg != null) {
      // The in-execution flag always comes from the strategy being edited, even for a copy.
      strategy.setInExe(stg.isInExe());
    }

    if (isCopyOrNew) {
      strategy.setMarket(refItem.getMarket());
      // Resolves the external fund account and the security account for the chosen sh_flag and the
      // contract's market.
      strategy.setExtFundAccntId(model.accMng.getFundAcc(cmbAcct.getEditor().getText()).getExtAccntId());
      SecAccount secAcct = model.getExtSecAcc(cmbAcct.getEditor().getText(), cmbShFlag.getSelectionModel()
        .getSelectedItem().getRaw(), refItem.getMarket());
      strategy.setExtSecAccntId(secAcct.getExtSecAccntId());
      strategy.setSecurity(txtCode.getText());
      strategy.setSecurityType(refItem.getType());
    }
    else {
      strategy.setContextId(stg.getContextId());
      strategy.setMarket(stg.getMarket());
      strategy.setExtFundAccntId(stg.getExtFundAccntId());
      strategy.setExtSecAccntId(stg.getExtSecAccntId());
      strategy.setSecurity(stg.getSecurity());
      strategy.setSecurityType(stg.getSecurityType());
    }
    strategy.setShFlag(cmbShFlag.getSelectionModel().getSelectedItem().getRaw());
    strategy.setOcFlag(cmbOcFlag.getSelectionModel().getSelectedItem().getRaw());
    strategy.setTacticsType(cmbType.getSelectionModel().getSelectedItem());
    strategy.setBuy(radioBuy.isSelected());
    strategy.setName(txtName.getText());
    // Types "6" and "9" store the reference formula as typed; only the hedge formulas get LFP
    // expanded.
    if (StringUtils.belongto(cmbType.getSelectionModel().getSelectedItem().getRaw(), new String[] {"6", "9"})) {
      strategy.setRefPriceCustom(txtPriceCustom.getText());
      strategy.setHedgePriceCustomSell(txtHedgePriceCustomSell.getText().trim().replaceAll("LFP", "["
        + refItem.getCode() + "].LAST_FILL_PRICE"));
      strategy.setHedgePriceCustomBuy(txtHedgePriceCustomBuy.getText().trim()
        .replaceAll("LFP", "[" + refItem.getCode() + "].LAST_FILL_PRICE"));
    }
    else {
      // Composed reference formula, for example "[A1].LAST" plus "+0.5" giving "[A1].LAST+0.5".
      String custom = "[" + txtBaseCode.getText() + "]." + cmbPriceType.getSelectionModel().getSelectedItem().getRaw()
        + addPositive(spnBaseSpread.getEditor().getText().trim());
      strategy.setRefPriceCustom(custom);

      // Hedge formulas are set only when hedging is on.
      if (checkHedge.isSelected()) {
        String priceBuy = null;
        String priceSell = null;
        // Type "11" always prices hedges off the market-making contract's last fill price plus the
        // derived spreads.
        if (cmbType.getSelectionModel().getSelectedItem().getRaw().equals("11")) {
          priceBuy = "[" + refItem.getCode() + "].LAST_FILL_PRICE" + addPositive(spnSpreadBuy.getEditor().getText()
            .trim());
          priceSell = "[" + refItem.getCode() + "].LAST_FILL_PRICE" + addPositive(spnSpreadSell.getEditor().getText()
            .trim());
        }
        else {
          priceBuy = "[" + txtHedgeContract.getText() + "]." + cmbPriceBuyType.getSelectionModel().getSelectedItem()
            .getRaw() + addPositive(spnSpreadBuy.getEditor().getText().trim());
          priceSell = "[" + txtHedgeContract.getText() + "]." + cmbPriceSellType.getSelectionModel().getSelectedItem()
            .getRaw() + addPositive(spnSpreadSell.getEditor().getText().trim());

          // An LFP price type on the hedge contract is rewritten to the market-making contract's
          // last fill price: "[B2].LFP+0.5" becomes "[A1].LAST_FILL_PRICE+0.5".
          if (priceSell.contains("LFP")) {
            priceSell = priceSell.replaceAll("\\[" + txtHedgeContract.getText() + "\\]." + "LFP", "["
              + refItem.getCode() + "].LAST_FILL_PRICE");
          }
          if (priceBuy.contains("LFP")) {
            priceBuy = priceBuy.replaceAll("\\[" + txtHedgeContract.getText() + "\\]." + "LFP", "["
              + refItem.getCode() + "].LAST_FILL_PRICE");
          }
        }

        strategy.setHedgePriceCustomSell(priceSell);
        strategy.setHedgePriceCustomBuy(priceBuy);
      }
    }

    // The price slip and deal limit are parsed unconditionally, so an empty field here throws
    // NumberFormatException.
    strategy.setPriceSlip(Double.valueOf(spnPriceSlip.getEditor().getText().replaceAll(",", "")));
    // Sides that types "7", "8" or "9" clear are left at FutureStrategy's defaults.
    if (!spnDiffBuy.getEditor().getText().isEmpty()) {
      strategy.setBidSpread(Double.valueOf(spnDiffBuy.getEditor().getText().replaceAll(",", "")));
    }
    if (!spnDiffSell.getEditor().getText().isEmpty()) {
      strategy.setAskSpread(Double.valueOf(spnDiffSell.getEditor().getText().replaceAll(",", "")));
    }
    if (!spnQtyBuy.getEditor().getText().isEmpty()) {
      strategy.setBidQty(Integer.valueOf(spnQtyBuy.getEditor().getText().replaceAll(",", "")));
    }
    if (!spnQtySell.getEditor().getText().isEmpty()) {
      strategy.setAskQty(Integer.valueOf(spnQtySell.getEditor().getText().replaceAll(",", "")));
    }
    strategy.setDealLimit(Integer.valueOf(spnDealLimit.getEditor().getText().replaceAll(",", "")));
    // The hedge contract, ratios, fill timeout and stop loss are copied only while hedging is on.
    if (checkHedge.isSelected()) {
      strategy.setHedgeContract(txtHedgeContract.getText());
      if (!txtHedge.getText().isEmpty()) {
        strategy.setHedgeCount(Integer.valueOf(txtHedge.getText()));
      }
      if (!txtMarketMaking.getText().isEmpty()) {
        strategy.setMarketMakingCount(Integer.valueOf(txtMarketMaking.getText()));
      }
      if (!txtTimeoutFill.getText().isEmpty()) {
        strategy.setTimeoutFill(Integer.valueOf(txtTimeoutFill.getText()));
      }
      if (!spnStoplossFill.getEditor().getText().isEmpty()) {
        strategy.setStoplossFill(Double.valueOf(spnStoplossFill.getEditor().getText().replaceAll(",", "")));
      }
    }

    // The total quantity is read only under split, and only when the buy quantity field is
    // non-empty.
    strategy.setSplit(checkSplit.isSelected());
    if (checkSplit.isSelected() && !spnQtyBuy.getEditor().getText().isEmpty()) {
      strategy.setTotalQty(Integer.valueOf(spnTotalQty.getEditor().getText().replaceAll(",", "")));
    }
    return strategy;
  }

  /**
   * Maps the settings by type and looks up the contract's product id. A missing entry, or one
   * whose enable is 3, falls back to "DEFAULT"; if that is also unusable, there is no cap. A
   * main-contract value of 1 selects the dominant-contract limit, and anything else selects the
   * non-prime limit.
   */
  private double getPriceMaxDiff(CtpRefItem ref) {
    if (ref == null) {
      return Double.MAX_VALUE;
    }
    int mainContract = ref.getMainContract();
    // The map is rebuilt on every call; a later setting with the same type replaces an earlier
    // one.
    Map<String, FuturePriceMaxDiff> map = new HashMap<String, FuturePriceMaxDiff>();
    for (FuturePriceMaxDiff future : settings.getMaxDifPriceSettingList()) {
        map.put(future.getType(), future);
    }
    FuturePriceMaxDiff future = map.get(ref.getProductId());
    // 品种未设置或未启用时取默认设置
    if (future == null || future.getEnable() == 3) {
      future = map.get("DEFAULT");
    }
    if (future == null || future.getEnable() == 3) {
      return Double.MAX_VALUE;
    }
    return mainContract == 1 ? future.getDominantContract() : future.getNonPrimeContract();
  }
  /**
   * Wires input filters, autocompletion and the listeners that keep linked fields in step; called
   * from initialize before the combos are filled.
   */
  protected void initControls() {
    // Typing in the account editor selects the matching item and closes the popup.
    cmbAcct.getEditor().textProperty().addListener((observable, ov, nv) -> {
      cmbAcct.getSelectionModel().select(nv);
      cmbAcct.hide();
    });
    cmbAcct.getItems().addAll(model.accMng.getFundAccList());
    // Preselects the first fund account.
    cmbAcct.getSelectionModel().select(0);
    suggestFund.addPossibleSuggestions(model.accMng.getFundAccList());
    Search.bindAutoCompletion(cmbAcct.getEditor(), suggestFund);
    cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));

    txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
    spCode.addPossibleSuggestions(getRefList());
    // The completed code's RefItem is read from txtCode's user data. An unnamed or missing item
    // shows INVALID_CODE, and empty text clears the name.
    Search.bindAutoCompletion(txtCode, spCode, of.create(SecConverter.class)).changedProperty().addListener((observable, oldValue, newValue) -> {
      refItem = (RefItem) txtCode.getUserData();
      if (refItem != null && !refItem.getName().equals("")) {
        lbName.setText(refItem.getName());
      }
      else {
        lbName.setText(INVALID_CODE);
      }
      if (txtCode.getText().isEmpty()) {
        lbName.setText("");
      }

      // The spinner units follow the new contract. For type "1", the base code and, when hedging,
      // the hedge contract follow the market-making code.
      resetUnit(ctrlDiffBuy, ctrlBaseSpread, ctrlDiffSell, ctrlThreshold, ctrlStoploss, ctrlSpreadBuy, ctrlSpreadSell);
      if (cmbType.getValue().getRaw().equals("1")) {
        txtBaseCode.setText(txtCode.getText());
        if (checkHedge.isSelected()) {
          txtHedgeContract.setText(txtCode.getText());
        }
      }
      // 动态计算报价最大价差
      CtpRefItem ctpItem = (CtpRefItem) refItem;
      if (ctpItem != null) {
        this.maxDiff = getPriceMaxDiff(ctpItem);
        if (this.maxDiff == Double.MAX_VALUE) {
          spnSpreadSum.getEditor().setPromptText("报价价差无上限");
        }
        else {
          spnSpreadSum.getEditor().setPromptText("最大为 " + getPriceMaxDiff(ctpItem));
        }
        // Updating lbMaxDiff reruns the spread-sum validator against the new cap.
        lbMaxDiff.setText(spnSpreadSum.getEditor().getPromptText());
      } else {
        this.maxDiff = Double.MAX_VALUE;
        lbMaxDiff.setText("");
      }
    });
    TooltipUtil.bind(lbName);

    txtBaseCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
    Search.bindAutoCompletion(txtBaseCode, spCode, of.create(SecConverter.class)).changedProperty()
      .addListener((observable, oldValue, newValue) -> {
      // For composed types, the hedge contract tracks the base code while hedging is on.
      if (!StringUtils.belongto(cmbType.getValue().getRaw(), new String[] {"6", "9"}) &&
        checkHedge.isSelected()) {
        txtHedgeContract.setText(txtBaseCode.getText());
      }
    });

    // The hedge section is disabled while the hedge box is unchecked.
    vboxDown.disableProperty().bind(checkHedge.selectedProperty().not());
    gridHedgeContract.disableProperty().bind(checkHedge.selectedProperty().not());
    gridBottom.disableProperty().bind(checkHedge.selectedProperty().not());
    checkHedge.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
      // Unchecking clears every hedge input, so re-enabling starts from empty fields.
      if (!newValue) {
        txtHedgeContract.clear();
        txtHedgePriceCustomBuy.clear();
        txtHedgePriceCustomSell.clear();
        spnSpreadBuy.getEditor().clear();
        spnSpreadSell.getEditor().clear();

        txtMarketMaking.clear();
        txtHedge.clear();
        txtTimeoutFill.clear();
        spnStoplossFill.getEditor().clear();
      }
      else {
        // Re-enabling refills the hedge contract from the base code for composed types. Type "11"
        // gets its fixed ratios of 1 back, because unchecking had cleared them.
        if (!StringUtils.belongto(cmbType.getSelectionModel().getSelectedItem().getRaw(),
          new String[] {"6", "9"})) {
          txtHedgeContract.setText(txtBaseCode.getText());
        }

        if (cmbType.getSelectionModel().getSelectedItem().getRaw().equals("11")) {
          txtMarketMaking.setText("1");
          txtHedge.setText("1");
        }
      }
    });

    txtHedgeContract.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
    Search.bindAutoCompletion(txtHedgeContract, spCode, of.create(SecConverter.class)).changedProperty()
      .addListener((observable, oldValue, newValue) -> {
      // refItemHedge only drives the lbContract name display.
      refItemHedge = (RefItem) txtHedgeContract.getUserData();
      if (refItemHedge != null && !refItemHedge.getName().equals("")) {
        lbContract.setText(refItemHedge.getName());
      }
      else {
        lbContract.setText(INVALID_CODE);
      }
      if (txtHedgeContract.getText().isEmpty()) {
        lbContract.setText("");
      }
    });

    txtHedgeContract.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
      txtHedgeContract.selectAll();
    });

    // Names allow ASCII letters, digits, the CJK range 一 to 龥, and dots.
    txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9一-龥\\.]*", 32));

    // Each spinner gets its controller. Clicking a price editor calls
    // TextFieldUtils.selectPriceDecimal, while clicking a count editor selects all its text.
    ctrlThreshold.ctrl(spnPriceSlip);
    spnPriceSlip.getEditor()
      .setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnPriceSlip.getEditor()));
    ctrlBaseSpread.ctrl(spnBaseSpread);
    spnBaseSpread.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnBaseSpread.getEditor()));
    ctrlSpreadBuy.ctrl(spnSpreadBuy);
    spnSpreadBuy.getEditor()
      .setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnSpreadBuy.getEditor()));
    ctrlSpreadSell.ctrl(spnSpreadSell);
    spnSpreadSell.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnSpreadSell.getEditor()));
    ctrlDiffBuy.ctrl(spnDiffBuy);
    spnDiffBuy.getEditor()
      .setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnDiffBuy.getEditor()));
    ctrlDiffSell.ctrl(spnDiffSell);
    spnDiffSell.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnDiffSell.getEditor()));
    ctrlCountBuy.ctrl(spnQtyBuy);
    spnQtyBuy.getEditor().setOnMouseClicked(event -> spnQtyBuy.getEditor().selectAll());
    // While split is on, every buy quantity edit is copied into the locked sell quantity.
    spnQtyBuy.getEditor().textProperty().addListener((observable, ov, nv) -> {
      if (checkSplit.isSelected()) {
        spnQtySell.getEditor().setText(nv);
      }
    });
    ctrlCountSell.ctrl(spnQtySell);
    spnQtySell.getEditor().setOnMouseClicked(event -> spnQtySell.getEditor().selectAll());
    ctrlTotalCount.ctrl(spnTotalQty);
    spnTotalQty.getEditor().setOnMouseClicked(event -> spnTotalQty.getEditor().selectAll());
    ctrlDealLimit.ctrl(spnDealLimit);
    spnDealLimit.getEditor().setOnMouseClicked(event -> spnDealLimit.getEditor().selectAll());

    txtTimeoutFill.setTextFormatter(new MxFormatter("^([1-9]{1}\\d*)$", 9));
    ctrlStoploss.ctrl(spnStoplossFill);
    spnStoplossFill.getEditor()
      .setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnStoplossFill.getEditor()));

    // The hedge slip steps by 0.005; resetUnit is never passed this controller, so the step stays
    // fixed.
    ctrlHedgeSlip.getVF().setUnit(0.005);
    ctrlHedgeSlip.ctrl(spnHedgeSlip);
    radioBuy.setToggleGroup(group);
    radioSell.setToggleGroup(group);
    // Buy is selected before the listener is added, so startup clears nothing.
    radioBuy.setSelected(true);
    radioBuy.selectedProperty().addListener((observable, oldValue, newValue) -> {
      // Picking a side enables that side's diff and quantity and the opposite hedge formula, then
      // disables and clears the others.
      if (newValue) {
        spnDiffBuy.setDisable(false);
        spnQtyBuy.setDisable(false);
        txtHedgePriceCustomSell.setDisable(false);

        spnDiffSell.setDisable(true);
        spnQtySell.setDisable(true);
        txtHedgePriceCustomBuy.setDisable(true);
        spnDiffSell.getEditor().clear();
        spnQtySell.getEditor().clear();
        txtHedgePriceCustomBuy.clear();
      }
      else {
        spnDiffBuy.setDisable(true);
        spnQtyBuy.setDisable(true);
        txtHedgePriceCustomSell.setDisable(true);

        spnDiffSell.setDisable(false);
        spnQtySell.setDisable(false);
        txtHedgePriceCustomBuy.setDisable(false);
        spnDiffBuy.getEditor().clear();
        spnQtyBuy.getEditor().clear();
        txtHedgePriceCustomSell.clear();
      }

    });
  }

  /**
   * Does nothing until refItem is known. A zero price unit becomes 0.001 and a zero scale becomes
   * 3, both written back into refItem. Then each controller gets that unit and scale, so a unit of
   * 0.2 with scale 1 steps the spinners by 0.2.
   */
  private void resetUnit(DoubleSpinnerCtrl... ctrls) {
    if (refItem == null) {
      return;
    }
    if (refItem.getPriceUnit() == 0) {
      refItem.setPriceUnit(0.001);
    }
    if (refItem.getScale() == 0) {
      refItem.setScale(3);
    }
    for (DoubleSpinnerCtrl ctrl : ctrls) {
      ctrl.getVF().setUnit(refItem.getPriceUnit());
      ctrl.setScale(refItem.getScale());
    }
  }
}
