/*
 * Shows positions whose security type is "STD_BOND" in a JavaFX table, lets the user narrow them
 * by account, security account or market, and exports the table to Excel. The constructor records
 * the FXML name, and initialize then wires listeners, builds the table, sets the inherited
 * fxmlDone flag and starts the first query. premise decides row by row which positions stay,
 * reading filter state held in inherited fields. Clicking a row sends an event carrying that
 * position's code, account and market to the trade panel.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.javafx.MxNode;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsPositionStdBondPart extends CcsPositionPart {
	private static final Logger logger = LogManager.getLogger(CcsPositionStdBondPart.class);	

	@FXML protected TableView<CcsPosition> tablePosition;
	@FXML protected TableColumn<CcsPosition, String> colSecId;
	@FXML protected TableColumn<CcsPosition, String> colSecName;
	@FXML protected TableColumn<CcsPosition, Number> colTotalVolStd;
	@FXML protected TableColumn<CcsPosition, String> colUnit;
	@FXML protected TableColumn<CcsPosition, Number> colAvail;
	@FXML protected TableColumn<CcsPosition, Number> colSellOut;
	@FXML protected TableColumn<CcsPosition, Number> colSellOutFrozen;
	@FXML protected TableColumn<CcsPosition, Number> colReduceQty;
	@FXML protected TableColumn<CcsPosition, Number> colPreTotalQty;
	@FXML protected TableColumn<CcsPosition, Number> colTotalVol;
	@FXML protected TableColumn<CcsPosition, MxNode> colMarket;
	@FXML protected TableColumn<CcsPosition, String> colAcc;
	@FXML protected TableColumn<CcsPosition, String> colSecAcc;

	@Inject
	public CcsPositionStdBondPart() {
		this.path = "CcsPositionStdBondPart.fxml";
	}
	
	@FXML
	@Override
	public void initialize() {
		// createTable uses the injected table, so this sequence needs the FXML loaded; fxmlDone is
		// set after the table exists but before the combo box setup and the first query.
		listener();
		createTable();
		onFocus();
		check();
		fxmlDone = true;
		initCheckComboBox();
		getModel().initQuery();
	}

	/**
	 * Any type other than "STD_BOND" is rejected before any filter is looked at, so for example a
	 * stock position for a listed account is still hidden.
	 */
	@Override
	public boolean premise(CcsPosition pos) {
		if(!"STD_BOND".equals(pos.getSecType())) {
			return false;
		}
		
		long l1 = System.currentTimeMillis();
		
		// An empty filterType means no filter, so every "STD_BOND" position passes; values other
		// than "1", "2" or "3" also fall through to true at the end.
		if("".equals(filterType)) {
			return true;
		}
		
		switch (filterType) {
		case "1": if(accIds.contains(pos.getInvestorId())) { return true; } else { return false; }
		case "2": if(secIds.contains(pos.getInverstorSecId())) { return true; } else { return false; }
		// A checked "XALL" item passes every row; otherwise the row's raw market must equal a
		// checked item, and with nothing checked the row is rejected.
		case "3":
			List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
			for(MxNode mxNode : listMarket) {
				if("XALL".equals(mxNode.getRaw())) {
					return true;
				}
			}
			for(MxNode mktNode : listMarket) {
				if(mktNode.getRaw().equals(pos.getMarket().getRaw())) {
					return true;
				}
			}
			return false;
		}
		
		
		return true;
	}
	
	@Override
	protected void createTable() {
		int doubleClickCount = 2;
		
		// JavaFX fires a click with count 1 before the count 2 click, so a double click sends both
		// events; a third click sends nothing.
		tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if(event.getClickCount() == doubleClickCount) {
				CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
				if(pos != null) {
					String code = pos.getSecId();
					MEvent eCall = new MEvent();
					eCall.put(MxDict.SEC_CODE, code);
					eCall.put(MxDict.SEC_TYPE, pos.getSecType());
					// The id is read from the node two parents above p.
					eCall.put("parent_id", p.getParent().getParent().getId());
					eCall.put(MxDict.COUNT, pos.getCanVol());
					// The flag is true when the volume is zero or positive, so a volume of 0 still
					// counts as a sell.
					eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
					eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
					eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
					es.sendEvent(MxDict.TRADE_PANEL_SET_CODE, eCall);
				}
			} else if(event.getClickCount() == 1) {
				CcsPosition pos = tablePosition.getSelectionModel().getSelectedItem();
				if(pos != null) {
					String code = pos.getSecId();
					MEvent eCall = new MEvent();
					eCall.put(MxDict.SEC_CODE, code);
					eCall.put(MxDict.SEC_TYPE, pos.getSecType());
					eCall.put("parent_id", p.getParent().getParent().getId());
					eCall.put(MxDict.COUNT, pos.getCanVol());
					eCall.put(MxDict.SIDE_SELL, pos.getCanVol() >= 0);
					eCall.put(MxDict.SEC_ACCOUNT, pos.getExtSecAccId());
					eCall.put(MxDict.T_MARKET, pos.getMarket().getRaw());
					es.sendEvent(MxDict.TRADE_PANEL_SET_ZY_CODE, eCall);
				}
			}
		});
		
		
		// Each column binds to a property of the position, so edits to a row show without
		// reloading; numeric columns use NumberTableCell, and the three hidden quantity columns
		// use PriceCell.
		colSecId.setCellValueFactory(data -> data.getValue().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().secNameProperty());
		colTotalVolStd.setCellValueFactory(data -> data.getValue().totalVolStdProperty());
		colTotalVolStd.setCellFactory(column -> new NumberTableCell());
		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());
		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());
		colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		colAvail.setCellValueFactory(data -> data.getValue().availProperty());
		colAvail.setCellFactory(column -> new NumberTableCell());
		colSellOut.setCellValueFactory(data -> data.getValue().sellOutProperty());
		colSellOut.setCellFactory(column -> new NumberTableCell());
		colSellOutFrozen.setCellValueFactory(data -> data.getValue().sellOutFrozenProperty());
		colSellOutFrozen.setCellFactory(column -> new NumberTableCell());

		colReduceQty.setCellValueFactory(data -> data.getValue().reduceQtyProperty());
		colReduceQty.setCellFactory(column -> new PriceCell());

		colPreTotalQty.setCellValueFactory(data -> data.getValue().preTotalQtyProperty());
		colPreTotalQty.setCellFactory(column -> new PriceCell());

		colTotalVol.setCellValueFactory(data -> data.getValue().totalVolProperty());
		colTotalVol.setCellFactory(column -> new PriceCell());
		
		// These columns stay bound but hidden until shown again.
		colReduceQty.setVisible(false);
		colPreTotalQty.setVisible(false);
		colTotalVol.setVisible(false);
		
		// An empty Label replaces JavaFX's default empty-table text with a blank area.
		tablePosition.setPlaceholder(new Label());
		// The table shares mxList's list, so changes to that list appear in the table.
		tablePosition.setItems(mxList.getList());
		
		// 列宽设置
		TableUtils.orgnizeClmWidth(tablePosition);
	}

	@FXML
	@Override
	public void exportExcel(){
		// Any export failure is logged and shown to the user as an error alert with the
		// exception's message.
		try {
			ExcelUtils.writeExcel(tablePosition, "标准券查询"); 
		} catch(Exception e){
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}
