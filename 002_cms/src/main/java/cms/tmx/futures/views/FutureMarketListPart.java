/*
 * Shows a live table of futures market rows. Each column binds directly to a property of the row's
 * reference, market or new-market item, so values update in place. The model's change property
 * triggers lstnModel, which re-syncs the row list on the FX thread. Two cell classes format the
 * main-contract flag and the depth quantities. conversionParamSet opens a dialog for editing yield
 * conversion parameters fetched from the model.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.ConversionParam;
import cms.tmx.entity.trade.FutureMarket;
import cms.tmx.futures.models.FutureMarketListModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class FutureMarketListPart extends MxPart {
	@FXML
	private TableView<FutureMarket> tableMarketList;
	@FXML
	private TableColumn<FutureMarket, String> code;
	@FXML
	private TableColumn<FutureMarket, Number> isMain;
	@FXML
	private TableColumn<FutureMarket, String> lastDay;
	@FXML
	private TableColumn<FutureMarket, Number> lastPrice;
	@FXML
	private TableColumn<FutureMarket, Number> qtyBuy;
	@FXML
	private TableColumn<FutureMarket, String> buyYtm;
	@FXML
	private TableColumn<FutureMarket, String> priceBuy;
	@FXML
	private TableColumn<FutureMarket, String> priceSell;
	@FXML
	private TableColumn<FutureMarket, String> sellYtm;
	@FXML
	private TableColumn<FutureMarket, Number> qtySell;
	@FXML
	private TableColumn<FutureMarket, Number> openPrice;
	@FXML
	private TableColumn<FutureMarket, Number> highestPrice;
	@FXML
	private TableColumn<FutureMarket, Number> lowestPrice;
	@FXML
	private TableColumn<FutureMarket, Number> totalDealQty;
	@FXML
	private TableColumn<FutureMarket, Number> totalPositionQty;
	@FXML
	private TableColumn<FutureMarket, Number> lastDealQty;
	@FXML
	private TableColumn<FutureMarket, Number> lastPositionQty;

	@Inject
	private FutureMarketListModel model;
	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MxAlert alert;

	private MxList<FutureMarket> mlist = new MxList<>();

	@FXML
	public void initialize() {
		createTable();

		// Later model changes reach the table only through lstnModel; close removes it.
		model.changedProperty().addListener(lstnModel);
	}

	@PreDestroy
	private void close() {
		model.changedProperty().removeListener(lstnModel);
	}

	private void createTable() {
		// Code, main flag, expiry and last deal and position quantities come from the reference
		// item. Prices, depth and totals come from the market item, and yields from the new market
		// item.
		code.setCellValueFactory(data -> data.getValue().getRefItem()
				.codeProperty());
		isMain.setCellValueFactory(data -> data.getValue().getRefItem()
				.mainContractProperty());
		isMain.setCellFactory(data -> new MainContractCell());
		lastDay.setCellValueFactory(data -> data.getValue().getRefItem()
				.expireDateProperty());
		lastPrice.setCellValueFactory(data -> data.getValue().getMarketItem()
				.nowPriceProperty());
		// Bid and ask columns read entry 0 of the handicap lists, so each market item needs at
		// least one buy and one sell entry or get(0) throws.
		priceBuy.setCellValueFactory(data -> data.getValue().getMarketItem()
				.getListBuyHandicap().get(0).priceStrProperty());
		priceSell.setCellValueFactory(data -> data.getValue().getMarketItem()
				.getListSellHandicap().get(0).priceStrProperty());

		qtyBuy.setCellValueFactory(data -> data.getValue().getMarketItem()
				.getListBuyHandicap().get(0).countProperty());
		qtyBuy.setCellFactory(data -> new QtyCell());

		qtySell.setCellValueFactory(data -> data.getValue().getMarketItem()
				.getListSellHandicap().get(0).countProperty());
		qtySell.setCellFactory(data -> new QtyCell());

		buyYtm.setCellValueFactory(data -> data.getValue().getMktItemNew()
				.buyYtmProperty());
		sellYtm.setCellValueFactory(data -> data.getValue().getMktItemNew()
				.sellYtmProperty());

		openPrice.setCellValueFactory(data -> data.getValue().getMarketItem()
				.openPriceProperty());
		highestPrice.setCellValueFactory(data -> data.getValue().getMarketItem()
				.highPriceProperty());
		lowestPrice.setCellValueFactory(data -> data.getValue().getMarketItem()
				.lowPriceProperty());

		lastDealQty.setCellValueFactory(data -> data.getValue().getRefItem()
				.lastDealQtyProperty());
		lastPositionQty.setCellValueFactory(data -> data.getValue().getRefItem()
				.lastPositionQtyProperty());

		totalDealQty.setCellValueFactory(data -> data.getValue().getMarketItem()
				.totalDealQtyProperty());
		totalPositionQty.setCellValueFactory(data -> data.getValue().getMarketItem()
				.totalPositionQtyProperty());

		// Initial fill, since the listener only reacts to later changes.
		mlist.update(model.getList());
		tableMarketList.setItems(mlist.getList());
	}

	/**
	 * Shows 是 when the value is 1 and 否 for any other number; null or empty cells are blank.
	 */
	public class MainContractCell extends TableCell<FutureMarket, Number> {
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (item == null) {
				setText(null);
			} else {
				if (!empty) {
					if (item.longValue() == 1) {
						setText("是");
					} else {
						setText("否");
					}
				} else {
					setText(null);
				}
			}
		}
	}

	public class QtyCell extends TableCell<FutureMarket, Number> {
		/**
		 * -1 marks an absent quantity: 0 shows "0" but -1 shows a blank cell.
		 */
		private static final int INVALID_COUNT = -1;
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (item == null) {
				setText(null);
			} else {
				if (!empty && item.longValue() != INVALID_COUNT) {
					setText(String.valueOf(item));
				} else {
					setText(null);
				}
			}
		}
	}

	/**
	 * Defers the list update to the FX thread, where table items may be changed, then redraws the
	 * visible rows.
	 */
	private InvalidationListener lstnModel = (ob) -> Platform.runLater(() -> {
		mlist.update(model.getList());
		tableMarketList.refresh();
	});

	/**
	 * 换算参数维护
	 */
	@FXML
	public void conversionParamSet() {
		try {
			// Parameters load before the dialog is built, so a failed load shows an error alert
			// and opens no dialog. The list is set after create and before launch.
			List<ConversionParam> list = this.model.getYtmPrarms();
			ConversionParamDialog obj = of.create(ConversionParamDialog.class);
			MxDialog dialog = df.create(obj, "换算参数维护");
			obj.setList(list);
			dialog.launch();
		} catch (MException | IOException e) {
			logger.error(e, e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}
