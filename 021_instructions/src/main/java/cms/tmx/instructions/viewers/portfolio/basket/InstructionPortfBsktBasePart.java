/*
 * Drives a JavaFX panel that turns a chosen basket of securities into orders for the checked
 * portfolios, either as a plain instruction or through a basket algorithm. Injected models hold
 * the state: the trade model owns the constituent rows, the buy/sell/both flags, the strategy
 * values and the algorithm settings, and the basket info tracks the chosen basket and its rise,
 * fall and halt counts. initialize binds the controls to those properties, and the table is built
 * only once reference data is ready. order validates the form, shows a confirmation dialog, then
 * either submits algorithm requests on the executor or calls the overridable doAction.
 * fillInstruction replays a saved instruction into the controls for approval or execution.
 */
package cms.tmx.instructions.viewers.portfolio.basket;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.viewers.AlgoMiseDefaultDialog;
import cms.tmx.algorithm.viewers.AlgoMiseWapDialog;
import cms.tmx.api.trade.info.MiseRequset;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.IUIService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.BasketOrderAdvice;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.instructions.models.basket.BasketAlgoModel;
import cms.tmx.instructions.models.portfolio.InstrPortfoDistributionModel;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktTradeModel;
import cms.tmx.instructions.models.portfolio.basket.UserSettingPortfBasketTrade;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;
import cms.tmx.trade.models.basket.BasketInfo;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.trade.utils.BsCell;
import cms.tmx.trade.utils.ItemPriceCell;
import cms.tmx.trade.views.basket.BasketEntrustConfirmDialog;
import cms.tmx.trade.views.basket.TrialCalculateDialog;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

/**
 * Base class for the basket panel; getFXMLLocation falls back to this class's own FXML, so a
 * subclass without a layout of its own reuses this one.
 */
public class InstructionPortfBsktBasePart extends MxPart {
  @Inject
  private InstructionPortfBsktTradeModel model;
  @Inject
  protected UserSettingPortfBasketTrade settings;

  @Inject
  private BasketInfo bi;

  @Inject
  protected InstrPortfoDistributionModel instDistModel;
  /**
   * Rebuilt by initAcc from the distribution model, keeping only portfolios whose
   * account-to-securities map is non-null and non-empty.
   */
  protected List<Portfolio> portfolioList = new ArrayList<>();

  /**
   * Held only around each single check call in setSecAcc.
   */
  private ReentrantLock lock = new ReentrantLock();

  @Inject
  protected BasketMngModel basketMngModel;

  @FXML
  protected Button btnOrder;

  @FXML
  protected TableView<BasketTradeItem> tableItems;
  // 选择
  @FXML
  protected TableColumn<BasketTradeItem, Boolean> colSelected;
  // 代码
  @FXML
  protected TableColumn<BasketTradeItem, String> colCode;
  // 名称
  @FXML
  protected TableColumn<BasketTradeItem, String> colName;
  // 数量
  @FXML
  protected TableColumn<BasketTradeItem, Number> colCount;
  // 绝对权重
  @FXML
  protected TableColumn<BasketTradeItem, Number> colAbWeight;
  // 实际权重
  @FXML
  protected TableColumn<BasketTradeItem, Number> colRlWeight;
  // 单位
  @FXML
  protected TableColumn<BasketTradeItem, String> colUnit;
  
  // 买卖
  @FXML
  protected TableColumn<BasketTradeItem, MxNode> colDirection;

  // 价格
  @FXML
  protected TableColumn<BasketTradeItem, Number> colPrice;

  // 涨跌幅
  @FXML
  protected TableColumn<BasketTradeItem, Number> colPct;

  // 交易状态
  @FXML
  protected TableColumn<BasketTradeItem, String> colState;

  // 买方数量
  @FXML
  protected TableColumn<BasketTradeItem, Number> colBuyCount;

  // 买方价格
  @FXML
  protected TableColumn<BasketTradeItem, Number> colBuyPrice;

  // 涨停价
  @FXML
  protected TableColumn<BasketTradeItem, Number> colLimitUp;

  // 卖方数量
  @FXML
  protected TableColumn<BasketTradeItem, Number> colSellCount;

  // 卖方价格
  @FXML
  protected TableColumn<BasketTradeItem, Number> colSellPrice;

  // 跌停价
  @FXML
  protected TableColumn<BasketTradeItem, Number> colLimitLow;

  // 持仓
  @FXML
  protected TableColumn<BasketTradeItem, Number> colPosition;

  // 可卖
  @FXML
  protected TableColumn<BasketTradeItem, Number> colCanSell;

  @FXML
  protected TableColumn<BasketTradeItem, Number> colAvailableQty;

  @FXML
  protected TableColumn<BasketTradeItem, Number> colTargetQty;

  // 资金账号
  @FXML
  protected TableColumn<BasketTradeItem, CcsFundAccount> colAcc;

  // 证券账号
  @FXML
  protected TableColumn<BasketTradeItem, SecAccount> colSecAcc;

  // 买方/卖方列头
  @FXML
  protected TableColumn<BasketTradeItem, String> colBuy;

  @FXML
  protected TableColumn<BasketTradeItem, String> colSell;
  
  // 投组名称
  @FXML
  protected TableColumn<BasketTradeItem, String> colPortfolioName;

  // 汇总额标签
  @FXML
  protected Label lbMoney;

  // 汇总额提示
  @FXML
  protected Tooltip tpAmt;

  // 投组内容标签
  @FXML
  private Label lbPortfContent;

  // 筛选数量标签
  @FXML
  protected Label lbCount;

  // 总数量标签
  @FXML
  protected Label lbCountAll;

  // 上涨数量标签
  @FXML
  protected Label lbCountUp;

  // 下跌数量标签
  @FXML
  protected Label lbCountDown;

  // 停盘数量标签
  @FXML
  protected Label lbCountStop;

  // 过滤下跌复选框
  @FXML
  protected CheckBox cboxDown;

  // 过滤上涨复选框
  @FXML
  protected CheckBox cboxUp;

  // 全选复选框
  protected CheckBox cboxAll = new CheckBox();

  // 搜索框
  @FXML
  protected TextField searchTxt;

  @FXML
  protected Label lbUnit;
  @FXML
  protected Label lbPortfolio;

  @FXML
  protected Label lbAssetPct;

  @FXML
  protected Label lbMonney;

  @FXML
  protected Label lbCanBuyPct;

  @FXML
  protected Label lbCanSellPct;

  @FXML
  protected Label lbBasketName;

  @FXML
  protected Label btnCalculate;
  // 投资组合
  @FXML
  protected CheckComboBox<Portfolio> cmbPortfolio;

  @FXML
  protected ComboBox<Basket> cmbBasket;

  @FXML
  protected ComboBox<MxNode> cmbPrice;

  @FXML
  protected ComboBox<MxNode> cmbLmtPriceType;

  @FXML
  protected ComboBox<MxNode> cmbStg;

  @FXML
  protected RadioButton radioBuy;

  @FXML
  protected RadioButton radioSell;

  @FXML
  protected RadioButton radioBuySell;

  @FXML
  protected Spinner<Double> spinFloat;


  @FXML
  protected Spinner<Double> spinExeRatio;

  @FXML
  private TextField txtCount;

  @FXML
  protected TextField txtCountForAdj;

  @FXML
  protected TextField txtMoney;

  @FXML
  protected TextField txtAssetPct;

  @FXML
  protected TextField txtCanBuyPct;

  @FXML
  protected TextField txtCanSellPct;

  @FXML
  protected HBox hboxMoney;

  @FXML
  protected HBox hboxAsset;

  @FXML
  protected HBox hboxCanBuy;

  @FXML
  protected HBox hboxCanSell;

  @FXML
  protected HBox hboxCount;

  @FXML
  protected HBox hboxCountForAdj;

  @FXML
  protected HBox hboxExeRatio;

  @FXML
  protected VBox vBoxAddition;
  @FXML
  private Label lbErrInfo;
  @FXML
  private VBox vBoxItems;

  @FXML
  private Label amtMag;
  @FXML
  private Label qtyMag;

  @FXML
  protected CheckBox checkBoxUseInventory;

  @FXML
  protected CheckBox checkBoxSmartSell;

  @FXML
  protected CheckBox cbCanModify;

  @Inject
  protected CcsAccountMap accMng;

  /**
   * Full regular basket algorithm list from algoFunc; initAlgo gives it to the buy combo directly,
   * while the sell combo gets the copy below.
   */
  ObservableList<MxNode> regularBasketAlgoAll;

  /**
   * Copy of the full list, used for the sell combo and, in controlsDisable, for both combos when
   * the price limit type does not restrict algorithms.
   */
  ObservableList<MxNode> regularBasketAlgo = FxUtils.newList();
  
  /**
   * Subset of the full list whose raw code is 19 or 20; controlsDisable switches both combos to it
   * for price limit types 1, 4 and 5.
   */
  ObservableList<MxNode> regularBasketAlgoLimit = FxUtils.newList();
  
  /**
   * Same two raw codes as the limit subset; controlsDisable uses it to tell whether the current
   * combo value is still allowed after switching lists.
   */
  List<String> limitAlgoRaws =  Arrays.asList("19", "20");
  
  /**
   * Message shown by order when no account is chosen; subclasses can replace it through
   * setAccntSizeTip.
   */
  private String accntSizeTip = "未选择投组";

  /**
   * Float-price spinner control; onUnit changes its scale, length and maximum whenever the unit
   * switches between percent and yuan.
   */
  protected DoubleSpinnerCtrl ctrlFloat = new DoubleSpinnerCtrl(false, 6, 3);

  /**
   * Ratio spinner control; initCtrls fixes it at scale 2, length 3 and a maximum of 100.
   */
  protected DoubleSpinnerCtrl ctrlRatio = new DoubleSpinnerCtrl(false, 6, 3);

  protected static final Logger logger =
      LogManager.getLogger(InstructionPortfBsktBasePart.class);

  protected ObservableList<CcsFundAccount> listAccount = FxUtils.newList();

  /**
   * Set by the first renderBasket call that sees done as true, so the basket box and table are
   * built only once even though renderBasket runs both from initialize and from the reference-data
   * listener.
   */
  private boolean hasRender = false;

  @Inject
  protected IRefDataMng refMng;

  @Inject
  protected UserPreOrderTips setTips;

  @Inject
  protected IUIService uiService;
  
  @Inject
  protected AlgoFuncControl algoFunc;

  /**
   * Instruction being approved or executed; setParam, order and normalAlgoChange check it for
   * null, while fillInstruction and reSelectDirection expect it to be set.
   */
  protected Instruction instruction;
  
  /**
   * Button labels for the three directions; onBsChange copies the active one to currentBsSimbol,
   * which order passes to the confirm dialog on the instruction path.
   */
  private String buySimbol = "买入";

  private String sellSimbol = "卖出";

  private String bsSimbol = "买卖";

  private String currentBsSimbol = "";

  /**
   * Confirm-dialog title; when empty, order falls back to the default title.
   */
  private String confirmSimbol = "";

  // 参数设置页签
  @FXML
  protected TabPane tabParam;

  @FXML
  protected Tab tabNormal;

  @FXML
  protected Tab tabAlgo;

  @FXML
  protected VBox hbContent;

  @FXML
  protected VBox hbParam;

  @FXML
  protected Label lbParamBuy;

  @FXML
  protected Label lbParamSell;

  @FXML
  protected ComboBox<MxNode> cmbAlgoBuy;

  @FXML
  protected ComboBox<MxNode> cmbAlgoSell;

  @FXML
  private Label lbStatusBuy;
  @FXML
  private Label lbStatusSell;
  
  @FXML
  private Label lbPriceLmtType;

  /**
   * Flags that the buy or sell algorithm parameters were confirmed; set when the parameter dialog
   * returns OK or by fillInstruction, and cleared when the algorithm selection changes or a
   * non-repo basket is picked with an end hour of 15.
   */
  private Boolean buyIsSet = false;

  private Boolean sellIsSet = false;

  protected MxList<BasketTradeItem> mxList = new MxList<>();

  /**
   * Search predicate; String.contains is case-sensitive and an empty search text matches every
   * row. It also writes each row's visible flag, which order and the entrust filters read, so rows
   * hidden by the search are left out of orders.
   */
  protected Predicate<BasketTradeItem> pd = en -> {
    final String text = searchTxt.getText().trim();
    // 大小写敏感：
    if (en.getItem().getSecurityId().contains(text)
        || en.getItem().getSecurityName().contains(text)) {
      en.setVisible(true);
      return true;
    } else {
      en.setVisible(false);
      return false;
    }
  };

  protected InvalidationListener lstnSearch = observable -> {
    // Re-filters the model's rows on every change of the search text.
    mxList.filter(model.getItems(), pd);
  };

  /**
   * @category 响应成份股变化
   */
  private ChangeListener<? super Boolean> itemListener = (observable, oldValue, newValue) -> {
    // Takes a snapshot of the rows while holding the model list's monitor, and registers the
    // model's listener on each row's selected property, so that the later FX-thread update works
    // on a stable copy rather than the live list.
    List<BasketTradeItem> newList = Collections.synchronizedList(new ArrayList<>());
    
    synchronized (model.getItems()) {
      newList.addAll(model.getItems());
      for (int i = 0; i < model.getItems().size(); i++) {
        model.getItems().get(i).selectedProperty().addListener(model.lstn);
      }
    }
    
    // List update and relayout run on the FX application thread through runLater, using the
    // snapshot taken above.
    Platform.runLater(() -> {
      mxList.update(newList, pd);
      if (p != null)
        p.layout();
      tableItems.layout();
    });
  };

  /**
   * @category 保持当前篮子选择
   */
  private ChangeListener<? super Boolean> basketLis = (observable, oldValue, newValue) -> {
    // Remembers the current selection before the box is refilled with copies from the basket
    // manager; if that basket is still in the manager's list it is selected again, otherwise index
    // 0 is selected.
    Basket lastBsk = cmbBasket.getSelectionModel().getSelectedItem();
    cmbBasket.getItems().clear();
    cmbBasket.getSelectionModel().clearSelection();
    for (Basket bskt : basketMngModel.getList()) {
      cmbBasket.getItems().add(bskt.copy(true));
    }
    if (basketMngModel.getList().contains(lastBsk)) {
      // 保持加载篮子编辑选中的篮子
      cmbBasket.getSelectionModel().select(lastBsk);
    } else {
      // 加载完成后自动选中第一个
      cmbBasket.getSelectionModel().clearAndSelect(0);
    }

  };

  private ChangeListener<Boolean> lstnRefMng = (observable, oldValue, newValue) -> {
    // Deferred through runLater so that renderBasket touches the controls on the FX application
    // thread.
    Platform.runLater(() -> renderBasket(newValue));
  };
  
  @Inject
  protected MxAlert alert;
  @Inject
  protected DialogFactory df;

  @Inject
  protected MObjFactory of;

  @Inject
  private AlgoStrategyQueryModel algoStrategyQueryModel;
  
  @Inject
  protected ExecutorService exe;
  
  @Inject
  private PortfolioAccountModel accountMap;
  
  @FXML
  public void initialize() {
    // Column listeners, price types and control bindings are set up before the basket is rendered,
    // so the table and combos exist before any model change reaches them.
    initBuySellColumn();
    initPriceType();
    initCtrls();

    btnCalculate.setOnMouseClicked(event -> {
      trialCalculate();
    });

    tableItems.setPlaceholder(new Label());

    // Renders at once if reference data is already loaded; otherwise the listener added next does
    // it when done turns true, and hasRender keeps this to a single pass.
    renderBasket(refMng.doneProperty().get());

    refMng.doneProperty().addListener(lstnRefMng);

    // These three listeners are removed again in close.
    model.changedProperty().addListener(itemListener);

    basketMngModel.changedProperty().addListener(basketLis);

    searchTxt.textProperty().addListener(lstnSearch);

    // Algorithm combos are filled after initCtrls, so the radio listener fired during initCtrls
    // runs before the algorithm lists exist.
    initAlgo();

    initUserPre();

    lbPriceLmtType.getTooltip().setText("" 
        + "上限：指令生成的价格为交易买入执行的上限价格\r\n"
        + "下限：指令生成的价格为交易卖出执行的下限价格\r\n"
        + "不限：指令生成的价格只做参考，不限制交易执行时的真实价格\r\n"
        + "限制：交易执行只能严格按照指令生成的价格来执行，且不允许撤改");
  }

  public void initUserPre() {
    // Sets the settings key first, because doSet works on the type set here.
    settings.setType("6", "200065001");

    settings.doSet();
  }

  private void trialCalculate() {
    // Checks the selected rows only, but the dialog is then given every row of the model.
    if (!getAlert().check(model.getSelectedList().size() > 0, AlertType.WARNING, "没有有效的成分股")) {
      return;
    }
    TrialCalculateDialog trialDialog = of.create(TrialCalculateDialog.class);

    MxDialog dialog = df.create(trialDialog, "篮子试算");

    trialDialog.create(model.getItems());

    dialog.launch();
  }

  private void initAlgo() {

    // Links the algorithm model back to the trade model so it can read the basket and rows.
    model.algoModel.setBasketTradeModel(model);

    // The shared content box can have only one parent, so it is detached from the old tab and
    // attached to the new one; the normal flag is true for any tab other than the algorithm tab,
    // and the parameter labels and columns are then refreshed.
    tabParam.getSelectionModel().selectedItemProperty().addListener((obv, oldTab, newTab) -> {
      oldTab.setContent(null);
      newTab.setContent(hbContent);

      model.setNormal(newTab != tabAlgo);
      algoShowChange();

      hideAndShow();
    });

    // Both parameter rows start detached; algoShowChange inserts the ones that match the chosen
    // direction when the algorithm tab is active.
    hbParam.getChildren().remove(lbParamBuy.getParent());
    hbParam.getChildren().remove(lbParamSell.getParent());

    lbParamBuy.getStyleClass().add("btnOperation");
    lbParamSell.getStyleClass().add("btnOperation");
    FxUtils.makePC(lbParamBuy, "red", true);
    FxUtils.makePC(lbParamSell, "red", true);

    lbParamBuy.setOnMouseClicked(event -> {

      // Buy parameters count as set only when the dialog returns OK; panel type 3 shows no status
      // marker in either case.
      if (setParam(cmbAlgoBuy, model.algoModel.getAlgoBuy(), true)) {
        buyIsSet = true;
        if (!StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3"})) {
          FxUtils.makePC(lbStatusBuy, "right", true);
        }
        lbParamBuy.setText("已设置");

        FxUtils.makePC(lbParamBuy, "red", false);
      } else {
        if (!StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3"})) {
          FxUtils.makePC(lbStatusBuy, "error", true);
        }
      }
    });

    lbParamSell.setOnMouseClicked(event -> {
      // Mirror of the buy handler for the sell side, driving the sell flag and status label.
      if (setParam(cmbAlgoSell, model.algoModel.getAlgoSell(), false)) {
        sellIsSet = true;
        if (!StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3"})) {
          lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), true);
        }
        lbParamSell.setText("已设置");

        FxUtils.makePC(lbParamSell, "red", false);
      } else {
        if (!StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3"})) {
          lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
        }
      }
    });

    // Buy combo and the algorithm model's buy type stay in sync both ways; any later selection
    // change clears buyIsSet and marks the status as error, so the parameters must be set again
    // for the new algorithm.
    cmbAlgoBuy.valueProperty().bindBidirectional(model.algoModel.algoTypeBuyProperty());
    cmbAlgoBuy.getSelectionModel().selectedItemProperty()
        .addListener((ObservableValue<? extends MxNode> observable, MxNode oldValue,
            MxNode newValue) -> {
          buyIsSet = false;
          lbParamBuy.setText("未设置");
          FxUtils.makePC(lbParamBuy, "red", true);
          lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
          lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
        });

    // Sell side uses an invalidation listener but resets the sell flag and labels in the same way
    // as the buy side.
    cmbAlgoSell.valueProperty().bindBidirectional(model.algoModel.algoTypeSellProperty());
    cmbAlgoSell.getSelectionModel().selectedItemProperty()
        .addListener((InvalidationListener) observable -> {
          sellIsSet = false;
          lbParamSell.setText("未设置");
          FxUtils.makePC(lbParamSell, "red", true);
          lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
          lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
        });

    regularBasketAlgoAll = algoFunc.getRegularBasketAlgo();
    regularBasketAlgo.addAll(regularBasketAlgoAll);
    // Collects the entries with raw code 19 or 20 into the limit list used by controlsDisable.
    for (MxNode algoNode : regularBasketAlgoAll) {
    	if ("19".equals(algoNode.getRaw()) || "20".equals(algoNode.getRaw()) ) {
    		regularBasketAlgoLimit.add(algoNode);
    	}
    }
    // When the list is empty both combos keep no items and no selection.
    if (regularBasketAlgoAll.size() > 0) {
      cmbAlgoBuy.setItems(regularBasketAlgoAll);
      cmbAlgoBuy.getSelectionModel().select(0);
      cmbAlgoSell.setItems(regularBasketAlgo);
      cmbAlgoSell.getSelectionModel().select(0);
    }
    // Sell combo starts disabled because buy is the default direction; the radio listener enables
    // it for sell or both.
    cmbAlgoSell.getParent().setDisable(true);

  }

  private void algoShowChange() {
    // Both parameter rows are removed first so that repeated calls never insert a row twice.
    hbParam.getChildren().remove(lbParamBuy.getParent());
    hbParam.getChildren().remove(lbParamSell.getParent());

    if (!tabParam.getSelectionModel().getSelectedItem().equals(tabAlgo)) {
      return;
    }

    if (radioBuySell.isSelected()) {
      // Inserts at child positions 5 and 6, so hbParam must already hold at least five other
      // children. For buy only the buy row goes to position 5; for sell only the sell row.
      hbParam.getChildren().add(5, lbParamBuy.getParent());
      hbParam.getChildren().add(6, lbParamSell.getParent());
    } else {
      hbParam.getChildren().add(5, radioBuy.isSelected() ? lbParamBuy.getParent()
          : lbParamSell.getParent());
      hbParam.getChildren().remove(radioBuy.isSelected() ? lbParamSell.getParent()
          : lbParamBuy.getParent());
    }

  }

  private boolean setParam(ComboBox<MxNode> cmbAlgo, AlgoModel algoModel, boolean isBuy) {

    // Requires a selected algorithm; its raw code picks the dialog. 14 opens the default dialog,
    // 15, 16, 19 and 20 the other one, and any other code opens nothing and returns false.
    String algoType = cmbAlgo.getSelectionModel().getSelectedItem().getRaw();

    // Whether every item of the selected basket is a repo is passed into the dialog.
    boolean isRepo = isAllRepo(this.cmbBasket.getSelectionModel().getSelectedItem());

    MxDialog dialog = null;

    switch (algoType) {
      case "14":
        AlgoMiseDefaultDialog obj = of.create(AlgoMiseDefaultDialog.class);
        // When the user enables the algorithm time window, its begin and end times prefill the
        // dialog.
        if (settings.isAlgoEnable()) {
          obj.start = settings.getAlgoBeginTime();
          obj.end = settings.getAlgoEndTime();
        }
        obj.setMise(algoModel);
        obj.isAllRepo = isRepo;

        dialog = df.create(obj, "参数设置");
        // For panel types 3 and 4 the dialog is editable only when an instruction exists and
        // allows modification; other panel types leave it editable.
        if (StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3", "4"})) {
          if ((instruction != null) && instruction.isCanModify()) {
            obj.anchorPane.setDisable(false);
          } else {
            obj.anchorPane.setDisable(true);
          }
        }

        break;

      case "15":
      case "16":
      case "19":
      case "20":

        AlgoMiseWapDialog objWap = of.create(AlgoMiseWapDialog.class);

        if (settings.isAlgoEnable()) {
          objWap.start = settings.getAlgoBeginTime();
          objWap.end = settings.getAlgoEndTime();
        }
        objWap.setMise(algoModel);
        Boolean isLimitUp = null;
        // For codes 19 and 20 the hint is true on the buy side and false on the sell side; for 15
        // and 16 it stays null.
        if ("19".equals(algoType)) {
          isLimitUp = isBuy;
        } else if ("20".equals(algoType)) {
          isLimitUp = isBuy;
        }
        objWap.setLimitPriceHint(isLimitUp);
        objWap.isAllRepo = isRepo;
        dialog = df.create(objWap, "参数设置");
        if (StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3", "4"})) {
          if ((instruction != null) && instruction.isCanModify()) {
            objWap.setDisable(false);
          } else {
            objWap.setDisable(true);
          }
        }
        break;

      default:
    }

    // True only when a dialog was created and closed with OK.
    if (dialog != null && dialog.launch() == ButtonType.OK) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isAllRepo(Basket basket) {
    // Stops at the first item whose security type is not REPO; a basket with no items counts as
    // all repo.
    boolean isRepo = true;
    for (BasketItem ba : basket.getList()) {
      if (!ba.getSecurityType().equals("REPO")) {
        isRepo = false;
        break;
      }
    }
    return isRepo;
  }

  @PreDestroy
  private void close() {
    // Detaches the listeners added in initialize so the disposed panel no longer reacts to model
    // changes, then empties the rows.
    refMng.doneProperty().removeListener(lstnRefMng);

    model.changedProperty().removeListener(itemListener);
    basketMngModel.changedProperty().removeListener(basketLis);

    model.getItems().clear();

  }

  private void initBuySellColumn() {
    // Showing any child column forces its group header visible; hiding children never hides the
    // header here, which hideAndShow handles itself.
    addVisibleListerner(colSellCount, colSell);
    addVisibleListerner(colSellPrice, colSell);
    addVisibleListerner(colLimitLow, colSell);
    addVisibleListerner(colBuyCount, colBuy);
    addVisibleListerner(colBuyPrice, colBuy);
    addVisibleListerner(colLimitUp, colBuy);
  }

  private void addVisibleListerner(TableColumn<?, ?> col, TableColumn<?, ?> colParent) {
    col.visibleProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue) {
        colParent.setVisible(true);
      }
    });
  }

  /**
   * 渲染篮子
   */
  protected void renderBasket(boolean done) {
    // Runs only on the first call where reference data is done.
    if (done && !hasRender) {
      hasRender = true;
      // 组合框赋值
      cmbBasket.getItems().setAll(basketMngModel.getList());
      cmbBasket.getSelectionModel().selectedItemProperty().addListener((observable, oldBasket, newBasket) -> {
        // Every basket change is pushed into the basket info first, including a null selection.
        getBi().setBasket(newBasket);

        if (newBasket == null) {
          return;
        }

        boolean allRepo = isAllRepo(newBasket);

        // A basket that is not entirely repo invalidates confirmed parameters whose end hour is
        // 15, forcing the user to set them again; panel types 3 and 4 skip the status marker
        // update.
        if (!allRepo && buyIsSet && model.algoModel.getAlgoBuy().getEndHour() == 15) {
          buyIsSet = false;
          if (!StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3", "4"})) {
            lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
            lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
          }
        }

        if (!allRepo && sellIsSet && model.algoModel.getAlgoSell().getEndHour() == 15) {
          sellIsSet = false;
          if (!StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3", "4"})) {
            lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
            lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
          }
        }
      });

      // With no stored baskets an empty placeholder basket is added so the combo always has a
      // selection.
      if (!cmbBasket.getItems().isEmpty()) {
        cmbBasket.getSelectionModel().select(0);
      } else {
        Basket basket = new Basket();
        cmbBasket.getItems().add(basket);
        cmbBasket.getSelectionModel().select(basket);
      }
      cmbBasket.setOnMouseClicked(event -> {
        // Each click refills the box from the manager, keeping the current basket when the manager
        // still lists it and otherwise selecting the first.
        Basket lastBsk = cmbBasket.getSelectionModel().getSelectedItem();
        // 数据重置
        cmbBasket.getItems().setAll(basketMngModel.getList());

  
        if (basketMngModel.getList().contains(lastBsk)) {
          // 保持加载篮子编辑选中的篮子
          cmbBasket.getSelectionModel().select(lastBsk);
        } else {
          // 加载完成后自动选中第一个
          cmbBasket.getSelectionModel().clearAndSelect(0);
        }
      });

      // Table columns are set up here rather than in initialize, so they are configured only once
      // reference data exists.
      createTable();

    }
  }

  /**
   * 控件渲染
   */
  protected void initCtrls() {
    // init加载投组
    initAcc();

    // Sets buy as the default direction, which fires the toggle listener before the algorithm
    // lists are filled.
    initBuyOrSell();

    // ----执行价格控件
    cmbPrice.setItems(model.getGear().getNodes());
    cmbPrice.getSelectionModel().select(model.getGear());
    // Fires when a new selection model is set; raw code 11 clears and disables the float spinner,
    // any other choice enables it, and a relayout follows.
    cmbPrice.selectionModelProperty().addListener((observable, oldModel, newModel) -> {
      if ((newModel != null)
          && "11".equals(cmbPrice.getSelectionModel().getSelectedItem().getRaw())) {
        spinFloat.getEditor().setText("");
        spinFloat.setDisable(true);
      } else {
        spinFloat.setDisable(false);
      }
      Platform.runLater(() -> {
        if (p != null)
          p.layout();
      });
    });
    // Gear follows the combo one way; the model's gear cannot be pushed back into the combo
    // through this binding.
    model.gearProperty().bind(cmbPrice.getSelectionModel().selectedItemProperty());

    // Float spinner starts in the setup of this control; onUnit later reapplies limits for the
    // active unit.
    ctrlFloat.ctrl(spinFloat);
    SpinnerUtils.arrowsStyle(spinFloat);
    MxBindings.bindSDMinus(spinFloat.getEditor().textProperty(), model.floatingProperty());

    // 格式
    spinFloat.getEditor().setText("");
    // Applies the current unit at once, and the listener reapplies it whenever the model's unit
    // flag flips.
    onUnit();
    model.pctUnitProperty().addListener(observable -> onUnit());
    lbUnit.getStyleClass().add("lbPercentYuan");

    // 最大执行比例
    ctrlRatio.ctrl(spinExeRatio);
    // Execution ratio accepts two decimals and at most 100.
    ctrlRatio.setScale(2);
    ctrlRatio.setLen(3);
    ctrlRatio.setMax(100d);
    SpinnerUtils.arrowsStyle(spinExeRatio);
    MxBindings.bindSDMinus(spinExeRatio.getEditor().textProperty(), model.exeRatioProperty());

    // ----交易策略
    cmbStg.setItems(model.getStg().getNodes());
    // Strategy combo and model are bound both ways, so fillInstruction can select a strategy
    // through the combo.
    cmbStg.getSelectionModel().select(model.getStg());
    cmbStg.valueProperty().bindBidirectional(model.stgProperty());

    // Each strategy input box is visible only when the strategy's raw code matches: 1 count, 6
    // adjust count, 2 money, 3 asset percent, 4 can-buy percent, 5 can-sell percent.
    hboxCount.visibleProperty()
        .bind(Bindings.createBooleanBinding(() -> model.getStg().is("1"),
            model.stgProperty()));

    // Count text is bound to the model's basket count; the text is reformatted right after binding
    // so it shows the bound value in price format.
    txtCount.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null,
        new DoubleFilter(true, 9, 2)));
    MxBindings.bindSD(txtCount.textProperty(), model.countBskProperty());
    txtCount.setText(StringUtils.toPriceStr(txtCount.getText()));
    // Magnitude hint for the count shows only while the count box is visible.
    qtyMag.visibleProperty().bind(hboxCount.visibleProperty());
    TextFieldUtils.showMagnitude(qtyMag,txtCount);
    
    hboxCountForAdj.visibleProperty()
        .bind(Bindings.createBooleanBinding(() -> model.getStg().is("6"),
            model.stgProperty()));
    MxBindings.bindSD(txtCountForAdj.textProperty(), model.countBskForAdgustProperty());
    txtCountForAdj.setTextFormatter(new TextFormatter<>(new DoubleFilter(true, 9, 2)));
    txtCountForAdj.setText(StringUtils.toPriceStr(txtCountForAdj.getText()));

    // Money uses a wider filter than count; its magnitude hint follows the money box visibility.
    hboxMoney.visibleProperty()
        .bind(Bindings.createBooleanBinding(() -> model.getStg().is("2"),
            model.stgProperty()));
    txtMoney.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null,
        new DoubleFilter(true, 12, 2)));
    MxBindings.bindSD(txtMoney.textProperty(), model.moneyProperty());
    txtMoney.setText(StringUtils.toPriceStr(txtMoney.getText()));
    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
    TextFieldUtils.showMagnitude(amtMag,txtMoney);

    hboxAsset.visibleProperty()
        .bind(Bindings.createBooleanBinding(() -> model.getStg().is("3"),
            model.stgProperty()));
    hboxCanBuy.visibleProperty()
        .bind(Bindings.createBooleanBinding(() -> model.getStg().is("4"),
            model.stgProperty()));
    hboxCanSell.visibleProperty()
        .bind(Bindings.createBooleanBinding(() -> model.getStg().is("5"),
            model.stgProperty()));
    // The three percentage fields are limited below 100 and each is bound to its own model
    // property.
    TextFieldUtils.setLess100(txtAssetPct);
    MxBindings.bindSD(txtAssetPct.textProperty(), model.assetPctProperty());
    txtAssetPct.setText(StringUtils.toPriceStr(txtAssetPct.getText()));

    TextFieldUtils.setLess100(txtCanBuyPct);
    MxBindings.bindSD(txtCanBuyPct.textProperty(), model.canBuyPctProperty());
    txtCanBuyPct.setText(StringUtils.toPriceStr(txtCanBuyPct.getText()));

    TextFieldUtils.setLess100(txtCanSellPct);
    MxBindings.bindSD(txtCanSellPct.textProperty(), model.canSellPctProperty());
    txtCanSellPct.setText(StringUtils.toPriceStr(txtCanSellPct.getText()));

    // ----选择持仓
    checkBoxUseInventory.selectedProperty().bindBidirectional(model.useInventoryProperty());

    // 智能找券
    checkBoxSmartSell.selectedProperty().bindBidirectional(model.smartSellProperty());
    
    // Smart sell starts detached because buy is the default; hideAndShow attaches it for sell and
    // both.
    vBoxAddition.getChildren().remove(checkBoxSmartSell);
    // 篮子是否可改
    cbCanModify.setSelected(true);
    // Defaults to true before binding, so the model receives true as its starting value.
    cbCanModify.selectedProperty().bindBidirectional(model.canModifyProperty());
   

    // Puts the model in buy mode to match the default radio.
    model.setBuy(true);

    // Amount label and tooltip show the model's amount with two decimals; the count labels follow
    // the basket info and model counts.
    MxBindings.bindSD(lbMoney.textProperty(), model.amountProperty(), 2);
    MxBindings.bindSD(tpAmt.textProperty(), model.amountProperty(), 2);
    MxBindings.bindSI(lbCountAll.textProperty(), getBi().totalCountProperty());
    MxBindings.bindSI(lbCount.textProperty(), model.numProperty());

    MxBindings.bindSI(lbCountUp.textProperty(), getBi().upCountProperty());
    MxBindings.bindSI(lbCountDown.textProperty(), getBi().downCountProperty());
    MxBindings.bindSI(lbCountStop.textProperty(), getBi().stopCountProperty());

    // Filter checkboxes bind both ways to the model, so clearFill can reset them by unchecking the
    // boxes.
    Bindings.bindBidirectional(cboxDown.selectedProperty(), model.filterDownProperty());

    Bindings.bindBidirectional(cboxUp.selectedProperty(), model.filterUpProperty());

    Bindings.bindBidirectional(cboxAll.selectedProperty(), model.filterAllProperty());
    
    // Error label starts detached; the listener adds it at the top of the items box when the text
    // becomes non-empty and removes it when empty, keeping the tooltip in step.
    Bindings.bindBidirectional(lbErrInfo.textProperty(), model.errInfoProperty());
    vBoxItems.getChildren().remove(lbErrInfo);
    Tooltip tooltip = new Tooltip();
    lbErrInfo.setTooltip(tooltip);
    model.errInfoProperty().addListener((obs,oldInfo,newInfo) ->{
    	tooltip.setText(newInfo);
    	if(StringUtils.isEmpty(newInfo)) {
    		vBoxItems.getChildren().remove(lbErrInfo);
    	}else {
    		// The label is added only when it is not already shown, so consecutive non-empty
    		// messages keep a single copy of it.
    		if (!vBoxItems.getChildren().contains(lbErrInfo)) {
    			vBoxItems.getChildren().add(0,lbErrInfo);
    		}
    	}
    });
    
  }

  private void initPriceType() {
    // Can-modify row stays hidden until controlsDisable decides it applies.
    cbCanModify.getParent().setVisible(false);

    cmbLmtPriceType.setItems(model.getPriceLimitType().getNodes());
    cmbPrice.getSelectionModel().select(model.getPriceLimitType());
    cmbLmtPriceType.valueProperty().bindBidirectional(model.priceLimitTypeProperty());

    // Every change of the price limit type reruns controlsDisable, which may swap the algorithm
    // lists and reset their selections.
    cmbLmtPriceType.valueProperty().addListener((obs, oldValue, newValue) -> {
      controlsDisable();
    });

    // Switching between normal and algorithm tabs reloads strategies and price types and reapplies
    // control states.
    model.normalProperty().addListener((obs,oldValue,newValue) ->{
    	normalAlgoChange(newValue);
    });
    
    // Pushes the initial price limit type into the model's buy settings.
    model.priceLimitTypeBuy(model.priceLimitTypeProperty().get());

  }

  private void normalAlgoChange(boolean newV) {
	  // Reloads the buy strategy and price type before any restore, so the restore below selects
	  // from fresh lists.
	  model.reloadBuyStgAndPriceType();
	 
	  // Only the switch to algorithm mode restores price settings from a loaded instruction;
	  // switching to normal just recalculates and reapplies control states.
	  if (!newV){
		  if (instruction != null && instruction.getBasketOrderAdvice() != null) {
			 
			  // Price type 12 in the execution panel enables the price combo and removes node 12
			  // from the gear, so the user must pick another price type; otherwise the
			  // instruction's price type is selected.
			  if ("12".equals(Integer.toString(instruction.getBasketOrderAdvice().getPriceType())) && isExePart()) {
				cmbPrice.setDisable(false);
				model.getGear().removeNode("12");
			 } else {
				cmbPrice.getSelectionModel().select(model.getGear().getNode(Integer.toString(instruction.getBasketOrderAdvice().getPriceType())));
			 }
			 
			 // A float price of zero means the instruction used a percentage float; for example
			 // float price 0 and percent 1.5 give unit % and text 1.5, while float price 0.02
			 // gives unit 元 and text 0.02.
			 if (instruction.getBasketOrderAdvice().getFloatPrice() == 0) {
				model.setPctUnit(true);
				lbUnit.setText("%");
				spinFloat.getEditor().setText(String.valueOf(instruction.getBasketOrderAdvice().getFloatPercent()));
			} else {
				model.setPctUnit(false);
				lbUnit.setText("元");
				spinFloat.getEditor().setText(String.valueOf(instruction.getBasketOrderAdvice().getFloatPrice()));
			}
          }
      }
		model.calSecs();
	  controlsDisable();
  }
  private void controlsDisable() {

	// Without a price limit type nothing changes.
	if (cmbLmtPriceType.getValue() == null) {
		return;
	}
    // 是否可撤改
    cbCanModify.getParent().setVisible(false);
    // Panel type 3 locks the price controls; every other type unlocks them before the mode checks
    // below.
    if ("3".equals(model.getInstructionPanelType())) {
      priceControlDisable(true);
    } else {
      priceControlDisable(false);
    }
    // In normal mode the can-modify row shows for every limit type except raw 2, and no algorithm
    // list changes are made.
    if (model.isNormal()) {
      if (!"2".equals(cmbLmtPriceType.getValue().getRaw())) {
        cbCanModify.getParent().setVisible(true);
      }
      hideAndShow();
      return;
    }

    // Execution panel locks the price controls in algorithm mode.
    if ("4".equals(model.getInstructionPanelType())) {
      priceControlDisable(true);
    }
    
    // 限价类型只能选用限价算法
    boolean isBuyLimitPrice = false;
    // Types 1, 4 and 5 restrict both combos to the limit algorithms; type 3 locks the price
    // controls and offers the full copy list; any other type offers the full copy list.
    switch (cmbLmtPriceType.getValue().getRaw()) {
      case "1":
      case "4":
      case "5":
        isBuyLimitPrice = true;
        break;
      case "3":
        // 不限
        priceControlDisable(true);
        cmbAlgoBuy.setItems(regularBasketAlgo);
        cmbAlgoSell.setItems(regularBasketAlgo);
        break;
      default:
        cmbAlgoBuy.setItems(regularBasketAlgo);
        cmbAlgoSell.setItems(regularBasketAlgo);
    }
	  
	  if (isBuyLimitPrice) {
		  // With no limit algorithms both combos are emptied and cleared, and the method returns
		  // without hideAndShow.
		  if (regularBasketAlgoLimit.size() == 0) {
			  cmbAlgoBuy.setItems(regularBasketAlgoLimit);
			  cmbAlgoBuy.setValue(null);
			  cmbAlgoSell.setItems(regularBasketAlgoLimit);
			  cmbAlgoSell.setValue(null);
			  return;
		  } else {
			  cmbAlgoBuy.setItems(regularBasketAlgoLimit);
			  cmbAlgoSell.setItems(regularBasketAlgoLimit);
			  // Empty combos take their first entry; then a value whose raw code is not 19 or 20
			  // is replaced by the first entry. For example, switching to type 1 while buy
			  // algorithm 15 is chosen selects index 0 of the limit list, and that change clears
			  // buyIsSet through the listener from initAlgo.
			  if (cmbAlgoBuy.getValue() == null) {
				  cmbAlgoBuy.getSelectionModel().select(0);
			  }
			  
			  if (cmbAlgoSell.getValue() == null) {
				  cmbAlgoSell.getSelectionModel().select(0);
			  }
			 
			  String buyOldRaw = cmbAlgoBuy.getValue().getRaw();
			  if (!limitAlgoRaws.contains(buyOldRaw)) {
				  cmbAlgoBuy.getSelectionModel().select(0);
			  }
			
			  String sellOldRaw = cmbAlgoSell.getValue().getRaw();
			  if (!limitAlgoRaws.contains(sellOldRaw)) {
				  cmbAlgoSell.getSelectionModel().select(0);
			  }
		  }
	  }
	  
    hideAndShow();
  }

  private void initBuyOrSell() {
    // Groups the three radios so that exactly one direction is selected.
    ToggleGroup group = new ToggleGroup();

    radioBuy.setToggleGroup(group);
    radioSell.setToggleGroup(group);
    radioBuySell.setToggleGroup(group);

    group.selectedToggleProperty()
        .addListener((observableValue, oldToggle, newToggle) -> {
          // Deselection produces a null toggle, which is ignored.
          if (!(newToggle instanceof RadioButton)) {
            return;
          }

          RadioButton radio = RadioButton.class.cast(newToggle);
          // Dispatches on the fx:id, so the FXML ids must stay radioBuy, radioSell and
          // radioBuySell.
          String id = radio.getId();
          switch (id) {
            case "radioBuy":
              // Basket info flags both go false for both-sides mode; the model clears the other
              // direction flags before setting the chosen one.
              bi.setBuy(true);
              bi.setSell(false);

              model.setSell(false);
              model.setBuySell(false);
              model.setBuy(true);

              // Only the algorithm combos for the active sides stay enabled.
              cmbAlgoSell.getParent().setDisable(true);
              cmbAlgoBuy.getParent().setDisable(false);

              break;
            case "radioSell":
              bi.setSell(true);
              bi.setBuy(false);

              model.setBuy(false);
              model.setBuySell(false);
              model.setSell(true);

              cmbAlgoBuy.getParent().setDisable(true);
              cmbAlgoSell.getParent().setDisable(false);

              break;
            case "radioBuySell":
              bi.setBuy(false);
              bi.setSell(false);

              model.setBuy(false);
              model.setSell(false);
              model.setBuySell(true);

              cmbAlgoBuy.getParent().setDisable(false);
              cmbAlgoSell.getParent().setDisable(false);

              break;
            default:
              break;
          }

          // After the flags change, the parameter rows, columns, button label and model side
          // settings are refreshed in this order.
          algoShowChange();
          hideAndShow();

          onBsChange();
          model.onBsChange(true);
        });

    // Selecting buy fires the listener immediately, so the initial direction state comes from the
    // same path as a user click.
    radioBuy.setSelected(true);
    model.buyStg(model.getStg());

  }

  /**
   * @category 初始化账号列表
   */
  protected void initAcc() {
    portfolioList = new ArrayList<>(instDistModel.getPortfolios());
    // A portfolio with a null or empty account-to-securities map is dropped and never offered.
    portfolioList.removeIf(portfolio ->
            instDistModel.getAccSecsMap(portfolio) == null || instDistModel.getAccSecsMap(portfolio).isEmpty());
    cmbPortfolio.getItems().setAll(portfolioList);
    // Each check or uncheck is forwarded to the model and refreshes the portfolio label.
    cmbPortfolio.getCheckModel().getCheckedItems()
        .addListener((ListChangeListener) change -> {
          model.onPortfolioChange(change);
          showTips();
        });
    // Starts with nothing checked.
    if (!(cmbPortfolio.getItems().isEmpty())) {
      cmbPortfolio.getCheckModel().clearChecks();
    }

  }

  /**
   * 根据浮动价格单位更新控件
   */
  protected void onUnit() {
    // Percent unit allows two decimals up to 100; yuan allows three decimals up to 1000. Both
    // branches reset the editor to 0.00, so switching units discards the value entered.
    if (model.isPctUnit()) {
      ctrlFloat.setScale(2);
      ctrlFloat.setLen(2);
      ctrlFloat.setMax(100d);
      spinFloat.getEditor().setText("0.00");
      lbUnit.setText("%");
    } else {
      ctrlFloat.setScale(3);
      ctrlFloat.setLen(3);
      ctrlFloat.setMax(1000d);
      ctrlFloat.ctrl(spinFloat);
      lbUnit.setText("元");
      spinFloat.getEditor().setText("0.00");
    }
  }

  /**
   * 更改买卖模式时按钮显示
   */
  protected void onBsChange() {
    // Buy and both-sides modes use the red button style; sell removes it. The chosen label is also
    // kept for the confirm dialog.
    if (radioBuy.isSelected()) {
      btnOrder.setText(getBuySimbol());
      CssUtils.addStyleClass(btnOrder, "btnRed");
      currentBsSimbol = getBuySimbol();
    } else if (radioSell.isSelected()) {
      btnOrder.setText(getSellSimbol());
      CssUtils.removeStyleClass(btnOrder, "btnRed");
      currentBsSimbol = getSellSimbol();
    } else {
      btnOrder.setText(getBsSimbol());
      CssUtils.addStyleClass(btnOrder, "btnRed");
      currentBsSimbol = getBsSimbol();
    }

  }

  /**
   * 更改浮动价格单位
   */
  @FXML
  protected void onFloatingUnit() {
    // Only flips the model flag; the pctUnit listener registered in initCtrls calls onUnit to
    // update the spinner.
    model.setPctUnit(!model.isPctUnit());
  }

  /**
   * 表格初始化
   */
  protected void createTable() {

    tableItems.setPlaceholder(new Label());
    // 开启可编辑
    tableItems.setEditable(true);

    // Header checkbox is cboxAll, bound to the model's filterAll property in initCtrls.
    colSelected.setGraphic(cboxAll);
    colSelected.setEditable(true);
    // Each cell builds its own checkbox bound to the row item.
    colSelected.setCellFactory((col) -> new BasketCheckBoxCell());

    colSelected.setCellValueFactory(
        data -> data.getValue().selectedProperty());

    colCode.setCellValueFactory(
        (data) -> data.getValue().getItem().securityIdProperty());

    colName.setCellValueFactory(
        (data) -> data.getValue().getItem().securityNameProperty());

    colCount.setCellValueFactory(
        (data) -> data.getValue().getItem().countProperty());
    colCount.setCellFactory((col) -> new NumberTableCell());

    colUnit.setCellValueFactory(
        (data) -> data.getValue().getItem().unitProperty());

    colAbWeight.setCellFactory((col) -> new DoubleTableCell(4));
    colAbWeight.setCellValueFactory(
        data -> data.getValue().abWeightProperty());

    colRlWeight.setCellFactory((col) -> new ItemPriceCell(4,false));
    colRlWeight.setCellValueFactory(
        data -> data.getValue().rlWeightProperty());

    colDirection.setCellFactory((col) -> new BsCell());
    colDirection.setCellValueFactory(
        data -> data.getValue().bsTradeProperty());

    colPrice.setCellFactory((col) -> new ItemPriceCell());
    // Rows without market data show a fixed 0 that never updates; the change and status columns
    // use the same fallback.
    colPrice.setCellValueFactory(data -> data.getValue().getItem().getMktItem() != null ?
            data.getValue().getItem().getMktItem().nowPriceProperty() :
            new SimpleDoubleProperty(0));

    colPct.setCellFactory((col) -> new ItemFloatCell(2, true));
    colPct.setCellValueFactory(data -> data.getValue().getItem().getMktItem() != null ?
            data.getValue().getItem().getMktItem().pctProperty() :
            new SimpleDoubleProperty(0));

    colState.setCellFactory((col) -> new ItemStateCell());
    colState.setCellValueFactory(data -> data.getValue().getItem().getMktItem() != null ?
            data.getValue().getItem().getMktItem().statusProperty() :
            new SimpleStringProperty());

    colBuyCount.setCellFactory((col) -> new ItemCountCell(true));
    colBuyCount.setCellValueFactory(
        (data) -> data.getValue().buyCountProperty());

    colBuyPrice.setCellFactory((col) -> new EditPriceCell());
    colBuyPrice.setCellValueFactory(
        data -> data.getValue().buyPriceProperty());

    colLimitUp.setCellFactory((col) -> new ItemPriceCell());
    colLimitUp.setCellValueFactory(
        data -> data.getValue().upperLimitPriceProperty());

    colSellCount.setCellFactory((col) -> new ItemCountCell(false));
    colSellCount.setCellValueFactory(
        (data) -> data.getValue().sellCountProperty());

    colSellPrice.setCellFactory((col) -> new EditPriceCell());
    colSellPrice.setCellValueFactory(
        data -> data.getValue().sellPriceProperty());

    colLimitLow.setCellFactory((col) -> new ItemPriceCell());
    colLimitLow.setCellValueFactory(
        data -> data.getValue().lowerLimitPriceProperty());

    // Sell header starts hidden for the default buy direction.
    colSell.setVisible(false);

    colAvailableQty.setCellValueFactory(
            data -> data.getValue().availableQtyProperty());
    colAvailableQty.setCellFactory((col) -> new NumberTableCell());

    colTargetQty.setCellValueFactory(
            data -> data.getValue().targetCountProperty());
    colTargetQty.setCellFactory((col) -> new NumberTableCell());

    colPosition.setCellValueFactory(
            data -> data.getValue().positionProperty());
    colPosition.setCellFactory((col) -> new NumberTableCell());

    colCanSell.setCellValueFactory(
            data -> data.getValue().canSellProperty());
    colCanSell.setCellFactory((col) -> new NumberTableCell());

    colAcc.setCellValueFactory(
            data -> data.getValue().accProperty());

    colSecAcc.setCellValueFactory(
            data -> data.getValue().secAccProperty());
    
    // Portfolio name appears only for sub-fund accounts; other accounts get an empty value.
    colPortfolioName.setCellValueFactory(data -> {
        CcsFundAccount acc = data.getValue().getAcc(); 
        if(acc instanceof CcsSubFundAccount) {
        	CcsSubFundAccount subAcc=CcsSubFundAccount.class.cast(acc);
        	return new SimpleStringProperty(subAcc.getPortfolioName());
        } else {
        	return new SimpleStringProperty();
        }
    });

    // Table shows the list held by mxList, which the search filter and item updates rewrite.
    tableItems.setItems(mxList.getList());
  }

  /**
   * @category 交易下单
   */
  @FXML
  protected void order() {
	  
	// In algorithm mode the buy side needs confirmed parameters: panel types other than 3 and 4
	// always stop here, type 4 stops only for a modifiable instruction, and type 3 passes.
	if(!radioSell.isSelected() && buyIsSet==false && model.isNormal()==false) {
		if(!StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3", "4"})) {
			lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
			getAlert().alert(AlertType.ERROR, "买入算法参数未设置");
			return;
		} else if ("4".equals(model.getInstructionPanelType())
				&& instruction != null && instruction.isCanModify()) {
			lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
			getAlert().alert(AlertType.ERROR, "买入算法参数未设置");
			return;
		}
	} 
	  
	// Same rule for the sell side, applied whenever buy-only is not selected.
	if(!radioBuy.isSelected() && sellIsSet==false &&  model.isNormal()==false) {
		if(!StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3", "4"})) {
			lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
			getAlert().alert(AlertType.ERROR, "卖出算法参数未设置");
			return;
		} else if ("4".equals(model.getInstructionPanelType()) 
				&& instruction != null && instruction.isCanModify()) {
			lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
			getAlert().alert(AlertType.ERROR, "卖出算法参数未设置");
			return;
		}
	}
	
    // An empty account list is allowed in panel types 3 and 4.
    if (!getAlert().check(model.getAccList().size() > 0 
    		|| "3".equals(model.getInstructionPanelType())
    		|| "4".equals(model.getInstructionPanelType()), AlertType.INFORMATION, getAccntSizeTip())) {
      return;
    }

    if (!getAlert().check(getBi().getBasket() != null, AlertType.WARNING, "未选择篮子")) {
      return;
    }


    if (!getAlert().check(model.getSelectedList().size() > 0, AlertType.WARNING, "未选择成份股")) {
      return;
    }

    // Rejects a total quantity of zero or less.
    if (!getAlert().check(model.getTotalQuantity() > 0, AlertType.WARNING, "交易数量不合法")) {
      return;
    }

    boolean canStarBuy = true;
    boolean canStarSell = true;

    // In algorithm mode, checks whether each confirmed algorithm can start with securities whose
    // codes begin with 688.
    if (!model.isNormal()) {
      if (buyIsSet) {
        canStarBuy = BasketAlgoModel
            .canStart(cmbAlgoBuy.getValue().getRaw());
      }

      if (sellIsSet) {
        canStarSell = BasketAlgoModel.canStart(cmbAlgoSell.getValue().getRaw());
      }

      if (!canStarBuy || !canStarSell) {
        // 查找不能使用当前算法的科创板成分股
        boolean isContainStar = false;
        // A selected visible row with a 688 code blocks only when its side's algorithm cannot
        // start. For example, with buy allowed and sell not, a row on side 49 passes while a row
        // on side 50 triggers the confirmation.
        for (BasketTradeItem e : model.getItems()) {
          if (e.isSelected() && e.isVisible()
              && e.getItem().getSecurityId().startsWith("688")
              && !("49".equals(e.getBsTrade().getRaw()) && canStarBuy)
              && !("50".equals(e.getBsTrade().getRaw()) && canStarSell)) {
            isContainStar = true;
            break;
          }
        }

        if (isContainStar) {
          String info = "您的篮子中存在科创板证券,暂不支持篮子默认算法。\n科创板证券会被过滤,是否继续下单?";
          // Asks the user to continue; declining cancels the order.
          if (!alert.check(false, AlertType.CONFIRMATION, info)) {
            return;
          }
        }
      }
    }
    
    
    // Cleared before each order so maps from an earlier confirmation do not carry over.
    model.getInsExpiredMap().clear();
    model.getFundTraderMap().clear();

    BasketEntrustConfirmDialog obj = of.create(BasketEntrustConfirmDialog.class);
    obj.setInstructionPanelType(model.getInstructionPanelType());
    // Type 5 marks a normal instruction and 13 an algorithm instruction; fillInstruction later
    // treats 13 as algorithm mode.
    obj.setInstructionType(model.isNormal() ? "5" : "13");
    // Panel types 0 and 4 confirm direct execution against the entrust list; other panel types
    // confirm an instruction built from the entrust basket.
    if ("0".equals(model.getInstructionPanelType())
    		|| "4".equals(model.getInstructionPanelType())) {
      obj.setInstruction(true);
      obj.setExecution(true);
      ObservableList<BasketTradeItem> entrustList = FxUtils.newList();
      entrustList.addAll(model.getEntrustList(canStarBuy, canStarSell));
      // Counts selected, visible rows with available quantity above zero, as the target count for
      // the summary.
      FilteredList<BasketTradeItem> selectedItems = model.getItems()
          .filtered(pd -> pd.isSelected() && pd.isVisible() && pd.getAvailableQty() > 0);
      // Error rows are target rows whose amount for their side is zero and which are not halted or
      // have no market data; each is listed by code and name in the summary.
      FilteredList<BasketTradeItem> errorItems = model.getItems()
          .filtered(pd -> pd.isSelected() && pd.isVisible() && pd.getAvailableQty() > 0
              && pd.getAmt((pd.getBsTrade().getRaw().equals("49"))) == 0
                && (pd.getItem().getMktItem() == null || !pd.getItem().getMktItem().getStop().getValue()));
      StringBuilder sb = new StringBuilder();
      sb.append(new StringBuilder().append("目标成分股").append(selectedItems.size()).append("只").toString());
      sb.append(new StringBuilder().append("，实际委托成分股").append(entrustList.size()).append("只").toString());
      sb.append(",");

      for (BasketTradeItem basketTradeItem : errorItems) {
        sb.append(new StringBuilder().append(basketTradeItem.getItem().getRefItem().getCode())
            .append(basketTradeItem.getItem().getRefItem().getName()).append("未取到金额 ")
            .toString());
      }

      obj.setEntrustInfo(sb.toString());

      // Sorted by tip in descending order.
      Collections.sort(entrustList, (o1,o2) -> o2.getTip().compareTo(o1.getTip()));
      obj.setList(entrustList);
    } else {
      obj.setInstruction(true);
      obj.setExecution(false);
      obj.setBsSymbol(currentBsSimbol);

      ObservableList<BasketTradeItem> entrustBasket = model.getEntrustBasket();
      // For panel types 1 and 2, accounts whose workflow is the two-step or three-step template
      // get an appointed-trader setting keyed by account; a later row with the same account
      // overwrites the earlier setting.
      if ("2".equals(model.getInstructionPanelType())
          || "1".equals(model.getInstructionPanelType())) {
        for (BasketTradeItem en : entrustBasket) {
          WorkFlowDescriptor workFlow = model.getWorkFlowByPortfolioId(en.getPortfolioId());
          if ((workFlow != null)
              && ((WorkflowTemplete.TWO_STEP_INST.getId() == workFlow.getId())
                  || (WorkflowTemplete.THREE_STEP_RISK.getId() == workFlow.getId()))) {
            AppointedTraderSetting traderSetting = model.buildTraderSetting(workFlow);
            traderSetting.setWt(WorkflowTemplete.getWorkflowTemplete(workFlow.getId()));
            model.getFundTraderMap().put(en.getAcc(), traderSetting);
          }
        }
      }
      obj.setList(model.getEntrustBasket());
      obj.setInsExpiredMap(model.getInsExpiredMap());
      obj.setFundTraderMap(model.getFundTraderMap());
    }

    // The warning shows when the instruction is not frozen.
    if (model.getInstruction() != null) {
      obj.setShowWarning(!model.getInstruction().isFrozen());
    }

    // 弹窗下单确认
    MxDialog dialog = df.create(obj,
        StringUtils.isEmpty(confirmSimbol) ? "下单确认" : this.confirmSimbol);

    // Algorithm mode in panel type 0 submits through basketAlgoOrder and returns early, skipping
    // the reset steps at the end.
    if (dialog.launch() == ButtonType.OK) {
      // 普通算法下单方式
      if (!model.isNormal() && "0".equals(model.getInstructionPanelType())) {
        basketAlgoOrder();
        return;
      }

      try {
        BasketSubmitResult submitResult = doAction();

        if (submitResult != null) {
          // The summary goes through check with the negated tips setting, the same way the other
          // check calls show a message when their condition is false; any failure raises it to the
          // error level.
          if (submitResult.getFailedTimes().get() > 0) {
            alert.check(!setTips.getOrderTips(), AlertType.ERROR,
                new StringBuilder().append("提交成功").append(submitResult.getSuccessedTimes().get())
                    .append("笔").append(" ").append("失败").append(submitResult.getFailedTimes().get())
                    .append("笔 ").append(submitResult.getDesc()).toString());
          } else {
            alert.check(!setTips.getOrderTips(), AlertType.INFORMATION,
                new StringBuilder().append("提交成功").append(submitResult.getSuccessedTimes().get())
                    .append("笔").append(" ").append("失败").append(submitResult.getFailedTimes().get())
                    .append("笔 ").append(submitResult.getDesc()).toString());
          }
        }

      } catch (MException e) {
        getAlert().alert(AlertType.ERROR, e.getMessage());
        logger.error("投组篮子下达指令失败", e);

      } catch (Exception e) {
        getAlert().alert(AlertType.ERROR, new StringBuilder().append("投组篮子下达指令失败").append(e.toString()).toString());
        logger.error("投组篮子下达指令失败", e);

      }
      // After every confirmed submission, successful or not, the subclass hook runs, the search is
      // cleared (which re-filters to all rows) and the model recalculates.
      showPart();
      searchTxt.setText("");
      model.calSecs();
    }
  }

  /**
   * Hook for subclasses; does nothing here.
   */
  protected void showPart() {
  }

  /**
   * @description 按篮子算法提交下单
   */
  private void basketAlgoOrder() {
    RespResult result = new RespResult();
    List<Boolean> side = new ArrayList<>();

    // Buy-sell mode yields two passes, buy first then sell.
    if (model.isBuy()) {
      side.add(true);
    } else if (model.isSell()) {
      side.add(false);
    } else if (model.isBuySell()) {
      side.add(true);
      side.add(false);
    }

    // One request per side and account; an account whose request cannot be built counts as a
    // failure without stopping the others.
    List<MiseRequset> listReq = new LinkedList<>();
    for (Boolean isBuy : side) {
      for (CcsFundAccount acc : model.getAccList()) {
        try {
          String algoType = isBuy
              ? cmbAlgoBuy.getSelectionModel().getSelectedItem().getRaw()
              : cmbAlgoSell.getSelectionModel().getSelectedItem().getRaw();

          Basket bskItem = this.cmbBasket.getSelectionModel().getSelectedItem();

          MiseRequset request =
                  model.algoModel.getMiseRequest(bskItem, acc, isBuy, algoType, "", "");
          listReq.add(request);
        } catch (MException e) {
          logger.error("basket algo request pack faild", e);
          result.incrementFailed(e.getMessage());
        }
      }
    }

    model.getPortfolioBsktAccModel().getSelectedMap().keySet().size();

    // Requests are sent one at a time on the executor thread, and the result is shown on the FX
    // thread before the strategy query refreshes.
    exe.execute(() -> {

      for (MiseRequset request : listReq) {
        try {
          model.algoModel.submit(request);
          result.incrementSuccessed();
        } catch (MException e) {
          logger.error("basket algo request faild", e);
          result.incrementFailed(e.getMessage());
        }
      }

      Platform.runLater(() -> {
        AlertType aType = result.hasFailed() ? AlertType.ERROR : AlertType.INFORMATION;
        Platform.runLater(() -> alert.check(!setTips.getOrderTips(), aType, result.getDesc("提交")));
      });

      algoStrategyQueryModel.query();

    });

    // Switches to the algorithm query panel right away, while the submits may still be running.
    uiService.showPart(MxConf.CCS_PORTF_BASKET_ALGO_QUERY_PART);

  }

  /**
   * @description 指令执行时按篮子算法提交下单
   */
  public void basketAlgoOrder(Instruction instruction) {
	RespResult result = new RespResult();
    List<Boolean> side = new ArrayList<>();

    if (model.isBuy()) {
      side.add(true);
    } else if (model.isSell()) {
      side.add(false);
    } else if (model.isBuySell()) {
      side.add(true);
      side.add(false);
    }

	// Distinct sub-account ids from the instruction's items; the set removes duplicates, so each
	// account gets one request per side.
	Set<String> set = new HashSet<>();
	instruction.getBasketOrderAdvice().getItemList().forEach(item -> set.add(item.getSubAccntId()));
    List<MiseRequset> listReq = new LinkedList<>();
    for (Boolean isBuy : side) {
      for (String acc : set) {
        try {
			// Takes the algorithm from the instruction; an empty value or 0 falls back to the
			// combo selection for that side.
			String algoType = String.valueOf(isBuy
					? instruction.getBasketOrderAdvice().getAlgoTypeBuy()
					: instruction.getBasketOrderAdvice().getAlgoTypeSell());
          if (StringUtils.isEmpty(algoType) || "0".equals(algoType)) {
			  algoType = (isBuy ? cmbAlgoBuy.getSelectionModel().getSelectedItem().getRaw()
					  : cmbAlgoSell.getSelectionModel().getSelectedItem().getRaw());
		  }
          Basket basket = this.cmbBasket.getSelectionModel().getSelectedItem();
            
          // Carries the instruction id and its resource id, unlike the form-driven variant, which
          // passes empty strings.
          MiseRequset request =
                  model.algoModel.getMiseRequest(basket, accountMap.getSubFundAccountById(acc), isBuy, algoType,
					  instruction.getId(), instruction.getResource().getId());
          listReq.add(request);
        } catch (MException e) {
          logger.error("basket algo request pack faild", e);
          result.incrementFailed(e.getMessage());
        }
      }
    }

    model.getPortfolioBsktAccModel().getSelectedMap().keySet().size();

    exe.execute(() -> {

      for (MiseRequset request : listReq) {
        try {
          model.algoModel.submit(request);
          result.incrementSuccessed();
        } catch (MException e) {
          logger.error("basket algo request faild", e);
          result.incrementFailed(e.getMessage());
        }
      }

      Platform.runLater(() -> {
        AlertType aType = result.hasFailed() ? AlertType.ERROR : AlertType.INFORMATION;
        alert.check(!setTips.getOrderTips(), aType, result.getDesc("提交"));
		  // Once the result is shown, the form is cleared for the next instruction.
		  clearFill();
	  });

      algoStrategyQueryModel.query();

    });

    uiService.showPart(MxConf.CCS_PORTF_BASKET_ALGO_QUERY_PART);

  }

  /**
   * 实际下单方法，子类可覆盖
   * 
   * @return BasketSubmitResult
   */
  protected BasketSubmitResult doAction() throws MException {
    // Default submission goes straight to the model; subclasses can replace it.
    return model.entrust();
  }

  /**
   * 选择证券账号
   */
  @FXML
  public void setSecAcc() {
    InstructionPortfBsktAccSetDialog obj =
            of.create(InstructionPortfBsktAccSetDialog.class);
    MxDialog dialog = df.create(obj, "选择证券账号");
    // The dialog starts from the currently checked portfolios and the distribution model's
    // instruction type.
    obj.setPortfolioList(cmbPortfolio.getCheckModel().getCheckedItems());
    obj.setInstructType(instDistModel.getInstructType());
    obj.create();
    // On OK the checks are cleared and each portfolio chosen in the dialog is checked again, so
    // the checked-items listener fires once per change and the model is updated one portfolio at a
    // time.
    if (dialog.launch().equals(ButtonType.OK)) {
      // 清空投组筛选
      cmbPortfolio.getCheckModel().clearChecks();

      // 重新设置有效投组
      obj.getPortfolioBasketAccSetModel().getSelectedPortfolioList().forEach(each -> {
        lock.lock();

        try {
          cmbPortfolio.getCheckModel().check(each);
        } finally {
          lock.unlock();
        }
      });
    }

  }

  /**
   * @category 渲染投组提示
   */
  protected void showTips() {
    // Strips the brackets from the list's text; for example [A, B] becomes A, B, and an empty
    // list, shown as [], becomes an empty string.
    lbPortfContent.setText(
        cmbPortfolio.getCheckModel().getCheckedItems().toString().substring(1, cmbPortfolio
            .getCheckModel().getCheckedItems().toString().length() - 1));
    lbPortfContent.setTooltip(new Tooltip(lbPortfContent.getText()));
  }

  /**
   * @category 刷新按钮动作
   */
  @FXML
  public void refresh() {
    // Reloads the basket info.
    getBi().refresh();
  }

  /**
   * @category 复制按钮动作
   */
  @FXML
  public void copy() {
    // Copies the table with its two-row header through the shared table helper.
    TableUtils.basketCopyContentWithTwoHead(tableItems, 0, 0, colPct, colPct);
  }

  /**
   * @category 导出按钮动作
   */
  @FXML
  public void exportExcel() {
    try {
      // Exports with the table id as the name; any failure is logged and shown as an error.
      ExcelUtils.basketWriteTwoHeadExcel(tableItems, tableItems.getId(), 0, 0, colPct, colPct);

    } catch (Exception e) {
      logger.error("导出EXCEL异常", e);
      alert.alert(AlertType.ERROR, e.getMessage());
    }
  }

  /**
   * @description 按买卖方向和价格限制类型切换列及附加选项的显示
   */
  protected void hideAndShow() {
    // Buy mode shows only the buy header, offers inventory use and drops smart sell.
    if (model.isBuy()) {
      colSell.visibleProperty().set(false);
      colBuy.visibleProperty().set(true);

      vBoxAddition.getChildren().remove(checkBoxSmartSell);
      if (!vBoxAddition.getChildren().contains(checkBoxUseInventory)) {
    	vBoxAddition.getChildren().add(checkBoxUseInventory);
      }

      // In algorithm mode the price column is hidden and the limit-up column shows unless the type
      // is unlimited.
      if (!model.isNormal()) {
        colBuyPrice.setVisible(false);
        // 限制类型为不限时不显示涨停价
        colLimitUp.setVisible(isUnLimitPrice() ? false : true);
      } else {
        // 策略执行时的数量和执行价格列可以显示
        if (isUnLimitPrice()) {
          // In normal mode: unlimited shows the price column only in the execution panel and hides
          // the limit; types 1, 4 and 5 show the limit and show the price only in the execution
          // panel; any other type, or none, shows the price without the limit.
          colBuyPrice.setVisible(isExePart() ? true : false);
          colLimitUp.setVisible(false);
        } else if (isLimitPrice()) {
          colLimitUp.setVisible(true);
          colBuyPrice.setVisible(isExePart() ? true : false);
        } else {
          colLimitUp.setVisible(false);
          colBuyPrice.setVisible(true);
        }
      }
    } else if (model.isSell()) {
      // Sell mode mirrors buy with the sell columns, offering smart sell instead of inventory use.
      colSell.visibleProperty().set(true);
      colBuy.visibleProperty().set(false);

      vBoxAddition.getChildren().remove(checkBoxUseInventory);
      if (!vBoxAddition.getChildren().contains(checkBoxSmartSell)) {
        vBoxAddition.getChildren().add(checkBoxSmartSell);
      }

      if (!model.isNormal()) {
    	colSellPrice.setVisible(false);
        // 限制类型为不限时不显示跌停价
    	colLimitLow.setVisible(isUnLimitPrice() ? false : true);
      } else {
        // 策略执行时的数量和执行价格列可以显示
        if (isUnLimitPrice()) {
          colSellPrice.setVisible(isExePart() ? true : false);
          colLimitLow.setVisible(false);
        } else if (isLimitPrice()) {
          colLimitLow.setVisible(true);
          colSellPrice.setVisible(isExePart() ? true : false);
        } else {
          colLimitLow.setVisible(false);
          colSellPrice.setVisible(true);
        }
      }
    } else if (model.isBuySell()) {
      // Both-sides mode shows both headers and both options, applying the same column rules to
      // each side.
      colSell.visibleProperty().set(true);
      colBuy.visibleProperty().set(true);

      if (!vBoxAddition.getChildren().contains(checkBoxUseInventory)) {
        vBoxAddition.getChildren().add(checkBoxUseInventory);
      }
      if (!vBoxAddition.getChildren().contains(checkBoxSmartSell)) {
    	  vBoxAddition.getChildren().add(checkBoxSmartSell);
      }

      if (!model.isNormal()) {
        colBuyPrice.setVisible(false);
        colSellPrice.setVisible(false);
        // 限制类型为不限时不显示涨停价跌停价
        colLimitUp.setVisible(isUnLimitPrice() ? false : true);
        colLimitLow.setVisible(isUnLimitPrice() ? false : true);
      } else {
        // 策略执行时的数量和执行价格列可以显示
        if (isUnLimitPrice()) {
          colBuyPrice.setVisible(isExePart() ? true : false);
          colLimitUp.setVisible(false);
          colSellPrice.setVisible(isExePart() ? true : false);
          colLimitLow.setVisible(false);
        } else if (isLimitPrice()) {
          colLimitUp.setVisible(true);
          colBuyPrice.setVisible(isExePart() ? true : false);
          colLimitLow.setVisible(true);
          colSellPrice.setVisible(isExePart() ? true : false);
        } else {
          colLimitUp.setVisible(false);
          colBuyPrice.setVisible(true);
          colLimitLow.setVisible(false);
          colSellPrice.setVisible(true);
        }
      }

    }

  }

  private boolean isExePart() {
    // Panel type 4 counts as execution.
    return "4".equals(model.getInstructionPanelType());
  }


  private void checkShowlimit(ComboBox<MxNode> algo, TableColumn<BasketTradeItem, Number> columb) {
    MxNode node = algo.getSelectionModel().getSelectedItem();
    if (node != null) {
      switch (node.getRaw()) {
        case "19":
        case "20":
          columb.setVisible(true);
          break;
        default:
          columb.setVisible(false);
      }
    }
  }

  /**
   * 审批模式下控件的可用状态
   */
  protected void onApprove(boolean disable) {
    // Approval mode disables or enables every editing control together with the order button.
    cmbPortfolio.setDisable(disable);
    lbPortfContent.setDisable(disable);
    cmbBasket.setDisable(disable);
    radioBuySell.setDisable(disable);
    radioBuy.setDisable(disable);
    radioSell.setDisable(disable);
    cmbPrice.setDisable(disable);
    spinFloat.setDisable(disable);
    cmbStg.setDisable(disable);
    txtCount.setDisable(disable);
    txtMoney.setDisable(disable);
    txtCountForAdj.setDisable(disable);
    txtAssetPct.setDisable(disable);
    txtCanBuyPct.setDisable(disable);
    txtCanSellPct.setDisable(disable);
    btnOrder.setDisable(disable);
    checkBoxUseInventory.setDisable(disable);
    checkBoxSmartSell.setDisable(disable);
    cboxDown.setDisable(disable);
    cboxUp.setDisable(disable);
    cboxAll.setDisable(disable);
    lbPortfolio.setDisable(disable);
    lbUnit.setDisable(disable);
  }

  /**
   * 执行指令模式下控件的可用状态
   */
  protected void onExecution(boolean disable) {
    // Same as approval except that the three filter boxes take the opposite state, so they stay
    // usable while the rest is locked.
    cmbPortfolio.setDisable(disable);
    cmbBasket.setDisable(disable);
    radioBuySell.setDisable(disable);
    radioBuy.setDisable(disable);
    radioSell.setDisable(disable);
    cmbStg.setDisable(disable);
    txtCount.setDisable(disable);
    txtMoney.setDisable(disable);
    txtAssetPct.setDisable(disable);
    txtCanBuyPct.setDisable(disable);
    txtCanSellPct.setDisable(disable);
    txtCountForAdj.setDisable(disable);
    btnOrder.setDisable(disable);
    checkBoxUseInventory.setDisable(disable);
    checkBoxSmartSell.setDisable(disable);
    cboxDown.setDisable(!disable);
    cboxUp.setDisable(!disable);
    cboxAll.setDisable(!disable);
    lbPortfolio.setDisable(disable);
    
    cmbPrice.setDisable(disable);
    spinFloat.setDisable(disable);
    lbUnit.setDisable(disable);

    // Execution always shows the ratio box and the available and target quantity columns, whatever
    // the flag.
    hboxExeRatio.setVisible(true);
    spinExeRatio.setDisable(false);

    colAvailableQty.setVisible(true);
    colTargetQty.setVisible(true);
    
  }

  @Override
  protected URL getFXMLLocation() {
    // Without a location of its own, a subclass looks for an FXML named after its superclass,
    // resolved next to that superclass.
    URL result = super.getFXMLLocation();
    if (null == result) {
      result = getClass().getSuperclass()
          .getResource(new StringBuilder().append(getClass().getSuperclass().getSimpleName())
              .append(".fxml").toString());
    }
    return result;
  }

  protected void clearFill() { // 清空填充内容
    // Hides the instruction labels, restores buy mode, clears filters, options and rows, and locks
    // the order button and ratio until the next fill.
    lbAssetPct.setVisible(false);
    lbMonney.setVisible(false);
    lbCanBuyPct.setVisible(false);
    lbCanSellPct.setVisible(false);
    lbBasketName.setVisible(false);
    lbPortfContent.setText("");

    radioBuy.setSelected(true);

    cboxDown.setSelected(false);
    cboxUp.setSelected(false);
    cboxAll.setSelected(false);

    spinFloat.getEditor().setText("");
    checkBoxUseInventory.setSelected(false);
    checkBoxSmartSell.setSelected(false);
    model.getItems().clear();
    btnOrder.setDisable(true);
    spinExeRatio.getEditor().setText("");
    spinExeRatio.setDisable(true);
    
    p.layout();
  }

  /**
   * 填充指令信息
   * 
   * @param isApprove
   */
  protected void fillInstruction(boolean isApprove) {
    // Prices become editable while the price combo is locked; the instruction labels become
    // visible.
    colPrice.setEditable(true);
    cmbPrice.setDisable(true);

    lbAssetPct.setVisible(true);
    lbMonney.setVisible(true);
    lbCanBuyPct.setVisible(true);
    lbCanSellPct.setVisible(true);
    lbBasketName.setVisible(true);
    spinExeRatio.setDisable(false);
    // 价格限制类型
    cmbLmtPriceType.setDisable(true);
    cbCanModify.setDisable(true);
    cbCanModify.setSelected(instruction.isCanModify());
    lbPortfContent.setText(instruction.getPortfolioName());
    BasketOrderAdvice basketOrderAdvice = instruction.getBasketOrderAdvice();
    Basket basket = new Basket();
    // The _ins suffix gives the temporary basket an id distinct from the stored basket it came
    // from.
    basket.setId(new StringBuilder().append(basketOrderAdvice.getBasketId()).append("_ins").toString());
    basket.setName(basketOrderAdvice.getBasketName());

    // The instruction's fixed price limit selects the price limit type, which fires
    // controlsDisable before the direction is set.
    MxNode nodePrice = MxNodeFactory.create("basket_price_type",
            basketOrderAdvice.getFixedPriceLimit());
    cmbLmtPriceType.getSelectionModel().select(nodePrice);
    cmbBasket.getItems().add(basket);
    cmbBasket.getSelectionModel().select(basket);
    // The direction is selected next; that fires the radio listener, so columns and algorithm
    // combos follow the instruction's side.
    lbBasketName.setText(basketOrderAdvice.getBasketName());
    // 买卖方向
    reSelectDirection();
    // 设置页面能操作的控件
    if (instruction.getType().getRaw().equals("13")) {
      // 设置算法
      MxNode node =
          MxNodeFactory.create("basket_algorithm_type", String.valueOf(basketOrderAdvice.getAlgoTypeBuy()));

      // Type 13 is an algorithm instruction: the algorithms and their parameters come from the
      // advice and the combos are locked.
      cmbAlgoBuy.getSelectionModel().select(node);
      node.setRaw(String.valueOf(basketOrderAdvice.getAlgoTypeSell()));

      cmbAlgoSell.getSelectionModel().select(node);
      cmbAlgoBuy.setDisable(true);
      cmbAlgoSell.setDisable(true);
      // 设置算法参数
      model.algoModel.getAlgoBuy().update(basketOrderAdvice.getAlgoParamBuy());
      // Parameters count as set for each side the direction uses, so order does not ask for them
      // again.
      model.algoModel.getAlgoSell().update(basketOrderAdvice.getAlgoParamSell());

      lbParamBuy.setText("已设置");
      lbParamSell.setText("已设置");
      FxUtils.makePC(lbParamBuy, "red", false);
      FxUtils.makePC(lbParamSell, "red", false);
      FxUtils.makePC(lbStatusBuy, "right", !radioSell.isSelected());
      FxUtils.makePC(lbStatusSell, "right", !radioBuy.isSelected());
      buyIsSet = !radioSell.isSelected();
      sellIsSet = !radioBuy.isSelected();
      // Algorithm instructions stay on the algorithm tab with the normal tab and the price
      // controls locked.
      tabParam.getSelectionModel().select(tabAlgo);
      tabAlgo.setDisable(false);
      tabNormal.setDisable(true);
      priceControlDisable(true);
    } else {
      // Other instructions open on the normal tab; the algorithm tab is usable only when the
      // instruction can be modified.
      tabParam.getSelectionModel().select(tabNormal);
      tabNormal.setDisable(false);
      tabAlgo.setDisable(!instruction.isCanModify());
      if (instruction.isCanModify() && !isApprove) {
        // Side 1 unlocks the buy algorithm, side 2 the sell one, and any other side both; approval
        // or a non-modifiable instruction locks both.
        if ((1) == instruction.getBasketOrderAdvice().getSide()) {
          cmbAlgoBuy.getParent().setDisable(false);
          cmbAlgoBuy.setDisable(false);
        } else if ((2) == instruction.getBasketOrderAdvice().getSide()) {
          cmbAlgoSell.getParent().setDisable(false);
          cmbAlgoSell.setDisable(false);
        } else {
          cmbAlgoBuy.getParent().setDisable(false);
          cmbAlgoBuy.setDisable(false);
          cmbAlgoSell.getParent().setDisable(false);
          cmbAlgoSell.setDisable(false);
        }
      } else {
        cmbAlgoSell.getParent().setDisable(true);
        cmbAlgoBuy.getParent().setDisable(true);
      }
      
      // Approval and fixed price limit 2 lock the price controls.
      if (isApprove || "2".equals(basketOrderAdvice.getFixedPriceLimit())) {
        priceControlDisable(true);
      } else {
        priceControlDisable(false);
      }

    }

    // Price cells are editable only for limit types 1, 4 and 5.
    colSellPrice.setEditable(isLimitPrice());
    colBuyPrice.setEditable(isLimitPrice());
    
    // Price type 12 outside approval unlocks the price combo and removes node 12 from the gear;
    // otherwise the stored price type is selected.
    if ("12".equals(Integer.toString(basketOrderAdvice.getPriceType())) 
        && !isApprove) {
      cmbPrice.setDisable(false);
      model.getGear().removeNode("12");
    } else {
      cmbPrice.getSelectionModel().select(model.getGear().getNode(Integer.toString(basketOrderAdvice.getPriceType())));
    }
    
    // A zero float price means the float was stored as a percentage, as in normalAlgoChange.
    if (basketOrderAdvice.getFloatPrice() == 0) {
      model.setPctUnit(true);
      lbUnit.setText("%");
      spinFloat.getEditor().setText(String.valueOf(basketOrderAdvice.getFloatPercent()));
    } else {
      model.setPctUnit(false);
      lbUnit.setText("元");
      spinFloat.getEditor().setText(String.valueOf(basketOrderAdvice.getFloatPrice()));
    }

    // 重新生成
    model.reloadStg();

    // Strategy list is regenerated first so the stored strategy type can be found in it.
    cmbStg.getSelectionModel().select(
        model.getStg().getNode(Integer.toString(basketOrderAdvice.getStrategyType())));

    // 设置交易策略的值
    if ("1".equals(String.valueOf(instruction.getBasketOrderAdvice().getStrategyType()))) {
      // 按数量
      txtCount.setText(String.valueOf(basketOrderAdvice.getStrategyValue()));
    } else if ("6".equals(String.valueOf(instruction.getBasketOrderAdvice().getStrategyType()))) {
      // 分股调整
      txtCountForAdj.setText(String.valueOf(basketOrderAdvice.getStrategyValue()));
    }
    // Only strategy types 1 and 6 restore a value, into the count and adjust fields respectively.
    btnOrder.setDisable(false);
    checkBoxUseInventory.setSelected(basketOrderAdvice.isUsePosition());
    checkBoxSmartSell.setSelected(basketOrderAdvice.isAutoSell());
    hideAndShow();
    // Rows are loaded after all controls are set; a failure is shown and logged with the
    // instruction id.
    try {
      // 回填成分股
      model.fillBasketTradeItems(instruction, isApprove);
    } catch (MException e) {
      alert.alert(AlertType.ERROR, "回填成分股信息失败");
      logger.error(new StringBuilder().append(instruction.getId()).append("回填成分股信息失败:").toString(),
          e);
    }
    // Refresh is deferred to the FX queue so the table redraws after the loaded rows are in place.
    Platform.runLater(() -> {
      tableItems.refresh();
    });
  }

  private void reSelectDirection() {
    // Sides 1, 2 and 3 pick buy, sell and both; any other value leaves the current radio selected.
    switch (instruction.getBasketOrderAdvice().getSide()) {
      case 1:
        radioBuy.setSelected(true);
        break;
      case 2:
        radioSell.setSelected(true);
        break;
      case 3:
        radioBuySell.setSelected(true);
        break;
      default:
        break;
    }
  }

  private boolean isLimitPrice() {
	// Raw codes 1, 4 and 5 count as limit types; no selection counts as not limited.
	MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
    if (selectedItem == null) {
    	return false;
    }
	if (
		"4".equals(selectedItem.getRaw())
		|| "1".equals(selectedItem.getRaw())
		|| "5".equals(selectedItem.getRaw())
	) {
		return true;
	}
	return false;
  }
  
  private boolean isUnLimitPrice() {
      // Only raw code 3 counts as unlimited; no selection returns false.
      MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
      if (selectedItem == null) {
          return false;
      }
  	if (
  		"3".equals(selectedItem.getRaw())
  	) {
  		return true;
  	}
  	return false;
    }
  
  private boolean isFixedPrice() {
	MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
	if (selectedItem == null) {
      return false;
	}
	if 	("2".equals(selectedItem.getRaw())) {
	    return true;
	  }
	return false;
  }

  private void priceControlDisable(boolean disable) {
	    // Float spinner, unit label and price combo are always locked or unlocked together.
	    spinFloat.setDisable(disable);
	    lbUnit.setDisable(disable);
	    cmbPrice.setDisable(disable);
  }

  /**
   * @return the listAccount
   */
  public ObservableList<CcsFundAccount> getListAccount() {
    return listAccount;
  }

  /**
   * @param listAccount the listAccount to set
   */
  public void setListAccount(ObservableList<CcsFundAccount> listAccount) {
    this.listAccount = listAccount;
  }

  public MxAlert getAlert() {
    return alert;
  }

  public void setAlert(MxAlert alert) {
    this.alert = alert;
  }

  public BasketInfo getBi() {
    return bi;
  }

  public String getAccntSizeTip() {
    return accntSizeTip;
  }

  public void setAccntSizeTip(String accntSizeTip) {
    this.accntSizeTip = accntSizeTip;
  }

  public void setModel(InstructionPortfBsktTradeModel model) {
    this.model = model;
  }

  public void setBi(BasketInfo bi) {
    this.bi = bi;
  }

  public void setBuySimbol(String buySimbol) {
    this.buySimbol = buySimbol;
  }

  public void setSellSimbol(String sellSimbol) {
    this.sellSimbol = sellSimbol;
  }

  public String getBuySimbol() {
    return buySimbol;
  }

  public String getSellSimbol() {
    return sellSimbol;
  }

  public String getBsSimbol() {
    return bsSimbol;
  }

  public void setBsSimbol(String bsSimbol) {
    this.bsSimbol = bsSimbol;
  }

  public String getConfirmSimbol() {
    return confirmSimbol;
  }

  public void setConfirmSimbol(String confirmSimbol) {
    this.confirmSimbol = confirmSimbol;
  }

  /**
   * 选择列复选框单元格
   * 
   */
  protected class BasketCheckBoxCell extends TableCell<BasketTradeItem, Boolean> {

    @Override
    public void updateItem(Boolean selected, boolean empty) {

      // CheckBox必须new出来，然后放入Cell中去，否则每个CheckBox都是同一个
      if (!empty) {
        // A fresh checkbox is created on each update so rows never share one.
        final CheckBox checkBox = new CheckBox();

        BasketTradeItem item =
            BasketTradeItem.class.cast(BasketTradeItem.class.cast(getTableRow().getItem()));
        // The checkbox follows the row's selected and disabled flags both ways.
        if (item != null) {
          checkBox.selectedProperty().bindBidirectional(item.selectedProperty());

          checkBox.disableProperty().bindBidirectional(item.disabledProperty());

          // Records that the user clicked this row, storing the row's selected state.
          checkBox.setOnAction(event -> {
            // 设置行选中状态，用于标记手动点击行
            item.setManuallySelected(item.isSelected());

          });
          
        }
        // Set even when no row item is available, leaving an unbound checkbox.
        setGraphic(checkBox);

      } else {
        setGraphic(null);
      }
    }
  }

  /**
   * 可编辑的买入/卖出价格单元格
   * 
   */
  private class EditPriceCell extends EditTableCell<BasketTradeItem> {
    /**
     * Defaults to 3 decimals; once a reference item supplies a scale it stays for this cell until
     * another row changes it.
     */
    int scale = 3;

    @Override
    public void updateItem(final Number item, boolean empty) {
      super.updateItem(item, empty);

      if (!empty) {
        // Without a row, or with a negative value, the cell returns and keeps the text set by the
        // superclass.
        if ((getTableRow() == null) || (getTableRow().getItem() == null) || item.doubleValue() < 0) {
          return;
        }

        // Zero shows as blank.
        if (item.doubleValue() == 0) {
          setText("");
          return;
        }

        BasketTradeItem bskItem =
            BasketTradeItem.class.cast(BasketTradeItem.class.cast(getTableRow().getItem()));

        // The decimal scale comes from reference data for the row's security type, market and
        // code.
        RefItem refItem = refMng.getItem(bskItem.getItem().getSecurityType(),
            bskItem.getItem().getMarket().getRaw(), bskItem.getItem().getSecurityId());

        if (refItem != null) {
          scale = refItem.getScale();
        }
        setNum(scale);
        // Format string such as %1$,.3f gives thousands separators and the security's decimals.
        setFormat(new StringBuilder().append("%1$,.").append(scale).append("f").toString());

        setText(StringUtils.toStr(item.doubleValue(), scale));

      }

    }

    @Override
    public void commitEdit(Number newValue) {
      // The superclass commits first; this cell then clamps the stored price.
      super.commitEdit(newValue);

      BasketTradeItem bskItem =
              BasketTradeItem.class.cast(BasketTradeItem.class.cast(getTableRow().getItem()));


      // Marks the row as manually priced.
      bskItem.setManualModify(true);
    	  
      double newPrice = newValue.doubleValue();
      // Clamping applies only when at least one limit is positive. Side 49 is capped at a positive
      // upper limit: with an upper limit of 10.50, entering 11 stores 10.50. Other sides are
      // floored at the lower limit: with 9.00, entering 8.50 stores 9.00.
      if (bskItem.getUpperLimitPrice() > 0 || bskItem.getLowerLimitPrice() > 0) {
    	  if (bskItem.getBsTrade().getRaw().equals("49")) {
    		  bskItem.setBuyPrice(bskItem.getUpperLimitPrice() > 0 && newPrice > bskItem.getUpperLimitPrice() ? bskItem.getUpperLimitPrice() : newPrice);
    	  } else {
    		  bskItem.setSellPrice(newPrice < bskItem.getLowerLimitPrice() ? bskItem.getLowerLimitPrice() : newPrice);
    	  }
      }

    }


    @Override
    public void startEdit() {
      super.startEdit();


      BasketTradeItem bskItem =
              BasketTradeItem.class.cast(BasketTradeItem.class.cast(getTableRow().getItem()));


      // Entering edit mode alone marks the row as manually priced.
      bskItem.setManualModify(true);
    }

  }

  protected class ItemCountCell extends TableCell<BasketTradeItem, Number> {

    /**
     * True for the buy-count column; the buy column shows rows on side 49 and the sell column
     * shows every other row.
     */
    protected boolean isBuy = true;

    ItemCountCell(boolean isBuy) {
      this.isBuy = isBuy;
    }

    @Override
    public void updateItem(Number value, boolean empty) {
      if (empty) {
        setText(null);
        return;
      }

      BasketTradeItem item =
          BasketTradeItem.class.cast(BasketTradeItem.class.cast(getTableRow().getItem()));

      if (item != null) {
        if (this.isBuy && !item.getBsTrade().getRaw().equals("49")) {
          setText(null);
          return;
        }
      }

      if (item != null) {
        if (!this.isBuy && item.getBsTrade().getRaw().equals("49")) {
          setText(null);
          return;
        }
      }

      // Shows the count with thousands separators.
      setText(StringUtils.toThousands(value.toString()));
    }
  }

  /**
   * 表格中浮点数据带颜色显示
   * 
   */
  protected class ItemFloatCell extends TableCell<BasketTradeItem, Number> {

    /** 精确度 **/
    protected int scale = 0;

    /** 是否为%显示 **/
    protected boolean isPercent = false;

    /**
     * One label per cell, reused on every update.
     */
    protected Label label = new Label();

    ItemFloatCell(int scale, boolean isPercent) {
      this.scale = scale;
      this.isPercent = isPercent;

      label.getStyleClass().add("priceTag"); // 与最新价有区别
    }

    @Override
    public void updateItem(Number value, boolean empty) {
      // Zero values show nothing, so a row without market data has an empty change cell.
      if (empty || value.doubleValue() == 0) {
        setGraphic(null);
      } else {
        String text = StringUtils.toPriceStr(value.doubleValue(), scale);
        label.setText(isPercent ? new StringBuilder().append(text).append("%").toString() : text);

        /** 根据数值变化来修改css样式 **/
        CssUtils.checkPct(label, value.doubleValue());
        // Label color follows the sign of the value through the shared style helper.
        setGraphic(label);
      }
    }
  }

  /**
   * 表格中交易状态
   * 
   */
  protected class ItemStateCell extends TableCell<BasketTradeItem, String> {
    /**
     * One styled label per cell, reused on every update.
     */
    private Label label = new Label();

    public ItemStateCell() {
      CssUtils.priceTag(label);
    }

    private static final String SEC_LIMIT_UP_STR = "涨停"; // 涨停
    private static final String SEC_LIMIT_DOWN_STR = "跌停"; // 跌停

    @Override
    public void updateItem(String value, boolean empty) {
      if (empty || (value == null)) {
        setGraphic(null);
      } else {
        label.setText(value);
        // The limit-up and limit-down texts get the rise and fall styles; any other status uses
        // the neutral style.
        if (value.equals(SEC_LIMIT_UP_STR)) {
          CssUtils.makeRise(label);
        } else if (value.equals(SEC_LIMIT_DOWN_STR)) {
          CssUtils.makeFall(label);
        } else {
          CssUtils.makeEven(label);
        }
        setGraphic(label);
      }
    }
  }

}
