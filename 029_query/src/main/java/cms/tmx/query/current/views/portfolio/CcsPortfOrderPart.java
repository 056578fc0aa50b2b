/*
 * Shows current orders with portfolio id and name columns, fed by the injected portfolio order
 * model, which getModel hands to the inherited code. Each model change copies the model's list
 * under a lock on that list. It then updates the inherited display list on the FX thread using the
 * inherited predicate, orders the rows newest first and reapplies the table sort. Typing in the
 * search box refilters the same source list, and a single click on a selected order publishes its
 * security and market for the portfolio trade input.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.query.current.models.OrderQueryModel;
import cms.tmx.query.current.models.portfolio.CcsPortfOrderModel;
import cms.tmx.query.current.views.CcsOrderPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class CcsPortfOrderPart extends CcsOrderPart {

	@FXML
	private TableColumn<CcsOrder, String> colPortfolioId;

	@FXML
	private TableColumn<CcsOrder, String> colPortfolioName;

	@Inject
	protected CcsPortfOrderModel modelP;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	protected void listener() {
		getModel().changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@Override
	@PreDestroy
	protected void close() {
		getModel().changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	@Override
	protected void createTable() {
		colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
		// The portfolio cell factories are set first, then the inherited setup runs, and only
		// after that is the click filter attached to the table.
		super.createTable();
		tableDoubleClick();
	}

	protected void tableDoubleClick() {
		tableOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
			if (event.getClickCount() == 1) {
				CcsOrder order = tableOrder.getSelectionModel().getSelectedItem();
				if (order != null) {
					MEvent e = new MEvent();
					e.put(MxDict.SEC_CODE, order.getSecId());
					e.put(MxDict.T_MARKET, order.getMarket());
					es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
				}
			}
		});
	}

	@FXML
	@Override
	public void refresh() {
		getModel().query();
	}

	@Override
	protected OrderQueryModel<CcsOrder> getModel() {
		return modelP;
	}

	protected InvalidationListener lstnModel = (ob) -> {
		final List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (getModel().getList()) {
			newList.addAll(getModel().getList());
		}
		Platform.runLater(() -> {
			mxList.update(newList, pd);
			// 排序
			Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
			tableOrder.sort();
		});
	};

	protected InvalidationListener lstnSearch = (o) -> {
		synchronized (getModel().getList()) {
			mxList.filter(getModel().getList(), pd);
		}
	};

}
