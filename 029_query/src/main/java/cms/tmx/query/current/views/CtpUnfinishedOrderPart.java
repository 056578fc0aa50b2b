/*
 * Shows unfinished futures orders in a filterable, multi-select table, and lets the user cancel
 * them or cancel and re-place them at an adjusted price. When the model changes, lstnModel copies
 * the model's order list and then, on the FX thread, refilters it into mxList with the account and
 * search predicate and sorts it newest first. The table's items are mxList's list. Cancel actions
 * work on each order's own selected flag, not on the table's selection model; clicks, Ctrl/Shift
 * tracking and the header check box set that flag. The grandparent node's id decides which rights
 * keys apply and whether the model type is set, and cancels can first pass through a confirmation
 * dialog built from FutureCancelEntrust rows.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.query.current.models.FutureCancelFactory;
import cms.tmx.query.utils.SideCell;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CtpUnfinishedOrderPart extends MxPart 
{
	private static final Logger logger = LogManager.getLogger(CtpUnfinishedOrderPart.class);
	
	/**
	 * Static, so every instance shares it. The handler selects the table rows whose parent id
	 * equals this value, and does nothing while it is empty.
	 */
	public static String parentID= "";
	
	@FXML protected TableView<CtpOrder> tableCtpUnOrder;
	
	@FXML protected TableColumn<CtpOrder, Boolean> selected;
	@FXML protected TableColumn<CtpOrder, String> colContId;
	@FXML protected TableColumn<CtpOrder, String> colContName;
	@FXML protected TableColumn<CtpOrder, MxNode> colMarket;
	@FXML protected TableColumn<CtpOrder, MxNode> colSecSide;
	@FXML protected TableColumn<CtpOrder, MxNode> colOrdStatus;
	@FXML protected TableColumn<CtpOrder, MxNode> colOC;
	@FXML protected TableColumn<CtpOrder, MxNode> colSH;
	@FXML protected TableColumn<CtpOrder, String> colOrderId;

	
	
	@FXML protected TableColumn<CtpOrder, String>  colAccId;
	@FXML protected TableColumn<CtpOrder, String>  colSecAcc;
	@FXML protected TableColumn<CtpOrder, String>  colOrdDateTime;
	@FXML protected TableColumn<CtpOrder, Number>  colPrice;
	@FXML protected TableColumn<CtpOrder, Number>  colOrderQty;
	@FXML protected TableColumn<CtpOrder, Number>  colDoneVol;
	@FXML protected TableColumn<CtpOrder, Number>  colPercent;
	@FXML protected TableColumn<CtpOrder, Number>  colAvgPrice;
	@FXML protected TableColumn<CtpOrder, Number>  colFrzMargin;
	@FXML protected TableColumn<CtpOrder, String> colInfo;
	@FXML protected TableColumn<CtpOrder, String> colUser;
	
	@FXML protected TextField searchText;
	
	@FXML private ComboBox<MxNode> cmbPriceTp;
	@FXML private Spinner<Double> spnPriceFlP;
	@FXML private Spinner<Double> spnPriceFlU;
	@FXML private Label labFloatU;
	@FXML private Button btnOrderCancel;
	@FXML private Button btnAllOrderCancel;
	@FXML private HBox boxCancelAndOrder;
	@FXML private ComboBox<String> cmbAccnt;
	
	@Inject protected CtpUnfinishedOrderModel model;
	@Inject private MxAlert alert;
	@Inject protected IRefDataMng refMng;
	@Inject private IUiRightService rightsModel;
	@Inject private UserPreOrderTips setTips;
	
	/**
	 * Separate from the header check box built in createTableView. Toggling this one sets the
	 * selected flag of every order in mxList through lstnCheckBox.
	 */
	protected CheckBox checkBox = new CheckBox();
	/**
	 * Holds the amount and percent spinners. initValues and changePriceUnit pass it the spinner
	 * that matches the current unit label.
	 */
	private MxGroup group = new MxGroup();
	
	/**
	 * The table shows this list. lstnModel rebuilds it from a copy of the model list, and
	 * lstnSearch refilters it straight from the model list.
	 */
	protected MxList<CtpOrder> mxList = new MxList<>();
	public static final String TIP = "请选择要进行操作的记录";
	public static final String CONFIRM_CANCEL = "确认撤掉指定委托？委托编号 ";
	public static final String CANCEL_SELECTED = "确认撤掉已勾选委托？";
	public static final String REPLACE_SELECTED = "是否撤单重下？";
	private static final String ALL = "全部";
	
	@Inject
	private FutureCancelFactory cf;
	
	@Inject
	private MObjFactory of;
	
	@Inject
	private DialogFactory df;
	
	/**
	 * Moves the table's selection model, not the selected flags. It clears the selection and then
	 * selects every row whose parent id matches parentID, so several rows can end up selected.
	 */
	protected MEventHandler handler = (event) -> {
		if(parentID.isEmpty()) return;
		tableCtpUnOrder.getSelectionModel().clearSelection();
		tableCtpUnOrder.getItems().forEach(item -> {
			if(item.getParentId().equals(parentID)) {
				tableCtpUnOrder.getSelectionModel().select(item);
			}
		});
	};
	
	@FXML
	public void initialize()
	{
		// setKey and createTableView must run before refresh and isPop, because those trigger
		// model updates that fill mxList. checkRights and isPop both read the grandparent node's
		// id.
		setKey();
		initValues();
		createTableView();
		bind();
		listener();
		refresh();
		checkRights();
		isPop();
		tableCtpUnOrder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		es.subscribe("future.cross.order.select.changed", handler);
		// The handler ignores its event argument, so calling it with null applies any parentID
		// that is already set when the part opens.
		handler.onEvent(null);
		
		// This is an event filter, so it runs before the click handlers registered in setKey. Only
		// when the grandparent id, with dashes turned into dots, is cms.tmx.future.part.unorder
		// does a click post the order's security id as "code".
		tableCtpUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) ->{
			CtpOrder order = tableCtpUnOrder.getSelectionModel().getSelectedItem();
			if(order == null) return;
			if(p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.future.part.unorder")) {
				MEvent e = new MEvent();
				e.put("code", order.getSecId());
				es.postEvent(MxTopic.INPUT_CTP_FUTURE_TRADE, e);
			}
		});
		initCmbAccnt();
	}
	/**
	 * These track the modifier keys from key events on the table. lastIndex is the Shift anchor
	 * row and stays -1 until a Shift press finds a selected row.
	 */
	private boolean ctrlPressed = false;
	private boolean shiftPressed = false;
	private int lastIndex = -1;
	
	private void setKey(){
		tableCtpUnOrder.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.CONTROL) {
				ctrlPressed = true;
			}
			if (event.getCode() == KeyCode.SHIFT) {
				shiftPressed = true;
				CtpOrder strategy = tableCtpUnOrder.getSelectionModel().getSelectedItem();
				if(strategy == null) return;
				// The anchor is the row selected when Shift goes down. Example: row 2 is selected,
				// Shift is pressed, then row 5 is clicked, and rows 2 through 5 get flagged.
				lastIndex = tableCtpUnOrder.getItems().indexOf(strategy);
			}
		});
		
		tableCtpUnOrder.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
			if (event.getCode() == KeyCode.CONTROL) {
				ctrlPressed = false;
			}
			if (event.getCode() == KeyCode.SHIFT) {
				shiftPressed = false;
			}
		});
		
		// Keeps the selected flags in step with clicks. With Ctrl held, only the clicked row's
		// flag flips; otherwise the clicked row becomes the only flagged row. With Shift held, the
		// range up to the anchor is flagged on top of that.
		tableCtpUnOrder.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			CtpOrder strategy = tableCtpUnOrder.getSelectionModel().getSelectedItem();
			if(strategy == null) return;
			boolean isSelect = strategy.isSelected();
			System.err.println(">>>>> "+ strategy.getSysOrderId()+ strategy.getOrderId());
			if (ctrlPressed) {
				strategy.setSelected(!isSelect);
			} else {
				tableCtpUnOrder.getItems().forEach(item -> {
						if (item.equals(strategy)) {
							item.setSelected(true);
						} else {
							item.setSelected(false);
						}
					});
			}
			if (shiftPressed) {
				if(lastIndex == -1) return;
				int index = tableCtpUnOrder.getItems().indexOf(strategy);
				// The loop runs from the lower index to the higher one. For example, anchor 5 and
				// clicked row 2 walk i = 2..5, and both ends are flagged.
				if(index > lastIndex) {
					for(int i = lastIndex;i <= index;++i) {
						tableCtpUnOrder.getItems().get(i).setSelected(true);
					}
				}else {
					for(int i = index;i <= lastIndex;++i) {
						tableCtpUnOrder.getItems().get(i).setSelected(true);
					}
				}
			}
		});
	}
	
	/**
	 * The first entry is ALL, followed by one "investId__accountName" entry per fund. The
	 * predicate keeps only the part before "__". Changing the selection reruns lstnSearch, which
	 * ignores its argument, so null is enough.
	 */
	private void initCmbAccnt() {
		ObservableList<String> listAccnt = FxUtils.newArrayList();
		listAccnt.add(ALL);
		model.getFundList().forEach(fund -> listAccnt.add(fund.getInvestId()+"__" + fund.getAccountName()));
		cmbAccnt.setItems(listAccnt);
		cmbAccnt.getSelectionModel().select(ALL);
		cmbAccnt.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>)(ob,old,now)->{
			lstnSearch.invalidated(null);
		});
	}
	
	/**
	 * Uses the listener fields, not new lambdas, so close can remove the very same instances.
	 */
	protected void listener() {
		searchText.textProperty().addListener(lstnSearch);
		model.changedProperty().addListener(lstnModel);
		checkBox.selectedProperty().addListener(lstnCheckBox);
	}
	
	/**
	 * Undoes the subscription made in initialize and the three listeners added in listener,
	 * matching them by identity.
	 */
	@PreDestroy
	protected void close() {
		es.unSubscribe("future.cross.order.select.changed", handler);
		searchText.textProperty().removeListener(lstnSearch);
		model.changedProperty().removeListener(lstnModel);
		checkBox.selectedProperty().removeListener(lstnCheckBox);
	}
	
	/**
	 * Upper-cases the grandparent id and maps it to a cancel key and a cancel-and-order key. Both
	 * strategy ids share one pair of keys.
	 */
	private void checkRights() {
		String cancel = "";
		String cancelAndOrder = "";
		String parentId = p.getParent().getParent().getId().toUpperCase();
		switch(parentId) {
		case "CMS-TMX-FUTURES-PART-STRATEGY-UNFINISHEDORDER":
		case "CMS-TMX-FUTURES-PART-ARBITRAGE-UNFINISHED-ORDER":
			cancel = "cms.tmx.futures.part.strategy.unfinishedorder_cancel";
			cancelAndOrder = "cms.tmx.futures.part.strategy.unfinishedorder_cancelandorder";
			break;
		case "CMS-TMX-FUTURE-PART-UNORDER":
			cancel = "cms.tmx.future.part.unorder_cancel";
			cancelAndOrder = "cms.tmx.future.part.unorder_update";
			break;
		default:break;
		}
		rightsModel.registerCheck(boxCancelAndOrder, cancelAndOrder);
		// The double-click shortcut is installed only when registerCheck returns true for the
		// cancel button.
		if(rightsModel.registerCheck(btnOrderCancel, cancel)){
			// A double-click flags the row and cancels that order on its own, still going through
			// the confirmation dialog when the model asks for one.
			TableUtils.doubleClicked(tableCtpUnOrder, (item) -> {
				item.setSelected(true);
				orderCancelOne(item);
				return true;
			});
		}
	}

	protected void isPop(){
		String parentId = p.getParent().getParent().getId().toUpperCase();
		switch(parentId) {
		case "CMS-TMX-FUTURES-PART-STRATEGY-UNFINISHEDORDER":
			// Both matched ids pass the same pair to setType, and other ids skip the call. doSet
			// runs in every case.
			model.setType("5", "200005002");
			break;
		case "CMS-TMX-FUTURE-PART-UNORDER":
			model.setType("5", "200005002");
			break;
		default:break;
		}
		
		model.doSet();
	}
	
	/**
	 * Copies the model list while holding that list's monitor, then does the filtering, sorting
	 * and refresh from the copy on the FX thread, so the lock is not held during UI work.
	 */
	private InvalidationListener lstnModel = (ob) -> {
		List<CtpOrder> newList = new ArrayList<>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		
		Platform.runLater(() -> {
			mxList.update(newList, getPredicate());
			// This compares the ordTime strings in descending order, so the newest comes first
			// when the times sort as text; for example, "09:31:05" comes before "09:30:59".
			// table.sort() then reapplies any column sort the user chose.
			Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			tableCtpUnOrder.sort();
			tableCtpUnOrder.refresh();
			layout();
		});
	};
	
	/**
	 * Refilters straight from the model list on the FX thread, under that list's own lock, without
	 * the copy the model listener makes.
	 */
	protected InvalidationListener lstnSearch = (ob) -> {
		Platform.runLater(() -> {
			synchronized (model.getList()) {
				mxList.filter(model.getList(), getPredicate());
			}
			// Same newest-first order as in lstnModel, followed by the table's own column sort.
			Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			tableCtpUnOrder.sort();
			tableCtpUnOrder.refresh();
		});
	};
	
	/**
	 * Touches only the orders currently in mxList, so rows hidden by the filter keep their flags.
	 */
	protected ChangeListener<Boolean> lstnCheckBox = (ob, old, now) -> {
		synchronized (mxList.getList()) {
			System.out.println("ctpUnfinishedOrder" + "   |  " + Thread.currentThread().getName());
			mxList.getList().forEach((e) -> e.setSelected(now));
		}
	};
	
	/**
	 * Applies the account filter first and then the text filter; an order must pass both.
	 */
	private Predicate<CtpOrder> pd = (en) -> {
		String type = en.getExecType();
		if(!type.equals("做市单")){
			type = "非做市单";
		}
		String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
		if(accntNow != null) {
			String[] split = accntNow.split("__");
			// With an account chosen, the order's external account id must contain the text before
			// "__". Example: "8001__Alpha" gives "8001", so an id "F8001" passes.
			if(!ALL.equals(accntNow) && !en.getExtAccntId().contains(split[0])) return false;
		}
		
		// Security id, symbol, user id and user name are all compared in upper case. Empty text
		// matches every row.
		String text = searchText.getText().toUpperCase().trim();
		if (en.getInstrument().getSecId().toUpperCase().contains(text)
				|| en.getInstrument().getSymbol().toUpperCase().contains(text)
				|| en.getUserId().toUpperCase().contains(text) 
				|| en.getUserName().toUpperCase().contains(text)
				)
			return true;
		else
			return false;
	};
	
	/**
	 * lstnModel and lstnSearch both call this on every refilter, so an override changes what both
	 * of them show.
	 */
	protected Predicate<CtpOrder> getPredicate() {
		return pd;
	}

	protected void initValues() {
		// The unit label starts with the value of the price_adjust_unit node, and clicking the
		// label switches the unit.
		MxNode node = MxNodeFactory.create("price_adjust_unit", "1");
		this.labFloatU.textProperty().setValue(node.getValue());
		this.labFloatU.setOnMouseClicked((event) -> {
			changePriceUnit();
		});
		// The percent spinner, spnPriceFlP, is the one shown first, which matches the editor that
		// bind ties to the model.
		this.group.add(this.spnPriceFlU,this.spnPriceFlP).setVisible(this.spnPriceFlP );
		
		// Both editors start at zero, with three decimals for the amount spinner and two for the
		// percent spinner.
		this.spnPriceFlU.getEditor().setText("0.000");
		this.spnPriceFlP.getEditor().setText("0.00");
		SpinnerUtils.arrowsStyle(this.spnPriceFlP);
		SpinnerUtils.arrowsStyle(this.spnPriceFlU);
		new DoubleSpinnerCtrl(false, 3, 3, 1000d).ctrl(this.spnPriceFlU);
		new DoubleSpinnerCtrl(false, 2, 2, 100d).ctrl(this.spnPriceFlP);
	}

	/**
	 * 分析出国债代码
	 */
	public List<String> getNationalDebtCode(Collection<RefItem> items)
	{
		List<String> list = new ArrayList<>();
		for(RefItem item : items)
		{
			// Only CtpRefItem entries are checked against the product ids; any other RefItem is
			// skipped, and an empty collection gives an empty list.
			if(item instanceof CtpRefItem)
			{
				CtpRefItem it = CtpRefItem.class.cast(item);
				if(StringUtils.belongto(it.getProductId(), new String[]{"TS", "TF", "T"}))
				{
					list.add(it.getCode());
				}
			}
		}
		
		// 排序
		list.sort((o1, o2)->{
			// Plain lexicographic order, so "T2403" sorts before "TF2403" because '2' comes before
			// 'F'.
			return o1.compareTo(o2);
		});
		return list;
	}
	
	private void bind() {
		// The price-type choices come from the model, and the combo's value is bound both ways to
		// the model's price type.
		this.cmbPriceTp.setItems(this.model.getPriceType().getNodes());
		
		// Only the percent editor is bound at first. The label's binding to floatUnit means that
		// toggling the unit also changes the unit that cancelAndOrder reads from the model.
		this.model.priceFloatProperty().bindBidirectional(this.spnPriceFlP.getEditor().textProperty());
		this.model.floatUnitProperty().bindBidirectional(this.labFloatU.textProperty());
		this.cmbPriceTp.valueProperty().bindBidirectional(this.model.priceTypeProperty());
	}
	
	/**
	 * Any label text other than "%" leads to the "%" branch. Each branch hands MxBindings the
	 * editor being left first and then the editor now shown.
	 */
	private void changePriceUnit() {
		if("%".equals(this.labFloatU.getText())) {
			this.labFloatU.setText("元");
			this.group.setVisible(this.spnPriceFlU);
			MxBindings.bindBidirectional(this.model.priceFloatProperty(), 
					this.spnPriceFlP.getEditor().textProperty(),
					this.spnPriceFlU.getEditor().textProperty());
		}else {
			this.labFloatU.setText("%");
			this.group.setVisible(this.spnPriceFlP);
			MxBindings.bindBidirectional(this.model.priceFloatProperty(), 
					this.spnPriceFlU.getEditor().textProperty(),
					this.spnPriceFlP.getEditor().textProperty());
		}
	}
	
	private void createTableView() {
		// This local check box, not the checkBox field, becomes the column header. It flips the
		// flag of every row in the table's items.
		CheckBox checkBox = new CheckBox();
		selected.setGraphic(checkBox);
		checkBox.selectedProperty().addListener((o, ol, ne) -> {
			this.tableCtpUnOrder.getItems().forEach(item -> {
				item.setSelected(ne);
			});
		});
		TableUtils.isCheckBox(selected);
		selected.setCellValueFactory(data -> data.getValue().selectedProperty());
		selected.setGraphic(checkBox);
		selected.setSortable(false);
		
		colContId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colContName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		// Most value columns wrap a plain getter in a new property, so a cell changes only when
		// the table is refreshed, as both list listeners do.
		colSecSide.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
		colSecSide.setCellFactory(cell -> {
			return new SideCell<CtpOrder>();
		});
		colOC.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOcFlag()));
		colSH.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getShFlag()));
		colFrzMargin.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
		colFrzMargin.setCellFactory(column -> new DoubleTableCell());
		colFrzMargin.setEditable(false);
		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
		colPrice.setCellFactory(column -> new PriceCell());
		colPrice.setEditable(false);
		colOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
		colDoneVol.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
		
		colPercent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
		colPercent.setCellFactory(column -> new DoubleTableCell());
	
		colAvgPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
		colAvgPrice.setCellFactory(column -> new PriceCell());
		colAvgPrice.setEditable(false);
		
		colOrdDateTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
		
		colOrdStatus.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOrdStatus()));
		
		colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		colOrderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
		
		colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
		// The error info cell receives this part as its argument.
		colInfo.setCellFactory(column -> new CtpUnfinishedOrderPartErrInfoCell(this));
		
		colUser.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserId()));
		// The table shows mxList's list directly, so every update or filter on mxList changes the
		// rows.
		this.tableCtpUnOrder.setItems(mxList.getList());	
		this.tableCtpUnOrder.setPlaceholder(new Label());
		
		TableUtils.orgnizeClmWidth(this.tableCtpUnOrder);
	}
	
	private class PriceCell extends DoubleTableCell<CtpOrder>{
		
		/**
		 * Starts at 3, and a cell keeps the last scale it found when refMng has no item for the
		 * current row.
		 */
		int scale = 3;
	
		@Override
		public void updateItem(Number item , boolean empty)
		{
			super.updateItem(item, empty);
			if(!empty)
			{
				// Rows with no order leave the text as the superclass set it.
				if(getTableRow() == null || getTableRow().getItem() == null) return;
				
				CtpOrder order = CtpOrder.class.cast(getTableRow().getItem());
				// The decimal places shown come from the reference data, looked up by the
				// instrument's raw market and security id.
				RefItem refItem = refMng.getItem(order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				
				if(refItem != null)
				{
					scale = refItem.getScale();
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
				
			}
		}
	}
	
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCtpUnOrder,1,0);
	}
	
	@FXML
	public void exportExcel()
	{
		// Failures never propagate: they are logged and shown as an error alert with the
		// exception's message.
		try
		{
			ExcelUtils.writeExcel(tableCtpUnOrder, "未完成委托查询");
		}
		catch(Exception e)
		{
			logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	@FXML
	private void refresh(){
		// Also called once from initialize, so the table fills when the part opens.
		this.model.query();
	}
	
	@FXML
	private void orderCancel() {
		// A live filtered view of the flagged orders among the rows currently shown.
		ObservableList<CtpOrder> list = mxList.getList().filtered(p -> p.isSelected());
		// With nothing flagged, alert.check receives a false condition with TIP, and the method
		// returns whenever check reports false.
		if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) {
			return;
		}
		if (model.isPopBeforeCancel()) {
			// createDialog returns true when the user closes the dialog without OK, and that
			// aborts the cancel.
			boolean createDialog = createDialog(list);
			if(createDialog) return;
		}
		if (list.size() < 1) {
			alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = model.cancel(list);
		// The summary reports the success and failure counts carried back in the model's result
		// event. It is gated on the negated cancel-tips setting.
		alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}
	
	@FXML
	private void allOrderCancel() {
		// Uses every row currently shown after filtering, whatever their flags are.
		ObservableList<CtpOrder> list = mxList.getList();
		if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) {
			return;
		}
		if(model.isPopBeforeCancel()) {
			boolean createDialog = createDialog(list);
			if(createDialog) return;
		}
		if(list.size()<1) {
			alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = model.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}
	
	private void orderCancelOne(CtpOrder order) {
		// Wraps the single order in a list so it can share createDialog and model.cancel with the
		// bulk actions.
		ObservableList<CtpOrder> list = FxUtils.newList();
		list.add(order);
		if(list.size()<1) return;
		if(model.isPopBeforeCancel()) {
			boolean createDialog = createDialog(list);
			if(createDialog) return;
		}
		MEvent event = model.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}
	
	@FXML
	private void cancelAndOrder() {
		// Works on the flagged orders and builds one FutureCancelEntrust per order for the
		// confirmation dialog, with the remaining quantity and a new price.
		ObservableList<CtpOrder> list = mxList.getList().filtered(p -> p.isSelected());
		if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) {
			return;
		}
		
		FutureReplaceConfirmDialog obj = of.create(FutureReplaceConfirmDialog.class);
		List<FutureCancelEntrust> enList = new LinkedList<>();
		Map<FutureCancelEntrust, CtpOrder> enOrMap = new HashMap<>();
		List<String> referenceIds = new ArrayList<>();
		
		// Runs before any getNewPrice call in the loop below.
		model.queryMarketItem(list);
		for (CtpOrder or : list) {
			// Each entry is keyed by the order's external account and external security account.
			FutureCancelEntrust en = cf.createSingle(or.getExtAccntId(), or.getExtSecAccntId());
			
			en.setSec(or.getInstrument().getSecId());
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			
			// 带入委托类型
			en.setOrderType(or.getOrdType());
			en.setOrderId(or.getOrderId());
			// 重下的数量为剩余委托数量（委托总数量-成交数量）
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			en.setSide(or.getSide());
			
			// The new price is derived from the order together with the model's current float unit
			// and float value, both of which the spinners and label feed.
			en.setPrice(model.getNewPrice(or, null, model.getFloatUnit(), model.getPriceFloat()));
			
			// 带入指令
			if (StringUtils.isEmpty(or.getReference())) {
				
			} else {
				en.setReference(or.getReference());
				referenceIds.add(or.getReference());
			}
			
			// Stored on the order so that the comparison below can read it back.
			or.setNewPrice(en.getPrice());
			en.setAmt(model.getAmt(or, or.getOcFlag().getRaw(), en.getPrice(), en.getQuantity()));
			
			// A market order type 50 with no reference, whose new price has exactly the same bits
			// as the old one, is marked as not replaceable. doubleToLongBits counts 0.0 and -0.0
			// as different and NaN as equal to itself.
			if(StringUtils.isEmpty(or.getReference()) && 50 == or.getOrdType() && Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice())) {
				// An empty order id gives a null tip rather than a tip with a blank id.
				en.setTip("".equals(or.getOrderId()) ? null :"与原委托价格相同，无需撤单重下。委托编号：" + or.getOrderId());
				or.setCanCancelReplace(false);
				en.setIsModified(true);
			}else {
				or.setCanCancelReplace(true);
				en.setTip("".equals(or.getOrderId()) ? null :"委托编号：" + or.getOrderId());
			}
			
			enList.add(en);
			enOrMap.put(en, or);
		}
		
		// The instruction check runs only when at least one order carries a reference. An
		// MException aborts with an alert and a log entry before any dialog opens.
		if (referenceIds.size() > 0) {
			try {
				model.checkInstructionPrice(enOrMap, referenceIds);
			} catch (MException e) {
				alert.alert(Alert.AlertType.ERROR, "获取指令信息失败");
				logger.error("get instruction failed : " + e.getMessage());
				return;
			}
		}
		obj.setList(enList);
		obj.setDialogType("撤单重下");
		MxDialog dialog = df.create(obj, "撤单重下确认");;
		// Any result other than OK ends the action with no order sent.
		if (dialog.launch() != ButtonType.OK) {
			return;
		}
		if (list.size() < 1) {
			alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单重下！");
			return;
		}
		// Only orders still marked as replaceable go to the model. For example, three flagged
		// orders with one price unchanged send two.
		List<CtpOrder> filteredList = list.filtered(or -> or.isCanCancelReplace());
		if(filteredList.size()<1) {
			alert.alert(Alert.AlertType.WARNING, "订单不符合撤单重下条件。");
			return;
		}
		MEvent event = model.cancelAndOrder(filteredList);
		alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, "撤单重下提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
		
		
	}
	
	/**
	 * Builds the cancel confirmation and returns true to mean "abort", that is, when the dialog
	 * did not end with OK, and false to go ahead.
	 */
	private boolean createDialog(List<CtpOrder> list) {
		FutureCancelConfirmDialog obj =  of.create(FutureCancelConfirmDialog.class);
		List<FutureCancelEntrust> enList = new LinkedList<>();
		for (CtpOrder or : list) {
			FutureCancelEntrust en = cf.createSingle(or.getExtAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecId());
			en.setOrderId(or.getOrderId());
			if (StringUtils.isEmpty(or.getReference())) {
				
			} else {
				en.setReference(or.getReference());
			}
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			en.setOrderType(or.getOrdType());
			en.setSide(or.getSide());
			// The quantity is what remains open; for example, 10 ordered with 3 filled shows 7.
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			// Unlike cancelAndOrder, the dialog shows the order's original price.
			en.setPrice(or.getPrice());
			en.setAmt(model.getAmt(or, or.getOcFlag().getRaw(), en.getPrice(), en.getQuantity()));
			en.setTip("".equals(or.getOrderId()) ? null :"委托编号：" + or.getOrderId());
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("撤单");
		MxDialog dialog = df.create(obj, "撤单确认");;
		if (dialog.launch() != ButtonType.OK) {
			return true;
		}
		return false;
	}
}
