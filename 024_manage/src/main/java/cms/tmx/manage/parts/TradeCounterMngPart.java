/*
 * Lists trade counters in a table with a name search. query fetches the counters through
 * TradeCounterServiceImpl, then on the FX thread refills filterList as the full set and mlist as
 * the shown set and sorts by broker id. Each edit of txtSearch makes accModel rebuild mlist from
 * filterList with pd and re-sort the table. The first query runs on the executor; refresh and
 * rightRefresh run it on the calling thread.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.TradeCounter;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.models.TradeCounterServiceImpl;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TradeCounterMngPart extends MxPart {
	@FXML
	private TableView<TradeCounter> tableCounter;
	@FXML
	private TableColumn<TradeCounter, String> secExchange;
	@FXML
	private TextField txtSearch;
	@FXML
	private Label totalCount;
	@FXML
	private Button btnQuery;

	@Inject
	private ExecutorService exe;
	@Inject
	private TradeCounterServiceImpl counterMng;
	@Inject
	private MxAlert mAlert;

	/**
	 * Full result of the last query; mlist is rebuilt from it on search.
	 */
	private List<TradeCounter> filterList = new LinkedList<>();

	private static final Logger logger = LogManager.getLogger(TradeCounterMngPart.class);
	private MxList<TradeCounter> mlist = new MxList<>();

	/**
	 * Matches a counter whose name contains the trimmed search text; empty text matches every
	 * counter.
	 */
	private Predicate<TradeCounter> pd = counter -> {
		String param = txtSearch.getText().trim();
		if (counter.getName().contains(param)) {
			return true;
		}
		return false;
	};

	/**
	 * 搜索条件变化时重新过滤
	 */
	private InvalidationListener accModel = observable -> {
		mlist.update(filterList, pd);
		// Re-sorting applies any column sort the user chose to the rebuilt list.
		tableCounter.sort();
	};

	@FXML
	public void initialize() {
		bingUI();
		// Only the first load goes to the executor, keeping the service call off the FX thread at
		// startup.
		exe.execute(() -> query());
		createTableView();
	}

	private void bingUI() {
		txtSearch.textProperty().addListener(accModel);
		txtSearch.setTextFormatter(new MxFormatter(32));
	}

	@FXML
	private void copy() {
		// Copies the table contents together with the header row.
		TableUtils.copyContentWithHead(tableCounter);
	}

	@FXML
	private void rightRefresh() {
		query();
	}

	@FXML
	private void refresh() {
		rightRefresh();
	}

	private void query() {
		try {
			List<TradeCounter> counters = counterMng.getTradeCounterList();
			// The lists back the table and the search, so they are refilled on the FX thread, as
			// the first load runs on the executor.
			Platform.runLater(() -> {
				mlist.clear();
				filterList.clear();
				filterList.addAll(counters);
				mlist.addAll(filterList);
				// This first sort uses TradeCounter's own ordering.
				Collections.sort(mlist.getList(), (o1, o2) -> {
					return o1.compareTo(o2);
				});
				// This second sort replaces the first order; broker ids must parse as int or a
				// NumberFormatException is thrown on the FX thread, and equal ids return -1, so
				// their relative order is not consistent.
				Collections.sort(mlist.getList(), (o1, o2) -> {
					if (Integer.parseInt(o1.getBrokerId()) > Integer.parseInt(o2.getBrokerId())) {
						return 1;
					}
					return -1;
				});
			});
		} catch (MException e) {
			logger.error(e, e);
			Platform.runLater(() -> mAlert.alert(Alert.AlertType.ERROR, e.getMessage()));
		}

	}

	private void createTableView() {
		addViwer(tableCounter);
		// An empty Label replaces the default empty-table text.
		tableCounter.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableCounter);
		// The table shows mlist's backing list, so the refill and sorts in query appear without
		// resetting the items.
		tableCounter.setItems(mlist.getList());
	}

}
