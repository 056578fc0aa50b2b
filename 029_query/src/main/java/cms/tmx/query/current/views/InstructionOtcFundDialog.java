/*
 * Shows one OTC fund instruction as a one-row table whose visible columns depend on its side.
 * setDialog copies fields from the first account entry of the request's OtcOrderDetail into the
 * shared fundBaseClass, stores the side as a numeric code, and adds that row to list, which the
 * table displays. createTable, run from initialize, binds each column to a row getter, then
 * switches on that code to show, relabel or hide columns, and overwrites the code with the label
 * that colSide displays. The side must therefore already hold a code when initialize runs.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.NewInstructionReq;
import cms.tmx.http.instruction.dto.OtcOrderDetail;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.InstructionOtcFundBaseClass;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 *	基金-非证券场外指令弹出框
 *
 */
@Creatable
public class InstructionOtcFundDialog extends DialogObj {

	@FXML private TableView<InstructionOtcFundBaseClass> tableItems;
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colPortfolio;
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colCode;
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colCounterParty;
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colSide;
	
	/**
	 * These columns are created here, so they stay non-null for the visibility and text calls in
	 * createTable's switch even when the FXML injects nothing for them.
	 */
	@FXML private TableColumn<InstructionOtcFundBaseClass, Number> colRedeemQty = new TableColumn<>();
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colContractId = new TableColumn<>();
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colTradeDate = new TableColumn<>();
	
	@FXML private TableColumn<InstructionOtcFundBaseClass, Number> colConfirmBonusAmt = new TableColumn<>();
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colBonusDate = new TableColumn<>();
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colType = new TableColumn<>();
	
	@FXML private TableColumn<InstructionOtcFundBaseClass, Number> colAppliedBuyAmt = new TableColumn<>();
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colRedeemDate= new TableColumn<>();
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colBuyTradeDate= new TableColumn<>();
	
	@FXML private TableColumn<InstructionOtcFundBaseClass, Number> colConfirmProvistonAmt = new TableColumn<>();
	@FXML private TableColumn<InstructionOtcFundBaseClass,String> colProvistonDate= new TableColumn<>();
	@FXML private TableColumn<InstructionOtcFundBaseClass, String> colProvistonType= new TableColumn<>();
	
	@FXML private Label lbTotalCount;
	@FXML private Label lbTotalAmt;
	@FXML private Label totalTip;
	@FXML private Tooltip tpTip;
	@FXML private HBox hboxPostil;
	@FXML private TextArea txtaPostil;
	@Inject
	private MObjFactory of;
	/**
	 * Backing list of tableItems; setDialog adds rows to it after the table is bound, and they
	 * appear because the list is observable.
	 */
	private ObservableList<InstructionOtcFundBaseClass> list = FxUtils.newList();
	private Map<FundAccount, Double> accBuyMap = new HashMap<>();
	/**
	 * The single row this dialog shows: setDialog fills it, and createTable reads and rewrites its
	 * side, so both methods act on this instance or on whatever setFundBaseClass puts here.
	 */
	private InstructionOtcFundBaseClass fundBaseClass = new InstructionOtcFundBaseClass();
	@FXML public void initialize() {
         createTable();
      }	
	
	protected void createTable() {
		MxNodeFactory.create("market_code", "");
		colCode.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getCode())); 
		
		colCounterParty.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getCounterParty())); 
		colPortfolio.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getPortfolio())); 
		colSide.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getSide())); 
		
		colRedeemQty.setCellValueFactory(data->new SimpleDoubleProperty(data.getValue().getRedeemQty())); 
		colRedeemQty.setCellFactory((cell)->new ZeroDoubleTableCell<>(2));
		colContractId.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getContractId())); 
		colTradeDate.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getTradeDate())); 
		// Both this column and colConfirmProvistonAmt read confirmedBuyAmt; setDialog stores the
		// order amount there for cash dividends but the order quantity for dividend reinvestment
		// and provision.
		colConfirmBonusAmt.setCellValueFactory(data->new SimpleDoubleProperty(data.getValue().getConfirmedBuyAmt())); 
		colConfirmBonusAmt.setCellFactory((cell)->new ZeroDoubleTableCell<>(2));
		
		colBonusDate.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getBonusDate())); 
		colType.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getBonusType())); 
		
		colAppliedBuyAmt.setCellValueFactory(data->new SimpleDoubleProperty(data.getValue().getAppliedBuyAmt())); 
		colAppliedBuyAmt.setCellFactory((cell)->new ZeroDoubleTableCell<>(2));
		// Shares the trade date getter with colTradeDate; the switch shows colTradeDate for
		// redemption and conversion and this column for subscription and creation.
		colBuyTradeDate.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getTradeDate())); 
		colRedeemDate.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getRedeemDate())); 
		
		colConfirmProvistonAmt.setCellValueFactory(data->new SimpleDoubleProperty(data.getValue().getConfirmedBuyAmt())); 
		// Provision date and type reuse the bonus getters, which setDialog fills with the trade
		// date and a fixed type label for side 141.
		colProvistonDate.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getBonusDate())); 
		colProvistonType.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getBonusType())); 
		// A switch on a String needs a non-null side, so fundBaseClass must carry a side before
		// initialize. For example, side 69 shows the contract, redeem quantity and trade date
		// columns, then the side becomes the redemption label. Unmatched codes change no column
		// and leave the side as it was.
		switch (fundBaseClass.getSide()) {
		case "69":
			colContractId.setVisible(true);
			colRedeemQty.setVisible(true);
			colTradeDate.setVisible(true);
			fundBaseClass.setSide("赎回");
			break;
		case "136":
			colContractId.setVisible(true);
			// Conversion reuses the redemption columns and renames them to conversion contract and
			// conversion quantity.
			colContractId.setText("转换合约");
			colRedeemQty.setVisible(true);
			colRedeemQty.setText("转换份额");
			colTradeDate.setVisible(true);
			fundBaseClass.setSide("转换");
			break;
		case "68":
			colAppliedBuyAmt.setVisible(true);
			colBuyTradeDate.setVisible(true);
			colRedeemDate.setVisible(true);
			fundBaseClass.setSide("认购");
			break;
		case "72":
			colAppliedBuyAmt.setVisible(true);
			colBuyTradeDate.setVisible(true);
			colRedeemDate.setVisible(true);
			fundBaseClass.setSide("申购");
			break;
		case "73":
			colConfirmBonusAmt.setVisible(true);
			colBonusDate.setVisible(true);
			colType.setVisible(true);
			colConfirmBonusAmt.setCellFactory((cell)->new ZeroDoubleTableCell<>(2));
			fundBaseClass.setSide("分红");
			break;
		case "74":
			colConfirmBonusAmt.setVisible(true);
			colBonusDate.setVisible(true);
			colType.setVisible(true);
			colConfirmBonusAmt.setCellFactory((cell)->new ZeroDoubleTableCell<>(2));
			fundBaseClass.setSide("分红");
			break;
		case "141":
			colConfirmProvistonAmt.setVisible(true);
			colProvistonDate.setVisible(true);
			colProvistonType.setVisible(true);
			// setDialog sets no counterparty for side 141, so that column is hidden for provision
			// rows.
			colCounterParty.setVisible(false);
			colConfirmProvistonAmt.setCellFactory((cell)->new ZeroDoubleTableCell<>(2));
			fundBaseClass.setSide("业绩计提");
			break;

		default:
			break;
		}
		// Rows added later by setDialog still show because list is observable; the empty Label
		// placeholder shows nothing when no row was added.
		tableItems.setItems(list);
		tableItems.setPlaceholder(new Label());
		// Widths are organized once, after the switch has set column visibility.
		TableUtils.orgnizeClmWidth(tableItems);
	}



	public void setDialog(NewInstructionReq newInsReq){
		// The detail must be an OtcOrderDetail, or this cast throws ClassCastException.
		Instruction instruction = newInsReq.getInstruction();
		OtcOrderDetail or = (OtcOrderDetail)instruction.getDetail();
		Instrument instrument = or.getInstrument();
		// Only the first account entry is read, so the list must hold at least one element; amount
		// and quantity are read for every side, though each case uses at most one.
		double orderAmt = or.getAccntSecInfo().get(0).getOrderAmount();
		double orderQty = or.getAccntSecInfo().get(0).getOrderQty();
		// the side arrives either as its name or as its numeric code
		switch (or.getSide()) {
		// Each case accepts both the name and the numeric code and stores the code that
		// createTable switches on; SIDE_REDEEM, for example, stores 69 and puts the order quantity
		// in redeemQty.
		case "SIDE_REDEEM":
		case "69":
			fundBaseClass.setCode(instrument.getSecurityId());
			fundBaseClass.setSide("69");
			fundBaseClass.setSecAcct(or.getAccntSecInfo().get(0).getAccountId().getSecAccntId());
			fundBaseClass.setCounterParty(or.getCounterPartyName());
			fundBaseClass.setPortfolio(instruction.getPortfolioName());
			fundBaseClass.setAccount(or.getAccntSecInfo().get(0).getAccountId().getCashAccntId());
			fundBaseClass.setRedeemQty(orderQty);
			fundBaseClass.setTradeDate(or.getTradeDate());
			// The shared fundBaseClass itself is added, not a copy, so a second call adds the same
			// object again as another row.
			list.add(fundBaseClass);
			break;
		case "SIDE_TRANSFER":
		case "136":
			fundBaseClass.setCode(instrument.getSecurityId());
			fundBaseClass.setSide("136");
			fundBaseClass.setSecAcct(or.getAccntSecInfo().get(0).getAccountId().getSecAccntId());
			fundBaseClass.setCounterParty(or.getCounterPartyName());
			fundBaseClass.setPortfolio(instruction.getPortfolioName());
			fundBaseClass.setAccount(or.getAccntSecInfo().get(0).getAccountId().getCashAccntId());
			fundBaseClass.setRedeemQty(orderQty);
			fundBaseClass.setTradeDate(or.getTradeDate());
			list.add(fundBaseClass);
			break;
		// Subscription and creation store the order amount as the applied buy amount and the
		// contract expiry date as the redeem date.
		case "SIDE_SUBSCRIBE":
		case "68":
			fundBaseClass.setAccount(or.getAccntSecInfo().get(0).getAccountId().getCashAccntId());
			fundBaseClass.setCode(instrument.getSecurityId());
			fundBaseClass.setSide("68");
			fundBaseClass.setSecAcct(or.getAccntSecInfo().get(0).getAccountId().getSecAccntId());
			fundBaseClass.setPortfolio(instruction.getPortfolioName());
			fundBaseClass.setCounterParty(or.getCounterPartyName());
			fundBaseClass.setAppliedBuyAmt(orderAmt);
			fundBaseClass.setTradeDate(or.getTradeDate());
			fundBaseClass.setRedeemDate(or.getContractExpireDate());
			list.add(fundBaseClass);
			break;
		case "SIDE_CREATION":
		case "72":
			fundBaseClass.setPortfolio(instruction.getPortfolioName());
			fundBaseClass.setCode(instrument.getSecurityId());
			fundBaseClass.setSide("72");
			fundBaseClass.setAccount(or.getAccntSecInfo().get(0).getAccountId().getCashAccntId());
			fundBaseClass.setSecAcct(or.getAccntSecInfo().get(0).getAccountId().getSecAccntId());
			fundBaseClass.setCounterParty(or.getCounterPartyName());
			fundBaseClass.setAppliedBuyAmt(orderAmt);
			fundBaseClass.setTradeDate(or.getTradeDate());
			fundBaseClass.setRedeemDate(or.getContractExpireDate());
			list.add(fundBaseClass);
			break;
		case "SIDE_CASH_DIVIDEND":
		case "73":
			fundBaseClass.setPortfolio(instruction.getPortfolioName());
			fundBaseClass.setCounterParty(or.getCounterPartyName());
			fundBaseClass.setCode(instrument.getSecurityId());
			fundBaseClass.setSide("73");
			fundBaseClass.setAccount(or.getAccntSecInfo().get(0).getAccountId().getCashAccntId());
			fundBaseClass.setSecAcct(or.getAccntSecInfo().get(0).getAccountId().getSecAccntId());
			fundBaseClass.setTradeDate(or.getTradeDate());
			fundBaseClass.setConfirmedBuyAmt(orderAmt);
			fundBaseClass.setBonusType("现金分红");
			fundBaseClass.setBonusDate(or.getTradeDate());
			list.add(fundBaseClass);
			break;
		case "SIDE_DIVIDEND_REINVEST":
		case "74":
			fundBaseClass.setPortfolio(instruction.getPortfolioName());
			fundBaseClass.setCounterParty(or.getCounterPartyName());
			fundBaseClass.setCode(instrument.getSecurityId());
			fundBaseClass.setSide("74");
			fundBaseClass.setAccount(or.getAccntSecInfo().get(0).getAccountId().getCashAccntId());
			fundBaseClass.setSecAcct(or.getAccntSecInfo().get(0).getAccountId().getSecAccntId());
			// Unlike cash dividends, reinvestment stores the order quantity in confirmedBuyAmt and
			// sets no trade date.
			fundBaseClass.setConfirmedBuyAmt(orderQty);
			fundBaseClass.setBonusType("红利再投资");
			fundBaseClass.setBonusDate(or.getTradeDate());
			list.add(fundBaseClass);
			break;
		case "SIDE_PROVISTON":
		case "141":
			fundBaseClass.setPortfolio(instruction.getPortfolioName());
			fundBaseClass.setCode(instrument.getSecurityId());
			fundBaseClass.setSide("141");
			fundBaseClass.setAccount(or.getAccntSecInfo().get(0).getAccountId().getCashAccntId());
			fundBaseClass.setSecAcct(or.getAccntSecInfo().get(0).getAccountId().getSecAccntId());
			fundBaseClass.setBonusType("提取份额");
			fundBaseClass.setConfirmedBuyAmt(orderQty);
			fundBaseClass.setBonusDate(or.getTradeDate());
			list.add(fundBaseClass);
			break;
		// An unrecognized side adds no row and leaves fundBaseClass unchanged, so the table stays
		// empty.
		default:
			break;
		}
	}

	public InstructionOtcFundBaseClass getFundBaseClass() {
		return fundBaseClass;
	}

	/**
	 * Replacing the row after createTable has run does not rerun the column switch or change list.
	 */
	public void setFundBaseClass(InstructionOtcFundBaseClass fundBaseClass) {
		this.fundBaseClass = fundBaseClass;
	}
		
}
