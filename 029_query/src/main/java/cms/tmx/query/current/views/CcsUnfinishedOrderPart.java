/*
 * Shows an injected model's unfinished orders in a table, with a text search, an account,
 * security-account or market filter, and actions to cancel the selected rows, all visible rows or
 * a double-clicked row, or to cancel and re-place the selected rows at a recomputed price.
 * initialize wires the controls in a fixed order, and the id reached through p's parent's parent
 * decides both the rights keys and the model's type. When the model's change flag fires, the model
 * list is copied under its lock and handed to the FX thread, where mxList is refiltered through
 * predicate pd and sorted newest first. The filter state (filterType, accIds, secIds and the
 * checked markets) is written by the check-combo listeners and read by premise, which pd calls for
 * every row. Each cancel path may show a confirmation dialog before calling the model, and the
 * success and failure counts come back in the returned event.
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
import cms.tmx.entity.data.RefItem;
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
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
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
import javafx.scene.control.TableColumn.SortType;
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
 * Subclasses reuse this part through its protected members and the public extend hook, and
 * getFXMLLocation lets them load this class's FXML.
 */
public class CcsUnfinishedOrderPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(CcsUnfinishedOrderPart.class);

	/**
	 * Its items are mxList's list, so every refilter or re-sort of mxList changes the visible rows
	 * directly.
	 */
	@FXML
	protected TableView<CcsOrder> tableUnOrder;

	/**
	 * Bound to each order's own selectedProperty, with the shared header checkBox as its graphic
	 * for selecting every visible row at once.
	 */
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
	private TableColumn<CcsOrder, String> colCounterName;
	@FXML
	private TableColumn<CcsOrder, String> colSecAcc;
	@FXML
	private TableColumn<CcsOrder, Number> colPrice;
	@FXML
	private TableColumn<CcsOrder, Number> colOrderQty;
	@FXML
	private TableColumn<CcsOrder, Number> colOrderAmt;
	@FXML
	private TableColumn<CcsOrder, Number> colFrozenAmt;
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
	protected Label lbQuerying;

	@FXML
	protected HBox boxCancelAndOrder;
	@FXML
	protected Button btnOrderCancel;
	@FXML
	protected Button btnAllOrderCancel;

	@FXML
	protected ComboBox<MxNode> cmbFilter;
	@FXML
	protected CheckComboBox<String> ccmbAccnt;
	@FXML
	protected Label lbAccnt;
	@FXML
	protected CheckComboBox<MxNode> ccmbMarket;
	@FXML
	protected Label lbMarket;
	@FXML
	protected CheckComboBox<String> ccmbSecAcc;
	@FXML
	protected Label lbSecAcc;

	/**
	 * An empty string disables filtering in premise; "1", "2" and "3" restrict by fund account,
	 * security account and market. The cmbFilter listener sets it from the chosen node's raw
	 * value.
	 */
	protected String filterType = "";// 根据类型过滤
	/**
	 * These three flags guard against re-entry. Each filter listener clears its flag while it
	 * changes checks itself, so the nested change events it causes are ignored. They start false,
	 * which also mutes the listeners during initial setup until initCheckComboBox sets them true.
	 */
	protected boolean accFalg = false;
	protected boolean secAccFalg = false;
	protected boolean marketFalg = false;
	/**
	 * Holds the checked security-account strings, including "全部" when everything is checked, and
	 * premise treats that entry as no restriction.
	 */
	protected Set<String> secIds = new HashSet<String>();// 证券账号
	/**
	 * Holds the investor-id part of each checked "id__name" entry. The "全部" entry has no
	 * separator, so it is stored unchanged, and premise treats it as no restriction.
	 */
	protected Set<String> accIds = new HashSet<String>();// 资金账号

	@Inject
	private IFundAccountService fundService;

	@Inject
	protected CcsUnfinishedOrderModel model;

	@Inject
	private IRefDataMng refMng;

	@Inject
	protected MxAlert alert;

	@Inject
	protected MObjFactory of;

	@Inject
	protected IUiRightService rightsModel;

	public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";
	public static final String PRICE_ADJUST_UNIT_PERCENT = "1";
	public static final String TIP="请选择要进行操作的记录";
	/**
	 * Holds the rows the table shows; update and filter both run the model's orders through pd
	 * into it.
	 */
	protected MxList<CcsOrder> mxList = new MxList<>();
	/**
	 * Holds the unit spinner and the percent spinner, and only one of the two is visible at a
	 * time.
	 */
	private MxGroup group = new MxGroup();

	@Inject
	private UserPreOrderTips setTips;

	protected CheckBox checkBox = new CheckBox();

	/**
	 * A row must first pass premise. It then matches when the trimmed search text is a substring
	 * of the sec id, symbol, order id, user id or user name, checked in that order, and finally
	 * when extend accepts it. An empty search text is contained in every string, so every row that
	 * passes premise is shown. For example, text "600" matches sec id "600519".
	 */
	protected Predicate<CcsOrder> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en)) {
			return false;
		}
		if (en.getInstrument().getSecId().contains(text)) {
			return true;
		} else if (en.getInstrument().getSymbol().contains(text)) {
			return true;
		} else if (en.getOrderId().contains(text)) {
			return true;
		} else if (en.getUserId().contains(text)) {
			return true;
		} else if (en.getUserName().contains(text)) {
			return true;
		} else if (extend(en)) {
			return true;
		}
		return false;
	};

	/**
	 * Updates are dropped while the part is hidden, and onVisit replays this listener to catch up.
	 * The model list is copied while holding its lock, so the FX-thread work below runs on a
	 * snapshot instead of the list the model keeps changing.
	 */
	protected InvalidationListener lstnModel = ob -> {
		if (!isVisible()) {
			return;
		}

		final List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<CcsOrder>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}

		Platform.runLater(() -> {
			mxList.update(newList, pd);
			// Compares o2 with o1 on the order-time strings, which puts the lexicographically
			// largest time first. tableUnOrder.sort then reapplies the table's own sort order,
			// which starts as order time descending unless the user changes it.
			Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			tableUnOrder.sort();
			tableUnOrder.refresh();
		});
	};

	/**
	 * Refilters the model's current list through pd. The filter listeners also call it directly
	 * whenever filterType or a checked set changes.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		mxList.filter(model.getList(), pd);
	};

	/**
	 * The header check box sets or clears selection on every row in mxList, which means only rows
	 * that pass the current filter. Rows hidden by the filter keep their state.
	 */
	protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
		synchronized (mxList.getList()) {
			mxList.getList().forEach(e -> {
				e.setSelected(now);
			});
		}
	};

	@Inject
	protected CcsCancelFactory ccf;

	@Inject
	protected DialogFactory df;

	@Inject
	private LoadPartModel load;

	/**
	 * The order of steps matters. The spinner texts are set before bind, so the bidirectional
	 * bindings start from "0.00" and the unit label. Listeners are attached before refresh, so the
	 * query's result reaches lstnModel. isPop sets the model type before refresh queries. The
	 * filter combos are built last. The mouse filter runs before the click handler added in
	 * createTableView.
	 */
	@FXML
	public void initialize() {
		initValues();
		createTableView();
		bind();
		listener();
		checkRights();
		isPop();
		refresh();
		initCheckComboBox();
		// Only when the grandparent id, with dashes turned into dots, is the bond unfinished-order
		// id does a click on a row post INPUT_BOND_TRADE with that row's sec code and market.
		tableUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			CcsOrder order = tableUnOrder.getSelectionModel().getSelectedItem();
			if (order == null) {
				return;
			}
			// 根据条件委托查询跳转债券单票下单委托撤单界面
			if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.unfinishedorder")) {
				MEvent e = new MEvent();
				e.put(MxDict.SEC_CODE, order.getSecId());
				e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
				es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
			}
		});
	}

	/**
	 * close removes the first three of these listeners again; the querying listener added by
	 * lbqueryListener stays attached.
	 */
	protected void listener() {
		searchText.textProperty().addListener(lstnSearch);
		model.changedProperty().addListener(lstnModel);
		checkBox.selectedProperty().addListener(lstnCheckBox);
		lbqueryListener();
	}

	/**
	 * The visibility change is wrapped in Platform.runLater, so lbQuerying is only touched on the
	 * FX thread whatever thread sets the querying flag.
	 */
	protected void lbqueryListener() {
		model.queryingProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> {
			Platform.runLater(() -> {
				if (newV) {
					lbQuerying.setVisible(true);
				} else {
					lbQuerying.setVisible(false);
				}
			});
		});
	}

	/**
	 * Detaches this part's listeners from the model, the search field and the header check box, so
	 * later model changes no longer reach this part.
	 */
	@PreDestroy
	protected void close() {
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		checkBox.selectedProperty().removeListener(lstnCheckBox);
	}

	/**
	 * Maps the upper-cased grandparent id to an update key and a cancel key. Ids that match no
	 * case leave both keys empty, and the condition and fund-query parts get only a cancel key.
	 * Double-click cancelling is enabled only when the cancel button exists and registerCheck
	 * returns true for it.
	 */
	private void checkRights() {
		String parentId = p.getParent().getParent().getId().toUpperCase();

		String unOrderUpdate = "";
		String unCancel = "";
		switch (parentId) {
		case "CMS-TMX-BOND-PART-UNFINISHEDORDER":
			unOrderUpdate = "cms.tmx.bond.part.unfinishedorder_update";
			unCancel = "cms.tmx.bond.part.unfinishedorder_cancel";
			break;
		case "CMS-TMX-STOCK-PART-UNFINISHEDORDER":
			unOrderUpdate = "cms.tmx.stock.part.unfinishedorder_update";
			unCancel = "cms.tmx.stock.part.unfinishedorder_cancel";
			break;
		case "CMS-TMX-FUND-PART-UNFINISHEDORDER":
			unOrderUpdate = "cms.tmx.fund.part.unfinishedorder_update";
			unCancel = "cms.tmx.fund.part.unfinishedorder_cancel";
			break;
		case "CMS-TMX-BOND-PART-REPO-UNFINISHEDORDER":
			unOrderUpdate = "cms.tmx.bond.part.repo.unfinishedorder_update";
			unCancel = "cms.tmx.bond.part.repo.unfinishedorder_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-UNFINISHED-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.portfolio.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.portfolio.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-UNFINISHED-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.regular.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.regular.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-REPO-UNFINISHED-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.portfolio.repo.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.portfolio.repo.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-BASKET-UNFINISHED-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.basket.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.basket.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-UNFINISHED-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.portfolio.basket.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.portfolio.basket.unfinished.query_cancel";
			break;
		case "CMS-TMX-CONDITION-PART-UNFINISHED":
			unCancel = "cms.tmx.condition.part.unfinished_cancel";
			break;
		case "CMS-TMX-FUND-PART-QUERY-UNFINISHED":
			unCancel = "cms.tmx.fund.part.query.unfinished_cancel";
			break;
		case "CMS-TMX-STOCK-PART-RATIONED-UNFINISHED":
			unOrderUpdate = "cms_tmx_stock_part_rationed_unfinished_update";
			unCancel = "cms_tmx_stock_part_rationed_unfinished_cancel";
			break;
		}
		// The cancel-and-replace box is optional in the FXML, so it is only checked against the
		// update key when it is present.
		if (boxCancelAndOrder != null)
			rightsModel.registerCheck(boxCancelAndOrder, unOrderUpdate);
		if (btnOrderCancel != null && rightsModel.registerCheck(btnOrderCancel, unCancel)) {
			// A double-click marks the row as selected and cancels that row alone through
			// orderCancelOne.
			TableUtils.doubleClicked(tableUnOrder, (item) -> {
				item.setSelected(true);
				orderCancelOne(item);
				return true;
			});
		}
	}

	/**
	 * JavaFX's bindBidirectional first copies the second property's value into the first, so the
	 * model's price float takes the percent spinner's text and the float unit takes the label's
	 * text. The combo, by contrast, takes the model's price type.
	 */
	protected void bind() {
		cmbPriceTp.setItems(model.getPriceType().getNodes());
		model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
		model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
		cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
	}

	/**
	 * An empty filterType, or a value not listed below, accepts every order. For example, with
	 * filterType "1" and accIds {"A1"}, an order whose investor id is "A2" is rejected, and adding
	 * "全部" to accIds would accept it. For markets, a checked "XALL" node accepts all orders;
	 * otherwise the order's raw market code must equal the raw code of a checked node.
	 */
	protected boolean premise(CcsOrder or) {
		if ("".equals(this.filterType)) {
			return true;
		}
		switch (this.filterType) {
		case "1":
			if (!accIds.contains("全部") && !accIds.contains(or.getInvestorId())) {
				return false;
			}
			return true;
		case "2":
			if (!secIds.contains("全部") && !secIds.contains(or.getInverstorSecId())) {
				return false;
			}
			return true;
		case "3":
			// The market choice is read live from the combo's check model, unlike the account and
			// security-account choices, which are cached in sets.
			List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
			for (MxNode mxNode : listMarket) {
				if ("XALL".equals(mxNode.getRaw())) {
					return true;
				}
			}
			for (MxNode mktNode : listMarket) {
				if (mktNode.getRaw().equals(or.getInstrument().getMarket().getRaw())) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Replays the model listener with a null observable, so changes that were skipped while the
	 * part was hidden are applied now.
	 */
	public void onVisit() {
		lstnModel.invalidated(null);
	}

	/**
	 * The label text comes from the node created from the unit key and value, and clicking the
	 * label toggles the unit. The percent spinner starts visible. The default texts are written
	 * before bind runs.
	 */
	protected void initValues() {
		MxNode node = MxNodeFactory.create(PRICE_ADJUST_UNIT, PRICE_ADJUST_UNIT_PERCENT);
		labFloatU.textProperty().setValue(node.getValue());
		labFloatU.setOnMouseClicked(event -> changePriceUnit());
		labFloatU.getStyleClass().add("lbPercentYuan");

		group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);
		spnPriceFlU.getEditor().setText("0.000");
		spnPriceFlP.getEditor().setText("0.00");

		SpinnerUtils.arrowsStyle(spnPriceFlP);
		SpinnerUtils.arrowsStyle(spnPriceFlU);

		new DoubleSpinnerCtrl(false, 3, 3, 1000.0d).ctrl(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 2, 2, 100.0d).ctrl(spnPriceFlP);
	}

	/**
	 * The label switches between "%" and "元". Any text other than "%", including the initial node
	 * text if it differs, switches to percent. Each branch shows the matching spinner and passes
	 * MxBindings the editor that was bound before and the one now shown, together with the model's
	 * price float.
	 */
	protected void changePriceUnit() {
		if ("%".equals(labFloatU.getText())) {
			labFloatU.setText("元");
			group.setVisible(spnPriceFlU);
			MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlP.getEditor().textProperty(),
					spnPriceFlU.getEditor().textProperty());
		} else {
			labFloatU.setText("%");
			group.setVisible(spnPriceFlP);
			MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlU.getEditor().textProperty(),
					spnPriceFlP.getEditor().textProperty());
		}
	}

	/**
	 * A single click sends TRADE_PANEL_SET_ZY_CODE with the row's sec code, sec type and raw
	 * market. Clicks that land on no selected row send nothing.
	 */
	protected void createTableView() {
		tableUnOrder.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 1) {
				CcsOrder ord = tableUnOrder.getSelectionModel().getSelectedItem();
				if (ord != null) {
					String code = ord.getSecId();
					MEvent eCall = new MEvent();
					eCall.put(MxDict.SEC_CODE, code);
					eCall.put(MxDict.SEC_TYPE, ord.getInstrument().getSecType());
					eCall.put(MxDict.T_MARKET, ord.getInstrument().getMarket().getRaw());
					es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
				}
			}
		});

		selected.setGraphic(checkBox);// checkbox加到tablecolumn的图形接口
		selected.setCellValueFactory(data -> {
			return data.getValue().selectedProperty();
		});
		selected.setCellFactory(column -> new MxCheckBoxTableCell());
		selected.setSortable(false);
		// Editing is switched on for the whole table so that the check-box cells in the selection
		// column can change the selection.
		selected.getTableView().setEditable(true);
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		// The counter-name column may be absent from the loaded FXML, so its value factory is only
		// set when the column is present.
		if (colCounterName != null)
			colCounterName.setCellValueFactory(
					data -> new SimpleStringProperty(data.getValue().getCounterName()));// counter name 信息
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colSecSide.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
		colSecSide.setCellFactory(column -> new SideCell());
		// The price, order amount and frozen amount columns use PriceCell, so their decimals
		// follow each security's reference scale.
		colPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
		colPrice.setCellFactory(column -> new PriceCell());

		colOrderQty.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getOrderQty()));
		colOrderQty.setCellFactory(column -> new NumberTableCell<CcsOrder>());
		colOrderAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmt()));
		colOrderAmt.setCellFactory(column -> new PriceCell());

		colFrozenAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
		colFrozenAmt.setCellFactory(column -> new PriceCell());

		colDoneVol.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getCumQty()));
		colDoneVol.setCellFactory(column -> new NumberTableCell<CcsOrder>());
		colPercent.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getDonePercent()));
		colPercent.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		colAvgPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
		colAvgPrice.setCellFactory(column -> new AvgPriceCell());
		colType.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTypeDesc()));
		colBaseId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getBaseId()));
		colOrdTime.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrdTime()));
		colOrdStatus.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getOrdStatus()));
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colUnit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
		colOrderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getOrderId()));
		colAccId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInvestorId()));
		colSecAcc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getInverstorSecId()));
		colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
		colInfo.setCellFactory(data -> {
			return new CcsUnfinishedOrderPartErrInfoCell(this);
		});
		colUser.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserId()));
		colReference.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReference()));
		tableUnOrder.setItems(mxList.getList());
		tableUnOrder.setPlaceholder(new Label());

		TableUtils.orgnizeClmWidth(tableUnOrder);
		// This sets the initial sort to order time, newest first; the tableUnOrder.sort call in
		// lstnModel reapplies whatever sort order is current.
		colOrdTime.setSortType(SortType.DESCENDING);
		tableUnOrder.getSortOrder().add(colOrdTime);
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableUnOrder, 1, 0);
	}

	/**
	 * A failed export is logged, and its message is shown in an error alert instead of being
	 * thrown on.
	 */
	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableUnOrder, "未完成委托查询", 1, tableUnOrder.getColumns().size() - 1);
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * Only starts the model's query; the rows arrive later through the change flag and lstnModel.
	 */
	@FXML
	protected void refresh() {
		model.query();
	}

	/**
	 * Only rows that are both visible and selected are cancelled; the filtered list stays a live
	 * view over mxList.
	 */
	@FXML
	protected void orderCancel() {
		ObservableList<CcsOrder> list = mxList.getList().filtered(p -> {
			return p.isSelected();
		});
		ordersCancel(list, "撤单确认", false,TIP);
	}

	/**
	 * Takes every row that passes the current filter, not the model's full list, and ignores the
	 * check boxes.
	 */
	@FXML
	protected void allOrderCancel() {
		ObservableList<CcsOrder> list = mxList.getList();
		allOrdersCancel(list, "撤单确认", false);
	}

	/**
	 * An empty list raises the error tip at once. With the model's pop-before-cancel setting, the
	 * dialog can abort the cancel. The list is mxList's live list, so model updates may empty it
	 * while the dialog is open, hence the second size check. model.cancel returns an event whose
	 * success and failure counts form the summary, and the user's cancel-order tip setting decides
	 * whether the summary is shown.
	 */
	protected void allOrdersCancel(List<CcsOrder> list, final String dialogName, final boolean isDiskless) {
		if (!alert.check(!list.isEmpty(), AlertType.ERROR, TIP)) {
			return;
		}

		if (model.isPopBeforeCancel()) {
			if (createDialog(list, dialogName, isDiskless))
				return;
		}
		if (list.size() < 1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = model.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * Follows the same steps as allOrdersCancel, but the caller supplies the message for an empty
	 * list.
	 */
	protected void ordersCancel(List<CcsOrder> list, final String dialogName, final boolean isDiskless, final String tip) {

		if (!alert.check(!list.isEmpty(), AlertType.ERROR, tip)) {
			return;
		}

		if (model.isPopBeforeCancel()) {
			if (createDialog(list, dialogName, isDiskless))
				return;
		}
		if (list.size() < 1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		MEvent event = model.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * Returns true when the user closes the dialog with anything but OK, and callers then abort.
	 * Each entry's quantity is the unfilled remainder and its amount is quantity times price,
	 * multiplied by 10 for XSHG bonds. For example, order quantity 100, filled 30 and price 101.5
	 * on XSHG BOND give quantity 70 and amount 70 × 101.5 × 10 = 71050. An empty order id gives a
	 * null tip.
	 */
	private boolean createDialog(List<CcsOrder> list, final String dialogName, final boolean isDiskless) {
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		for (CcsOrder or : list) {
			CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecId());
			en.setOrderId(or.getOrderId());
			if (!StringUtils.isEmpty(or.getReference())) {
				en.setReference(or.getReference());
			}
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			en.setOrderType(or.getOrdType());
			en.setSide(or.getSide());
			en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			en.setPrice(or.getPrice());

			if ("XSHG".equals(or.getInstrument().getMarket().getRaw())
					&& "BOND".equals(or.getInstrument().getSecType())) {
				en.setAmt(en.getQuantity() * en.getPrice() * 10);
			} else {
				en.setAmt(en.getQuantity() * en.getPrice());
			}
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("撤单");
		obj.setIsDiskless(isDiskless);
		MxDialog dialog = df.create(obj, dialogName);
		if (dialog.launch() != ButtonType.OK) {
			return true;
		}
		return false;
	}

	/**
	 * Cancels a single order. Unlike the list variants, it has no empty-list alert and no re-check
	 * after the dialog.
	 */
	protected void orderCancelOne(CcsOrder order) {
		ObservableList<CcsOrder> list = FxUtils.newList();
		list.add(order);
		if (list.size() < 1) {
			return;
		}
		if (model.isPopBeforeCancel()) {
			if (createDialog(list, "撤单确认", false))
				return;
		}
		MEvent event = model.cancel(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * Selected visible rows are priced anew and confirmed in a dialog, and only the rows still
	 * marked replaceable are sent to model.cancelAndOrder. A failure to load instruction prices, a
	 * declined market-order warning or any dialog button other than OK ends the action before
	 * anything is sent.
	 */
	@FXML
	private void cancelAndOrder() {
		ObservableList<CcsOrder> list = mxList.getList().filtered(p -> {
			return p.isSelected();
		});
		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP)) {
			return;
		}
		boolean containsSAT = false;// 判断是否包含非指令科创板市价单
		for (CcsOrder ccsOrder : list) {
			// Only orders without a reference count here, so a selection whose "688" type-'1'
			// orders all carry references skips both the warning and checkSATPrice.
			if (!StringUtils.isEmpty(ccsOrder.getInstrument().getSecId())
					&& StringUtils.isEmpty(ccsOrder.getReference())) {
				if ((ccsOrder.getInstrument().getSecId().startsWith("688")) && ccsOrder.getOrdType() == '1') {
					containsSAT = true;
					break;
				}
			}
		}
		CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		Map<CcsCancelEntrust, CcsOrder> satEnOrMap = new HashMap<>();// 含有非指令的科创板市价单
		Map<CcsCancelEntrust, CcsOrder> enOrMap = new HashMap<>();// 撤单条目与原委托的对应
		List<String> referenceIds = new ArrayList<>();// 指令类委托的合约ID
		// Runs once for the whole selection before any entry is priced below.
		model.queryMarketItem(list);
		for (CcsOrder or : list) {
			CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecId());
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInverstorSecId());
			en.setSecType(or.getInstrument().getSecType());
			en.setMarket(or.getInstrument().getMarket().getRaw());
			en.setOrderType(or.getOrdType());
			if (or.getOrdType() == '\143') {
				en.setOrderTypeStr("盘后固定价");
			}
			en.setOrderId(or.getOrderId());
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			en.setSide(or.getSide());
			// The price type is parsed from the model's price-type node on each pass, and
			// getNewPrice combines it with the current float unit and price float. The result is
			// also written back to the order as its new price.
			int priceType = StringUtils.parseInt(model.getPriceType().getRaw());
			en.setPrice(model.getNewPrice(or, priceType, model.getFloatUnit(), model.getPriceFloat()));
			if (!StringUtils.isEmpty(or.getReference())) {
				en.setReference(or.getReference());
				referenceIds.add(or.getReference());
			}
			/** 以上均为原始委托信息，以下为修改委托信息 **/
			or.setNewPrice(en.getPrice());

			if ("XSHG".equals(or.getInstrument().getMarket().getRaw())
					&& "BOND".equals(or.getInstrument().getSecType())) {
				en.setAmt(BigDecimal.valueOf(en.getQuantity()).multiply(BigDecimal.valueOf(en.getPrice())).doubleValue()
						* 10);
			} else {
				en.setAmt(BigDecimal.valueOf(en.getQuantity()).multiply(BigDecimal.valueOf(en.getPrice())).doubleValue());
			}
			if (StringUtils.isEmpty(or.getReference())) {
				// Without a reference, a type-'2' order whose new price equals its old price bit
				// for bit (doubleToLongBits, so 0.0 and -0.0 differ) is marked not replaceable.
				// Its entry gets the same-price tip, and IsModified is set true on it. Every other
				// order, and every order that has a reference, stays replaceable.
				if ('2' == or.getOrdType() && Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice())) {
					en.setTip("".equals(or.getOrderId()) ? null : "与原委托价格相同，无需撤单重下。委托编号：" + or.getOrderId());
					or.setCanCancelReplace(false);// 代表该单没有修改过，不能撤单重下
					en.setIsModified(true);
				} else {
					or.setCanCancelReplace(true);// 代表该单被修改过，可以撤单重下
					en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
				}
			} else {
				or.setCanCancelReplace(true);// 代表该单被修改过，可以撤单重下
				en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getOrderId());
			}
			// The map collects every "688" type-'1' entry, whether or not it has a reference, but
			// it is only passed to checkSATPrice when the warning above was raised.
			if (or.getInstrument().getSecId() != null && (or.getInstrument().getSecId().startsWith("688"))
					&& or.getOrdType() == '1') {
				satEnOrMap.put(en, or);
			}
			enList.add(en);
			enOrMap.put(en, or);
		}

		if (containsSAT) {
			if (!alert.alert(AlertType.CONFIRMATION, "您选中的项目包含非指令科创板市价单，撤单重下后变成限价单", "撤单重下提醒")) {
				return;
			}
			model.checkSATPrice(satEnOrMap);
		}
		// 根据referenceIds判断是否有指令单，有指令单则去撤单重下的时候获取指令信息
		if (referenceIds.size() > 0) {
			// Instruction prices are fetched only when at least one selected order has a
			// reference. A failure shows an error, logs the message and aborts before the dialog
			// opens.
			try {
				model.checkInstructionPrice(enOrMap, referenceIds);
			} catch (MException e) {
				alert.alert(AlertType.ERROR, "获取指令信息失败");
				logger.error("get instruction failed : " + e.getMessage());
				return;
			}
		}
		// Entries with IsModified set are listed first.
		sort(enList);

		obj.setList(enList);
		obj.setDialogType("撤单重下");
		MxDialog dialog = df.create(obj, "撤单重下确认");
		if (dialog.launch() != ButtonType.OK) {
			return;
		}

		// The selection is a live filtered view, so model updates while the dialog was open may
		// have emptied it.
		if (list.size() < 1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单重下！");
			return;
		}
		// For example, a single type-'2' order whose new price equals its old price leaves this
		// list empty and ends with the warning instead of a submission.
		List<CcsOrder> filteredList = list.filtered(or -> {
			return or.isCanCancelReplace();
		});
		if (filteredList.size() < 1) {
			alert.alert(AlertType.WARNING, "订单不符合撤单重下条件。");
			return;
		}
		MEvent event = model.cancelAndOrder(filteredList);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				"撤单重下提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
	}

	/**
	 * Collections.sort is stable, so entries with IsModified set move ahead of the others while
	 * each group keeps its original order.
	 */
	private void sort(List<CcsCancelEntrust> enList) {
		Collections.sort(enList, new Comparator<CcsCancelEntrust>() {
			@Override
			public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2) {
				if (o2.isIsModified() && !o1.isIsModified()) {
					return 1;
				}
				if (o1.isIsModified() && !o2.isIsModified()) {
					return -1;
				}
				return 0;
			}
		});
	}

	/**
	 * Always returns false here, so the search matches only the built-in fields. A subclass can
	 * override this last check in pd to match the text against other fields.
	 */
	public boolean extend(final CcsOrder en) {
		return false;
	}

	/**
	 * Four grandparent ids set a type pair on the model, other ids leave the model's type as it
	 * was, and doSet runs in every case.
	 */
	protected void isPop() {
		String parentId = p.getParent().getParent().getId().toUpperCase();
		switch (parentId) {
		case "CMS-TMX-STOCK-PART-UNFINISHEDORDER":
			model.setType("1", "200001");
			break;
		case "CMS-TMX-FUND-PART-UNFINISHEDORDER":
			model.setType("2", "200002");
			break;
		case "CMS-TMX-BOND-PART-UNFINISHEDORDER":
			model.setType("3", "200003");
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-UNFINISHED-QUERY":
			model.setType("5", "200058");
			break;
		}

		model.doSet();
	}

	/**
	 * The three filter combos are built before cmbFilter gets its listener. Choosing a filter type
	 * stores its raw value, shows only the matching combo and label, and refilters. A null choice
	 * clears filterType without refiltering.
	 */
	protected void initCheckComboBox() {
		initFilterAcc();
		initFilterSecAcc();
		initFilterMarket();

		MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
		cmbFilter.getItems().addAll(filterTypeNode.getNodes());
		cmbFilter.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> {
			if (newV == null) {
				filterType = "";
				return;
			}
			filterType = newV.getRaw();
			switch (newV.getRaw()) {
			case "1":
				ccmbAccnt.setVisible(true);
				lbAccnt.setVisible(true);
				ccmbSecAcc.setVisible(false);
				lbSecAcc.setVisible(false);
				ccmbMarket.setVisible(false);
				lbMarket.setVisible(false);
				break;
			case "2":
				ccmbAccnt.setVisible(false);
				lbAccnt.setVisible(false);
				ccmbSecAcc.setVisible(true);
				lbSecAcc.setVisible(true);
				ccmbMarket.setVisible(false);
				lbMarket.setVisible(false);
				break;
			case "3":
				ccmbAccnt.setVisible(false);
				lbAccnt.setVisible(false);
				ccmbSecAcc.setVisible(false);
				lbSecAcc.setVisible(false);
				ccmbMarket.setVisible(true);
				lbMarket.setVisible(true);
				break;
			}
			lstnSearch.invalidated(null);
		});
		// Selecting the first node fires the listener above, so filterType and the visible combo
		// follow that node, and the explicit call after it refilters once more in either case.
		cmbFilter.getSelectionModel().select(0);
		lstnSearch.invalidated(null);
		// The re-entry guards are enabled last, so the check changes made during setup have not
		// triggered the cross-updates between the "all" entry and the individual entries.
		accFalg = true;
		marketFalg = true;
		secAccFalg = true;
	}

	/**
	 * Index 0 is treated as the "all" entry. Unchecking any other entry also unchecks index 0, and
	 * checking one when only one entry is left unchecked checks index 0 too. For example, with
	 * four items and two markets checked, checking the third leaves 4 − 3 = 1, so "all" is set.
	 * The guard flag stops index 0's own listener from then checking or clearing every entry.
	 */
	protected void initFilterMarket() {
		MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
		ccmbMarket.getItems().addAll(marketNode.getNodes());
		ccmbMarket.getCheckModel().checkAll();
		MxNode nodeAll = marketNode.getNodes().get(0);

		for (int i = 1; i < marketNode.getNodes().size(); i++) {
			ccmbMarket.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				if (marketFalg) {
					marketFalg = false;
					if (!now) {
						if (ccmbMarket.getItemBooleanProperty(0).get()) {
							ccmbMarket.getItemBooleanProperty(0).set(false);
						}
					}
					if (now) {
						if (ccmbMarket.getItems().size() - ccmbMarket.getCheckModel().getCheckedItems().size() == 1) {
							ccmbMarket.getItemBooleanProperty(0).set(true);
						}
					}
					lstnSearch.invalidated(null);
					marketFalg = true;
				}
			});
		}

		// Checking or unchecking the "all" entry checks or clears every entry. The guard flag
		// mutes the per-entry listeners while this happens.
		ccmbMarket.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now == null) {
				return;
			} else {
				if (marketFalg) {
					marketFalg = false;
					if (now == true) {
						ccmbMarket.getCheckModel().checkAll();
					} else {
						ccmbMarket.getCheckModel().clearChecks();
					}
					lstnSearch.invalidated(null);
					marketFalg = true;
				}
			}
		});
		// The label shows "全部" while the "all" node is checked. Otherwise it shows the checked
		// items' list text without its brackets.
		ccmbMarket.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if (!listItem.contains(nodeAll)) {
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbMarket.setText(accStr);
			lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
		});
		ccmbMarket.getCheckModel().checkAll();
	}

	/**
	 * Entries are "investId__accountName" for the accounts the fund service returns for "CCS",
	 * after a leading "全部" entry. The checked-items listener rebuilds accIds by keeping the text
	 * before "__", so "A1__Main" becomes "A1".
	 */
	protected void initFilterAcc() {
		List<String> listAccnt = new LinkedList<>();
		listAccnt.add("全部");

		fundService.getFundAccountList("CCS").forEach(fund -> {
			listAccnt.add(fund.getInvestId() + "__" + fund.getAccountName());
		});
		ccmbAccnt.getItems().addAll(listAccnt);
		ccmbAccnt.getCheckModel().checkAll();
		for (int i = 1; i < listAccnt.size(); i++) {
			ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				if (accFalg) {
					accFalg = false;
					if (!now) {
						if (ccmbAccnt.getItemBooleanProperty(0).get()) {
							ccmbAccnt.getItemBooleanProperty(0).set(false);
						}
					}
					if (now) {
						if (ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1) {
							ccmbAccnt.getItemBooleanProperty(0).set(true);
						}
					}
					lstnSearch.invalidated(null);
					accFalg = true;
				}
			});
		}

		ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now == null) {
				return;
			} else {
				if (accFalg) {
					accFalg = false;
					if (now == true) {
						ccmbAccnt.getCheckModel().checkAll();
					} else {
						ccmbAccnt.getCheckModel().clearChecks();
					}
					lstnSearch.invalidated(null);
					accFalg = true;
				}
			}
		});
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
			String accStr = "全部";
			// With "全部" unchecked and ["A1__Main", "B2__Hedge"] checked, the label reads
			// "A1__Main, B2__Hedge".
			if (!listItem.contains("全部")) {
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbAccnt.setText(accStr);
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));

			accIds.clear();
			for (String id : ccmbAccnt.getCheckModel().getCheckedItems()) {
				String[] accAndSec = id.split("__");
				accIds.add(accAndSec[0]);
			}
		});
		ccmbAccnt.getCheckModel().checkAll();
	}

	/**
	 * The list of security accounts is taken from the model once, when the part is built. secIds
	 * and the label are filled directly from that full list, "全部" included, because no later
	 * checkAll runs here after the checked-items listener is attached.
	 */
	protected void initFilterSecAcc() {
		List<String> listSecAccnt = new LinkedList<>();
		listSecAccnt.add("全部");
		listSecAccnt.addAll(model.getInvestorSecIds());
		ccmbSecAcc.getItems().addAll(listSecAccnt);
		ccmbSecAcc.getCheckModel().checkAll();
		lbSecAcc.setText("全部");
		lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));

		secIds.clear();
		for (String secAccount : listSecAccnt) {
			secIds.add(secAccount);
		}

		for (int i = 1; i < listSecAccnt.size(); i++) {
			ccmbSecAcc.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				if (secAccFalg) {
					secAccFalg = false;
					if (!now) {
						if (ccmbSecAcc.getItemBooleanProperty(0).get()) {
							ccmbSecAcc.getItemBooleanProperty(0).set(false);
						}
					}
					if (now) {
						if (ccmbSecAcc.getItems().size() - ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1) {
							ccmbSecAcc.getItemBooleanProperty(0).set(true);
						}
					}
					lstnSearch.invalidated(null);
					secAccFalg = true;
				}
			});
		}

		ccmbSecAcc.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now == null) {
				return;
			} else {
				if (secAccFalg) {
					secAccFalg = false;
					if (now == true) {
						ccmbSecAcc.getCheckModel().checkAll();
					} else {
						ccmbSecAcc.getCheckModel().clearChecks();
					}
					lstnSearch.invalidated(null);
					secAccFalg = true;
				}
			}
		});
		// Unlike the account filter, every checked string, "全部" included, goes straight into
		// secIds.
		ccmbSecAcc.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			List<String> listItem = ccmbSecAcc.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if (!listItem.contains("全部")) {
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbSecAcc.setText(accStr);
			lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));

			secIds.clear();
			secIds.addAll(ccmbSecAcc.getCheckModel().getCheckedItems());
		});
	}

	/**
	 * When the parent class finds no FXML, the file named after this object's superclass is loaded
	 * relative to load's class, so a subclass of this part reuses this part's FXML.
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	/**
	 * Shows the average price with one more decimal than the security's reference scale. scale is
	 * a field of the reused cell, so when no reference item is found, the value from the cell's
	 * previous update is used, which starts at 3.
	 */
	private class AvgPriceCell extends DoubleTableCell<CcsOrder> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Rows may not yet be attached to the cell, and in that case the text from
				// super.updateItem is kept.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
						order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale() + 1;
				}

				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Formats prices and amounts with the security's reference scale, looked up by sec type, raw
	 * market and sec id. Its scale is kept across updates in the same way as in AvgPriceCell.
	 */
	private class PriceCell extends DoubleTableCell<CcsOrder> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
						order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}

				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Shows the side's display text in a styled label, with rise or fall styling chosen from the
	 * side's raw value.
	 */
	private class SideCell extends TableCell<CcsOrder, MxNode> {
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(MxNode value, boolean empty) {
			// An empty cell only drops its graphic; the label's text is overwritten on the next
			// non-empty update.
			if (empty) {
				setGraphic(null);
				return;
			}

			// The raw side is parsed as an integer and compared with character codes. For example,
			// raw "49" equals '1' and "71" equals 'G'; these and 0xc9 get rise styling, and every
			// other value gets fall styling.
			int side = StringUtils.parseInt(value.getRaw());

			label.setText(value.getValue());
			switch (side) {
			case '1':
			case 'G':
			case 0xc9:
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
			}
			setGraphic(label);
		}
	}

}
