/*
 * A JavaFX view that lists positions from the injected model in a table, narrowed by the search
 * text and by one of three check-box filters (fund account, securities account or market) chosen
 * in a combo. Model change events copy the model list and re-filter it on the FX thread into
 * mxList, which backs the table, while filter and search edits re-filter through lstnSearch.
 * Double-clicking a row sends its security data to the trade panel as an event. Close and clear
 * build a confirmation dialog of sell entries with fresh prices and submit to the model only if it
 * is confirmed.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.HkwolunPositionModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class HkwolunPositionQueryPart extends MxPart {
	@FXML
	protected TextField searchText;
    
    @FXML
	protected ComboBox<MxNode> cmbFilter;
    
    @FXML
	protected CheckComboBox<String> ccmbAccnt; // 资金帐号过滤

	@FXML
	private Label lbAccnt;

    @FXML
	protected CheckComboBox<MxNode> ccmbMarket; // 交易市场过滤

	@FXML
	private Label lbMarket;
	
    @FXML
	protected CheckComboBox<String> ccmbSecAcc; // 证券帐号过滤
	
	/**
	 * Raw value of the node chosen in cmbFilter: "" disables the account and market filters, while
	 * "1", "2" and "3" pick the branch used in premise.
	 */
	protected String filterType ="";

	@FXML
	private Label lbSecAcc;
    
    @FXML
	protected TableView<CcsPosition> tablePosition;

	@FXML
	protected TableColumn<CcsPosition, String> colSecId;

	@FXML
	protected TableColumn<CcsPosition, String> colSecName;

	@FXML
	protected TableColumn<CcsPosition, Number> colTotalVol;

	@FXML
	protected TableColumn<CcsPosition, String> colUnit;
	
	@FXML
	protected TableColumn<CcsPosition, Number> colCanVol;

	@FXML
	protected TableColumn<CcsPosition, Number> colCost;
	
    @FXML
	protected TableColumn<CcsPosition, Number> colCostAmt;

	@FXML
	private TableColumn<CcsPosition, Number> colCapital;
	
    @FXML
	protected TableColumn<CcsPosition, Number> colBuyCost;
	
    @FXML
	protected TableColumn<CcsPosition, Number> colTotalProfit;
    
    @FXML
	protected TableColumn<CcsPosition, Number> colProfit;

	@FXML
	protected TableColumn<CcsPosition, Number> colRealizedPl;
	
	@FXML
	protected TableColumn<CcsPosition, Number> colTodayRealizedPl;

	@FXML
	protected TableColumn<CcsPosition, Number> colYield;
	
	@FXML
	protected TableColumn<CcsPosition, Number> colPercent;
	
	@FXML
	protected TableColumn<CcsPosition, Number> colNewPrice;

	@FXML
	protected TableColumn<CcsPosition, MxNode> colMarket;
	
	@FXML
	protected TableColumn<CcsPosition, String> colAcc;
	
	@FXML
	protected TableColumn<CcsPosition, String> colSecAcc;

	@Inject
	private IRefDataMng refMng;

	@Inject
	protected HkwolunPositionModel model;
	
	@Inject
	protected MxAlert alert;

	@Inject
	private IFundAccountService fundService;
	
	@Inject
	private MObjFactory of;

	@Inject
	private CcsCancelFactory ccf;
	
	@Inject
	private DialogFactory df;

	/**
	 * Holds the model rows that pass pd; its list is set as the table's items in createTable, so
	 * updating it refreshes the table.
	 */
	protected MxList<CcsPosition> mxList = new MxList<CcsPosition>();

	/**
	 * Re-entry guards, one per check combo: while a flag is false, that combo's check listeners
	 * ignore changes, so the code's own check/uncheck of "全部" does not trigger them again. Fields
	 * start false, so the checkAll calls during setup are ignored; initCheckComboBox sets all
	 * three to true only at its end.
	 */
	protected boolean accFalg = false;
	
	protected boolean secAccFalg = false;
	
	protected boolean marketFalg = false;
	
	/**
	 * Checked securities accounts as shown in the combo, rebuilt by its checked-items listener; it
	 * can contain "全部", which premise treats as matching every row.
	 */
	protected Set<String> secIds = new HashSet<String>();
	
	/**
	 * Investor ids taken from the checked "id__name" entries; "全部" has no "__", so it is stored as
	 * "全부" unchanged and premise treats it as matching all.
	 */
	protected Set<String> accIds = new HashSet<String>();
	
	private static final Logger logger = LogManager.getLogger(CcsPositionPart.class);
	
	protected String exportName = "港股通持仓查询";

	@FXML
	public void initialize() {
		listener();
		createTable();
		initCheckComboBox();
		refresh();
	}

	private void listener() {
		searchText.textProperty().addListener(lstnSearch);
		model.changedProperty().addListener(lstnModel);
	}


    private void initCheckComboBox() {
		initPosFilterAcc();		
		initPosFilterSecAcc();
		initPosFilterMarket();
		
        // Choosing "1", "2" or "3" shows only that filter's combo and label and hides the other
        // two; any other value leaves visibility as it was. Each change re-runs the search filter.
        MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
		cmbFilter.getItems().addAll(filterTypeNode.getNodes());
		cmbFilter.valueProperty().addListener((ob, oldV, newV) -> {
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
				default:
					break;
			}
			lstnSearch.invalidated(null);
		});

		// Selecting the first filter type fires the value listener above, setting filterType and
		// visibility before the first filtering.
		cmbFilter.getSelectionModel().select(0);
		lstnSearch.invalidated(null);

		accFalg = true;
		marketFalg = true;
		secAccFalg = true;
    }

    private void initPosFilterAcc() {
		List<String> listAccnt = new LinkedList<String>();
		listAccnt.add("全部");
		// Entry 0 is the select-all item "全부"; every other entry is "investId__accountName", and
		// the checked-items listener later splits on "__" to recover the id.
		fundService.getAllFundAccountList().forEach(fund -> {
			listAccnt.add(fund.getInvestId() + "__" + fund.getAccountName());
		});

		ccmbAccnt.getItems().addAll(listAccnt);
		ccmbAccnt.getCheckModel().checkAll();

		// Keeps "全部" consistent with the other items: unchecking any item unchecks it, and
		// checking one item while exactly one item (i.e. "全部" itself) stays unchecked checks it.
		// Example: four items, three checked, the user checks the fourth account → 4 − 3 = 1 →
		// "全部" is checked. The flag is cleared meanwhile, so the "全部" listener does not then check
		// or clear all items.
		for (int i = 1; i < listAccnt.size(); i++) {
			int index = i;
			ccmbAccnt.getItemBooleanProperty(index).addListener((ob, old, now) -> {
				if (accFalg) {
					accFalg = false;
					if (!now) {
						if (ccmbAccnt.getItemBooleanProperty(0).get()) {
							ccmbAccnt.getItemBooleanProperty(0).set(false);
						}
					}
					if (now) {
						if (ccmbAccnt.getItems().size() 
							- ccmbAccnt.getCheckModel().getCheckedItems().size() == 1) {
							ccmbAccnt.getItemBooleanProperty(0).set(true);
						}
					}
					lstnSearch.invalidated(null);
					accFalg = true;
				}
			});
		}

		// Checking "全部" checks every item and unchecking it clears them all; the flag stops the
		// per-item listeners from reacting to each of these changes.
		ccmbAccnt.getItemBooleanProperty(0).addListener((ob, old, now) -> {
			if(now == null){
				return;
			}
			if (accFalg) {
				accFalg = false;
				if (now) {
					ccmbAccnt.getCheckModel().checkAll();
				} else {
					ccmbAccnt.getCheckModel().clearChecks();
				}
				lstnSearch.invalidated(null);
				accFalg = true;
			}
		});

		// Label text is the checked list's toString without its brackets, e.g. "[a__x, b__y]"
		// becomes "a__x, b__y", or "全部" when select-all is checked.
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
			List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if (!listItem.contains("全部")) {
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			
			lbAccnt.setText(accStr);
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
            
            accIds.clear();
            for (String id : ccmbAccnt.getCheckModel().getCheckedItems()) {
                accIds.add(id.split("__")[0]);
            }
		});

		ccmbAccnt.getCheckModel().checkAll();
    }


	private void initPosFilterSecAcc() {
		List<String> listSecAccnt = new LinkedList<String>();
		listSecAccnt.add("全部");
		// Securities account ids come from the model and are stored whole in secIds, with no
		// splitting, unlike fund accounts.
		listSecAccnt.addAll(model.getInvestorSecIds());

		ccmbSecAcc.getItems().addAll(listSecAccnt);
		ccmbSecAcc.getCheckModel().checkAll();

		for (int i = 1; i < listSecAccnt.size(); i++) {
			int index = i;
			ccmbSecAcc.getItemBooleanProperty(index).addListener((ob, old, now) -> {
				if (secAccFalg) {
					secAccFalg = false;
					if (!now) {
						if (ccmbSecAcc.getItemBooleanProperty(0).get()) {
							ccmbSecAcc.getItemBooleanProperty(0).set(false);
						}
					}
					
					if (now) {
						if (ccmbSecAcc.getItems().size() 
							- ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1) {
							ccmbSecAcc.getItemBooleanProperty(0).set(true);
						}
					}
					lstnSearch.invalidated(null);
					secAccFalg = true;
				}
			});
		}

		ccmbSecAcc.getItemBooleanProperty(0).addListener((ob, old, now) -> {
			if(now == null){
				return;
			}
			if (secAccFalg) {
				secAccFalg = false;
				if (now) {
					ccmbSecAcc.getCheckModel().checkAll();
				} else {
					ccmbSecAcc.getCheckModel().clearChecks();
				}
				lstnSearch.invalidated(null);
				secAccFalg = true;
			}
		});

		ccmbSecAcc.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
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

		ccmbSecAcc.getCheckModel().checkAll();
		

    }

	private void initPosFilterMarket() {
		// The first node of this list is taken as the select-all entry; the label listener
		// compares against it, and premise matches all rows when a checked node has raw value
		// "XALL".
		MxNode marketNode = MxNodeFactory.createNew("hkwolun_market_query_code");
		ccmbMarket.getItems().addAll(marketNode.getNodes());
		ccmbMarket.getCheckModel().checkAll();
		
		MxNode nodeAll = marketNode.getNodes().get(0);
		for (int i = 1; i < marketNode.getNodes().size(); i++) {
			int index = i;
			ccmbMarket.getItemBooleanProperty(index).addListener((ob, old, now) -> {
				if (marketFalg) {
					marketFalg = false;
					if (!now) {
						if (ccmbMarket.getItemBooleanProperty(0).get()) {
							ccmbMarket.getItemBooleanProperty(0).set(false);
						}
					}
					
					if (now) {
						if (ccmbMarket.getItems().size() 
							- ccmbMarket.getCheckModel().getCheckedItems().size() == 1) {
							ccmbMarket.getItemBooleanProperty(0).set(true);
						}
					}
					lstnSearch.invalidated(null);
					marketFalg = true;
				}
			});
		}

		ccmbMarket.getItemBooleanProperty(0).addListener((ob, old, now) -> {
			if(now == null){
				return;
			}
			if (marketFalg) {
				marketFalg = false;
				if (now) {
					ccmbMarket.getCheckModel().checkAll();
				} else {
					ccmbMarket.getCheckModel().clearChecks();
				}
				lstnSearch.invalidated(null);
				marketFalg = true;
			}
		});

		ccmbMarket.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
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

	
    @FXML
	public void refresh() {
		model.query();
	}

	/**
	 * A row passes when premise accepts it and the trimmed search text occurs in its security id
	 * or name; empty text matches every row premise accepts, since contains("") is true.
	 */
	protected Predicate<CcsPosition> pd = p -> {
		String txt = searchText.getText().trim();
		if (!premise(p)) {
			return false;
		}
		if (p.getSecId().contains(txt)) {
			return true;
		}
		if (p.getSecName().contains(txt)) {
			return true;
		}
		return false;
	};

	/**
	 * Skipped while the part is hidden. On the FX thread it copies the model list while holding
	 * that list's lock, the same lock lstnSearch uses, filters the copy into mxList, sorts by
	 * security id (a null row compares equal to anything), then re-applies the table's own column
	 * sort.
	 */
	protected InvalidationListener lstnModel = e -> {
		if (!isVisible()) {
			return;
		}
		Platform.runLater(() -> {
			List<CcsPosition> newList = new ArrayList<CcsPosition>();
			synchronized (model.getList()) {
				newList.addAll(model.getList());
			}
			mxList.update(newList, pd);
			Collections.sort(mxList.getList(), (o1, o2) -> {
				if (o1 == null || o2 == null || "".equals(o1) || "".equals(o2)) {
					return 0;
				}
				return o1.getSecId().compareTo(o2.getSecId());
			});
			tablePosition.sort();
		});

	};

	/**
	 * Re-filters the model list into mxList in place; called by the search field and by every
	 * filter listener.
	 */
	protected InvalidationListener lstnSearch = ee -> {
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};
	
	// 1: filter by fund account, 2: by securities account, 3: by market
	public boolean premise(CcsPosition order) {
		System.currentTimeMillis();
		if ("".equals(filterType)) {
			return true;
		}
		
		switch (filterType) {
			case "1":
				if (accIds.contains("全部") || accIds.contains(order.getInvestorId())) {
					return true;
				} else {
					return false;
				}
			case "2":
				if (secIds.contains("全部") || secIds.contains(order.getInverstorSecId())) {
					return true;
				} else {
					return false;
				}
			case "3":
				// Market mode reads the combo's checked nodes on each call rather than a cached
				// set: a checked "XALL" node matches all, otherwise the row's market raw value
				// must equal a checked node's raw value.
				List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
				for (MxNode node : listMarket) {
					if ("XALL".equals(node.getRaw())) {
						return true;
					}
				}				
				for (MxNode mktNode : listMarket) {
					if (mktNode.getRaw().equals(order.getMarket().getRaw())) {
						return true;
					}
				}				
				return false;
			default:
				break;
		}
		return true;
	}

	protected void createTable() {
		// Only a double click on a selected row acts. The event carries code, type, sellable
		// quantity, securities account and market raw value; the sell flag is true whenever
		// sellable volume is zero or more.
		final int doubleClickCount = 2;

		tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, evt -> {
			if (evt.getClickCount() != doubleClickCount) {
				return;
			}
			CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
			if (pos != null) {
				String code = pos.getSecId();
				MEvent e = new MEvent();
				e.put(MxDict.SEC_CODE, code);
				e.put(MxDict.SEC_TYPE, pos.getSecType());
				e.put("parent_id", p.getParent().getParent().getId());
				e.put(MxDict.COUNT, pos.getCanVol());
				e.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0 ? true : false);
				e.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
				e.put(MxDict.T_MARKET, pos.getMarket().getRaw());
				es.sendEvent(MxDict.TRADE_PANEL_SET_CODE, e);
			}
		});


		// Price-like columns use PriceCell (scale per security), buy cost uses BuyCostCell (three
		// decimals), and yield uses YieldTableCell, which colours by sign.
		colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());

		colTotalVol.setCellValueFactory(data -> data.getValue().totalVolProperty());
		colTotalVol.setCellFactory(cell -> new NumberTableCell());

		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());

		colCanVol.setCellValueFactory(data -> data.getValue().canVolProperty());
		colCanVol.setCellFactory(cell -> new NumberTableCell());

		colCost.setCellValueFactory(data -> data.getValue().costProperty());
		colCost.setCellFactory(column -> new PriceCell());
		
		colCostAmt.setCellValueFactory(data -> data.getValue().costAmtProperty());
		colCostAmt.setCellFactory(column -> new PriceCell());

		colProfit.setCellValueFactory(data -> data.getValue().profitProperty());
		colProfit.setCellFactory(column -> new PriceCell());

		colTotalProfit.setCellValueFactory(data -> data.getValue().totalProfitProperty());
		colTotalProfit.setCellFactory(column -> new PriceCell());

		colCapital.setCellValueFactory(data -> data.getValue().capitalizationProperty());
		colCapital.setCellFactory(column -> new PriceCell());

		colBuyCost.setCellValueFactory(data -> data.getValue().buyCostProperty());
		colBuyCost.setCellFactory(column -> new BuyCostCell());

		colRealizedPl.setCellValueFactory(data -> data.getValue().realizedPlProperty());
		colRealizedPl.setCellFactory(column -> new DoubleTableCell());

		colTodayRealizedPl.setCellValueFactory(data -> data.getValue().todayRealizedPlProperty());
		colTodayRealizedPl.setCellFactory(column -> new DoubleTableCell());

		colYield.setCellValueFactory(data -> data.getValue().yieldProperty());
		colYield.setCellFactory(column -> new YieldTableCell<>());

		colPercent.setCellValueFactory(data -> data.getValue().percentProperty());
		colPercent.setCellFactory(column -> new DoubleTableCell());
		
		colNewPrice.setCellValueFactory(data -> data.getValue().nowPriceProperty());
		colNewPrice.setCellFactory(column -> new DoubleTableCell());

		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());

		tablePosition.setPlaceholder(new Label());
		tablePosition.setItems(mxList.getList());
		TableUtils.orgnizeClmWidth(tablePosition);
	}
	
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tablePosition);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tablePosition, exportName);
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}


	@FXML
	public void closePosi() {
		
		CcsPosition position = tablePosition.getSelectionModel().getSelectedItem();
		if (position == null) {
			alert.alert(AlertType.ERROR, "请选中一行进行平仓");
			return;
		}
		if (position.getCanVol() == 0) {
			alert.alert(AlertType.ERROR, "可卖数量为0，无法平仓");
			return;
		}
		
		
		if (model.getPledgeCode().contains(position.getSecId())) {
			alert.alert(AlertType.ERROR, "新标准券" + position.getSecId() + "无法平仓！");
			return;
		}

		List<CcsPosition> posList = new LinkedList<CcsPosition>();
		posList.add(position);

		if (createDialog(posList)) {
			return;
		}

		MEvent event = model.close(position);
		int countSuc = event.getInt(MxDict.SUC_COUNT);
		if (countSuc == 1) {
			alert.alert(AlertType.INFORMATION, "平仓提交成功");
		} else {
			alert.alert(AlertType.ERROR, event.getDesc());
		}
	}
	
    @FXML
	public void clearPosi() {
		if (tablePosition.getItems().size() < 1 ) {
			alert.alert(AlertType.WARNING, "清仓失败：\n表格中没有数据！");
			return;
		}

		List<CcsPosition> posList = new ArrayList<>(tablePosition.getItems()
				.filtered(pos -> {
					if (pos.getCanVol() > 0) {
						if (model.getPledgeCode().contains(pos.getSecId())) {
							return false;
						} else {
							return true;
						}
					} else {
						return false;
					}
				}));
				
		if (posList.size() == 0) {
			alert.alert(AlertType.WARNING, "无可清仓数据");
			return;
		}

		if (createDialog(posList)) {
			return;
		}

		// clear is passed to exe.execute; clear itself posts its result alert back through
		// Platform.runLater.
		exe.execute(() -> {
			clear(posList);
		});
	}
	
	/**
	 * Returns true when the dialog was not confirmed with OK, telling callers to stop; false means
	 * go ahead. Each position becomes an entry with order type 50, side node "50" and the full
	 * sellable volume.
	 */
	private boolean createDialog(List<CcsPosition> posList) {
		CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<CcsCancelEntrust>();

		model.queryMarketItem(posList);
		for (CcsPosition po : posList) {
			CcsCancelEntrust en = ccf.createCcsSingle(po.getExtAccId(), po.getExtSecAccId());
			en.setSec(po.getSecId());
			en.setSecName(po.getSecName());
			en.setAcc(po.getInvestorId());
			en.setSecAcc(po.getInverstorSecId());
			en.setSecType(po.getSecType());
			en.setMarket(po.getMarket().getRaw());
			en.setOrderType(50);
			en.setQuantity(po.getCanVol());
			en.setSide(MxNodeFactory.create("side", Integer.toString(50)));

			try {
				// Price lookup keys on security type plus market raw value, as in PriceCell. The
				// amount is quantity × price, e.g. 1000 × 12.5 = 12500, and the price is also
				// written back to the position. If the lookup throws, the entry keeps no price, is
				// marked with a tip, and is still listed.
				en.setPrice(model.getNewPrice(po.getSecType() + po.getMarket().getRaw(), po.getMarket().getRaw(), po.getSecId()));
				po.setNewPrice(en.getPrice());
				en.setAmt(en.getQuantity() * en.getPrice());
			} catch (MException e) {
				en.setTip("行情获取失败，不下单");
				logger.error("平仓获取行情失败", e);
			}
			enList.add(en);
		}
		obj.setList(enList);
		obj.setDialogType("平仓");
		MxDialog dialog = df.create(obj, "操作确认");
		ButtonType type = dialog.launch();
		if (type != ButtonType.OK) {
			return true;
		}
		return false;
	}
    
	private void clear(List<CcsPosition> list) {
		// model.clear runs on the calling thread, so the alert with the success and failure counts
		// is posted to the FX thread.
		MEvent event = model.clear(list);
		Platform.runLater(() -> {
			alert.alert(AlertType.INFORMATION,
					"清仓提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
		});
	}

	/**
	 * Shows one more decimal than the security's reference scale, e.g. ref scale 3 gives 4
	 * decimals. Because scale is a field of the reused cell, a row with no reference item keeps
	 * whatever scale the cell last used, starting at 3.
	 */
	protected class PriceCell extends DoubleTableCell<CcsPosition> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				CcsPosition posi = CcsPosition.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(posi.getSecType() + posi.getMarket().getRaw(), posi.getMarket().getRaw(),
						posi.getSecId());
				if (refItem != null) {
					scale = refItem.getScale() + 1;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Always formats with three decimals and skips cells without a row item.
	 */
	protected class BuyCostCell extends DoubleTableCell<CcsPosition> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}

				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Formats with grouping and two decimals, e.g. 1234.5 shows "1,234.50", and styles the label
	 * as rise, fall or even by the value's sign.
	 */
	public class YieldTableCell<S> extends TableCell<S, Number> {
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");
		private Label label;

		private YieldTableCell() {
			label = new Label();
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			if (!empty) {
				if (item != null) {
					double value = item.doubleValue();
					label.setText(sDFPrice.format(item));
					if (value > 0) {
						CssUtils.makeRise(label);
					} else if (value < 0) {
						CssUtils.makeFall(label);
					} else if (value == 0) {
						CssUtils.makeEven(label);
					}
				} else {
					label.setText("");
					setGraphic(null);
					setText(null);
				}
			} else {
				label.setText("");
				setGraphic(null);
				setText(null);
			}
			// Runs in every branch, so empty or null cells still show the label, with its text
			// cleared.
			setGraphic(label);
		}
	}
}
