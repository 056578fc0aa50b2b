/*
 * Portfolio deal query part with a detail table and an optional count table, both fed by modelP
 * rather than the parent's model. createTable runs the parent setup, then fills the portfolio id
 * and name columns and hooks clicks. A single click on a selected row sends its security code and
 * market on the portfolio-trade input topic. refresh queries modelP and leaves any paging position
 * as it is.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.current.models.portfolio.CcsPortfDealModel;
import cms.tmx.query.current.views.CcsDealPart;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

/**
 * 分仓成交查询
 */
public class CcsPortfDealPart extends CcsDealPart{

	@FXML
	protected TableColumn<CcsDeal, String> colPortfolioId;
	
	@FXML
	protected TableColumn<CcsDeal, String> colPortfolioName;
	
	@FXML
	private TableColumn<CcsDeal, String> colCountPortfolioId;
	
	@FXML
	private TableColumn<CcsDeal, String> colCountPortfolioName;
	
	@Inject
	protected CcsPortfDealModel modelP;
	

	@FXML
	protected TextField searchText;
	
	 @FXML
	@Override
	public void initialize() {
		super.initialize();
	}


	 @Override
	protected void createTable() {
		super.createTable();
		afterCreateTable();
		tableDoubleClick();
	}
	
	
	protected void tableDoubleClick(){
		tableDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, event  -> {
	        if(event.getClickCount() == 1){
	        	 CcsDeal deal = tableDeal.getSelectionModel().getSelectedItem();
	            if (deal != null) {
	            	MEvent e=new MEvent();
	        		e.put(MxDict.SEC_CODE, deal.getSecId());
	        		e.put(MxDict.T_MARKET, deal.getMarket().getRaw());
	        		es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
	            }
	        }
	    });
		
		// The count table may be missing from the layout, so its click handler is added only when
		// the table was injected.
		if(tableDealCount!=null){
			tableDealCount.addEventFilter(MouseEvent.MOUSE_CLICKED, event  -> {
		        if(event.getClickCount() == 1){
		        	CcsDeal deal = tableDealCount.getSelectionModel().getSelectedItem();
		            if (deal != null) {
		            	MEvent e=new MEvent();
		        		e.put(MxDict.SEC_CODE, deal.getSecId());
		        		e.put(MxDict.T_MARKET, deal.getMarket().getRaw());
		        		es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
		            }
		        }
		    });	
		}
	}
	
	@Override
	protected String getKey(CcsDeal deal) {
		// Rows with the same account, portfolio, security and side share a key; for example A1,
		// P2, 600000 and 1 give A1P26000001.
		return deal.getExtAccntId() + deal.getPortfolioId() + deal.getInstrument().getSecId()  + deal.getSide().getRaw();
	}
	

	protected void afterCreateTable() {
		// All four columns wrap the value read when the cell asks for it, so the columns do not
		// track later changes to a row's fields.
		colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
		colCountPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		colCountPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
	}
	
	 @FXML
	@Override
	public void refresh() {
		 getModel().query();
	}

	@Override
	protected DealQueryModel<CcsDeal> getModel() {
		return modelP;
	}
	
}
