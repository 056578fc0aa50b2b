/*
 * Shows a table of positions that arrive through an upload event and turns the rows the user ticks
 * into pledge-in orders. initialize builds the table over mxList and then subscribes to two
 * topics. UPLOAD_POSITION replaces the rows, and PLEDGE_IN_FILE submits one NewOrderSingle per
 * selected row through TradeServiceApi. The header checkbox and the submit step both act on the
 * same mxList. After each submission the list is emptied and the header checkbox is cleared.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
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
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.models.MarginPositionModel;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

public class MarginTransferNormaPositionFileQueryPart extends MxPart {
	
	
	@Inject
	protected MarginPositionModel model;
	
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
	
	/**
	 * Maps a fund account to its shareholder accounts; pledgeIn searches this list for the account
	 * whose exchange matches a position's market.
	 */
	@Inject
	private MarginAccountMap accountMap;
	
	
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
	private TableColumn<ObPositionMargin, Number> colTransfer;
	
	/**
	 * Its observable list is the table's item list, so update and clear show in the table at once.
	 */
	private MxList<ObPositionMargin> mxList = new MxList<>();
	
	
	/**
	 * Placed as the header of the selected column; its listener in bind ticks or unticks every
	 * row.
	 */
	private CheckBox checkBox = new CheckBox();
	
	@FXML
	private void initialize() {
		createTable();
		bind();
	}
	
	private void bind() {
		es.subscribe(MxTopic.PLEDGE_IN_FILE, e->pledgeIn(e));
		es.subscribe(MxTopic.UPLOAD_POSITION, e->upload(e));
		// pledgeIn resets this box to false, which fires this listener as well; by then the list
		// is already empty.
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>)(obv,old,now)->selectAll(now));
	}
	
	
	private void upload(MEvent e) {
		Object object = e.get("data");
		// The payload under "data" is cast unchecked, so any value that is not a List throws
		// ClassCastException here.
		List<ObPositionMargin> list = List.class.cast(object);
		mxList.update(list);
	}
	
	private void selectAll(boolean select) {
		synchronized(mxList.getList()) {
			mxList.getList().forEach(e->e.setSelected(select));
		}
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
		colTransfer.setCellValueFactory(data->data.getValue().secTransferProperty());
		// The editable cell lets the user change the quantity that pledgeIn later sends as the
		// order quantity.
		colTransfer.setCellFactory(column->new EditTableCell<>(2));
		// An empty Label replaces JavaFX's default placeholder text, so an empty table shows
		// nothing.
		tableView.setPlaceholder(new Label());
		tableView.setItems(mxList.getList());
	}
	
	private void pledgeIn(MEvent event){
		// Only ticked rows are sent; if none are ticked, the method alerts and returns before
		// building any request.
		ObservableList<ObPositionMargin> list = mxList.getList().filtered(p->p.isSelected());
		if(list.isEmpty()){
			alert.alert(Alert.AlertType.ERROR, "请选择要划入的持仓");
			return;
		}
		FundAccount fundAccount = FundAccount.class.cast(event.get(MxDict.FUND_ACCOUNT));
		SecAccount secAccount = null;
		Result result = new Result();
		for(ObPositionMargin position : list){
			try{
				// Reset for each row so a match found for an earlier position is never reused.
				secAccount = null;
				// If the map has no entry for this fund account, get returns null and the loop
				// throws; the catch then counts the row as failed.
				List<SecAccount> secAccounts = accountMap.getAccountMap().get(fundAccount);
				// pick the shareholder account whose exchange matches the position's market
				for(SecAccount sec : secAccounts) {
					if(position.getInstrument().getMarket().getRaw().equals(sec.getExchange().getRaw())) {
						secAccount = sec;
						break;
					}
				}
				// A row with no shareholder account on its market is logged and skipped, counting
				// as neither success nor failure. So with 3 rows ticked, 1 skipped and 2 sent, the
				// summary reports only 2.
				if(secAccount == null) {
					logger.error(new StringBuilder("证券代码:").append(position.getInstrument().getSecId()).append(" 没有找到资金账号:").append(fundAccount.getInvestId()).append(" 对应市场的股东账户").toString());
					continue;
				}
				NewOrderSingle req = new NewOrderSingle();
				req.setOpUser(apiBase.getHttpOpUser());
				Instrument inst = new Instrument();
				inst.setSecurityId(position.getInstrument().getSecId());
				inst.setMarket(position.getInstrument().getMarket().getRaw());
				inst.setSymbol(position.getInstrument().getSymbol());
				inst.setMarketIndicator(MarketIndicator.KCREDIT_PLEGDE_IN.getValue());
				inst.setSecurityType(position.getInstrument().getSecType());
				inst.setApplId("750");
				inst.setMarketGroup("CCS");
				
				req.setExtCashAccntId(fundAccount.getNewCashAccntId());
				req.setExtSecAccntId(secAccount.getNewSecAccntId());
				req.setInvestorId(fundAccount.getInvestId());
				req.setInvestorSecId(secAccount.getInverstorSecId());
				// The position's own shareholder id is carried as the attachment, while the
				// account fields come from the matched shareholder account.
				req.setAttachment(position.getInverstorSecId());
				req.setInstrument(inst);
				req.setOrderQty(position.getSecTransfer());
				req.setPrice(1.0);
				req.setTradePlatformId(fundAccount.getCounterId());
				req.setListId(Long.toString(System.currentTimeMillis()));
				// Any exception from building or sending the request lands in the catch; the row
				// counts as failed and its message is added to the reason text.
				api.newOrderSingle(req);
				result.operate(true);
			}catch(Exception | MException e){
				result.operate(false);
				result.getReason().append(new StringBuilder("\n提交错误：").append(e.getMessage()).toString());
				logger.error(e, e);
			}
		}
		// Any failure gives a warning with the collected reasons; e.g. 2 sent and 1 failed reports
		// both counts. Zero failures gives an information alert.
		if(result.failed > 0){
			alert.alert(Alert.AlertType.WARNING, new StringBuilder("提交成功").append(result.successd).append("笔")
				.append(" ").append("失败").append(result.failed).append("笔"+" 原因：").append(result.getReason().toString()).toString());
		}
		else{
			alert.alert(Alert.AlertType.INFORMATION, new StringBuilder("提交成功").append(result.successd).append("笔")
					.append(" ").append("失败").append(result.failed).append("笔").toString());
		}
		
		// Every row is removed, not only the submitted ones, so the user must upload again before
		// another submission.
		mxList.clear();
		checkBox.setSelected(false);
	}
	

	@FXML
	private void copy() {
		// Copies the table's rows together with the column headers through TableUtils.
		TableUtils.copyContentWithHead(tableView);
	}
	
	
	@FXML
	private void exportExcel() {
		try {
			// Export errors are logged and their message is shown to the user.
			ExcelUtils.writeExcel(tableView, "持仓查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常",e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}
