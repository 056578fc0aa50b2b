/*
 * Shows unfinished margin-trading orders in a table and lets the user filter, copy, export, cancel
 * or cancel-and-replace them. Model change events copy the model's order list and rebuild the
 * filtered table on the FX thread. Search-text edits and the filter combo boxes re-run the same
 * predicate over the model list. Cancel actions take the checked rows, build confirmation entries,
 * show a dialog and hand the rows to the model, reporting success and failure counts. The
 * price-float spinners feed the new price used when orders are replaced.
 */
package cms.tmx.query.margin.views.xt;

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
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;
import cms.tmx.query.current.views.CcsReplaceConfirmDialog;
import cms.tmx.query.margin.models.xt.MarginUnfinishedOrderModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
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

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class MarginUnfinishedOrderPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(MarginUnfinishedOrderPart.class);
	// 列定义
	@FXML
	protected TableView<ObSingleOrderMargin> tableUnOrder;
	@FXML
    protected TableColumn<ObSingleOrderMargin, Boolean> selected;				
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colAccId;				// 资金账号
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colSecAcc;				// 股东账号
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colSecId;				// 代码
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colSecName;			// 名称
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colMarket;				// 市场
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colExtOrderId;			// 委托编号
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> colPrice;				// 委托价格
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colOrdType;			// 委托类型
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colMarketIndicator;	// 交易类型
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colOrdStatus;			// 委托状态
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colOrdTime;			// 委托时间
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> colOrderQty;			// 委托数量
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> colCumQty;				// 成交数量
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> colAvgPx;				// 成交均价
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colInfo;				// 废单废因
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colUnit;				// 币种
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colUser;				// 操作人
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colUserName;			// 姓名
	@FXML
	private TableColumn<ObSingleOrderMargin, String> colReference;			// 分类摘要
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> colOrderAmt;			// 委托金额
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> colFrozenMargin;								// 融资融券保证金
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> colPercent;											// 完成率
	
	// 查询
	@FXML
	protected TextField searchText;
	
	// 模糊调价过滤
	@FXML
	protected ComboBox<MxNode> cmbPriceTp;
	@FXML
	protected Spinner<Double> spnPriceFlP;
	@FXML
	protected Spinner<Double> spnPriceFlU;
	@FXML
	protected Label labFloatU;

	// 按钮
	@FXML
	protected Button btnCancelAndOrder;			// 撤单重下
	@FXML
	protected Button btnOrderCancel;			// 批量撤单
	
	// 过滤
	@FXML
	protected ComboBox<MxNode> cmbFilter;				// 过滤类型选择
	
	// 资金帐号选择框
	@FXML
	protected CheckComboBox<String> ccmbAccnt;			// 过滤资金账户
	@FXML
	protected Label lbAccnt;							// 过滤结果显示资金账户
	
	// 市场选择框
	@FXML
	protected CheckComboBox<MxNode> ccmbMarket;			// 过滤市场
	@FXML
	protected Label lbMarket;							// 过滤市场显示
	
	// 股东帐号选择框
	@FXML
	protected CheckComboBox<String> ccmbSecAcc;			// 过滤股东账户
	@FXML
	protected Label lbSecAcc;							// 过滤股东账户显示
	
	/**
	 * Raw value of the chosen filter-type node; empty until the filter combo has a value, and
	 * premise treats empty as "no filter".
	 */
	protected String filterType = "";							// 过滤类型
	/**
	 * Guard flags for the three check-combo sync listeners. They start false so the checkAll calls
	 * made during setup skip the sync logic, and initCheckComboBox sets them true only after every
	 * box is built.
	 */
	protected boolean accFalg = false;							// 本地变量控制控件同步
	protected boolean secAccFalg = false;						// 本地变量控制控件同步
	protected boolean marketFalg = false;						// 本次变量控制控件同步
	/**
	 * Checked shareholder accounts, including the literal "全部" entry while it is checked; premise
	 * treats that entry as a match-everything marker.
	 */
	protected Set<String> secIds = new HashSet<>();				// 股东账号列表
	/**
	 * Checked fund account ids, taken from the text before "__" in each item, so "全部" stays as is
	 * and also acts as a match-everything marker.
	 */
	protected Set<String> accIds = new HashSet<>();				// 资金账号列表
	@Inject
	private IFundAccountService fundService;
	
	@Inject
	protected MarginUnfinishedOrderModel model;
	@Inject
	private IRefDataMng refMng;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MObjFactory of;
	@Inject
	protected IUiRightService rightsModel;
	
	public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";		// 调价单位
	public static final String PRICE_ADJUST_UNIT_PERCENT = "1";				// 默认百分比调价

	public static final String TIP = "请选择要进行操作的记录";
	/**
	 * Rows currently shown by the table; filled by filtering the model's list with pd, never
	 * edited directly by the user.
	 */
	protected MxList<ObSingleOrderMargin> mxList = new MxList<ObSingleOrderMargin>();

	// 可以拥有 2种组件，同时只能显示一种
	private MxGroup group = new MxGroup();
	@Inject
	private UserPreOrderTips setTips;
	
	@FXML
	public void initialize() {
		// 初始化各项参数
		listener();
		// Listeners are attached before refresh so that the change event raised by the first query
		// already reaches lstnModel.
		initValues();
		createTableView();

		// 刷新列表首次显示
		refresh();
		// bind runs after initValues, so the percent spinner editor already holds "0.00" when the
		// model float property is first bound to it.
		bind();
		
		// 初始化权限
		checkRights();
		
		// The model type must be set by isPop before the filter boxes are built, because
		// initFilterSecAcc reads the shareholder ids from the model.
		isPop();
		
		initCheckComboBox();
	}
	
	// 监听
	private void listener() {
		// checkBox and the listener fields are set by field initializers, which have run before
		// FXML calls initialize.
		checkBox.selectedProperty().addListener(lstnCheckBox);
		searchText.textProperty().addListener(lstnSearch);
		model.changedProperty().addListener(lstnModel);
	}
	
	// 移除监听
	@PreDestroy
	private void close() {
		// Detaches the same three listeners added in listener(), so later model changes no longer
		// reach this part after it is destroyed.
		checkBox.selectedProperty().removeListener(lstnCheckBox);
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	/**
	 * 权限检查
	 */
	private void checkRights() {
	}
	
	protected void bind() {
		cmbPriceTp.setItems(model.getPriceType().getNodes());
		// The float value starts bound to the percent spinner's editor; changePriceUnit moves it
		// between the two editors when the unit label is clicked.
		model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
		model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
		cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
	}

	protected void initValues() {
		// 取默认查询
		MxNode node = MxNodeFactory.create(PRICE_ADJUST_UNIT, PRICE_ADJUST_UNIT_PERCENT);
		// The label starts with the display value of the default unit node; clicking it toggles
		// the text between "%" and "元".
		labFloatU.textProperty().setValue(node.getValue());
		labFloatU.setOnMouseClicked( event -> changePriceUnit());
		labFloatU.getStyleClass().add("lbPercentYuan");
		
		// 初始化可取值的组件
		group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);
		
		// 默认保留小数位
		spnPriceFlU.getEditor().setText("0.000");
		spnPriceFlP.getEditor().setText("0.00");
		
		SpinnerUtils.arrowsStyle(spnPriceFlP);
		SpinnerUtils.arrowsStyle(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 3, 3, 1000d).ctrl(spnPriceFlU);
		new DoubleSpinnerCtrl(false, 2, 2, 100d).ctrl(spnPriceFlP);
	}
	
	/**
	 * 修改参考价单位
	 */
	protected void changePriceUnit() {
		// Toggles the unit. From "%" the amount spinner is shown and the model float is passed,
		// with the old percent editor and the new amount editor, to MxBindings.bindBidirectional;
		// the other branch does the reverse.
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
	
	// 列绑定
	protected void createTableView() {
		// 是否选中绑定
        selected.setGraphic(checkBox); 
        // Each row's own selected property backs the checkbox column, so ticking a cell marks that
        // order for the batch actions.
        selected.setCellValueFactory(data -> data.getValue().selectedProperty());
        selected.setCellFactory(data -> new MxCheckBoxTableCell());
        selected.setSortable(false);
        // The table must be editable, otherwise the checkbox cells cannot be toggled.
        selected.getTableView().setEditable(true);
		colAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(data -> data.getValue().investorSecIdProperty());
		colSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		colUser.setCellValueFactory(data -> data.getValue().userIdProperty());
		colUserName.setCellValueFactory(data -> data.getValue().userNameProperty());
		colReference.setCellValueFactory(data -> data.getValue().referenceProperty());
		

		colExtOrderId.setCellValueFactory(data -> data.getValue().extOrderIdProperty());
		colOrdType.setCellValueFactory(data -> data.getValue().ordTypeDescProperty());
		colMarketIndicator.setCellValueFactory(data -> data.getValue().marketIndicatorProperty());
		colOrdStatus.setCellValueFactory(data -> data.getValue().statusProperty());
		colOrdTime.setCellValueFactory(data -> data.getValue().ordTimeProperty());
		colInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
		// The error-info column uses a custom cell that receives this part.
		colInfo.setCellFactory(data -> new MarginUnfinishedOrderPartErrInfoCell(this));
		
		colOrderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		colOrderQty.setCellFactory(data -> new NumberTableCell());
		colCumQty.setCellValueFactory(data -> data.getValue().cumQtyProperty());
		colCumQty.setCellFactory(data -> new NumberTableCell());
		
		colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
		colPrice.setCellFactory(data -> new PriceCell());
		
		colAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
		colAvgPx.setCellFactory(data -> new AvgPriceCell());
		
		colOrderAmt.setCellValueFactory(data -> data.getValue().orderAmountProperty());
		colOrderAmt.setCellFactory(data -> new PriceCell());
		
		colFrozenMargin.setCellValueFactory(data -> data.getValue().frozenMarginProperty());
		colFrozenMargin.setCellFactory(data -> new PriceCell());
		
		colPercent.setCellValueFactory(data -> data.getValue().donePercentProperty());
		colPercent.setCellFactory(data -> new DoubleTableCell());

		// The table shows mxList's list directly, so filtering and sorting that list changes what
		// is displayed.
		tableUnOrder.setItems(mxList.getList());
		tableUnOrder.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableUnOrder);
	}
	
	// 复制
	@FXML
	public void copy() {
		// Copies the table with headers; the 1 and 0 arguments set which columns TableUtils
		// includes.
		TableUtils.copyContentWithHead(tableUnOrder, 1,0);
	}
	
	// 导出数据
	@FXML
	public void exportExcel() {
		try {
			// Export covers column indexes 1 through size minus 1; any failure is logged and shown
			// as an error alert, not rethrown.
			ExcelUtils.writeExcel(tableUnOrder, "融资融券未完成委托查询", 1, tableUnOrder.getColumns().size() - 1);
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
	}
	
	// 刷新
	@FXML
	protected void refresh() {
		model.query();
	}
	
	
	// 批量撤单
	@FXML
	protected void orderCancel() {
		// Only rows that are both visible after filtering and checked are cancelled.
		ObservableList<ObSingleOrderMargin> list = mxList.getList().filtered(p -> p.isSelected());
		
		ordersCancel(list,"撤单确认",false);
	}
	
	// 批量撤单
	protected void ordersCancel(List<ObSingleOrderMargin> list,String dialogName,boolean isDiskless) {
		
		// An empty selection shows TIP as an error and stops here.
		if (!alert.check(!list.isEmpty(), AlertType.ERROR, TIP)) {
			return;
		}

		// 撤单前弹窗	
		if (model.isPopBeforeCancel() && createDialog(list,dialogName,isDiskless)) {
			return;
		}

		// 批量撤单
		if (list.size() < 1) {
			alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
			return;
		}
		// model.cancel returns the number of accepted cancels, so failures are size minus success.
		// Example: 5 rows with success 3 show an error box reading 3 succeeded and 2 failed; 5
		// with success 5 show an information box instead.
		int success = model.cancel(list);

		// 失败笔数大于0，用ERROR框
		if(list.size() - success > 0) {
			alert.check(false, AlertType.ERROR, "撤单提交成功：" + success + "笔\n失败：" + (list.size() - success) + "笔");
		} else {
			alert.check(false, AlertType.INFORMATION, "撤单提交成功：" + success + "笔\n失败：" + (list.size() - success) + "笔");
		}
	}
	
	/**
	 * 
	 * @param list
	 * @return 返回true退出
	 */
	private boolean createDialog(List<ObSingleOrderMargin> list,String dialogName,boolean isDiskless) {
		CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<CcsCancelEntrust>();

	        for(ObSingleOrderMargin or : list) {
	        	CcsCancelEntrust en = ccf.createCcsSingle(or.getExtCashAccntId(), or.getExtSecAccntId());
	        	en.setSec(or.getInstrument().getSecurityId());
	        	en.setOrderId(or.getOrderId());
	        	en.setSecName(or.getInstrument().getSymbol());
	        	en.setAcc(or.getInvestorId());
	        	en.setSecAcc(or.getInvestorSecId());
	        	en.setSecType(or.getInstrument().getSecurityType());
	        	en.setMarket(or.getInstrument().getMarket());
	        	en.setMarketIndicator(or.getMarketIndicator());
	        	// 委托编号为空则不设置提示
	        	en.setTip("".equals(or.getExtOrderId())?null:"委托编号：" + or.getExtOrderId());
	        	// Only the unfilled part is cancelled: 100 ordered with 30 filled gives 70.
	        	en.setQuantity(or.getOrderQty() - or.getCumQty());
	        	en.setPrice(or.getPrice());
	        	// 上海债券特殊处理
	        	if("XSHG".equals(or.getInstrument().getMarket()) && "BOND".equals(or.getInstrument().getSecurityType())) {
	        		en.setAmt(en.getQuantity() * en.getPrice() * 10);
	        	} else {
	        		en.setAmt(en.getQuantity() * en.getPrice());
	        	}
	        	enList.add(en);
	        }
			obj.setMargin(true);		// 设置是融资融券界面的
	        obj.setList(enList);
	        obj.setDialogType("撤单");
	        obj.setIsDiskless(isDiskless);
	        MxDialog dialog = df.create(obj, dialogName);
	        // 如果取消，直接返回不执行
	        if (dialog.launch() != ButtonType.OK) {
	            return true;
	        }
		return false;
	}
	
	protected void orderCancelOne(ObSingleOrderMargin order) {
		// 由子类实现
	}
	
	/**
	 * 撤单重下处理
	 */
	@FXML
	private void cancelAndOrder() {
		// Cancel-and-replace works on the checked, visible rows and stops with TIP when none are
		// checked.
		ObservableList<ObSingleOrderMargin> list = mxList.getList().filtered(p -> p.isSelected());
		
		if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP)) {
			return;
		}
		CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
		List<CcsCancelEntrust> enList = new LinkedList<CcsCancelEntrust>();

		// 构造撤单重下信息
		model.queryMarketItem(list);
		
		boolean isMarginPayOff = false;
		int payOffNum = 0;			// 现券还券记数，最后若等于list，及所有订单都为现券还券，则弹框提示该业务类型不支持撤单重下
		int totalNum = list.size();
		for(ObSingleOrderMargin or : list) {
			// Repayment orders are skipped and not put into the dialog, but they stay in list and
			// are counted; isMarginPayOff tells the dialog some were skipped.
			if ("现券还券".equals(or.getInstrument().getMarketIndicator())
					|| "直接还款".equals(or.getInstrument().getMarketIndicator())) {
				isMarginPayOff=true;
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
        	// 订单类型：盘后固定价
        	if("80".equals(or.getOrdType().getValue())) {
        		en.setOrderTypeStr("盘后固定价");
        	}
        	en.setOrderType(Integer.parseInt(or.getOrdType().getValue()));
        	en.setOrderId(or.getExtOrderId());
        	// 委托数量就是 剩余数量
        	en.setQuantity(or.getOrderQty() - or.getCumQty());
        	en.setMarketIndicator(or.getMarketIndicator());
        	
        	// 根据参考价格体系，参考价格比例，计算新的委托价格
        	en.setPrice(model.getNewPrice(or, StringUtils.parseInt(model.getPriceType().getRaw()),model.getFloatUnit() , model.getPriceFloat()));
        	//设置new的lastpx，方便table显示
        	or.setNewPrice(en.getPrice());
        	// 上海债券交易单位是10，特殊处理
        	if("XSHG".equals(or.getInstrument().getMarket()) && "BOND".equals(or.getInstrument().getSecurityType())) {
        		en.setAmt(en.getQuantity() * en.getPrice() * 10);
        	} else {
        		en.setAmt(en.getQuantity() * en.getPrice());
        	}
        	// A limit order whose new price has the same bits as its old price would be replaced
        	// with no change. It is marked not replaceable and flagged modified, so sort lists it
        	// first in the dialog with a note saying no action is needed.
        	if (OrdType.ORD_TYPE_LIMIT.equals(or.getOrdType()) && Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice())){
        		//如果原委托价格和新委托价格相同,给tip赋值并标记为已修改
        		en.setTip("".equals(or.getExtOrderId())?null:"与原委托价格相同，无需撤单重下。委托编号：" + or.getExtOrderId());
        		or.setCanCancelReplace(false);
        		en.setIsModified(true);
        	}else {
        		or.setCanCancelReplace(true);
        		en.setTip("".equals(or.getExtOrderId())?null:"委托编号：" + or.getExtOrderId());
        	}
        	enList.add(en);
        }
		// 如果选中的全部为还券/还款类，则弹框提示该业务类型不支持撤单重下
		if (totalNum == payOffNum) {
			alert.alert(AlertType.WARNING, "该业务类型不支持撤单重下！");
			return;
		}
        
		// Sorting happens before the list goes to the dialog, so the unchanged-price entries show
		// at the top.
		sort(enList);
		obj.setMargin(true);		// 设置是融资融券界面的
        obj.setList(enList);
        obj.setMarginPayOff(isMarginPayOff);
        obj.setDialogType("撤单重下");
        MxDialog dialog = df.create(obj, "撤单重下确认");

        // 如果取消，直接返回不执行
        if (dialog.launch() != ButtonType.OK) {
            return;
        }
        
        // 批量撤单
     	if (list.size() < 1) {
     		alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单重下！");
     		return;
     	}
     	
     	// 如果有价格相同的单子，过滤掉
     	List<ObSingleOrderMargin> filteredList = list.filtered(or -> or.isCanCancelReplace());
     	if (filteredList.size() < 1) {
     		alert.alert(AlertType.WARNING, "订单不符合撤单重下条件。");
     		return;
     	}
     	
     	int success = model.cancelAndOrder(filteredList);
     	// The failure count is list size minus success. The message goes through alert.check with
     	// the negated cancel-order tip setting, so whether it shows depends on that user
     	// preference.
     	alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION, "撤单重下提交成功：" + success + "笔\n失败：" + (list.size() - success) + "笔");
		
	}

	/**
	 * 重新排序，已修改的单子排在前面
	 * @param enList
	 */
	private void sort(List<CcsCancelEntrust> enList) {
		// Collections.sort is stable, so the comparator only lifts modified entries above
		// unmodified ones and keeps the order within each group.
		Collections.sort(enList, new Comparator<CcsCancelEntrust>() {
			@Override
			public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2) {
				
				if(o2.isIsModified()&&!o1.isIsModified()) {
					return 1;
				}
				if(o1.isIsModified()&&!o2.isIsModified()) {
					return -1;
				}
				return 0;
			}
		});
		
	}

	/**
	 * 为过滤模块进行 检查
	 * @param en
	 */
	public boolean extend(ObSingleOrderMargin en) {
		return false;
		
	}
	/**
	 * 条件过滤
	 */
	protected Predicate<ObSingleOrderMargin> pd = en ->  {

		String text = searchText.getText().trim();
		//判断是否符合过滤条界限
		if (!premise(en)) {
			return false;
		}

		// 模糊过滤
		if (en.getInstrument().getSecurityId().contains(text)) {
			return true;
		}
		if (en.getInstrument().getSymbol().contains(text)) {
			return true;
		}
		// 订单编号 也支持模糊
		if (en.getOrderId().contains(text)) {
			return true;
		}
		// 资金账号支持模糊
		if (en.getInvestorId().contains(text)) {
			return true;
		}
		
		if (extend(en)) {
			return true;
		}
		return false;
	};
	
	@Inject
	protected DialogFactory df;
	/**
	 * 根据父节点 id 设置模型类型
	 */
	protected void isPop() {
		// The part's kind is chosen from the id found two parents above p, upper-cased. One id
		// sets a fixed model type, any other leaves the type as is, and doSet runs in both cases.
		String parentId = p.getParent().getParent().getId().toUpperCase();
		switch(parentId) {
			case "CMS-TMX-STOCK-PART-UNFINISHEDORDER":
				model.setType("1", "200001");
				break;
			default:
				break;
		}
		model.doSet();
	}

	/**
	 * 为过滤模块新增 选择框
	 */
	protected void initCheckComboBox() {
		// 初始化资金账号选择框
		initFilterAcc();
		// 初始化股东账号选择框
		initFilterSecAcc();
		// 初始化市场
		initFilterMarket();
				
		// 初始化过滤类型选择框
		MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
		// The filter-type node list supplies the options "0" to "3" handled by the switch below.
		cmbFilter.getItems().addAll(filterTypeNode.getNodes());
		cmbFilter.valueProperty().addListener((ob,oldV,newV) -> {
			// Clearing the combo resets filterType to empty, which premise treats as passing every
			// row.
			if(newV == null) {
				filterType = "";
				return;
			} else {
				filterType = newV.getRaw();
			}
			
			// Each type shows only its own check combo and label. Type "0" changes no visibility
			// and leaves the previous box on screen, but premise ignores it.
			switch (newV.getRaw()) {
			case "0":	// 全部
				break;
			case "1":	// 资金
				ccmbAccnt.setVisible(true);
				lbAccnt.setVisible(true);
				ccmbSecAcc.setVisible(false);
				lbSecAcc.setVisible(false);
				ccmbMarket.setVisible(false);
				lbMarket.setVisible(false);
				break;
			case "2":	// 股东
				ccmbAccnt.setVisible(false);
				lbAccnt.setVisible(false);
				ccmbSecAcc.setVisible(true);
				lbSecAcc.setVisible(true);
				ccmbMarket.setVisible(false);
				lbMarket.setVisible(false);
				break;
			case "3":	// 市场
				ccmbAccnt.setVisible(false);
				lbAccnt.setVisible(false);
				ccmbSecAcc.setVisible(false);
				lbSecAcc.setVisible(false);
				ccmbMarket.setVisible(true);
				lbMarket.setVisible(true);
				break;
			default:
				break;
			}
			
			// 触发过滤
			lstnSearch.invalidated(null);
		});
		
		// Selecting the first option fires the listener above, which sets filterType before the
		// first refilter.
		cmbFilter.getSelectionModel().select(0);
		
		// 触发过滤
		lstnSearch.invalidated(null);
		// The sync flags are enabled only now, so the checkAll calls made while the boxes were
		// built did not trigger the sync listeners.
		accFalg = true;		// 本地变量控制控件同步
		marketFalg = true;	// 本地变量控制控件同步
		secAccFalg = true;
	}
	
	/**
	 * 初始化资产账户
	 */
	protected void initFilterAcc() {
		// Index 0 is always the "全部" entry; each account item reads invest id, "__", account name,
		// and the "__" split later recovers the id.
		List<String> listAccnt = new LinkedList<>();
		listAccnt.add("全部");
		fundService.getMarginFundAccountList().forEach((fund)->{
			listAccnt.add(fund.getInvestId()+"__"+fund.getAccountName());
		});
		
		ccmbAccnt.getItems().addAll(listAccnt);
		
		ccmbAccnt.getCheckModel().checkAll();
		
		//各账户项与全部项的监听
		for(int i = 1;i<listAccnt.size();i++) {
			// Keeps "全部" in step with the account items: unchecking any item unchecks it. Checking
			// an item that leaves exactly one unchecked entry (which must be "全部") checks it too.
			// Example: 4 entries with 3 checked gives 4 − 3 = 1.
			ccmbAccnt.getItemBooleanProperty(i).addListener((ob, old, now) -> {
				if(accFalg) {
					//本地变量控制控件同步，避免相互触发
					accFalg = false;
					if(!now && ccmbAccnt.getItemBooleanProperty(0).get()) {
						//取消勾选任意一项时，取消全部
						ccmbAccnt.getItemBooleanProperty(0).set(false);
					}
					if(now && ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1) {
						//如果所有除了全部外的其它checkbox都被check了，那么全部要勾起来
						ccmbAccnt.getItemBooleanProperty(0).set(true);
					}
					// 触发过滤
					lstnSearch.invalidated(null);
					accFalg = true;
				}
				
			});
		}
		
		//监听全部
		ccmbAccnt.getItemBooleanProperty(0).addListener((ob, old, now) -> {
			// Toggling "全部" checks or clears every item. The flag stops the item listeners from
			// re-entering while that happens.
			if (now == null) return;
			if(accFalg) {
				//本地变量控制控件同步，否则 相互触发死循环
				accFalg = false;
				if(now) {
					ccmbAccnt.getCheckModel().checkAll();
				}
				else {
					ccmbAccnt.getCheckModel().clearChecks();
				}
				// 触发过滤
				lstnSearch.invalidated(null);
				
				accFalg = true;
			}
		});
		
		// Runs on every change to the checked set. It builds the label text by stripping the
		// brackets from the list's toString, e.g. "[A__x, B__y]" becomes "A__x, B__y", and
		// rebuilds accIds.
		ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if(!listItem.contains("全部")) {
				accStr = listItem.toString().substring(1, listItem.toString().length()-1);
			}
			lbAccnt.setText(accStr);
			// 设置tooltip
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
			
			accIds.clear();
			for(String id : ccmbAccnt.getCheckModel().getCheckedItems()) {
				accIds.add(id.split("__")[0]);
			}
		});
		
		// The second checkAll runs after the checked-set listener is attached, so lbAccnt and
		// accIds get their first values.
		ccmbAccnt.getCheckModel().checkAll();
	}
	
	/**
	 * 初始化股东账戶
	 */
	protected void initFilterSecAcc() {
		List<String> listSecAccnt = new LinkedList<String>();	
		listSecAccnt.add("全部");
		// The shareholder ids come from the model, which isPop has already typed.
		listSecAccnt.addAll(model.getInvestorSecIds());
		ccmbSecAcc.getItems().addAll(listSecAccnt);
		
		ccmbSecAcc.getCheckModel().checkAll();
		lbSecAcc.setText("全部");
		// 设置tooltip
		lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));
		// secIds is seeded directly here, including "全部", because the checked-set listener below
		// is attached only after the checkAll call.
		secIds.clear();
		for(String secAccount : listSecAccnt) {
			secIds.add(secAccount);
		}
		
		//各账户项与全部项的监听
		for(int i = 1;i<listSecAccnt.size();i++) {
			// Same "全部" sync rule as the fund accounts, guarded by secAccFalg.
			ccmbSecAcc.getItemBooleanProperty(i).addListener((ob, old, now) -> {
				if(secAccFalg) {
					//本地变量控制控件同步，避免相互触发
					secAccFalg = false;
					if(!now && ccmbSecAcc.getItemBooleanProperty(0).get()) {
						//取消勾选任意一项时，取消全部
						ccmbSecAcc.getItemBooleanProperty(0).set(false);
					}
					if(now && ccmbSecAcc.getItems().size() - ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1) {
						//如果所有除了全部外的其它checkbox都被check了，那么全部要勾起来
						ccmbSecAcc.getItemBooleanProperty(0).set(true);
					}
					// 触发过滤
					lstnSearch.invalidated(null);
					secAccFalg = true;
				}
				
			});
		}
		
		//监听全部
		ccmbSecAcc.getItemBooleanProperty(0).addListener((ob, old, now) -> {
			if (now == null) return;
			if(secAccFalg) {
				//本地变量控制控件同步，否则 相互触发死循环
				secAccFalg = false;
				if(now) {
					ccmbSecAcc.getCheckModel().checkAll();
				}
				else {
					ccmbSecAcc.getCheckModel().clearChecks();
				}
				// 触发过滤
				lstnSearch.invalidated(null);
				
				secAccFalg = true;
			}
		});
		
		// Keeps lbSecAcc and secIds equal to the checked shareholder entries; "全部" stays in secIds
		// as the match-all marker while checked.
		ccmbSecAcc.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			List<String> listItem = ccmbSecAcc.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if(!listItem.contains("全部")) {
				accStr = listItem.toString().substring(1, listItem.toString().length()-1);
			}
			lbSecAcc.setText(accStr);
			
			// 设置tooltip
			lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));
			
			secIds.clear();
			secIds.addAll(ccmbSecAcc.getCheckModel().getCheckedItems());
		});
	}
	
	/**
	 * 初始化市场
	 */
	protected void initFilterMarket() {
		MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
		ccmbMarket.getItems().addAll(marketNode.getNodes());
		//默认全选
		ccmbMarket.getCheckModel().checkAll();
		//第0项为全部
		MxNode nodeAll = marketNode.getNodes().get(0);
		//各市场项的监听，第0项为全部，所以从1开始。
		for(int i = 1;i<marketNode.getNodes().size();i++) {
			// Same "全部" sync rule as the account boxes, guarded by marketFalg.
			ccmbMarket.getItemBooleanProperty(i).addListener((ob, old, now) -> {
				// 本地变量控制控件同步
				if(marketFalg) {
					//本地变量控制控件同步
					marketFalg = false;
					if(!now && ccmbMarket.getItemBooleanProperty(0).get()) {
						//取消勾选任意一项时，取消全部
						ccmbMarket.getItemBooleanProperty(0).set(false);
					}
					if(now && ccmbMarket.getItems().size() - ccmbMarket.getCheckModel().getCheckedItems().size() == 1) {
						//如果所有除了全部外的其它checkbox都被check了，那么全部要勾起来
						ccmbMarket.getItemBooleanProperty(0).set(true);
					}
					// 触发过滤
					lstnSearch.invalidated(null);
					marketFalg = true;
				}
			});
		}
		
		ccmbMarket.getItemBooleanProperty(0).addListener((ob, old, now) -> {
			//全选，或者全部去除后会触发监听
			if (now == null) return;
			if(marketFalg) {
				//本地变量控制控件同步
				marketFalg = false;
				if(now) {
					ccmbMarket.getCheckModel().checkAll();
				}
				else {
					ccmbMarket.getCheckModel().clearChecks();
				}
				// 触发过滤
				lstnSearch.invalidated(null);
				marketFalg = true;
			}
		});
		
		// Only the label is kept here; premise reads the checked markets straight from the box
		// instead of a cached set.
		ccmbMarket.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
			List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();
			String accStr = "全部";
			if(!listItem.contains(nodeAll)) {
				accStr = listItem.toString().substring(1, listItem.toString().length()-1);
			}
			lbMarket.setText(accStr);
			// 设置tip
			lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
		});
		
		//默认全选市场
		ccmbMarket.getCheckModel().checkAll();
		
	}
	
	/**
	 * 条件过滤一层
	 * @return true 符合
	 */
	protected boolean premise(ObSingleOrderMargin or) {
		
		// An empty type means the filter combo has no value yet or was cleared, so no row is
		// excluded.
		if("".equals(filterType)) {
			return true;
		}
		switch (filterType) {
		case "0":	// 全部
			return true;
		case "1":	// 资产
			// "全部" in accIds passes every row; otherwise the row's investor id must be checked.
			// With nothing checked no row passes.
			if(accIds.contains("全部") || accIds.contains(or.getInvestorId())) {
				return true;
			} else
				return false;
		case "2":	// 股东
			if(secIds.contains("全部") || secIds.contains(or.getInvestorSecId())) {
				return true;
			} else
				return false;
		case "3":	// 市场
			// 获取当前选中的市场信息
			List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
			for(MxNode mxNode : listMarket) {
				if("XALL".equals(mxNode.getRaw())) {		// 如果有全部
					return true;
				}
			}
			
			for(MxNode mktNode : listMarket) {
				if(mktNode.getRaw().equals(or.getInstrument().getMarket())) {
					return true;
				}
			}
			return false;
		default:
			return true;
		}
	}
	
	/**
	 * 侦听过滤事件
	 */
	protected InvalidationListener lstnSearch = ob -> {
		// Rebuilds the visible list from the whole model list with pd. Callers pass null because
		// the observable is not used.
		mxList.filter(model.getObList(),pd);
	};
			
	/**
	 * mxList与后台model的多选框关联
	 */
	protected CheckBox checkBox = new CheckBox();				
	/**
	 * 表头复选框修改
	 */
	protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
		// The header checkbox sets the selection on the visible rows only; rows hidden by the
		// filter keep their state.
		synchronized(mxList.getList()) {
			mxList.getList().forEach(e -> e.setSelected(now));
		}
	};
	
	/**
	 * 侦听模型数据变化事件
	 */
	protected InvalidationListener lstnModel = ob -> {
		// Runs on the thread that changed the model. It copies the row references under the model
		// list's lock, then moves the table update to the FX thread with runLater.
		List<ObSingleOrderMargin> newList = Collections.synchronizedList(new ArrayList<>());
		// 只复制对象引用
		synchronized (model.getObList()) {
			newList.addAll(model.getObList());
		}
		Platform.runLater(() -> {
			//全量更新
			mxList.update(newList,pd);
			// After a full rebuild the rows are ordered by order time text, newest first.
			// tableUnOrder.sort() then reapplies any column sort the user has chosen.
			Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			tableUnOrder.sort();
		});
	};
	
	@Inject
	protected CcsCancelFactory ccf;
	
	/**
	 * Shows a price with the decimal places from the security's reference data, or 3 when the
	 * security id or type is null or no reference item is found.
	 */
	private class PriceCell extends DoubleTableCell<ObSingleOrderMargin> {

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);

			if (!empty) {
				// 取自定义行情交易字段
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}

				ObSingleOrderMargin order = ObSingleOrderMargin.class.cast(getTableRow().getItem());
				int scale = 3;
				// 按证券参考数据取小数位
				if (order.getInstrument().getSecurityId() != null && order.getInstrument().getSecurityType() != null) {
					RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(),order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
					if (refItem != null) {
						scale = refItem.getScale();
					}
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	};
	
	/**
	 * Same lookup as PriceCell but with one extra decimal. Example: a reference scale of 2 shows
	 * the average price with 3 places; with no reference item the default 3 is used unchanged.
	 */
	private class AvgPriceCell extends DoubleTableCell<ObSingleOrderMargin> {

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);

			if (!empty) {
				// 取自定义行情交易字段
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}

				ObSingleOrderMargin order = ObSingleOrderMargin.class.cast(getTableRow().getItem());
				int scale = 3;
				// 按证券参考数据取小数位
				if (order.getInstrument().getSecurityId() != null && order.getInstrument().getSecurityType() != null) {
					RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(),order.getInstrument().getMarket(),order.getInstrument().getSecurityId());
					if (refItem != null) {
						scale = refItem.getScale() + 1;
					}
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	};

	
	
	/**
	 * Shows the order side as a styled label: buy uses the rise style and any other side the fall
	 * style.
	 */
	private class SideCell extends TableCell<ObSingleOrderMargin, Side> {

		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Side value, boolean empty) {
			super.updateItem(value, empty);
			// Empty cells drop the label, because a reused cell would otherwise keep showing the
			// previous row's side.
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
				break;
			}
			setGraphic(label);
		}
	}
}
