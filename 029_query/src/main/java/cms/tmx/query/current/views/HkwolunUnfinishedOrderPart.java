/*
 * Shows the model's unfinished orders in a filterable JavaFX table and lets the user cancel them,
 * cancel and re-place them at a shifted price, or copy and export the rows. Rows flow from
 * model.getList() through the predicate pd into mxList, whose list is the table's items. pd first
 * applies the account, securities-account or market filter in premise, then the search text.
 * lstnModel redoes this on the FX thread when the model reports a change, and lstnSearch does it
 * when a filter input changes. The cancel actions build CcsCancelEntrust rows for a confirmation
 * dialog, then pass the chosen orders to model.cancel or model.cancelAndOrder.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.MxCheckBoxTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.HkwolunPriceUnit;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.HkwolunUnfinishedOrderModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

/**
 * Subclasses can widen the text search by overriding extend, add table handlers in
 * addTableHandler, and reuse this part's FXML through getFXMLLocation.
 */
public class HkwolunUnfinishedOrderPart extends MxPart
{
	private static final Logger logger = LogManager.getLogger(HkwolunUnfinishedOrderPart.class);
	@FXML
	protected TableView<CcsOrder> tableUnOrder;
	@FXML
	protected TableColumn<CcsOrder, Boolean> selected;
	@FXML
	private TableColumn<CcsOrder, String> colSecId;
	@FXML
	private TableColumn<CcsOrder, String> colSecName;
	@FXML
	private TableColumn<CcsOrder, MxNode> colSecSide;
	@FXML
	private TableColumn<CcsOrder, String> colOrdTime;
	@FXML
	private TableColumn<CcsOrder, MxNode> colOrdStatus;
	@FXML
	private TableColumn<CcsOrder, MxNode> colMarket;
	@FXML
	private TableColumn<CcsOrder, String> colUnit;
	@FXML
	private TableColumn<CcsOrder, String> colOrderId;
	@FXML
	private TableColumn<CcsOrder, String> colAccId;
	@FXML
	private TableColumn<CcsOrder, String> colSecAcc;
	@FXML
	private TableColumn<CcsOrder, Number> colPrice;
	@FXML
	private TableColumn<CcsOrder, Number> colOrderQty;
	@FXML
	private TableColumn<CcsOrder, Number> colOrderAmt;
	@FXML
	private TableColumn<CcsOrder, Number> colDoneVol;
	@FXML
	private TableColumn<CcsOrder, Number> colPercent;
	@FXML
	private TableColumn<CcsOrder, Number> colAvgPrice;
	@FXML
	private TableColumn<CcsOrder, String> colBaseId;
	@FXML
	private TableColumn<CcsOrder, String> colType;
	@FXML
	private TableColumn<CcsOrder, String> colInfo;
	@FXML
	private TableColumn<CcsOrder, String> colUser;
	@FXML
	protected TableColumn<CcsOrder, String> colReference;
	@FXML
	private TableColumn<CcsOrder, String> userName;
	@FXML
	protected TableColumn<CcsOrder, Number> rate;
	@FXML
	protected TextField searchText;
	@FXML
	protected ComboBox<MxNode> cmbPriceTp;
	@FXML
	protected Spinner<Double> spnPriceFlP;
	@FXML
	protected Spinner<Double> spnPriceFlU;
	@FXML
	protected Label labFloatU;
	@FXML
	protected HBox boxCancelAndOrder;
	@FXML
	protected Button btnOrderCancel;
	@FXML
	protected Button btnAllOrderCancel;
	@FXML
	protected ComboBox<MxNode> cmbFilter;
	@FXML
	protected CheckComboBox<String> ccmbAccnt;// 账户过滤
	@FXML
	protected Label lbAccnt;
	@FXML
	protected CheckComboBox<MxNode> ccmbMarket;// 市场过滤
	@FXML
	protected Label lbMarket;
	@FXML
	protected CheckComboBox<String> ccmbSecAcc;// 证券账户过滤
	@FXML
	protected Label lbSecAcc;
	// 定义查询条件，加载名称filterType
	protected String filterType = "";
	protected boolean accFalg = false;// 用来更新账户的组合
	protected boolean secAccFalg = false;// 用来更新证券账户的组合
	protected boolean marketFalg = false;// 用来更新市场的组合
	// 查询条件已选的证券账户序列
	protected Set<String> secIds = new HashSet<>();
	// 查询条件已选的客户账户序列
	protected Set<String> accIds = new HashSet<>();
	@Inject
	private IFundAccountService fundService;
	@Inject
	protected HkwolunUnfinishedOrderModel model;
	@Inject
	private IRefDataMng refMng;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MObjFactory of;
	@Inject
	protected IUiRightService rightsModel;

	/**
	 * Key and raw value of the node that initValues builds; that node's display value becomes the
	 * first text of the unit label.
	 */
	public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";
	public static final String PRICE_ADJUST_UNIT_PERCENT = "1";
	/**
	 * Shown by every cancel action when no row is chosen.
	 */
	public static final String TIP = "请选择要进行操作的记录";
	/**
	 * Its list is tableUnOrder's items, so the header checkbox, the cancel actions and the refresh
	 * listeners all work on the rows now shown, not on the full model list.
	 */
	protected MxList<CcsOrder> mxList = new MxList<>();
	/**
	 * Holds the two price-float spinners so that only one of them is visible at a time.
	 */
	private MxGroup group = new MxGroup();
	@Inject
	private UserPreOrderTips setTips;
	/**
	 * Used as the header graphic of the selected column; lstnCheckBox copies its state to every
	 * shown row.
	 */
	protected CheckBox checkBox = new CheckBox();

	/**
	 * The order of steps matters. bind needs the spinners that initValues prepared. listener runs
	 * before refresh, so the query's change notification already reaches lstnModel.
	 * initCheckComboBox sets the flag fields to true only after its combos have been filled.
	 */
	@FXML
	public void initialize()
	{
		initValues();
		createTableView();
		bind();
		listener();
		checkRights();
		isPop();
		refresh();
		initCheckComboBox();
		addTableHandler();
		// 点击表格时，在债券未完成委托页面中把证券代码发给债券交易
		tableUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			// A click with no selected row does nothing. Otherwise the code is posted as
			// INPUT_BOND_TRADE only when the id two levels up, with '-' turned into '.', equals
			// the bond unfinished-order part id.
			CcsOrder order = tableUnOrder.getSelectionModel().getSelectedItem();
			if (order == null)
			{
				return;
			}
			if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.unfinishedorder"))
			{
				MEvent e = new MEvent();
				e.put("code", order.getSecId());
				es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
			}
		});
	}

	/**
	 * Empty hook that runs after the filter combos are built, for subclasses to add their own
	 * table handlers.
	 */
	protected void addTableHandler()
	{

	}

	// 包装一些事件回调
	protected void listener()
	{
		// Each listener added here is removed again in close, so the two methods must stay paired.
		searchText.textProperty().addListener(lstnSearch);
		model.changedProperty().addListener(lstnModel);
		checkBox.selectedProperty().addListener(lstnCheckBox);
	}

	/**
	 * Removing lstnModel keeps the model's changed property from calling into this part after it
	 * is gone.
	 */
	@PreDestroy
	protected void close()
	{
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		checkBox.selectedProperty().removeListener(lstnCheckBox);
	}

	/**
	 * Right keys are picked by the upper-cased parent id. For any other id both keys stay empty
	 * strings, and registerCheck is called with those empty keys.
	 */
	private void checkRights()
	{
		String parentId = p.getParent().getParent().getId().toUpperCase();
		String unOrderUpdate = "";
		String unCancel = "";
		switch (parentId)
		{
			case "CMS-TMX-INSTRUCTIONS-PART-HKWOLUN-UNFINISHED-QUERY":
				unOrderUpdate = "cms.tmx.instructions.part.hkwolun.unfinished.query_update";
				unCancel = "cms.tmx.instructions.part.hkwolun.unfinished.query_cancel";
				break;
			case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-HKWOLUN-UNFINISHED-QUERY":
				unOrderUpdate = "cms.tmx.instructions.part.portfolio.hkwolun.unfinished.query_update";
				unCancel = "cms.tmx.instructions.part.portfolio.hkwolun.unfinished.query_cancel";
				break;
		}
		// Either control may be absent from the FXML, so each one is registered only when it was
		// injected.
		if (boxCancelAndOrder != null)
		{
			rightsModel.registerCheck(boxCancelAndOrder, unOrderUpdate);
		}
		if (btnOrderCancel != null)
		{
			// Double-click cancel is installed only when registerCheck returns true for the cancel
			// button. The row is marked selected first and then cancelled on its own, after the
			// usual confirmation step.
			if (rightsModel.registerCheck(btnOrderCancel, unCancel))
			{
				TableUtils.doubleClicked(tableUnOrder, item ->
				{
					item.setSelected(true);
					orderCancelOne(item);
					return true;
				});
			}
		}
	}

	// 绑定价格调整控件与模型
	protected void bind()
	{
		// The price-type items come from the model, and the combo's value is kept in both
		// directions with model.priceTypeProperty, which cancelAndOrder later reads.
		cmbPriceTp.setItems(model.getPriceType().getNodes());
		model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
		model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
		cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
	}

	/**
	 * Skips updates while the part is hidden; onVisit replays one when the part is shown again.
	 */
	protected InvalidationListener lstnModel = ob ->
	{
		if (!isVisible())
		{
			return;
		}
		// The model list is copied while its lock is held, so the FX-thread task below works on a
		// snapshot and never needs that lock.
		final List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<CcsOrder>());
		synchronized (model.getList())
		{
			newList.addAll(model.getList());
		}
		// Filling, sorting and refreshing the table must happen on the FX thread, because the
		// listener can fire from other threads.
		Platform.runLater(() ->
		{
			mxList.update(newList, this.pd);
			// 对表格按照报单时间进行排序
			Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			// After the manual newest-first sort by ordTime, the table sort is reapplied so any
			// sort column chosen by the user wins. refresh() then redraws cells whose value
			// factories hold snapshot values.
			tableUnOrder.sort();// 数据刷新后重新排序
			tableUnOrder.refresh();
		});
	};

	// 根据过滤字段，过滤条件与表格绑定
	protected Predicate<CcsOrder> pd = en ->
	{
		// With an empty search text every contains check is true, so each order that passes
		// premise is shown; for example, text "" with filterType "" shows all rows.
		String text = searchText.getText().trim();
		// The premise filter is checked before any text match, so a text hit can never bring back
		// an order that the combo filter rejected.
		if (!premise(en))
		{
			return false;
		}
		// Matches are substring and case-sensitive on secId, symbol, orderId, userId and userName,
		// in that order; the first hit returns true.
		if (en.getInstrument().getSecId().contains(text))
		{
			return true;
		}
		if (en.getInstrument().getSymbol().contains(text))
		{
			return true;
		}
		if (en.getOrderId().contains(text))
		{
			return true;
		}
		if (en.getUserId().contains(text))
		{
			return true;
		}
		if (en.getUserName().contains(text))
		{
			return true;
		}
		// Last chance for a subclass to accept the order through other fields.
		if (extend(en))
		{
			return true;
		}
		return false;
	};

	// 前置条件，用来筛选符合过滤条件的记录
	protected boolean premise(CcsOrder or)
	{
		// An empty filterType, which is what a null combo value sets, accepts every order.
		if (StringUtils.isEmpty(this.filterType))
		{
			return true;
		}
		switch (this.filterType)
		{
			case "1":// 按客户号
				// When all accounts are checked the set holds "全部", so every order passes;
				// otherwise the order's investorId must be one of the checked ids.
				if (!accIds.contains("全部") && !accIds.contains(or.getInvestorId()))
				{
					return false;
				}
				return true;
			case "2":// 按证券账户
				if (!secIds.contains("全部") && !secIds.contains(or.getInverstorSecId()))
				{
					return false;
				}
				return true;
			case "3":// 按市场
				// 选中了HALL时直接通过，否则按所选市场匹配
				List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
				// A checked node whose raw value is "HALL" lets every order through; otherwise the
				// order's market raw value must equal one of the checked nodes. When nothing is
				// checked, the method returns false.
				for (MxNode mxNode : listMarket)
				{
					if ("HALL".equals(mxNode.getRaw()))
					{
						return true;
					}
				}
				for (MxNode mktNode : listMarket)
				{
					if (mktNode.getRaw().equals(or.getInstrument().getMarket().getRaw()))
					{
						return true;
					}
				}
				return false;
		}
		// An unknown filterType value also accepts every order.
		return true;
	}

	/**
	 * Rebuilds mxList from the full model list under the model list's lock, so this must be
	 * triggered again after every change to filterType, accIds, secIds or the market checks.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};

	/**
	 * Sets every shown row to the header state; rows that are hidden by filters are left as they
	 * were.
	 */
	protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) ->
	{
		synchronized (mxList.getList())
		{
			mxList.getList().forEach(e -> e.setSelected(now));
		}
	};

	@Inject
	protected CcsCancelFactory ccf;
	@Inject
	protected DialogFactory df;
	@Inject
	private LoadPartModel load;

	/**
	 * Hook for subclasses; this class matches nothing extra.
	 */
	public boolean extend(CcsOrder en)
	{
		return false;
	}

	/**
	 * Only the portfolio parent id changes the model type. model.doSet runs for every parent id.
	 */
	protected void isPop()
	{
		// 根据所在的part位置，设置查询类型
		String parentId = p.getParent().getParent().getId().toUpperCase();
		switch (parentId)
		{
			case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-HKWOLUN-UNFINISHED-QUERY":
				model.setType("5", "200058");
				break;
		}
		model.doSet();
	}

	/**
	 * Replays one model change, so updates that lstnModel skipped while the part was hidden appear
	 * when the part is shown.
	 */
	public void onVisit()
	{
		lstnModel.invalidated(null);
	}

	/**
	 * Starts with the percent spinner visible ("0.00"), while the yuan spinner holds "0.000".
	 * Clicking the unit label switches between them.
	 */
	protected void initValues()
	{
		MxNode node = MxNodeFactory.create(PRICE_ADJUST_UNIT, PRICE_ADJUST_UNIT_PERCENT);
		labFloatU.textProperty().setValue(node.getValue());
		labFloatU.setOnMouseClicked(event -> changePriceUnit());
		labFloatU.getStyleClass().add("lbPercentYuan");
		group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);
		spnPriceFlU.getEditor().setText("0.000");
		spnPriceFlP.getEditor().setText("0.00");
		SpinnerUtils.arrowsStyle(spnPriceFlP);
		SpinnerUtils.arrowsStyle(spnPriceFlU);
		// The yuan spinner is set up with 3 as its first two numbers and the percent spinner with
		// 2, matching the 3 and 2 decimal places of their starting texts.
		new DoubleSpinnerCtrl(false, 3, 3, 1000).ctrl(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 2, 2, 100).ctrl(spnPriceFlP);
	}

	/**
	 * Toggles the label between "%" and "元", shows the matching spinner, and rebinds
	 * model.priceFloatProperty, passing the editor that was shown first and the newly shown editor
	 * second, so the float value follows the visible spinner.
	 */
	protected void changePriceUnit()
	{
		if ("%".equals(labFloatU.getText()))
		{
			labFloatU.setText("元");
			group.setVisible(spnPriceFlU);
			MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlP.getEditor().textProperty(),
					spnPriceFlU.getEditor().textProperty());
		}
		else
		{
			labFloatU.setText("%");
			group.setVisible(spnPriceFlP);
			MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlU.getEditor().textProperty(),
					spnPriceFlP.getEditor().textProperty());
		}
	}

	/**
	 * Most value factories wrap a getter result in a new property, which copies the value once.
	 * Later changes to an order show only after tableUnOrder.refresh(), as lstnModel calls it.
	 * secId, symbol and market use the instrument's own properties and stay current.
	 */
	protected void createTableView()
	{
		selected.setGraphic(checkBox);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setCellFactory(column ->
		{
			return new MxCheckBoxTableCell<>();
		});
		selected.setSortable(false);
		selected.getTableView().setEditable(true);
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colSecSide.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
		colSecSide.setCellFactory(cell -> new SideCell());
		// Price and order amount both use PriceCell, so the amount is shown with the decimal
		// places of the row's price.
		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
		colPrice.setCellFactory(column -> new PriceCell());
		colOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
		colOrderQty.setCellFactory(cell -> new NumberTableCell<>());
		colOrderAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmt()));
		colOrderAmt.setCellFactory(column -> new PriceCell());
		colDoneVol.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
		colDoneVol.setCellFactory(cell -> new NumberTableCell<>());
		colPercent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
		colPercent.setCellFactory(column -> new DoubleTableCell<CcsOrder>());
		colAvgPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
		colAvgPrice.setCellFactory(column -> new AvgPriceCell());
		colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTypeDesc()));
		colBaseId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getBaseId()));
		colOrdTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
		colOrdStatus.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getOrdStatus()));
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
		colOrderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
		colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
		colInfo.setCellFactory(column -> new HkwolunUnfinishedOrderPartErrInfoCell(this));
		colUser.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserId()));
		colReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));
		userName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserName()));
		rate.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getRate()));
		rate.setCellFactory(column -> new RateCell());
		// Binding the items to mxList's list means filtering mxList changes the rows the table
		// shows.
		tableUnOrder.setItems(mxList.getList());
		tableUnOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableUnOrder);

		// The default sort is order time, newest first, which lstnModel reapplies after each data
		// update.
		colOrdTime.setSortType(TableColumn.SortType.DESCENDING);
		tableUnOrder.getSortOrder().add(colOrdTime);
	}

	@FXML
	public void copy()
	{
		TableUtils.copyContentWithHead(tableUnOrder, 1, 0);
	}

	/**
	 * Exports the columns from index 1 to the last one; a failure is logged and shown as an error
	 * alert instead of being thrown.
	 */
	@FXML
	public void exportExcel()
	{
		try
		{
			ExcelUtils.writeExcel(tableUnOrder, "未完成委托查询", 1, tableUnOrder.getColumns().size() - 1);
		} catch (Exception e)
		{
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Only asks the model to query; the rows arrive through lstnModel when the model's changed
	 * property fires.
	 */
	@FXML
	protected void refresh()
	{
		model.query();
	}

	// 多笔撤单
	@FXML
	protected void orderCancel()
	{
		// A filtered view of the shown rows whose selected flag is true.
		ObservableList<CcsOrder> list = mxList.getList().filtered(p -> p.isSelected());
		ordersCancel(list, "撤单确认", false);
	}

	// 全部撤单
	@FXML
	protected void allOrderCancel()
	{
		// Passes every shown row, ignoring the checkboxes, so rows hidden by filters are not
		// cancelled.
		ObservableList<CcsOrder> list = mxList.getList();
		allOrdersCancel(list, "撤单确认", false);
	}

	/**
	 * Steps: refuse an empty list with TIP, ask for confirmation when the model says so (a
	 * dismissed dialog aborts), submit through model.cancel, then report the success and failure
	 * counts from the returned event, gated by the cancel-order tip setting.
	 */
	protected void allOrdersCancel(List<CcsOrder> list, String dialogName, boolean isDiskless)
	{
		if (!alert.check(!list.isEmpty(), AlertType.ERROR, TIP))
		{
			return;
		}
		// 询问是否弹窗
		if (model.isPopBeforeCancel())
		{
			// createDialog returns true when the dialog did not end with OK, so no cancel is sent.
			if (createDialog(list, dialogName, isDiskless))
			{
				return;
			}
		}
		if (list.size() < 1)
		{
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = model.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n" + "失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * Same steps as allOrdersCancel, used for the checked rows.
	 */
	protected void ordersCancel(List<CcsOrder> list, String dialogName, boolean isDiskless)
	{
		if (!alert.check(!list.isEmpty(), AlertType.ERROR, TIP))
		{
			return;
		}
		// 询问是否弹窗
		if (model.isPopBeforeCancel())
		{
			if (createDialog(list, dialogName, isDiskless))
			{
				return;
			}
		}
		if (list.size() < 1)
		{
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = model.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n" + "失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * 创建一个对话框
	 * 
	 * @param list
	 *            数据集
	 * @param dialogName
	 *            对话框名字
	 * @param isDiskless
	 *            是否无盘
	 * @return true为取消
	 */
	private boolean createDialog(List<CcsOrder> list, String dialogName, boolean isDiskless)
	{
		// Each order becomes one entrust row that shows what is left to cancel, not what was
		// originally ordered.
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		for (CcsOrder or : list)
		{
			CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecId());
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			en.setOrderType(or.getOrdType());
			en.setSide(or.getSide());
			// An empty orderId gives no tip at all instead of a bare label.
			en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
			// For example, orderQty 1000 with cumQty 300 gives 700 still open.
			en.setQuantity(or.getOrderQty() - or.getCumQty());// 委托量减去成交量
			en.setPrice(or.getPrice());
			// 计算委托金额，上交所债券乘以10
			if ("XSHG".equals(or.getInstrument().getMarket().getRaw()) && "BOND".equals(or.getInstrument().getSecType()))
			{
				// For example, 700 left at price 98.5 on XSHG BOND gives 700 × 98.5 × 10 = 689500;
				// other markets give 68950.
				en.setAmt(en.getQuantity() * en.getPrice() * 10);
			}
			else
			{
				en.setAmt(en.getQuantity() * en.getPrice());
			}
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("撤单");
		obj.setIsDiskless(isDiskless);
		obj.setHkd(true);
		MxDialog dialog = df.create(obj, dialogName);
		// Closing the dialog or pressing any button other than OK counts as cancelled, and the
		// method returns true.
		if (dialog.launch() != ButtonType.OK)
		{
			return true;
		}
		return false;
	}

	/**
	 * Wraps the single order in a list so it can use the same confirmation dialog and
	 * model.cancel. Unlike the list actions, it skips the empty-list TIP check.
	 */
	protected void orderCancelOne(CcsOrder order)
	{
		ObservableList<CcsOrder> list = FxUtils.newList();
		list.add(order);
		if (list.size() < 1)
		{
			return;
		}
		// 询问是否弹窗
		if (model.isPopBeforeCancel())
		{
			if (createDialog(list, "撤单确认", false))
			{
				return;
			}
		}
		MEvent event = model.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n" + "失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	@SuppressWarnings("unused")
	@FXML
	private void cancelAndOrder()
	{
		ObservableList<CcsOrder> list = mxList.getList().filtered(p -> p.isSelected());
		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP))
		{
			return;
		}
		// Only orders with no reference, a secId starting with "688" and ordType 49 trigger the
		// extra confirmation below.
		boolean containsSAT = false;
		for (CcsOrder ccsOrder : list)
		{
			if (!StringUtils.isEmpty(ccsOrder.getInstrument().getSecId())
					&& StringUtils.isEmpty(ccsOrder.getReference())// 非指令
					&& ccsOrder.getInstrument().getSecId().startsWith("688")
					&& ccsOrder.getOrdType() == 49)
			{
				containsSAT = true;
				break;
			}
		}
		CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		Map<CcsCancelEntrust, CcsOrder> satEnOrMap = new HashMap<CcsCancelEntrust, CcsOrder>();// 科创板市价单
		Map<CcsCancelEntrust, CcsOrder> enOrMap = new HashMap<CcsCancelEntrust, CcsOrder>();
		List<String> referenceIds = new ArrayList<>();
		model.queryMarketItem(list);
		for (CcsOrder or : list)
		{
			CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecId());
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			en.setOrderType(or.getOrdType());
			if (or.getOrdType() == 99)
			{
				en.setOrderTypeStr("盘后固定价");
			}
			en.setOrderId(or.getOrderId());
			en.setQuantity(or.getOrderQty() - or.getCumQty());// 委托量减去成交量
			en.setSide(or.getSide());
			// The price type raw value is parsed to an int and passed with the float unit and
			// value. The result is stored on both the entrust and the order through setNewPrice,
			// so later steps can compare it with the original price.
			en.setPrice(model.getNewPrice(or, StringUtils.parseInt(model.getPriceType().getRaw()), model.getFloatUnit(),
					model.getPriceFloat()));
			if (!StringUtils.isEmpty(or.getReference()))
			{
				en.setReference(or.getReference());
				referenceIds.add(or.getReference());
			}
			or.setNewPrice(en.getPrice());
			// 计算委托金额，上交所债券乘以10
			if ("XSHG".equals(or.getInstrument().getMarket().getRaw()) && "BOND".equals(or.getInstrument().getSecType()))
			{
				en.setAmt(en.getQuantity() * en.getPrice() * 10);
			}
			else
			{
				en.setAmt(en.getQuantity() * en.getPrice());
			}
			// 非指令限价单改价后的价格与原委托价是否一样
			if (StringUtils.isEmpty(or.getReference())
					&& 50 == or.getOrdType()
					&& Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice()))
			{
				// 与原委托价格相同无需撤单重下
				en.setTip("".equals(or.getOrderId()) ? null : "与原委托价格相同，无需撤单重下。委托编号：" + or.getOrderId());
				// doubleToLongBits compares exact bits, so a new price of 10.50 against an
				// original 10.50 counts as unchanged. Such a no-reference ordType 50 order is
				// excluded from cancelAndOrder and marked isModified; 0.0 and -0.0 count as
				// different.
				or.setCanCancelReplace(false);
				en.setIsModified(true);
			}
			else
			{
				or.setCanCancelReplace(true);
				en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
			}

			// Unlike containsSAT, this map also takes 688/ordType 49 orders that have a reference,
			// and checkSATPrice receives all of them.
			if (or.getInstrument().getSecId() != null
					&& or.getInstrument().getSecId().startsWith("688")
					&& or.getOrdType() == 49)
			{
				satEnOrMap.put(en, or);
			}
			enList.add(en);

			// Keys are the entrust objects themselves, so each entrust maps back to its own order
			// for the instruction price lookup.
			enOrMap.put(en, or);
		}
		// Declining the confirmation stops everything before checkSATPrice or any submit.
		if (containsSAT)
		{
			if (!alert.alert(AlertType.CONFIRMATION,
					"您选中的项目包含非指令科创板市价单，撤单重下后变成限价单", "撤单重下提醒"))
			{
				return;
			}
			model.checkSATPrice(satEnOrMap);
		}
		// 批量查询指令信息，赋值指令价格
		if (referenceIds.size() > 0)
		{
			// Orders that have a reference get their price from the batch instruction lookup; if
			// that lookup fails, an error is shown and nothing is submitted.
			try
			{
				model.checkInstructionPrice(enOrMap, referenceIds);
			} catch (MException e)
			{
				alert.alert(AlertType.ERROR, "获取指令信息失败");
				logger.error("get instruction failed : " + e.getMessage());
				return;
			}
		}
		// 已修改的排在前面
		sort(enList);
		// Sorting happens after the price checks, so the dialog shows the final prices with the
		// isModified rows at the top.
		obj.setList(enList);
		obj.setDialogType("撤单重下");
		obj.setHkd(true);
		MxDialog dialog = df.create(obj, "撤单重下确认");
		// Anything other than OK ends the action with nothing submitted.
		if (dialog.launch() != ButtonType.OK)
		{
			return;
		}
		if (list.size() < 1)
		{
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单重下！");
			return;
		}

		// Only orders whose canCancelReplace flag is true are sent. If every checked order kept
		// its price, a warning is shown instead.
		List<CcsOrder> filteredList = list.filtered(or1 -> or1.isCanCancelReplace());// 只保留可以撤单重下的委托
		if (filteredList.size() < 1)
		{
			alert.alert(AlertType.WARNING, "订单不符合撤单重下条件。");
			return;
		}
		// The result counts are reported the same way as for a plain cancel.
		MEvent event = model.cancelAndOrder(filteredList);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单重下提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n" + "失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * 排序逻辑：已修改的排前面，未修改的排后面
	 */
	private void sort(List<CcsCancelEntrust> enList)
	{
		// Entries whose isIsModified is true sort before the rest. Collections.sort is stable, so
		// each group keeps its loop order.
		Collections.sort(enList, new Comparator<CcsCancelEntrust>()
		{
			@Override
			public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2)
			{
				if (o2.isIsModified() && !o1.isIsModified())
				{
					return 1;
				}
				else if (o1.isIsModified() && !o2.isIsModified())
				{
					return -1;
				}
				return 0;
			}
		});
	}

	/**
	 * Sides with raw codes 49, 71 or 201 get the rise style and all others the fall style. A raw
	 * value that is not one of these, or cannot be parsed, falls to the default branch.
	 */
	private class SideCell extends TableCell<CcsOrder, MxNode>
	{
		private Label label = new Label();

		private SideCell()
		{
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(MxNode value, boolean empty)
		{
			if (empty)
			{
				setGraphic(null);
				return;
			}
			// One label per cell is reused across updates, so its style is reset by makeRise or
			// makeFall on every call.
			int side = StringUtils.parseInt(value.getRaw());
			label.setText(value.getValue());
			switch (side)
			{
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

	/**
	 * The three filter combos are filled first because the filter-type listener and the first
	 * lstnSearch call read their state.
	 */
	protected void initCheckComboBox()
	{
		// 初始化客户账户-证券账户-市场
		initFilterAcc();
		initFilterSecAcc();
		initFilterMarket();
		MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
		cmbFilter.getItems().addAll(filterTypeNode.getNodes());
		// Sets filterType, shows only the matching combo and label pair, and filters again. A null
		// value resets filterType to "", which makes premise accept every order.
		cmbFilter.valueProperty().addListener((ChangeListener<? super MxNode>) (ob, oldV, newV) ->
		{
			if (newV == null)
			{
				filterType = "";
				return;
			}
			filterType = newV.getRaw();
			switch (newV.getRaw())
			{
				case "1":// 按客户账号
					ccmbAccnt.setVisible(true);
					lbAccnt.setVisible(true);
					ccmbSecAcc.setVisible(false);
					lbSecAcc.setVisible(false);
					ccmbMarket.setVisible(false);
					lbMarket.setVisible(false);
					break;
				case "2":// 按证券账户
					ccmbAccnt.setVisible(false);
					lbAccnt.setVisible(false);
					ccmbSecAcc.setVisible(true);
					lbSecAcc.setVisible(true);
					ccmbMarket.setVisible(false);
					lbMarket.setVisible(false);
					break;
				case "3":// 按市场
					ccmbAccnt.setVisible(false);
					lbAccnt.setVisible(false);
					ccmbSecAcc.setVisible(false);
					lbSecAcc.setVisible(false);
					ccmbMarket.setVisible(true);
					lbMarket.setVisible(true);
					break;
			}
			lstnSearch.invalidated(null);// 下拉列表选项改变时，触发筛选条件
		});
		// Selecting the first entry fires the listener above, so filterType and combo visibility
		// are set before the first filter run.
		cmbFilter.getSelectionModel().select(0);// 默认选择第一个过滤条件
		lstnSearch.invalidated(null);
		// 初始化完成后再启用各过滤组合的联动监听
		accFalg = true;
		marketFalg = true;
		secAccFalg = true;
	}

	// 初始化市场过滤框
	protected void initFilterMarket()
	{
		// 读取港交所市场名称设置到下拉框
		MxNode marketNode = MxNodeFactory.createNew("hkwolun_market_query_code");
		// Index 0 is taken as the "all" node; every other index gets its own listener below.
		ccmbMarket.getItems().addAll(marketNode.getNodes());
		ccmbMarket.getCheckModel().checkAll();
		MxNode nodeAll = marketNode.getNodes().get(0);
		// 各市场选项添加监听事件
		for (int i = 1; i < marketNode.getNodes().size(); i++)
		{
			// marketFalg is false during setup and while a listener is running, so checks changed
			// by code do not start these listeners again. Each user change causes one filter run.
			ccmbMarket.getItemBooleanProperty(i).addListener((ChangeListener<? super Boolean>) (ob, old, now) ->
			{
				if (marketFalg)
				{
					marketFalg = false;
					// 单个选项都勾上时，全部选项自动勾选
					if (!now && ccmbMarket.getItemBooleanProperty(0).get())
					{
						ccmbMarket.getItemBooleanProperty(0).set(false);
					}

					// For example, with "all" plus 3 markets (4 items), checking the third market
					// makes 3 checked, 4 − 3 = 1, so "all" is checked too. Unchecking any market
					// unchecks "all" but leaves the other markets checked.
					if (now && (ccmbMarket.getItems().size()
							- ccmbMarket.getCheckModel().getCheckedItems().size() == 1))
					{
						ccmbMarket.getItemBooleanProperty(0).set(true);
					}
					lstnSearch.invalidated(null);
					marketFalg = true;
				}
			});
		}
		// 全部选项添加监听事件
		ccmbMarket.getItemBooleanProperty(0).addListener((ChangeListener<? super Boolean>) (ob, old, now) ->
		{
			// Checking "all" checks every market, and unchecking it clears every check, including
			// the single markets.
			if (now == null)
				return;
			if (marketFalg)
			{
				marketFalg = false;
				if (now)
				{
					ccmbMarket.getCheckModel().checkAll();
				}
				else
				{
					ccmbMarket.getCheckModel().clearChecks();// 全部取消选择
				}
				lstnSearch.invalidated(null);
				marketFalg = true;
			}
		});
		// The label shows "全部" while the "all" node is checked. Otherwise it shows the checked
		// nodes' text without the list brackets, for example "A, B".
		ccmbMarket.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob ->
		{
			List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();// 如果全部选中，accStr显示全部
			String accStr = "全部";// ，否则显示具体市场，逗号分隔
			if (!listItem.contains(nodeAll))
			{
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbMarket.setText(accStr);
			lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
		});
		ccmbMarket.getCheckModel().checkAll();// 默认选择全部
	}

	// 初始化客户账户过滤框
	protected void initFilterAcc()
	{
		// 读取客户账户配置
		List<String> listAccnt = new LinkedList<>();
		listAccnt.add("全部");
		// Each entry is "investId__accountName". "全部" at index 0 stands for every account.
		fundService.getFundAccountList("CCS")
				.forEach(fund -> listAccnt.add(fund.getInvestId() + "__" + fund.getAccountName()));
		ccmbAccnt.getItems().addAll(listAccnt);
		ccmbAccnt.getCheckModel().checkAll();
		// 全部-各客户号添加监听事件
		for (int i = 1; i < listAccnt.size(); i++)
		{
			// Same guarded linkage as the market combo, with accFalg as the flag.
			ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<? super Boolean>) (ob, old, now) ->
			{
				if (accFalg)
				{
					accFalg = false;
					// 单个选项都勾上时，全部选项自动勾选
					if (!now && ccmbAccnt.getItemBooleanProperty(0).get())
					{
						ccmbAccnt.getItemBooleanProperty(0).set(false);
					}

					if (now && (ccmbAccnt.getItems().size()
							- ccmbAccnt.getCheckModel().getCheckedItems().size() == 1))
					{
						ccmbAccnt.getItemBooleanProperty(0).set(true);
					}
					lstnSearch.invalidated(null);
					accFalg = true;
				}
			});
		}
		// 全部选项添加监听事件
		ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<? super Boolean>) (ob, old, now) ->
		{
			if (now == null)
				return;
			if (accFalg)
			{
				accFalg = false;
				if (now)
				{
					ccmbAccnt.getCheckModel().checkAll();
				}
				else
				{
					ccmbAccnt.getCheckModel().clearChecks();// 全部取消选择
				}
				lstnSearch.invalidated(null);
				accFalg = true;
			}
		});

		// accIds keeps the part before "__": "A1__Fund" gives "A1" and "全部" stays "全部", which
		// makes premise accept all accounts.
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob ->
		{
			List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();// 如果全部选中，accStr显示全部
			String accStr = "全部";// ，否则显示具体账户编号，逗号分隔
			if (!listItem.contains("全部"))
			{
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbAccnt.setText(accStr);
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
			accIds.clear();
			for (String id : ccmbAccnt.getCheckModel().getCheckedItems())
			{
				accIds.add(id.split("__")[0]);
			}
		});
		ccmbAccnt.getCheckModel().checkAll();// 默认选择全部
	}

	// 初始化证券账户过滤框
	protected void initFilterSecAcc()
	{
		// 读取证券账户配置
		List<String> listSecAccnt = new LinkedList<>();
		// Index 0 is "全部", followed by the model's securities account ids as they are.
		listSecAccnt.add("全部");
		listSecAccnt.addAll(model.getInvestorSecIds());
		ccmbSecAcc.getItems().addAll(listSecAccnt);
		ccmbSecAcc.getCheckModel().checkAll();
		lbSecAcc.setText("全部");
		lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));
		// The label and secIds are filled here directly because this method never calls checkAll
		// after its listeners are added.
		secIds.clear();
		for (String secAccount : listSecAccnt)
		{
			secIds.add(secAccount);
		}
		// 全部-各证券账号添加监听事件
		for (int i = 1; i < listSecAccnt.size(); i++)
		{
			ccmbSecAcc.getItemBooleanProperty(i).addListener((ChangeListener<? super Boolean>) (ob, old, now) ->
			{
				if (secAccFalg)
				{
					secAccFalg = false;
					// 单个选项都勾上时，全部选项自动勾选
					if (!now && ccmbSecAcc.getItemBooleanProperty(0).get())
					{
						ccmbSecAcc.getItemBooleanProperty(0).set(false);
					}
					if (now && (ccmbSecAcc.getItems().size()
							- ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1))
					{
						ccmbSecAcc.getItemBooleanProperty(0).set(true);
					}
					lstnSearch.invalidated(null);
					secAccFalg = true;
				}
			});
		}
		// 全部选项添加监听事件
		ccmbSecAcc.getItemBooleanProperty(0).addListener((ChangeListener<? super Boolean>) (ob, old, now) ->
		{
			if (now == null)
				return;
			if (secAccFalg)
			{
				secAccFalg = false;
				if (now)
				{
					ccmbSecAcc.getCheckModel().checkAll();
				}
				else
				{
					ccmbSecAcc.getCheckModel().clearChecks();// 全部取消选择
				}
				lstnSearch.invalidated(null);
				secAccFalg = true;
			}
		});
		// secIds takes the checked strings as they are, so "全部" stays in the set while the "all"
		// item is checked.
		ccmbSecAcc.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob ->
		{
			List<String> listItem = ccmbSecAcc.getCheckModel().getCheckedItems();// 如果全部选中，accStr显示全部
			String accStr = "全部";// ，否则显示具体账户编号，逗号分隔
			if (!listItem.contains("全部"))
			{
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbSecAcc.setText(accStr);
			lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));
			secIds.clear();
			secIds.addAll(ccmbSecAcc.getCheckModel().getCheckedItems());
		});
	}

	// 价格小数位按委托价格的价位精度显示
	private class PriceCell extends DoubleTableCell<CcsOrder>
	{
		/**
		 * The decimal places come from the row order's price, not from the cell value, so an
		 * amount cell uses the price's precision. The field starts at 3 until the first call.
		 */
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty)
		{
			super.updateItem(item, empty);
			if (!empty)
			{
				// Before the cell is attached to a row with an order, the text set by the parent
				// class is left in place.
				if (getTableRow() == null || getTableRow().getItem() == null)
				{
					return;
				}
				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				scale = HkwolunPriceUnit.getScale(order.getPrice());
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	// 平均价格小数位比价格多1位
	private class AvgPriceCell extends DoubleTableCell<CcsOrder>
	{
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty)
		{
			super.updateItem(item, empty);
			if (!empty)
			{
				if (getTableRow() == null || getTableRow().getItem() == null)
				{
					return;
				}
				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				// For example, a price whose scale is 3 shows its average price with 4 decimal
				// places.
				scale = HkwolunPriceUnit.getScale(order.getPrice()) + 1;
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	private class RateCell extends DoubleTableCell<CcsOrder>
	{
		/**
		 * The rate is always shown with 4 decimal places.
		 */
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty)
		{
			super.updateItem(item, empty);
			if (!empty)
			{
				if (getTableRow() == null || getTableRow().getItem() == null)
				{
					return;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	@Override
	protected URL getFXMLLocation()
	{
		// If the base lookup finds nothing, the FXML is searched next to LoadPartModel's class by
		// the simple name of this object's superclass, so a direct subclass loads
		// HkwolunUnfinishedOrderPart.fxml.
		URL url = super.getFXMLLocation();
		if (url == null)
		{
			url = load.getClass()
					.getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

}
