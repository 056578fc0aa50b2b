/*
 * Shows margin single orders in a paged JavaFX table, with a search filter, refresh, copy, Excel
 * export and a default newest-first sort. It follows the same flow as the execution view: the
 * model fills the list, the base class's mxList pages it into the table, and copy and export read
 * its full list. Price-like columns take their decimal count from reference data for each row's
 * instrument, and the average price gets one extra decimal. The error column shows its text as a
 * tooltip, and the FXML location falls back to a file named after the superclass.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.margin.models.MarginOrderModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarginOrderPart extends MxPagePart<SingleOrder, ObSingleOrderMargin> {

	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> price;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> errInfo;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> ordTypeDesc;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> reference;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> orderQty;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> cumQty;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> avgPx;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> orderAmount;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> frozenMargin;
	@FXML
	protected TableColumn<ObSingleOrderMargin, Number> donePercent;
	@FXML
	protected TableColumn<ObSingleOrderMargin, String> algoId;
	/**
	 * The search field read by predicate.
	 */
	@FXML
	protected TextField searchText;

	@Inject
	protected MarginOrderModel model;

	@Inject
	protected IRefDataMng refMng;

	protected static final Logger logger = LogManager.getLogger(MarginOrderPart.class);

	@Inject
	protected MxAlert alert;

	/**
	 * Used only as the anchor class for the FXML lookup in getFXMLLocation.
	 */
	@Inject
	private LoadPartModel load;

	@FXML
	public void refresh() {
		try {
			// On failure the alert is posted with runLater so the dialog is opened on the FX
			// thread, and the exception is logged with its stack.
			model.query();
		} catch (Exception e) {
			javafx.application.Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			});
			logger.error(e.getMessage(), e);
		}
	}

	@FXML
	protected void copy() {
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	@FXML
	public void exportExcel() {
		final List<SingleOrder> listExec = new ArrayList<>();
		// Takes a snapshot under the list's lock before handing it to the background task.
		synchronized (mxList.getList()) {
			listExec.addAll(mxList.getList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listExec, "融资融券委托查询");
			} catch (Exception e1) {
				logger.error("导出EXCEL异常", e1);
				Platform.runLater(() -> {
					alert.alert(Alert.AlertType.ERROR, e1.getMessage());
				});
			}
		});
	}

	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		// The tooltip is the error info of getValue() when the row holds an item; otherwise it
		// returns null.
		errInfo.setCellFactory(col -> new TooltipTableCell<ObSingleOrderMargin, String>() {
			@Override
			public String tooltip() {
				if (getTableRow().getItem() != null)
					return ObSingleOrderMargin.class.cast(getValue()).getErrInfo();
				else
					return null;
			}
		});
		orderQty.setCellFactory(col -> new NumberTableCell());
		cumQty.setCellFactory(col -> new NumberTableCell());

		// Price, order amount and frozen margin share the instrument's scale, while the average
		// price uses one more decimal.
		price.setCellFactory(col -> new PriceCell());
		avgPx.setCellFactory(col -> new AvgPriceCell());
		orderAmount.setCellFactory(col -> new PriceCell());
		frozenMargin.setCellFactory(col -> new PriceCell());

		donePercent.setCellFactory(col -> new DoubleTableCell());
		// Set after initValueFactory, so this binding to the row's algoIdProperty is the one the
		// column keeps.
		algoId.setCellValueFactory(data -> ObSingleOrderMargin.class.cast(data.getValue()).algoIdProperty());
		tableView.setItems(mxList.getPageList());
		tableView.setPlaceholder(new Label());

		TableUtils.orgnizeClmWidth(tableView);
	}

	@Override
	protected boolean predicate(SingleOrder en) {
		// Same substring match as for executions, with the external order id also searched.
		String text = searchText.getText().trim();
		if (en.getSecurityId().contains(text) || en.getSecurityName().contains(text)
				|| en.getExtOrderId().contains(text) || en.getInvestorId().contains(text))
			return true;
		else
			return false;
	}

	protected List<SingleOrder> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	public void defaultSort() {
		// Sorts descending by order time, breaking ties with the order id, also descending; for
		// example, an order at 10:05 comes before one at 10:00, and for equal times the larger id
		// comes first.
		mxList.getList().sort((o1, o2) -> {
			if (o2.getOrdTime().compareTo(o1.getOrdTime()) == 0)
				return o2.getOrderId().compareTo(o1.getOrderId());
			else
				return o2.getOrdTime().compareTo(o1.getOrdTime());
		});
	}

	protected class PriceCell extends DoubleTableCell<ObSingleOrderMargin> {
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (empty == false) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObSingleOrderMargin order = ObSingleOrderMargin.class.cast(getTableRow().getItem());
				int scale = 3;
				// The null check is on the order's security id, but the lookup uses the
				// instrument's type, market and id.
				if (order.getSecurityId() != null && order.getInstrument().getSecurityType() != null) {
					RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(),
							order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
					if (refItem != null)
						scale = refItem.getScale();
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * For example, a reference scale of 2 gives three decimals; with no reference item the default
	 * of 3 is used without the extra digit.
	 */
	protected class AvgPriceCell extends DoubleTableCell<ObSingleOrderMargin> {
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (empty == false) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObSingleOrderMargin order = ObSingleOrderMargin.class.cast(getTableRow().getItem());
				int scale = 3;
				if (order.getSecurityId() != null && order.getInstrument().getSecurityType() != null) {
					RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(),
							order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
					if (refItem != null)
						scale = refItem.getScale() + 1;
				}
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * One label is reused per cell; buy gets the rising style and every other side the falling
	 * style.
	 */
	protected class SideCell extends TableCell<ObSingleOrderMargin, Side> {
		protected Label label = new Label();

		protected SideCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Side value, boolean empty) {
			super.updateItem(value, empty);
			// Empty cells clear the graphic so that a reused cell does not keep a stale side.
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

	@Override
	protected URL getFXMLLocation() {
		// Class.getResource resolves the name against the anchor class's package, so a
		// MarginOrderPart instance looks for MxPagePart.fxml and a subclass of it looks for
		// MarginOrderPart.fxml.
		URL url = super.getFXMLLocation();
		// fall back to the superclass's FXML, resolved next to LoadPartModel
		if (url == null)
			url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
		return url;
	}

}
