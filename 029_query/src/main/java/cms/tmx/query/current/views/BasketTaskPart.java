/*
 * JavaFX controller for a tree table of unfinished basket orders, where each top-level row is a
 * basket and its child rows are the basket's legs. initialize takes the tree from BasketTaskModel,
 * builds the cell factories, registers button rights and a copy/refresh context menu, and binds
 * the price-type combo and price-float controls to BasketCcsOrderModel. A listener on the model's
 * changed property redraws and re-sorts the table on the FX thread until close removes it. The
 * cancel, cancel-all and cancel-and-reorder actions share one flow: collect rows from the tree
 * into CcsCancelEntrust entries, show a confirmation dialog, then submit basket by basket through
 * orderMng and report summed success and failure counts. Selection flags on the BasketCcsOrder
 * rows are the state shared by the checkbox cells and these actions, and submission clears them.
 */
package cms.tmx.query.current.views;

import cms.tmx.core.MException;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.NumberTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.basket.BasketCcsOrderModel;
import cms.tmx.query.current.models.basket.BasketTaskModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 篮子未完结
 */
public class BasketTaskPart extends MxPart {

	/**
	 * Its root is the model's tree item; the root itself is hidden, so the visible top rows are
	 * baskets and their children are legs.
	 */
	@FXML protected TreeTableView<BasketCcsOrder> treeTableBasketTask;

	/**
	 * Rendered by BasketTaskPartCheckBoxCell through checkBoxFactory; the actions read the
	 * resulting selected flag on each row's BasketCcsOrder.
	 */
	@FXML protected TreeTableColumn<BasketCcsOrder, Boolean> colCheckBox;
	@FXML protected TreeTableColumn<BasketCcsOrder, String> colBatchSNo;
	@FXML protected TreeTableColumn<BasketCcsOrder, String> colBasketName;
	@FXML protected TreeTableColumn<BasketCcsOrder, String> colFundAccntId;
	@FXML protected TreeTableColumn<BasketCcsOrder, String> colSecAccntId;
	@FXML protected TreeTableColumn<BasketCcsOrder, String> colSecCode;
	@FXML protected TreeTableColumn<BasketCcsOrder, String> colOrderId;
	@FXML protected TreeTableColumn<BasketCcsOrder, String> colSecName;

	@FXML protected TreeTableColumn<BasketCcsOrder, MxNode> colBs;
	@FXML protected TreeTableColumn<BasketCcsOrder, Number> colQuantity;
	@FXML protected TreeTableColumn<BasketCcsOrder, Number> colPrice;

	@FXML protected TreeTableColumn<BasketCcsOrder, Number> colEntrustAmt;
	@FXML protected TreeTableColumn<BasketCcsOrder, Number> colCxlAmt;
	@FXML protected TreeTableColumn<BasketCcsOrder, Number> colTradeAmt;
	@FXML protected TreeTableColumn<BasketCcsOrder, Number> colDonePct;

	@FXML protected TreeTableColumn<BasketCcsOrder, String> colEntrustTime;
	@FXML protected TreeTableColumn<BasketCcsOrder, MxNode> colEntrustStatus;
	@FXML protected TreeTableColumn<BasketCcsOrder, String> colRemark;
	@FXML private TreeTableColumn<BasketCcsOrder, String> colPortfolioName;

	/**
	 * Bidirectionally bound to orderMng's price type, which reOrder parses to an int when
	 * computing new prices.
	 */
	@FXML protected ComboBox<MxNode> cmbPriceTp;
	/**
	 * Percent float spinner; spnPriceFlU below holds the amount float, and group keeps only one of
	 * the two visible at a time.
	 */
	@FXML protected Spinner<Double> spnPriceFlP;
	@FXML protected Spinner<Double> spnPriceFlU;
	/**
	 * Clicking this label calls changePriceUnit; its text is bound to orderMng's float unit, so
	 * the shown unit is the unit reOrder prices with.
	 */
	@FXML protected Label labFloatU;
	@FXML protected Button btnCancelOrder;
	@FXML protected Button btnCancelAllOrder;
	@FXML protected Button btnCancelReOrder;

	@Inject protected IUiRightService rightsModel;
	@Inject private BasketTaskModel model;
	@Inject protected BasketCcsOrderModel orderMng;
	@Inject protected MxAlert alert;
	/**
	 * Assigned in initValues from the model's tree, so it must be set before initialize passes it
	 * to the table.
	 */
	protected TreeItem<BasketCcsOrder> root;
	/**
	 * Holds both float spinners so that showing one hides the other.
	 */
	protected MxGroup group = new MxGroup();

	@Inject protected MObjFactory of;
	@Inject protected LoadPartModel load;
	@Inject protected IRefDataMng refMng;
	/**
	 * Key and raw value passed to MxNodeFactory.create; the resulting node's display value is the
	 * label's first text.
	 */
	public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";
	public static final String PRICE_ADJUST_UNIT_PERCENT = "1";

	/** 模拟状态选择 */
	protected static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");

	protected static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	protected static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");
	/**
	 * Message shown when an action finds no eligible rows.
	 */
	public static final String TIP = "请选择要进行操作的记录";

	private static final Logger logger = LogManager.getLogger(BasketTaskPart.class);

	/**
	 * Platform.runLater moves the redraw onto the FX application thread, so model changes may be
	 * signalled from any thread; refresh redraws cells for in-place value changes and sort
	 * reapplies the current sort order.
	 */
	protected InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		treeTableBasketTask.refresh();
		treeTableBasketTask.sort();
	});

	/**
	 * Order matters: initValues assigns root before setRoot uses it, and the model listener is
	 * attached only after the table and cells are ready.
	 */
	@FXML public void initialize() {
		initValues();
		treeTableBasketTask.setRoot(root);
		createTableView();
		checkRights();
		createMenu();

		getModel().changedProperty().addListener(lstnModel);
	}

	/**
	 * Detaches the listener so the model no longer calls back into this part after it is
	 * destroyed.
	 */
	@PreDestroy private void close() {
		getModel().changedProperty().removeListener(lstnModel);
	}

	/**
	 * 数据初始化
	 */
	protected void initValues() {
		MxNode node = MxNodeFactory.create(PRICE_ADJUST_UNIT, PRICE_ADJUST_UNIT_PERCENT);
		labFloatU.textProperty().setValue(node.getValue());
		// Each click flips between percent and amount float.
		labFloatU.setOnMouseClicked(event -> changePriceUnit());
		labFloatU.getStyleClass().add("lbPercentYuan");
		// model 的tree 数据 绑定到View
		root = getModel().getTree();
		// /价格浮动
		group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);
		// Starting editor text for each spinner, matching the decimals each one is set up with
		// below.
		spnPriceFlU.getEditor().setText("0.000");
		spnPriceFlP.getEditor().setText("0.00");
		SpinnerUtils.arrowsStyle(spnPriceFlP);
		SpinnerUtils.arrowsStyle(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 3, 3, 1000).ctrl(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 2, 2, 100).ctrl(spnPriceFlP);
		// /价格浮动

		// 报价方式
		cmbPriceTp.setItems(orderMng.getPriceType().getNodes());

		// priceFloat starts bound to the percent editor because that spinner is the one made
		// visible above; changePriceUnit moves the binding when the unit flips.
		orderMng.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
		// The label text was set just above, so this binding starts from the MxNode value.
		orderMng.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
		cmbPriceTp.valueProperty().bindBidirectional(orderMng.priceTypeProperty());
	}

	/**
	 * When the label shows "%", it switches to "元", shows the amount spinner and hands MxBindings
	 * the price-float property, the editor being hidden and the editor being shown; any other text
	 * takes the reverse path to "%".
	 */
	protected void changePriceUnit() {
		if ("%".equals(labFloatU.getText())) {
			labFloatU.setText("元");
			group.setVisible(spnPriceFlU);
			MxBindings.bindBidirectional(orderMng.priceFloatProperty(), spnPriceFlP.getEditor().textProperty(),
					spnPriceFlU.getEditor().textProperty());
		} else {
			labFloatU.setText("%");
			group.setVisible(spnPriceFlP);
			MxBindings.bindBidirectional(orderMng.priceFloatProperty(), spnPriceFlU.getEditor().textProperty(),
					spnPriceFlP.getEditor().textProperty());
		}
	}

	/**
	 * 按钮权限
	 */
	private void checkRights() {
		// The right keys are chosen by the upper-cased id found two parents above p; an id
		// matching neither case leaves both keys as empty strings, which are still registered.
		String parentId = p.getParent().getParent().getId().toUpperCase();
		// 操作权限校验
		String unOrderUpdate = "";
		String unCancel = "";
		switch (parentId) {
		case "CMS-TMX-INSTRUCTIONS-PART-BASKET-TASK":
			unOrderUpdate = "cms.tmx.instructions.part.basket.task.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.basket.task.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-TASK":
			unOrderUpdate = "cms.tmx.instructions.part.portfolio.basket.task.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.portfolio.basket.task.unfinished.query_cancel";
			break;
		}
		// Each button is registered only if it was injected, i.e. non-null.
		if (btnCancelReOrder != null) {
			rightsModel.registerCheck(btnCancelReOrder, unOrderUpdate);
		}
		if (btnCancelOrder != null) {
			rightsModel.registerCheck(btnCancelOrder, unCancel);
		}
	}

	/*
	 * 表格创建
	 */
	@SuppressWarnings("unchecked")
	protected void createTableView() {
		// Value factories return the live property of the row's BasketCcsOrder, so a cell updates
		// when that property changes.
		colCheckBox.setCellFactory(checkBoxFactory);
		colBatchSNo.setCellValueFactory(p -> p.getValue().getValue().batchIdProperty());
		// Shows the batch number only on basket rows and toggles expansion on click.
		colBatchSNo.setCellFactory(p -> new MClpsTreeTableCell<>());

		colBasketName.setCellValueFactory(p -> p.getValue().getValue().basketNameProperty());
		// Fund account is shown only on basket rows (empty legId); leg rows get an empty string.
		// The property is a new snapshot on each call, so it does not follow later changes to
		// investorId.
		colFundAccntId.setCellValueFactory(p -> {
			SimpleStringProperty inverstorIdProperty = new SimpleStringProperty("");
			if (StringUtils.isEmpty(p.getValue().getValue().getLegId())) {
				inverstorIdProperty.set(p.getValue().getValue().getInvestorId());
			}
			return (ObservableValue<String>) inverstorIdProperty;
		});
		colSecAccntId.setCellValueFactory(p -> p.getValue().getValue().inverstorSecIdProperty());
		colSecCode.setCellValueFactory(p -> p.getValue().getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(p -> p.getValue().getValue().getInstrument().symbolProperty());

		colBs.setCellValueFactory(p -> p.getValue().getValue().sideProperty());
		colBs.setCellFactory(cell -> new SideCell());
		colQuantity.setCellValueFactory(p -> p.getValue().getValue().orderQtyProperty());
		colQuantity.setCellFactory(cell -> new NumberTreeTableCell());
		colPrice.setCellValueFactory(p -> p.getValue().getValue().priceProperty());
		// Price and amount cells format with the security's price unit, looked up in refMng.
		colPrice.setCellFactory(p -> new PriceTableCell());
		colOrderId.setCellValueFactory(p -> p.getValue().getValue().extOrderIdProperty());
		colEntrustAmt.setCellValueFactory(p -> p.getValue().getValue().orderAmountProperty());
		colEntrustAmt.setCellFactory(p -> new AmountTableCell());
		colCxlAmt.setCellValueFactory(p -> p.getValue().getValue().cxlAmountProperty());
		colCxlAmt.setCellFactory(p -> new AmountTableCell());

		colTradeAmt.setCellValueFactory(p -> p.getValue().getValue().tradeAmountProperty());
		colTradeAmt.setCellFactory(p -> new AmountTableCell());

		colDonePct.setCellValueFactory(p -> p.getValue().getValue().donePercentProperty());
		// Percent text comes from EditTreeTableCell, which is constructed with the given argument;
		// this subclass only blanks some rows.
		colDonePct.setCellFactory(p -> new DonePercentTableCell(2));
		colEntrustTime.setCellValueFactory(p -> p.getValue().getValue().ordTimeProperty());
		colEntrustStatus.setCellValueFactory(p -> p.getValue().getValue().ordStatusProperty());
		colEntrustStatus.setCellFactory(p -> new StatusTableCell<>());

		colPortfolioName.setCellValueFactory(p -> p.getValue().getValue().portfolioNameProperty());

		colRemark.setCellValueFactory(p -> p.getValue().getValue().errorInfoProperty());
		colRemark.setCellFactory(p -> new AutoTableCell<BasketCcsOrder, String>());

		// An empty Label replaces the default JavaFX "No content in table" text.
		treeTableBasketTask.setPlaceholder(new Label());
		treeTableBasketTask.setShowRoot(false);

		TableUtils.orgnizeClmWidth(treeTableBasketTask);
	}

	/**
	 * After the saved table layout is restored, the table is sorted descending by batch number;
	 * putting the column in the sort order lets the sort() calls in lstnModel and refresh keep
	 * that order.
	 */
	@Override
	protected void afterTableRestore() {
		super.afterTableRestore();
		colBatchSNo.setSortType(TreeTableColumn.SortType.DESCENDING);
		treeTableBasketTask.getSortOrder().add(colBatchSNo);
		treeTableBasketTask.sort();
	}

	/*
	 * 复制功能接口
	 */
	protected void copy() {
		// Tab-separated text with a fixed column order, independent of the user's column order or
		// visibility: a header of column titles, then a line per basket and a line per leg, each
		// field followed by a tab.
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(new StringBuilder().append(colBatchSNo.getText()).append("\t").append(colBasketName.getText())
				.append("\t").append(colFundAccntId.getText()).append("\t").append(colSecAccntId.getText()).append("\t")
				.append(colSecCode.getText()).append("\t").append(colSecName.getText()).append("\t").append(colBs.getText())
				.append("\t").append(colOrderId.getText()).append("\t").append(colQuantity.getText()).append("\t")
				.append(colPrice.getText()).append("\t").append(colEntrustAmt.getText()).append("\t")
				.append(colTradeAmt.getText()).append("\t").append(colCxlAmt.getText()).append("\t")
				.append(colDonePct.getText()).append("\t").append(colEntrustTime.getText()).append("\t")
				.append(colEntrustStatus.getText()).append("\t").append(colPortfolioName.getText()).append("\t")
				.append(colRemark.getText()).append("\t").append('\n').toString());
		for (TreeItem<BasketCcsOrder> item : root.getChildren()) {
			BasketCcsOrder order = item.getValue();
			// Basket line: batch list id, basket name and investor id, then seven empty columns
			// from security account to price, then totals, the batch status text, portfolio and
			// error info. A null field appears as the text "null".
			clipboardString.append(
					new StringBuilder().append(order.getListId()).append("\t").append(order.getBasketName()).append("\t")
							.append(order.getInvestorId()).append("\t").append("\t").append("\t").append("\t").append("\t")
							.append("\t").append("\t").append("\t").append(order.getOrderAmount()).append("\t")
							.append(order.getTradeAmount()).append("\t").append(order.getCxlAmount()).append("\t")
							.append(order.getDonePercent()).append("\t").append(order.getOrdTime()).append("\t")
							.append(order.getBatchStatus().getValue()).append("\t").append(order.getPortfolioName())
							.append("\t").append(order.getErrorInfo()).append("\t").append('\n').toString());
			for (TreeItem<BasketCcsOrder> subItem : item.getChildren()) {
				BasketCcsOrder orderLeg = subItem.getValue();
				// Leg line: three empty basket columns, then the leg's own fields in header order,
				// with portfolio left empty between status and error info.
				clipboardString.append(new StringBuilder().append("\t").append("\t").append("\t")
						.append(orderLeg.getInverstorSecId()).append("\t").append(orderLeg.getInstrument().getSecId()).append("\t")
						.append(orderLeg.getInstrument().getSymbol()).append("\t").append(orderLeg.getSide().getValue())
						.append("\t").append(orderLeg.getExtOrderId()).append("\t").append(orderLeg.getOrderQty()).append("\t")
						.append(orderLeg.getPrice()).append("\t").append(orderLeg.getOrderAmount()).append("\t")
						.append(orderLeg.getTradeAmount()).append("\t").append(orderLeg.getCxlAmount()).append("\t")
						.append(orderLeg.getDonePercent()).append("\t").append(orderLeg.getOrdTime()).append("\t")
						.append(orderLeg.getOrdStatus().getValue()).append("\t").append("\t").append(orderLeg.getErrorInfo())
						.append("\t").append('\n').toString());
			}
		}
		ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		// Replaces whatever is on the system clipboard with the plain-text table.
		Clipboard.getSystemClipboard().setContent(content);
	}

	/*
	 * 右键
	 */
	@SuppressWarnings("unlikely-arg-type")
	protected void createMenu() {
		// Context menu with Copy (复制) and Refresh (刷新), handled by copy and refresh.
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");

		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		treeTableBasketTask.setContextMenu(menu);
		itemRefresh.setOnAction(event -> refresh());
		itemCopy.setOnAction(event -> copy());
	}

	protected void refresh() {
		colSecAccntId.getCellData(1);
		
		// The model query refills the tree; refresh and sort then redraw it and reapply the sort
		// order, as the listener also does on model changes.
		getModel().query();
		treeTableBasketTask.refresh();
		treeTableBasketTask.sort();
	}

	/**
	 * Cancel-and-reorder (撤单重下): builds entrusts with recomputed prices for selected legs of
	 * selected baskets, checks them against instruction prices, confirms, then submits per basket
	 * the legs allowed to be replaced.
	 */
	@FXML protected void reOrder() {

		/* ************** begin 处理逻辑 ************** */
		// 可以撤单成功的order
		List<BasketCcsOrder> list = new LinkedList<>();
		// 可以撤单成功的order，用于判单的撤单和下单确认界面显示
		List<CcsCancelEntrust> enList = new LinkedList<>();
		// 展示页面
		Map<CcsCancelEntrust, BasketCcsOrder> enOrMap = new HashMap<>();
		// 用于校验指令信息
		List<String> referenceIds = new ArrayList<>();

		// Only baskets whose checkbox is set are visited; their legs must also be selected to be
		// collected.
		for (TreeItem<BasketCcsOrder> order : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			List<TreeItem<BasketCcsOrder>> basketList = order.getChildren()
					.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getOrdStatus().getRaw() != "");
			// Each selected basket's reference goes into referenceIds for the instruction check
			// and is copied onto every collected leg and its entrust.
			String reference = order.getValue().getReference();
			referenceIds.add(reference);

			// Called once per basket on that basket's collected legs, before their new prices are
			// computed below.
			orderMng.queryMarketItem(basketList);

			for (TreeItem<BasketCcsOrder> ord : basketList) {
				BasketCcsOrder or = ord.getValue();
				or.setReference(reference);

				CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
				en.setReference(reference);
				en.setSec(or.getInstrument().getSecId());
				en.setSecName(or.getInstrument().getSymbol());
				en.setAcc(or.getInvestorId());
				en.setSecAcc(or.getInverstorSecId());
				en.setSecType(or.getInstrument().getSecType());
				en.setMarket(or.getInstrument().getMarket().getRaw());
				en.setPortfolioName(order.getValue().getPortfolioName());
				
				en.setOrderType(or.getOrdType());
				// Re-entered quantity is the unfilled remainder: 1000 ordered with 300 filled
				// gives 700.
				en.setQuantity( or.getOrderQty() - or.getCumQty());
				en.setSide(or.getSide());
				// Uses the price type, float unit and float currently set in the UI through the
				// bindings in initValues; the result is also stored on the order as its new price.
				en.setPrice(orderMng.getNewPrice(or, StringUtils.parseInt(orderMng.getPriceType().getRaw()), orderMng.getFloatUnit(), orderMng.getPriceFloat()));
				or.setNewPrice(en.getPrice());
				//计算金额，如果是上海债券，需要乘以10
				if ("XSHG".equals(or.getInstrument().getMarket().getRaw()) && "BOND".equals(or.getInstrument().getSecType())) {
					// Example: 100 at 101.5 gives 101500 here versus 10150 for other securities.
					en.setAmt(en.getQuantity() * en.getPrice() * 10d);
				} else {
					en.setAmt(en.getQuantity() * en.getPrice());
				}
				// Only an empty id suppresses the tip; any other value, null included, is
				// concatenated after the order-number label.
				en.setTip("".equals(or.getExtOrderId()) ? null : ("委托编号：" + or.getExtOrderId()));
				enList.add(en);

				list.add(ord.getValue());
				enOrMap.put(en, or);
			}
		}

		// Runs only if some basket was selected; any failure shows an error, logs the message and
		// aborts before the confirmation dialog appears.
		if (referenceIds.size() > 0) {
			//校验指令明细
			try {
				model.checkInstructionPrice(enOrMap, referenceIds);
			} catch (Exception | MException e) {
				alert.alert(AlertType.ERROR, "获取指令信息失败");
				logger.error("get instruction failed : " + e.getMessage());
				return;
			}
		}

		// With nothing collected, alert.check is given false and TIP, and the action stops.
		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP)) {
			return;
		}

		// 排序，展示时，不在擦拭状态可撤单的记录，展示在前面
		sort(enList);
		// 展示
		CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
		obj.setList(enList);
		obj.setDialogType("撤单重下");
		MxDialog dialog = df.create(obj, "撤单重下确认");
		// Any result but OK aborts with all selections left as they were.
		if (dialog.launch() != ButtonType.OK) {
			return;
		}

		if (list.size() < 1) {
			// 所有订单都变更状态
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单重下！");
			return;
		}
		
		//判断市价指令，且经济业务批量可撤单重下。
		List<BasketCcsOrder> filteredList = list.stream().filter(or -> or.isCanCancelReplace()).collect(Collectors.toList());
		//所有订单都不可撤单重下
		if (filteredList.size() < 1) {
			alert.alert(AlertType.WARNING, "指定价指令单不可撤单重下。");
			return;
		}

		List<BasketCcsOrder> orderList = new LinkedList<>();
		int countSuc = 0;
		int countFailed = 0;
		// The submission pass walks the tree again with the same selection filter and keeps only
		// legs found in filteredList; every visited leg and basket is unselected, including legs
		// that were not submitted.
		for (TreeItem<BasketCcsOrder> order : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			// One list is reused for all baskets and cleared before each basket is refilled.
			orderList.clear();
			for (TreeItem<BasketCcsOrder> ord : order.getChildren()
					.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getOrdStatus().getRaw() != "")) {
				if (filteredList.contains(ord.getValue())) {
					orderList.add(ord.getValue());
				}
				ord.getValue().setSelected(false);
			}
			order.getValue().setSelected(false);
			// cancelAndOrder is called for every selected basket, even when its list ended up
			// empty.
			MEvent event = orderMng.cancelAndOrder(orderList, order.getValue());
			// Counts from each returned event are summed over baskets: results of 3/0 and 1/2
			// report 4 submitted and 2 failed.
			countSuc += event.getInt(MxDict.SUC_COUNT);
			countFailed += event.getInt(MxDict.FAIL_COUNT);
		}
		alert.alert(AlertType.INFORMATION, "撤单重下提交成功：" + countSuc + "笔\n失败：" + countFailed + "笔");
	}

	/*
	 * 撤单列表
	 */
	@FXML protected void cancelOrder() {
		/* ************** begin 处理逻辑 ************** */
		// 可以撤单成功的order
		List<BasketCcsOrder> list = new LinkedList<>();
		// 可以撤单成功的order，用于判单的撤单和下单确认界面显示
		List<CcsCancelEntrust> enList = new LinkedList<>();

		// Same collection as reOrder but without price, quantity or reference; the entrusts only
		// feed the confirmation list.
		for (TreeItem<BasketCcsOrder> order : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<BasketCcsOrder> ord : order.getChildren()
					.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getOrdStatus().getRaw() != "")) {
				BasketCcsOrder or = ord.getValue();

				CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
				en.setSec(or.getInstrument().getSecId());
				en.setSecName(or.getInstrument().getSymbol());
				en.setAcc(or.getInvestorId());
				en.setSecAcc(or.getInverstorSecId());
				en.setSecType(or.getInstrument().getSecType());
				en.setMarket(or.getInstrument().getMarket().getRaw());
				en.setPortfolioName(order.getValue().getPortfolioName());
				
				en.setOrderType(or.getOrdType());
				en.setSide(or.getSide());
				en.setTip("".equals(or.getExtOrderId()) ? null : ("委托编号：" + or.getExtOrderId()));
				enList.add(en);

				list.add(ord.getValue());
			}
		}

		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP)) {
			return;
		}
		// 展示
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		obj.setList(enList);
		obj.setDialogType("撤单");
		MxDialog dialog = df.create(obj, "撤单确认");
		if (dialog.launch() != ButtonType.OK) {
			return;
		}

		if (list.size() < 1) {
			// 所有订单都变更状态
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}

		List<BasketCcsOrder> orderList = new LinkedList<>();
		int countSuc = 0;
		int countFailed = 0;
		// Unlike the collection pass, this pass takes every selected leg of each selected basket
		// without the status condition, and unselects each leg and basket it visits.
		for (TreeItem<BasketCcsOrder> order : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			orderList.clear();
			for (TreeItem<BasketCcsOrder> ord : order.getChildren().filtered(ad -> ad.getValue().isSelected())) {
				orderList.add(ord.getValue());
				ord.getValue().setSelected(false);
			}
			order.getValue().setSelected(false);
			// One cancel call per selected basket; its success and failure counts are added to the
			// totals.
			MEvent event = orderMng.cancel(orderList);
			countSuc += event.getInt(MxDict.SUC_COUNT);
			countFailed += event.getInt(MxDict.FAIL_COUNT);
		}
		alert.alert(AlertType.INFORMATION, "撤单提交成功：" + countSuc + "笔\n失败：" + countFailed + "笔");
	}

	/*
	 * 撤全单列表
	 */
	private static final List<String> CAN_CANCEL_STATUS = Arrays.asList("48", "49");
	/**
	 * Creates a CcsCancelEntrust from a leg's external account and security account ids in each
	 * action.
	 */
	@Inject protected CcsCancelFactory ccf;
	@Inject protected DialogFactory df;

	/**
	 * Cancel-all: for each selected basket, takes every leg whose raw status is in
	 * CAN_CANCEL_STATUS, whether or not the leg is checked.
	 */
	@FXML protected void cancelAllOrder() {

		/* ************** begin 处理逻辑 ************** */
		// 可以撤单成功的order
		List<BasketCcsOrder> list = new LinkedList<>();
		// 可以撤单成功的order，用于判单的撤单和下单确认界面显示
		List<CcsCancelEntrust> enList = new LinkedList<>();

		for (TreeItem<BasketCcsOrder> order : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			for (TreeItem<BasketCcsOrder> ord : order.getChildren()
					.filtered(ad -> CAN_CANCEL_STATUS.contains(ad.getValue().getOrdStatus().getRaw())
							&& ad.getValue().getOrdStatus().getRaw() != "")) {	
				BasketCcsOrder or = ord.getValue();

				CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
				en.setSec(or.getInstrument().getSecId());
				en.setSecName(or.getInstrument().getSymbol());
				en.setAcc(or.getInvestorId());
				en.setSecAcc(or.getInverstorSecId());
				en.setSecType(or.getInstrument().getSecType());
				en.setMarket(or.getInstrument().getMarket().getRaw());
				en.setPortfolioName(order.getValue().getPortfolioName());
				
				en.setOrderType(or.getOrdType());
				en.setSide(or.getSide());
				en.setTip("".equals(or.getExtOrderId()) ? null : ("委托编号：" + or.getExtOrderId()));
				enList.add(en);

				list.add(ord.getValue());
			}
		}

		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP)) {
			return;
		}
		// 展示
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		obj.setList(enList);
		obj.setDialogType("撤单");
		MxDialog dialog = df.create(obj, "撤单确认");
		if (dialog.launch() != ButtonType.OK) {
			return;
		}

		if (list.size() < 1) {
			// 所有订单都变更状态
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}

		List<BasketCcsOrder> orderList = new LinkedList<>();
		int countSuc = 0;
		int countFailed = 0;
		// Legs are picked again by status alone; each collected leg and each selected basket is
		// unselected before its cancel call.
		for (TreeItem<BasketCcsOrder> order : root.getChildren().filtered(ad -> ad.getValue().isSelected())) {
			orderList.clear();
			for (TreeItem<BasketCcsOrder> ord : order.getChildren()
					.filtered(ad -> CAN_CANCEL_STATUS.contains(ad.getValue().getOrdStatus().getRaw()))) {
				orderList.add(ord.getValue());
				ord.getValue().setSelected(false);
			}
			order.getValue().setSelected(false);
			MEvent event = orderMng.cancel(orderList);
			countSuc += event.getInt(MxDict.SUC_COUNT);
			countFailed += event.getInt(MxDict.FAIL_COUNT);
		}
		alert.alert(AlertType.INFORMATION, "撤单提交成功：" + countSuc + "笔\n失败：" + countFailed + "笔");
	}

	/**
	 * 单据排序，不在擦拭状态可撤单的记录，展示在前面
	 * @param enList
	 */
	private void sort(List<CcsCancelEntrust> enList) {
		// Entries with isIsModified true sort ahead of the rest; two entries with the same flag
		// compare equal, so the comparator is consistent.
		Collections.sort(enList, new Comparator<CcsCancelEntrust>() {
			public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2) {
				if (o2.isIsModified() && !o1.isIsModified()) {
					return 1;
				} else if (o1.isIsModified() && !o2.isIsModified()) {
					return -1;
				}else {
					return 0;
				}
			}
		});
	}
	
	/**
	 * 读取FXML
	 */
	@Override protected URL getFXMLLocation() {
		// Falls back to a resource named after the runtime class next to it, e.g.
		// BasketTaskPart.fxml, so a subclass looks up its own file name.
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = getClass().getResource(new StringBuilder(getClass().getSimpleName()).append(".fxml").toString());
		}
		return url;
	}

	public BasketTaskModel getModel() {
		return model;
	}

	public void setModel(BasketTaskModel model) {
		this.model = model;
	}

	public BasketCcsOrderModel getOrderMng() {
		return orderMng;
	}

	public void setOrderMng(BasketCcsOrderModel orderMng) {
		this.orderMng = orderMng;
	}
	
	/*
	 * CheckboxTableCell 初始化
	 */
	protected Callback<TreeTableColumn<BasketCcsOrder, Boolean>, TreeTableCell<BasketCcsOrder, Boolean>> checkBoxFactory = p -> new BasketTaskPartCheckBoxCell(this);
	
	/**
	 * The cell's value is only checked for null; the text comes from the row, with basket rows
	 * (list id set, no leg id) showing the batch status and leg rows showing the order status.
	 */
	protected class StatusTableCell<T> extends TreeTableCell<BasketCcsOrder, MxNode> {
			
		@Override public void updateItem(MxNode item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item != null) {
					TreeItem<BasketCcsOrder> treeItem = getTreeTableRow().getTreeItem();
					if(treeItem != null && !StringUtils.isEmpty(treeItem.getValue().getListId()) && StringUtils.isEmpty(treeItem.getValue().getLegId())) {
						setText(treeItem.getValue().getBatchStatus().getValue());
					}else if (treeItem != null && !StringUtils.isEmpty(treeItem.getValue().getLegId())) {
						setText(treeItem.getValue().getOrdStatus().getValue());
					}
				}
			} else {
				setText(null);
			}
		}
	}
	
	/**
	 * 篮子未完民成帐户只有一级 
	 *
	 * @param <S> the generic type
	 */
	protected class MClpsTreeTableCell<S> extends TreeTableCell<S, String> {
		/**
		 * A new cell normally has no row yet, so the click handler is installed; a click toggles
		 * expansion of the tree item at the cell's index.
		 */
		public MClpsTreeTableCell() {
			if (getTreeTableRow() == null
					|| (getTreeTableRow().getTreeItem() != null && getTreeTableRow().getTreeItem().getParent().getParent() != null)) {
				setOnMouseClicked(pc -> {
					TreeItem<S> item = getTreeTableView().getTreeItem(getIndex());
					if (item != null) {
						if (item.isExpanded()) {
							item.setExpanded(false);
						} else {
							item.setExpanded(true);
						}
					}
				});
			}
		}
		
		/**
		 * Text is shown only when the row's tree item is a direct child of the hidden root, i.e. a
		 * basket, or the row has no tree item; leg rows stay blank.
		 */
		@Override public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (item != null) {
					if (getTreeTableRow() != null
							&& (getTreeTableRow().getTreeItem() == null || getTreeTableRow().getTreeItem().getParent().getParent() == null)) {
						setText(String.valueOf(item));
					} else {
						setText(null);
					}
				}
			} else {
				setText(null);
			}
		}
	}

	/**
	 * Basket rows show no price; leg rows format with the security's price unit from refMng.
	 */
	protected class PriceTableCell extends EditTreeTableCell<BasketCcsOrder> {
		
		/**
		 * Starts at 0.001 and is overwritten only when refMng returns an item.
		 */
		double unit = 0.001;
		@Override public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTreeTableRow().getItem() != null) {
				TreeItem<BasketCcsOrder> treeItem = getTreeTableRow().getTreeItem();
				if (treeItem != null && (StringUtils.isEmpty(treeItem.getValue().getLegId()))) {
					setText(null);
				} else {
					BasketCcsOrder order = treeItem.getValue();
					RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
					if (refItem != null) {
						unit = refItem.getPriceUnit();
					}
					setText(StringUtils.toPriceStr(item.doubleValue(), unit));
				}
			}
		}
	}
	
	/**
	 * Basket totals always format with 0.001; leg amounts use the security's price unit when
	 * refMng has the item, otherwise the field's current value.
	 */
	protected class AmountTableCell extends EditTreeTableCell<BasketCcsOrder> {	
		double unit = 0.001;
		@Override public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTreeTableRow().getItem() != null) {
				TreeItem<BasketCcsOrder> treeItem = getTreeTableRow().getTreeItem();
				if (treeItem != null && (StringUtils.isEmpty(treeItem.getValue().getLegId()))) {
					setText(StringUtils.toPriceStr(item.doubleValue(), 0.001));
				} else {
					BasketCcsOrder order = treeItem.getValue();
					RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
					if (refItem != null) {
						unit = refItem.getPriceUnit();
					}
					setText(StringUtils.toPriceStr(item.doubleValue(), unit));
				}
			}
		}
	}
	
	protected class DonePercentTableCell extends EditTreeTableCell<BasketCcsOrder> {	
		DonePercentTableCell(int i) {
			super(i);
		}
		
		@Override public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTreeTableRow().getItem() != null) {
				TreeItem<BasketCcsOrder> treeItem = getTreeTableRow().getTreeItem();
				// Rows whose raw order status is "999" show no percentage; other rows keep the
				// text set by EditTreeTableCell.
				if (treeItem != null && treeItem.getValue().getOrdStatus().getRaw().equals("999")) {
					setText(null);
				}
			}
		}
	}
	
	private class AutoTableCell<S, T> extends TreeTableCell<BasketCcsOrder, T> {
		@Override protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
				setTooltip(null);
			} else {
				// Text and tooltip are the row's error info; rows with no error info, or whose row
				// node has no grandparent in the scene graph, show nothing.
				BasketCcsOrder order = BasketCcsOrder.class.cast(getTreeTableRow().getItem());
				if (order == null || StringUtils.isEmpty(order.getErrorInfo())) {
					setText(null);
					return;
				}
				if((getTreeTableRow().getParent().getParent())==null) {
					setText(null);
					return;
				}
				String errorInfo = order.getErrorInfo();
				if (!StringUtils.isEmpty(errorInfo)) {
					// The tooltip repeats the full error text, since a narrow column may truncate
					// it.
					Tooltip tooltip = new Tooltip();
					tooltip.setText(errorInfo);
					setTooltip(tooltip);
				} else {
					setTooltip(null);
				}
				setText(errorInfo);
			}
		}
	}
	
	protected class BatchHideTableCell extends EditTreeTableCell<BasketCcsOrder> {
		@Override public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTreeTableRow().getItem() != null) {
				TreeItem<BasketCcsOrder> treeItem = getTreeTableRow().getTreeItem();
				if (treeItem != null && (StringUtils.isEmpty(treeItem.getValue().getLegId()))) {
					setText(null);
				}
			}
		}
	}

	
	/**
	 * One label is created per cell and reused, styled by the raw side code parsed as an int.
	 */
	private class SideCell extends TreeTableCell<BasketCcsOrder, MxNode> {
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override public void updateItem(MxNode value, boolean empty) {
			if (empty) {
				setGraphic(null);
			} else {
				int side = StringUtils.parseInt(value.getRaw());
				label.setText(value.getValue());
				// The three listed codes get the rise style; every other code, including any that
				// fails to parse, gets the fall style.
				switch (side) {
				case 49:
				case 71:
				case 201:
					CssUtils.makeRise(label);
					break;
				default:
					CssUtils.makeFall(label);
				}
				setGraphic(label);
			}
		}
	}


}
