/*
 * Shows current deals with portfolio columns and an exchange-rate column, reading from the
 * injected portfolio deal model that getModel hands to the inherited code. After the inherited
 * table setup, the portfolio and rate factories are attached. A single-click filter on the detail
 * and count tables then publishes the selected deal's security and raw market code for the
 * portfolio trade input. The deal key is overridden to include the portfolio id.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.core.MEvent;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.query.current.models.DealQueryModel;
import cms.tmx.query.current.models.portfolio.HkwolunPortfDealModel;
import cms.tmx.query.current.views.CcsDealPart;
import cms.tmx.utils.StringUtils;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.inject.Inject;

public class HkwolunPortfDealPart extends CcsDealPart {

	@FXML
	protected TableColumn<CcsDeal, String> colPortfolioId;

	@FXML
	protected TableColumn<CcsDeal, String> colPortfolioName;

	@FXML
	private TableColumn<CcsDeal, String> colCountPortfolioId;

	@FXML
	private TableColumn<CcsDeal, String> colCountPortfolioName;

	// 汇率
	@FXML
	private TableColumn<CcsDeal, Number> colRate;

	@Inject
	protected HkwolunPortfDealModel modelP;

	@FXML
	protected TextField searchText;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
	}

	@Override
	protected void createTable() {
		super.createTable();
		// This runs after the inherited setup, so on any column the parent also configured, these
		// factories are the ones that stay.
		afterCreateTable();
		tableDoubleClick();
	}

	protected void tableDoubleClick() {
		tableDeal.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
			if (event.getClickCount() == 1) {
				CcsDeal deal = tableDeal.getSelectionModel().getSelectedItem();
				if (deal != null) {
					MEvent e = new MEvent();
					e.put(MxDict.SEC_CODE, deal.getSecId());
					e.put(MxDict.T_MARKET, deal.getMarket().getRaw());
					es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
				}
			}
		});
		// The count table may be absent from the view, so its filter is attached only when that
		// field was filled.
		if (tableDealCount != null) {
			tableDealCount.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
				if (event.getClickCount() == 1) {
					CcsDeal deal = tableDealCount.getSelectionModel().getSelectedItem();
					if (deal != null) {
						MEvent e = new MEvent();
						e.put(MxDict.SEC_CODE, deal.getSecId());
						e.put(MxDict.T_MARKET, deal.getMarket().getRaw());
						es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
					}
				}
			});
		}
	}

	@Override
	protected String getKey(CcsDeal deal) {
		// Concatenates account, portfolio, security id, raw side and market with no separator; for
		// example, account A1, portfolio P2, security 600000 and side 1 start the key as
		// A1P26000001.
		String key = deal.getExtAccntId() + deal.getPortfolioId() + deal.getInstrument().getSecId()
				+ deal.getSide().getRaw() + deal.getInstrument().getMarket();
		return key;
	}

	protected void afterCreateTable() {
		colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
		colCountPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
		colCountPortfolioName
				.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));
		colRate.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getRate()));
		// The rate is copied into a new property each time a cell requests it, and RateCell
		// formats it to four decimals.
		colRate.setCellFactory(column -> new RateCell());
	}

	@FXML
	@Override
	public void refresh() {
		getModel().query();
	}

	@Override
	protected DealQueryModel<CcsDeal> getModel() {
		return modelP;
	}

	private class RateCell extends DoubleTableCell<CcsDeal> {
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// A cell that is not yet attached to a row keeps whatever text the parent update
				// produced.
				if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
					return;
				}
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

}
