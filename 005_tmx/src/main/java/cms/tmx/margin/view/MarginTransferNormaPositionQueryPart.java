/*
 * Lists a chosen credit fund account's positions that have available quantity and sends pledge-in
 * orders for the rows the user ticks. iniValue fills the combobox from CcsAccountMap and selects
 * the first account. Choosing an account, or pressing refresh, asks the model to load positions
 * for it. The model's change listener then rebuilds the table on the FX thread, keeping rows with
 * available quantity above zero that belong to the current investorId. A PLEDGE_IN event submits
 * one NewOrderSingle per ticked row and reports success and failure counts.
 */
package cms.tmx.margin.view;

import cms.tmx.api.trade.ITransferFundApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.margin.model.MarginNormalPositionModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.MarginAccountMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

public class MarginTransferNormaPositionQueryPart extends MxPart {
	
	
	@Inject
	protected MarginNormalPositionModel model;
	
	@Inject
	protected FundAccountMngServiceImpl accntModel;
	
	@Inject
	protected MxAlert alert;
	
	@Inject
	protected MEventService es;
	
	@Inject
	protected HttpBaseApi apiBase;
	
	@Inject
    protected TradeServiceApi api;
	
	@Inject
	protected ITransferFundApi transferApi;
	
	@Inject
	protected CcsAccountMap ccsAccountMap;
	
	@Inject
	private MarginAccountMap marginAccountMap;
	
	
	@FXML
	private TableView<ObPositionMargin> tableView;
	@FXML
	private TableColumn<ObPositionMargin, Boolean> selected;
	@FXML
	private TableColumn<ObPositionMargin, String> colFund;
	@FXML
	private TableColumn<ObPositionMargin, String> colSec;
	@FXML
	private TableColumn<ObPositionMargin, MxNode> colMarket;
	@FXML
	private TableColumn<ObPositionMargin, String> colCode;
	@FXML
	private TableColumn<ObPositionMargin, String> colName;
	@FXML
	private TableColumn<ObPositionMargin, Number> colCanUse;
	@FXML
	private TableColumn<ObPositionMargin, Number> colTransfer;
	@FXML
	private  ComboBox<FundAccount> combobox;
	
	/**
	 * Replaced in iniValue by CcsAccountMap's map; its keys become the combobox items.
	 */
	protected Map<CcsFundAccount,List<SecAccount>> accountMap = new HashMap<CcsFundAccount,List<SecAccount>>(); 
	
	private MxList<ObPositionMargin> mxList = new MxList<>();
	
	/**
	 * Id of the account whose rows are shown; it stays empty until iniValue or the combobox sets
	 * it, and pd and refresh read it.
	 */
	private String investorId = "";
	
	private CheckBox checkBox = new CheckBox();

	
	protected int posiAvaId;
	
	/**
	 * Held in a field so the same listener instance is the one registered on the model in bind.
	 */
	private InvalidationListener lstnModel = ob->refreshList();
	
	/**
	 * Keeps only rows whose investorId equals the current one; Objects.equals also handles a null
	 * id on either side.
	 */
	private Predicate<ObPositionMargin> pd = t->{
		if(Objects.equals(investorId, t.getInvestorId())) {
			return true;
		}
		return false;
	};
	
	
	@FXML
	private void initialize() {
		// iniValue has to run first so the combobox and investorId are set. bind runs before
		// initPositions so the model listener exists when the first load reports its change. The
		// first account is selected before the combobox listener is attached, so that selection
		// does not trigger a load; initPositions does it instead.
		iniValue();
		createTable();
		bind();
		initPositions();
	}
	
	private void initPositions() {
		// If no account is selected, for example because the account map is empty, nothing is
		// loaded.
		if(combobox.getSelectionModel().getSelectedItem()==null){
			return;
		}else{
			try {
				model.getPositions(combobox.getSelectionModel().getSelectedItem().getInvestId());
			} catch (Exception e) {
				// The alert is shown through runLater, while the error is logged on the current
				// thread.
				Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	private void bind() {
		model.changedProperty().addListener(lstnModel);
		es.subscribe(MxTopic.NORMAL_SELECT_ALL, e->selectAll(true));
		es.subscribe(MxTopic.PLEDGE_IN, e->pledgeIn(e));
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>)(obv,old,now)->selectAll(now));
		// investorId is updated before loading, so pd already filters on the new account when the
		// model's change reaches refreshList.
		combobox.getSelectionModel().selectedItemProperty().addListener((ob,old,n)->{
			try {
				investorId = combobox.getSelectionModel().getSelectedItem().getInvestId();
				model.getPositions(investorId);
			} catch (Exception e) {
				Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
				logger.error(e.getMessage(),e);
			}
		});
	}
	
	
	private void selectAll(boolean select) {
		synchronized(mxList.getList()) {
			mxList.getList().forEach(e->e.setSelected(select));
		}
	}
	
	protected void refreshList() {
		List<ObPositionMargin> newList = new ArrayList<>();
		// The model's list is copied while holding its lock, so the filtering below works on a
		// stable snapshot.
		synchronized(model.getList()) {
			newList.addAll(model.getList());
		}
		// Rows with no available quantity are dropped; e.g. available quantities 500 and 0 leave
		// only the 500 row.
		List<ObPositionMargin> collect = newList.stream().filter(item->item.getSecAvail()>0).collect(Collectors.toList());
		// The table is updated on the FX thread, and pd also removes rows that belong to other
		// accounts.
		Platform.runLater(()->mxList.update(collect,pd));
	}
	
	private void createTable() {
		TableUtils.isCheckBox(selected);
		selected.setCellValueFactory(data->data.getValue().selectedProperty());
		selected.setGraphic(checkBox);
		selected.setSortable(false);
		colFund.setCellValueFactory(data->data.getValue().investorIdProperty());
		colSec.setCellValueFactory(data->data.getValue().inverstorSecIdProperty());
		colCode.setCellValueFactory(data->data.getValue().getInstrument().secIdProperty());
		colName.setCellValueFactory(data->data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data->data.getValue().getInstrument().marketProperty());
		colCanUse.setCellValueFactory(data->data.getValue().secAvailProperty());
		colCanUse.setCellFactory(column->new DoubleTableCell<>(0));
		colTransfer.setCellValueFactory(data->data.getValue().secTransferProperty());
		// Rows become editable here, and the edited quantity is what pledgeIn sends as the order
		// quantity.
		colTransfer.setCellFactory(column->new EditTableCell<>(0));
		tableView.setPlaceholder(new Label());
		tableView.setItems(mxList.getList());
	}
	
	
	private void iniValue(){
		try{
			accountMap = ccsAccountMap.getAccountMap(); 
			 Set<CcsFundAccount> keySet = accountMap.keySet();
			// With no credit accounts, the combobox stays empty, investorId stays "" and the model
			// is never given an account.
			if(keySet.isEmpty()){
				return;
			}
			ObservableList<FundAccount> ccsAccounts = FxUtils.newList();
			// CcsFundAccount keys go into a FundAccount list, so the combobox items are the same
			// objects as the map keys.
			ccsAccounts.addAll(keySet);
			combobox.setItems(ccsAccounts);
			combobox.getSelectionModel().select(0);
			investorId = combobox.getSelectionModel().getSelectedItem().getInvestId();
			model.setInvestorId(investorId);
		}catch(MException | Exception e){
			logger.error("融资融券加载担保品划转资金账号和股东代码失败", e);
		}
	}
	
	private void pledgeIn(MEvent event) {
		ObservableList<ObPositionMargin> list = mxList.getList().filtered(p->p.isSelected());
		if(list.isEmpty()){
			alert.alert(Alert.AlertType.ERROR, "请选择要划入的持仓");
			return;
		}
		// The fund account comes from the event payload, not from the combobox selection.
		FundAccount fundAccount = FundAccount.class.cast(event.get(MxDict.FUND_ACCOUNT));
		Result result = new Result();
		for(ObPositionMargin position : list){
			try{
				NewOrderSingle req = new NewOrderSingle();
				req.setOpUser(apiBase.getHttpOpUser());
				req.setExtCashAccntId(fundAccount.getNewCashAccntId());
				req.setExtSecAccntId(position.getPosAccnt().getSecAccntId());
				// The shareholder account is found by fund account and the position's market. An
				// exception from the lookup, or a null result, puts the row in the catch and
				// counts it as failed.
				req.setExtSecAccntId(marginAccountMap.getSecAccntByFundAccnt(fundAccount, position.getInstrument().getMarket().getRaw()).getNewSecAccntId());
				req.setInvestorId(fundAccount.getInvestId());
				req.setInvestorSecId(position.getInverstorSecId());
				Instrument inst = new Instrument();
				inst.setSecurityId(position.getInstrument().getSecId());
				inst.setMarket(position.getInstrument().getMarket().getRaw());
				inst.setSymbol(position.getInstrument().getSymbol());
				inst.setMarketIndicator(MarketIndicator.KCREDIT_PLEGDE_IN.getValue());
				inst.setSecurityType(position.getInstrument().getSecType());
				inst.setApplId("750");
				inst.setMarketGroup("CCS");
				req.setInstrument(inst);
				// The quantity sent is the one edited in the transfer column, not the available
				// quantity.
				req.setOrderQty(position.getSecTransfer());
				req.setPrice(1.0);
				req.setTradePlatformId(fundAccount.getCounterId());
				req.setListId(Long.toString(System.currentTimeMillis()));
				req.setAttachment(position.getInverstorSecId());
				api.newOrderSingle(req);
				result.operate(true);
			}catch(Exception | MException e){
				result.operate(false);
				result.getReason().append(new StringBuilder("\n提交错误：").append(e.getMessage()).toString());
				logger.error(e, e);
			}
		}
		// Any failure gives a warning with the reasons, otherwise an information alert. Unlike the
		// file-based view, the rows and their ticks stay as they are after submission.
		if(result.failed > 0){
			alert.alert(Alert.AlertType.WARNING, new StringBuilder("提交成功").append(result.successd).append("笔")
				.append(" ").append("失败").append(result.failed).append("笔"+" 原因：").append(result.getReason().toString()).toString());
		}
		else{
			alert.alert(Alert.AlertType.INFORMATION, new StringBuilder("提交成功").append(result.successd).append("笔")
					.append(" ").append("失败").append(result.failed).append("笔").toString());
		}
		
	}
	

	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableView);
	}
	
	@FXML
	private void  refresh(){
		if(combobox.getSelectionModel().getSelectedItem()==null){
			alert.alert(Alert.AlertType.ERROR, "请选择资金账号");
		}else{
			try {
				// Reloads using the stored investorId, which the combobox listener keeps in step
				// with the selection.
				model.getPositions(investorId);
			} catch (Exception e) {
				Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	@FXML
	private void exportExcel() {
		try {
			// Export errors are logged and their message is shown to the user.
			ExcelUtils.writeExcel(tableView, "普通持仓查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常",e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}
