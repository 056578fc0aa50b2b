/*
 * Abstract JavaFX controller for a basket position-adjustment screen, shared by subclasses that
 * supply the model, the account list, the panel type and the order action. The user picks an
 * account, adjustment type, basket and adjustment way, then calculate() runs the model's trial on
 * an injected executor. The result comes back through the model's changed property: lstnModel
 * refills the filtered table list mlist, reselects rows and enables the parameter and order
 * buttons. Editing any input calls clearThenTrial, which drops the result, so a fresh trial is
 * needed before ordering. initialize wires everything in a fixed order, and close removes the
 * listeners held on shared services.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.DoubleFilter;
import cms.tmx.control.formatters.DoubleStrConverter;
import cms.tmx.control.formatters.MxFormatter;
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
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.basket.Basket;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.instructions.models.adjust.AdjCheckBoxCell;
import cms.tmx.instructions.models.adjust.AdjItemBsCell;
import cms.tmx.instructions.models.adjust.AdjItemNumberCell;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.AlgoFactory;
import cms.tmx.instructions.models.adjust.IAdjPosAlgoCapitalModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.views.AdjTypeDescDialog;
import cms.tmx.rights.IUiRightService;
import cms.tmx.trade.models.basket.BasketMngModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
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
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 篮子调仓算法Part
 * 
 * @param <T>
 *            账号
 */
public abstract class AdjPosAlgoPart<T> extends MxPart {

	private static final Logger logger = LogManager.getLogger(AdjPosAlgoPart.class);

	@FXML
	protected VBox vbAdjustParam;
	@FXML
	protected HBox vbAlgoParam;
	@FXML
	protected HBox hbDestMoney;
	@FXML
	protected Label lbCapital;
	@FXML
	protected ComboBox<T> cmbCapital;
	@FXML
	protected ComboBox<MxNode> cmbAdjType;
	@FXML
	protected Label lbBasket;
	@FXML
	protected ComboBox<Basket> cmbDestBasket;
	@FXML
	protected ComboBox<String> cmbAdjScale;
	@FXML
	protected ComboBox<MxNode> cmbAdjWay;
	@FXML
	protected HBox hboxCount;
	@FXML
	protected TextField txtCount;
	@FXML
	private Label qtyMag;
	@FXML
	protected HBox hboxMoney;
	@FXML
	protected TextField txtMoney;
	@FXML
	private Label amtMag;
	@FXML
	protected HBox hboxPct;
	@FXML
	protected Spinner<Double> spnStgPct;
	@FXML
	protected Button btnParam;
	@FXML
	private TextField txtSearch; // 查询框
	@FXML
	private RadioButton rdoAllVarieties; // 全部品种
	@FXML
	private RadioButton rdoAdjVarieties; // 可调品种
	@FXML
	private Label lbExplain; // 公式说明
	@FXML
	private Tooltip tpExplain;
	@FXML
	protected CheckBox cbxAdjMoney; // 资金控制
	@FXML
	protected TextField txtAdjMoney; // 调仓资金
	@FXML
	protected Label lbMoneyErr;
	@FXML
	protected CheckBox cbxControlImpact; // 冲击控制
	@FXML
	protected TextField txtControlPercent; // 冲击控制比例
	@FXML
	protected RadioButton rdoBuy; // 放清仓买入
	@FXML
	protected RadioButton rdoSell; // 放清仓卖出
	@FXML
	protected Button btnTrial; // 试算
	@FXML
	protected Button btnOrder;
	@FXML
	protected TableView<BasketAlgoItem> tableBasket; // 表格
	@FXML
	protected TableColumn<BasketAlgoItem, Boolean> selected;
	@FXML
	private TableColumn<BasketAlgoItem, MxNode> bs;
	@FXML
	private TableColumn<BasketAlgoItem, Number> nowPos;
	@FXML
	private TableColumn<BasketAlgoItem, Number> destPos;
	@FXML
	private TableColumn<BasketAlgoItem, String> nowWeight;
	@FXML
	private TableColumn<BasketAlgoItem, Number> destWeight;
	@FXML
	private TableColumn<BasketAlgoItem, Number> stgPct;
	@FXML
	private TableColumn<BasketAlgoItem, Number> orderQtyBuy;
	@FXML
	private TableColumn<BasketAlgoItem, Number> orderQtySell;
	@FXML
	private TableColumn<BasketAlgoItem, Number> buyMoney;
	@FXML
	private TableColumn<BasketAlgoItem, Number> sellMoney;
	@FXML
	private TableColumn<BasketAlgoItem, Number> dailyAvgQty;
	@FXML
	private TableColumn<BasketAlgoItem, Number> capitalization;
	@FXML
	private TableColumn<BasketAlgoItem, Number> targetMktValue;
	@FXML
	private TableColumn<BasketAlgoItem, String> remark;
	@FXML
	private CheckBox cbxAll;
	@FXML
	private Label lbNum;
	@FXML
	private Label lbCapitalization;
	@FXML
	private Label lbBuyMoney;
	@FXML
	private Label lbSellMoney;
	@Inject
	protected BasketMngModel basketMng;
	@Inject
	protected MObjFactory of;
	@Inject
	protected DialogFactory df;
	@Inject
	protected MxAlert alert;
	@Inject
	protected IRefDataMng refMng;
	@Inject
	protected IUIService uiService;
	@Inject
	protected IUiRightService right;
	/**
	 * Drives spnStgPct. initControl sets its step unit to 1.
	 */
	protected DoubleSpinnerCtrl ctrlPct = new DoubleSpinnerCtrl(false, 3, 2);
	/**
	 * Switches the table between all rows and adjustable rows only. Any change re-runs the search
	 * filter.
	 */
	private ToggleGroup groupVarieties = new ToggleGroup();
	/**
	 * The table's backing list. It holds the subset of model items that passes pd, and is rebuilt
	 * by lstnSearch or lstnModel.
	 */
	private MxList<BasketAlgoItem> mlist = new MxList<>();
	/**
	 * Column sets keyed by the adjustment way's raw value: "1", "2", and for "7" either "7true" or
	 * "7false", depending on rdoBuy. createTable builds it, and the way and buy/sell listeners
	 * read from it.
	 */
	private Map<String, List<TableColumn<BasketAlgoItem, ?>>> mapColumn = new HashMap<>();
	/**
	 * Holds the selected basket while lstnBasket swaps the combo's items. The selection listener
	 * then sees the reselection of the same basket and does not clear the trial result.
	 */
	private Basket bskBuffer = null;
	/**
	 * Makes sure lstnBasket is added to basketMng only once, however often renderBasket(true) is
	 * called.
	 */
	private boolean hasRender = false;

	private ToggleGroup group = new ToggleGroup();

	/**
	 * When reference data reports done, this registers the basket listener on the FX thread.
	 */
	private ChangeListener<? super Boolean> lstnRef = (ob, old, now) -> Platform.runLater(() -> renderBasket(now));

	/**
	 * Row filter for mlist. When "adjustable only" is chosen, it drops rows that are not
	 * adjustable. It then keeps a row if its code or name contains the trimmed search text,
	 * case-sensitively. Empty text matches every row, and "600" keeps code "600000".
	 */
	protected Predicate<BasketAlgoItem> pd = en -> {

		String text = txtSearch.getText().trim();

		if (rdoAdjVarieties.isSelected() && !en.isAdjust()) {
			return false;
		}

		if (en.getCode().contains(text) || en.getName().contains(text)) {
			return true;
		} else {
			return false;
		}
	};

	public AdjPosAlgoPart() {
		this.path = "AdjPosAlgoPart.fxml";
	}

	/**
	 * The order matters. The model is initialised with the panel type first. initControl then
	 * binds the inputs, listener() hooks the model, and createTable fills mapColumn before any
	 * adjustment-way change can read it. disableParam runs last, so it can lock inputs for panel
	 * types "3" and "4".
	 */
	@FXML
	public void initialize() {
		this.initModel();
		this.initControl();
		this.listener();
		this.createTable();
		getModel().setInstructionPanelType(getInstructionPanelType());
		disableParam();
	}

	/**
	 * Changes the selection only on adjustable rows. It disables every row on panel type "3" and
	 * otherwise only the rows that are not adjustable. It then recomputes the footer totals for
	 * the new selection.
	 */
	private void checkAll(boolean selected) {
		mlist.getList().forEach(item -> {
			if (item.isAdjust()) {
				item.setSelected(selected);
			}
			boolean isApprove = "3".equals(getInstructionPanelType());
			item.setDisable(isApprove ? true : !item.isAdjust());
		});
		this.lstnExtendOperation(mlist.getList());
	}

	/**
	 * Runs on the FX thread after the model changes, for example when a trial finishes. If
	 * "adjustable only" is active, selecting "all" fires the groupVarieties listener, which
	 * refilters. Otherwise the model items are copied straight in. Setting an already-ticked
	 * select-all box fires no change event, so checkAll is called directly in that case.
	 */
	private InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		if (rdoAdjVarieties.isSelected()) {
			rdoAllVarieties.setSelected(true);
		} else {
			mlist.setAll(getModel().getItems());
			tableBasket.sort();
		}
		tableBasket.refresh();
		if (cbxAll.isSelected()) {
			checkAll(true);
		} else {
			cbxAll.setSelected(true);
		}
		tableBasket.layout();

		thenOrder();
	});

	/**
	 * Market data changes only refresh the footer totals, because the displayed values come from
	 * the item properties.
	 */
	private InvalidationListener lstnModelMkt = ob -> lstnExtendOperation(mlist.getList());

	/**
	 * Holds the model item list's monitor while filtering it into mlist, then re-sorts so the
	 * remark ordering is kept.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (getModel().getItems()) {
			mlist.filter(getModel().getItems(), pd);
			tableBasket.refresh();
			tableBasket.sort();
		}
	};

	/**
	 * The search field gets a weak wrapper around the lstnSearch field, so it lives as long as
	 * this part. The model, reference-data and basket listeners are strong and are removed in
	 * close.
	 */
	private void listener() {
		getModel().changedProperty().addListener(lstnModel);
		getModel().changedMktProperty().addListener(lstnModelMkt);
		txtSearch.textProperty().addListener(new WeakInvalidationListener(lstnSearch));

		groupVarieties.selectedToggleProperty().addListener((InvalidationListener) ob -> {
			// When the search text is already empty, clearing it would fire nothing, so the filter
			// is invoked directly. Otherwise clear() triggers it through the text listener, which
			// avoids filtering twice.
			if (txtSearch.getText().isEmpty()) {
				lstnSearch.invalidated(null);
			} else {
				txtSearch.clear();
			}
		});
		refMng.doneProperty().addListener(lstnRef);

		cbxAll.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			checkAll(now);
		});
	}

	/**
	 * Also removes lstnBasket. JavaFX ignores removing a listener that was never added, which is
	 * the case if renderBasket(true) never ran.
	 */
	@PreDestroy
	public void close() {
		getModel().changedProperty().removeListener(lstnModel);
		getModel().changedMktProperty().removeListener(lstnModelMkt);
		refMng.doneProperty().removeListener(lstnRef);
		basketMng.changedProperty().removeListener(lstnBasket);
	}

	/**
	 * Totals only the selected rows. A buy row (isBs true) adds its buy money and any other row
	 * adds its sell money, while every selected row adds to the count and capitalization. For
	 * example, one selected buy of 100 and one selected sell of 50 show count 2, buy 100.00 and
	 * sell 50.00.
	 */
	public void lstnExtendOperation(ObservableList<BasketAlgoItem> list) {
		int num = 0;
		double capitalization = 0;
		double buyMoney = 0;
		double sellMoney = 0;
		for (BasketAlgoItem item : list) {
			if (!item.isSelected()) {
				continue;
			}
			if (item.isBs()) {
				buyMoney += item.getBuyMoney();
			} else {
				sellMoney += item.getSellMoney();
			}
			num++;
			capitalization += item.getCapitalization();
		}
		this.lbNum.setText(StringUtils.toThousands(num));
		this.lbCapitalization.setText(StringUtils.toThousands(capitalization, 2));
		this.lbBuyMoney.setText(StringUtils.toThousands(buyMoney, 2));
		this.lbSellMoney.setText(StringUtils.toThousands(sellMoney, 2));
	}

	private void initControl() {
		// 账号
		initCapital();
		// 调仓方式
		MxNode node = MxNodeFactory.createNew("adj_type", "0");
		cmbAdjType.setItems(node.getNodes());
		cmbAdjType.getSelectionModel().select(node);

		// The model reads the adjustment type from this binding. adjTypeControl runs before the
		// change listener is attached, so a subclass hook does not trigger it.
		getModel().adjTypeProperty().bind(cmbAdjType.valueProperty());
		adjTypeControl();
		cmbAdjType.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {

			// For type "0", the row holding cmbAdjScale is put back at index 2 and the variety
			// radios are shown. For other types, that row is removed, the radios are hidden, and
			// the adjustment way is forced to its first entry and locked.
			if (now.getRaw().equals("0")) {
				vbAdjustParam.getChildren().add(2, cmbAdjScale.getParent());
				rdoAllVarieties.setVisible(true);
				rdoAdjVarieties.setVisible(true);
				cmbAdjWay.setDisable(false);
				lbBasket.setText("目标篮子");
			} else {
				vbAdjustParam.getChildren().remove(cmbAdjScale.getParent());
				rdoAllVarieties.setVisible(false);
				rdoAdjVarieties.setVisible(false);
				cmbAdjWay.getSelectionModel().select(0);
				cmbAdjWay.setDisable(true);
				lbBasket.setText("标的篮子");
			}
			// Which baskets are allowed depends on the type, so the selection is dropped and the
			// list rebuilt.
			cmbDestBasket.getSelectionModel().clearSelection();
			lstnBasket.invalidated(null);
		});

		// Fills the basket combo once at start-up. renderBasket(true) then subscribes to later
		// basket changes.
		lstnBasket.invalidated(null);
		renderBasket(true);

		// 避清仓
		node = MxNodeFactory.create("adj_way_type", "1");
		cmbAdjWay.setItems(node.getNodes());
		cmbAdjWay.getSelectionModel().select(node);
		getModel().adjWayProperty().bind(cmbAdjWay.valueProperty());
		// Any change of way clears the trial result. On panel types "0" to "2", way "7" makes the
		// table editable for per-row percentages and locks the basket combo empty; calculate()
		// accepts a null basket for that way. Way "7" also inserts the buy/sell row at index 10
		// and picks the column set by direction.
		cmbAdjWay.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
			clearThenTrial();
			boolean editable = false;
			boolean disable = false;
			switch (this.getInstructionPanelType()) {
			case "0":
			case "1":
			case "2":
				if (now.getRaw().equals("7")) {
					editable = true;
					disable = true;
					cmbDestBasket.getSelectionModel().clearSelection();
				}
				break;
			default:
				break;
			}
			tableBasket.setEditable(editable);
			cmbDestBasket.setDisable(disable);
			String key = now.getRaw();
			if (now.getRaw().equals("7")) {
				key = new StringBuilder(key).append(this.rdoBuy.isSelected()).toString();
				vbAdjustParam.getChildren().add(10, this.rdoBuy.getParent());
			} else {
				vbAdjustParam.getChildren().remove(this.rdoBuy.getParent());
			}
			tableBasket.getColumns().setAll(mapColumn.get(key));
		});
		// The buy/sell row only appears for way "7". The listener only reacts to changes, so the
		// row is detached here up front.
		vbAdjustParam.getChildren().remove(this.rdoBuy.getParent());
		// 避清仓数量
		txtCount.setDisable(true);
		hboxCount.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> getModel().getAdjWay().is("1"), getModel().adjWayProperty()));
		txtCount.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 9, 2)));
		MxBindings.bindSD(txtCount.textProperty(), getModel().countBskProperty());
		txtCount.setText(StringUtils.toPriceStr(txtCount.getText()));
		qtyMag.visibleProperty().bind(hboxCount.visibleProperty());
		TextFieldUtils.showMagnitude(qtyMag, txtCount);
		// 目标金额
		hboxMoney.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> getModel().getAdjWay().is("2"), getModel().adjWayProperty()));
		txtMoney.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(2), null, new DoubleFilter(true, 12, 2)));
		MxBindings.bindSD(txtMoney.textProperty(), getModel().moneyStgProperty());
		txtMoney.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			// Compares parsed values, not text, so an edit that leaves the number unchanged keeps
			// the trial result.
			if (getDouble(now) != getDouble(old)) {
				clearThenTrial();
			}
		});
		txtMoney.setText(StringUtils.toPriceStr(txtMoney.getText()));
		amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
		TextFieldUtils.showMagnitude(amtMag, txtMoney);
		hboxPct.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> getModel().getAdjWay().is("7"), getModel().adjWayProperty()));
		ctrlPct.ctrl(spnStgPct);
		ctrlPct.setUnit(1d);
		// 0 - 100, 非负，两位小数
		spnStgPct.getEditor().setTextFormatter(
				new MxFormatter("^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100)$", 5));
		MxBindings.bindSD(spnStgPct.getEditor().textProperty(), getModel().pctStgProperty());
		spnStgPct.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			if (getDouble(now) != getDouble(old)) {
				clearThenTrial();
			}
		});

		SpinnerUtils.arrowsStyle(spnStgPct);
		// Starts with an empty percentage. An empty field parses to the value calculate() rejects
		// with "请输入调整比例".
		spnStgPct.getEditor().setText("");

		// 避清仓比例结束

		// 调仓比例
		cmbAdjScale.setItems(null);

		lbExplain.getStyleClass().add("btnOperation");
		// The tooltip text gives the daily average volume formula: the weighted sum of volumes
		// divided by the sum of weights. The previous day has weight 1 and each earlier day loses
		// the decay ratio, so a ratio of 0.1 gives weights 1, 0.9, 0.8 and so on.
		tpExplain.setText("计算公式说明：\n"
				+ "日均成交量= ∑当日权重*当日成交量 / ∑每日权重 ；\n"
				+ "昨日权重（T日）=1 ； \n"
				+ "T-1日权重=T日权重-递减比例；默认值0，表示每日权重相等");
		tpExplain.setPrefWidth(400);
		tpExplain.setWrapText(true);

		// 预处理品种
		rdoAllVarieties.setToggleGroup(groupVarieties);
		rdoAdjVarieties.setToggleGroup(groupVarieties);
		groupVarieties.selectToggle(rdoAllVarieties);

		Tooltip tool = new Tooltip();
		cmbDestBasket.setTooltip(tool);
		// A null selection, or reselecting the buffered basket during a list rebuild, only clears
		// the tooltip. A real change of basket goes through basketChange, which may clear the
		// trial.
		cmbDestBasket.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Basket>) (ob, old, now) -> {
			if (now == null || now == bskBuffer) {
				tool.setText("");
				return;
			}
			basketChange();
			tool.setText(now.getName());
		});

		txtAdjMoney.setDisable(true);
		txtAdjMoney.setTextFormatter(new TextFormatter<>(new DoubleStrConverter(), null, new DoubleFilter(true, 9, 2)));
		txtAdjMoney.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			// The error label is shown by opacity, so it keeps its layout space when hidden.
			boolean pass = getModel().checkMoney(getDouble(now));
			lbMoneyErr.setOpacity(pass ? 0 : 1);
		});

		cbxAdjMoney.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			txtAdjMoney.setDisable(!now);
			getModel().setControlMoney(now);
		});
		// Ticking the box here runs the listener, which enables the amount field and turns on
		// money control in the model.
		cbxAdjMoney.setSelected(true);
		txtControlPercent.setDisable(true);
		txtControlPercent.setText("10.00");

		// Accepts up to three integer digits with at most two decimals, so the range is 0 to
		// 999.99.
		String precent = "^((([0-9]|([1-9][0-9])|([1-9][0-9][0-9])))(\\.(\\d){0,2})?)$";
		txtControlPercent.setTextFormatter(new MxFormatter(precent, 9));
		// Each edit passes the parsed percentage to the model and discards the current trial
		// result.
		txtControlPercent.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			getModel().setPercent(getDouble(now));
			clearThenTrial();
		});
		// Fires on both focus gain and loss, and normalises the text to two decimals through
		// StringUtils.toThousands.
		txtControlPercent.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			String txt = StringUtils.toThousands(txtControlPercent.getText(), 2);
			txtControlPercent.setText(txt);
		});
		cbxControlImpact.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			txtControlPercent.setDisable(!now);
			getModel().setControlImpact(now);
			clearThenTrial();
		});

		rdoBuy.setToggleGroup(group);
		rdoSell.setToggleGroup(group);
		// Sell is the default direction; the model's buy flag follows rdoBuy through the binding.
		rdoSell.setSelected(true);
		getModel().ptcStgBuyProperty().bind(rdoBuy.selectedProperty());

		group.selectedToggleProperty().addListener((ChangeListener<Toggle>) (ob, old, now) -> {
			clearThenTrial();
			tableBasket.getColumns()
					.setAll(mapColumn.get(new StringBuilder("7").append(rdoBuy.isSelected()).toString()));
		});

		// Both buttons stay disabled until thenOrder runs after a trial result arrives.
		btnParam.setDisable(true);
		btnOrder.setText(getBtnOrderTxt());
		btnOrder.setDisable(true);
		CssUtils.addStyleClass(btnOrder, "btnRed");
	}

	/**
	 * Only a done signal subscribes to basket changes, and hasRender keeps it to one subscription.
	 */
	protected void renderBasket(boolean done) {
		if (done && !hasRender) {
			hasRender = true;
			basketMng.changedProperty().addListener(lstnBasket);
		}
	}

	/**
	 * Keeps non-empty baskets whose first item fits the adjustment type. A null direction is
	 * always kept, direction "0" is kept only for type "0", and any other direction only for type
	 * "1". For example, with type "1", a basket whose first item has direction "0" is left out.
	 * The previous selection is reselected through bskBuffer, so a plain refresh does not clear
	 * the trial.
	 */
	private InvalidationListener lstnBasket = ob -> {
		MxNode nodeAdj = cmbAdjType.getSelectionModel().getSelectedItem();
		if (nodeAdj == null) {
			return;
		}
		ObservableList<Basket> list = FxUtils.newList();
		basketMng.getList().forEach(basket -> {
			if (!basket.getList().isEmpty()) {
				MxNode nodeBs = basket.getList().get(0).getBs();
				// 按首个品种的买卖方向与调仓类型筛选篮子
				if (nodeBs == null || ("0".equals(nodeBs.getRaw()) && "0".equals(nodeAdj.getRaw()))) {
					list.add(basket);
				} else if (!"0".equals(nodeBs.getRaw()) && "1".equals(nodeAdj.getRaw())) {
					list.add(basket);
				}
			}
		});
		Basket lastBsk = cmbDestBasket.getSelectionModel().getSelectedItem();
		this.bskBuffer = lastBsk;
		cmbDestBasket.setItems(list);
		cmbDestBasket.getSelectionModel().select(this.bskBuffer);
		this.bskBuffer = null;
	};

	protected abstract AdjPosAlgoModel getModel();

	protected abstract void showPart();

	protected abstract void initCapital();

	protected abstract IAdjPosAlgoCapitalModel getCapitalModel();

	/**
	 * Panel type code; this class branches on "0" to "4", and "3" and "4" are the review modes
	 * described in disableParam.
	 */
	protected abstract String getInstructionPanelType();

	protected abstract void setParam();

	@FXML
	protected abstract void setCapital();

	protected abstract String getBtnOrderTxt();

	/**
	 * Every numeric check in this class parses text through this method, so a subclass can change
	 * parsing in one place.
	 */
	protected double getDouble(String txt) {
		return StringUtils.parseDouble(txt);
	}

	/** 初始化表格 */
	protected void createTable() {
		TableUtils.initValueFactory(tableBasket);
		selected.setSortable(false);
		// Binding to the item's selected property lets the checkbox cells write the selection back
		// to the row.
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setCellFactory(data -> new AdjCheckBoxCell(getModel()));
		bs.setCellFactory(data -> new AdjItemBsCell());
		nowPos.setCellFactory(data -> new NumberTableCell());
		destPos.setCellFactory(data -> new NumberTableCell());
		destWeight.setCellFactory(data -> new DoubleTableCell(4));
		stgPct.setCellFactory(data -> new stgPctCell(2));

		orderQtyBuy.setCellValueFactory(data -> data.getValue().orderQtyBuyProperty());
		orderQtyBuy.setCellFactory(data -> new AdjItemNumberCell(true));
		orderQtySell.setCellValueFactory(data -> data.getValue().orderQtySellProperty());
		orderQtySell.setCellFactory(data -> new AdjItemNumberCell(false));
		buyMoney.setCellValueFactory(data -> data.getValue().buyMoneyProperty());
		buyMoney.setCellFactory(data -> new AdjItemNumberCell(true, 2));
		sellMoney.setCellValueFactory(data -> data.getValue().sellMoneyProperty());
		sellMoney.setCellFactory(data -> new AdjItemNumberCell(false, 2));
		capitalization.setCellValueFactory(data -> data.getValue().capitalizationProperty());
		capitalization.setCellFactory(data -> new DoubleTableCell(2));
		targetMktValue.setCellValueFactory(data -> data.getValue().targetMktValueProperty());
		targetMktValue.setCellFactory(data -> new DoubleTableCell(2));
		dailyAvgQty.setCellFactory(data -> new NumberTableCell());

		// table设置数据源
		tableBasket.setPlaceholder(new Label());
		tableBasket.setItems(mlist.getList());

		tableBasket.getColumns().remove(nowWeight);

		this.remark.setSortType(TableColumn.SortType.DESCENDING);
		this.tableBasket.getSortOrder().add(this.remark);
		List<TableColumn<BasketAlgoItem, ?>> listQty = new LinkedList<>(tableBasket.getColumns());
		listQty.remove(targetMktValue);
		listQty.remove(stgPct);
		mapColumn.put("1", listQty);
		List<TableColumn<BasketAlgoItem, ?>> listMoney = new LinkedList<>(tableBasket.getColumns());
		listMoney.remove(stgPct);
		mapColumn.put("2", listMoney);
		List<TableColumn<BasketAlgoItem, ?>> listPctBuy = new LinkedList<>(tableBasket.getColumns());
		listPctBuy.remove(destWeight);
		listPctBuy.remove(targetMktValue);
		// Removes the whole parent header group of orderQtySell, together with every column nested
		// under it.
		listPctBuy.remove(orderQtySell.getParentColumn());
		mapColumn.put(new StringBuilder("7").append(true).toString(), listPctBuy);

		List<TableColumn<BasketAlgoItem, ?>> listPctSell = new LinkedList<>(tableBasket.getColumns());
		listPctSell.remove(destWeight);
		listPctSell.remove(targetMktValue);
		listPctSell.remove(orderQtyBuy.getParentColumn());
		mapColumn.put(new StringBuilder("7").append(false).toString(), listPctSell);
		tableBasket.getColumns().setAll(listQty);
		// A committed percentage is stored on the row. If reference data is found for its type,
		// market and code, the model recalculates the row's quantity; otherwise only the
		// percentage changes. The totals are then refreshed. An unchanged value returns early.
		this.stgPct.addEventHandler(TableColumn.<BasketAlgoItem, Double>editCommitEvent(), event -> {
			final double newValue = event.getNewValue();
			final double oldValue = event.getOldValue();
			if (newValue == oldValue) {
				return;
			}
			final BasketAlgoItem item = event.getRowValue();
			item.setStgPct(newValue);
			final String type = item.getType();
			final String market = item.getMarket().getRaw();
			final String code = item.getCode();
			final RefItem ref = refMng.getItem(type, market, code);
			if (ref != null) {
				getModel().calCanQty(item, ref, true);
			}
			this.lstnExtendOperation(mlist.getList());
		});
	}

	/**
	 * Percentage cell that starts editing only on adjustable rows. On first use it installs a
	 * formatter that accepts 0 to 99.99 with two decimals, or 100 / 100.00.
	 */
	private class stgPctCell extends EditTableCell<BasketAlgoItem> {

		stgPctCell(int digits) {
			super(digits);
		}

		@Override
		public void startEdit() {
			if (getTableRow().getItem() != null) {
				BasketAlgoItem item = getTableRow().getItem();
				if (item.isAdjust()) {
					setEditable(true);
					super.startEdit();
				} else {
					setEditable(false);
				}
			}

			if (getTextField().getTextFormatter() == null) {
				getTextField().setTextFormatter(
						new MxFormatter("^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100(\\.0{0,2})?)$", 6));
			}

		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
		}

	}

	/**
	 * Review panels "3" and "4" fall through to break, so a basket change there keeps the loaded
	 * result. Every other panel type clears it.
	 */
	private void basketChange() {
		switch (this.getInstructionPanelType()) {
		case "3":
			// 审核提交的单不能进行算法改变。
		case "4":
			// 审核调阅的单子穿透关闭

			break;
		default:
			clearThenTrial();
			break;
		}
	}

	/**
	 * Returns the screen to its state before a trial: no rows, no algorithm parameters, trial
	 * enabled, parameter and order disabled, and every variety shown. Resetting the parameter
	 * button text also makes valid() fail until parameters are set again.
	 */
	protected void clearThenTrial() {
		// table
		mlist.clear();
		getModel().clear();
		// param
		btnParam.setDisable(true);
		btnParam.setText(PLEASE);
		getModel().setAlgoParam(null);
		// order
		btnOrder.setDisable(true);
		btnTrial.setDisable(false);
		// other
		groupVarieties.selectToggle(rdoAllVarieties);
		lbNum.setText("");
		lbBuyMoney.setText("");
		lbSellMoney.setText("");
		lbCapitalization.setText("");
	}

	/**
	 * Scrolls back to the first column and unlocks the parameter and order buttons once a result
	 * is shown.
	 */
	private void thenOrder() {
		this.tableBasket.scrollToColumnIndex(0);
		btnParam.setDisable(false);
		btnOrder.setDisable(false);
	}

	/**
	 * Checks run in order and stop at the first warning: an account exists, a basket is chosen
	 * (except for way "7"), way "2" has a non-zero amount, way "7" has a non-zero percentage, and
	 * impact control, if ticked, is non-zero. The trial then runs on the executor, and its rows
	 * arrive through lstnModel. The finally block re-enables trial and order on the FX thread even
	 * when the trial fails.
	 */
	@FXML
	public void calculate() {
		if (this.cmbCapital.getItems().isEmpty()) {
			this.alert.alert(AlertType.WARNING, "账号为空！");
			return;
		}
		final Basket bsk = cmbDestBasket.getSelectionModel().getSelectedItem();
		MxNode node = cmbAdjWay.getSelectionModel().getSelectedItem();
		boolean isPctStg = node.getRaw().equals("7");
		if (!isPctStg && bsk == null) {
			this.alert.alert(AlertType.WARNING, "请选择目标篮子");
			return;
		}
		if (node.getRaw().equals("2") && getDouble(txtMoney.getText()) == 0) {
			this.alert.alert(AlertType.WARNING, "请输入金额");
			return;
		}
		if (isPctStg && getDouble(spnStgPct.getEditor().getText()) == 0) {
			this.alert.alert(AlertType.WARNING, "请输入调整比例");
			return;
		}
		if (cbxControlImpact.isSelected() && getDouble(txtControlPercent.getText()) == 0) {
			this.alert.alert(AlertType.WARNING, "冲击控制不能为空或0");
			return;
		}
		// tableBasket's items are mlist's list, so this clear and mlist.clear() empty the same
		// list.
		tableBasket.getItems().clear();
		getModel().getItems().clear();
		mlist.clear();
		btnTrial.setDisable(true);
		btnOrder.setDisable(true);
		// Only MException is shown to the user. The finally block still restores the buttons if
		// another exception escapes.
		exe.execute(() -> {
			try {
				getModel().trial(bsk);
			} catch (MException e) {
				logger.error(e, e);
				Platform.runLater(() -> this.alert.alert(AlertType.ERROR, e.getMessage()));
			} finally {
				Platform.runLater(() -> {
					btnTrial.setDisable(false);
					btnOrder.setDisable(false);
				});
			}
		});
	}

	@FXML
	protected abstract void order();

	/**
	 * Empty hook; initControl calls it once, after the type binding and before the type listener
	 * is added.
	 */
	protected void adjTypeControl() {
	}

	/**
	 * A null result from the dialog leaves the previous parameters in place. On accept, the button
	 * text becomes ADJ_ALGO, which valid() checks as the sign that parameters were set.
	 */
	@FXML
	public void algoParamSet() {
		AlgoParam param = getModel().getAlgoParam();
		param = factory.adjPostionDialog(param, getModel().isRepo());
		if (param != null) {
			getModel().setAlgoParam(param);
			btnParam.setText(ADJ_ALGO);
		}
	}

	protected static final String ADJ_ALGO = "篮子调仓算法";
	protected static final String PLEASE = "请设置算法参数";

	/**
	 * Requires parameters to be set, between 1 and 5000 adjustable rows, and no running strategy
	 * on the account. Each failure shows its own warning.
	 */
	protected boolean valid() {
		if (!ADJ_ALGO.equals(btnParam.getText())) {
			this.alert.alert(AlertType.WARNING, PLEASE);
			return false;
		}
		final List<BasketAlgoItem> list = getModel().getAdjustItems();
		if (list.isEmpty()) {
			this.alert.alert(AlertType.WARNING, "无可调仓品种");
			return false;
		} else if (list.size() > 5000) {
			this.alert.alert(AlertType.WARNING, "仅允许5000及以下品种调仓");
			return false;
		}
		if (getModel().isRunningStatus()) {
			this.alert.alert(AlertType.WARNING, "该账号存在调仓策略！");
			return false;
		}
		return true;
	}

	@Inject
	protected ExecutorService exe;
	@Inject
	private AlgoFactory factory;

	/**
	 * Panel types "0" to "2" stay fully editable. Type "3" disables the whole parameter box and
	 * select-all, and type "4" disables every child except the algorithm-parameter row. Every type
	 * other than "0" to "2", unknown codes included, also gets a locked buy/sell row, a hidden
	 * money error label and a disabled trial button.
	 */
	protected void disableParam() {
		switch (this.getInstructionPanelType()) {
		case "0":
		case "1":
		case "2":
			return;
		case "3":
			// 审核提交的单不能进行算法改变。
			vbAdjustParam.setDisable(true);
			cbxAll.setDisable(true);
			break;
		case "4":
			// 审核调阅的单子穿透关闭
			vbAdjustParam.getChildren().forEach(node -> {
				node.setDisable(!node.equals(vbAlgoParam));
			});
			break;
		default:
			break;
		}
		rdoBuy.getParent().setDisable(true);
		lbMoneyErr.setVisible(false);
		btnTrial.setDisable(true);
	}

	/**
	 * Unlike clearThenTrial, this also clears the account, basket and money and impact inputs, and
	 * leaves the trial button disabled.
	 */
	protected void clearParam() {
		cmbCapital.getSelectionModel().select(null);
		cmbAdjWay.getSelectionModel().selectFirst();
		cmbDestBasket.getSelectionModel().select(null);
		cbxAdjMoney.setSelected(false);
		txtAdjMoney.clear();
		cbxControlImpact.setSelected(false);
		txtControlPercent.setText("10.00");
		mlist.clear();
		getModel().getItems().clear();
		// param
		btnParam.setDisable(true);
		btnParam.setText(PLEASE);
		getModel().setAlgoParam(null);
		// order
		btnOrder.setDisable(true);
		btnTrial.setDisable(true);
		groupVarieties.selectToggle(rdoAllVarieties);
	}

	@FXML
	private void help() {
		AdjTypeDescDialog obj = of.create(AdjTypeDescDialog.class);
		final MxDialog dialog = df.create(obj, "调仓方式说明");
		dialog.launch();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithTwoHead(tableBasket, 0, 0);
	}

	/**
	 * Any failure during export is logged and shown as an error alert instead of propagating.
	 */
	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeOneOrTwoHeadExcel(tableBasket, "调仓明细");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	private void initModel() {
		getModel().init(getInstructionPanelType());
	}

	/**
	 * Returns true only when the confirm dialog, listing the current adjustable rows, is closed
	 * with OK.
	 */
	protected boolean entrustConfirm(String type, String text) {
		CcsAdjPosConfirmDialog obj = of.create(CcsAdjPosConfirmDialog.class);
		obj.setList(getModel().getAdjustItems());
		obj.setModel(getModel());
		obj.setInstructionType(type);
		obj.setText(text);
		final MxDialog dialog = df.create(obj, "下单确认");
		if (dialog.launch() == ButtonType.OK) {
			return true;
		}
		return false;
	}

	public MxList<BasketAlgoItem> getMlist() {
		return mlist;
	}
}
