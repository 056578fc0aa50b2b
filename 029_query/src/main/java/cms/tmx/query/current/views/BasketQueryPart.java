/*
 * Drives a JavaFX query screen with three linked tables: basket instructions, their child orders,
 * and the orders behind one selected child-order row. Instructions flow from InstructionModel
 * through the pd filter into mxList. Selecting an instruction runs BasketQueryModel.query, and the
 * model's order list is copied into the paged mxOrderList. Selecting a row there copies the
 * matching entry of the model's order-list map into mxCcsOrderList. Model lists are copied while
 * holding their own lock, and sorting, table refreshes and totals are queued on the FX thread with
 * Platform.runLater. initialize wires the listeners, builds the columns and subscribes a price
 * handler that fills each child order's now price and status.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.ObCcsOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPageList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.BasketQueryModel;
import cms.tmx.query.current.models.InstructExecModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.InstructionOrderModel;
import cms.tmx.query.current.models.InstructionShortcutModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class BasketQueryPart extends MxPart {

	/**
	 * Page size shared by both MxPageList instances; each table shows only the page list, while
	 * the full list stays available for totals.
	 */
	private static final Integer PAGE_SIZE = 500;

	/**
	 * Top table of basket instructions; selecting a row here reloads the two lower tables through
	 * lstnInstModel.
	 */
	@FXML
	protected TableView<Instruction> tableBatchSNoQuery;

	@FXML
	protected TableColumn<Instruction, String> colBatchSNo;
	@FXML
	protected TableColumn<Instruction, String> colFundAccntId;
	@FXML
	protected TableColumn<Instruction, String> colBasketName;
	@FXML
	protected TableColumn<Instruction, String> colBasketStrategy;
	@FXML
	protected TableColumn<Instruction, MxNode> colEntrustStatus;
	@FXML
	protected TableColumn<Instruction, Number> colQuantity;
	@FXML
	protected TableColumn<Instruction, Number> colEntrustAmt;
	@FXML
	protected TableColumn<Instruction, Number> colCumQty;
	@FXML
	protected TableColumn<Instruction, Number> colTradeAmt;
	@FXML
	protected TableColumn<Instruction, Number> colDonePct;
	@FXML
	protected TableColumn<Instruction, String> colOrdTime;
	@FXML
	protected TableColumn<Instruction, Number> colEffectEntrustQty;
	@FXML
	protected TableColumn<Instruction, Number> colEffectEntrustAmt;
	@FXML
	protected TableColumn<Instruction, String> colEndTime;
	@FXML
	protected TableColumn<Instruction, MxNode> colAlgoName;

	@FXML
	protected Button btnCancel;

	// 样本
	@FXML
	protected TableView<ObCcsOrder> tableSampleQuery;

	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleBasketId;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleBasketName;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleAccountId;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleAccountName;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleSide;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleSecId;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleSecName;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleUnit;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleInverstorStatus;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleInstPrice;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleInstQty;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleInstAmt;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleOrdPrice;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleNowPrice;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleOrderQty;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleOrderAmt;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleCxlQty;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleCxlAmt;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleAvgPx;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleCumQty;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleTotalValue;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colSampleDonePercent;
	@FXML
	protected TableColumn<ObCcsOrder, String> colSampleUserName;

	// 样本委托
	@FXML
	protected TableView<ObCcsOrder> tableCcsOrderQuery;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdSide;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdInvestorId;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdInvestorName;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdSecId;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdSecName;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdStutas;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colOrdPrice;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colOrdQty;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colOrdAmt;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colOrdCumPx;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colOrdCumQty;
	@FXML
	protected TableColumn<ObCcsOrder, Number> colOrdCumAmt;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdOrderId;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdErrInfo;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrdSecAccntId;
	@FXML
	protected TableColumn<ObCcsOrder, String> colOrderTime;

	@Inject
	protected InstructionModel model;
	@Inject
	protected InstructionOrderModel instructionOrderModel;
	@Inject
	private InstructionShortcutModel shortModel;
	@Inject
	private InstructExecModel executionModel;
	/**
	 * Source of the child orders and of the per-investor-and-security order map; refreshOrder
	 * calls its query and then reads its order list.
	 */
	@Inject
	private BasketQueryModel basketQueryModel;

	@Inject
	protected MxAlert alert;

	// 统计
	@FXML
	private Label lbOrderQty;
	@FXML
	private Label lbOrderAmt;
	@FXML
	private Label lbCumQty;
	@FXML
	private Label lbCumAmt;
	@FXML
	private Label lbEffctQty;
	@FXML
	private Label lbEffctAmt;
	@FXML
	private Label lbInstQty;
	@FXML
	private Label lbInstAmt;
	@FXML
	private Label lbOrdQty;
	@FXML
	private Label lbOrdAmt;
	@FXML
	private Label lbWthQty;
	@FXML
	private Label lbWthAmt;
	@FXML
	private Label lbCumOrdQty;
	@FXML
	private Label lbCumOrdAmt;

	/**
	 * Filtered copy of InstructionModel's list; lstnModel replaces its contents through pd each
	 * time the model changes.
	 */
	protected MxList<Instruction> mxList = new MxList<>();

	/** 子单成交 **/
	protected MxPageList<CcsOrder, ObCcsOrder> mxOrderList = new MxPageList<>(PAGE_SIZE, ObCcsOrder.class);

	/**
	 * Orders behind the child-order row selected in tableSampleQuery, filled by lstnSampleModel
	 * and paged into tableCcsOrderQuery.
	 */
	protected MxPageList<CcsOrder, ObCcsOrder> mxCcsOrderList = new MxPageList<>(PAGE_SIZE, ObCcsOrder.class);
	/**
	 * Cleared by refreshOrder each time an instruction is selected.
	 */
	private MxList<InstructionExec> execuMxList = new MxList<>();

	/** 子订单 **/
	protected MxList<CcsOrder> mxBasketOrderList = new MxList<>();
	protected Map<String, CcsOrder> orderMap = new HashMap<>();
	protected Map<String, List<CcsOrder>> orderListMap = new HashMap<>();
	protected Map<Instruction, List<Instruction>> orderBasketMxListMap = new ConcurrentHashMap<>();

	/**
	 * Instruction last read by refreshOrder from the table selection.
	 */
	private Instruction selectedItem;
	/**
	 * Row last selected in tableSampleQuery; lstnSampleModel builds the order-map key from it.
	 */
	private ObCcsOrder selectedCcsItem;
	private static final Logger logger = LogManager.getLogger(BasketQueryPart.class);

	@Inject
	private IRefDataMng refMng;
	@Inject
	protected IMarketDataMng marketMng;

	/**
	 * Row filter for mxList: an instruction is kept only when premise accepts its type code.
	 */
	protected Predicate<Instruction> pd = en -> {
		if (!premise(en))
			return false;
		return extend(en) ? true : true;
	};

	/**
	 * Rebuilds the instruction table when InstructionModel signals a change, but only while the
	 * part is visible; onVisit replays it to catch up. The model list is copied while holding its
	 * lock, filtered into mxList, and then totals, sort and refresh run on the FX thread.
	 */
	private InvalidationListener lstnModel = ob -> {
		if (!this.isVisible()) {
			return;
		}
		List<Instruction> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getList().getList()) {
			newList.addAll(model.getList().getList());
		}
		mxList.update(newList, pd);
		Platform.runLater(() -> {
			sumNum(mxList);
			tableBatchSNoQuery.sort();
			tableBatchSNoQuery.refresh();
		});
	};

	/**
	 * Runs on every change to the instruction selection. It drops the sample selection and empties
	 * the detail list and its page before refreshOrder loads the new instruction's child orders,
	 * so detail rows from the previous instruction do not stay on screen.
	 */
	protected InvalidationListener lstnInstModel = ob -> {
		long startTime = System.currentTimeMillis();

		// If a row was selected, this fires lstnSampleModel. That listener sees no selection and
		// leaves mxCcsOrderList alone, so the next two lines empty it instead.
		tableSampleQuery.getSelectionModel().clearSelection();
		mxCcsOrderList.clear();
		mxCcsOrderList.getPageList().clear();
		refreshOrder();

		long endTime = System.currentTimeMillis();
		System.err.println("程序运行时间： " + (endTime - startTime) + "ms");

		// runLater keeps FIFO order, so refreshOrder's runnable has already sorted and paged
		// mxOrderList when these totals are computed.
		Platform.runLater(() -> {
			sumOrderNum(mxOrderList.getList());
			tableSampleQuery.sort();
			tableSampleQuery.refresh();
		});
	};

	/**
	 * Mirrors the basket model's order list into mxOrderList whenever that model signals a change,
	 * copying under the model list's lock. The change can come from a background thread, so the
	 * list is updated, sorted newest first and paged on the FX thread.
	 */
	protected InvalidationListener lstnInstBasket = ob -> {
		List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (basketQueryModel.getMxOrderList()) {
			newList.addAll(basketQueryModel.getMxOrderList());
		}
		Platform.runLater(() -> {
			mxOrderList.update(newList);
			// Sorts by descending ordTime. For example, orders timed 10:01 and 09:30 list 10:01
			// first. updatePageList comes after the sort so the page the table shows is cut from
			// the sorted list.
			Collections.sort(mxOrderList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			mxOrderList.updatePageList();
		});
	};

	protected InvalidationListener lstnExecModel = ob -> {
		Platform.runLater(() -> {
			if (selectedItem == null) {
				return;
			}
			List<Order> newList = Collections.synchronizedList(new ArrayList<>());
			List<CcsOrder> ccsList = Collections.synchronizedList(new ArrayList<>());
			synchronized (instructionOrderModel.getList()) {
				newList.addAll(instructionOrderModel.getList());
			}
			for (Order od : newList) {
				if (od instanceof CcsOrder) {
					System.out.println(od.getNowPrice());
					ccsList.add((CcsOrder) od);
				}
			}

			mxOrderList.update(ccsList);
			Collections.sort(mxOrderList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			mxOrderList.updatePageList();
		});
		tableSampleQuery.sort();
		tableSampleQuery.refresh();
	};

	/**
	 * Loads the orders behind the selected child-order row. The map key is the investor id
	 * followed directly by the security id, so investor A1 with security 600000 gives A1600000.
	 * The copy is taken while holding that list's monitor. A selection cleared to null leaves the
	 * current detail rows in place.
	 */
	protected InvalidationListener lstnSampleModel = ob -> {
		selectedCcsItem = tableSampleQuery.getSelectionModel().getSelectedItem();
		List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
		if (selectedCcsItem != null) {
			// Emptied first so rows from the previous selection are not mixed with the new ones.
			mxCcsOrderList.clear();

			synchronized ((basketQueryModel.getOrderListMap()
					.get(selectedCcsItem.getInvestorId() +"" + selectedCcsItem.getSecId()))) {
				newList.addAll(basketQueryModel.getOrderListMap()
						.get(selectedCcsItem.getInvestorId() +""+ selectedCcsItem.getSecId()));
			}

			mxCcsOrderList.addAll(newList);
			mxCcsOrderList.updatePageList();
			Platform.runLater(() -> {
				Collections.sort(mxCcsOrderList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
				tableCcsOrderQuery.sort();
				tableCcsOrderQuery.refresh();

			});
		}
	};

	/**
	 * Moves keyboard focus to the instruction table when the shortcut model selects this part's
	 * id; any other part id is ignored.
	 */
	private InvalidationListener lstnCheckPart = ob -> {
		String partId = shortModel.getSelectedPart();
		if (!"cms.tmx.instructions.part.shortcut.basketorder.query".equals(partId)) {
			return;
		}
		Platform.runLater(() -> {
			tableBatchSNoQuery.requestFocus();
		});
	};

	/**
	 * Handles the newPriceBaketQuery event on the FX thread. It collects reference items for the
	 * child orders and asks market data for fresh prices. It then copies each order's now price
	 * and status from the market info. An empty order list ends the handler early. The work holds
	 * the list's monitor, so other code synchronising on it waits.
	 */
	protected MEventHandler newPrice = event -> Platform.runLater(() -> {

		List<CcsOrder> neworderList = mxOrderList.getList();
		if (neworderList.isEmpty()) {
			return;
		}
		synchronized (neworderList) {
			List<RefItem> listItem = new LinkedList<>();

			// Orders without a reference item are skipped, so the price request covers only
			// securities the reference data knows.
			for (CcsOrder order : neworderList) {
				RefItem item = refMng.getItem(order.getMarket(), order.getSecId());
				if (item == null) {
					continue;
				} else if (item == null) {
					continue;
				}
				listItem.add(item);
			}
			Gears gears = new Gears();
			// The query is made with the buy gears set to the single entry 0.
			gears.setBuy(new int[] { 0 });
			if (!listItem.isEmpty()) {
				// No request is sent when no order had a reference item.
				marketMng.queryNewPriceIn5Seconds(listItem, gears);
			}
			for (Order ord : mxOrderList.getList()) {
				// This lookup uses the instrument's market raw code rather than order.getMarket().
				// An order still without a reference item keeps its previous price and status.
				RefItem item = refMng.getItem(ord.getInstrument().getMarket().getRaw(), ord.getSecId());
				if (item == null) {
					continue;
				}
				MarketItem marketItem = marketMng.getInfo(item);
				if (marketItem != null) {
					// A now price of exactly 0 falls back to the close price. For example,
					// nowPrice 0 with closePrice 12.5 shows 12.5.
					if (marketItem.getNowPrice() == 0) {
						ord.setNowPrice(marketItem.getClosePrice());
					} else {
						ord.setNowPrice(marketItem.getNowPrice());
					}
					// An empty status string is shown as the fixed "normal" label; any other
					// status is copied as is.
					if ("".equals(marketItem.getStatus())) {
						ord.setInverstorStatus("正常");
					} else {
						ord.setInverstorStatus(marketItem.getStatus());
					}
				}
			}
		}
		// Rebuilds the visible page so the new prices reach tableSampleQuery, whose items are this
		// page list.
		mxOrderList.updatePageList();
	});

	/**
	 * Attaches the instruction-model listener first, then the table and model listeners in
	 * initListener; initialize calls this before any column is bound.
	 */
	private void listener() {
		model.changedProperty().addListener(lstnModel);
		this.initListener();
	}

	/**
	 * 刷新子单
	 */
	@FXML
	protected void refreshOrder() {
		// Reads the current instruction selection. When there is one, it runs
		// BasketQueryModel.query on the calling thread and copies the model's order list, under
		// its lock, into mxOrderList. Sorting newest first, paging, totals and the table refresh
		// are then queued on the FX thread. With no selection nothing changes. aKeyAllCancel also
		// calls this after a cancel attempt.
		selectedItem = tableBatchSNoQuery.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			execuMxList.clear();
			basketQueryModel.query(selectedItem);
			List<CcsOrder> newCcsList = Collections.synchronizedList(new ArrayList<>());
			synchronized (basketQueryModel.getMxOrderList()) {
				newCcsList.addAll(basketQueryModel.getMxOrderList());
			}
			mxOrderList.update(newCcsList);
			Platform.runLater(() -> {
				Collections.sort(mxOrderList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
				mxOrderList.updatePageList();
				sumOrderNum(mxOrderList.getList());
				tableSampleQuery.sort();
				tableSampleQuery.refresh();
			});

		}

	}

	/**
	 * Wiring for the lower tables. Instruction selection drives lstnInstModel, sample selection
	 * drives lstnSampleModel, BasketQueryModel changes drive lstnInstBasket, and part switches
	 * drive lstnCheckPart.
	 */
	private void initListener() {
		// Acts only when the table gains focus while it has rows and none is selected.
		tableBatchSNoQuery.focusedProperty().addListener((ob, old, now) -> {
			if (now && (tableBatchSNoQuery.getSelectionModel().getSelectedItem() == null)
					&& (!tableBatchSNoQuery.getItems().isEmpty())) {
				tableBatchSNoQuery.getSelectionModel().clearSelection();
			}
		});
		shortModel.selectedPartProperty().addListener(lstnCheckPart);
		tableBatchSNoQuery.getSelectionModel().selectedItemProperty().addListener(lstnInstModel);
		tableSampleQuery.getSelectionModel().selectedItemProperty().addListener(lstnSampleModel);
		basketQueryModel.changedProperty().addListener(lstnInstBasket);

	}

	/**
	 * Detaches the part-switch listener and both selection listeners. It also unsubscribes
	 * newPrice from the topic initialize subscribed it to, through the es field inherited from
	 * MxPart.
	 */
	@PreDestroy
	protected void close() {
		shortModel.selectedPartProperty().removeListener(lstnCheckPart);
		tableBatchSNoQuery.getSelectionModel().selectedItemProperty().removeListener(lstnInstModel);
		tableSampleQuery.getSelectionModel().selectedItemProperty().removeListener(lstnSampleModel);
		es.unSubscribe("newPriceBaketQuery", newPrice);

	}

	/**
	 * Accepts only instructions whose type raw code is 4, 5, 12, 13, 16 or 17. Any other code,
	 * such as 3, makes pd drop the row from mxList.
	 */
	public boolean premise(Instruction order) {

		switch (order.getType().getRaw()) {
		case "12":
		case "13":
		case "16":
		case "17":
		case "5":
		case "4":
			return true;
		}
		return false;
	}

	/**
	 * Returns false here; pd calls it only after premise has passed.
	 */
	public boolean extend(Instruction order) {
		return false;
	}

	/**
	 * Invokes lstnModel with a null observable, which the listener ignores, so the table is
	 * rebuilt from the current model list. It still returns early while the part is not visible.
	 */
	public void onVisit() {
		this.getLstnModel().invalidated(null);
	}


	@FXML
	public void refresh() {
		// Only starts the two model queries; the instruction table itself is rebuilt solely by
		// lstnModel, which listens to the model's changed property.
		model.query();
		executionModel.query();

	}

	/**
	 * Binds each detail column to an ObCcsOrder property. The table shows mxCcsOrderList's current
	 * page, so updatePageList on that list decides which rows appear. An empty Label replaces the
	 * default empty-table placeholder text.
	 */
	private void createCcsOrderView() {
		colOrdSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colOrdInvestorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colOrdInvestorName.setCellValueFactory(data -> data.getValue().accNameProperty());
		colOrdSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colOrdSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		colOrdStutas.setCellValueFactory(data -> data.getValue().ordStatusProperty());
		colOrdPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		colOrdQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		colOrdAmt.setCellValueFactory(data -> data.getValue().orderAmtProperty());
		// Amount columns use DoubleTableCell, which takes its decimal places from the row's
		// reference item when one exists.
		colOrdAmt.setCellFactory(cell -> new DoubleTableCell<>());
		colOrdCumPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
		colOrdCumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		colOrdCumAmt.setCellValueFactory(data -> data.getValue().totalValueProperty());
		colOrdCumAmt.setCellFactory(cell -> new DoubleTableCell<>());
		colOrdOrderId.setCellValueFactory(data -> data.getValue().orderIdProperty());
		colOrdErrInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
		colOrdSecAccntId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		colOrderTime.setCellValueFactory(data -> data.getValue().ordTimeProperty());

		tableCcsOrderQuery.setItems(mxCcsOrderList.getPageList());
		tableCcsOrderQuery.setPlaceholder(new Label());

	}

	/**
	 * Binds the child-order summary columns; price and amount columns use DoubleTableCell and
	 * order quantity uses NumberTableCell.
	 */
	private void createSampleView() {

		colSampleBasketId.setCellValueFactory(data -> data.getValue().basketIdProperty());
		colSampleBasketName.setCellValueFactory(data -> data.getValue().basketNameProperty());
		colSampleAccountId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSampleAccountName.setCellValueFactory(data -> data.getValue().accNameProperty());
		colSampleSide.setCellValueFactory(data -> data.getValue().sideProperty());
		colSampleSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colSampleSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		colSampleInstPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		colSampleInstPrice.setCellFactory(cell -> new DoubleTableCell<>());
		colSampleInstQty.setCellValueFactory(data -> data.getValue().execExpectQtyProperty());
		colSampleInstAmt.setCellValueFactory(data -> data.getValue().execExpectAmtProperty());
		colSampleInstAmt.setCellFactory(cell -> new DoubleTableCell<>());
		colSampleUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		colSampleInverstorStatus.setCellValueFactory(data -> data.getValue().inverstorStatusProperty());
		colSampleOrdPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		colSampleNowPrice.setCellValueFactory(data -> data.getValue().nPriceProperty());
		colSampleOrderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		colSampleOrderQty.setCellFactory(cell -> new NumberTableCell());
		colSampleOrderAmt.setCellValueFactory(data -> data.getValue().orderAmtProperty());
		colSampleOrderAmt.setCellFactory(cell -> new DoubleTableCell<>());
		colSampleCxlQty.setCellValueFactory(data -> data.getValue().wthQtyProperty());
		colSampleCxlAmt.setCellValueFactory(data -> data.getValue().wthAmtProperty());
		colSampleCxlAmt.setCellFactory(cell -> new DoubleTableCell<>());
		colSampleAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
		colSampleAvgPx.setCellFactory(cell -> new DoubleTableCell<>());
		colSampleCumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		colSampleTotalValue.setCellValueFactory(data -> data.getValue().totalValueProperty());
		colSampleTotalValue.setCellFactory(p -> new DoubleTableCell<>());
		colSampleDonePercent.setCellValueFactory(data -> data.getValue().donePercentProperty());
		colSampleUserName.setCellValueFactory(data -> data.getValue().userNameProperty());

		// The table shows only mxOrderList's current page, while sumOrderNum totals the whole
		// list.
		tableSampleQuery.setItems(mxOrderList.getPageList());
		tableSampleQuery.setPlaceholder(new Label());

	}

	/**
	 * Binds the instruction columns, reading trade amount and done ratio through the instruction's
	 * resource object. It also controls btnCancel from the selected row.
	 */
	private void createBatchSNoView() {
		colBatchSNo.setCellValueFactory(data -> data.getValue().idProperty());
		colBasketName.setCellValueFactory(data -> data.getValue().basketNameProperty());
		colFundAccntId.setCellValueFactory(data -> data.getValue().belongToProperty());
		colBasketStrategy.setCellValueFactory(data -> data.getValue().strategyStringProperty());
		colEntrustStatus.setCellValueFactory(data -> data.getValue().statusProperty());
		colQuantity.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
		colQuantity.setCellFactory(cell -> new NumberTableCell());
		colEntrustAmt.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		colEntrustAmt.setCellFactory(cell -> new DoubleTableCell<>());
		colCumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		colTradeAmt.setCellValueFactory(data -> data.getValue().getResource().tradeAmountProperty());
		colTradeAmt.setCellFactory(p -> new DoubleTableCell<>());
		colDonePct.setCellValueFactory(data -> data.getValue().getResource().ratioProperty());
		colDonePct.setCellFactory(p -> new DoubleTableCell<>());

		colEffectEntrustQty.setCellValueFactory(data -> data.getValue().effectOrderQtyProperty());
		colEffectEntrustAmt.setCellValueFactory(data -> data.getValue().effectOrderAmtProperty());
		colEffectEntrustAmt.setCellFactory(p -> new DoubleTableCell<>());
		colOrdTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		colEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
		colAlgoName.setCellValueFactory(data -> data.getValue().algoNameProperty());

		// 点击行
		tableBatchSNoQuery.getSelectionModel().selectedItemProperty().addListener((ob, oldV, newV) -> {
			Instruction inst = Instruction.class.cast(newV);
			// A null selection leaves the button in its current state.
			if (inst != null) {
				// The same test aKeyAllCancel applies: the workflow is done and the status raw
				// code is not 4.
				if (inst.isWorkFlowDone() && !"4".equals(inst.getStatus().getRaw())) {
					btnCancel.setDisable(false);
				} else {
					btnCancel.setDisable(true);
				}
			}
		});

		// Bound to mxList's list, so the update in lstnModel changes the rows shown here.
		tableBatchSNoQuery.setItems(mxList.getList());
		tableBatchSNoQuery.setPlaceholder(new Label());
	}

	@Focus
	public void onFocus() {
	}

	/**
	 * Order matters. The selection is cleared before listeners are attached, so the clear fires no
	 * load. Listeners go on before the columns are bound. refresh runs both before and after the
	 * views are built. The price subscription comes last and is matched by close.
	 */
	@SuppressWarnings("deprecation")
	@FXML
	public void initialize() {
		tableBatchSNoQuery.getSelectionModel().clearSelection();
		this.listener();
		this.refresh();
		this.onFocus();
		this.createBatchSNoView();
		this.createSampleView();
		this.createCcsOrderView();
		this.refresh();

		es.subscribe("newPriceBaketQuery", newPrice);

	}

	@FXML
	private void aKeyAllCancel() {
		// Cancels all orders of the selected instruction after the user confirms. An ineligible
		// instruction gets a notice and nothing is cancelled.
		Instruction inst = tableBatchSNoQuery.getSelectionModel().getSelectedItem();
		if (inst == null) {
			return;
		}
		String message = "";
		if (inst.isWorkFlowDone() && !"4".equals(inst.getStatus().getRaw())) {
			int size = 0;
			try {
				// If the unfinished-order query fails, an error is shown and size stays 0, but the
				// confirmation is still asked.
				size = model.unfinishOrder(inst).size();
			} catch (MException e1) {
				logger.error("查询未完成子单失败", e1);
				alert.alert(AlertType.ERROR, "查询未完成子单失败");
			}
			// For example, id B1 with 3 unfinished orders puts both B1 and 3 into the prompt.
			message += inst.getId() + "  ?" + "有" + size + "条未完成子单" + "  ";
		} else {
			alert.alert(AlertType.CONFIRMATION, "无法撤单");
			return;
		}

		String info = "是否撤单：" + message;
		// The cancel runs only when alert returns true for the confirmation. After the attempt,
		// whether or not it succeeds, refreshOrder reloads the child orders.
		if (alert.alert(AlertType.CONFIRMATION, info)) {
			try {
				model.cancelAllOrder(inst);
			} catch (MException e) {
				logger.error("撤单失败", e);
				alert.alert(AlertType.ERROR, "撤单失败");
			}
			this.refreshOrder();
		}
	}


	/**
	 * Gives onVisit and subclasses access to the instruction-table rebuild listener.
	 */
	protected InvalidationListener getLstnModel() {
		return lstnModel;
	}

	/**
	 * Reports failures on the FX thread, with the exception message appended to both the alert and
	 * the log text; success shows nothing here.
	 */
	protected void queryBasketItems(Instruction instruction) {

		try {
			model.queryBasketItems(instruction);
		} catch (MException e) {
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, "查询篮子指令资源详细信息失败：" + e.getMessage());
				logger.error("查询篮子指令资源详细信息失败：" + e.getMessage(), e);
			});
		}

	}
	// -------------------------------------------------------------
	// 篮子指令表格

	@FXML
	public void copyBatch() {
		// Copies the instruction table, headers included, through TableUtils.
		TableUtils.copyContentWithHead(tableBatchSNoQuery);
	}

	@FXML
	public void exportBatch() {
		try {
			// Any exception from the export is logged, and its message is shown in an error alert.
			ExcelUtils.writeExcel(tableBatchSNoQuery, "篮子指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	// 样本委托

	@FXML
	public void copySample() {
		// Copies the child-order summary table with its headers.
		TableUtils.copyContentWithHead(tableSampleQuery);
	}

	@FXML
	public void exportSample() {
		// Same error handling as exportBatch, for the summary table.
		try {
			ExcelUtils.writeExcel(tableSampleQuery, "样本委托汇总");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	// 样本明细

	@FXML
	public void copyCcsOrder() {
		// Copies the detail order table with its headers.
		TableUtils.copyContentWithHead(tableCcsOrderQuery);
	}

	@FXML
	public void exportCcsOrder() {
		// Same error handling as exportBatch, for the detail table.
		try {
			ExcelUtils.writeExcel(tableCcsOrderQuery, "样本委托明细");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}

	// -------------------------------------------------------------
	// 统计

	private void sumNum(MxList<Instruction> mxList) {
		// Sums every row of mxList as doubles, not just visible ones. Amounts are shown with 2
		// decimals and quantities with 0. Quantity comes from the resource's expected total,
		// matching colQuantity. For example, amounts 1000.5 and 2000 give 3000.5 shown to 2
		// decimals. It sets labels, so lstnModel calls it on the FX thread.
		double orderAmt = 0;
		double orderQty = 0;

		double cumQty = 0;
		double cumAmt = 0;

		double effctQty = 0;
		double effctAmt = 0;

		for (Instruction inst : mxList.getList()) {
			orderAmt += inst.getOrderAmount();
			orderQty += inst.getResource().getTotalExpectationQty();

			cumQty += inst.getCumQty();
			cumAmt += inst.getResource().getTradeAmount();

			effctQty += inst.getEffectOrderQty();
			effctAmt += inst.getEffectOrderAmt();
		}

		lbOrderAmt.setText(StringUtils.toThousands(orderAmt, 2));
		lbOrderQty.setText(StringUtils.toThousands(orderQty, 0));
		lbCumQty.setText(StringUtils.toThousands(cumQty, 0));
		lbCumAmt.setText(StringUtils.toThousands(cumAmt, 2));
		lbEffctAmt.setText(StringUtils.toThousands(effctAmt, 2));
		lbEffctQty.setText(StringUtils.toThousands(effctQty, 0));

	}

	/**
	 * Totals the child orders passed in; callers pass the full mxOrderList, not the visible page.
	 * Amounts keep 2 decimals, while quantities use toThousands' single-argument form. Instruction
	 * figures come from execExpectQty and execExpectAmt, and withdrawn figures from wthQty and
	 * wthAmt, the same properties that feed the sample table's Inst and Cxl columns.
	 */
	private void sumOrderNum(List<CcsOrder> ccsList) {
		double orderAmt = 0;
		double orderQty = 0;

		double cumQty = 0;
		double cumAmt = 0;

		double instQty = 0;
		double instAmt = 0;

		double wthQty = 0;
		double wthAmt = 0;

		for (CcsOrder ord : ccsList) {
			orderAmt += ord.getOrderAmt();
			orderQty += ord.getOrderQty();

			cumQty += ord.getCumQty();
			cumAmt += ord.getTotalValue();

			instAmt += ord.getExecExpectAmt();
			instQty += ord.getExecExpectQty();

			wthQty += ord.getWthQty();
			wthAmt += ord.getWthAmt();
		}

		lbOrdAmt.setText(StringUtils.toThousands(orderAmt, 2));
		lbOrdQty.setText(StringUtils.toThousands(orderQty));
		lbCumOrdQty.setText(StringUtils.toThousands(cumQty));
		lbCumOrdAmt.setText(StringUtils.toThousands(cumAmt, 2));
		lbInstQty.setText(StringUtils.toThousands(instQty));
		lbInstAmt.setText(StringUtils.toThousands(instAmt, 2));
		lbWthAmt.setText(StringUtils.toThousands(wthAmt, 2));
		lbWthQty.setText(StringUtils.toThousands(wthQty));

	}

	/**
	 * Inner class so it can reach refMng. For ObCcsOrder rows the scale becomes the scale of that
	 * instrument's reference item. Other rows, such as instructions, use the field's current
	 * scale, which starts at 2 or at the constructor argument.
	 */
	public class DoubleTableCell<S> extends TableCell<S, Number> {
		private int scale = 2;

		public DoubleTableCell() {
		}

		public DoubleTableCell(int scale) {
			this.scale = scale;
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			// An empty row clears the text, because reused cells would otherwise show a previous
			// value.
			if (!empty) {
				if (item != null) {
					Object cell = this.getTableRow().getItem();
					if (cell instanceof ObCcsOrder) {
						ObCcsOrder order = (ObCcsOrder) cell;
						// Looks up the item by security type, market raw code and security id,
						// unlike the two-argument lookups in newPrice.
						RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
								order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
						if (refItem != null) {
							scale = refItem.getScale();
						}
						Double.valueOf(Math.pow(10, scale));
					}
				}
				setText(StringUtils.toThousands(String.valueOf(item), scale));
			} else {
				setText(null);
			}
		}
	}

}
