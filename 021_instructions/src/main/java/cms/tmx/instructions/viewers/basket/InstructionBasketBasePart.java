/*
 * Drives a JavaFX form that builds and submits basket trades from a shared instruction model. The
 * user picks accounts, a basket, a direction, a price gear and a sizing strategy, then either
 * places a normal order or, on the algorithm tab, sets per-side algorithm parameters and submits
 * algorithm requests. Injected models hold the state: initialize binds the controls to them, and
 * listeners on the reference data, the basket list and the model's item list push later loads onto
 * the FX thread. Direction, price-limit type and tab choice all feed hideAndShow and
 * controlsDisable, which decide what shows. order validates, confirms and submits, while
 * fillInstruction loads an existing instruction into the same controls.
 */
package cms.tmx.instructions.viewers.basket;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.viewers.AlgoAnnotationDialog;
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
import cms.tmx.instructions.models.basket.InstructionBasketDistributionModel;
import cms.tmx.instructions.models.basket.InstructionBasketTradeModel;
import cms.tmx.instructions.models.basket.UserSettingBasketTrade;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.CcsAccountMap;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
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
import javafx.util.StringConverter;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

/**
 * Subclasses can replace doAction, showPart and getFXMLLocation. The instruction field must be
 * non-null before fillInstruction or basketAlgoOrder(Instruction) runs, since both read it without
 * a null check.
 */
public class InstructionBasketBasePart extends MxPart {
	protected static final Logger logger = LogManager.getLogger(InstructionBasketBasePart.class);
	
	/**
	 * Shared trade model. Nearly every control binds to one of its properties, and its instruction
	 * panel type string selects which checks and locks apply in order, setParam, controlsDisable
	 * and fillInstruction.
	 */
	@Inject
	private InstructionBasketTradeModel model;
	/** 属性设置  */
	@Inject
	protected UserSettingBasketTrade settings;

	/** 篮子的基本信息 */
	@Inject
	private BasketInfo bi;
	
	/**
	 * Supplies the fund accounts listed in cmbAccount; initAcc reads the keys of its account map.
	 */
	@Inject
	protected InstructionBasketDistributionModel instDistModel;
	
	/** 篮子管理model */
	@Inject
	protected BasketMngModel basketMngModel;
	
	/** 下单按钮 */
	@FXML
	protected Button btnOrder;
	
	/** 成分股表格 */
	@FXML
	protected TableView<BasketTradeItem> tableItems;
	
	/** 是否选择 */
	@FXML
	protected TableColumn<BasketTradeItem, Boolean> colSelected;
	
	// 证券代码
	@FXML
	protected TableColumn<BasketTradeItem, String> colCode;
	
	//名称
	@FXML
	protected TableColumn<BasketTradeItem, String> colName;
	
	//数量
	@FXML
	protected TableColumn<BasketTradeItem, Number> colCount;
	
    // 指数权重
	@FXML
	protected TableColumn<BasketTradeItem, Number> colAbWeight;
    
	// 实际权重
	@FXML
	protected TableColumn<BasketTradeItem, Number> colRlWeight;
	
	// 单位
	@FXML
	protected TableColumn<BasketTradeItem, String> colUnit;
	
	// 买卖方向
	@FXML
	protected TableColumn<BasketTradeItem, MxNode> colDirection;
		
	//价格
	@FXML
	protected TableColumn<BasketTradeItem, Number> colPrice;
	
	/** 幅度*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colPct;
	
	/** 状态 */
	@FXML
	protected TableColumn<BasketTradeItem, String> colState;
	
	/** 买数量*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colBuyCount;
	
	/** 买入价 */
	@FXML
	protected TableColumn<BasketTradeItem, Number> colBuyPrice;
	
	/** 上限*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colLimitUp;
	
	/**   卖数量*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colSellCount;
	
	/**  卖出价 */
	@FXML
	protected TableColumn<BasketTradeItem, Number> colSellPrice;
	
	/** 下限*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colLimitLow;
	
	/** 持仓*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colPosition;
	
	/** 可卖*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colCanSell;
	
	/** 可用*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colAvailableQty;
	
	/** 目标*/
	@FXML
	protected TableColumn<BasketTradeItem, Number> colTargetQty;
	
	/** 资金账号*/
	@FXML
	protected TableColumn<BasketTradeItem, CcsFundAccount> colAcc;
	
	/** 证券账号*/
	@FXML
	protected TableColumn<BasketTradeItem, SecAccount> colSecAcc;
	
	/** 买列*/
	@FXML
	protected TableColumn<BasketTradeItem, String> colBuy;
	
	/** 卖列*/
	@FXML
	protected TableColumn<BasketTradeItem, String> colSell;
	
	/** 错误信息展示框 */
	@FXML
	private Label lbErrInfo;
	
	/** 成分股列表的上一级VBox，用于显示错误提示*/
	@FXML
	private VBox vBoxItems;
	
	/**合计：金额  */
	@FXML
    protected Label lbMoney;

	/**合计：金额Tip  */
	@FXML
	protected Tooltip tpAmt;
	
	/**合计：选中的股票个数  */
	@FXML
    protected Label lbCount;
    
	/** 选择账号  */
    @FXML
	protected Label lbAccContent;
    
	/**合计：股票个数  */
	@FXML
	protected Label lbCountAll;

	/**合计：上涨个数  */
	@FXML
	protected Label lbCountUp;

	/** 合计：下跌个数 */
	@FXML
	protected Label lbCountDown;

	/**合计：停牌个数  */
	@FXML
	protected Label lbCountStop;
	
	/** 剩余可用资金百分比  */
	@FXML
	protected Label lbAssetPct;
	
	/** 金额 */
	@FXML
	protected Label lbMonney;
	
	/** 可用买入百分比  */
	@FXML
	protected Label lbCanBuyPct;
	
	/** 可用卖出百分比  */
	@FXML
	protected Label lbCanSellPct;
	
	/** 篮子名称 */
	@FXML
	protected Label lbBasketName;
	
	/** 下跌复选  */
	@FXML
	protected CheckBox cboxDown;
	
	/** 上涨复选 */
	@FXML
	protected CheckBox cboxUp;
	
	/** 全部复选 */
	protected CheckBox cboxAll = new CheckBox("");
	
	/** 查询框  */
	@FXML
	protected TextField searchTxt;

	/** 金额指定的单位 */
	@FXML
	protected Label lbUnit;
	
	/**
	 * Disabled and enabled together with the account combo by onApprove and onExecution.
	 */
	@FXML
	protected Label lbAccount;
	
	/** 篮子试算 */
	@FXML
	protected Label btnCalculate;
	/** 金额后面的单位label */
	@FXML
	private Label amtMag;
	/** 数量后面的单位label */
	@FXML
	private Label qtyMag;
	
	/** 账号  */
	@FXML
	protected CheckComboBox<CcsFundAccount> cmbAccount;
	
	/**篮子类型选择 */
	@FXML
	protected ComboBox<Basket> cmbBasket;
	
	/** 价格 */
	@FXML
	protected ComboBox<MxNode> cmbPrice;
	
	/** 价格限制类型 */
	@FXML
	protected ComboBox<MxNode> cmbLmtPriceType;

	/** 策略  */
	@FXML
	protected ComboBox<MxNode> cmbStg;
	
	/** 买入  */
	@FXML
	protected RadioButton radioBuy;
	
	/** 卖出  */
	@FXML
	protected RadioButton radioSell;

	/** 买卖 （双边）  */
	@FXML
	protected RadioButton radioBuySell;
	
	/** 浮动 */
	@FXML
	protected Spinner<Double> spinFloat;
	
	/** 执行比例 */
	@FXML
	protected Spinner<Double> spinExeRatio;
	
	/** 数量  */
	@FXML
	private TextField txtCount;
	
	/** 金额  */
	@FXML
	protected TextField txtMoney;
	
	/** 资产比例  */
	@FXML
	protected TextField txtAssetPct;
	
	/** 可用买入比例  */
	@FXML
	protected TextField txtCanBuyPct;
	
	/** 可用卖出比例  */
	@FXML
	protected TextField txtCanSellPct;
	
	/** 分摊数量  */
	@FXML
	protected TextField txtCountForAdj;
	
	/**
	 * Visible only while the strategy raw is "2", through a binding set in initCount.
	 */
	@FXML
	protected HBox hboxMoney;
	
	/**
	 * Visible only while the strategy raw is "3".
	 */
	@FXML
	protected HBox hboxAsset;

	/**
	 * Visible only while the strategy raw is "4".
	 */
	@FXML
	protected HBox hboxCanBuy;

	/**
	 * Visible only while the strategy raw is "5".
	 */
	@FXML
	protected HBox hboxCanSell;
	
	/**
	 * Visible only while the strategy raw is "1"; the quantity magnitude label follows it.
	 */
	@FXML
	protected HBox hboxCount;

	/**
	 * Visible only while the strategy raw is "6".
	 */
	@FXML
	protected HBox hboxCountForAdj;
	
	/**
	 * Made visible by onExecution.
	 */
	@FXML
	protected HBox hboxExeRatio;

	/**
	 * Holds the inventory and smart-sell checkboxes, which hideAndShow attaches or detaches by
	 * direction.
	 */
	@FXML
	protected HBox vBoxAddition;
	
	/** 持仓不足自动使用库存票  */
	@FXML
	protected CheckBox checkBoxUseInventory;
	
	/** 智能卖出选项  */
	@FXML
	protected CheckBox checkBoxSmartSell;

	/**
	 * Two-way bound to the model's canModify property. Its container is shown by controlsDisable
	 * only in normal mode and only when the price limit raw is not "2".
	 */
	@FXML
	protected CheckBox cbCanModify;
	
	/**
	 * Message shown by order when no account is checked and the panel type is neither "3" nor "4";
	 * setAccntSizeTip replaces it.
	 */
	private String accntSizeTip = "未选择账号";
	
	//浮动价格输入控制
	protected DoubleSpinnerCtrl ctrlFloat = new DoubleSpinnerCtrl(false, 6, 3);
	
	/**
	 * Controls the execution ratio spinner. initPrice narrows it to two decimals, length 3 and a
	 * maximum of 100.
	 */
	protected DoubleSpinnerCtrl ctrlRatio = new DoubleSpinnerCtrl(false, 6, 3);
	
	/** 账号 */
	protected ObservableList<CcsFundAccount> listAccount = FxUtils.newList();
	
	/**
	 * Guards renderBasket so the basket combo listener and the table columns are set up once, even
	 * if the reference-data done flag fires again.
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
	 * Instruction being viewed or executed, null for a fresh order. setParam, normalAlgoChange and
	 * order check it for null; fillInstruction does not.
	 */
	protected Instruction instruction;
	/**
	 * Button texts chosen by onBsChange. The current one is kept in currentBsSimbol and passed to
	 * the confirmation dialog on panels other than "0" and "4".
	 */
	private String buySimbol = "买入";
	private String sellSimbol = "卖出";
	private String bsSimbol = "买卖";
	private String currentBsSimbol = "";
	/**
	 * Title of the order confirmation dialog; when empty, order uses a default title.
	 */
	private String confirmSimbol = "";
	/**
	 * Full algorithm list from algoFunc. initAlgo gives it to the buy combo at start and gives the
	 * separately filled regularBasketAlgo to the sell combo.
	 */
	ObservableList<MxNode> regularBasketAlgoAll;
	ObservableList<MxNode> regularBasketAlgo = FxUtils.newList();
	/**
	 * Subset of the algorithms whose raw is in limitAlgoRaws. controlsDisable restricts both
	 * algorithm combos to it when the price limit raw is "1", "4" or "5".
	 */
	ObservableList<MxNode> regularBasketAlgoLimit = FxUtils.newList();
	/**
	 * Raw algorithm values kept under those limit types. They also pick the setParam branch that
	 * passes the direction as a limit-price hint.
	 */
	List<String> limitAlgoRaws =Arrays.asList("19", "20");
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
	protected Label lbPriceLmtType;
	@FXML
	protected ComboBox<MxNode> cmbAlgoBuy;
	@FXML
	protected ComboBox<MxNode> cmbAlgoSell;
	@FXML
	private Label lbStatusBuy;
	@FXML
	private Label lbStatusSell;
	@FXML
	private Label lbAlgoDescBuy;
	@FXML
	private Label lbAlgoDescSell;
	
	/**
	 * Marks whether the buy-side algorithm parameters were confirmed. A successful setParam or
	 * fillInstruction sets it. It is cleared when the buy algorithm selection changes, or when a
	 * non-repo basket is chosen while the buy end hour is 15. order checks it before algorithm
	 * submissions.
	 */
	private Boolean buyIsSet = false;
	/**
	 * Same flag for the sell side, kept by the matching sell listeners.
	 */
	private Boolean sellIsSet = false;
		
	/** 篮子基础数据加载完成刷新UI */
	private ChangeListener<? super Boolean> refListener = (ob, old, now) -> {
		// Runs on whatever thread flips the reference-data done flag, so the render is posted to
		// the FX thread. renderBasket ignores the call unless done is true and nothing has been
		// rendered yet.
		System.out.println("refListener");
		Platform.runLater(() -> renderBasket(now));
	};
	
	/** 篮子列表变化时刷新篮子下拉框 */
	private ChangeListener<? super Boolean> basketLis = (ob, old, now) -> {
		// Remembers the old selection, then rebuilds the combo from copies of the model's baskets.
		// If the model still contains that basket it is reselected; otherwise the first entry is
		// chosen.
		Basket lastBsk = cmbBasket.getSelectionModel().getSelectedItem();
		cmbBasket.getItems().clear();
		cmbBasket.getSelectionModel().clearSelection();
		for (Basket bskt : basketMngModel.getList()) {			
			cmbBasket.getItems().add(bskt.copy(true));
		}
		if (basketMngModel.getList().contains(lastBsk))
			cmbBasket.getSelectionModel().select(lastBsk);
		else
			cmbBasket.getSelectionModel().clearAndSelect(0);
	};
	
	//表格的数据列表
	protected MxList<BasketTradeItem> mxList = new MxList<>();
	
	/**
	 * Matches by substring on code or name and records the outcome on the item through setVisible,
	 * which order reads later. An empty search box matches every item, because any string contains
	 * the empty string. Typing "600" keeps a code such as "600519" and hides codes without that
	 * substring.
	 */
	protected Predicate<BasketTradeItem> pd = en -> {
		String text = searchTxt.getText().trim();
		if(en.getItem().getSecurityId().contains(text) 
					|| en.getItem().getSecurityName().contains(text)) {
			en.setVisible(true);
			return true;
		}else {
			en.setVisible(false);
			return false;
		}
	};
	
	/** 查询框内容变化时过滤证券 */
	protected InvalidationListener lstnSearch = ob -> {
		// Re-applies pd over the model's full item list on every change of the search text, so
		// clearing the box brings every item back.
		mxList.filter(model.getItems(), pd);
	};
	
	/** 加载完成刷新UI */
	private ChangeListener<? super Boolean> itemListener = (ob, old, now) -> {
		// The snapshot is taken while holding the model list's lock, so other code synchronizing
		// on that list cannot change it mid-copy. Each item's selected property also gets the
		// model's listener, so selection changes reach the model. The table update is posted to
		// the FX thread with the snapshot, not the live list.
		System.out.println("itemListener");
		List<BasketTradeItem> newList = Collections.synchronizedList(new ArrayList<BasketTradeItem>());
		synchronized (model.getItems()) {
			newList.addAll(model.getItems());
			for (int i = 0; i < model.getItems().size(); i++) {
				model.getItems().get(i).selectedProperty().addListener(model.lstn);;	
			}
		}
		Platform.runLater(() -> {
			mxList.update(newList, pd);
			if(p != null){
				p.layout();
			}
			tableItems.layout();
		});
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
	private CcsAccountMap accountMap;
	
	/**
	 * Removes the three listeners added in initialize, so the injected models no longer call back
	 * into this part, then empties the model's items.
	 */
	@PreDestroy
	private void close() {
		refMng.doneProperty().removeListener(refListener);
		model.changedProperty().removeListener(itemListener);
		basketMngModel.changedProperty().removeListener(basketLis);
		model.getItems().clear();
	}
	
	@FXML
	public void initialize(){
		// initCtrls runs first, so the model bindings and the direction toggle exist before the
		// basket combo and the table are built below.
		initCtrls();
		btnCalculate.setOnMouseClicked(e -> trialCalculate());
		initBuySellColumn();
		tableItems.setPlaceholder(new Label());
		// Renders at once if reference data is already loaded. Otherwise the listener added on the
		// next line triggers the render when loading completes.
		renderBasket(refMng.doneProperty().get());
		refMng.doneProperty().addListener(refListener);
		model.changedProperty().addListener(itemListener);
		basketMngModel.changedProperty().addListener(basketLis);
		searchTxt.textProperty().addListener(lstnSearch);
		initAlgo();
		initUserPre();
		lbPriceLmtType.getTooltip().setText("上限：指令生成的价格为交易买入执行的上限价格\r\n"
				+ "下限：指令生成的价格为交易卖出执行的下限价格\r\n"
				+ "不限：指令生成的价格只做参考，不限制交易执行时的真实价格\r\n"
				+ "限制：交易执行只能严格按照指令生成的价格来执行，且不允许撤改");
	}
	
	@Override
	protected void afterTableRestore() {
		// Forces the buy price column visible whenever the afterTableRestore hook runs, overriding
		// the state it had.
		colBuyPrice.setVisible(true);
	}
	
	/**
	 * 获取用户设置的篮子交易默认属性
	 */
	public void initUserPre() {
		settings.setType("5", "200065002");
		settings.doSet();
	}

	/**
	 * 篮子试算操作
	 */
	private void trialCalculate() {
			// Refuses to open the trial dialog when nothing is selected. The dialog still receives
			// the full item list, not only the selected items.
			if(!getAlert().check(model.getSelectedList().size() > 0,
					AlertType.WARNING, "没有有效的成分股")) {
				return;
			}
		    TrialCalculateDialog trialDialog = of.create(TrialCalculateDialog.class);
		    MxDialog dialog = df.create(trialDialog, "篮子试算");
		    trialDialog.create(model.getItems());
			dialog.launch();  	        
	}

	private void initAlgo() {
		// Gives the algorithm model a handle on the trade model before any dialog or request reads
		// it.
		model.algoModel.setBasketTradeModel(this.model);
		// Moves the shared content box into the newly selected tab, because a JavaFX node can have
		// only one parent. It then sets the model's normal flag to true for any tab other than
		// tabAlgo, which runs normalAlgoChange through the listener added in initPriceType.
		tabParam.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			System.err.println("tabParam.getSelectionModel().selectedItemProperty()");
			old.setContent(null);
			now.setContent(hbContent);			
			model.setNormal(now != tabAlgo);
			algoShowChange();
			hideAndShow();
		});
		
		// The parameter label containers start detached; algoShowChange re-inserts them only while
		// the algorithm tab is selected.
		hbParam.getChildren().remove(lbParamBuy.getParent());
		hbParam.getChildren().remove(lbParamSell.getParent());		
		lbParamBuy.getStyleClass().add("btnOperation");
		lbParamSell.getStyleClass().add("btnOperation");		
		FxUtils.makePC(lbParamBuy, "red", true);
		FxUtils.makePC(lbParamSell, "red", true);
		
		// A confirmed dialog marks the buy side as set and relabels it. A cancelled dialog leaves
		// buyIsSet unchanged and only flags the status as an error. Panel type "3" skips the
		// status styling in both cases.
		lbParamBuy.setOnMouseClicked(event->{
			if(setParam(cmbAlgoBuy, model.algoModel.getAlgoBuy(),true)) {
				buyIsSet = true;
				if(!StringUtils.belongto(model.getInstructionPanelType(), "3")) {
					FxUtils.makePC(lbStatusBuy, "right", true);
				}
				lbParamBuy.setText("已设置");
				FxUtils.makePC(lbParamBuy, "red", false);
			}else {
				if(!StringUtils.belongto(model.getInstructionPanelType(), "3")) {
					FxUtils.makePC(lbStatusBuy, "error", true);
				}
			}
		});
		
		// Mirrors the buy handler for the sell side, setting the pseudo-classes directly on the
		// status label.
		lbParamSell.setOnMouseClicked(event->{
			if(setParam(cmbAlgoSell, model.algoModel.getAlgoSell(),false)) {
				sellIsSet = true;
				if(!StringUtils.belongto(model.getInstructionPanelType(), "3")) {
					lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), true);
				}
				lbParamSell.setText("已设置");
				FxUtils.makePC(lbParamSell, "red", false);
			}else {
				if(!StringUtils.belongto(model.getInstructionPanelType(), "3")) {
					lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
				}
			}
		});
		
		// The two-way binding keeps the combo and the model's buy algorithm type equal, so
		// selections made in fillInstruction or controlsDisable also land in the model.
		cmbAlgoBuy.valueProperty().bindBidirectional(model.algoModel.algoTypeBuyProperty());
		// Any change of buy algorithm invalidates earlier parameters. The set flag is cleared and
		// the status switches from right to error, so the dialog must be confirmed again before
		// order accepts an algorithm submission.
		cmbAlgoBuy.getSelectionModel().selectedItemProperty().addListener((InvalidationListener)ob ->{
			System.err.println("cmbAlgoBuy.getSelectionModel().selectedItemProperty()");
			buyIsSet = false;
			lbParamBuy.setText("未设置");
			FxUtils.makePC(lbParamBuy, "red", true);
			lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
			lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
		});
		
		cmbAlgoSell.valueProperty().bindBidirectional(model.algoModel.algoTypeSellProperty());
		cmbAlgoSell.getSelectionModel().selectedItemProperty().addListener((InvalidationListener)ob ->{
			System.err.println("cmbAlgoSell.getSelectionModel().selectedItemProperty()");
			sellIsSet = false;
			lbParamSell.setText("未设置");
			FxUtils.makePC(lbParamSell, "red", true);
			lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
			lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
		});
		// The limit subset is filtered by raw value. With algorithms raw "14", "19" and "20"
		// available, regularBasketAlgoLimit receives the "19" and "20" nodes. Both combos get
		// their lists and a first selection only when at least one algorithm exists.
		regularBasketAlgoAll = algoFunc.getRegularBasketAlgo();
		regularBasketAlgo.addAll(regularBasketAlgoAll);
		for(MxNode algoNode : regularBasketAlgoAll) {
			if(limitAlgoRaws.contains(algoNode.getRaw())) {
				regularBasketAlgoLimit.add(algoNode);
			}
		}
		if(regularBasketAlgoAll.size()>0) {
			cmbAlgoBuy.setItems(regularBasketAlgoAll);
			cmbAlgoBuy.getSelectionModel().select(0);
			cmbAlgoSell.setItems(regularBasketAlgo);
			cmbAlgoSell.getSelectionModel().select(0);
		}

		lbAlgoDescBuy.setOnMouseClicked(event->{
			AlgoAnnotationDialog();
		});
		lbAlgoDescSell.setOnMouseClicked(event->{
			AlgoAnnotationDialog();
		});
		// Sell algorithm controls start disabled to match the buy direction already chosen in
		// initBuyOrSell; the direction listener enables the side in use later.
		cmbAlgoSell.getParent().setDisable(true);
	
	}
	
	/**
	 * Opens the algorithm notes dialog in basket mode; both description labels use it.
	 */
	private void AlgoAnnotationDialog() {
		AlgoAnnotationDialog obj = of.create(AlgoAnnotationDialog.class);
		obj.isBasket(true);
		MxDialog dialog = df.create(obj, "算法注释");
		dialog.launch();
	}

	/**
	 * Both parameter containers are detached first, so re-adding never duplicates them, and
	 * nothing is re-added off the algorithm tab. In two-sided mode they go to positions 5 and 6 of
	 * hbParam; for one direction only the matching one goes to position 5. Both inserts need at
	 * least five other children present.
	 */
	private void algoShowChange() {
		hbParam.getChildren().remove(lbParamBuy.getParent());
		hbParam.getChildren().remove(lbParamSell.getParent());
		if(!tabParam.getSelectionModel().getSelectedItem().equals(tabAlgo)) return;
		if(radioBuySell.isSelected()) {
			hbParam.getChildren().add(5, lbParamBuy.getParent());
			hbParam.getChildren().add(6, lbParamSell.getParent());
		}else {
			hbParam.getChildren().add(5, radioBuy.isSelected()?lbParamBuy.getParent():lbParamSell.getParent());
			hbParam.getChildren().remove(radioBuy.isSelected()?lbParamSell.getParent():lbParamBuy.getParent());
		}

	}
	
	/**
	 * Picks the dialog from the selected algorithm raw. "14" uses the default dialog, "15" and
	 * "16" the WAP dialog without a price hint, and "19" and "20" the WAP dialog with the
	 * direction as hint. Preset times come from the user settings when algorithm defaults are
	 * enabled. Any other raw opens nothing. The result is true only when the dialog closes with
	 * OK.
	 */
	private boolean setParam(ComboBox<MxNode> cmbAlgo, AlgoModel algoModel, boolean isBuy) {
		String algoType = cmbAlgo.getSelectionModel().getSelectedItem().getRaw();
		boolean isRepo = isAllRepo(cmbBasket.getSelectionModel().getSelectedItem());
		MxDialog dialog = null;
		switch(algoType) {
		case "14":
			AlgoMiseDefaultDialog obj = of.create(AlgoMiseDefaultDialog.class);
			if(settings.isAlgoEnable()) {
				obj.start = settings.getAlgoBeginTime();
				obj.end = settings.getAlgoEndTime();
			}
			obj.setMise(algoModel); 
			obj.isAllRepo = isRepo;	
			dialog = df.create(obj, "参数设置");
			// On panel types "3" and "4", the parameters stay editable only when a loaded
			// instruction exists and allows modification; otherwise the dialog opens read-only.
			if(StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3","4"})) {
				if(instruction!=null
				&& instruction.isCanModify()) {
					obj.anchorPane.setDisable(false);
				}else {
					obj.anchorPane.setDisable(true);
				}
			}
			break;
		case "15":	
		case "16":
			AlgoMiseWapDialog objWap = of.create(AlgoMiseWapDialog.class);
			if(settings.isAlgoEnable()) {
				objWap.start = settings.getAlgoBeginTime();
				objWap.end = settings.getAlgoEndTime();
			}
			objWap.setMise(algoModel);
			objWap.setLimitPriceHint(null);
			objWap.isAllRepo = isRepo;	
			dialog = df.create(objWap, "参数设置");
			if(StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3","4"})) {
				if(instruction!=null
				&& instruction.isCanModify()) {
					objWap.setDisable(false);
				}else {
					objWap.setDisable(true);
				}
			}
			break;
		case "19":	
		case "20":
			AlgoMiseWapDialog objLimit = of.create(AlgoMiseWapDialog.class);
			if(settings.isAlgoEnable()) {
				objLimit.start = settings.getAlgoBeginTime();
				objLimit.end = settings.getAlgoEndTime();
			}
			objLimit.setMise(algoModel);
			objLimit.setLimitPriceHint(isBuy);
			objLimit.isAllRepo = isRepo;	
			dialog = df.create(objLimit, "参数设置");
			if(StringUtils.belongto(model.getInstructionPanelType(), new String[] {"3","4"})) {
				if(instruction!=null
				&& instruction.isCanModify()) {
					objLimit.setDisable(false);
				}else {
					objLimit.setDisable(true);
				}
			}
			break;
		}
		if(dialog!=null && dialog.launch() == ButtonType.OK) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 该篮子是否全是回购证券
	 */
	private boolean isAllRepo(Basket basket) {
		// Returns true only when every item's security type equals "REPO". A basket with no items
		// also counts as all repo, since the loop never clears the flag.
		boolean isRepo = true;
		for(BasketItem ba:basket.getList()) {
			if(!ba.getSecurityType().equals("REPO")) {
				isRepo = false;
				break;
			}
		}
		return isRepo;
	}
	
	/**
	 * Links each buy or sell child column to its group column, so turning a child on also shows
	 * the group.
	 */
	private void initBuySellColumn() {
		addVisibleListerner(colSellCount, colSell);
		addVisibleListerner(colSellPrice, colSell);
		addVisibleListerner(colLimitLow, colSell);
		
		addVisibleListerner(colBuyCount, colBuy);
		addVisibleListerner(colBuyPrice, colBuy);
		addVisibleListerner(colLimitUp, colBuy);
	}
	
	  private void addVisibleListerner(TableColumn<?, ?> col, TableColumn<?, ?> colParent) {
		  // Only ever shows the group column. Hiding all children leaves the group's visibility as
		  // it was.
		  col.visibleProperty().addListener((ob,old,now) ->{
			  System.err.println("col.visibleProperty()");
			  if(now) {
				  colParent.setVisible(true);
			  }
		  });
	  }

	/**
	 * 组合渲染篮子类型选择，设置item 选中监听等
	 */
	protected void renderBasket(boolean done){
		// The body runs once, on the first call with done true.
		if(done && !hasRender) {
			hasRender = true;
			//显示篮子类型列表
			cmbBasket.getItems().setAll(basketMngModel.getList());
			//篮子类型选中状态变化
			cmbBasket.getSelectionModel().selectedItemProperty().addListener((ob, old, now)->{
				System.err.println("cmbBasket.getSelectionModel()");
				long b = System.currentTimeMillis();
				// The new basket is stored in the shared basket info before the null check, so
				// clearing the combo also clears the info's basket.
				getBi().setBasket(now);
				if(now == null) return;
				// For a basket holding any non-repo item, parameters ending at hour 15 are no
				// longer accepted and that side is marked unset. For example, switching from an
				// all-repo basket to one holding a stock, with buy parameters ending at 15, clears
				// buyIsSet. Panel types "3" and "4" keep the status styling unchanged.
				boolean allRepo = isAllRepo(now);
				if(!allRepo) {
					if(buyIsSet
					&& model.algoModel.getAlgoBuy().getEndHour() == 15) {
						buyIsSet = false;
						if(!StringUtils.belongto(model.getInstructionPanelType(), "3","4")) {
							lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
							lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
						}
					}
				}
				if(!allRepo) {
					if(sellIsSet 
					&& model.algoModel.getAlgoSell().getEndHour() == 15) {
						sellIsSet = false;
						if(!StringUtils.belongto(model.getInstructionPanelType(), "3","4")) {
							lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
							lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
						}
					}					
				}
				logger.info("cmb change lis takes:" + (System.currentTimeMillis() - b));
			});
			//默认选中第一个篮子筛选条件
			if(!cmbBasket.getItems().isEmpty()) {
				cmbBasket.getSelectionModel().select(0);
			} else {
				// With no baskets at all, a blank Basket is added and selected so the combo still
				// has a selection.
				Basket basket = new Basket();
				cmbBasket.getItems().add(basket);
				cmbBasket.getSelectionModel().select(basket);
			}
			// Each click reloads the items from the basket model. It keeps the previous selection
			// if that basket is still present, otherwise selects the first entry.
			cmbBasket.setOnMouseClicked(e->{
				Basket lastBsk = cmbBasket.getSelectionModel().getSelectedItem();
				cmbBasket.getItems().setAll(basketMngModel.getList());
				if(basketMngModel.getList().contains(lastBsk))
					cmbBasket.getSelectionModel().select(lastBsk);
				else
					cmbBasket.getSelectionModel().clearAndSelect(0);
			});			
			// Table columns are created only here, after the first basket selection.
			createTable();
		}
	}
	
	/**
	 * 买入还是卖出
	 */
	private void initBuyOrSell() 
	{
		// The handler dispatches on each radio's fx:id. In each case the other model direction
		// flags are cleared before the chosen one is set, and only the algorithm combo of the
		// active side, or both, is enabled.
		ToggleGroup group = new ToggleGroup();
		radioBuy.setToggleGroup(group);
		radioSell.setToggleGroup(group);
		radioBuySell.setToggleGroup(group);
		group.selectedToggleProperty().addListener((ob, oldV, newV) -> {
			// A null toggle, meaning nothing is selected, is ignored.
			if(!(newV instanceof RadioButton)) {
				return;
			}
			
			RadioButton radio = RadioButton.class.cast(newV);
			switch (radio.getId())
			{
			    case "radioBuy":
			    	bi.setBuy(true);
			    	bi.setSell(false);
			    	model.setSell(false);
			    	model.setBuySell(false);
			    	model.setBuy(true);		    	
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
			}
			// After the flags change, the parameter placement, the column visibility and the order
			// button are refreshed in that order.
			algoShowChange();
			hideAndShow();
			onBsChange();
		});
		
		// Selecting Buy here fires the listener above, so the model starts in buy mode with the
		// buy layout applied.
		radioBuy.setSelected(true);
		model.buyStg(model.getStg());
		model.onBsChange(true);
	}
	
	/**
	 * 初始化价格下拉框和浮动价格
	 */
	private void initPrice() 
	{
		// The current gear node supplies both the list of choices and the selected entry.
		cmbPrice.setItems(model.getGear().getNodes());
		cmbPrice.getSelectionModel().select(model.getGear());
		cmbPrice.selectionModelProperty().addListener((ob, oldV, newV) -> {
			if (newV != null && "11".equals(cmbPrice.getSelectionModel().getSelectedItem().getRaw())){
				spinFloat.getEditor().setText("");
				spinFloat.setDisable(true);
			}else{
				spinFloat.setDisable(false);
			}
			Platform.runLater(()->{
				if(p!=null) {
					p.layout();
				}
			});
		});

		// Bound both ways, so the gear selections made by fillInstruction and normalAlgoChange
		// reach the model.
		cmbPrice.valueProperty().bindBidirectional(model.gearProperty());
		ctrlFloat.ctrl(spinFloat);
		SpinnerUtils.arrowsStyle(spinFloat);
		// The float editor text is bound to the model's floating property, then blanked so the
		// field starts empty.
		MxBindings.bindSDMinus(spinFloat.getEditor().textProperty(), model.floatingProperty());
		spinFloat.getEditor().setText("");		
		
		ctrlRatio.ctrl(spinExeRatio);
		ctrlRatio.setScale(2);
		ctrlRatio.setLen(3);
		ctrlRatio.setMax(100f);
		SpinnerUtils.arrowsStyle(spinExeRatio);
		// The ratio editor text is bound to the model's execution ratio in the same way as the
		// float editor.
		MxBindings.bindSDMinus(spinExeRatio.getEditor().textProperty(), model.exeRatioProperty());
		
		// Applies the current unit once, then again on each change of the model's percent flag;
		// onFloatingUnit flips that flag.
		onUnit();
		model.pctUnitProperty().addListener((InvalidationListener) ob -> onUnit());		
		lbUnit.getStyleClass().add("lbPercentYuan");		
	}
	
	/**
	 * 初始化执行数量，分摊数量，执行金额，组合分摊的控价隐藏显示
	 */
	private void initCount() 
	{	

		// The strategy combo is two-way bound to the model. Each sizing box below is visible only
		// for its strategy raw: "1" count, "6" apportioned count, "2" money, "3" asset percent,
		// "4" can-buy percent and "5" can-sell percent. Any other raw shows none of them.
		cmbStg.setItems(model.getStg().getNodes());
		cmbStg.getSelectionModel().select(model.getStg());
		cmbStg.valueProperty().bindBidirectional(model.stgProperty());
		hboxCount.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("1"), model.stgProperty()));
		txtCount.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 9, 2)));
		MxBindings.bindSD(txtCount.textProperty(), model.countBskProperty());
		// Reformats the text the binding just wrote, so the initial model value shows as a price
		// string.
		txtCount.setText(StringUtils.toPriceStr(txtCount.getText()));
		qtyMag.visibleProperty().bind(hboxCount.visibleProperty());
		TextFieldUtils.showMagnitude(qtyMag, txtCount);
//分摊数量输入框
		hboxCountForAdj.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("6"), model.stgProperty()));
		MxBindings.bindSD(txtCountForAdj.textProperty(), model.countBskForAdgustProperty());
		txtCountForAdj.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 9, 2)));
//分摊数量输入框末尾展示小数点后两位txtCountForAdj
		txtCountForAdj.setText(StringUtils.toPriceStr(txtCountForAdj.getText()));		

		hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("2"), model.stgProperty()));
		txtMoney.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2), null, new DoubleFilter(true, 12, 2)));
		MxBindings.bindSD(txtMoney.textProperty(), model.moneyProperty());
		txtMoney.setText(StringUtils.toPriceStr(txtMoney.getText()));	

		amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
		TextFieldUtils.showMagnitude(amtMag, txtMoney);		

		hboxAsset.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("3"), model.stgProperty()));
		hboxCanBuy.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("4"), model.stgProperty()));
		hboxCanSell.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getStg().is("5"), model.stgProperty()));

		// The three percentage boxes are each limited by setLess100, bound to their model property
		// and reformatted in the same way.
		TextFieldUtils.setLess100(txtAssetPct);
		MxBindings.bindSD(txtAssetPct.textProperty(), model.assetPctProperty());
		txtAssetPct.setText(StringUtils.toPriceStr(txtAssetPct.getText()));
					
		TextFieldUtils.setLess100(txtCanBuyPct);
		MxBindings.bindSD(txtCanBuyPct.textProperty(), model.canBuyPctProperty());
		txtCanBuyPct.setText(StringUtils.toPriceStr(txtCanBuyPct.getText()));
		
		TextFieldUtils.setLess100(txtCanSellPct);
		MxBindings.bindSD(txtCanSellPct.textProperty(), model.canSellPctProperty());
		txtCanSellPct.setText(StringUtils.toPriceStr(txtCanSellPct.getText()));
	}

	/**
	 * 初始化其他的checkbox 控件和合计信息的绑定
	 */
	private void initOthers() 
	{
		// Smart-sell is detached at start, matching the default buy direction. hideAndShow
		// re-attaches it for sell and two-sided modes.
		checkBoxUseInventory.selectedProperty().bindBidirectional(model.useInventoryProperty());
		checkBoxSmartSell.selectedProperty().bindBidirectional(model.smartSellProperty());
		vBoxAddition.getChildren().remove(checkBoxSmartSell);
		cbCanModify.setSelected(true);
		cbCanModify.selectedProperty().bindBidirectional(model.canModifyProperty());
		model.setBuy(true);
		// The error label is attached at the top of the item box only while the model's error text
		// is non-empty. Its tooltip repeats the full text.
		Bindings.bindBidirectional(lbErrInfo.textProperty(), model.errInfoProperty());
		vBoxItems.getChildren().remove(lbErrInfo);
		Tooltip tooltip = new Tooltip();
		lbErrInfo.setTooltip(tooltip);
		model.errInfoProperty().addListener((ob,oldV,newV)->{
			tooltip.setText(newV);
			if(StringUtils.isEmpty(newV)) {
				vBoxItems.getChildren().remove(lbErrInfo);
			}else if(!vBoxItems.getChildren().contains(lbErrInfo)){
				vBoxItems.getChildren().add(0,lbErrInfo);
			}
		});

		// The totals are one-way text bindings from the model and the basket info; amounts show
		// two decimals.
		MxBindings.bindSD(lbMoney.textProperty(), model.amountProperty(), 2);
		MxBindings.bindSD(tpAmt.textProperty(), model.amountProperty(), 2);
		MxBindings.bindSI(lbCountAll.textProperty(), getBi().totalCountProperty());
		MxBindings.bindSI(lbCount.textProperty(), model.numProperty());
		MxBindings.bindSI(lbCountUp.textProperty(), getBi().upCountProperty());
		MxBindings.bindSI(lbCountDown.textProperty(), getBi().downCountProperty());
		MxBindings.bindSI(lbCountStop.textProperty(), getBi().stopCountProperty());

		/** 下跌 */
		Bindings.bindBidirectional(cboxDown.selectedProperty(), model.filterDownProperty());
		/** 上涨 */
		Bindings.bindBidirectional(cboxUp.selectedProperty(), model.filterUpProperty());
		/** 全部 */
		Bindings.bindBidirectional(cboxAll.selectedProperty(), model.filterAllProperty());
	}
	
	/** 初始化选择框等组件 */
	protected void initCtrls() {
		// Order matters. The direction listener registered in initBuyOrSell calls hideAndShow,
		// which reads the price-limit combo filled by initPriceType. initOthers then binds the
		// checkboxes that hideAndShow attaches and detaches.
		initPriceType();
		initAcc();
		initBuyOrSell();
		initPrice();
		initCount();
		initOthers();
	}
	
	/** 初始化价格限制类型 */
	private void initPriceType() {
		// The can-modify container starts hidden; controlsDisable decides when it appears.
		cbCanModify.getParent().setVisible(false);
		cmbLmtPriceType.setItems(model.getPriceLimitType().getNodes());
		cmbPrice.getSelectionModel().select(model.getPriceLimitType());
		cmbLmtPriceType.valueProperty().bindBidirectional(model.priceLimitTypeProperty());
		// Any change of price limit type re-runs controlsDisable, which may swap the algorithm
		// lists and the column layout.
		cmbLmtPriceType.valueProperty().addListener((ob,oldV,newV) -> {
			controlsDisable();
		});
		// The model's normal flag changes when the user switches tabs, through the tab listener in
		// initAlgo.
		model.normalProperty().addListener((ob,oldV,newV) -> {
				normalAlgoChange(newV);
		});
		model.priceLimitTypeBuy(model.priceLimitTypeProperty().get());
	}

	private void normalAlgoChange(Boolean newV) {
		// Reloads the model's strategy and price type nodes for the new mode before any
		// instruction values are restored.
		model.reloadBuyStgAndPriceType();
		// Only when switching to the algorithm tab with an instruction loaded are its gear and
		// float restored. The unit is set before the text because a unit change runs onUnit, which
		// resets the editor text. A zero float price selects percent mode: float price 0 with
		// percent 1.5 shows "1.5" with "%".
		if(!newV
		&&instruction != null 
		&&instruction.getBasketOrderAdvice() != null) {
			// For price type "12" on the execution panel, the gear combo is unlocked and node "12"
			// is removed from the gear list, so the combo no longer offers it.
			if("12".equals(Integer.toString(instruction.getBasketOrderAdvice().getPriceType()))
			&& isExePart()) {
				cmbPrice.setDisable(false);
				model.getGear().removeNode("12");
			}else {
				cmbPrice.getSelectionModel().select(model.getGear().getNode(Integer.toString(instruction.getBasketOrderAdvice().getPriceType())));
			}
			if (instruction.getBasketOrderAdvice().getFloatPrice() == 0) {
				model.setPctUnit(true);
				lbUnit.setText("%");
				spinFloat.getEditor().setText(String.valueOf(instruction.getBasketOrderAdvice().getFloatPercent()));
			}else {
				model.setPctUnit(false);
				lbUnit.setText("元");
				spinFloat.getEditor().setText(String.valueOf(instruction.getBasketOrderAdvice().getFloatPrice()));
			}
		}
		model.calSecs();
		controlsDisable();
	}

	/** 控件禁用控制 */
	protected void controlsDisable() {
		// Nothing happens until a price limit type is chosen.
		if(cmbLmtPriceType.getValue() == null) return;
		cbCanModify.getParent().setVisible(false);
		// Panel type "3" locks the price controls and other panels unlock them here, though later
		// branches may lock them again.
		if("3".equals(model.getInstructionPanelType())) {
			priceControlDisable(true);
		}else {
			priceControlDisable(false);
		}
		// Normal mode only decides the can-modify box, which is shown for every limit type except
		// raw "2".
		if(model.isNormal()) {
			if(!"2".equals(cmbLmtPriceType.getValue().getRaw())) {
				cbCanModify.getParent().setVisible(true);
			}			
		}else {
			if("4".equals(model.getInstructionPanelType())) {
				priceControlDisable(true);
			}
			// In algorithm mode, limit types "1", "4" and "5" restrict both combos to the limit
			// algorithms. A current choice survives only if its raw is in limitAlgoRaws; otherwise
			// the first entry is selected, so buy algorithm "14" under type "4" becomes the first
			// of the "19"/"20" entries. Case "3" locks the price controls and then continues into
			// the default, which restores the full list.
			switch(cmbLmtPriceType.getValue().getRaw()) {
			case "4":
			case "5":
			case "1":
				// With no limit algorithms available, both combos are emptied and cleared, and the
				// method returns before hideAndShow.
				if(regularBasketAlgoLimit.size() == 0) {
					cmbAlgoBuy.setItems(regularBasketAlgoLimit);
					cmbAlgoBuy.setValue(null);
					cmbAlgoSell.setItems(regularBasketAlgoLimit);
					cmbAlgoSell.setValue(null);
					return;
				}
				cmbAlgoBuy.setItems(regularBasketAlgoLimit);
				cmbAlgoSell.setItems(regularBasketAlgoLimit);
				if(regularBasketAlgoLimit.isEmpty()) {
					cmbAlgoBuy.getValue().setRaw("");
					cmbAlgoSell.getValue().setRaw("");
				}else {
					if(cmbAlgoBuy.getValue() == null) {
						cmbAlgoBuy.getSelectionModel().select(0);
					}
					if(cmbAlgoSell.getValue() == null) {
						cmbAlgoSell.getSelectionModel().select(0);
					}
					String buyOldRaw = cmbAlgoBuy.getValue().getRaw();
					if(!limitAlgoRaws.contains(buyOldRaw)) {
						cmbAlgoBuy.getSelectionModel().select(0);
					}
					String sellOldRaw = cmbAlgoSell.getValue().getRaw();
					if(!limitAlgoRaws.contains(sellOldRaw)) {
						cmbAlgoSell.getSelectionModel().select(0);
					}
				}
				break;
			case "3":
				priceControlDisable(true);
			default:
				cmbAlgoBuy.setItems(regularBasketAlgo);
				cmbAlgoSell.setItems(regularBasketAlgo);

			}
		}
		// Column and checkbox visibility is recomputed on every path that reaches the end.
		hideAndShow();
	}
	
	/**
	 * 初始化账户，从accountMap 当中获取所有的账户
	 */
	protected void initAcc()
	{
		try {
			// Without an account map, the method returns before any combo setup, leaving
			// cmbAccount without items, converter or listener.
			if(instDistModel.getAccountMap()==null)return;
			// The map's keys are copied into a new linked list, so later changes to the map do not
			// reach this list.
			setListAccount(FXCollections.observableList(new LinkedList<>(instDistModel.getAccountMap().keySet())));
		} catch (MException e) {
			// A failed lookup only raises an alert; setup continues below with the list already
			// held.
			getAlert().alert(AlertType.ERROR, "查询资金账号失败");
		}

		cmbAccount.getItems().setAll(getListAccount());
		// Syncs the model's account list with the checked items before the listener is attached,
		// so the two start out matching.
		model.getAccList().setAll(cmbAccount.getCheckModel().getCheckedItems());
		
		cmbAccount.getCheckModel().getCheckedItems().addListener(lst);
		// Accounts display as investor id and name joined by "__", so id "1001" with name "Fund A"
		// shows as "1001__Fund A". Converting text back yields null.
		cmbAccount.setConverter(new StringConverter<CcsFundAccount>() {
			
			@Override
			public String toString(CcsFundAccount object) {
				if(object != null) {
					return object.getInvestId() + "__" + object.getAccountName();
				}else {
					return "";
				}
			}
			
			@Override
			public CcsFundAccount fromString(String string) {
				
				return null;
			}
		});
		
		// Checks are cleared last, and with the listener attached this also runs onAccChange for
		// anything still checked.
		if(!cmbAccount.getItems().isEmpty()) {
			cmbAccount.getCheckModel().clearChecks();
		}
	}
	
	/** 多选资金账号的监听器 */
	private ListChangeListener<? super CcsFundAccount> lst = ob -> {
		System.out.println("lst");
		// The label shows the checked list without its brackets: a list printing as "[A, B]"
		// becomes "A, B", and an empty "[]" becomes an empty string.
		lbAccContent.setText(cmbAccount.getCheckModel().getCheckedItems().toString().substring(1, cmbAccount.getCheckModel().getCheckedItems().toString().length() - 1));
		lbAccContent.setTooltip(new Tooltip(lbAccContent.getText()));
		onAccChange(ob);
	};
	
	/**
	 * Walks every sub-change in order, adding securities for each newly checked account and
	 * removing them for each unchecked one. It then copies the full checked list into the model.
	 * Within one sub-change, additions are applied before removals.
	 */
	public void onAccChange(ListChangeListener.Change<? extends CcsFundAccount> change) {
		while (change.next())
		{
			if(change.wasAdded())
			{
				change.getAddedSubList().forEach(each -> model.addAccSecs(each));
			}
			if(change.wasRemoved())
			{
				change.getRemoved().forEach(each -> model.removeAccSecs(each));
			}				
		}
		model.getAccList().setAll(cmbAccount.getCheckModel().getCheckedItems());
	}	
	
	/** 按浮动单位（百分比或元）调整浮动输入的精度和范围 */
	protected void onUnit()
	{
		System.err.println("on Unit");
		// Percent mode allows two decimals up to 100 and resets the text to "0.00". Yuan mode
		// allows three decimals up to 1000, re-attaches the control to the spinner and resets the
		// text to "0.000". In both modes the previous float value is discarded.
		if (model.isPctUnit())
		{
			ctrlFloat.setScale(2);
			ctrlFloat.setLen(2);
			ctrlFloat.setMax(100f);
			spinFloat.getEditor().setText("0.00");
			lbUnit.setText("%");
		}
		else {
			ctrlFloat.setScale(3);
			ctrlFloat.setLen(3);
			ctrlFloat.setMax(1000f);
			ctrlFloat.ctrl(spinFloat);
			lbUnit.setText("元"); 		
			spinFloat.getEditor().setText("0.000");
		}
	}
	
	/** 当买卖方向发生改变的时候引起的一些控件的变化 */
	protected void onBsChange()
	{
		System.out.println("on Bs change");
		// Buy and two-sided modes give the button the red style, and sell removes it. The chosen
		// text is kept in currentBsSimbol for the confirmation dialog.
		if (radioBuy.isSelected())
		{
			btnOrder.setText(getBuySimbol());
			CssUtils.addStyleClass(btnOrder, "btnRed");
			currentBsSimbol = getBuySimbol();
		}
		else if (radioSell.isSelected())
		{
			btnOrder.setText(getSellSimbol());
			CssUtils.removeStyleClass(btnOrder, "btnRed");
			currentBsSimbol = getSellSimbol();
		} else {
			btnOrder.setText(getBsSimbol());
			CssUtils.addStyleClass(btnOrder, "btnRed");
			currentBsSimbol = getBsSimbol();
		}
	}
	
	/** 百分比和元 互相切换 */
	@FXML
	protected void onFloatingUnit() 
	{
		// Flipping the model flag runs onUnit through the listener set in initPrice.
		model.setPctUnit(!model.isPctUnit());
	}
	
	/** 初始化成分股表格的各列 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void createTable() {
		// Columns read item properties directly, so cells update when the items change.
		// Market-driven columns fall back to a fresh zero or empty property when an item has no
		// market data, and that fallback never updates.
		tableItems.setPlaceholder(new Label());
		tableItems.setEditable(true);
		colSelected.setGraphic(cboxAll);
		colSelected.setEditable(true);
		colSelected.setCellFactory(m -> new BasketCheckBoxCell());
		colSelected.setCellValueFactory(m -> m.getValue().selectedProperty());
		colCode.setCellValueFactory(m -> m.getValue().getItem().securityIdProperty());
		colName.setCellValueFactory(m -> m.getValue().getItem().securityNameProperty());
		colCount.setCellValueFactory(m -> m.getValue().getItem().countProperty());
		colCount.setCellFactory(cell -> (TableCell) new NumberTableCell());
		colUnit.setCellValueFactory(m -> m.getValue().getItem().unitProperty());
		colAbWeight.setCellFactory(cell -> new DoubleTableCell(4));
		colAbWeight.setCellValueFactory(m -> m.getValue().abWeightProperty());
		colRlWeight.setCellFactory(cell -> (TableCell) new ItemPriceCell(4, false));
		colRlWeight.setCellValueFactory(m -> m.getValue().rlWeightProperty());
		colDirection.setCellFactory(cell -> (TableCell) new BsCell());
		colDirection.setCellValueFactory(m -> m.getValue().bsTradeProperty());
		colPrice.setCellFactory(cell -> (TableCell) new ItemPriceCell());
		colPrice.setCellValueFactory(m -> m.getValue().getItem().getMktItem() != null
				? m.getValue().getItem().getMktItem().nowPriceProperty()
				: new SimpleDoubleProperty(0.0));
		colPrice.setEditable(true);
		colPct.setCellFactory(cell -> new ItemFloatCell(2, true));
		colPct.setCellValueFactory(m -> m.getValue().getItem().getMktItem() != null
				? m.getValue().getItem().getMktItem().pctProperty()
				: new SimpleDoubleProperty(0.0));
		colState.setCellFactory(cell -> new ItemStateCell());
		colState.setCellValueFactory(m -> m.getValue().getItem().getMktItem() != null
				? m.getValue().getItem().getMktItem().statusProperty()
				: new SimpleStringProperty());
		colBuyCount.setCellFactory(cell -> new ItemCountCell(true));
		colBuyCount.setCellValueFactory(m -> m.getValue().buyCountProperty());
		colBuyPrice.setCellFactory(cell -> new EditPriceCell());
		colBuyPrice.setCellValueFactory(m -> m.getValue().buyPriceProperty());
		colLimitUp.setCellFactory(cell -> (TableCell) new ItemPriceCell());
		colLimitUp.setCellValueFactory(m -> m.getValue().upperLimitPriceProperty());
		colSellCount.setCellFactory(cell -> new ItemCountCell(false));
		colSellCount.setCellValueFactory(m -> m.getValue().sellCountProperty());
		colSellPrice.setCellFactory(cell -> new EditPriceCell());
		colSellPrice.setCellValueFactory(m -> m.getValue().sellPriceProperty());
		colLimitLow.setCellFactory(cell -> (TableCell) new ItemPriceCell());
		colLimitLow.setCellValueFactory(m -> m.getValue().lowerLimitPriceProperty());
		// The sell group starts hidden to match the initial buy mode; hideAndShow toggles it
		// afterwards.
		colSell.setVisible(false);
		colAvailableQty.setCellValueFactory(m -> m.getValue().availableQtyProperty());
		colAvailableQty.setCellFactory(cell -> (TableCell) new NumberTableCell());
		colTargetQty.setCellValueFactory(m -> m.getValue().targetCountProperty());
		colTargetQty.setCellFactory(cell -> (TableCell) new NumberTableCell());
		colPosition.setCellValueFactory(m -> m.getValue().positionProperty());
		colPosition.setCellFactory(cell -> (TableCell) new NumberTableCell());
		colCanSell.setCellValueFactory(m -> m.getValue().canSellProperty());
		colCanSell.setCellFactory(cell -> (TableCell) new NumberTableCell());
		colAcc.setCellValueFactory(m -> m.getValue().accProperty());
		colSecAcc.setCellValueFactory(m -> m.getValue().secAccProperty());
		// The table shows mxList's list, which holds only the items passing the search predicate.
		tableItems.setItems(mxList.getList());
	}
	
	//表格的第一列，固定为CheckBox，用于选择
	protected class BasketCheckBoxCell extends TableCell<BasketTradeItem,Boolean> 
    {
        /**
         * Binding both ways means ticking the box writes the item's selected flag, and the item's
         * disabled flag locks the box.
         */
        @Override
        public void updateItem(Boolean bFlag, boolean empty)
        {
        	//TableCell作为renderer, 会被重用， 所以需要检查是否为空
            if (!empty) {
            	//建立CheckBox,并切换
            	CheckBox checkBox = new CheckBox();
            	// A new checkbox is built on every update. Manual selection is recorded only on
            	// user toggles, so programmatic changes are not counted as manual.
            	BasketTradeItem item = BasketTradeItem.class.cast(getTableRow().getItem());
            	// A row without an item still gets a checkbox, but an unbound one.
            	if(item != null) {
            		checkBox.selectedProperty().bindBidirectional(item.selectedProperty());
            		checkBox.disableProperty().bindBidirectional(item.disabledProperty());
            		//使用action， 判断手动和程序选择
            		checkBox.setOnAction(event->item.setManuallySelected(item.isSelected()));
            	}
            	setGraphic(checkBox);
            } 
            else 
            {
            	setGraphic(null);
            }
        }
    }
	/** 表格的价格列  */
	private class EditPriceCell extends EditTableCell<BasketTradeItem> {
		/**
		 * Starts at three decimals and is replaced by the reference data's scale when the security
		 * is found.
		 */
		int scale = 3;
	    @Override
	    public void updateItem(Number item, boolean empty)
	    {
	        super.updateItem(item, empty);  
	        if(!empty)
	        {
				// Negative values and rows without an item keep whatever super.updateItem
				// rendered; zero shows as blank.
				if (getTableRow() == null || getTableRow().getItem() == null || item.doubleValue() < 0)
				{
					return;
				}
				if(item.doubleValue() == 0) {
					setText("");
					return;
				}
				BasketTradeItem bskItem = BasketTradeItem.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(bskItem.getItem().getSecurityType(), bskItem.getItem().getMarket().getRaw(), bskItem.getItem().getSecurityId());				
				if(refItem != null) {
					scale = refItem.getScale();
				}
				// Builds a grouped pattern such as "%1$,.2f" for scale 2, which Java formats
				// 1234.5 as "1,234.50".
				setNum(scale);
				setFormat("%1$,." + scale + "f");				
				setText(StringUtils.toStr(item.doubleValue(), scale));
	        }
	    }

		@Override
		public void commitEdit(Number newValue) {
			// After storing the edit, the row is marked manual, and the price is clamped only when
			// either limit is positive. Rows with direction raw "49" cap the buy price at the
			// upper limit, so upper 10.50 and input 11.00 give 10.50. Other rows raise the sell
			// price to the lower limit, so lower 9.20 and input 9.00 give 9.20.
			super.commitEdit(newValue);
			BasketTradeItem bskItem = BasketTradeItem.class.cast(getTableRow().getItem());
			bskItem.setManualModify(true);
			double newPrice = newValue.doubleValue();
			if(bskItem.getUpperLimitPrice()>0||bskItem.getLowerLimitPrice()>0) {
				if(bskItem.getBsTrade().getRaw().equals("49")) {
					bskItem.setBuyPrice(bskItem.getUpperLimitPrice()>0&&newPrice>bskItem.getUpperLimitPrice()?bskItem.getUpperLimitPrice():newPrice);
				}else {
					bskItem.setSellPrice(newPrice<bskItem.getLowerLimitPrice()?bskItem.getLowerLimitPrice():newPrice);
				} 
			}

		}

		@Override
		public void startEdit() {
			// Marks the row manual as soon as editing starts, so a cancelled edit still counts as
			// a manual change.
			super.startEdit();
			BasketTradeItem bskItem = BasketTradeItem.class.cast(getTableRow().getItem());
			bskItem.setManualModify(true);	
		}  
	}

	
	/** 表格的数量列*/
	protected class ItemCountCell extends TableCell<BasketTradeItem,Number> 
    {
	    /**
	     * Chooses whether this cell shows buy or sell quantities.
	     */
	    protected boolean isBuy = true;
		ItemCountCell(boolean isBuy)
		{
	    	this.isBuy = isBuy;
	    }
	   
	    @Override
	    public void updateItem(Number value, boolean empty)
	    {
	    	if(empty)
	    	{
				setText(null);
				return;
			}
	    	BasketTradeItem item = BasketTradeItem.class.cast(getTableRow().getItem());
	    	// The buy column blanks rows whose direction raw is not "49", and the sell column
	    	// blanks rows whose raw is "49", so each row shows its quantity in one column only. A
	    	// missing row item skips both checks and shows the value.
	    	if(item != null && isBuy && !item.getBsTrade().getRaw().equals("49")) {
	    		setText(null);
	    		return;	    		
	    	}
	    	
	    	if(item != null && !isBuy && item.getBsTrade().getRaw().equals("49")){
	    		setText(null);
	    		return;	    		
	    	}
	    	
	    	setText(StringUtils.toThousands(value.toString()));
	    }
	}

	protected class ItemFloatCell extends TableCell<BasketTradeItem,Number> 
    {
		protected int scale = 0;
		protected boolean isPercent = false;
	    protected Label label = new Label();
	    
	    ItemFloatCell(int i, boolean isPercent) 
	    {
			scale = i;
			this.isPercent = isPercent;
			label.getStyleClass().add("priceTag");
	    }
	   
	    @Override
	    public void updateItem(Number value, boolean empty)
	    {
	        // Zero is left blank like an empty cell. Otherwise the value is formatted to the
	        // scale, suffixed with "%" in percent mode and styled by checkPct from the value.
	        if (!empty && value.doubleValue() != 0.0) 
	        {
	        	String text = StringUtils.toPriceStr(value.doubleValue(), scale);
				label.setText(isPercent ? (text + "%") : text);
				CssUtils.checkPct(label, value.doubleValue());			
				setGraphic(label);
	        }else 
	        {
	        	setGraphic(null);
	        }
	    }
	}
	
	/** 表格的状态列*/
	protected class ItemStateCell extends TableCell<BasketTradeItem, String> 
    {
        private Label label = new Label();
        /**
         * Only these two state texts get rise or fall styling; any other state uses the neutral
         * style.
         */
        private static final String SEC_LIMIT_UP_STR = "涨停"; //证券封涨停
        private static final String SEC_LIMIT_DOWN_STR = "跌停"; //证券封跌停        
        public ItemStateCell()
        {
        	CssUtils.priceTag(label);
        }
       
        @Override
        public void updateItem(String value, boolean empty)
        {
            if (!empty && value != null) 
            {
                label.setText(value);
                if(value.equals(SEC_LIMIT_UP_STR)){
    				CssUtils.makeRise(label);
                }else if(value.equals(SEC_LIMIT_DOWN_STR)){
                	CssUtils.makeFall(label);     			
    			}else{
    				CssUtils.makeEven(label);        			
    			}
                setGraphic(label);
            } else 
            {
                setGraphic(null);
            }
        }
    }

	/** 下单按钮事件 */
	@FXML
	protected void order() 
	{
		// Algorithm mode needs confirmed parameters for each side in use. On panel types "3" and
		// "4", missing buy parameters block only panel "4" with a modifiable instruction. On other
		// panels they block with an error.
		if(!radioSell.isSelected() && !buyIsSet && !model.isNormal()) {
			if(StringUtils.belongto(model.getInstructionPanelType(), "3", "4"))
			{
					if("4".equals(model.getInstructionPanelType()) 
					&& instruction!= null 
					&& instruction.isCanModify()) {
						lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
						getAlert().alert(AlertType.ERROR, "买入算法参数未设置");
						return;
					}

			}else {
				lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
				getAlert().alert(AlertType.ERROR, "买入算法参数未设置");
				return;
			}
		}
		
		if(!radioBuy.isSelected() && !sellIsSet && !model.isNormal()) {
			if(StringUtils.belongto(model.getInstructionPanelType(), "3", "4"))
			{
				
					if("4".equals(model.getInstructionPanelType()) 
					&& instruction!= null 
					&& instruction.isCanModify()) {
						lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
						getAlert().alert(AlertType.ERROR, "卖出算法参数未设置");
						return;
					}

			}else {
				lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
				getAlert().alert(AlertType.ERROR, "卖出算法参数未设置");
				return;
			}
		}
		
		// Accounts are required except on panel types "3" and "4". The checks that follow run in
		// order and stop at the first failure: basket, selected items, total quantity above zero,
		// then amount above zero.
		if(!getAlert().check(model.getAccList().size() > 0				
				|| "3".equals(model.getInstructionPanelType()) 
				|| "4".equals(model.getInstructionPanelType())
				, AlertType.INFORMATION, getAccntSizeTip()))
		{								
			return;
		}
		if(!getAlert().check(getBi().getBasket() != null,
				AlertType.WARNING, "未选择篮子"))
		{			
			return;
		}
		if(!getAlert().check(model.getSelectedList().size() > 0,
				AlertType.WARNING, "未选择成份股"))
		{
			return;
		}  
		if(!getAlert().check(model.getTotalQuantity() > 0,
				AlertType.WARNING, "交易数量不合法"))
		{							
			return;
		}
		if(!getAlert().check(model.getAmount() > 0D,
				AlertType.WARNING, "交易金额不合法"))
		{							
			return;
		}
		
		// Both start flags default to true and are recomputed only for sides whose parameters are
		// set.
		boolean canStarBuy = true;
		boolean canStarSell = true;
		boolean canOrder = false;
		if(!model.isNormal())
		{
			if(buyIsSet)
				canStarBuy = BasketAlgoModel.canStart(cmbAlgoBuy.getValue().getRaw());
			if(sellIsSet)
				canStarSell = BasketAlgoModel.canStart(cmbAlgoSell.getValue().getRaw());
			
			// When a side cannot start, the loop looks for a selected, visible item whose code
			// starts with "688" and whose own side cannot start. If buy cannot start and sell can,
			// such an item with direction "49" is flagged and one with "50" is not. A flagged item
			// asks for confirmation before going on.
			if(!canStarBuy || !canStarSell) 
			{
				// 查找选中的、方向上不支持默认算法的科创板证券
				for(BasketTradeItem item : model.getItems()) 
				{
					if(item.isSelected() && item.isVisible()&&item.getItem().getSecurityId().startsWith("688")
					&& !("49".equals(item.getBsTrade().getRaw())&&canStarBuy)
					&& !("50".equals(item.getBsTrade().getRaw())&&canStarSell)) 
					{
						canOrder = true;
						break;					
					}
				}		
			}
			
			if(canOrder) {
				String info = "您的篮子中存在科创板证券,暂不支持篮子默认算法。\n科创板证券会被过滤,是否继续下单?";
				if(!alert.check(false, AlertType.CONFIRMATION, info)) return;
			}
		}
		// Both maps are emptied before each dialog, so entries from an earlier order do not carry
		// over.
		model.getInsExpiredMap().clear();
		model.getFundTraderMap().clear();
		BasketEntrustConfirmDialog obj = of.create(BasketEntrustConfirmDialog.class);
		// Panel types "0" and "4" show the computed entrust list with a summary. It gives the
		// number of selected visible items with available quantity, then the number actually
		// entrusted. It also names each such item whose amount for its side is zero while it has
		// no market data or is not stopped.
		if("0".equals(model.getInstructionPanelType()) 
		|| "4".equals(model.getInstructionPanelType())) {
			obj.setInstruction(true);
			obj.setExecution(true);
			ObservableList<BasketTradeItem> entrustList = FxUtils.newList();
			entrustList.addAll(model.getEntrustList(canStarBuy,canStarSell));
			FilteredList<BasketTradeItem> selectedItems = model.getItems().filtered(pd -> (pd.isSelected() && pd.isVisible() && pd.getAvailableQty() > 0));
			FilteredList<BasketTradeItem> errorItems = model.getItems().filtered(pd -> (pd.isSelected() && pd.isVisible() && pd.getAvailableQty() > 0 && (pd.getAmt(pd.getBsTrade().getRaw().equals("49")) == 0d) && (pd.getItem().getMktItem() == null || !pd.getItem().getMktItem().getStop().getValue())));
			StringBuilder sb = new StringBuilder();
			sb.append("目标成分股").append(selectedItems.size()).append("只，实际委托成分股").append(entrustList.size()).append("只,");
			for (BasketTradeItem basketTradeItem : errorItems) {
				sb.append(basketTradeItem.getItem().getRefItem().getCode()).append(basketTradeItem.getItem().getRefItem().getName()).append("未取到金额 ");
			}
			obj.setEntrustInfo(sb.toString());
			// Sorted by tip, highest first.
			Collections.sort(entrustList, (o1, o2) -> o2.getTip().compareTo(o1.getTip()));
			obj.setList(entrustList);
		}else {
			obj.setInstruction(true);
			obj.setExecution(false);
			obj.setBsSymbol(currentBsSimbol);
			ObservableList<BasketTradeItem> entrustBasket = model.getEntrustBasket();
			// On panel types "1" and "2", each entrusted account whose workflow is the two-step
			// instruction or three-step risk template gets an appointed-trader setting keyed by
			// account. A later row with the same account overwrites the earlier entry.
			if("2".equals(model.getInstructionPanelType()) || "1".equals(model.getInstructionPanelType())) {
				for (BasketTradeItem en : entrustBasket) {
					WorkFlowDescriptor workFlow = model.getWorkFlowByFundAccount(en.getAcc());
					if(workFlow!=null && (workFlow.getId()==WorkflowTemplete.TWO_STEP_INST.getId()  || workFlow.getId()==WorkflowTemplete.THREE_STEP_RISK.getId())) {
						AppointedTraderSetting traderSetting = model.buildTraderSetting(workFlow);
						traderSetting.setWt(WorkflowTemplete.getWorkflowTemplete(workFlow.getId()));
						model.getFundTraderMap().put(en.getAcc(), traderSetting); 
					}
				}
			
			}
			obj.setList(entrustBasket);
			obj.setInsExpiredMap(model.getInsExpiredMap());
			obj.setFundTraderMap(model.getFundTraderMap());
			obj.setInstructionPanelType(model.getInstructionPanelType());
			// Instruction type "4" is sent in normal mode and "12" in algorithm mode.
			obj.setInstructionType(model.isNormal()?"4":"12");	
		}
		// The warning is shown only when the model's instruction is not frozen; without an
		// instruction the flag is left untouched.
		if(model.getInstruction() != null) {
			obj.setShowWarning(!model.getInstruction().isFrozen());
		}
		
		MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSimbol) ? "下单确认" : confirmSimbol);
		if (dialog.launch() == ButtonType.OK) 
		{
			// Algorithm orders from panel "0" take the asynchronous path and return without the
			// reset below.
			if(!model.isNormal() && "0".equals(model.getInstructionPanelType())) {
				basketAlgoOrder();	
				return;
			}
			try {
				// A null result shows no message. Any failed submission turns the summary into an
				// error alert.
				BasketSubmitResult submitResult = doAction();
				if(submitResult != null) {
					if(submitResult.getFailedTimes().get()>0) {
						alert.check(!setTips.getOrderTips(), AlertType.ERROR, "提交成功" + submitResult.getSuccessedTimes().get() + "笔" + " " + "失败" + submitResult.getFailedTimes().get() + "笔 " + submitResult.getDesc());
					}else {
						alert.check(!setTips.getOrderTips(), AlertType.INFORMATION, "提交成功" + submitResult.getSuccessedTimes().get() + "笔" + " " + "失败" + submitResult.getFailedTimes().get() + "笔 " + submitResult.getDesc());
					}
				}
			} catch (MException e) {
				getAlert().alert(AlertType.ERROR, e.getMessage());
				logger.error("篮子指令下达失败",e);
			} catch (Exception e) {
				getAlert().alert(AlertType.ERROR, "篮子指令下达失败" + e.toString());
				logger.error("篮子指令下达失败",e);
			}
			// After a confirmed submission, successful or not, the search box is cleared, which
			// re-filters the table to all items, and the model recalculates.
			showPart();
			searchTxt.setText("");
			model.calSecs();
		}
	}

	/**
	 * Empty here. It is called after each confirmed normal submission, so an override can react to
	 * it.
	 */
	protected void showPart() {
	}

	/**
	 * Builds one request per side per checked account, so both sides with three accounts give six
	 * requests. A packing failure is counted and skipped. Submission runs on the executor, the
	 * result alert is posted back to the FX thread, and the strategy query runs after all
	 * submissions. The query part opens at once, while the returned result is still being filled
	 * in the background.
	 */
	private RespResult basketAlgoOrder() {
		RespResult result = new RespResult();
		// If none of the model's direction flags is set, side stays empty and nothing is
		// submitted.
		List<Boolean> side = new ArrayList<>();
		if(model.isBuy()) {
			side.add(true);
		}else if(model.isSell()) {
			side.add(false);
		}else if(model.isBuySell()){
			side.add(true);
			side.add(false);
		}
		List<MiseRequset> listReq = new LinkedList<>();
		for(Boolean isBuy: side) {
			for (CcsFundAccount acc : cmbAccount.getCheckModel().getCheckedItems())
			{
				try {
					String algoType = (isBuy)? cmbAlgoBuy.getSelectionModel().getSelectedItem().getRaw(): cmbAlgoSell.getSelectionModel().getSelectedItem().getRaw();
					Basket bskItem = cmbBasket.getSelectionModel().getSelectedItem();
					MiseRequset request = model.algoModel.getMiseRequest(bskItem, acc, isBuy, algoType, "", "");
					listReq.add(request);	
				} catch (MException e) {
					logger.error("basket algo request pack faild",e);
					result.incrementFailed(e.getMessage());	
				}
			}
		}
		exe.execute(() -> {
			for(MiseRequset request:listReq) {
				try {
					model.algoModel.submit(request);
					result.incrementSuccessed();
				} catch (MException e1) {
					logger.error("basket algo request faild",e1);
					result.incrementFailed(e1.getMessage());						
				}
			}
			Platform.runLater(()->{
				AlertType aType = result.hasFailed()?AlertType.ERROR:AlertType.INFORMATION;
				Platform.runLater(()->{
					alert.check(!setTips.getOrderTips(), aType, result.getDesc("提交"));
				});
			});
			algoStrategyQueryModel.query();
		});
		uiService.showPart(MxConf.CCS_BASKET_ALGO_QUERY_PART);
		return result;
	}
	
	/**
	 * Same flow for an existing instruction. The account comes from the instruction's investor id,
	 * and the instruction and resource ids are attached to each request. An algorithm type of 0
	 * falls back to the combo, so a sell type of 0 uses the selected sell algorithm. The form is
	 * reset through clearFill instead of returning a result.
	 */
	public void basketAlgoOrder(Instruction instruction) {
		RespResult result = new RespResult();
		List<Boolean> side = new ArrayList<>();
		if(model.isBuy()) {
			side.add(true);
		}else if(model.isSell()) {
			side.add(false);
		}else if(model.isBuySell()){
			side.add(true);
			side.add(false);
		}
		List<MiseRequset> listReq = new LinkedList<>();
		for(Boolean isBuy: side) {
			CcsFundAccount acc = accountMap.getFundAcc(instruction.getBasketOrderAdvice().getInvestorId());
			try {
				String algoType = (isBuy)? String.valueOf(instruction.getBasketOrderAdvice().getAlgoTypeBuy()):String.valueOf(instruction.getBasketOrderAdvice().getAlgoTypeSell());
				if(StringUtils.isEmpty(algoType)||"0".equals(algoType)) {
					algoType = (isBuy)? cmbAlgoBuy.getSelectionModel().getSelectedItem().getRaw(): cmbAlgoSell.getSelectionModel().getSelectedItem().getRaw();
				}
				Basket basket = cmbBasket.getSelectionModel().getSelectedItem();
				MiseRequset request = model.algoModel.getMiseRequest(basket, acc,  isBuy,  algoType, instruction.getId(), instruction.getResource().getId());
				listReq.add(request);
			} catch (MException e) {
				logger.error("basket algo request pack faild",e);
				result.incrementFailed(e.getMessage());	
			}

		}
		exe.execute(() -> {
			for(MiseRequset request:listReq) {
				try {
					model.algoModel.submit(request);
					result.incrementSuccessed();
				} catch (MException e1) {
					logger.error("basket algo request faild",e1);
					result.incrementFailed(e1.getMessage());						
				}
				// clearFill is queued to the FX thread after each request, and once more after
				// all of them. The repeated clears leave the same reset state.
				Platform.runLater(this::clearFill);
			}
			Platform.runLater(()->{
				AlertType aType = result.hasFailed()?AlertType.ERROR:AlertType.INFORMATION;
				alert.check(!setTips.getOrderTips(), aType, result.getDesc("提交"));
				clearFill();
			});
			algoStrategyQueryModel.query();
		});
		uiService.showPart(MxConf.CCS_BASKET_ALGO_QUERY_PART);
	}

	/**
	 * Default normal submission, delegating to the model's entrust.
	 */
	protected BasketSubmitResult doAction() throws MException{
		return model.entrust();
	}
	
	/** 选择账号框 */
	@FXML
	public void setSecAcc()
	{	
		// The dialog receives the fund list, the current checks and the model's selection map. On
		// OK, the checks are cleared and re-applied from a copy of the dialog model's map. Each
		// check passes through the account listener, which adds that account's securities.
		InstructionBasketAccSetDialog obj = of.create(InstructionBasketAccSetDialog.class);		
		MxDialog dialog = df.create(obj, "选择证券账号");
		obj.setFundList(this.getListAccount());
		obj.setSelectedFundList(cmbAccount.getCheckModel().getCheckedItems());		
		obj.setSelectedMap(model.getSelectedMap());
		obj.create(model.getInstructionPanelType());
		if (dialog.launch().equals(ButtonType.OK))
		{
			cmbAccount.getCheckModel().clearChecks();
			model.setSelectedMap(new HashMap<>(model.getBasketAccSetModel().getSelectedMap()));
			model.getSelectedMap().keySet().forEach(each -> {
				cmbAccount.getCheckModel().check(each);			
			});			
		}
	}
	
	@FXML
	public void refresh() 
	{
		// Delegates to the basket info's refresh.
		getBi().refresh();
	}
	
	@FXML
	public void copy()
	{
		// Copy and export both handle the table's two-level header through the shared utilities.
		// Export failures are logged and shown as an error.
		TableUtils.basketCopyContentWithTwoHead(tableItems, 0, 0, colPct, colPct);
	}
	
	@FXML
	public void exportExcel()
	{
		try {
			ExcelUtils.basketWriteTwoHeadExcel(tableItems, tableItems.getId(), 0, 0, colPct, colPct);
		} catch (Exception e) {
			logger.error("导出EXCEL异常");
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}
	
	/**
	 * Sets the column groups and extra checkboxes by direction: inventory use for buy and
	 * two-sided, smart sell for sell and two-sided. In algorithm mode, price columns hide and
	 * limit columns show unless the limit type is "3". In normal mode, type "3" hides limits and
	 * shows prices only on panel "4". Types "1", "4" and "5" show limits, with prices only on
	 * panel "4", and other types show prices and hide limits.
	 */
	protected void hideAndShow() {
		if (model.isBuy()) {
			colSell.visibleProperty().set(false);
			colBuy.visibleProperty().set(true);
			vBoxAddition.getChildren().remove(checkBoxSmartSell);
			if(!vBoxAddition.getChildren().contains(checkBoxUseInventory)) {
				vBoxAddition.getChildren().add(checkBoxUseInventory);
			}
			if(!model.isNormal()) {
				colBuyPrice.setVisible(false);
				colLimitUp.setVisible(!isUnLimitPrice());
			}else {
				if(isUnLimitPrice()) {
					colBuyPrice.setVisible(isExePart());
					colLimitUp.setVisible(false);
				}else if(isLimitPrice()){
					colLimitUp.setVisible(true);
					colBuyPrice.setVisible(isExePart());
				}else {
					colLimitUp.setVisible(false);
					colBuyPrice.setVisible(true);
				}
			}

		}else if(model.isSell()) {
			colSell.setVisible(true);
			colBuy.setVisible(false);
			vBoxAddition.getChildren().remove(checkBoxUseInventory);
			if(!vBoxAddition.getChildren().contains(checkBoxSmartSell)) {
				vBoxAddition.getChildren().add(checkBoxSmartSell);
			}
			if(!model.isNormal()) {
				colSellPrice.setVisible(false);
				colLimitLow.setVisible(!isUnLimitPrice());
			}else {
				if(isUnLimitPrice()) {
					colSellPrice.setVisible(isExePart());
					colLimitLow.setVisible(false);
				}else if(isLimitPrice()){
					colLimitLow.setVisible(true);
					colSellPrice.setVisible(isExePart());
				}else {
					colLimitLow.setVisible(false);
					colSellPrice.setVisible(true);
				}
			}
			
			
		}else if(model.isBuySell()) {
			colSell.setVisible(true);
			colBuy.setVisible(true);
			if(!vBoxAddition.getChildren().contains(checkBoxUseInventory)) {
				vBoxAddition.getChildren().add(checkBoxUseInventory);
			}
			if(!vBoxAddition.getChildren().contains(checkBoxSmartSell)) {
				vBoxAddition.getChildren().add(checkBoxSmartSell);
			}
			if(!model.isNormal()) {
				colBuyPrice.setVisible(false);
				colLimitUp.setVisible(!isUnLimitPrice());
				colSellPrice.setVisible(false);
				colLimitLow.setVisible(!isUnLimitPrice());
			}else {
				if(isUnLimitPrice()) {
					colBuyPrice.setVisible(isExePart());
					colLimitUp.setVisible(false);
					colSellPrice.setVisible(isExePart());
					colLimitLow.setVisible(false);
				}else if(isLimitPrice()){
					colLimitUp.setVisible(true);
					colBuyPrice.setVisible(isExePart());
					colLimitLow.setVisible(true);
					colSellPrice.setVisible(isExePart());
				}else {
					colLimitUp.setVisible(false);
					colBuyPrice.setVisible(true);
					colLimitLow.setVisible(false);
					colSellPrice.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Panel type "4" is treated as the execution panel in the column and gear decisions.
	 */
	private boolean isExePart() {
		return "4".equals(model.getInstructionPanelType());
	}

	/** 点击，刷新篮子，重置所有信息 */
	protected void clearFill() {
		
		// Resets the form to an empty buy state. Clearing the model's items and disabling the
		// order button leave nothing to order until something such as fillInstruction enables it
		// again. Selecting Buy fires the direction listener, which re-applies the buy layout.
		lbAssetPct.setVisible(false);
		lbMonney.setVisible(false);
		lbCanBuyPct.setVisible(false);
		lbCanSellPct.setVisible(false);
		lbBasketName.setVisible(false);
		lbAccContent.setText("");
				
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
	
	/**  控件禁用控制 */
	protected void onApprove(boolean disable) 
	{
		// Locks or unlocks every input that shapes an order; the money and percentage texts are
		// cleared in both cases.
		cmbAccount.setDisable(disable);
		lbAccContent.setDisable(disable);
		cmbBasket.setDisable(disable);
		radioBuySell.setDisable(disable);
		radioBuy.setDisable(disable);
		radioSell.setDisable(disable);
		cmbPrice.setDisable(disable);
		spinFloat.setDisable(disable);
		cmbStg.setDisable(disable);
		txtCount.setDisable(disable);
		txtMoney.setDisable(disable);
		txtMoney.setText("");
		txtCanBuyPct.setDisable(disable);
		txtCanBuyPct.setText("");
		txtCanSellPct.setDisable(disable);
		txtCanSellPct.setText("");
		txtCountForAdj.setDisable(disable);
		txtAssetPct.setDisable(disable);
		btnOrder.setDisable(disable);
		checkBoxUseInventory.setDisable(disable);
		checkBoxSmartSell.setDisable(disable);
		cboxDown.setDisable(disable);
		cboxUp.setDisable(disable);
		cboxAll.setDisable(disable);
		lbAccount.setDisable(disable);
		lbUnit.setDisable(disable);
	}
	
	/**  控件禁用控制 */
	protected void onExecution(boolean disable) {
		cmbAccount.setDisable(disable);
		cmbBasket.setDisable(disable);
		radioBuySell.setDisable(disable);
		radioBuy.setDisable(disable);
		radioSell.setDisable(disable);
		cmbStg.setDisable(disable);
		txtCount.setDisable(disable);
		txtMoney.setDisable(disable);
		txtMoney.setText("");
		txtCanBuyPct.setDisable(disable);
		txtCanBuyPct.setText("");
		txtCanSellPct.setDisable(disable);
		txtCanSellPct.setText("");
		txtCountForAdj.setDisable(disable);
		txtAssetPct.setDisable(disable);
		btnOrder.setDisable(disable);
		checkBoxUseInventory.setDisable(disable);
		checkBoxSmartSell.setDisable(disable);
		// The filter checkboxes get the opposite state, so they become usable when the order
		// inputs are locked. The execution ratio box and the available and target quantity columns
		// are shown and enabled whatever the argument.
		cboxDown.setDisable(!disable);
		cboxUp.setDisable(!disable);
		cboxAll.setDisable(!disable);
		lbAccount.setDisable(disable);
		cmbPrice.setDisable(disable);
		spinFloat.setDisable(disable);
		lbUnit.setDisable(disable);
		hboxExeRatio.setVisible(true);
		spinExeRatio.setDisable(false);
		colAvailableQty.setVisible(true);
		colTargetQty.setVisible(true);
	}
    
	
	
	@Override
	protected URL getFXMLLocation() {
		// Falls back to the direct superclass's .fxml named after that class, so a subclass of
		// this class without its own file loads InstructionBasketBasePart.fxml from this package.
		URL url = super.getFXMLLocation();
		if(url==null){
			url = getClass().getSuperclass().getResource(getClass().getSuperclass().getSimpleName()+".fxml");
		}
		return url;
	}
	
	@SuppressWarnings("unchecked")
	protected void fillInstruction(boolean isApprove) {
		// Loads the instruction into the controls and locks what it fixes. It needs a non-null
		// instruction with at least one advice item, since the account label reads the first one.
		colPrice.setEditable(true);
		cmbPrice.setDisable(true);
		lbAssetPct.setVisible(true);
		lbMonney.setVisible(true);
		lbCanBuyPct.setVisible(true);
		lbCanSellPct.setVisible(true);
		lbBasketName.setVisible(true);
		spinExeRatio.setDisable(false);
		cmbLmtPriceType.setDisable(true);
		cbCanModify.setDisable(true);
		cbCanModify.setSelected(instruction.isCanModify());
		lbAccContent.setText(instruction.getBasketOrderAdvice().getItemList().get(0).getInvestorId());
		BasketOrderAdvice basketOrderAdvice = instruction.getBasketOrderAdvice();
		// A placeholder basket with the advice's basket id plus "_ins" is added and selected. This
		// runs the basket combo listener and stores the placeholder in the basket info.
		Basket basket = new Basket();
		basket.setId(basketOrderAdvice.getBasketId()+"_ins");
		MxNode nodePrice =  MxNodeFactory.create("basket_price_type",basketOrderAdvice.getFixedPriceLimit());
		cmbLmtPriceType.getSelectionModel().select(nodePrice);
		basket.setName(basketOrderAdvice.getBasketName());
		cmbBasket.getItems().add(basket);
		cmbBasket.getSelectionModel().select(basket);
		lbBasketName.setText(instruction.getBasketOrderAdvice().getBasketName());
		// Direction is restored first, so the set flags and the algorithm enabling below follow
		// it.
		reselectDirection();
		// An instruction of type "12" opens locked on the algorithm tab, with parameters marked as
		// set from the instruction. The set flags follow the direction of the instruction.
		if(instruction.getType().getRaw().equals("12")) {
			MxNode node = MxNodeFactory.create("basket_algorithm_type",String.valueOf(basketOrderAdvice.getAlgoTypeBuy()));
			cmbAlgoBuy.getSelectionModel().select(node);
			MxNode sellNode = MxNodeFactory.create("basket_algorithm_type",String.valueOf(basketOrderAdvice.getAlgoTypeSell()));
			cmbAlgoSell.getSelectionModel().select(sellNode);
			cmbAlgoBuy.setDisable(true);
			cmbAlgoSell.setDisable(true);
			model.algoModel.getAlgoBuy().update(basketOrderAdvice.getAlgoParamBuy());
			model.algoModel.getAlgoSell().update(basketOrderAdvice.getAlgoParamSell());
			lbParamBuy.setText("已设置");
			lbParamSell.setText("已设置");
			FxUtils.makePC(lbParamBuy, "red", false);
			FxUtils.makePC(lbParamSell, "red", false);
			FxUtils.makePC(lbStatusBuy, "right", !radioSell.isSelected());
			FxUtils.makePC(lbStatusSell, "right", !radioBuy.isSelected());
			buyIsSet = !radioSell.isSelected();
			sellIsSet = !radioBuy.isSelected();
			tabParam.getSelectionModel().select(tabAlgo);
			tabAlgo.setDisable(false);
			tabNormal.setDisable(true);
			priceControlDisable(true);
		}else {
			tabParam.getSelectionModel().select(tabNormal);
			tabNormal.setDisable(false);
			// Outside type "12", the algorithm tab opens only for modifiable instructions.
			// Algorithm combos are enabled by side (1 buy, 2 sell, otherwise both) only when the
			// instruction is modifiable and not being approved.
			tabAlgo.setDisable(!instruction.isCanModify());
			if(instruction.isCanModify() && !isApprove) {
				if(1==instruction.getBasketOrderAdvice().getSide() ) {
					cmbAlgoBuy.getParent().setDisable(false);
					cmbAlgoBuy.setDisable(false);
				}else if(2==instruction.getBasketOrderAdvice().getSide()){
					cmbAlgoSell.getParent().setDisable(false);
					cmbAlgoSell.setDisable(false);
				}else{
					cmbAlgoBuy.getParent().setDisable(false);
					cmbAlgoBuy.setDisable(false);
					cmbAlgoSell.getParent().setDisable(false);
					cmbAlgoSell.setDisable(false);
				}
			}else {
				cmbAlgoSell.getParent().setDisable(true);
				cmbAlgoBuy.getParent().setDisable(true);
			}

	        // Approval or a fixed limit of "2" locks the price controls.
	        if(isApprove || "2".equals(basketOrderAdvice.getFixedPriceLimit())) {
	        	priceControlDisable(true);
	        }else {
	        	priceControlDisable(false);
	        }
		}

		// Buy and sell price cells become editable only for limit types "1", "4" and "5".
		colSellPrice.setEditable(isLimitPrice());
		colBuyPrice.setEditable(isLimitPrice());
		
		// Same gear handling as normalAlgoChange, except that the approval flag decides instead of
		// the panel type.
		if("12".equals(Integer.toString(basketOrderAdvice.getPriceType())) && !isApprove) {
			cmbPrice.setDisable(false);
			model.getGear().removeNode("12");
		}else {
			cmbPrice.getSelectionModel().select(model.getGear().getNode(Integer.toString(basketOrderAdvice.getPriceType())));
		}
		// As in normalAlgoChange, the unit is set before the text so that onUnit's reset does not
		// overwrite the instruction's float.
		if (basketOrderAdvice.getFloatPrice() == 0) {
			model.setPctUnit(true);
			lbUnit.setText("%");
			spinFloat.getEditor().setText(String.valueOf(basketOrderAdvice.getFloatPercent()));
		}else {
			model.setPctUnit(false);
			lbUnit.setText("元");
			spinFloat.getEditor().setText(String.valueOf(basketOrderAdvice.getFloatPrice()));
		}
		model.reloadStg();
		cmbStg.getSelectionModel().select(model.getStg().getNode(Integer.toString(basketOrderAdvice.getStrategyType())));


		// Strategy "1" restores the count and "6" the apportioned count; other strategies restore
		// no value here.
		if("1".equals(String.valueOf(instruction.getBasketOrderAdvice().getStrategyType()))) {
			txtCount.setText(String.valueOf(basketOrderAdvice.getStrategyValue()));
		}else if("6".equals(String.valueOf(instruction.getBasketOrderAdvice().getStrategyType()))) {
			txtCountForAdj.setText(String.valueOf(basketOrderAdvice.getStrategyValue()));
		}
		btnOrder.setDisable(false);
		checkBoxUseInventory.setSelected(basketOrderAdvice.isUsePosition());
		checkBoxSmartSell.setSelected(basketOrderAdvice.isAutoSell());
		hideAndShow();
		
		try {
			// Items are filled last, after direction and strategy are in place. A failure alerts
			// and is logged with the instruction id, and the table refresh is posted to the FX
			// thread.
			model.fillBasketTradeItems(instruction, isApprove);
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "回填成分股信息失败");
			logger.error(instruction.getId() + "回填成分股信息失败:", e);
		}
		Platform.runLater(()->{
			tableItems.refresh();
		});
	}

	/**
	 * True for limit raws "1", "4" and "5"; false when nothing is selected.
	 */
	private boolean isLimitPrice() {
		MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
		if(selectedItem == null) return false;
		if("4".equals(selectedItem.getRaw()) || "1".equals(selectedItem.getRaw()) || "5".equals(selectedItem.getRaw())) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only for limit raw "3".
	 */
	private boolean isUnLimitPrice() {
		MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
		if(selectedItem == null) return false;
		if("3".equals(selectedItem.getRaw())) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only for limit raw "2".
	 */
	private boolean isFixedPrice() {
		MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
		if(selectedItem == null) return false;
		if("2".equals(selectedItem.getRaw())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Locks or unlocks the float spinner, its unit label and the gear combo together.
	 */
	private void priceControlDisable(boolean disable) {
		spinFloat.setDisable(disable);
		lbUnit.setDisable(disable);
		cmbPrice.setDisable(disable);
		
	}

	/**
	 * Maps side 1, 2 and 3 to buy, sell and two-sided; any other side leaves the radios as they
	 * are. Selecting a radio fires the direction listener, which updates the model flags and the
	 * layout.
	 */
	private void reselectDirection() {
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
		}
	}
    
	public ObservableList<CcsFundAccount> getListAccount() {
		return listAccount;
	}

	/**
	 * Replaces only the reference. cmbAccount keeps the items it copied in initAcc.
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

	public void setModel(InstructionBasketTradeModel model) {
		this.model = model;
	}

	public void setBi(BasketInfo bi) {
		this.bi = bi;
	}

	/**
	 * These texts take effect at the next direction change, when onBsChange reads them.
	 */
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

	/**
	 * Empty text keeps the default confirmation title.
	 */
	public void setConfirmSimbol(String confirmSimbol) {
		this.confirmSimbol = confirmSimbol;
	}
}
