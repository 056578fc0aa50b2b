/*
 * Portfolio deal page with a detail table and a count table, both fed by the injected
 * CcsPortfDealModel. createTable runs the parent setup and adds the portfolio id and name columns.
 * It then makes a single click on a selected row in either table send that row's security code and
 * market on the portfolio-trade input topic. refresh rewinds the paging list to its first row
 * before querying.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.ObCcsDeal;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.current.models.portfolio.CcsPortfDealModel;
import cms.tmx.query.current.views.CcsDealPagePart;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

/**
 * 成交查询部件
 */
public class CcsPortfDealPagePart extends CcsDealPagePart {

	
	@FXML
	protected TableColumn<ObCcsDeal, String> portfolioId;
	
	@FXML
	protected TableColumn<ObCcsDeal, String> portfolioName;
	
	@FXML
	private TableColumn<CcsDeal, String> colCountPortfolioId;
	
	@FXML
	private TableColumn<CcsDeal, String> colCountPortfolioName;
	
	@Inject
	private CcsPortfDealModel model;
	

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
		
		// Fires on every single click while a row is selected, even a repeat click on the same
		// row; with no selection nothing is sent.
		tableDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, event  -> {
	        if(event.getClickCount() == 1){
	        	 ObCcsDeal deal = tableDeal.getSelectionModel().getSelectedItem();
	            if (deal != null) {
	            	MEvent e=new MEvent();
	        		e.put(MxDict.SEC_CODE, deal.getSecId());
	        		e.put(MxDict.T_MARKET, deal.getInstrument().getMarket().getRaw());
	        		es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
	            }
	        }
	    });
		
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
	 
	 
	@Override
	protected String getKey(CcsDeal deal) {
		// Count rows are keyed by account, portfolio, security and side joined with no separator;
		// for example A1, P2, 600000 and 1 give A1P26000001.
		return deal.getExtAccntId() + deal.getPortfolioId() + deal.getInstrument().getSecId()  + deal.getSide().getRaw();
	}
	
	
	 protected void afterCreateTable() {
		// Detail columns bind to the row's own properties and so follow later changes; count
		// columns wrap a snapshot of the value taken when the cell asks for it.
		portfolioId.setCellValueFactory(data -> data.getValue().portfolioIdProperty());
		portfolioName.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
		colCountPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		colCountPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));

	}
	 
	 @FXML
	@Override
	public void refresh() {
		// Rewinding to index 0 makes the new result show from its first page.
		mxList.setBeginIndex(0);
		getModel().query();
	}

	@Override
	protected DealQueryModel<CcsDeal> getModel() {
		return model;
	}
	
}
