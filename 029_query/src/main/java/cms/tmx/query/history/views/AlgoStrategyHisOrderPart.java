/*
 * Shows the orders of one historical strategy query page, mirroring the deal part: a page id
 * change clears the table and the model's deal list, then runs the order query on the executor.
 * The model's change signal re-filters the order list on the FX thread, and the search text
 * re-filters with the inherited predicate. Listeners are attached before the first refresh.
 */
package cms.tmx.query.history.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.query.current.views.portfolio.CcsPortfOrderPart;
import cms.tmx.query.history.models.AlgoStrategyHisQueryModel;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoStrategyHisOrderPart  extends CcsPortfOrderPart {

	@Inject
	private AlgoStrategyHisQueryModel model;

	@Inject
	protected ExecutorService exe;

	private static final Logger logger = LogManager.getLogger(AlgoHisOrderPart.class);

	public AlgoStrategyHisOrderPart() {
		path = "AlgoHisOrderPart.fxml";

	}

	@Override
	@FXML
	public void initialize() {
		listener();
		createTable();
		onFocus();
		refresh();
	}

	@Override
	protected void listener() {
		// 初始化查询
		model.getHisOrder().idProperty().addListener(new WeakInvalidationListener(lstnRefresh));
		// 更新委托表格
		model.changedOrderProperty().addListener(new WeakInvalidationListener(lstnModel));
		// 过滤
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
	}

	protected InvalidationListener lstnRefresh = ob -> refresh();

	/**
	 * After filtering and re-sorting, tableOrder.refresh redraws the visible cells, so changed
	 * fields of orders already shown are updated.
	 */
	protected InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		mxList.filter(model.getListOrder(), pd);
		tableOrder.sort();
		tableOrder.refresh();
	});

	protected InvalidationListener lstnSearch = ob -> mxList.filter(model.getListOrder(), pd);

	@Override
	public void refresh() {
		tableOrder.getItems().clear();
		mxList.clear();
		// The model's deal list is also emptied here, so deals from the previous page do not
		// remain with the new orders.
		model.getListDeal().clear();
		HisQueryPage<CcsOrder> page = model.getHisOrder();
		if (page.getId().isEmpty()) {
			return;
		}
		// The query runs off the FX thread; an MException is only logged, and the table stays
		// empty.
		exe.execute(() -> {
			try {
				model.queryHisOrder();
			} catch (MException e) {
				logger.error(e, e);
			}
		});
	}

}
