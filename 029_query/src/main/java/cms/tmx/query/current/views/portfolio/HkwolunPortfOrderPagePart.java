/*
 * Extends the order query page with portfolio ID and name columns and drives it from an injected
 * portfolio order model. Changes to the model or the search text refresh the list. A label shows
 * while the model is querying. A single click on an order row sends a portfolio trade input event
 * with the order's security code and raw market value.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.ObCcsOrder;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.current.models.portfolio.HkwolunPortfOrderModel;
import cms.tmx.query.current.views.HkwolunOrderPagePart;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/** 当日订单查询页面插件 */
public class HkwolunPortfOrderPagePart extends HkwolunOrderPagePart {

	@FXML
	private TableColumn<ObCcsOrder, String> portfolioId;
	@FXML
	private TableColumn<ObCcsOrder, String> portfolioName;

	@Inject
	private HkwolunPortfOrderModel model;

	/**
	 * The invalidated observable is ignored, so onVisit can call this with null to force a
	 * refresh.
	 */
	protected InvalidationListener lstnModel = ob -> this.refreshList();

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	protected void listener() {
		this.getModel().changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);

		// The label is changed through Platform.runLater so the update runs on the JavaFX
		// application thread.
		this.model.queryingProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> Platform.runLater(() -> {
			if (newV) {
				lbQuerying.setVisible(true);
			} else {
				lbQuerying.setVisible(false);
			}
		}));
	}

	@Override
	@PreDestroy
	protected void close() {
		this.getModel().changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	@Override
	protected void createTable() {
		// The portfolio columns get their value factories before the base table setup runs.
		portfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		portfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));

		super.createTable();
		// An event filter sees the click before the table's own handlers do. A click with no
		// selected row sends nothing.
		tableOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 1) {
				ObCcsOrder order = tableOrder.getSelectionModel().getSelectedItem();
				if (order != null) {
					MEvent e = new MEvent();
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
		// The begin index goes back to 0 before the new query runs.
		mxList.setBeginIndex(0);
		this.getModel().query();
	}

	@Override
	protected OrderQueryModel<CcsOrder> getModel() {
		// Both the base class and this class use this override, so listeners, close and refresh
		// all act on the portfolio model.
		return this.model;
	}

}
