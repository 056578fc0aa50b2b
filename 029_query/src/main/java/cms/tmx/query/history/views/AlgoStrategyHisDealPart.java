/*
 * Shows the deals of one historical strategy query page: a change of the page id clears the table
 * and starts a background query, and a change signal from the model rebuilds the filtered list on
 * the FX thread with the newest execution first. The search text re-filters the same model list
 * with the inherited predicate. initialize attaches the listeners before the first refresh, so a
 * query result that arrives later still reaches the table.
 */
package cms.tmx.query.history.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.query.current.views.portfolio.CcsPortfDealPart;
import cms.tmx.query.history.models.AlgoStrategyHisQueryModel;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 历史循环计划成交面板
 */
public class AlgoStrategyHisDealPart extends CcsPortfDealPart {
	private static final Logger logger = LogManager.getLogger(AlgoHisDealPart.class);

	@Inject
	private AlgoStrategyHisQueryModel model;

	@Inject
	protected ExecutorService exe;

	public AlgoStrategyHisDealPart() {
		// The constructor only sets the inherited path field to the layout file name; the
		// superclass uses it.
		path = "AlgoHisDealPart.fxml";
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
	protected void afterCreateTable() {
		colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
	}

	/**
	 * The model holds only weak references to these listeners, so each one is kept in a field of
	 * this part and lives only as long as the part does.
	 */
	@Override
	protected void listener() {
		// 初始化查询
		model.getHisDeal().idProperty().addListener(new WeakInvalidationListener(lstnRefresh));

		// 更新成交表格
		model.changedDealProperty().addListener(new WeakInvalidationListener(lstnModel));

		// 过滤
		searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
	}

	protected InvalidationListener lstnRefresh = ob -> refresh();

	/**
	 * The model may signal from the executor thread, so the rebuild is posted to the FX thread.
	 * The comparator puts o2 before o1, so a deal at 10:05 lists above one at 10:01, and
	 * tableDeal.sort then re-applies any column sort the user chose.
	 */
	protected InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
		mxList.filter(model.getListDeal(), pd);
		Collections.sort(mxList.getList(), (o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
		tableDeal.sort();
	});

	protected InvalidationListener lstnSearch = ob -> mxList.filter(model.getListDeal(), pd);

	@Override
	public void refresh() {
		// Both lists are cleared before the id check, so an empty id leaves an empty table; an
		// MException from the background query is only logged.
		tableDeal.getItems().clear();
		mxList.clear();
		HisQueryPage<CcsDeal> page = model.getHisDeal();
		if (page.getId().isEmpty()) {
			return;
		}
		exe.execute(() -> {
			try {
				model.queryHisDeal();
			} catch (MException e) {
				logger.error(e, e);
			}
		});
	}
}
