/*
 * Drives a basket trading panel that spreads one basket over several checked portfolios and sends
 * it either as ordinary orders or as algorithm requests. `initialize` wires the FXML controls to
 * the injected trade model, basket info and basket manager. Model changes are mirrored into
 * `mxList`, which the table shows through the search predicate. The direction radios, the
 * price-limit type, the strategy and the normal/algorithm tab all feed `hideAndShow` and
 * `controlsDisable`, which decide the visible columns and the enabled inputs. `order` validates,
 * opens a confirmation dialog, then submits synchronously through `doAction` or asynchronously
 * through `basketAlgoOrder`. `fillInstruction` refills every control from an existing
 * `Instruction` for the approval and execution panels.
 */
package cms.tmx.instructions.viewers.portfolio.basket.mail;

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
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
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
 * Base part that subclasses extend. `showPart` and `doAction` are overridable hooks, and
 * `getFXMLLocation` lets a subclass without its own layout reuse this class's fxml.
 */
public class InstructionPortfBsktMailBasePart extends MxPart {

	/**
	 * Central state for the panel: items, selected list, direction flags, the algorithm sub-model
	 * and the panel type. Almost every control is bound to or reads from it.
	 */
	@Inject
	private InstructionPortfBsktMailTradeModel model;
	@Inject
	protected UserSettingPortfBasketTrade settings;
	@Inject
	private BasketInfo bi;

	@Inject
	protected InstrPortfoDistributionModel instDistModel;
	/**
	 * Rebuilt by `initAcc` so it holds only portfolios whose account/security map is non-null and
	 * non-empty.
	 */
	protected List<Portfolio> portfolioList = new ArrayList<Portfolio>();

	@Inject
	protected BasketMngModel basketMngModel;

	@FXML
	protected Button btnOrder;

	// 整体
	@FXML
	protected TableView<BasketTradeItem> tableItems;

	// 列: 操作
	@FXML
	protected TableColumn<BasketTradeItem, Boolean> colSelected;
	// 列: 证券代码
	@FXML
	protected TableColumn<BasketTradeItem, String> colCode;
	// 列: 证券名称
	@FXML
	protected TableColumn<BasketTradeItem, String> colName;
	// 列: 数量
	@FXML
	protected TableColumn<BasketTradeItem, Number> colCount;
	// 列: 单位
	@FXML
	protected TableColumn<BasketTradeItem, String> colUnit;
	// 列: 买卖
	@FXML
	protected TableColumn<BasketTradeItem, MxNode> colDirection;
	// 列: 当前价格
	@FXML
	protected TableColumn<BasketTradeItem, Number> colPrice;
	// 列: 涨跌幅
	@FXML
	protected TableColumn<BasketTradeItem, Number> colPct;
	// 列: 状态
	@FXML
	protected TableColumn<BasketTradeItem, String> colState;
	// 列: 市场
	@FXML
	protected TableColumn<BasketTradeItem, String> colMarket;
	// 列: 买数量
	@FXML
	protected TableColumn<BasketTradeItem, Number> colBuyCount;
	// 列: 买入价
	@FXML
	protected TableColumn<BasketTradeItem, Number> colBuyPrice;
	// 列: 涨停价
	@FXML
	protected TableColumn<BasketTradeItem, Number> colLimitUp;
	// 列: 卖数量
	@FXML
	protected TableColumn<BasketTradeItem, Number> colSellCount;
	// 列: 卖出价
	@FXML
	protected TableColumn<BasketTradeItem, Number> colSellPrice;
	// 列: 跌停价
	@FXML
	protected TableColumn<BasketTradeItem, Number> colLimitLow;
	// 列： 可用数量
	@FXML
	protected TableColumn<BasketTradeItem, Number> colAvailableQty;
	// 列： 计划交易数量
	@FXML
	protected TableColumn<BasketTradeItem, Number> colTargetQty;
	@FXML
	protected TableColumn<BasketTradeItem, CcsFundAccount> colAcc;
	@FXML
	protected TableColumn<BasketTradeItem, SecAccount> colSecAcc;
	// 列：买入
	@FXML
	protected TableColumn<BasketTradeItem, String> colBuy;
	// 列：卖出
	@FXML
	protected TableColumn<BasketTradeItem, String> colSell;
	// 列：产品名称
	@FXML
	protected TableColumn<BasketTradeItem, String> colPortfolioName;

	// 上面部分
	@FXML
	protected Label lbMoney;
	@FXML
	protected Tooltip tpAmt;
	// 产品
	@FXML
	private Label lbPortfContent;

	// 数量
	@FXML
	protected Label lbCount;
	@FXML
	protected Label lbCountAll;
	@FXML
	protected Label lbCountUp;
	@FXML
	protected Label lbCountDown;
	@FXML
	protected Label lbCountStop;

	@FXML
	protected CheckBox cboxDown;
	@FXML
	protected CheckBox cboxUp;
	/**
	 * Built in code rather than FXML. `createTable` places it as the header graphic of
	 * `colSelected`, and it is bound to the model's filter-all flag.
	 */
	protected CheckBox cboxAll = new CheckBox();
	@FXML
	protected TextField searchTxt;
	@FXML
	protected Label lbUnit;

	@FXML
	protected Label lbMailPortfolio;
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

	// 选择产品
	@FXML
	protected CheckComboBox<Portfolio> cmbPortfolio;
	// 选择篮子
	@FXML
	protected ComboBox<Basket> cmbBasket;

	// 选择价格
	@FXML
	protected ComboBox<MxNode> cmbPrice;

	// 限价类型
	@FXML
	protected ComboBox<MxNode> cmbLmtPriceType;

	// 选择策略
	@FXML
	protected ComboBox<MxNode> cmbStg;
	// 买卖按钮
	@FXML
	protected RadioButton radioBuy;
	@FXML
	protected RadioButton radioSell;
	@FXML
	protected RadioButton radioBuySell;

	// 浮动
	@FXML
	protected Spinner<Double> spinFloat;

	// 执行比例
	@FXML
	protected Spinner<Double> spinExeRatio;

	// 数量
	@FXML
	private TextField txtCount;
	// 调整数量
	@FXML
	protected TextField txtCountForAdj;
	// 金额
	@FXML
	protected TextField txtMoney;
	// 目标比例
	@FXML
	protected TextField txtAssetPct;
	// 现可买比例
	@FXML
	protected TextField txtCanBuyPct;
	// 现可卖比例
	@FXML
	protected TextField txtCanSellPct;

	// HBox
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
	private Label lbErrInfo;
	@FXML
	private VBox vBoxItems;

	@FXML
	private Label amtMag;
	@FXML
	private Label qtyMag;

	@Inject
	protected CcsAccountMap accMng;
	/**
	 * Full algorithm list from `algoFunc`. `regularBasketAlgo` is a copy of all of it, and
	 * `regularBasketAlgoLimit` keeps only the nodes whose raw value is in `limitAlgoRaws`.
	 * `controlsDisable` swaps the buy and sell combos between these lists according to the
	 * price-limit type.
	 */
	ObservableList<MxNode> regularBasketAlgoAll;
	ObservableList<MxNode> regularBasketAlgo = FxUtils.newList();
	ObservableList<MxNode> regularBasketAlgoLimit = FxUtils.newList();


	/**
	 * Raw algorithm codes treated as limit algorithms. They build `regularBasketAlgoLimit`, force
	 * a reset of out-of-list selections in `controlsDisable`, and make `setParam` pass a
	 * limit-price hint to the dialog.
	 */
	List<String> limitAlgoRaws = Arrays.asList("19", "20");
	/**
	 * Error text shown by `order` when no account is chosen; subclasses can replace it through the
	 * setter.
	 */
	private String accntSizeTip = "未选择投组";

	/**
	 * Spinner controllers for the floating price and the execution ratio. `onUnit` reconfigures
	 * `ctrlFloat` each time the unit toggles, and `initCtrls` fixes `ctrlRatio` to scale 2, length
	 * 3 and max 100.
	 */
	protected DoubleSpinnerCtrl ctrlFloat = new DoubleSpinnerCtrl(false, 6, 3);
	protected DoubleSpinnerCtrl ctrlRatio = new DoubleSpinnerCtrl(false, 6, 3);

	protected static final Logger logger = LogManager
			.getLogger(InstructionPortfBsktMailBasePart.class);

	// 账号的相关操作
	// 账号信息
	protected ObservableList<CcsFundAccount> listAccount = FxUtils.newList();

	/**
	 * Guards `renderBasket` so the basket listener, the default selection and the table columns
	 * are set up once. This matters because the method is called both from `initialize` and from
	 * `lstnRefMng`.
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
	 * Instruction being approved or executed. Nothing in this class assigns it, so it stays null
	 * until set from outside. `setParam`, `normalAlgoChange`, `order` and `fillInstruction` read
	 * it.
	 */
	protected Instruction instruction;

	/**
	 * Default captions for `btnOrder` per direction; `onBsChange` reads them through getters so
	 * subclasses can change them with the setters.
	 */
	private String buySimbol = "买入";
	private String sellSimbol = "卖出";
	private String bsSimbol = "买卖";

	// 当前button, 记录买入卖出的按钮的显示的symbol
	protected String currentBsSimbol = "";

	/**
	 * Title for the confirmation dialog in `order`; when empty the default title "下单确认" is used.
	 */
	protected String confirmSimbol = "";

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
	 * True only after the buy-side parameter dialog closed with OK. It is reset when the buy
	 * algorithm selection changes, or when a non-repo basket is chosen while the buy parameters
	 * end at hour 15. `order` refuses algorithm orders while the needed side is false.
	 */
	private Boolean buyIsSet = false;

	private Boolean sellIsSet = false;

	/**
	 * Backing list the table actually displays; it is refreshed from `model.getItems()` through
	 * `filter` and `update` with `pd`, never bound to the model list directly.
	 */
	protected MxList<BasketTradeItem> mxList = new MxList<>();

	/**
	 * Besides filtering, the predicate writes each item's visible flag, and `order` later keeps
	 * only visible items, so a search also narrows what gets sent. Empty search text matches every
	 * row because `contains("")` is true. For example, text "600" keeps any row whose code or name
	 * contains "600".
	 */
	protected Predicate<BasketTradeItem> pd = en -> {
		String text = searchTxt.getText().trim();
		if (en.getItem().getSecurityId().contains(text)
				|| en.getItem().getSecurityName().contains(text)) {
			en.setVisible(true);
			return true;
		}
		en.setVisible(false);
		return false;
	};

	// 搜索框文本监听
	protected InvalidationListener lstnSearch = ob -> mxList.filter(
			model.getItems(), pd);

	/**
	 * Snapshots the model items under the list's lock and re-attaches the model's selection
	 * listener to every item, so items added before a listener existed still report selection. The
	 * table update is posted with `runLater`, so this can fire from a non-FX thread.
	 */
	private ChangeListener<? super Boolean> itemListener = (ob, old, now) -> {
		final List<BasketTradeItem> newList = Collections
				.synchronizedList(new ArrayList<>());
		synchronized (model.getItems()) {
			newList.addAll(model.getItems());
			// 增加事件，避免第一次新增导致事件没加上
			for (int i = 0; i < model.getItems().size(); i++) {
				model.getItems().get(i).selectedProperty()
						.addListener(model.lstn);
			}
		}
		Platform.runLater(() -> {
			mxList.update(newList, pd);
			if (p != null) {
				// 布局重刷
				p.layout();
			}
			tableItems.layout();
		});
	};

	/**
	 * Rebuilds the basket combo from the manager's list using copies, then restores the previous
	 * basket if the manager still contains it, otherwise selects the first entry.
	 */
	private ChangeListener<? super Boolean> basketLis = (ob, old, now) -> {
		Basket lastBsk = cmbBasket.getSelectionModel().getSelectedItem();
		cmbBasket.getItems().clear();
		cmbBasket.getSelectionModel().clearSelection();
		for (Basket bskt : basketMngModel.getList()) {
			cmbBasket.getItems().add(bskt.copy(false));
		}
		if (basketMngModel.getList().contains(lastBsk)) {
			cmbBasket.getSelectionModel().select(lastBsk);
		} else {
			cmbBasket.getSelectionModel().clearAndSelect(0);
		}
	};

	// 元数据加载完成后渲染篮子
	private ChangeListener<Boolean> lstnRefMng = (ob, old, now) -> Platform
			.runLater(() -> renderBasket(now));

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

	/**
	 * Columns, price type and controls are set up before `renderBasket` so the basket selection
	 * listener finds its combos ready. If reference data is already loaded the basket renders
	 * immediately; otherwise `lstnRefMng` renders it later.
	 */
	@FXML
	public void initialize() {
		initBuySellColumn();
		initPriceType();
		initCtrls();
		btnCalculate.setOnMouseClicked(event -> trialCalculate());
		tableItems.setPlaceholder(new Label());
		renderBasket(refMng.doneProperty().get());
		refMng.doneProperty().addListener(lstnRefMng);
		model.changedProperty().addListener(itemListener);
		basketMngModel.changedProperty().addListener(basketLis);
		searchTxt.textProperty().addListener(lstnSearch);
		initAlgo();
		initUserPre();
		lbPriceLmtType.getTooltip().setText("上限：指令生成的价格为交易买入执行的上限价格\r\n" //
				+ "下限：指令生成的价格为交易卖出执行的下限价格\r\n" //
				+ "不限：指令生成的价格只做参考，不限制交易执行时的真实价格");
	}

	/**
	 * Loads the saved user preferences for this panel. `setParam` later reads the algorithm enable
	 * flag and begin/end times from them.
	 */
	public void initUserPre() {
		settings.setType("6", "200065001");
		settings.doSet();
	}

	/**
	 * Requires at least one selected constituent. The dialog is then given every model item, not
	 * only the selected ones.
	 */
	private void trialCalculate() {
		if (!getAlert().check(model.getSelectedList().size() > 0,
				Alert.AlertType.WARNING, "没有有效的成分股")) {
			return;
		}
		TrialCalculateDialog trialDialog = of
				.create(TrialCalculateDialog.class);
		MxDialog dialog = df.create(trialDialog, "篮子试算");
		trialDialog.create(model.getItems());
		dialog.launch();
	}

	/**
	 * The algorithm tab starts detached from the tab pane. The tab-selection listener moves the
	 * single shared `hbContent` node into the newly chosen tab, since a JavaFX node can have only
	 * one parent. It then flips the model between normal and algorithm mode and refreshes the
	 * parameter buttons and columns.
	 */
	private void initAlgo() {
		tabAlgo.getTabPane().getTabs().remove(tabAlgo);

		model.algoModel.setBasketTradeModel(model);

		tabParam.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<Tab>) (ob, old, now) -> {
					old.setContent(null);
					now.setContent(hbContent);
					model.setNormal(!now.equals(tabAlgo));
					algoShowChange();
					hideAndShow();
				});

		// 先移除参数设置的按钮在加入
		hbParam.getChildren().remove(lbParamBuy.getParent());
		hbParam.getChildren().remove(lbParamSell.getParent());
		lbParamBuy.getStyleClass().add("btnOperation");
		lbParamSell.getStyleClass().add("btnOperation");
		FxUtils.makePC(lbParamBuy, "red", true);
		FxUtils.makePC(lbParamSell, "red", true);

		// 支持打开后重新设置
		lbParamBuy.setOnMouseClicked(event -> {
			if (setParam(cmbAlgoBuy, model.algoModel.getAlgoBuy(), true)) {
				buyIsSet = true;
				if (!StringUtils.belongto(model.getInstructionPanelType(),
						"3")) {
					FxUtils.makePC(lbStatusBuy, "right", true);
				}

				lbParamBuy.setText("已设置");
				FxUtils.makePC(lbParamBuy, "red", false);
			} else {
				if (!StringUtils.belongto(model.getInstructionPanelType(),
						"3")) {
					FxUtils.makePC(lbStatusBuy, "error", true);
				}

			}
		});

		lbParamSell.setOnMouseClicked(event -> {
			if (setParam(cmbAlgoSell, model.algoModel.getAlgoSell(), false)) {
				sellIsSet = true;
				if (!StringUtils.belongto(model.getInstructionPanelType(),
						"3")) {
					lbStatusSell.pseudoClassStateChanged(
							PseudoClass.getPseudoClass("right"), true);
				}
				lbParamSell.setText("已设置");
				FxUtils.makePC(lbParamSell, "red", false);
			} else {
				if (!StringUtils.belongto(model.getInstructionPanelType(),
						"3")) {
					lbStatusSell.pseudoClassStateChanged(
							PseudoClass.getPseudoClass("error"), true);
				}

			}
		});

		// Two-way binding keeps the model's buy algorithm in step with the combo. Any new
		// selection forces parameters to be entered again, because the old ones belonged to a
		// different algorithm.
		cmbAlgoBuy.valueProperty().bindBidirectional(
				model.algoModel.algoTypeBuyProperty());
		cmbAlgoBuy.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<MxNode>) (ob, old, now) -> {
					buyIsSet = false;
					lbParamBuy.setText("未设置");
					FxUtils.makePC(lbParamBuy, "red", true);

					lbStatusBuy.pseudoClassStateChanged(
							PseudoClass.getPseudoClass("right"), false);
					lbStatusBuy.pseudoClassStateChanged(
							PseudoClass.getPseudoClass("error"), true);
				});
		cmbAlgoSell.valueProperty().bindBidirectional(
				model.algoModel.algoTypeSellProperty());
		cmbAlgoSell.getSelectionModel().selectedItemProperty()
				.addListener((InvalidationListener) ob -> {
					sellIsSet = false;
					lbParamSell.setText("未设置");
					FxUtils.makePC(lbParamSell, "red", true);

					lbStatusSell.pseudoClassStateChanged(
							PseudoClass.getPseudoClass("right"), false);
					lbStatusSell.pseudoClassStateChanged(
							PseudoClass.getPseudoClass("error"), true);
				});

		// Builds the two combo lists. If the source held nodes with raws "14", "19" and "20",
		// `regularBasketAlgo` would hold all three and `regularBasketAlgoLimit` only the "19" and
		// "20" nodes.
		regularBasketAlgoAll = algoFunc.getRegularBasketAlgo();

		regularBasketAlgo.addAll(regularBasketAlgoAll);
		for (MxNode algoNode : regularBasketAlgoAll) {
			if(limitAlgoRaws.contains(algoNode.getRaw())) {
				regularBasketAlgoLimit.add(algoNode);
			}
		}
		
		// Both combos get a default first selection only when algorithms exist; with an empty list
		// they stay empty.
		if (regularBasketAlgoAll.size() > 0) {
			cmbAlgoBuy.setItems(regularBasketAlgoAll);
			cmbAlgoBuy.getSelectionModel().select(0);

			cmbAlgoSell.setItems(regularBasketAlgo);
			cmbAlgoSell.getSelectionModel().select(0);
		}
		// The sell algorithm is disabled when buy is the chosen direction. Choosing a direction
		// enables the side or sides it needs.
		cmbAlgoSell.getParent().setDisable(radioBuy.isSelected());// 默认禁用卖出
	}

	/**
	 * Both parameter containers are removed first so a later `add` never inserts a node that is
	 * already a child. The buttons reappear only on the algorithm tab: both at indexes 5 and 6 for
	 * buy-and-sell, otherwise only the one for the chosen side at index 5. This needs at least
	 * five other children in `hbParam`.
	 */
	private void algoShowChange() {
		// 切换tab时需判断
		hbParam.getChildren().remove(lbParamBuy.getParent());
		hbParam.getChildren().remove(lbParamSell.getParent());
		if (!tabParam.getSelectionModel().getSelectedItem().equals(tabAlgo)) {
			return;
		}
		if (radioBuySell.isSelected()) {
			hbParam.getChildren().add(5, lbParamBuy.getParent());
			hbParam.getChildren().add(6, lbParamSell.getParent());
		} else {
			hbParam.getChildren().add(5,
					radioBuy.isSelected() ? lbParamBuy.getParent() : lbParamSell.getParent());
			hbParam.getChildren().remove(radioBuy.isSelected() ? lbParamSell.getParent() : lbParamBuy.getParent());
		}
	}

	/**
	 * Opens the parameter dialog that matches the selected algorithm's raw code. "14" uses the
	 * default dialog, while "15", "16", "19" and "20" use the WAP dialog. Any other code leaves
	 * `dialog` null and returns false. Configured begin/end times are prefilled when enabled. On
	 * panels "3" and "4" the dialog is read-only unless the instruction can be modified. The
	 * method returns true only when the user closes with OK.
	 */
	private boolean setParam(ComboBox<MxNode> cmbAlgo, AlgoModel algoModel, boolean isBuy) {
		String algoType = cmbAlgo.getSelectionModel().getSelectedItem().getRaw();
		
		boolean isRepo = isAllRepo(cmbBasket.getSelectionModel().getSelectedItem());
		MxDialog dialog = null;
		switch (algoType) {
		case "14":

		{
			AlgoMiseDefaultDialog obj = of.create(AlgoMiseDefaultDialog.class);
			if (settings.isAlgoEnable()) {
				obj.start = settings.getAlgoBeginTime();
				obj.end = settings.getAlgoEndTime();
			}

			obj.setMise(algoModel);
			obj.isAllRepo = isRepo;
			dialog = df.create(obj, "参数设置");
			if (StringUtils.belongto(model.getInstructionPanelType(), "3", "4")) {
				if (null != instruction && instruction.isCanModify()) {
					obj.anchorPane.setDisable(false);
				} else {
					obj.anchorPane.setDisable(true);
				}
			}

			break;
		}
		case "15":
		case "16":
		case "19": 
		case "20": 
		{
			AlgoMiseWapDialog objWap = of.create(AlgoMiseWapDialog.class);
			if (settings.isAlgoEnable()) {
				objWap.start = settings.getAlgoBeginTime();
				objWap.end = settings.getAlgoEndTime();
			}
			objWap.setMise(algoModel);
			// Stays null for "15" and "16", so no hint is shown. For "19" and "20" it carries the
			// side: true on the buy combo, false on the sell combo.
			Boolean isLimitUp = null;
			if(algoType.equals("19") || algoType.equals("20")) {
				isLimitUp = isBuy;
			}
			objWap.setLimitPriceHint(isLimitUp);
			objWap.isAllRepo = isRepo;
			dialog = df.create(objWap, "参数设置");
			if (StringUtils.belongto(model.getInstructionPanelType(), "3", "4")) {
				if (null != instruction && instruction.isCanModify()) {
					objWap.setDisable(false);
				} else {
					objWap.setDisable(true);
				}
			}
			break;
		}
		}

		if (dialog != null && dialog.launch() == ButtonType.OK) {
			return true;
		}
		return false;
	}


	/**
	 * Returns true only when every basket item has security type "REPO"; a basket with no items
	 * also yields true because the loop never runs.
	 */
	private boolean isAllRepo(Basket basket) {
		boolean isRepo = true;
		for (BasketItem ba : basket.getList()) {
			if (!ba.getSecurityType().equals("REPO")) {
				isRepo = false;
				break;
			}
		}
		return isRepo;
	}

	/**
	 * Detaches from the injected shared models so a destroyed part stops reacting to their events,
	 * then empties the item list.
	 */
	@PreDestroy
	private void close() {
		refMng.doneProperty().removeListener(lstnRefMng);
		model.changedProperty().removeListener(itemListener);
		basketMngModel.changedProperty().removeListener(basketLis);

		model.getItems().clear();
	}

	/**
	 * Showing any buy or sell sub-column forces its group column visible. Hiding a sub-column
	 * never hides the group.
	 */
	private void initBuySellColumn() {
		// 子列显示时自动显示父列
		addVisibleListerner(colSellCount, colSell);
		addVisibleListerner(colSellPrice, colSell);
		addVisibleListerner(colLimitLow, colSell);
		addVisibleListerner(colBuyCount, colBuy);
		addVisibleListerner(colBuyPrice, colBuy);
		addVisibleListerner(colLimitUp, colBuy);
	}

	private void addVisibleListerner(TableColumn<?, ?> col,
			TableColumn<?, ?> colParent) {
		col.visibleProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) {
				colParent.setVisible(true);
			}
		});
	}

	/**
	 * Runs once, after reference data is loaded. The selection listener pushes the chosen basket
	 * into `bi`. When the new basket holds any non-REPO item, it also drops a side's "set" state
	 * if that side's algorithm parameters end at hour 15. An empty manager list gets a blank
	 * `Basket` so a selection always exists. Clicking the combo reloads it from the manager,
	 * keeping the previous choice if still present.
	 */
	protected void renderBasket(boolean done) {
		if (done && !hasRender) {
			hasRender = true;
			cmbBasket.getItems().setAll(basketMngModel.getList());
			cmbBasket.getSelectionModel().selectedItemProperty()
					.addListener((ChangeListener<Basket>) (ob, old, now) -> {
						getBi().setBasket(now);
						// 未选择篮子时不处理
						if (now == null) {
							return;
						}
						boolean allRepo = isAllRepo(now);
						// For example, buy parameters with end hour 15 accepted for an all-REPO
						// basket become unset when the user switches to a basket with a stock, so
						// `order` asks for them again.
						if (!allRepo && buyIsSet && model.algoModel.getAlgoBuy().getEndHour() == 15) {
							buyIsSet = false;
							if (!StringUtils.belongto(model.getInstructionPanelType(), "3", "4")) {
								lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
								lbStatusBuy.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
							}
						}
						if (!allRepo && sellIsSet && model.algoModel.getAlgoSell().getEndHour() == 15) {
							sellIsSet = false;
							if (!StringUtils.belongto(model.getInstructionPanelType(), "3", "4")) {
								lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("right"), false);
								lbStatusSell.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
							}
						}

					});
			if (!cmbBasket.getItems().isEmpty()) {
				cmbBasket.getSelectionModel().select(0);
			} else {
				Basket basket = new Basket();
				cmbBasket.getItems().add(basket);
				cmbBasket.getSelectionModel().select(basket);
			}
			cmbBasket.setOnMouseClicked(event -> {
				Basket lastBsk = cmbBasket.getSelectionModel()
						.getSelectedItem();
				cmbBasket.getItems().setAll(basketMngModel.getList());
				if (basketMngModel.getList().contains(lastBsk)) {
					cmbBasket.getSelectionModel().select(lastBsk);
				} else {
					cmbBasket.getSelectionModel().clearAndSelect(0);
				}
			});
			createTable();
		}
	}

	protected void initCtrls() {
		initAcc();
		initBuyOrSell();

		// 价格列
		cmbPrice.setItems(model.getGear().getNodes());
		// The model's gear node doubles as the option source (`getNodes`) and as the initial
		// value.
		cmbPrice.getSelectionModel().select(model.getGear());
		cmbPrice.selectionModelProperty().addListener(
				(ChangeListener<SingleSelectionModel<MxNode>>) (ob, oldV, newV) -> {
					// When the selected price option's raw value is "11", the floating spinner is
					// cleared and disabled; any other choice, or no selection model, enables it.
					if (newV == null
							|| !"11".equals(cmbPrice.getSelectionModel()
									.getSelectedItem().getRaw())) {
						spinFloat.setDisable(false);
					} else {
						spinFloat.getEditor().setText("");
						spinFloat.setDisable(true);
					}
					Platform.runLater(() -> {
						if (p != null) {
							// 布局重刷
							p.layout();
						}
					});
				});
		// One-way binding, so the model's gear always follows the combo and cannot be set
		// independently while bound.
		model.gearProperty()
				.bind(cmbPrice.getSelectionModel().selectedItemProperty());
		ctrlFloat.ctrl(spinFloat);
		// 检查箭头样式
		SpinnerUtils.arrowsStyle(spinFloat);
		MxBindings.bindSDMinus(spinFloat.getEditor().textProperty(),
				model.floatingProperty());
		spinFloat.getEditor().setText("");
		onUnit();
		// 根据百分比变化，自动变换
		model.pctUnitProperty().addListener((InvalidationListener) ob -> onUnit());
		lbUnit.getStyleClass().add("lbPercentYuan");
		// 比例
		ctrlRatio.ctrl(spinExeRatio);
		// 比例执行保留2位小数
		ctrlRatio.setScale(2);
		ctrlRatio.setLen(3);
		// Caps the execution ratio at 100, matching a percentage.
		ctrlRatio.setMax(100.00);
		SpinnerUtils.arrowsStyle(spinExeRatio);
		MxBindings.bindSDMinus(spinExeRatio.getEditor().textProperty(),
				model.exeRatioProperty());

		// 策略
		cmbStg.setItems(model.getStg().getNodes());
		cmbStg.getSelectionModel().select(model.getStg());
		cmbStg.valueProperty().bindBidirectional(model.stgProperty());
		// 按数量下单
		hboxCount.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> model.getStg().is("1"), model.stgProperty()));
		// Text is bound to the model's count after the formatter is installed. The value is then
		// re-set through `toPriceStr` so the initial text is normalised. The magnitude label is
		// visible only while the count row is.
		txtCount.setTextFormatter(new TextFormatter<>(
				new DoubleStrConverter(), null, new DoubleFilter(true, 9, 2)));
		MxBindings.bindSD(txtCount.textProperty(), model.countBskProperty());
		txtCount.setText(StringUtils.toPriceStr(txtCount.getText()));
		qtyMag.visibleProperty().bind(hboxCount.visibleProperty());
		TextFieldUtils.showMagnitude(qtyMag, txtCount);

		// 调整下单
		hboxCountForAdj.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> model.getStg().is("6"), model.stgProperty()));
		MxBindings.bindSD(txtCountForAdj.textProperty(),
				model.countBskForAdgustProperty());
		// The adjusted-count field uses the same numeric filter as the count field but without a
		// converter.
		txtCountForAdj.setTextFormatter(new TextFormatter<>(new DoubleFilter(
				true, 9, 2)));
		txtCountForAdj.setText(StringUtils.toPriceStr(txtCountForAdj.getText()));

		// 按金额下单
		hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> model.getStg().is("2"), model.stgProperty()));
		txtMoney.setTextFormatter(new TextFormatter<>(
				new DoubleStrConverter(), null, new DoubleFilter(true, 12, 2)));
		MxBindings.bindSD(txtMoney.textProperty(), model.moneyProperty());
		txtMoney.setText(StringUtils.toPriceStr(txtMoney.getText()));
		amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
		TextFieldUtils.showMagnitude(amtMag, txtMoney);

		// 目标比例
		hboxAsset.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> model.getStg().is("3"), model.stgProperty()));
		// 现可买比例
		hboxCanBuy.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> model.getStg().is("4"), model.stgProperty()));
		// 现可卖比例
		hboxCanSell.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> model.getStg().is("5"), model.stgProperty()));
		// Each percentage field is limited by `setLess100` before binding, and its text is
		// normalised the same way as the count.
		TextFieldUtils.setLess100(txtAssetPct);
		MxBindings.bindSD(txtAssetPct.textProperty(), model.assetPctProperty());
		txtAssetPct.setText(StringUtils.toPriceStr(txtAssetPct.getText()));
		TextFieldUtils.setLess100(txtCanBuyPct);
		MxBindings
				.bindSD(txtCanBuyPct.textProperty(), model.canBuyPctProperty());
		txtCanBuyPct.setText(StringUtils.toPriceStr(txtCanBuyPct.getText()));
		TextFieldUtils.setLess100(txtCanSellPct);
		MxBindings.bindSD(txtCanSellPct.textProperty(),
				model.canSellPctProperty());
		txtCanSellPct.setText(StringUtils.toPriceStr(txtCanSellPct.getText()));

		// Default matches `radioBuySell` being selected in `initBuyOrSell`.
		model.setBuySell(true);
		// Summary labels are read-only views: money and its tooltip show the model amount with 2
		// decimals, and the counts come from the model and the basket info.
		MxBindings.bindSD(lbMoney.textProperty(), model.amountProperty(), 2);
		MxBindings.bindSD(tpAmt.textProperty(), model.amountProperty(), 2);
		MxBindings.bindSI(lbCountAll.textProperty(), getBi().totalCountProperty());
		MxBindings.bindSI(lbCount.textProperty(), model.numProperty());
		MxBindings.bindSI(lbCountUp.textProperty(), getBi().upCountProperty());
		MxBindings.bindSI(lbCountDown.textProperty(), getBi().downCountProperty());
		MxBindings.bindSI(lbCountStop.textProperty(), getBi().stopCountProperty());

		// Filter checkboxes write straight into the model's filter flags; `clearFill` resets them
		// through these bindings.
		Bindings.bindBidirectional(cboxDown.selectedProperty(),
				model.filterDownProperty());
		Bindings.bindBidirectional(cboxUp.selectedProperty(),
				model.filterUpProperty());
		Bindings.bindBidirectional(cboxAll.selectedProperty(),
				model.filterAllProperty());

		// The error label is kept out of the layout while the error text is empty or null. A
		// non-empty error inserts it at the top of `vBoxItems`, and the tooltip always mirrors the
		// text so long messages stay readable.
		Bindings.bindBidirectional(lbErrInfo.textProperty(), model.errInfoProperty());
		vBoxItems.getChildren().remove(lbErrInfo);
		Tooltip tooltip = new Tooltip();
		lbErrInfo.setTooltip(tooltip);
		model.errInfoProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
			tooltip.setText(newV);
			if (StringUtils.isEmpty(newV)) {
				vBoxItems.getChildren().remove(lbErrInfo);
			} else if (!vBoxItems.getChildren().contains(lbErrInfo)) {
				vBoxItems.getChildren().add(0, lbErrInfo);
			}
		});

	}

	/**
	 * Binds the limit-type combo to the model. Every change re-runs `controlsDisable`, and every
	 * normal/algorithm switch re-runs `normalAlgoChange`. The last line hands the current limit
	 * type to the model once at start-up.
	 */
	private void initPriceType() {
		cmbLmtPriceType.setItems(model.getPriceLimitType().getNodes());
		cmbPrice.getSelectionModel().select(model.getPriceLimitType());
		cmbLmtPriceType.valueProperty().bindBidirectional(model.priceLimitTypeProperty());
		cmbLmtPriceType.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> {
			controlsDisable();
		});
		model.normalProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> {
			normalAlgoChange(newV);
		});
		model.priceLimitTypeBuy(model.priceLimitTypeProperty().get());
	}

	/**
	 * On entering algorithm mode with a loaded instruction, the advice's price type and float are
	 * restored. On the execution panel a price type of 12 is instead removed from the options and
	 * the combo is re-enabled. A float price of 0 means percent mode: for example, a float percent
	 * of 1.5 shows "%" and puts "1.5" in the spinner. Securities and control states are
	 * recalculated in both modes.
	 */
	private void normalAlgoChange(boolean newV) {
		model.reloadBuyStgAndPriceType();
		if (!newV) {
			if (instruction != null && instruction.getBasketOrderAdvice() != null) {
				if ("12".equals(Integer.toString(instruction.getBasketOrderAdvice().getPriceType())) && isExePart()) {
					// 价格类型为12时去掉该选项
					cmbPrice.setDisable(false);
					model.getGear().removeNode("12");
				} else {
					// 其他的正常选择
					cmbPrice.getSelectionModel()
							.select(model.getGear()
									.getNode(Integer.toString(instruction.getBasketOrderAdvice().getPriceType())));
				}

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

	/**
	 * Returns immediately when no limit type is chosen. Panel "3" locks the price controls, others
	 * unlock them. In algorithm mode, panel "4" locks them again. Limit types "1", "4" and "5"
	 * restrict both algorithm combos to the limit list, while "3" and other types restore the full
	 * list, "3" also locking prices. If the limit list is empty both combos are cleared, and the
	 * method returns before `hideAndShow`.
	 */
	private void controlsDisable() {
		if(cmbLmtPriceType.getValue() == null) {
			return;
		}
		if ("3".equals(model.getInstructionPanelType())) {
			priceControlDisable(true);
		} else {
			priceControlDisable(false);
		}
		if (model.isNormal()) {
			"2".equals(cmbLmtPriceType.getValue().getRaw());
		} else {

			if ("4".equals(model.getInstructionPanelType())) {
				priceControlDisable(true);
			}
			switch (cmbLmtPriceType.getValue().getRaw()) {
			case "1":
			case "4":
			case "5":
				if(regularBasketAlgoLimit.size() == 0 ) {
					cmbAlgoBuy.setItems(regularBasketAlgoLimit);
					cmbAlgoBuy.setValue(null);
					cmbAlgoSell.setItems(regularBasketAlgoLimit);
					cmbAlgoSell.setValue(null);
					return;
				}
				cmbAlgoBuy.setItems(regularBasketAlgoLimit);
				cmbAlgoSell.setItems(regularBasketAlgoLimit);
				// Guarantees a non-null value before `getRaw` is read below; the list is known to
				// be non-empty at this point.
				if(cmbAlgoBuy.getValue() == null) {
					cmbAlgoBuy.getSelectionModel().select(0);
				}
				if(cmbAlgoSell.getValue() == null) {
					cmbAlgoSell.getSelectionModel().select(0);
				}
				// A selection carried over from the full list that is not a limit algorithm is
				// replaced by the first limit algorithm.
				String buyOldRaw = cmbAlgoBuy.getValue().getRaw();
				if(!limitAlgoRaws.contains(buyOldRaw)) {
					cmbAlgoBuy.getSelectionModel().select(0);
				}
				String sellOldRaw = cmbAlgoSell.getValue().getRaw();
				if(!limitAlgoRaws.contains(sellOldRaw)) {
					cmbAlgoSell.getSelectionModel().select(0);
				}
				break;
			case "3":
				priceControlDisable(true);
				cmbAlgoBuy.setItems(regularBasketAlgo);
				cmbAlgoSell.setItems(regularBasketAlgo);
				break;
			default:
				cmbAlgoBuy.setItems(regularBasketAlgo);
				cmbAlgoSell.setItems(regularBasketAlgo);
				break;
			}
		}
		hideAndShow();
	}

	/**
	 * Puts the three direction radios in one group. The listener copies the choice into `bi` and
	 * the model, then enables only the algorithm combo or combos that side needs. It also
	 * refreshes the parameter buttons, the columns and the order-button caption, and notifies the
	 * model.
	 */
	private void initBuyOrSell() {
		ToggleGroup group = new ToggleGroup();
		radioBuy.setToggleGroup(group);
		radioSell.setToggleGroup(group);
		radioBuySell.setToggleGroup(group);
		group.selectedToggleProperty().addListener(
				(ChangeListener<Toggle>) (ob, oldV, newV) -> {
					if (!(newV instanceof RadioButton)) {
						return;
					}
					RadioButton radio = RadioButton.class.cast(newV);
					// Dispatches on the radio's fx:id, so the ids in the FXML must stay
					// "radioBuy", "radioSell" and "radioBuySell".
					switch (radio.getId()) {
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
					// 买卖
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

					algoShowChange();
					hideAndShow();
					// 设置下单按钮
					onBsChange();
					model.onBsChange(true);
				});

		// Direction radios start disabled; `onApprove` and `onExecution` toggle them. Selecting
		// buy-and-sell fires the group listener once, and the model is then set to the same
		// defaults explicitly.
		radioBuy.setDisable(true);
		radioSell.setDisable(true);
		radioBuySell.setDisable(true);
		// 加上选择
		radioBuySell.setSelected(true);
		model.setBuy(false);
		model.setSell(false);
		model.setBuySell(true);
		model.reloadBuyStgAndPriceType();
	}

	/**
	 * Offers only portfolios that have accounts. Each check change goes to the model first and
	 * then updates the summary label, and the checks start cleared.
	 */
	protected void initAcc() {
		// 只保留有账户的投组
		portfolioList = new ArrayList<>(instDistModel.getPortfolios());
		portfolioList.removeIf(portfolio -> instDistModel
				.getAccSecsMap(portfolio) == null
				|| instDistModel.getAccSecsMap(portfolio).isEmpty());
		cmbPortfolio.getItems().setAll(portfolioList);

		cmbPortfolio
				.getCheckModel()
				.getCheckedItems()
				.addListener(
						(ListChangeListener<Portfolio>) change -> {
							model.onPortfolioChange(change);
							showTips();
						});
		if (!cmbPortfolio.getItems().isEmpty()) {
			cmbPortfolio.getCheckModel().clearChecks();
		}
	}

	/**
	 * Percent mode allows 2 decimals up to 100; yuan mode allows 3 decimals up to 1000 and
	 * re-attaches the controller to the spinner. Both reset the editor to "0.00", so switching
	 * units discards the entered float.
	 */
	protected void onUnit() {
		if (model.isPctUnit()) {
			ctrlFloat.setScale(2);
			ctrlFloat.setLen(2);
			ctrlFloat.setMax(100.00);
			spinFloat.getEditor().setText("0.00");
			lbUnit.setText("%");
		} else {
			ctrlFloat.setScale(3);
			ctrlFloat.setLen(3);
			ctrlFloat.setMax(1000.00);
			ctrlFloat.ctrl(spinFloat);
			lbUnit.setText("元");
			spinFloat.getEditor().setText("0.00");
		}
	}

	/* 按钮事件相关 */
	protected void onBsChange() {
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

	@FXML
	protected void onFloatingUnit() {
		model.setPctUnit(!model.isPctUnit());
	}

	// 新建表格
	protected void createTable() {
		tableItems.setPlaceholder(new Label());
		// 表格可编辑
		tableItems.setEditable(true);
		// 选择
		colSelected.setGraphic(cboxAll);
		colSelected.setEditable(true);
		colSelected
				.setCellFactory(column -> new BasketCheckBoxCell());
		colSelected.setCellValueFactory(data -> data.getValue()
				.selectedProperty());

		// 证券代码
		colCode.setCellValueFactory(data -> data.getValue().getItem()
				.securityIdProperty());
		// 名称
		colName.setCellValueFactory(data -> data.getValue().getItem()
				.securityNameProperty());
		// 数量
		colCount.setCellValueFactory(data -> data.getValue().getItem()
				.countProperty());
		colCount.setCellFactory(column -> new NumberTableCell());
		// 单位
		colUnit.setCellValueFactory(data -> data.getValue().getItem()
				.unitProperty());
		// 方向
		colDirection.setCellFactory(column -> new BsCell());
		colDirection.setCellValueFactory(data -> data.getValue()
				.bsTradeProperty());
		// 当前价
		colPrice.setCellFactory(column -> new ItemPriceCell());
		colPrice.setCellValueFactory(data -> data.getValue().getItem()
				.getMktItem() != null ? data.getValue().getItem().getMktItem()
				.nowPriceProperty() : new SimpleDoubleProperty(0));
		// 百分比
		colPct.setCellFactory(column -> new ItemFloatCell(2, true));
		colPct.setCellValueFactory(data -> data.getValue().getItem()
				.getMktItem() != null ? data.getValue().getItem().getMktItem()
				.pctProperty() : new SimpleDoubleProperty(0));
		// 状态
		colState.setCellFactory(column -> new ItemStateCell());
		colState.setCellValueFactory(data -> data.getValue().getItem()
				.getMktItem() != null ? data.getValue().getItem().getMktItem()
				.statusProperty() : new SimpleStringProperty());
		// 市场
		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		// 买数量
		colBuyCount.setCellFactory(column -> new ItemCountCell(true));
		colBuyCount.setCellValueFactory(data -> data.getValue()
				.buyCountProperty());
		// 买入价
		colBuyPrice.setCellFactory(column -> new EditPriceCell());
		colBuyPrice.setCellValueFactory(data -> data.getValue()
				.buyPriceProperty());
		// 涨停价
		colLimitUp.setCellFactory(column -> new ItemPriceCell());
		colLimitUp.setCellValueFactory(data -> data.getValue()
				.upperLimitPriceProperty());

		// 卖数量
		colSellCount.setCellFactory(column -> new ItemCountCell(false));
		colSellCount.setCellValueFactory(data -> data.getValue()
				.sellCountProperty());
		// 卖出价
		colSellPrice.setCellFactory(column -> new EditPriceCell());
		colSellPrice.setCellValueFactory(data -> data.getValue()
				.sellPriceProperty());
		// 跌停价
		colLimitLow.setCellFactory(column -> new ItemPriceCell());
		colLimitLow.setCellValueFactory(data -> data.getValue()
				.lowerLimitPriceProperty());
		// 卖出列
		colSell.setVisible(false);

		// 可用数量
		colAvailableQty
				.setCellValueFactory(data -> data.getValue()
						.availableQtyProperty());
		colAvailableQty.setCellFactory(column -> new NumberTableCell());

		// 调整数量
		colTargetQty.setCellValueFactory(data -> data.getValue()
				.targetCountProperty());
		colTargetQty.setCellFactory(column -> new NumberTableCell());


		colAcc.setCellValueFactory(data -> data.getValue().accProperty());
		colSecAcc.setCellValueFactory(data -> data.getValue().secAccProperty());
		//产品名称及显示
		colPortfolioName.setCellValueFactory(data->{
			CcsFundAccount acc = data.getValue().getAcc();
			if(acc instanceof CcsSubFundAccount) {
				CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(acc);
				return new SimpleStringProperty(subAcc.getPortfolioName());
			}
			return new SimpleStringProperty();
		});
		tableItems.setItems(mxList.getList());
	}

	@FXML
	protected void order() {
		// Buy-side check, skipped for sell-only orders. In algorithm mode with no buy parameters,
		// panels other than "3"/"4" always block. Panel "4" blocks only when the instruction can
		// be modified, and panel "3" never blocks here.
		if (!radioSell.isSelected()) {
			if (!buyIsSet && !model.isNormal()) {	
				if (!StringUtils.belongto(model.getInstructionPanelType(),
						"3", "4")) {
					lbStatusBuy.pseudoClassStateChanged(
							PseudoClass.getPseudoClass("error"), true);
					getAlert().alert(Alert.AlertType.ERROR, "买入算法参数未设置");
					return;
				} else if ("4".equals(model.getInstructionPanelType())) {
					// 成交时判断是否可以修改
					if (instruction != null && instruction.isCanModify()) {
						lbStatusBuy.pseudoClassStateChanged(
								PseudoClass.getPseudoClass("error"), true);
						getAlert().alert(Alert.AlertType.ERROR, "买入算法参数未设置");
						return;
					}
				}
			}
		}
		// Same rule for the sell side, skipped for buy-only orders.
		if (!radioBuy.isSelected()) {
			if (!sellIsSet && !model.isNormal()) {

				if (!StringUtils.belongto(model.getInstructionPanelType(),
						"3", "4")) {
					lbStatusSell.pseudoClassStateChanged(
							PseudoClass.getPseudoClass("error"), true);
					getAlert().alert(Alert.AlertType.ERROR, "卖出算法参数未设置");
					return;
				} else if ("4".equals(model.getInstructionPanelType())) {
					// 成交时判断是否可以修改
					if (instruction != null && instruction.isCanModify()) {
						lbStatusSell.pseudoClassStateChanged(
								PseudoClass.getPseudoClass("error"), true);
						getAlert().alert(Alert.AlertType.ERROR, "卖出算法参数未设置");
						return;
					}
				}
			}
		}
		
		
		
		// Accounts are required except on panels "3" and "4", which work from an existing
		// instruction.
		if (!getAlert().check((model.getAccList().size() > 0)
				|| "3".equals(model.getInstructionPanelType())||"4".equals(model.getInstructionPanelType()),
				Alert.AlertType.ERROR, getAccntSizeTip())) {
			return;
		}
		if (!getAlert().check(getBi().getBasket() != null, Alert.AlertType.ERROR,
				"未选择篮子")) {
			return;
		}
		if (!getAlert().check(model.getSelectedList().size() > 0,
				Alert.AlertType.ERROR, "未选择成份股")) {
			return;
		}
		// Checks run in a fixed order and stop at the first failure, each with its own message:
		// accounts, basket, selected constituents, total quantity.
		if (!getAlert().check(model.getTotalQuantity() > 0,
				Alert.AlertType.ERROR, "交易数量不合法")) {
			return;
		}
		// Both flags start true, so normal mode and unset sides never trigger the check below.
		boolean canStarBuy = true;
		boolean canStarSell = true;
		// In algorithm mode, each side whose parameters are set asks `BasketAlgoModel.canStart`
		// about its algorithm. If either side cannot start, the first selected, visible item with
		// a code starting "688" whose row direction is not on a startable side triggers one
		// confirmation. Declining aborts the order.
		if (!model.isNormal()) {
			if (buyIsSet) {
				canStarBuy = BasketAlgoModel
						.canStart(cmbAlgoBuy.getValue().getRaw());
			}
			if (sellIsSet) {
				canStarSell = BasketAlgoModel
						.canStart(cmbAlgoSell.getValue().getRaw());
			}
			if (!canStarBuy || !canStarSell) {
				for (BasketTradeItem item : model.getItems()) {
					if (item.isSelected()
							&& item.isVisible()
							&& item.getItem().getSecurityId()
									.startsWith("688")
							&& !("49".equals(item.getBsTrade().getRaw()) && canStarBuy)
							&& !("50".equals(item.getBsTrade().getRaw()) && canStarSell)) {
						String info = "您的篮子中存在科创板证券,暂不支持篮子默认算法。\n科创板证券会被过滤,是否继续下单?";
						if (!alert.check(false, Alert.AlertType.CONFIRMATION, info)) {
							return;
						}
						break;
					}
				}
			}
		}

		// Cleared before every confirmation so entries from an earlier order never reach this
		// dialog.
		model.getInsExpiredMap().clear();
		model.getFundTraderMap().clear();
		
		BasketEntrustConfirmDialog obj = of
				.create(BasketEntrustConfirmDialog.class);
		obj.setInstructionPanelType(model.getInstructionPanelType());
		obj.setMail(true);
		// "13" marks algorithm orders; `fillInstruction` tests the same value to restore the
		// algorithm state.
		obj.setInstructionType(model.isNormal() ? "5" : "13");
		// Panels "0" and "4" show the concrete entrust list plus a summary line. It compares
		// selected visible items with available quantity against the items actually entrusted, and
		// names each item whose amount came back 0 and which is not stopped.
		if ("0".equals(model.getInstructionPanelType())
				|| "4".equals(model.getInstructionPanelType())) {
			// 成交
			obj.setInstruction(true);
			obj.setExecution(true);
			ObservableList<BasketTradeItem> entrustList = FxUtils
					.newList();
			entrustList.addAll(model.getEntrustList(canStarBuy, canStarSell));
			FilteredList<BasketTradeItem> selectedItems = model.getItems()
					.filtered(bti -> bti.isSelected() && bti.isVisible()
							&& (bti.getAvailableQty() > 0));

			FilteredList<BasketTradeItem> errorItems = model
					.getItems()
					.filtered(
							bti -> bti.isSelected()
									&& bti.isVisible()
									&& bti.getAvailableQty() > 0
											&& (bti.getAmt(bti.getBsTrade()
													.getRaw().equals("49")) == 0)
											&& (bti.getItem().getMktItem() == null
													|| !bti.getItem().getMktItem()
													.getStop().getValue()));

			// For example, 10 eligible items with 8 entrusted gives "目标成分股10只，实际委托成分股8只,",
			// followed by code, name and "未取到金额 " for each error item.
			StringBuilder sb = new StringBuilder();
			sb.append("目标成分股").append(selectedItems.size()).append("只，实际委托成分股")
					.append(entrustList.size()).append("只,");
			for (BasketTradeItem basketTradeItem : errorItems) {
				sb.append(basketTradeItem.getItem().getRefItem().getCode())
						.append(basketTradeItem.getItem().getRefItem()
								.getName()).append("未取到金额 ");
			}
			obj.setEntrustInfo(sb.toString());
			// Sorted by tip in descending order.
			Collections.sort(entrustList,
					(o1, o2) -> o2.getTip().compareTo(o1.getTip()));
			obj.setList(entrustList);
		} else {
			obj.setInstruction(true);
			obj.setExecution(false);
			obj.setBsSymbol(currentBsSimbol);
			// Other panels show the basket-level entrust list. On panels "1" and "2", each row
			// whose portfolio uses a two-step or three-step-risk workflow adds an appointed-trader
			// setting keyed by its account.
			ObservableList<BasketTradeItem> entrustBasket = model.getEntrustBasket();
			if("2".equals(model.getInstructionPanelType())
					||"1".equals(model.getInstructionPanelType())) {
				// 构建指定交易员配置
				for (BasketTradeItem en : entrustBasket) {
					// 根据投组id查找流程配置
					WorkFlowDescriptor workFlow = model
							.getWorkFlowByPortfolioId(en.getPortfolioId());
					if (null != workFlow) {
						if ((WorkflowTemplete.TWO_STEP_INST.getId() == workFlow.getId())
								|| (WorkflowTemplete.THREE_STEP_RISK.getId() == workFlow.getId())) {
							AppointedTraderSetting traderSetting = model
									.buildTraderSetting(workFlow);
							traderSetting.setWt(WorkflowTemplete
									.getWorkflowTemplete(workFlow.getId()));
							model.getFundTraderMap().put(en.getAcc(),
									traderSetting);
						}
					}
				}
			}
			
			obj.setList(model.getEntrustBasket());
			obj.setInsExpiredMap(model.getInsExpiredMap());
			obj.setFundTraderMap(model.getFundTraderMap());
		}

		obj.setShowWarning(false);
		MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSimbol)
				? "下单确认"
				: confirmSimbol);
		// After OK, algorithm orders on panel "0" go through `basketAlgoOrder` asynchronously.
		// Everything else copies the dialog's note into the model and submits synchronously
		// through `doAction`. `!setTips.getOrderTips()` is passed as the condition to
		// `alert.check`, so the user's tip preference decides whether the result summary appears.
		if (dialog.launch() == ButtonType.OK) {
			if(!model.isNormal() && "0".equals(model.getInstructionPanelType())) {
				basketAlgoOrder();
				return;
			} else {
				if (model.getInstruction() != null) {
					model.getInstruction().setPostil(obj.getPostil());
				}
				model.setPostil(obj.getPostil());
				try {
					BasketSubmitResult submitResult = doAction();
					if (submitResult != null) {
						// Any failed submission switches the summary to an error alert; the text
						// is the same success/failure count line either way.
						if (submitResult.getFailedTimes().get() > 0) {
							alert.check(
									!setTips.getOrderTips(),
									Alert.AlertType.ERROR,
									new StringBuilder("提交成功")
											.append(submitResult
													.getSuccessedTimes().get())
											.append("笔")
											.append(" ")
											.append("失败")
											.append(submitResult
													.getFailedTimes().get())
											.append("笔 ")
											.append(submitResult.getDesc())
											.toString());
						} else {
							alert.check(
									!setTips.getOrderTips(),
									Alert.AlertType.INFORMATION,
									new StringBuilder("提交成功")
											.append(submitResult
													.getSuccessedTimes().get())
											.append("笔")
											.append(" ")
											.append("失败")
											.append(submitResult
													.getFailedTimes().get())
											.append("笔 ")
											.append(submitResult.getDesc())
											.toString());

						}
					}
				} catch (MException e) {
					getAlert().alert(Alert.AlertType.ERROR, e.getMessage());
					logger.error("投组篮子下达指令失败", e);
				} catch (Exception e) {
					getAlert().alert(
							Alert.AlertType.ERROR,
							new StringBuilder(
									"投组篮子下达指令失败").append(e.toString())
									.toString());
					logger.error("投组篮子下达指令失败", e);
				}
				// 刷新视图
				showPart();
				// Clearing the search text re-runs `lstnSearch`, which makes every row visible
				// again before `calSecs`.
				searchTxt.setText("");
				model.calSecs();
			}

		}
	}

	/**
	 * Empty hook that subclasses override to refresh their own view after a synchronous order.
	 */
	protected void showPart(){
		
	}
	
	/**
	 * Builds one request per side per account on the FX thread, since it reads the combos, then
	 * submits them on `exe`. Buy gives [true], sell [false] and buy-and-sell [true, false].
	 * Buy-and-sell with 3 accounts therefore yields 6 requests. Packing failures are counted as
	 * failed and never submitted. The query part is shown at once, without waiting for the
	 * submissions.
	 */
	private void basketAlgoOrder() {
		// 下单之后跳到查询界面
		RespResult result = new RespResult();
		// 如果是买入卖出则循环2次
		List<Boolean> side = new ArrayList<>();
		if (model.isBuy()) {
			side.add(true);
		} else if (model.isSell()) {
			side.add(false);
		} else if (model.isBuySell()) {
			side.add(true);
			side.add(false);
		}
		List<MiseRequset> listReq = new LinkedList<>();
		for (Boolean isBuy : side) {
			for (CcsFundAccount acc : model.getAccList()) {
				try {
					String algoType = isBuy
							? cmbAlgoBuy.getSelectionModel().getSelectedItem().getRaw()
							: cmbAlgoSell.getSelectionModel().getSelectedItem().getRaw();
					Basket bskItem = cmbBasket.getSelectionModel().getSelectedItem();
					MiseRequset request = model.algoModel.getMiseRequest(bskItem, acc, isBuy, algoType, "", "");
					listReq.add(request);
				} catch (MException e) {
					logger.error("basket algo request pack faild", e);
					result.incrementFailed(e.getMessage());
				}
			}
		}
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
			// The result alert is posted back to the FX thread, while the strategy query refresh
			// runs on the executor thread after all submissions.
			Platform.runLater(() -> {
				Alert.AlertType aType = result.hasFailed()
						? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION;
				Platform.runLater(() -> {
					alert.check(!setTips.getOrderTips(), aType,
							result.getDesc("提交"));
				});
			});
			algoStrategyQueryModel.query();
		});
		uiService.showPart(MxConf.CCS_PORTF_BASKET_ALGO_QUERY_PART);

	}
	
	/**
	 * Variant for an existing instruction. Accounts come from the sub-account ids in the advice
	 * items, with duplicates collapsed by the set. Each side uses the advice's algorithm type,
	 * falling back to the combo when that is empty or "0". The instruction id and its resource id
	 * are attached to each request. The form is cleared with `clearFill` once the result is shown.
	 */
	public void basketAlgoOrder(Instruction instruction) {
		// 下单之后跳到查询界面
		RespResult result = new RespResult();
		// 如果是买入卖出则循环2次
		List<Boolean> side = new ArrayList<>();
		if (model.isBuy()) {
			side.add(true);
		} else if (model.isSell()) {
			side.add(false);
		} else if (model.isBuySell()) {
			side.add(true);
			side.add(false);
		}
		Set<String> set = new HashSet<>();
		instruction.getBasketOrderAdvice().getItemList().forEach(item->{
			set.add(item.getSubAccntId());
		});
		List<MiseRequset> listReq = new LinkedList<>();
		for (Boolean isBuy : side) {
			for (String acc : set) {
				try {
					String algoType = String.valueOf(isBuy
							? instruction.getBasketOrderAdvice().getAlgoTypeBuy()
							: instruction.getBasketOrderAdvice().getAlgoTypeSell());
					if(StringUtils.isEmpty(algoType) || "0".equals(algoType)) {
						algoType = isBuy
								? cmbAlgoBuy.getSelectionModel().getSelectedItem().getRaw()
								: cmbAlgoSell.getSelectionModel().getSelectedItem().getRaw();
					}
					Basket basket = cmbBasket.getSelectionModel().getSelectedItem();
					MiseRequset request = model.algoModel.getMiseRequest(basket, accountMap.getSubFundAccountById(acc), isBuy, algoType, instruction.getId(), instruction.getResource().getId());
					listReq.add(request);
				} catch (MException e) {
					logger.error("basket algo request pack faild", e);
					result.incrementFailed(e.getMessage());
				}
			}
		}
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
				Alert.AlertType aType = result.hasFailed()
						? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION;
				
					alert.check(!setTips.getOrderTips(), aType,
							result.getDesc("提交"));
					clearFill();
			});
			algoStrategyQueryModel.query();
		});
		uiService.showPart(MxConf.CCS_PORTF_BASKET_ALGO_QUERY_PART);
	}


	/**
	 * Synchronous submission hook used by `order`; by default it delegates to `model.entrust`, and
	 * any `MException` is reported by `order`.
	 */
	protected BasketSubmitResult doAction() throws MException {
		return model.entrust();
	}

	/**
	 * Shows the checked portfolios as the list's `toString` without its surrounding brackets: for
	 * example "[A, B]" becomes "A, B", and an empty "[]" becomes an empty label.
	 */
	protected void showTips() {
		lbPortfContent.setText(cmbPortfolio.getCheckModel().getCheckedItems()
				.toString()
				.substring(1,
						cmbPortfolio.getCheckModel().getCheckedItems()
								.toString().length() - 1));
		lbPortfContent.setTooltip(new Tooltip(lbPortfContent.getText()));
	}

	@FXML
	public void refresh() {
		getBi().refresh();
	}

	@FXML
	public void copy() {
		TableUtils.basketCopyContentWithTwoHead(tableItems, 0, 0, colPct,
				colPct);
	}

	@FXML
	public void exportExcel() {
		// Export errors are logged and shown to the user instead of propagating.
		try {
			ExcelUtils.basketWriteTwoHeadExcel(tableItems, tableItems.getId(),
					0, 0, colPct, colPct);
		} catch (Exception e) {
			InstructionPortfBsktMailBasePart.logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/* 显示与隐藏相关 */
	protected void hideAndShow() {
		if (model.isBuy()) {
			colSell.visibleProperty().set(false);
			colBuy.visibleProperty().set(true);
			if (!model.isNormal()) {
				colBuyPrice.setVisible(false);
				colLimitUp.setVisible(!isUnLimitPrice());
			} else {
				if(isUnLimitPrice()) {
					colBuyPrice.setVisible(isExePart());
					colLimitUp.setVisible(false);
				} else if(isLimitPrice()) {
					colLimitUp.setVisible(true);
					colBuyPrice.setVisible(isExePart());
				} else {
					colLimitUp.setVisible(false);
					colBuyPrice.setVisible(true);
				}
			}

		} else if (model.isSell()) {
			colSell.visibleProperty().set(true);
			colBuy.visibleProperty().set(false);
			if (!model.isNormal()) {
				colSellPrice.setVisible(false);
				colLimitLow.setVisible(!isUnLimitPrice());
			} else {
				if(isUnLimitPrice()) {
					colSellPrice.setVisible(isExePart());
					colLimitLow.setVisible(false);
				} else if(isLimitPrice()) {
					colLimitLow.setVisible(true);
					colSellPrice.setVisible(isExePart());
				} else {
					colLimitLow.setVisible(false);
					colSellPrice.setVisible(true);
				}
			}

		} else if (model.isBuySell()) {
			colSell.visibleProperty().set(true);
			colBuy.visibleProperty().set(true);
			if (!model.isNormal()) {
				colBuyPrice.setVisible(false);
				colSellPrice.setVisible(false);
				colLimitUp.setVisible(!isUnLimitPrice());
				colLimitLow.setVisible(!isUnLimitPrice());
			} else {
				if(isUnLimitPrice()) {
					colBuyPrice.setVisible(isExePart());
					colLimitUp.setVisible(false);
					colSellPrice.setVisible(isExePart());
					colLimitLow.setVisible(false);
				} else if(isLimitPrice()) {
					colLimitUp.setVisible(true);
					colBuyPrice.setVisible(isExePart());
					colLimitLow.setVisible(true);
					colSellPrice.setVisible(isExePart());
				} else {
					colLimitUp.setVisible(false);
					colBuyPrice.setVisible(true);
					colLimitLow.setVisible(false);
					colSellPrice.setVisible(true);
				}
			}
		}

	}

	/**
	 * Panel type "4" is the execution panel.
	 */
	private boolean isExePart() {
		return "4".equals(model.getInstructionPanelType());
	}

	/**
	 * Shows the given column only while raw "19" or "20" is selected; with no selection the column
	 * is left as it is.
	 */
	private void checkShowlimit(ComboBox<MxNode> algo,
			TableColumn<BasketTradeItem, Number> columb) {
		MxNode node = algo.getSelectionModel().getSelectedItem();
		// 限价算法时显示涨跌停价列
		if (node != null)
			switch (node.getRaw()) {
			case "19":
			case "20":
				columb.setVisible(true);
				break;
			default:
				columb.setVisible(false);
				break;
			}
	}

	/**
	 * Locks or unlocks every editable input together, including the direction radios and the order
	 * button.
	 */
	protected void onApprove(boolean disable) {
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
		cboxDown.setDisable(disable);
		cboxUp.setDisable(disable);
		cboxAll.setDisable(disable);
		lbMailPortfolio.setDisable(disable);
		lbUnit.setDisable(disable);
	}

	/**
	 * Unlike `onApprove`, the filter checkboxes get the opposite state, so they stay usable while
	 * the rest is locked. The execution ratio and the available/target quantity columns are always
	 * shown here.
	 */
	protected void onExecution(boolean disable) {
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
		cboxDown.setDisable(!disable);
		cboxUp.setDisable(!disable);
		cboxAll.setDisable(!disable);
		lbMailPortfolio.setDisable(disable);

		// 成交是控制下拉框
		cmbPrice.setDisable(disable);
		spinFloat.setDisable(disable);
		lbUnit.setDisable(disable);
		// 显示执行比例，可编辑
		hboxExeRatio.setVisible(true);
		spinExeRatio.setDisable(false);
		// 显示数量列
		colAvailableQty.setVisible(true);
		colTargetQty.setVisible(true);

	}

	/**
	 * A subclass without its own fxml loads its direct superclass's "<SimpleName>.fxml" from the
	 * superclass's package; only one level up is tried.
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = getClass().getSuperclass().getResource(
					getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	/**
	 * Resets the form after an instruction's algorithm orders were sent. Selecting `radioBuy`
	 * fires the direction listener, so the model switches to buy-only, and the item list is
	 * emptied.
	 */
	protected void clearFill() {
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
		model.getItems().clear();
		btnOrder.setDisable(true);

		spinExeRatio.getEditor().setText("");
		spinExeRatio.setDisable(true);
		p.layout();

	}

	// 修改回填处理
	protected void fillInstruction(boolean isApprove) {

		colPrice.setEditable(true);

		cmbPrice.setDisable(true);

		lbAssetPct.setVisible(true);
		lbMonney.setVisible(true);
		lbCanBuyPct.setVisible(true);
		lbCanSellPct.setVisible(true);
		lbBasketName.setVisible(true);
		// 执行比例
		spinExeRatio.setDisable(false);
		
		cmbLmtPriceType.setDisable(true);
		lbPortfContent.setText(instruction.getPortfolioName());
        BasketOrderAdvice basketOrderAdvice = instruction.getBasketOrderAdvice();
        Basket basket = new Basket();
        basket.setId(basketOrderAdvice.getBasketId() + "_ins");
        basket.setName(basketOrderAdvice.getBasketName());
        MxNode nodePrice = MxNodeFactory.create("basket_price_type", basketOrderAdvice.getFixedPriceLimit());
        cmbLmtPriceType.getSelectionModel().select(nodePrice);
		cmbBasket.getItems().add(basket);
		cmbBasket.getSelectionModel().select(basket);

		lbBasketName.setText(basketOrderAdvice.getBasketName());
		// 方向
		reSelectDirection();

		// Algorithm instructions lock both algorithm combos and the normal tab, load the saved
		// parameters into the algorithm models, and mark each side's status from the restored
		// direction.
		if (instruction.getType().getRaw().equals("13")) {
			MxNode node = MxNodeFactory.create("basket_algorithm_type",
					String.valueOf(basketOrderAdvice.getAlgoTypeBuy()));
			cmbAlgoBuy.getSelectionModel().select(node);

			node.setRaw(String.valueOf(basketOrderAdvice.getAlgoTypeSell()));
			cmbAlgoSell.getSelectionModel().select(node);
			cmbAlgoBuy.setDisable(true);
			cmbAlgoSell.setDisable(true);

			model.algoModel.getAlgoBuy().update(
					basketOrderAdvice.getAlgoParamBuy());
			model.algoModel.getAlgoSell().update(
					basketOrderAdvice.getAlgoParamSell());
			
			lbParamBuy.setText("已设置");
			lbParamSell.setText("已设置");
			FxUtils.makePC(lbParamBuy, "red", false);
			FxUtils.makePC(lbParamSell, "red", false);
			
			FxUtils.makePC(lbStatusBuy, "right", !radioSell.isSelected());
			FxUtils.makePC(lbStatusSell, "right", !radioBuy.isSelected());
			tabParam.getSelectionModel().select(tabAlgo);
			tabAlgo.setDisable(false);
			tabNormal.setDisable(true);
			priceControlDisable(true);
		}
		else {
			tabParam.getSelectionModel().select(tabNormal);
			tabNormal.setDisable(false);
			tabAlgo.setDisable(!instruction.isCanModify());
			
			// 如果不能修改的话算法不能选
			if (instruction.isCanModify() && !isApprove) {
				if (1 == instruction.getBasketOrderAdvice().getSide()) {
					cmbAlgoBuy.getParent().setDisable(false);
					cmbAlgoBuy.setDisable(false);
				} else if (2 == instruction.getBasketOrderAdvice().getSide()) {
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
			// 审批或固定价时不允许修改价格和差价率
			if(isApprove || "2".equals(basketOrderAdvice.getFixedPriceLimit())) {
				priceControlDisable(true);
			} else {
				priceControlDisable(false);
			}

		}
		// Prices can be edited in the table only for limit types "1", "4" and "5".
		colSellPrice.setEditable(isLimitPrice());
		colBuyPrice.setEditable(isLimitPrice());
		
		if ("12".equals(Integer.toString(basketOrderAdvice.getPriceType()))&& !isApprove) {
			// 价格类型为12时去掉该选项
			cmbPrice.setDisable(false);
			model.getGear().removeNode("12");
		} else {
			// 其他的正常选择
			cmbPrice.getSelectionModel().select(
					model.getGear().getNode(
							Integer.toString(basketOrderAdvice.getPriceType())));
		}

		// A float price of 0 means the float was stored as a percentage, so percent mode and the
		// percent value are restored; otherwise yuan mode and the price value.
		if (basketOrderAdvice.getFloatPrice() == 0) {
			model.setPctUnit(true);
			lbUnit.setText("%");
			spinFloat.getEditor().setText(
					String.valueOf(basketOrderAdvice.getFloatPercent()));
		} else {
			model.setPctUnit(false);
			lbUnit.setText("元");
			spinFloat.getEditor().setText(
					String.valueOf(basketOrderAdvice.getFloatPrice()));
		}
		model.reloadStg();
		cmbStg.getSelectionModel().select(
				model.getStg().getNode(
						Integer.toString(basketOrderAdvice.getStrategyType())));

		// Only strategies "1" and "6" carry a quantity to refill; the percentage strategies keep
		// their current field text.
		if ("1".equals(String.valueOf(instruction.getBasketOrderAdvice()
				.getStrategyType()))) {
			txtCount.setText(String.valueOf(basketOrderAdvice.getStrategyValue()));
		} else if ("6".equals(String.valueOf(instruction.getBasketOrderAdvice()
				.getStrategyType()))) {
			txtCountForAdj.setText(String.valueOf(basketOrderAdvice.getStrategyValue()));
		}

		btnOrder.setDisable(false);
		// 成分股表格需要根据情况调整
		hideAndShow();
		try {
			// 回填需要回填价格
			model.fillBasketTradeItems(instruction,isApprove);
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, "回填成分股信息失败");
			logger.error(instruction.getId() + "回填成分股信息失败:", e);
		}
		// 成分股表格回填,
		Platform.runLater(() -> tableItems.refresh());
	}

	/**
	 * Selecting a radio fires the direction listener, so the model follows the advice's side: 1
	 * buy, 2 sell, 3 both. Any other value leaves the current direction.
	 */
	private void reSelectDirection() {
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
	
	/**
	 * Limit types "1", "4" and "5" count as limit prices; no selection counts as none.
	 */
	private boolean isLimitPrice() {
		MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
		if(selectedItem == null) {
			return false;
		}
		if(!("4".equals(selectedItem.getRaw()) || "1".equals(selectedItem.getRaw()) || "5".equals(selectedItem.getRaw()))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only limit type "3" counts as unlimited.
	 */
	private boolean isUnLimitPrice() {
		MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
		if(selectedItem == null) {
			return false;
		}
		if("3".equals(selectedItem.getRaw())) {
			return true;
		}
		return false;
	}
	
	private boolean isFixedPrice() {
		MxNode selectedItem = cmbLmtPriceType.getSelectionModel().getSelectedItem();
		if(selectedItem == null) {
			return false;
		}
		if("2".equals(selectedItem.getRaw())) {
			return true;
		}
		return false;
	}
	
	/**
	 * The float spinner, its unit label and the price combo are always locked or unlocked
	 * together.
	 */
	private void priceControlDisable(boolean disable) {
		spinFloat.setDisable(disable);
		lbUnit.setDisable(disable);
		cmbPrice.setDisable(disable);
	}

	public ObservableList<CcsFundAccount> getListAccount() {
		return listAccount;
	}

	public void setListAccount(
			ObservableList<CcsFundAccount> listAccount) {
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

	public void setModel(InstructionPortfBsktMailTradeModel model) {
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

	// 表格
	// 选择单元格
	protected class BasketCheckBoxCell extends TableCell<BasketTradeItem, Boolean> {
		@Override
		public void updateItem(Boolean bFlag, boolean empty) {
			// item为Boolean
			if (!empty) {
				CheckBox checkBox = new CheckBox();
				BasketTradeItem item = BasketTradeItem.class.cast(getTableRow()
						.getItem());
				if (item != null) {
					checkBox.selectedProperty().bindBidirectional(
							item.selectedProperty());
					checkBox.disableProperty().bindBidirectional(
							item.disabledProperty());
					// 标记选择
					checkBox.setOnAction(event -> item
							.setManuallySelected(item.isSelected()));
				}
				setGraphic(checkBox);
			} else {
				setGraphic(null);
			}
		}
	}


	// 价格单元格，可编辑
	private class EditPriceCell extends EditTableCell<BasketTradeItem> {
		// 设置价格小数位数
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// 空行或没有有效值时，不显示任何信息
				if ((getTableRow() == null)
						|| (getTableRow().getItem() == null)
						|| (item.doubleValue() < 0)) {
					return;
				}
				if (item.doubleValue() == 0) {
					setText("");
					return;
				}
				BasketTradeItem bskItem = BasketTradeItem.class.cast(getTableRow()
						.getItem());
				// 获取元数据里的小数位数
				RefItem refItem = refMng.getItem(bskItem.getItem()
						.getSecurityType(), bskItem.getItem().getMarket()
						.getRaw(), bskItem.getItem().getSecurityId());
				if (refItem != null) {
					scale = refItem.getScale();
				}
				this.setNum(scale);
				this.setFormat("%1$,." + scale + "f");
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}

		/**
		 * Marks the row as manually changed, then clamps only when a limit price is positive. Rows
		 * with direction raw value "49" are capped at a positive upper limit: upper 11.00 and
		 * typed 11.50 gives 11.00. Other rows are raised to the lower limit: lower 9.00 and typed
		 * 8.80 gives 9.00.
		 */
		@Override
		public void commitEdit(Number newValue) {
			super.commitEdit(newValue);
			BasketTradeItem bskItem = BasketTradeItem.class.cast(getTableRow()
					.getItem());
			bskItem.setManualModify(true);
			// 获取修改后的价格
			double newPrice = newValue.doubleValue();
			if (bskItem.getUpperLimitPrice() > 0 || bskItem.getLowerLimitPrice() > 0) {
				if (bskItem.getBsTrade().getRaw().equals("49")) {//交易买
					// 高于涨停价时取涨停价
					bskItem.setBuyPrice(bskItem.getUpperLimitPrice() > 0 && newPrice > bskItem.getUpperLimitPrice() ? bskItem.getUpperLimitPrice() : newPrice );
				} else {//交易卖
					// 低于跌停价时取跌停价
					bskItem.setSellPrice(newPrice <bskItem.getLowerLimitPrice() ? bskItem.getLowerLimitPrice() : newPrice);
				}
			}
		}

		/**
		 * The row counts as manually modified as soon as editing starts, even if the edit is later
		 * cancelled.
		 */
		@Override
		public void startEdit() {
			super.startEdit();
			BasketTradeItem bskItem = BasketTradeItem.class.cast(getTableRow()
					.getItem());
			bskItem.setManualModify(true);
		}
	}

	// 数量
	protected class ItemCountCell extends TableCell<BasketTradeItem, Number> {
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
			BasketTradeItem item = BasketTradeItem.class.cast(getTableRow()
					.getItem());
			if (item != null && isBuy && !item.getBsTrade().getRaw().equals("49")) {
				setText(null);
				return;
			}
			if (item != null && !isBuy && item.getBsTrade().getRaw().equals("49")) {
				setText(null);
				return;
			}

			setText(StringUtils.toThousands(value.toString()));
		}
	}

	/**
	 * Zero values are hidden. Otherwise the value is formatted to `scale` decimals, optionally
	 * suffixed with "%", and coloured by its sign.
	 */
	protected class ItemFloatCell extends TableCell<BasketTradeItem, Number> {

		protected int scale = 0;
		protected boolean isPercent = false;
		protected Label label = new Label();

		ItemFloatCell(int scale, boolean isPercent) {
			this.scale = scale;
			this.isPercent = isPercent;
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Number value, boolean empty) {
			if (empty || value.doubleValue() == 0) {
				this.setGraphic(null);
				return;
			}
			String text = StringUtils.toPriceStr(value.doubleValue(), scale);
			label.setText(isPercent ? text + "%" : text);
			CssUtils.checkPct(label, value.doubleValue());
			setGraphic(label);
		}
	}

	/**
	 * Styles the status label as rise or fall only for exact matches of the two limit strings; any
	 * other status is styled as even.
	 */
	protected class ItemStateCell extends TableCell<BasketTradeItem, String> {
		private Label label = new Label();
		private static final String SEC_LIMIT_UP_STR = "涨停";
		private static final String SEC_LIMIT_DOWN_STR = "跌停";

		public ItemStateCell() {
			CssUtils.priceTag(label);
		}

		@Override
		public void updateItem(String value, boolean empty) {
			if (empty || value == null) {
				this.setGraphic(null);
				return;
			}
			label.setText(value);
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
