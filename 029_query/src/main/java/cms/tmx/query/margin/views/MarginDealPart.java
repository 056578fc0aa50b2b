/*
 * Shows margin-trade executions in a paged JavaFX table, with a search filter, refresh, copy to
 * clipboard and Excel export. Refresh asks the injected model to query, and the base class's
 * mxList supplies both the list used for copy and export and the page list the table is bound to.
 * Price and amount columns are printed with the decimal count stored in reference data for each
 * row's instrument, or 3 when none is found. Query and export failures are logged and shown as an
 * error alert on the FX thread.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.http.api.strategy.dto.ObExecutionMargin;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.margin.models.MarginDealModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarginDealPart extends MxPagePart<Execution, ObExecutionMargin> {

	@FXML
	private TableView<ObExecutionMargin> tableView;
	@FXML
	private TableColumn<ObExecutionMargin, Number> lastAmount;
	@FXML
	private TableColumn<ObExecutionMargin, Number> lastPx;
	@FXML
	private TableColumn<ObExecutionMargin, Number> lastQty;

	@Inject
	private MarginDealModel model;

	@Inject
	private IRefDataMng refMng;

	private static final Logger logger = LogManager.getLogger(MarginDealPart.class);

	@Inject
	private MxAlert alert;

	@FXML
	protected void refresh() {
		try {
			// The query runs on the calling thread; on failure the alert is posted with runLater
			// so the dialog is always opened on the FX thread.
			model.query();
		} catch (Exception e) {
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
			logger.error(e.getMessage(), e);
		}
	}

	public void exportExcel() {
		final List<Execution> listExec = new ArrayList<>();
		// Copies the list while holding its lock, so the background export works on a snapshot
		// that later changes to mxList cannot alter.
		synchronized (mxList.getList()) {
			listExec.addAll(mxList.getList());
		}
		// exe, from the base class, runs the write off the UI thread; the table view, the snapshot
		// and a fixed title are passed in.
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listExec, "融资融券成交查询");
			} catch (Exception e1) {
				logger.error("导出EXCEL异常", e1);
				Platform.runLater(() -> {
					alert.alert(Alert.AlertType.ERROR, e1.getMessage());
				});
			}
		});
	}

	/**
	 * 复制
	 */
	@FXML
	protected void copy() {
		// Uses mxList.getList() rather than the page list the table shows.
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	protected void createTableView() {
		TableUtils.initValueFactory(tableView);

		// The amount column shares PriceCell, so amounts get the same per-instrument decimal count
		// as prices.
		lastAmount.setCellFactory(column -> new PriceCell());
		lastPx.setCellFactory(column -> new PriceCell());
		lastQty.setCellFactory(column -> new NumberTableCell());

		// The table is bound to the page list, so it shows whatever the base class places there.
		tableView.setItems(mxList.getPageList());
		// An empty Label replaces the default placeholder text when there are no rows.
		tableView.setPlaceholder(new Label());

		TableUtils.orgnizeClmWidth(tableView);
	}

	@Override
	protected boolean predicate(Execution t) {
		// A row matches when the trimmed text is a case-sensitive substring of its security id,
		// security name or investor id.
		String text = searchText.getText().trim();
		if (t.getSecurityId().contains(text) || t.getSecurityName().contains(text)
				|| t.getInvestorId().contains(text))
			return true;
		else
			return false;
	}

	protected List<Execution> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	/**
	 * Left empty, so executions keep the order the model returns.
	 */
	public void defaultSort() {
	}

	/**
	 * For example, a reference item with scale 2 prints 12.3456 with two decimals, and with no
	 * reference item it gets three.
	 */
	private class PriceCell extends DoubleTableCell<ObExecutionMargin> {
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (empty == false) {
				// If the cell is not yet bound to a row item, the text set by the superclass is
				// left as it is.
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObExecutionMargin exec = ObExecutionMargin.class.cast(getTableRow().getItem());
				int scale = 3;
				// Reference data is looked up only when the security id and type are both present;
				// the market is passed through as it is.
				if (exec.getInstrument().getSecurityId() != null
						&& exec.getInstrument().getSecurityType() != null) {
					RefItem refItem = refMng.getItem(exec.getInstrument().getSecurityType(),
							exec.getInstrument().getMarket(), exec.getInstrument().getSecurityId());
					if (refItem != null)
						scale = refItem.getScale();
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Puts the side in a label styled with the "priceTag" class; buy is styled as rising and every
	 * other side as falling.
	 */
	private class SideCell extends TableCell<ObExecutionMargin, Side> {
		private Label label = new Label();

		private SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Side value, boolean empty) {
			super.updateItem(value, empty);
			// Empty cells clear the graphic so that a reused cell does not show the previous row's
			// side.
			if (empty) {
				setGraphic(null);
				return;
			}
			label.setText(value.toString());

			switch (value) {
			case SIDE_BUY:
				CssUtils.makeRise(label);
				break;
			default:
				CssUtils.makeFall(label);
				break;
			}
			setGraphic(label);
		}
	}
}
