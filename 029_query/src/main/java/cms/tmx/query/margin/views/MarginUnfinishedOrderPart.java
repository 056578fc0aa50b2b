/*
 * Shows the margin-trading orders that are not yet finished in a selectable, searchable table and
 * runs batch cancel and cancel-and-replace on the checked rows. The model pushes changes through
 * its changed property: a snapshot of its list is filtered by the search predicate into mxList,
 * which backs the table. Cancel and cancel-and-replace both build CcsCancelEntrust entries from
 * the checked rows, show a confirmation dialog, then hand the rows to the model and report success
 * and failure counts. For replace, the new price comes from the model using the price type, the
 * float unit and the float value that the spinners and unit label are bound to.
 */
package cms.tmx.query.margin.views;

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
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;
import cms.tmx.query.current.views.CcsReplaceConfirmDialog;
import cms.tmx.query.margin.models.MarginUnfinishedOrderModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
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

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Table view part for unfinished margin orders; initialize wires listeners first so later setup
 * steps already see live updates.
 */
public class MarginUnfinishedOrderPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(MarginUnfinishedOrderPart.class);

    /**
     * Table bound to mxList's list, so rows shown are always the filtered snapshot, not the model
     * list itself.
     */
    @FXML
    protected TableView<ObSingleOrderMargin> tableUnOrder;
    /**
     * Checkbox column backed by each row's selected property; both batch actions act only on rows
     * whose flag is set.
     */
    @FXML
    protected TableColumn<ObSingleOrderMargin, Boolean> selected;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colAccId;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colSecAcc;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colSecId;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colSecName;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colMarket;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colExtOrderId;
    @FXML
    private TableColumn<ObSingleOrderMargin, Number> colPrice;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colOrdType;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colMarketIndicator;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colOrdStatus;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colOrdTime;
    @FXML
    private TableColumn<ObSingleOrderMargin, Number> colOrderQty;
    @FXML
    private TableColumn<ObSingleOrderMargin, Number> colCumQty;
    @FXML
    private TableColumn<ObSingleOrderMargin, Number> colAvgPx;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colInfo;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colUnit;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colUser;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colUserName;
    @FXML
    private TableColumn<ObSingleOrderMargin, String> colReference;
    @FXML
    private TableColumn<ObSingleOrderMargin, Number> colOrderAmt;
    @FXML
    private TableColumn<ObSingleOrderMargin, Number> colFrozenMargin;
    @FXML
    private TableColumn<ObSingleOrderMargin, Number> colPercent;
    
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
    protected Button btnCancelAndOrder;
    @FXML
    protected Button btnOrderCancel;

    /**
     * Holds the order list, the price-type settings and the cancel and cancel-and-replace calls
     * this part delegates to.
     */
    @Inject
    protected MarginUnfinishedOrderModel model;

    /**
     * Reference data lookup used by the price cells to pick the decimal scale per security.
     */
    @Inject
    private IRefDataMng refMng;

    @Inject
    protected MxAlert alert;
    @Inject
    protected MObjFactory of;
    
    @Inject
    protected IUiRightService rightsModel;
    
    /**
     * 委托价格调整单位
     */
    public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";
    /**
     * 委托价格调整单位--百分比
     */
    public static final String PRICE_ADJUST_UNIT_PERCENT = "1";
    /**
     * Message shown when a batch action is started with no row checked.
     */
    public static final String TIP = "请选择要进行操作的记录";
    
    /**
     * Filtered, table-facing copy of the model's orders; the header checkbox and both batch
     * actions read its list.
     */
    protected MxList<ObSingleOrderMargin> mxList = new MxList<>();
    
    /**
     * Keeps the percent and unit spinners together so that setVisible on the group shows the named
     * one of the pair.
     */
    private MxGroup group = new MxGroup();

   	/**
     * 设置
     */
    @Inject
    private UserPreOrderTips setTips;
    
    /**
     * Header checkbox of the selected column; toggling it checks or unchecks every row currently
     * in mxList.
     */
    protected CheckBox checkBox = new CheckBox();
    /**
     * Locks mxList's list while writing each row's selected flag, so rows aren't replaced mid-loop
     * by a model update.
     */
    protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
        synchronized (mxList.getList()) {
            mxList.getList().forEach(e -> e.setSelected(now));
        }
    };

    /**
     * Search filter: a row matches when the trimmed search text occurs in its security id, symbol,
     * order id or investor id, or when extend accepts it; an empty box therefore matches every
     * row, since contains("") is true.
     */
    protected Predicate<ObSingleOrderMargin> pd = en -> {
        String text = searchText.getText().trim();
        if (en.getInstrument().getSecurityId().contains(text)) return true;
        if (en.getInstrument().getSymbol().contains(text)) return true;
        if (en.getOrderId().contains(text)) return true;
        if (en.getInvestorId().contains(text)) return true;
        if (extend(en)) return true;
        return false;
    };

    /**
     * Takes a snapshot of the model list under the model list's own lock, so the FX-thread update
     * below never iterates the live list while it changes.
     */
    protected InvalidationListener lstnModel = ob -> {
        List<ObSingleOrderMargin> newList = Collections.synchronizedList(new ArrayList<>());       
        synchronized (model.getObList()){
        	newList.addAll(model.getObList());
        }
        // The filtered list replaces mxList's content on the FX thread, newest order time first,
        // e.g. 10:05 ahead of 09:30.
        Platform.runLater(() -> {
        	mxList.update(newList, pd);
            Collections.sort(mxList.getList(), (o1, o2) -> {return o2.getOrdTime().compareTo(o1.getOrdTime());});
            // Reapplies whatever column sort the user chose, which overrides the time order above
            // when a sort column is set.
            tableUnOrder.sort();
        });
    };
    
    /**
     * Refilters the model's current list each time the search text changes.
     */
    protected InvalidationListener lstnSearch = ob -> {
        mxList.filter(model.getObList(), pd);
    };
    
    @Inject
    protected CcsCancelFactory ccf ;
    
    @Inject
    protected DialogFactory df; 
    
    @FXML
    public void initialize() {
        // Listeners are attached before refresh so the query result triggered there reaches the
        // table through lstnModel.
        listener();
        initValues();
        createTableView();
        refresh();
        bind();
        checkRights();
        isPop();
    }

    private void listener() {
        checkBox.selectedProperty().addListener(lstnCheckBox);
        searchText.textProperty().addListener(lstnSearch);
        model.changedProperty().addListener(lstnModel);
    }

    /**
     * Removes the three listeners added in listener, so the model and controls stop calling into
     * this part after disposal.
     */
    @PreDestroy
    private void close() {
        checkBox.selectedProperty().removeListener(lstnCheckBox);
        model.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);
    }
    
    private void checkRights() {
    };

    /**
     * Two-way bindings make the combo box value, the percent editor text and the unit label text
     * the model's price type, price float and float unit.
     */
    protected void bind() {
        cmbPriceTp.setItems(model.getPriceType().getNodes());
        model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
        model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
        cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
    }

    /**
     * Sets the unit label from a node built from the price-adjust-unit key and value, makes the
     * label a click toggle, and prepares both spinners with the percent spinner shown first.
     */
    protected void initValues() {
    	MxNode node = MxNodeFactory.create(PRICE_ADJUST_UNIT, PRICE_ADJUST_UNIT_PERCENT);
        labFloatU.textProperty().setValue(node.getValue());
        labFloatU.setOnMouseClicked(event -> changePriceUnit());
        labFloatU.getStyleClass().add("lbPercentYuan");

        group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);

        // Default texts for the two spinners: three decimals for the unit spinner, two for the
        // percent spinner.
        spnPriceFlU.getEditor().setText("0.000");
        spnPriceFlP.getEditor().setText("0.00");
        SpinnerUtils.arrowsStyle(spnPriceFlP);
        SpinnerUtils.arrowsStyle(spnPriceFlU);

        new DoubleSpinnerCtrl(false, 3, 3, 1000.0).ctrl(spnPriceFlU);
        new DoubleSpinnerCtrl(false, 2, 2, 100.0).ctrl(spnPriceFlP);
    }

    /**
     * Flips between percent and yuan units; the label text is bound to the model's float unit, so
     * the flip also changes the unit that getNewPrice receives during cancel-and-replace.
     */
    protected void changePriceUnit() {
        if ("%".equals(labFloatU.getText())) {
            labFloatU.setText("元");
            group.setVisible(spnPriceFlU);
            // The editor being hidden and the one being shown are handed to MxBindings, so the
            // model's price float follows the visible spinner.
            MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlP.getEditor().textProperty(), spnPriceFlU.getEditor().textProperty());
        } else {
            labFloatU.setText("%");
            group.setVisible(spnPriceFlP);
            MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlU.getEditor().textProperty(), spnPriceFlP.getEditor().textProperty());
        }
    }

    /**
     * Maps each column to a row property and assigns formatting cells: PriceCell for price, order
     * amount and frozen margin, AvgPriceCell for average price, number cells for quantities.
     */
    protected void createTableView() {
        selected.setGraphic(checkBox);
        selected.setCellValueFactory(data -> {return data.getValue().selectedProperty();});
        selected.setCellFactory(data -> {return new MxCheckBoxTableCell<>();});
        selected.setSortable(false);
        // The table must be editable or the checkbox cells cannot change a row's selected flag.
        selected.getTableView().setEditable(true);

        colAccId.setCellValueFactory(data -> {return data.getValue().investorIdProperty();});
        colSecAcc.setCellValueFactory(data -> {return data.getValue().investorSecIdProperty();});
        colSecId.setCellValueFactory(data -> {return data.getValue().securityIdProperty();});
        colSecName.setCellValueFactory(data -> {return data.getValue().securityNameProperty();});
        colMarket.setCellValueFactory(data -> {return data.getValue().marketProperty();});
        colUnit.setCellValueFactory(data -> {return data.getValue().unitProperty();});
        colUser.setCellValueFactory(data -> {return data.getValue().userIdProperty();});
        colUserName.setCellValueFactory(data -> {return data.getValue().userNameProperty();});
        colReference.setCellValueFactory(data -> {return data.getValue().referenceProperty();});
        colExtOrderId.setCellValueFactory(data -> {return data.getValue().extOrderIdProperty();});
        colOrdType.setCellValueFactory(data -> {return data.getValue().ordTypeDescProperty();});
        colMarketIndicator.setCellValueFactory(data -> {return data.getValue().marketIndicatorProperty();});
        colOrdStatus.setCellValueFactory(data -> {return data.getValue().statusProperty();});
        colOrdTime.setCellValueFactory(data -> {return data.getValue().ordTimeProperty();});
        colInfo.setCellValueFactory(data -> {return  data.getValue().errInfoProperty();});
        // The error-info column uses a dedicated cell that is given this part.
        colInfo.setCellFactory(data -> {return new MarginUnfinishedOrderPartErrInfoCell(this);});
        colOrderQty.setCellValueFactory(data -> {return data.getValue().orderQtyProperty();});
        colOrderQty.setCellFactory(data -> new NumberTableCell<>());
        colCumQty.setCellValueFactory(data -> {return data.getValue().cumQtyProperty();});
        colCumQty.setCellFactory(data -> new NumberTableCell<>());
        colPrice.setCellValueFactory(data -> {return data.getValue().priceProperty();});
		colPrice.setCellFactory(data -> {return new PriceCell();});
        colAvgPx.setCellValueFactory(data -> {return data.getValue().avgPxProperty();});
        colAvgPx.setCellFactory(data -> {return new AvgPriceCell();});
        colOrderAmt.setCellValueFactory(data -> {return data.getValue().orderAmountProperty();});
        colOrderAmt.setCellFactory(data -> {return new PriceCell();});
        colFrozenMargin.setCellValueFactory(data -> {return data.getValue().frozenMarginProperty();});
        colFrozenMargin.setCellFactory(data -> {return new PriceCell();});
        colPercent.setCellValueFactory(data -> {return data.getValue().donePercentProperty();});
        colPercent.setCellFactory(data -> {return new DoubleTableCell<>();});

        // mxList's list backs the table and an empty label serves as placeholder, so an empty
        // result shows no text.
        tableUnOrder.setItems(mxList.getList());
        tableUnOrder.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableUnOrder);
    }


    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tableUnOrder,1, 0);
    }

    @FXML
    public void exportExcel() {
        try {
            // Export failures are logged and shown to the user in an error alert instead of being
            // thrown.
            ExcelUtils.writeExcel(tableUnOrder,"融资融券未完成委托查询", 1, tableUnOrder.getColumns().size() - 1);
        } catch (Exception e) {
        	logger.error("导出EXCEL异常", e);
        	alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }

    }

    /**
     * Asks the model to query again; results arrive later through lstnModel.
     */
    @FXML
    protected void refresh() {
        model.query();
    }
    
    /**
     * 批量撤单
     */
    @FXML
    protected void orderCancel() {
    	// Collects the checked rows as a filtered view and cancels them with the default dialog
    	// title and isDiskless false.
    	ObservableList<ObSingleOrderMargin> list = mxList.getList().filtered(p -> p.isSelected());
        ordersCancel(list,"撤单确认",false);
    }
    
    
    /**
     * 撤单
     * @param list
     * @param dialogName
     * @param isDiskless
     */
    protected void ordersCancel(List<ObSingleOrderMargin> list,String dialogName,boolean isDiskless) {
    	// Stops when alert.check rejects an empty selection; the confirmation dialog only appears
    	// when the model asks for it, and a declined dialog ends the call with nothing cancelled.
    	if (!alert.check(!list.isEmpty(), Alert.AlertType.ERROR, TIP)) {
			return;
		} 
    	
    	if (model.isPopBeforeCancel() && createDialog(list,dialogName,isDiskless)) {
    		return;
		}
        if ( list.size() < 1) {
        	alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
        	return;
        }
        // The summary reports the model's success count and the rest as failures, e.g. 5 selected
        // and 3 accepted gives 3 and 2; it goes through alert.check with the negated
        // cancel-order-tips setting as its condition.
        int success = model.cancel(list);
        alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, new StringBuilder("撤单提交成功：").append(success)
			.append("笔\n失败：").append(list.size() - success).append("笔").toString());
    }
    
    /**
     * 弹出撤单确认框
     * @param list
     * @param dialogName
     * @param isDiskless
     * @return 用户未确认时返回true
     */
    private boolean createDialog(List<ObSingleOrderMargin> list,String dialogName,boolean isDiskless){
    	// Builds one confirmation entry per row and returns true when the dialog closes with
    	// anything but OK, which tells ordersCancel to stop.
    	CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
    	List<CcsCancelEntrust> enList = new LinkedList<>();
    	for (ObSingleOrderMargin or : list) {
			CcsCancelEntrust en = ccf.createCcsSingle(or.getExtCashAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecurityId());
			en.setOrderId(or.getOrderId()); 
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId());
			en.setSecAcc(or.getInvestorSecId());
			en.setSecType(or.getInstrument().getSecurityType());
			en.setMarket(or.getInstrument().getMarket());
			// The order type value is parsed as an integer, so a non-numeric value throws
			// NumberFormatException here.
			en.setOrderType(Integer.parseInt(or.getOrdType().getValue()));
			MxNode side = MxNodeFactory.create("side", or.getSide().getValue());
			en.setSide(side);
			en.setMarketIndicator(or.getMarketIndicator());
			// The tip stays null when the external order id is empty, so the dialog gets no
			// order-number line.
			en.setTip(("".equals(or.getExtOrderId()))?null:new StringBuilder("委托编号：").append(or.getExtOrderId()).toString());
			// Only the unfilled part is cancelled: orderQty 1000 with cumQty 300 gives 700.
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			en.setPrice(or.getPrice());
			// For XSHG bonds the amount carries an extra factor of 10: 700 at 10.5 gives 73500
			// instead of 7350.
			if ("XSHG".equals(or.getInstrument().getMarket()) && "BOND".equals(or.getInstrument().getSecurityType())) {
				en.setAmt(en.getQuantity()*en.getPrice()*10);
			} else {
				en.setAmt(en.getQuantity()*en.getPrice()); 
			}
			enList.add(en);
		}
    	obj.setMargin(true);
		obj.setList(enList);
		obj.setDialogType("撤单");
		obj.setIsDiskless(isDiskless);
		MxDialog dialog = df.create(obj,dialogName);
    	if (dialog.launch() != ButtonType.OK) {
			return true;
		}
    	return false;
    }
    
    protected void orderCancelOne(ObSingleOrderMargin order) {

    }

	/**
     * 撤单重下
     */
	@FXML
	private void cancelAndOrder() {
		// Builds replace entries from the checked rows, skips repayment-type rows, prices each
		// with the model's new-price rule, shows the confirmation dialog and submits only rows
		// marked as replaceable.
		ObservableList<ObSingleOrderMargin> list = mxList.getList().filtered(p -> p.isSelected());
		if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) {
			return;
		}
		CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		// Runs before the loop so the model can refresh market data for the selected rows ahead of
		// the getNewPrice calls.
		model.queryMarketItem(list);
		// 标志是否有还款或还券的订单
		boolean isMarginPayOff = false;
		int payOffNum = 0, totalNum = list.size();
		for (ObSingleOrderMargin or : list) {
			// Rows whose instrument market indicator is one of the two repayment kinds get no
			// entry and are counted in payOffNum.
			if ("现券还券".equals(or.getInstrument().getMarketIndicator())||"直接还款".equals(or.getInstrument().getMarketIndicator())) {
				isMarginPayOff = true;
				payOffNum++;
				continue;
			}
			CcsCancelEntrust en = ccf.createCcsSingle(or.getExtCashAccntId(), or.getExtSecAccntId());
			en.setSec(or.getInstrument().getSecurityId());
			en.setSecName(or.getInstrument().getSymbol());
			en.setAcc(or.getInvestorId()); 
			en.setSecAcc(or.getInvestorSecId());
			en.setSecType(or.getInstrument().getSecurityType());
			en.setMarket(or.getInstrument().getMarket());
			// 盘后固定价
			if ("80".equals(or.getOrdType().getValue())) {
				en.setOrderTypeStr("盘后固定价");
			}
			en.setOrderType(Integer.parseInt(or.getOrdType().getValue()));
			en.setOrderId(or.getExtOrderId());
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			MxNode side = MxNodeFactory.create("side", or.getSide().getValue());
			en.setSide(side);
			en.setMarketIndicator(or.getMarketIndicator());
			// The new price comes from the price type's raw value parsed as an int, plus the
			// current float unit and float value; it is stored on the row as well.
			en.setPrice(model.getNewPrice(or, StringUtils.parseInt(model.getPriceType().getRaw()), model.getFloatUnit(), model.getPriceFloat()));
			or.setNewPrice(en.getPrice());
			// Same XSHG bond factor of 10 as in createDialog, applied to the new price.
			if ("XSHG".equals(or.getInstrument().getMarket()) && "BOND".equals(or.getInstrument().getSecurityType())) {
				en.setAmt(en.getQuantity()*en.getPrice()*10);
			} else {
				en.setAmt(en.getQuantity()*en.getPrice());
			}
			// 限价委托的新价格与原委托价格相同时，不撤单重下
		    if (OrdType.ORD_TYPE_LIMIT.equals(or.getOrdType()) && 
		    		Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice())) {
		            en.setTip(("".equals(or.getExtOrderId()))?null:new StringBuilder("与原委托价格相同，无需撤单重下。委托编号：").append(or.getExtOrderId()).toString());
					// A limit order whose new price is bit-for-bit equal to its old one is marked
					// not replaceable and flagged modified so it sorts to the top of the dialog;
					// doubleToLongBits treats 0.0 and -0.0 as different prices.
					or.setCanCancelReplace(false);
					en.setIsModified(true);
			} else {
					or.setCanCancelReplace(true);
					en.setTip(("".equals(or.getExtOrderId()))?null:new StringBuilder("委托编号：").append(or.getExtOrderId()).toString());
			}
			enList.add(en);
		}
		// 当选择的操作都是还款或还券时，不允许撤单重下
		if(totalNum == payOffNum) {
			// Raised only when every selected row is a repayment row, e.g. 2 of 2; with 1 of 2 the
			// dialog still opens and is told a repayment row was present.
			alert.alert(Alert.AlertType.WARNING, "该业务类型不支持撤单重下！");
			return;
		}
		// Entries whose price would not change are moved ahead of the others in the dialog.
		sort(enList);
		obj.setMargin(true);
		obj.setList(enList);
		obj.setMarginPayOff(isMarginPayOff);
		obj.setDialogType("撤单重下");
		MxDialog dialog = df.create(obj,"撤单重下确认");
		if (dialog.launch() != ButtonType.OK) {
			return;
		}
        if (list.size() < 1) {
        	alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单重下！");
        	return;
        }
        // Only rows with the canCancelReplace flag set are sent; this method sets it false for
        // unchanged limit orders and true for the other rows it builds entries for.
        List<ObSingleOrderMargin> filteredList = list.filtered(or -> or.isCanCancelReplace());
        if (filteredList.size() < 1) {
        	alert.alert(Alert.AlertType.WARNING, "订单不符合撤单重下条件。");
        	return;
        }
        // The failure figure is the selected count minus the successes, so with 3 selected, 2
        // submitted and 2 accepted it reads 2 and 1.
        int success = model.cancelAndOrder(filteredList);
        alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION, new StringBuilder("撤单重下提交成功：").append(success)
			.append("笔\n失败：").append(list.size() - success).append("笔").toString());
	}
	
	/**
	 * 将委托价格不变的记录排到最上面
	 * @param enList
	 */
	private void sort(List<CcsCancelEntrust> enList) {
		// Entries flagged modified come first; Collections.sort is stable, so entries with equal
		// flags keep their original order.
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
	};
	
    /**
     * Extra search match used by pd; returns false here, so only the four built-in fields match
     * unless a subclass overrides it.
     */
    public boolean extend(ObSingleOrderMargin en) {
        return false;
    }

    /**
     * Picks the model's type from the upper-cased id two parents above p; only the stock
     * unfinished-order id sets a type, and doSet runs in every case.
     */
    protected void isPop() {
    	String parentId = p.getParent().getParent().getId().toUpperCase();
    	switch (parentId) {
		case "CMS-TMX-STOCK-PART-UNFINISHEDORDER":
			model.setType("1", "200001");
			break;
		default:
			break;
		}
        model.doSet();
    }
	
    /**
     * Cell showing the side as a label with the rise style for buy and the fall style for every
     * other side.
     */
    private class SideCell extends TableCell<ObSingleOrderMargin, Side> {

        private Label label = new Label();

        private SideCell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(Side value, boolean empty) {
            super.updateItem(value, empty);
            // Empty cells drop the label so reused cells show nothing.
            if (empty) {
                setGraphic(null);
                return;
            }

            label.setText(value.toString());
            switch (value) {
                case SIDE_BUY:
                    CssUtils.makeRise(label);
                    break;
                default:
                    CssUtils.makeFall(label);
            }
            setGraphic(label);
        }

    }
	
    /**
     * Formats a price with the decimal scale from the security's reference data, falling back to 3
     * decimals.
     */
    @SuppressWarnings("rawtypes")
	private class PriceCell extends DoubleTableCell<ObSingleOrderMargin> {
		@SuppressWarnings("unchecked")
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			
			if (!empty) {
                // Without a row item the cell keeps the text set by the base cell.
                if (getTableRow() == null || getTableRow().getItem() == null) return;
                final ObSingleOrderMargin order = getTableRow().getItem();
                int scale = 3;

                if (order.getInstrument().getSecurityId() == null || order.getInstrument().getSecurityType() == null) {
                }
                else {
                    // The lookup is skipped when the security id or type is null, and the default
                    // scale is used.
                    RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
                    if (refItem != null) {
                    	scale = refItem.getScale();
                	}
                }
                // E.g. 10.5 with a reference scale of 2 is shown with two decimals, or with three
                // when no reference item is found.
                setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
    
    /**
     * Same lookup as PriceCell but shows one decimal more than the reference scale for averaged
     * fill prices.
     */
    @SuppressWarnings("rawtypes")
	private class AvgPriceCell extends DoubleTableCell<ObSingleOrderMargin> {
		@SuppressWarnings("unchecked")
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			
			if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) return;
                final ObSingleOrderMargin order = getTableRow().getItem();
                int scale = 3;

                if (order.getInstrument().getSecurityId() == null || order.getInstrument().getSecurityType() == null) {
                }
                else {
                    RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
                    if (refItem != null) {
                    	// A reference scale of 2 gives 3 decimals, the same as the default used
                    	// when no reference item exists.
                    	scale = refItem.getScale() + 1;
                	}
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
}
