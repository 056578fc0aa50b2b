/*
 * Shows bond forward strategies from BondForwardPricingModel in an editable table and sends user
 * actions back to that model. initialize attaches a weak listener to the model's changed property,
 * builds the columns, runs a first query and subscribes to "last.id" events. Each model change
 * copies model.getList() into mxList on the JavaFX thread and reselects the row whose context id
 * equals last. Row buttons, the IRR cell and the four yield cells each call a model operation and
 * then refresh(), which re-queries. The editing cells set the static
 * BondForwardPricingModel.isEditting flag in startEdit and clear it in a finally block in
 * loseFocus.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.BondUtils;
import cms.tmx.bond.models.BondForwardPricingModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.EditTableCellString;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.strategy.BondStrategy;
import cms.tmx.http.api.OpStatus;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BondForwardPart extends MxPart {

	private static final Logger logger = LogManager.getLogger(BondForwardPart.class);

	@FXML private TableView<BondStrategy> tableBond;
	/**
	 * Backing list for the table; tableBond shows mxList.getList() directly, so the listener's
	 * mxList.update changes the rows without calling setItems again.
	 */
	private MxList<BondStrategy> mxList = new MxList<BondStrategy>();
	@FXML private TableColumn<BondStrategy, String> securityId;
	@FXML private TableColumn<BondStrategy, MxNode> status;
	@FXML private TableColumn<BondStrategy, Object> operate;
	@FXML private TableColumn<BondStrategy, String> refBidPx;
	@FXML private TableColumn<BondStrategy, String> refOfferPx;
	@FXML private TableColumn<BondStrategy, Number> irr;
	@FXML private TableColumn<BondStrategy, String> activeSecurity;
	@FXML private TableColumn<BondStrategy, String> activeBidYield;
	@FXML private TableColumn<BondStrategy, String> activeOfrYield;
	@FXML private TableColumn<BondStrategy, Number> activeBidDirtyPx;
	@FXML private TableColumn<BondStrategy, Number> activeBidCleanPx;
	@FXML private TableColumn<BondStrategy, Number> activeOfrDirtyPx;
	@FXML private TableColumn<BondStrategy, Number> activeOfrCleanPx;
	@FXML private TableColumn<BondStrategy, Number> activeInterest;
	@FXML private TableColumn<BondStrategy, String> inactiveSecurity;
	@FXML private TableColumn<BondStrategy, String> inactiveBidYield;
	@FXML private TableColumn<BondStrategy, String> inactiveOfrYield;
	@FXML private TableColumn<BondStrategy, Number> spread;
	@FXML private TableColumn<BondStrategy, Number> inactiveBidDirtyPxA;
	@FXML private TableColumn<BondStrategy, Number> inactiveBidCleanPxA;
	@FXML private TableColumn<BondStrategy, Number> inactiveOfrDirtyPxA;
	@FXML private TableColumn<BondStrategy, Number> inactiveOfrCleanPxA;
	@FXML private TableColumn<BondStrategy, Number> inactiveBidDirtyPxB;
	@FXML private TableColumn<BondStrategy, Number> inactiveBidCleanPxB;
	@FXML private TableColumn<BondStrategy, Number> inactiveOfrDirtyPxB;
	@FXML private TableColumn<BondStrategy, Number> inactiveOfrCleanPxB;
	@FXML private TableColumn<BondStrategy, Number> inactiveInterest;

	@Inject private BondForwardPricingModel model;
	@Inject protected MObjFactory of;
	@Inject private DialogFactory df;
	@Inject private MEventService es;
	@Inject private MxAlert alert;

	/**
	 * Autocompletion sources for the yield editors; YieldSource picks one by its isBid flag in
	 * startEdit, and initialize fills both.
	 */
	SecSuggest.StrSuggest suggestBid = SecSuggest.getStrSuggest();

	SecSuggest.StrSuggest suggestOffer = SecSuggest.getStrSuggest();
	/**
	 * Non-numeric values the yield cells accept: YieldSource.loseFocus rejects any text that
	 * BondUtils.isMatch does not accept and that is not in the list for its side.
	 */
	ObservableList<String> listBid = FxUtils.newList();
	ObservableList<String> listOffer = FxUtils.newList();

	/**
	 * Context id of the strategy to reselect after the next model change; set by the "last.id"
	 * handler and after each cell edit. While it is null, nothing is reselected.
	 */
	private String last = null;

	private MEventHandler handler = event -> {
		last = (String) event.get("id");
	};

	/**
	 * Kept in a field because initialize registers it only through a WeakInvalidationListener, so
	 * this strong reference keeps it alive as long as the part. runLater puts the table update on
	 * the JavaFX application thread whatever thread fires the change.
	 */
	private InvalidationListener listener = ob -> {
		Platform.runLater(() -> {
			mxList.update(model.getList());
			tableBond.refresh();
			if (last != null) {
				// Linear scan by context id; break stops at the first match, so if two rows share
				// an id the earlier one is selected.
				for (BondStrategy s : mxList.getList()) {
					if (last.equals(s.getContextId())) {
						tableBond.getSelectionModel().select(s);
						break;
					}
				}
			}
		});
	};

	@FXML
	public void initialize() {
		// The weak wrapper lets the listener be collected together with this part; it is attached
		// before the first refresh so a change fired by that query reaches the table.
		model.changedProperty().addListener(new WeakInvalidationListener(listener));
		createTableView();
		refresh();
		es.subscribe("last.id", handler);

		// Both lists hold the same six suffixes, with BID_ and OFR_ prefixes; these strings are
		// the only non-numeric yield entries loseFocus accepts.
		listBid.add("BID_最优");
		listBid.add("BID_国际");
		listBid.add("BID_国利");
		listBid.add("BID_信唐");
		listBid.add("BID_中诚");
		listBid.add("BID_平安");
		suggestBid.addPossibleSuggestions(listBid);

		listOffer.add("OFR_最优");
		listOffer.add("OFR_国际");
		listOffer.add("OFR_国利");
		listOffer.add("OFR_信唐");
		listOffer.add("OFR_中诚");
		listOffer.add("OFR_平安");
		suggestOffer.addPossibleSuggestions(listOffer);

	}

	@FXML
	private void refresh() {
		try {
			model.query();
		} catch (MException e) {
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, e.getMessage());
			});
			e.printStackTrace();
		}
	}


	@FXML
	public void add() {
		AddBondForwardDialog bond = of.create(AddBondForwardDialog.class);
		MxDialog dialog = df.create(bond, "新增标债远期");
		dialog.launch();
		refresh();
	}

	private void createTableView() {
		// Toggling this box sets the selected flag of every listed strategy to the new value,
		// holding the list's monitor while it iterates.
		CheckBox checkBox = new CheckBox();
		checkBox.selectedProperty().addListener((ChangeListener<Boolean>)(obv, old, now) -> {
			synchronized(mxList.getList()) {
				mxList.getList().stream().forEach(item -> {
					item.setSelected(now.booleanValue());
				});
			}
		});

		operate.setCellValueFactory(data -> setOperate(data.getValue()));
		securityId.setCellValueFactory(data -> data.getValue().instSecIdProperty());
		status.setCellValueFactory(data -> data.getValue().statusProperty());
		// Appending "" turns the price into text; a non-empty projectBid is added in brackets,
		// e.g. price 101.5 with project P shows "101.5(P)".
		refBidPx.setCellValueFactory(data -> {
			String str = data.getValue().getRefBidPx() + "";
			if (!data.getValue().getProjectBid().isEmpty()) {
				str += "(" + data.getValue().getProjectBid() + ")";
			}
			return new SimpleStringProperty(str);
		});
		// PriceCell(true) styles bid prices with makeRise, and PriceCell(false) styles offers with
		// makeFall.
		refBidPx.setCellFactory(cell -> new PriceCell(true));
		refOfferPx.setCellFactory(cell -> new PriceCell(false));
		irr.setCellValueFactory(data -> data.getValue().irrProperty());

		refOfferPx.setCellValueFactory(data -> {
			String str = data.getValue().getRefOfferPx() + "";
			if (!data.getValue().getProjectOffer().isEmpty()) {
				str += "(" + data.getValue().getProjectOffer() + ")";
			}
			return new SimpleStringProperty(str);
		});
		activeSecurity.setCellValueFactory(data -> data.getValue().activeSecIdProperty());
		// Displays the computed yield, not the yield or source the user entered; the entered value
		// appears in YieldSource's tooltip and edit text instead.
		activeBidYield.setCellValueFactory(data -> {
			return new SimpleStringProperty(String.valueOf(data.getValue().getActiveBidYieldCalc()));
		});
		activeOfrYield.setCellValueFactory(data -> {
			return new SimpleStringProperty(String.valueOf(data.getValue().getActiveOfferYieldCalc()));
		});
		activeBidDirtyPx.setCellValueFactory(data -> data.getValue().activeBidDirtyPxProperty());
		activeBidCleanPx.setCellValueFactory(data -> data.getValue().activeBidCleanPxProperty());
		activeOfrDirtyPx.setCellValueFactory(data -> data.getValue().activeOfferDirtyPxProperty());
		activeOfrCleanPx.setCellValueFactory(data -> data.getValue().activeOfferCleanPxProperty());
		activeInterest.setCellValueFactory(data -> data.getValue().activeInterestProperty());
		inactiveSecurity.setCellValueFactory(data -> data.getValue().inactiveSecIdProperty());
		inactiveBidYield.setCellValueFactory(data -> {
			return new SimpleStringProperty(String.valueOf(data.getValue().getInactiveBidYieldCalc()));
		});
		inactiveOfrYield.setCellValueFactory(data -> {
			return new SimpleStringProperty(String.valueOf(data.getValue().getInactiveOfferYieldCalc()));
		});
		inactiveBidDirtyPxA.setCellValueFactory(data -> data.getValue().inactiveBidDirtyPxAProperty());
		inactiveBidCleanPxA.setCellValueFactory(data -> data.getValue().inactiveBidCleanPxAProperty());
		inactiveOfrDirtyPxA.setCellValueFactory(data -> data.getValue().inactiveOfferDirtyPxAProperty());
		inactiveOfrCleanPxA.setCellValueFactory(data -> data.getValue().inactiveOfferCleanPxAProperty());
		inactiveBidCleanPxB.setCellValueFactory(data -> data.getValue().inactiveBidCleanPxBProperty());
		inactiveBidDirtyPxB.setCellValueFactory(data -> data.getValue().inactiveBidDirtyPxBProperty());
		inactiveOfrCleanPxB.setCellValueFactory(data -> data.getValue().inactiveOfferCleanPxBProperty());
		inactiveOfrDirtyPxB.setCellValueFactory(data -> data.getValue().inactiveOfferDirtyPxBProperty());
		inactiveInterest.setCellValueFactory(data -> data.getValue().inactiveInterestProperty());

		spread.setCellValueFactory(data -> data.getValue().spreadProperty());


		tableBond.setPlaceholder(new Label());
		tableBond.setItems(mxList.getList());

		// The first flag chooses the active or inactive setters, and the second chooses the bid or
		// offer setters and the suggestion list.
		activeBidYield.setCellFactory(cell -> new YieldSource(true, true));
		activeOfrYield.setCellFactory(cell -> new YieldSource(true, false));
		inactiveBidYield.setCellFactory(cell -> new YieldSource(false, true));
		inactiveOfrYield.setCellFactory(cell -> new YieldSource(false, false));

		irr.setCellFactory(cell -> new EditIrr());

		// The table itself must be editable for the IRR and yield cells to enter edit mode.
		tableBond.setEditable(true);

	}

	/**
	 * Builds the operation cell for one row from four buttons in a fixed order. When the raw
	 * status equals "2", the first button is blank with no handler and the second stops the
	 * strategy; otherwise the first executes it and the second is blank. Each action calls the
	 * model, treats an OpStatus of 1 as success and otherwise shows the reason, then re-queries.
	 */
	public ReadOnlyObjectWrapper<Object> setOperate(BondStrategy ap) {
		HBox  hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);
		// The blank button is still added, so the update and delete buttons sit in the same
		// positions in every row.
		Button btnStart = new Button(" ");
		btnStart.getStyleClass().add("btnOperation");
		if (!ap.getStatus().getRaw().equals("2")) {
			btnStart.setText("执行");
			btnStart.setOnAction(event -> {
				OpStatus status;
				try {
					// start takes only the context id, while stop and delete take the whole
					// strategy.
					status = model.start(ap.getContextId());
					if (status.getStatus() == 1) {
						alert.alert(AlertType.INFORMATION, "执行成功");
					} else {
						alert.alert(AlertType.INFORMATION, "执行失败：" + status.getReason());
					}
				} catch (MException e) {
					logger.error(e.getMessage(), e);
					e.printStackTrace();
				}
				refresh();
			});
		}

		Button btnStop = new Button(" ");
		btnStop.getStyleClass().add("btnOperation");
		if (ap.getStatus().getRaw().equals("2")) {
			btnStop.setText("停止");
			btnStop.setOnAction(event -> {
				OpStatus status;
				try {
					status = model.stop(ap);
					if (status.getStatus() == 1) {
						alert.alert(AlertType.INFORMATION, "停止成功");
					} else {
						alert.alert(AlertType.INFORMATION, "停止失败：" + status.getReason());
					}
				} catch (MException e) {
					logger.error(e.getMessage(), e);
					e.printStackTrace();
				}
				refresh();
			});
		}

		Button btnUpdate = new Button("修改");
		btnUpdate.getStyleClass().add("btnOperation");
		btnUpdate.setOnAction(event -> {
			UpdateBondForwardDialog dialog = of.create(UpdateBondForwardDialog.class);
			dialog.strategy = ap;
			MxDialog d = df.create(dialog, "修改策略");
			d.launch();
			refresh();
		});

		Button btnDelete = new Button("删除");
		btnDelete.getStyleClass().add("btnOperation");
		btnDelete.setOnAction(event -> {
			// Returns at once when the user declines. Otherwise delete runs and the table
			// re-queries before the result alert is shown.
			boolean comfirm = alert.alert(AlertType.CONFIRMATION, "确认要删除" + ap.getInstSecId() + "吗?");
			if (!comfirm) return;
			OpStatus status;

			try {
				status = model.delete(ap);
				refresh();
				if (status.getStatus() == 1) {
					alert.alert(AlertType.INFORMATION, "删除成功");
				} else {
					alert.alert(AlertType.INFORMATION, "删除失败：" + status.getReason());
				}
			} catch (MException e) {
				e.printStackTrace();
				alert.alert(AlertType.ERROR, e.getMessage());
			}

		});

		hBox.getChildren().add(0, btnStart);
		hBox.getChildren().add(1, btnStop);
		hBox.getChildren().add(2, btnUpdate);
		hBox.getChildren().add(3, btnDelete);
		// The column's cell value factory needs an ObservableValue, hence the wrapper; a new box
		// and buttons are built on each call.
		return new ReadOnlyObjectWrapper<Object>(hBox);
	}


	/**
	 * Editable IRR cell: sets the static editing flag on start. When focus is lost, it sends the
	 * row's strategy to the model, records its id for reselection and re-queries.
	 */
	class EditIrr extends EditTableCell<BondStrategy> {

		@Override
		public void startEdit() {
			BondForwardPricingModel.isEditting = true;
			super.startEdit();
		}

		@Override
		protected void loseFocus() {
			try {
				// An exception from any step shows an error alert and skips the remaining steps;
				// the finally block clears the static flag in every case.
				super.loseFocus();
				BondStrategy bond = getTableRow().getItem();
				model.update(bond);
				last = bond.getContextId();
				refresh();
			} catch (Exception | MException e) {
				logger.error(e.getMessage());
				alert.alert(AlertType.ERROR, e.getMessage());
			} finally {
				BondForwardPricingModel.isEditting = false;
			}
		}

	}

	/**
	 * Read-only cell that shows the price text in a styled label; empty rows and null values clear
	 * the graphic.
	 */
	public class PriceCell extends TableCell<BondStrategy, String> {
		private Label label = new Label();
		boolean isBuy = true;
		public PriceCell(boolean isBuy) {
			this.isBuy = isBuy;
			label.getStyleClass().add("priceTag");
		}
		@Override
		public void updateItem(String value, boolean empty) {
			try {
				if (value == null || empty) {
					setGraphic(null);
					return;
				}
				label.setText(value);
				if (this.isBuy) {
					CssUtils.makeRise(label);
				} else {
					CssUtils.makeFall(label);
				}
				setGraphic(label);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Editable yield cell for one of four combinations of active/inactive and bid/offer. Editing
	 * starts from tips, the row's entered yield or source, and autocompletes from the suggestion
	 * list for its side.
	 */
	class YieldSource extends EditTableCellString<BondStrategy> {

		boolean isActive = true;
		boolean isBid = true;
		String tips = "";
		YieldSource(boolean isActive, boolean isBid) {
			this.isActive = isActive;
			this.isBid = isBid;
		}
		@Override
		public void startEdit() {
			BondForwardPricingModel.isEditting = true;
			super.startEdit();
			// Replaces the field's contents with tips, so editing starts from the entered yield or
			// source, not from the computed yield the cell displays.
			textField.setText(tips);
			Search.bindAutoCompletion(textField, (isBid ? suggestBid : suggestOffer));
		}

		@Override
		protected void loseFocus() {
			try {
				super.loseFocus();
				BondStrategy bond = getTableRow().getItem();
				String text = textField.getText().trim();
				// Text is either a number or a source name: "0.1" sets the yield to 0.1 and clears
				// the source, while a listed name sets the yield to 0.0 and stores the name.
				boolean isDouble = BondUtils.isMatch(text);

				// A bid cell checks only listBid, so an OFR_ name typed there is rejected.
				// Returning before model.update leaves the strategy unchanged, and finally still
				// clears the editing flag.
				if (!isDouble) {
					if (isBid && !listBid.contains(text)) {
						alert.alert(AlertType.ERROR, "输入内容(" + text +")格式不对, 例(0.1, BID_最优)");
						return;
					} else if (!isBid && !listOffer.contains(text)) {
						alert.alert(AlertType.ERROR, "输入内容(" + text +")格式不对, 例(0.1, OFR_最优)");
						return;
					}
				}

				// Yield and source stay mutually exclusive: setting one resets the other to 0.0 or
				// an empty string, which keeps the tips logic in updateItem unambiguous.
				double yield = 0.0;

				if (isActive) {
					if (isBid) {
						if (isDouble) {
							yield = Double.parseDouble(text);
							bond.setActiveBidYield(yield);
							bond.setActiveBidSource("");
						} else {
							bond.setActiveBidYield(0.0);
							bond.setActiveBidSource(text);
						}
					} else {
						if (isDouble) {
							yield = Double.parseDouble(text);
							bond.setActiveOfferYield(yield);
							bond.setActiveOfferSource("");
						} else {
							bond.setActiveOfferYield(0.0);
							bond.setActiveOfferSource(text);
						}
					}
				} else {
					if (isBid) {
						if (isDouble) {
							yield = Double.parseDouble(text);
							bond.setInactiveBidYield(yield);
							bond.setInactiveBidSource("");
						} else {
							bond.setInactiveBidYield(0.0);
							bond.setInactiveBidSource(text);
						}
					} else {
						if (isDouble) {
							yield = Double.parseDouble(text);
							bond.setInactiveOfferYield(yield);
							bond.setInactiveOfferSource("");
						} else {
							bond.setInactiveOfferYield(0.0);
							bond.setInactiveOfferSource(text);
						}
					}
				}
				model.update(bond);
				last = bond.getContextId();
				refresh();
			} catch (Exception | MException e) {
				logger.error(e.getMessage());
				alert.alert(AlertType.ERROR, e.getMessage());
				// Unlike EditIrr, a failed yield edit also re-queries, so the table shows the
				// model's state after the failure.
				refresh();
			} finally {
				BondForwardPricingModel.isEditting = false;
			}
		}

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			// Tips is taken from the row's strategy rather than from the cell item. A yield above
			// 0 wins over the source name. When the yield is 0 and the source is empty, the
			// tooltip is empty.
			BondStrategy bond = getTableRow().getItem();
			// Rows without an item, such as empty trailing rows, return here and keep the previous
			// tips and tooltip.
			if (bond == null) return;
			tips = "";
			if (isActive) {
				if (isBid) {
					if (!bond.getActiveBidSource().isEmpty()) tips = bond.getActiveBidSource();
					if (bond.getActiveBidYield() > 0) tips = String.valueOf(bond.getActiveBidYield());
				} else {
					if (!bond.getActiveOfferSource().isEmpty()) tips = bond.getActiveOfferSource();
					if (bond.getActiveOfferYield() > 0) tips = String.valueOf(bond.getActiveOfferYield());
				}
			} else {
				if (isBid) {
					if (!bond.getInactiveBidSource().isEmpty()) tips = bond.getInactiveBidSource();
					if (bond.getInactiveBidYield() > 0) tips = String.valueOf(bond.getInactiveBidYield());

				} else {
					if (!bond.getInactiveOfferSource().isEmpty()) tips = bond.getInactiveOfferSource();
					if (bond.getInactiveOfferYield() > 0) tips = String.valueOf(bond.getInactiveOfferYield());

				}
			}
			// The same tips string seeds the text field in startEdit, so the tooltip and the
			// starting edit text match.
			setTooltip(new Tooltip(tips));
		}

	}
}
