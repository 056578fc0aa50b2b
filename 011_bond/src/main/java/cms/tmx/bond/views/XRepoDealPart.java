/*
 * Shows repo executions from XRepoDealModel in a paged table, filtered by the general search text
 * plus strategy and trader fields. initialize adds the inherited search listener to the two extra
 * fields, and preDestroy removes it again, so every edit reruns predicate on each execution.
 * Refresh, Excel export and copy all work on mxList, the list held by the superclass.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XRepoDealModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.ObExecutionXRepo;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.SideCell;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class XRepoDealPart extends MxPagePart<Execution, ObExecutionXRepo> {

	@FXML
	protected TextField searchTextStrategy;

	@FXML
	protected TextField searchTextTrader;

	@FXML
	private TableColumn<ObExecutionXRepo, String> ordCategory;

	@FXML
	private TableColumn<ObExecutionXRepo, MxNode> side;

	@FXML
	private TableColumn<ObExecutionXRepo, String> chName;

	@FXML
	private TableColumn<ObExecutionXRepo, String> counterTraderId;

	@Inject
	private XRepoDealModel model;
	@Inject
	private MxAlert alert;

	@Override
	protected MxModel getModel() {
		return model;
	}

	@Override
	@FXML
	public void initialize() {
		searchTextStrategy.textProperty().addListener(listenerSearch);
		searchTextTrader.textProperty().addListener(listenerSearch);
		super.initialize();
	}

	@Override
	@PreDestroy
	protected void preDestroy() {
		super.preDestroy();

		searchTextStrategy.textProperty().removeListener(listenerSearch);
		searchTextTrader.textProperty().removeListener(listenerSearch);
	}

	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		ordCategory.setCellFactory(cell -> new XBondTypeCell<>());
		side.setCellFactory(cell -> new SideCell());
		tableView.setPlaceholder(new Label());
		// Before the page list is bound, executions are ordered by execId as strings, descending;
		// defaultSort orders them by exec time instead.
		mxList.getList().sort((o1, o2) -> o2.getExecId().compareTo(o1.getExecId()));
		tableView.setItems(mxList.getPageList());
		tableView.getColumns().remove(chName);
		tableView.getColumns().remove(counterTraderId);
	}

	@FXML
	protected void refresh() {
		// Goes back to the first page before asking the model to query again, so the new results
		// are not shown from an old page offset.
		mxList.setBeginIndex(0);
		model.query();
	}

	@Override
	protected boolean predicate(Execution exec) {

		// An execution passes only if it matches all three fields; an empty field matches
		// everything, because contains("") is always true.
		String txt = searchText.getText().trim().toUpperCase();
		String code = exec.getInstrument().getSecurityId().toUpperCase();
		String name = exec.getInstrument().getSymbol().toUpperCase();
		String execId = exec.getExecId();

		boolean bTxt = code.contains(txt) || execId.contains(txt) || name.contains(txt);

		String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
		// A non-empty strategy filter matches on the exec mode id or the source; an execution
		// without an exec mode fails it.
		boolean bStrategy = txtStrategy.isEmpty();
		if (!bStrategy && exec.getExecMode() != null) {

			String sourceId = String.valueOf(exec.getExecMode().getEmId());
			String source = exec.getSource().trim().toUpperCase();

			if (sourceId.contains(txtStrategy) || source.contains(txtStrategy)) {
				bStrategy = true;
			}
		}

		// 交易员
		String txtTrader = searchTextTrader.getText().trim().toUpperCase();
		// A non-empty trader filter matches on the self party's trader id; an execution without a
		// self party fails it.
		boolean bTrader = txtTrader.isEmpty();
		if (!bTrader && exec.getSelfParty() != null) {
			String traderId = exec.getSelfParty().getTraderId().toUpperCase();
			if (traderId.contains(txtTrader)) {
				bTrader = true;
			}
		}

		if (bTxt && bStrategy && bTrader) {
			return true;
		}

		return false;
	}

	protected List<Execution> getList() {
		return model.getList();
	}

	public void exportExcel() {
		List<Execution> listExec = new ArrayList<>();
		// The list is copied while holding its lock, so the background export works on a fixed
		// copy while the live list keeps changing.
		synchronized (mxList.getList()) {
			listExec.addAll(mxList.getList());// 将待导出的成交数据拷贝过来
		}
		// The export runs on the executor; a failure is logged, and its alert is sent back to the
		// FX thread with Platform.runLater.
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listExec, "成交查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	@FXML
	protected void copy() {
		// Passes mxList's whole list rather than the current page list.
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	public void defaultSort() {
		mxList.getList().sort((o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
	}

}
