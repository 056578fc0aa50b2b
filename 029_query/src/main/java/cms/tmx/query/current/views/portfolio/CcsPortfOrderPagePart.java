/*
 * Portfolio order page backed by CcsPortfOrderModel, which getModel returns to the parent's
 * listener, query and close logic. Each model change rebuilds the list through refreshList, and
 * the model's querying flag toggles lbQuerying. A single click on a selected order sends its
 * security code and market on the portfolio-trade input topic.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.ObCcsOrder;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.current.models.portfolio.CcsPortfOrderModel;
import cms.tmx.query.current.views.CcsOrderPagePart;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class CcsPortfOrderPagePart extends CcsOrderPagePart {
	
	@FXML
	private TableColumn<ObCcsOrder, String> portfolioId;
	
	@FXML
	private TableColumn<ObCcsOrder, String> portfolioName;
	
	@Inject
    protected CcsPortfOrderModel model;
	
	@FXML
	protected Label lbQuerying;
	
	 /**
	  * onVisit also runs this listener directly, so returning to the page rebuilds the list even
	  * when the model has not changed.
	  */
	 protected InvalidationListener lstnModel = ob->{
		 this.refreshList();
	 };
	 
	 @Override
	public void initialize() {
		 super.initialize();

		model.queryingProperty().addListener((ChangeListener<? super Boolean>) (ob, oldV, newV) -> {
			// Visibility changes are moved onto the FX thread, so the querying flag can change
			// from any thread.
			Platform.runLater(() -> {
				if (newV) {
					this.lbQuerying.setVisible(true);
				} else {
					this.lbQuerying.setVisible(false);
				}
			});
		});
	 }
	 
	@Override
	protected void listener() {
		// close removes exactly these two listeners, so the two methods must stay matched.
		this.getModel().changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}
	
	@PreDestroy
	@Override
	protected void close(){
		this.getModel().changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	} 
	  
	@Override
	protected void createTable() {
		// The portfolio columns get their factories before the parent builds the rest of the
		// table.
		portfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		portfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
		super.createTable();
		
		tableOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event  -> {
	        if(event.getClickCount() == 1){
	        	 ObCcsOrder order = tableOrder.getSelectionModel().getSelectedItem();
	            if (order != null) {
	            	MEvent e=new MEvent();
	        		e.put(MxDict.SEC_CODE, order.getSecId());
	        		e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
	        		es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
	            }
	        }
	    });
	}

	@Override
	public void onVisit() {
		lstnModel.invalidated(null);
	}

	@FXML
	@Override
	public void refresh() {
		// Rewinds the paging list to its first row so a fresh query starts from page one.
		mxList.setBeginIndex(0);
		this.getModel().query();
	}

	@Override
	protected OrderQueryModel<CcsOrder> getModel() {
		return this.model;
	}

}
