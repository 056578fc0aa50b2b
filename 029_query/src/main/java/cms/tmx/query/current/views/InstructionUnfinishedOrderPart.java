/*
 * Shows the unfinished orders of one instruction in a table and lets the user cancel them or
 * cancel and re-enter them at an adjusted price. The injected model owns the order list. When it
 * changes, lstnModel copies it and, on the FX thread, rebuilds mxList through the pd filter.
 * Typing in the search box refilters through lstnSearch, and the header check box selects every
 * visible row. The cancel actions turn the selected orders into CcsCancelEntrust rows for a
 * confirm dialog, then hand the orders to the model. Listeners are added in listener() and removed
 * in close(), and refresh() does nothing until setInstruction() has been called.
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
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.models.InstructionUnfinishedOrderModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionUnfinishedOrderPart extends MxPart {

	private static final Logger logger = LogManager.getLogger(InstructionUnfinishedOrderPart.class);

    @FXML protected TableView<CcsOrder> tableUnOrder;
    /**
     * Each cell is bound to the order's own selectedProperty, so ticking a row marks the CcsOrder
     * itself, which is what the cancel actions filter on.
     */
    @FXML protected TableColumn<CcsOrder, Boolean> selected;
    @FXML private TableColumn<CcsOrder, String> colSecId;
    @FXML private TableColumn<CcsOrder, String> colSecName;
    @FXML private TableColumn<CcsOrder, MxNode> colSecSide;
    @FXML private TableColumn<CcsOrder, String> colOrdTime;
    @FXML private TableColumn<CcsOrder, MxNode> colOrdStatus;
    @FXML private TableColumn<CcsOrder, MxNode> colMarket;
    @FXML private TableColumn<CcsOrder, String> colUnit;
    @FXML private TableColumn<CcsOrder, String> colOrderId;
    @FXML private TableColumn<CcsOrder, String> colAccId;
    @FXML private TableColumn<CcsOrder, String> colSecAcc;
    @FXML private TableColumn<CcsOrder, Number> colPrice;
    @FXML private TableColumn<CcsOrder, Number> colOrderQty;
    @FXML private TableColumn<CcsOrder, Number> colOrderAmt;
    @FXML private TableColumn<CcsOrder, Number> colFrozenAmt;
    @FXML private TableColumn<CcsOrder, Number> colDoneVol;
    @FXML private TableColumn<CcsOrder, Number> colPercent;
    @FXML private TableColumn<CcsOrder, Number> colAvgPrice;
    @FXML private TableColumn<CcsOrder, String> colBaseId;
    @FXML private TableColumn<CcsOrder, String> colType;
    @FXML private TableColumn<CcsOrder, String> colInfo;
    @FXML private TableColumn<CcsOrder, String> colUser;
    @FXML protected TableColumn<CcsOrder, String> colReference;
    @FXML private TableColumn<CcsOrder, String> colPortfolioId;
    @FXML private TableColumn<CcsOrder, String> colPortfolioName;
    /**
     * Its text feeds the pd predicate, both through lstnSearch and whenever lstnModel rebuilds the
     * list.
     */
    @FXML protected TextField searchText;
    @FXML protected ComboBox<MxNode> cmbPriceTp;
    @FXML protected Spinner<Double> spnPriceFlP;
    @FXML protected Spinner<Double> spnPriceFlU;
    /**
     * Shows "%" or "元", acts as the toggle between the percent and yuan spinners, and is bound
     * both ways to the model's float unit.
     */
    @FXML protected Label labFloatU;
    /**
     * Visibility and enablement of this box and of btnOrderCancel are tied to rights keys chosen
     * in checkRights.
     */
    @FXML protected HBox boxCancelAndOrder;
    @FXML protected Button btnOrderCancel;
    @FXML protected Button btnAllOrderCancel;

    @Inject
    private IFundAccountService fundService;
    @Inject protected InstructionUnfinishedOrderModel model;
    /**
     * Stays null until setInstruction is called, and refresh() returns early while it is null.
     */
    private Instruction instruction;
    @Inject private IRefDataMng refMng;
    @Inject protected MxAlert alert;
    @Inject protected MObjFactory of;
    @Inject protected IUiRightService rightsModel;

    public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";
    public static final String PRICE_ADJUST_UNIT_PERCENT = "1";

    /**
     * Message shown when an action is started with no rows to act on.
     */
    public static final String TIP = "请选择要进行操作的记录";

    /**
     * Holds the rows the table displays, which are the model's orders that pass pd, not the whole
     * model list.
     */
    protected MxList<CcsOrder> mxList = new MxList<>();
    /**
     * Keeps the two price-float spinners together so only the one for the current unit is visible.
     */
    private MxGroup group = new MxGroup();
    @Inject private UserPreOrderTips setTips;

    /**
     * Header check box of the selected column; lstnCheckBox copies its state onto every row in
     * mxList.
     */
    protected CheckBox checkBox = new CheckBox();
    /**
     * Selects the rights keys in checkRights and the type codes in isPop; it starts as "" and
     * matches none of their cases.
     */
    private String instructionPartId = "";

	public InstructionUnfinishedOrderPart() {
	}

	/**
	 * The order matters: initValues sets the label and spinner text before bind() runs. Each
	 * model.xxx().bindBidirectional(control) call first copies the control's value into the model,
	 * so the model starts from these values.
	 */
	@FXML
	public void initialize() {
		initValues();
		createTableView();
		bind();
		listener();

		// Posts a bond-trade input event with the clicked order's security code and raw market,
		// but only when the id two parent levels up, with '-' turned into '.', matches the bond
		// unfinished-order part id. Clicks on empty space leave no selected order and are ignored.
		tableUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            CcsOrder order = tableUnOrder.getSelectionModel().getSelectedItem();
            if (order == null) {
                return;
            }
	    	if (p.getParent().getParent().getId().replaceAll("-", ".").equals("cms.tmx.bond.part.unfinishedorder")) {
	    		MEvent e = new MEvent();
	    		e.put(MxDict.SEC_CODE, order.getSecId());
	    		e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
	    		es.postEvent(MxTopic.INPUT_BOND_TRADE, e);
	    	}
        });
	}

	/**
	 * An IOException from loadFXML is caught and dropped here, so the part builds without a view
	 * in that case.
	 */
	@PostConstruct
	public void init() {
		try {
			loadFXML();
		} catch (IOException ignore) {}
	}

	/**
	 * Each listener added here is removed in close(); new listeners need a matching removal there.
	 */
	protected void listener() {
		searchText.textProperty().addListener(lstnSearch);
		model.changedProperty().addListener(lstnModel);
		checkBox.selectedProperty().addListener(lstnCheckBox);
	}

	@PreDestroy
	protected void close() {
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		checkBox.selectedProperty().removeListener(lstnCheckBox);
	}

	/**
	 * Maps the hosting instruction part id to a pair of rights keys, one for the
	 * cancel-and-reorder box and one for the cancel button. Any other id, including the default
	 * "", registers both with empty keys.
	 */
	public void checkRights() {
		if (instructionPartId == null) {
			return;
		}

		String unOrderUpdate = "", unCancel = "";
		switch (instructionPartId) {
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-INSTRUCT-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.portfolio.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.portfolio.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCT-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.regular.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.regular.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-BASKET-INSTRUCTION-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.basket.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.basket.unfinished.query_cancel";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-BASKET-INSTRUCTION-QUERY":
			unOrderUpdate = "cms.tmx.instructions.part.portfolio.basket.unfinished.query_update";
			unCancel = "cms.tmx.instructions.part.portfolio.basket.unfinished.query_cancel";
			break;
		}
		if (boxCancelAndOrder != null)
			rightsModel.registerCheck(boxCancelAndOrder, unOrderUpdate);
		if (btnOrderCancel != null)
			rightsModel.registerCheck(btnOrderCancel, unCancel);
	}

	/**
	 * The combo box is bound the other way round from the two text bindings, so it takes its
	 * starting value from the model's price type.
	 */
	protected void bind() {
		cmbPriceTp.setItems(model.getPriceType().getNodes());
		model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
		model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
		cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
	}

	/**
	 * Subclass hook that runs before any text match in pd; returning false hides an order whatever
	 * the search text is.
	 */
	protected boolean premise(CcsOrder en) {
		return true;
	}

	/**
	 * Runs the model listener by hand so the table is rebuilt from the current model list when the
	 * part is shown.
	 */
	public void onVisit() {
		lstnModel.invalidated(null);
	}

	/**
	 * The percent spinner editor starts at "0.00" with two decimals and the yuan spinner at
	 * "0.000" with three, matching the precisions given to the two DoubleSpinnerCtrl instances.
	 */
	protected void initValues() {
		MxNode node = MxNodeFactory.create(PRICE_ADJUST_UNIT, PRICE_ADJUST_UNIT_PERCENT);
		labFloatU.textProperty().setValue(node.getValue());

		labFloatU.setOnMouseClicked(s -> {
			changePriceUnit();
		});

		labFloatU.getStyleClass().add("lbPercentYuan");
		// Both spinners join the group, and the percent spinner is the one made visible at start.
		group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);

		spnPriceFlU.getEditor().setText("0.000");
		spnPriceFlP.getEditor().setText("0.00");

		SpinnerUtils.arrowsStyle(spnPriceFlP);
		SpinnerUtils.arrowsStyle(spnPriceFlU);

		new DoubleSpinnerCtrl(false, 3, 3, 1000D).ctrl(spnPriceFlU); //浮动元
		new DoubleSpinnerCtrl(false, 2, 2, 100D).ctrl(spnPriceFlP); //浮动百分比
	}

	/**
	 * Flips the unit between "%" and "元", shows the matching spinner and calls MxBindings with the
	 * old editor first and the newly shown one second. The model's price float therefore follows
	 * whichever spinner is on screen. Because the label is bound to the model's float unit, each
	 * click also changes that value.
	 */
	protected void changePriceUnit() {
		if ("%".equals(labFloatU.getText())) {
			labFloatU.setText("元");
			group.setVisible(spnPriceFlU);
			MxBindings.bindBidirectional(model.priceFloatProperty(),
				 spnPriceFlP.getEditor().textProperty(),
				 spnPriceFlU.getEditor().textProperty()
					 );
		} else {
			labFloatU.setText("%");
			group.setVisible(spnPriceFlP);
			MxBindings.bindBidirectional(model.priceFloatProperty(),
					spnPriceFlU.getEditor().textProperty(),
					spnPriceFlP.getEditor().textProperty());
		}
	}

	/**
	 * Wires every column to a CcsOrder value. Live properties are used for the check box, security
	 * id, name and market. The other columns get a one-off property built from the getter, and
	 * they only change on screen when the table refreshes.
	 */
	protected void createTableView() {
		/* 复选框 */
		selected.setGraphic(checkBox);
		selected.setCellValueFactory(data -> {
			return data.getValue().selectedProperty();
		});
		selected.setCellFactory(column -> {
			return new MxCheckBoxTableCell<CcsOrder, Boolean>();
		});
		selected.setSortable(false);
		// The table must be editable for the check box cells to accept clicks.
		selected.getTableView().setEditable(true);

		colSecId.setCellValueFactory(data -> {
			return data.getValue().getInstrument().secIdProperty();
		});
		colSecName.setCellValueFactory(data -> {
			return data.getValue().getInstrument().symbolProperty();
		});
		colSecSide.setCellValueFactory(data -> {
			return new SimpleObjectProperty<MxNode>(data.getValue().getSide());
		});

		colSecSide.setCellFactory(column -> {
			return new SideCell();
		});

		colPrice.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getPrice());
		});

		colPrice.setCellFactory(column -> {
			return new PriceCell();
		});

		colOrderQty.setCellValueFactory(data -> {
			return new SimpleIntegerProperty(data.getValue().getOrderQty());
		});
		colOrderQty.setCellFactory(column -> {
			return new NumberTableCell<CcsOrder>();
		});
		colOrderAmt.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getOrderAmt());
		});
		colOrderAmt.setCellFactory(column -> {
			return new PriceCell();
		});
		colFrozenAmt.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getFrozenMargin());
		});
		colFrozenAmt.setCellFactory(column -> {
			return new PriceCell();
		});
		colDoneVol.setCellValueFactory(data -> {
			return new SimpleIntegerProperty(data.getValue().getCumQty());
		});
		colDoneVol.setCellFactory(column -> {
			return new NumberTableCell<CcsOrder>();
		});
		colPercent.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getDonePercent());
		});
		colPercent.setCellFactory(column -> {
			return new DoubleTableCell<CcsOrder>();
		});
		colAvgPrice.setCellValueFactory(data -> {
			return new SimpleDoubleProperty(data.getValue().getAvgPx());
		});
		colAvgPrice.setCellFactory(column -> {
			return new AvgPriceCell();
		});

		colType.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getOrdTypeDesc());
		});
		colBaseId.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getBaseId());
		});
		colOrdTime.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getOrdTime());
		});
		colOrdStatus.setCellValueFactory(data -> {
			return new SimpleObjectProperty<MxNode>(data.getValue().getOrdStatus());
		});
		colMarket.setCellValueFactory(data -> {
			return data.getValue().getInstrument().marketProperty();
		});
		colUnit.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getUnit());
		});
		colOrderId.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getOrderId());
		});
		colAccId.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getInvestorId());
		});
		colSecAcc.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getInverstorSecId());
		});

		colInfo.setCellValueFactory(data -> {
			return new SimpleStringProperty(data.getValue().getErrInfo());
		});

        colInfo.setCellFactory(column -> {
        	return new InstructionUnfinishedOrderPartErrInfoCell(this);
        });

        colUser.setCellValueFactory(data -> {
        	return new SimpleStringProperty(data.getValue().getUserId());
        });

        colReference.setCellValueFactory(data -> {
        	return new SimpleStringProperty(data.getValue().getReference());
        });

        colPortfolioId.setCellValueFactory(data -> {
        	return new SimpleStringProperty(data.getValue().getPortfolioId());
        });

        colPortfolioName.setCellValueFactory(data -> {
        	return new SimpleStringProperty(data.getValue().getPortfolioName());
        });

		// The table shows mxList's list directly, so filtering and updates in mxList appear
		// without re-setting items. Order time descending is then made the default sort.
		tableUnOrder.setItems(mxList.getList());
		tableUnOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableUnOrder);
		colOrdTime.setSortType(SortType.DESCENDING);
		tableUnOrder.getSortOrder().add(colOrdTime);
	}

	@FXML
	public void copy() {
		// Copies with headers, starting from column 1 so the check box column is left out.
		TableUtils.copyContentWithHead(tableUnOrder, 1, 0);
	}

	@FXML
	public void exportExcel() {
		 // Exports from column 1 and counts one fewer column, again leaving out the check box
		 // column. Any failure is logged and shown as an error alert instead of being thrown.
		 try {
			 //+1是因为没有截取selected列
			 ExcelUtils.writeExcel(tableUnOrder, "未完成委托查询", 1, tableUnOrder.getColumns().size() - 1);
         } catch (Exception e) {
        	 logger.error("导出EXCEL异常", e);
             alert.alert(AlertType.ERROR, e.getMessage());
         }
	}

	/**
	 * Hands the current instruction to the model before querying. The results come back through
	 * lstnModel when the model signals a change.
	 */
	@FXML
	protected void refresh() {
		if (instruction == null) {
			return;
		}

		model.setInstruction(instruction);
		model.query();
	}

	@FXML
	protected void orderCancel() {
		// filtered() gives a live view of mxList. If a model update removes orders while the
		// confirm dialog is open, the list handed on shrinks with it.
		ObservableList<CcsOrder> list = mxList.getList().filtered(p ->p.isSelected());
		ordersCancel(list, "撤单确认", false);
	}

	@FXML
	protected void allOrderCancel() {
		// Passes the whole displayed list, not just ticked rows, so search filtering limits which
		// orders are cancelled.
		ObservableList<CcsOrder> list = mxList.getList();
		allOrdersCancel(list, "撤单确认", false);
	}

	/**
	 * The empty check shows TIP and stops. If the model asks for a popup, a confirm dialog
	 * follows, and closing it without OK aborts. The list is then checked again, because as a live
	 * view it may have emptied while the dialog was open.
	 */
	protected void allOrdersCancel(List<CcsOrder> list, String dialogName, boolean isDiskless) {
		if (!alert.check(!list.isEmpty(), AlertType.ERROR, TIP)) {
			return;
		}
		if (model.isPopBeforeCancel()) {
			boolean flag = createDialog(list, dialogName, isDiskless);
			if (flag) {
				return;
			}
		}
		if (list.size() <1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		} else {
			MEvent event = model.cancel(list);
			// The negated tips preference is passed as the check condition, the same way the
			// empty-list checks use it, so the success and failure count summary follows that user
			// setting.
			alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
					new StringBuilder("撤单提交成功：").append(event.getInt(MxDict.SUC_COUNT)).append("笔").append("\n失败：")
					.append(event.getInt(MxDict.FAIL_COUNT)).append("笔").toString());
		}
	}

	/**
	 * Same flow as allOrdersCancel, used for the ticked rows only.
	 */
	protected void ordersCancel(List<CcsOrder> list, String dialogName, boolean isDiskless) {
		if (!alert.check(!list.isEmpty(), AlertType.ERROR, TIP)) {
			return;
		}

		if (model.isPopBeforeCancel()) {
			boolean flag = createDialog(list, dialogName, isDiskless);
			if (flag) {
				return;
			}
		}

		if (list.size() <1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		} else {
			MEvent event = model.cancel(list);
			alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
					new StringBuilder("撤单提交成功：").append(event.getInt(MxDict.SUC_COUNT)).append("笔").append("\n失败：")
					.append(event.getInt(MxDict.FAIL_COUNT)).append("笔").toString());
		}
	}

	/**
	 * Returns true when the user leaves the dialog without OK, meaning "abort"; callers stop on
	 * true.
	 */
	private boolean createDialog(List<CcsOrder> list, String dialogName, boolean isDiskless) {
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		for (CcsOrder or : list) {
			// Each entry is built for the order's external account and security account pair.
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
			// Orders with an empty order id get no tip line.
			en.setTip("".equals(or.getOrderId())?null:"委托编号：" + or.getOrderId());
			// Only the unfilled part is cancelled; for example 1000 ordered with 300 filled gives
			// 700.
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			en.setPrice(or.getPrice());
			// For bond orders on the XSHG market the amount is multiplied by 10. For example, 700
			// at 100.5 gives 703500 instead of 70350.
			if ("XSHG".equals(or.getInstrument().getMarket().getRaw()) && "BOND".equals(or.getInstrument().getSecType())) {
				en.setAmt(en.getQuantity() * en.getPrice() * 10);
			} else {
				en.setAmt(en.getQuantity() * en.getPrice());
			}
            en.setPortfolioName(or.getPortfolioName());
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

	@FXML
	private void cancelAndOrder() {
		ObservableList<CcsOrder> list = mxList.getList().filtered(p ->p.isSelected());

		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP)) {
			return;
		}

		// Set when any ticked order has a security id starting "688", no reference and order type
		// 49; this decides whether the limit-order warning below is shown.
		boolean containsSAT = false;
		for (CcsOrder ccsOrder : list) {
			if (!StringUtils.isEmpty(ccsOrder.getInstrument().getSecId())
					&& StringUtils.isEmpty(ccsOrder.getReference())
					&& ccsOrder.getInstrument().getSecId().startsWith("688")
					&& ccsOrder.getOrdType() == 49) {
				containsSAT = true;
				break;
			}
		}

		CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<>();
		Map<CcsCancelEntrust, CcsOrder> satEnOrMap = new HashMap<CcsCancelEntrust, CcsOrder>();
		Map<CcsCancelEntrust, CcsOrder> enOrMap = new HashMap<CcsCancelEntrust, CcsOrder>();
		List<String> referenceIds = new ArrayList<String>();

		// Called once for the whole selection before any new price is computed in the loop.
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

			// Order type 99 gets an explicit type label for the dialog; other types carry only the
			// numeric order type.
			if (or.getOrdType() == 99) {
				en.setOrderTypeStr("盘后固定价");
			}

			en.setOrderId(or.getOrderId());
			en.setQuantity(or.getOrderQty() - or.getCumQty());
			en.setSide(or.getSide());

			// The price type's raw value is parsed to an int here, so the combo box's raw codes
			// must be numeric strings.
			en.setPrice(model.getNewPrice(or, StringUtils.parseInt(model.getPriceType().getRaw()), model.getFloatUnit(), model.getPriceFloat()));

			if (!StringUtils.isEmpty(or.getReference())) {
				en.setReference(or.getReference());
				referenceIds.add(or.getReference());
			}

			// The new price is stored on the order itself, so the same-price test below and the
			// later cancel-and-order call can read it.
			or.setNewPrice(en.getPrice());
			if ("XSHG".equals(or.getInstrument().getMarket().getRaw()) && "BOND".equals(or.getInstrument().getSecType())) {
				en.setAmt(en.getQuantity() * en.getPrice() * 10);
			} else {
				en.setAmt(en.getQuantity() * en.getPrice());
			}

			// An order with no reference, order type 50 and a new price bit-for-bit equal to the
			// old one is marked as not replaceable and flagged as modified. The bit comparison
			// means 0.0 and -0.0 count as different prices.
			if (StringUtils.isEmpty(or.getReference())
					&& 50 == or.getOrdType()
					&& Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice())) {

				en.setTip("".equals(or.getOrderId())? null :"与原委托价格相同，无需撤单重下。委托编号：" + or.getOrderId());
				or.setCanCancelReplace(false);
				en.setIsModified(true);
			} else {
				or.setCanCancelReplace(true);
				en.setTip("".equals(or.getOrderId())? null :"委托编号：" + or.getOrderId());
			}
            en.setPortfolioName(or.getPortfolioName());
			// Unlike containsSAT, this test does not look at the reference, so orders with a
			// reference also go to the model's price check.
			if (or.getInstrument().getSecId() != null && or.getInstrument().getSecId().startsWith("688") && or.getOrdType() == 49) {
				satEnOrMap.put(en, or);
			}
			enList.add(en);
			enOrMap.put(en, or);
		}

		// Declining the warning ends the whole action before any dialog. Accepting it lets the
		// model check prices for the collected "688" type-49 entries.
		if (containsSAT) {
			boolean flag = alert.alert(AlertType.CONFIRMATION, "您选中的项目包含非指令科创板市价单，撤单重下后变成限价单", "撤单重下提醒");
			if (!flag) {
				return;
			}
			model.checkSATPrice(satEnOrMap);
 		}

		// The instruction price check only runs when some order has a reference. If fetching the
		// instruction fails, the error is shown and the action stops.
		if (referenceIds.size()>0) {
			try {
				model.checkInstructionPrice(enOrMap, referenceIds);
			} catch (MException e) {
				alert.alert(AlertType.ERROR, "获取指令信息失败");
				logger.error("get instruction failed : " + e.getMessage());
				return;
			}
		}

		// Puts the entries marked as unchanged first.
		sort(enList);

		obj.setList(enList);
		obj.setDialogType("撤单重下");
		MxDialog dialog = df.create(obj, "撤单重下确认");
		if (dialog.launch() != ButtonType.OK) {
			return;
		}

		// list is still the live filtered view, so it can be empty after the dialog if the orders
		// changed meanwhile.
		if (list.size() <1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单重下！");
			return;
		}

		// Drops orders flagged by the same-price rule or by the model checks that set
		// canCancelReplace.
		list = list.filtered(or -> {
			return or.isCanCancelReplace();
		});

		if (list.size() < 1) {
			alert.alert(AlertType.WARNING, "订单不符合撤单重下条件。");
			return;
		}

		// The success and failure counts come back in the returned event and are shown subject to
		// the same tips setting as the cancel actions.
		MEvent event = model.cancelAndOrder(list);
		alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION,
				new StringBuilder("撤单重下提交成功：").append(event.getInt(MxDict.SUC_COUNT)).append("笔").append("\n失败：")
				.append(event.getInt(MxDict.FAIL_COUNT)).append("笔").toString());
	}

	/**
	 * Returns -1 when only o1 is modified, so modified entries sort first. Collections.sort is
	 * stable, so entries within each group keep their input order.
	 */
	private void sort(List<CcsCancelEntrust> enList) {
		Collections.sort(enList, new Comparator<CcsCancelEntrust>() {
			@Override
			public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2) {
				if ((o2.isIsModified()) && (!o1.isIsModified())) {
					return 1;
				} else if ((o1.isIsModified()) && (!o2.isIsModified())) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	// 重写扩展pd规则
	public boolean extend(CcsOrder en) {
		// Default adds no extra matches; subclasses override it to accept more orders in pd.
		return false;
	}

	/**
	 * Copies the model list while holding its lock, so the FX thread never reads the list the
	 * model is changing. The rebuild, re-sort and refresh then run later on the FX thread.
	 */
	protected InvalidationListener lstnModel = ob -> {
		List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}

		Platform.runLater(()-> {
			mxList.update(newList, this.pd);
			// Sorts by comparing order time strings in descending order. tableUnOrder.sort() then
			// reapplies any column sort the user has chosen.
			Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			tableUnOrder.sort();
			tableUnOrder.refresh();
		});
	};

	/**
	 * With empty or blank search text every order passing premise matches, because
	 * String.contains("") is true. Otherwise the trimmed text is looked for in security id,
	 * symbol, order id, user id and user name, in that order, and then in extend().
	 */
	protected Predicate<CcsOrder> pd = (en) -> {
		String text = searchText.getText().trim();
		if (!premise(en)) {
			return false;
		}

		if (en.getInstrument().getSecId().contains(text)) {
			return true;
		}

		if (en.getInstrument().getSymbol().contains(text)) {
			return true;
		}

		if (en.getOrderId().contains(text)) {
			return true;
		}

		if (en.getUserId().contains(text)) {
			return true;
		}

		if (en.getUserName().contains(text)) {
			return true;
		}

		if (extend(en)) {
			return true;
		}

		return false;
	};

	/**
	 * Refilters straight from the model list under its lock, without the copy and runLater that
	 * lstnModel uses.
	 */
	protected InvalidationListener lstnSearch = ob -> {
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};

	/**
	 * Only rows currently in mxList are changed, so orders hidden by the search keep their own
	 * selection.
	 */
	protected ChangeListener<Boolean> lstnCheckBox= (obv, old, now) -> {
		synchronized (mxList.getList()) {
			mxList.getList().forEach( e -> {
				e.setSelected(now);
			});
		}
	};

	/**
	 * Sets the model type codes for the portfolio and regular instruction parts. Every id that is
	 * not null, including unmatched ones, still reaches doSet().
	 */
	protected void isPop() {
		if (instructionPartId == null) {
			return;
		}

		switch (instructionPartId) {
		case "CMS-TMX-INSTRUCTIONS-PART-PORTFOLIO-INSTRUCT-QUERY":
			model.setType("6", "200052");
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-INSTRUCT-QUERY":
			model.setType("5", "200058");
			break;
		}

		model.doSet();
	}

	/**
	 * Has no effect on the table until refresh() is called.
	 */
	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	@Inject protected CcsCancelFactory ccf;
	@Inject protected DialogFactory df;

	public String getInstructionPartId() {
		return instructionPartId;
	}

	public void setInstructionPartId(String instructionPartId) {
		this.instructionPartId = instructionPartId;
	}

	/**
	 * Colours the side label: codes matching the listed cases use the rise style, and all others
	 * use the fall style.
	 */
	private class SideCell extends TableCell<CcsOrder, MxNode> {
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(MxNode value, boolean empty) {
			// Empty rows clear the graphic, since JavaFX reuses cells across rows.
			if (empty) {
				setGraphic(null);
				return;
			}
			// The raw side is parsed to an int, and the cases are char literals compared by their
			// char code. A raw value of "49" matches '1', not a raw "1".
			int side = StringUtils.parseInt(value.getRaw());
			label.setText(value.getValue());
			switch (side) {
			case '1':
				CssUtils.makeRise(label);
				break;
			case 'G':
				CssUtils.makeRise(label);
				break;
			case '\u00C9':
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
				break;
			}
			setGraphic(label);
		}
	}

	/**
	 * Formats prices to the scale of the security's reference item, falling back to 3 decimals
	 * when no item is found.
	 */
	private class PriceCell extends DoubleTableCell<CcsOrder> {
		int scale = 3;
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);

			if (!empty) {
				// The row or its item can still be missing while the cell is being laid out; the
				// text set by the superclass is then left as it is.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}

				CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
				RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
						order.getInstrument().getMarket().getRaw(),
						order.getInstrument().getSecId());
				if (refItem != null) {
					scale = refItem.getScale();
				}

				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Formats the average price one decimal finer than the reference scale; a scale of 2 gives 3
	 * decimals.
	 */
	private class AvgPriceCell extends DoubleTableCell<CcsOrder> {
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
						order.getInstrument().getMarket().getRaw(),
						order.getInstrument().getSecId()
						);
				if (refItem != null) {
					scale = refItem.getScale() + 1;
				}

				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

}
