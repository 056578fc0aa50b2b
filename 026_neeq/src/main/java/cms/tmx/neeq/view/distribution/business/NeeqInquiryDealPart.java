/*
 * Backs a paged table of inquiry results taken from the RFQ result model, filtered by the search
 * box and shown with the latest trade time first. refresh re-queries the model. createTableView
 * sets the price cells, sorts the list and binds the table to mxList's page list. copy and
 * exportExcel both work from mxList.getList().
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObRfqResultNeeq;
import cms.tmx.http.neeq.RfqResult;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.neeq.model.NeeqRfqResultModel;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

public class NeeqInquiryDealPart extends MxPagePart<RfqResult, ObRfqResultNeeq> {

	@FXML
	private TableColumn<ObRfqResultNeeq, Number> price;

	@FXML
	private TableColumn<ObRfqResultNeeq, String> tradeDate;

	@FXML
	private TableColumn<ObRfqResultNeeq, String> execId;

	@Inject
	private NeeqRfqResultModel model;

	@Inject
	private MxAlert alert;

	/**
	 * 重新查询
	 */
	@FXML
	protected void refresh() {

		try {
			model.query();
			tableView.refresh();

		} catch (Exception | MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 复制
	 */
	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	@Override
	protected boolean predicate(RfqResult data) {
		// 询价 股票：搜索展示（股票代码、股票名称），可询价股票：搜索展示（发行代码、股票代码、股票简称），询价结果：搜索展示（合约代码、合约名称），成交记录查询：搜索展示（合约代码、合约名称），成交报告查询：搜索展示（合约代码、合约名称）
		String text = searchText.getText().trim().toUpperCase();
		String instrumentId = data.getInstrument().getSecurityId();
		String name = data.getInstrument().getSymbol().toUpperCase();

		// A match on the upper-cased underlying security id is enough on its own. Otherwise the
		// instrument id, compared without upper-casing, or the upper-cased symbol must contain the
		// upper-cased text.
		if (data.getUnderlying() != null) {
			final String code = data.getUnderlying().getSecurityId().toUpperCase();
			// 针对发行代码
			if (code.contains(text)) {
				return true;
			}
		}

		if (!instrumentId.contains(text) && !name.contains(text)) {
			return false;
		}
		return true;
	}

	@Override
	protected List<RfqResult> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	/**
	 * 创建表格
	 */
	@Override
	protected void createTableView() {
		TableUtils.initValueFactory(tableView);

		price.setCellFactory(column -> new DoubleTableCell());

		tableView.setPlaceholder(new Label());
		// Same order as defaultSort, latest trade time first, applied before the page list is
		// bound.
		mxList.getList().sort((o1, o2) -> {
			return o2.getTradeTime().compareTo(o1.getTradeTime());
		});
		tableView.setItems(mxList.getPageList());
	}

	/**
	 * 导出Excel
	 */
	public void exportExcel() {
		List<RfqResult> listOrder = new ArrayList<>();
		// Copies under the list's lock, then writes on exe and reports errors back on the FX
		// thread.
		synchronized (mxList.getList()) {
			listOrder.addAll(mxList.getList());
		}

		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listOrder, "\u8be2\u4ef7\u7ed3\u679c\u67e5\u8be2");
			} catch (Exception e) {
				logger.error("\u5bfc\u51faEXCEL\u5f02\u5e38", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	public void defaultSort() {
		mxList.getList().sort((o1, o2) -> {
			return o2.getTradeTime().compareTo(o1.getTradeTime());
		});
	}

}
