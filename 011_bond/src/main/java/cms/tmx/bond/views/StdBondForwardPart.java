/*
 * Drives a JavaFX tree table of standard bond forward strategies: StdBondForwardModel supplies the
 * tree, and an invalidation listener on its changed property puts the model's root into the table
 * on the FX thread. Root children act as groups and their children are the strategies. start and
 * stop collect the checked strategies from that second level and send their context ids to the
 * model. Row buttons open an update dialog or delete a strategy, and the yield cells take either a
 * number or a named source, which is written into the strategy and sent through model.update. Most
 * actions finish by calling refresh, which calls model.get again; the table is rebuilt only when
 * the model's changed property is invalidated.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.BondUtils;
import cms.tmx.bond.models.BondForwardPricingModel;
import cms.tmx.bond.models.StdBondForwardModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.EditTreeTableCellString;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.strategy.StdBondForward;
import cms.tmx.http.api.OpStatus;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 标准远期债券
 * @see BondForwardPart
 *
 */
public class StdBondForwardPart extends MxPart {

	private static final Logger logger = LogManager.getLogger(BondForwardPart.class);

	@FXML
	private TreeTableView<StdBondForward> treetableBond;

	private MxList<StdBondForward> mxList = new MxList<StdBondForward>();

	@FXML
	private TreeTableColumn<StdBondForward, Boolean> selected;
	@FXML
	private TreeTableColumn<StdBondForward, String> contextId;
	@FXML
	private TreeTableColumn<StdBondForward, String> securityId;
	@FXML
	private TreeTableColumn<StdBondForward, MxNode> mode;
	@FXML
	private TreeTableColumn<StdBondForward, MxNode> status;
	@FXML
	private TreeTableColumn<StdBondForward, Object> operate;
	@FXML
	private TreeTableColumn<StdBondForward, Number> bidQty;
	@FXML
	private TreeTableColumn<StdBondForward, Number> bidYield;
	@FXML
	private TreeTableColumn<StdBondForward, String> bidClean;
	@FXML
	private TreeTableColumn<StdBondForward, String> refBidPx;
	@FXML
	private TreeTableColumn<StdBondForward, String> refOfferPx;
	@FXML
	private TreeTableColumn<StdBondForward, String> irr;
	@FXML
	private TreeTableColumn<StdBondForward, String> offerClean;
	@FXML
	private TreeTableColumn<StdBondForward, Number> offerYield;
	@FXML
	private TreeTableColumn<StdBondForward, Number> offerQty;

	/**
	 * 活跃端
	 */
	@FXML
	private TreeTableColumn<StdBondForward, String> activeSecurity;
	@FXML
	private TreeTableColumn<StdBondForward, String> activeBidYield;
	@FXML
	private TreeTableColumn<StdBondForward, String> activeOfrYield;
	@FXML
	private TreeTableColumn<StdBondForward, Number> activeBidDirtyPx;
	@FXML
	private TreeTableColumn<StdBondForward, Number> activeBidCleanPx;
	@FXML
	private TreeTableColumn<StdBondForward, Number> activeOfrDirtyPx;
	@FXML
	private TreeTableColumn<StdBondForward, Number> activeOfrCleanPx;
	@FXML
	private TreeTableColumn<StdBondForward, Number> activeInterest;

	/**
	 * 不活跃端
	 */
	@FXML
	private TreeTableColumn<StdBondForward, String> inactiveSecurity;
	@FXML
	private TreeTableColumn<StdBondForward, String> inactiveBidYield;
	@FXML
	private TreeTableColumn<StdBondForward, String> inactiveOfrYield;
	@FXML
	private TreeTableColumn<StdBondForward, Number> spread;
	/**
	 * a
	 */
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveBidDirtyPxA;
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveBidCleanPxA;
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveOfrDirtyPxA;
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveOfrCleanPxA;
	/**
	 * b
	 */
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveBidDirtyPxB;
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveBidCleanPxB;
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveOfrDirtyPxB;
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveOfrCleanPxB;
	@FXML
	private TreeTableColumn<StdBondForward, Number> inactiveInterest;

	// 用于将叶子和非叶子分开的PseudoClass
	protected static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	protected static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

	/**
	 * Supplies the tree root and receives the get, start, stop, delete and update calls.
	 */
	@Inject
	private StdBondForwardModel model;
	@Inject
	protected MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MEventService es;
	@Inject
	private MxAlert alert;

	/**
	 * Autocomplete sources for the yield editors. YieldSource.startEdit binds the bid one to bid
	 * cells and the offer one to offer cells.
	 */
	SecSuggest.StrSuggest suggestBid = SecSuggest.getStrSuggest();
	SecSuggest.StrSuggest suggestOffer = SecSuggest.getStrSuggest();

	/**
	 * Source keywords the yield editors accept besides plain numbers. loseFocus rejects
	 * non-numeric text that is not in the list for its side, so a new keyword must be added here
	 * to be both suggested and accepted.
	 */
	ObservableList<String> listBid = FxUtils.newList();
	ObservableList<String> listOffer = FxUtils.newList();

	/**
	 * Context id of the most recently touched strategy, set by the last.id event handler and after
	 * each successful edit through model.update.
	 */
	private String last = null;

	private MEventHandler handler = e -> last = (String) e.get("id");

	/**
	 * Kept in a field because the model only holds a WeakInvalidationListener wrapper, and this
	 * strong reference keeps the listener alive as long as the part. Platform.runLater moves the
	 * rebuild onto the FX application thread whichever thread invalidates the property. setRoot
	 * replaces the whole tree, and sort reapplies the current column ordering to the new items.
	 */
	private InvalidationListener listener = ob -> Platform.runLater(() -> {
		treetableBond.setRoot(model.getRoot());
		treetableBond.setShowRoot(false); // 设置根是不显示的
		treetableBond.sort();
		treetableBond.refresh();
	});

	// 勾选框单元格
	protected Callback<TreeTableColumn<StdBondForward, Boolean>, TreeTableCell<StdBondForward, Boolean>> checkBoxFactory = p -> new StdBondForwardPartCheckBoxCell(this);

	@FXML
	public void initialize() {
		// The listener is registered before the first refresh, so a change reported by that
		// initial load still reaches the table. The columns are configured before any data
		// arrives.
		model.changedProperty().addListener(new WeakInvalidationListener(listener));

		this.createTableView();
		this.refresh();

		// From here on, every last.id event overwrites last with the event's id entry.
		this.es.subscribe("last.id", handler);

		listBid.add("BID_最优");
		listBid.add("BID_国际");
		listBid.add("BID_国利");
		listBid.add("BID_信唐");
		listBid.add("BID_中诚");
		listBid.add("BID_平安");
		// Each list is filled before it is passed on, so autocompletion and the validation in
		// YieldSource both work from the same six keywords per side.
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
		// Reload errors are only printed to standard error and no alert is shown to the user.
		try {
			this.model.get();
		} catch (IOException | MException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 新增做市策略
	 */
	@FXML
	public void add() {
		// refresh runs once launch returns, so the table can pick up a strategy the dialog may
		// have added.
		AddStdBondForwardDialog bond = of.create(AddStdBondForwardDialog.class);
		MxDialog dialog = df.create(bond, "新增做市策略");
		dialog.launch();

		this.refresh();
	}

	/**
	 * 启动策略
	 */
	@FXML
	public void start() {

		// Only second-level items are scanned. A strategy is sent when it is checked and its raw
		// status is not "1". market takes the value of the last match in tree order, so if the
		// matches span several markets only the last one's market is passed. When nothing matches,
		// model.start is still called, with an empty list and an empty market.
		List<String> listId = new ArrayList<>();
		String market = "";
		for (TreeItem<StdBondForward> item : treetableBond.getRoot().getChildren()) {
			for (TreeItem<StdBondForward> strategy : item.getChildren()) {
				if (strategy.getValue().isSelected() && !strategy.getValue().getStatus().getRaw().equals("1")) {
					market = strategy.getValue().getMarket();
					listId.add(strategy.getValue().getContextId());
				}
			}
		}

		// Both the success and the failure of the call are reported in a dialog, and refresh
		// follows in both cases.
		try {
			this.model.start(market, listId);
			alert.alert(AlertType.INFORMATION, "执行成功");
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "执行失败" + e.getMessage());
			e.printStackTrace();
		}

		this.refresh();
	}

	/**
	 * 停止策略
	 */
	@FXML
	public void stop() {

		// Works like start but picks checked strategies whose raw status is exactly "1". It uses
		// the same last-match rule for market and makes the same empty-list call when none
		// qualify.
		List<String> listId = new ArrayList<>();
		String market = "";
		for (TreeItem<StdBondForward> item : treetableBond.getRoot().getChildren()) {
			for (TreeItem<StdBondForward> strategy : item.getChildren()) {
				if (strategy.getValue().isSelected() && strategy.getValue().getStatus().getRaw().equals("1")) {
					market = strategy.getValue().getMarket();
					listId.add(strategy.getValue().getContextId());
				}
			}
		}

		try {
			this.model.stop(market, listId);
			alert.alert(AlertType.INFORMATION, "停止成功");
		} catch (MException e) {
			alert.alert(AlertType.ERROR, "停止失败" + e.getMessage());
			e.printStackTrace();
		}

		this.refresh();
	}

	// 创建TabelView
	private void createTableView() {
		// 选择
		selected.setCellValueFactory(data -> data.getValue().getValue().selectedProperty());
		// The check box cell writes into the bean's selected property bound above, which start and
		// stop later read. The table must be editable for those cells to enter edit mode.
		selected.setCellFactory(checkBoxFactory);
		selected.setSortable(false);
		selected.getTreeTableView().setEditable(true);

		// 操作
		this.operate.setCellValueFactory(data -> setOperate(data.getValue()));
		// 序号
		contextId.setCellValueFactory(data -> data.getValue().getValue().contextIdProperty());
		// 标的债券
		securityId.setCellValueFactory(data -> data.getValue().getValue().instSecIdProperty());
		// 状态
		status.setCellValueFactory(data -> data.getValue().getValue().statusProperty());

		// Shows the reference bid price, with the project bid appended in parentheses when it is
		// non-empty: a price of 101.5 and project "A" give "101.5(A)". The string is built once
		// per cell request, so it does not follow later changes in the bean.
		refBidPx.setCellValueFactory(data -> {
			String str = data.getValue().getValue().getRefBidPx() + "";
			if (!data.getValue().getValue().getProjectBid().isEmpty())
				str += "(" + data.getValue().getValue().getProjectBid() + ")";
			return new SimpleStringProperty(str);
		});
		refBidPx.setCellFactory(cell -> new PriceCell(true));// true为买,false为卖

		refOfferPx.setCellFactory(cell -> new PriceCell(false));

		// IRR
		irr.setCellValueFactory(cell -> {
			// IRR is formatted with the shared StringUtils.nf formatter into a one-off string
			// property.
			return new SimpleStringProperty(StringUtils.nf.format(cell.getValue().getValue().getIrr()));
		});

		refOfferPx.setCellValueFactory(data -> {
			String str = data.getValue().getValue().getRefOfferPx() + "";
			if (!data.getValue().getValue().getProjectOffer().isEmpty())
				str += "(" + data.getValue().getValue().getProjectOffer() + ")";
			return new SimpleStringProperty(str);
		});

		mode.setCellValueFactory(data -> {
			StdBondForward value = data.getValue().getValue();
			// The execution mode is turned into a string and loaded as a node under the
			// bondforward_mode key, so each cell request builds a new node.
			MxNode node = new MxNode().load("bondforward_mode", data.getValue().getValue().getExecMode() + "");
			return new SimpleObjectProperty<MxNode>(node);
		});

		// 参考净价
		bidClean.setCellValueFactory(data -> new SimpleStringProperty(StringUtils.nf.format(data.getValue().getValue().getCleanBid())));
		offerClean.setCellValueFactory(data -> new SimpleStringProperty(StringUtils.nf.format(data.getValue().getValue().getCleanOfr())));

		// 参考量（张）
		bidQty.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getValue().getQtyBid() / 10000000));
		offerQty.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getValue().getQtyOfr() / 10000000));
		// 活跃端-债券代码
		activeSecurity.setCellValueFactory(data -> data.getValue().getValue().activeSecIdProperty());
		// 活跃端-bid收益
		activeBidYield.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().getActiveBidYieldCalc() + ""));
		// 活跃端-ofer收益
		activeOfrYield.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().getActiveOfferYieldCalc() + ""));
		// 活跃端-bid全价(%)
		activeBidDirtyPx.setCellValueFactory(data -> data.getValue().getValue().activeBidDirtyPxProperty());
		// 活跃端-bid净价(%)
		activeBidCleanPx.setCellValueFactory(data -> data.getValue().getValue().activeBidCleanPxProperty());
		// 活跃端-Ofer全价(%)
		activeOfrDirtyPx.setCellValueFactory(data -> data.getValue().getValue().activeOfferDirtyPxProperty());
		// 活跃端-Ofer净价(%)
		activeOfrCleanPx.setCellValueFactory(data -> data.getValue().getValue().activeOfferCleanPxProperty());
		// 活跃端-应计利息(元)
		activeInterest.setCellValueFactory(data -> data.getValue().getValue().activeInterestProperty());

		// 不活跃端-债券代码
		inactiveSecurity.setCellValueFactory(data -> data.getValue().getValue().inactiveSecIdProperty());
		// 不活跃端-bid收益
		inactiveBidYield.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().getInactiveBidYieldCalc() + ""));
		// 不活跃端-ofer收益
		inactiveOfrYield.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().getInactiveOfferYieldCalc() + ""));
		// 不活跃端-bid全价(%)
		inactiveBidDirtyPxA.setCellValueFactory(data -> data.getValue().getValue().inactiveBidDirtyPxAProperty());
		// 不活跃端-bid净价(%)
		inactiveBidCleanPxA.setCellValueFactory(data -> data.getValue().getValue().inactiveBidCleanPxAProperty());
		// 不活跃端-Ofer全价(%)
		inactiveOfrDirtyPxA.setCellValueFactory(data -> data.getValue().getValue().inactiveOfferDirtyPxAProperty());
		// 不活跃端-Ofer净价(%)
		inactiveOfrCleanPxA.setCellValueFactory(data -> data.getValue().getValue().inactiveOfferCleanPxAProperty());
		// 不活跃端-bid净价(%)
		inactiveBidCleanPxB.setCellValueFactory(data -> data.getValue().getValue().inactiveBidCleanPxBProperty());
		// 不活跃端-bid全价(%)
		inactiveBidDirtyPxB.setCellValueFactory(data -> data.getValue().getValue().inactiveBidDirtyPxBProperty());
		// 不活跃端-Ofer净价(%)
		inactiveOfrCleanPxB.setCellValueFactory(data -> data.getValue().getValue().inactiveOfferCleanPxBProperty());
		// 不活跃端-Ofer全价(%)
		inactiveOfrDirtyPxB.setCellValueFactory(data -> data.getValue().getValue().inactiveOfferDirtyPxBProperty());
		// 不活跃端-应计利息(元)
		inactiveInterest.setCellValueFactory(data -> data.getValue().getValue().inactiveInterestProperty());
		// 动态利差
		spread.setCellValueFactory(data -> data.getValue().getValue().spreadProperty());
		// 空
		treetableBond.setPlaceholder(new Label());

		// All four yield columns share YieldSource. The first flag selects the active or inactive
		// leg and the second selects bid or offer; together they decide which bean fields an edit
		// writes and which keyword list validates it. The cells display the calculated yields,
		// while the editor works on the raw yield or source.
		activeBidYield.setCellFactory(cell -> new YieldSource(true, true));
		activeOfrYield.setCellFactory(cell -> new YieldSource(true, false));
		inactiveBidYield.setCellFactory(cell -> new YieldSource(false, true));
		inactiveOfrYield.setCellFactory(cell -> new YieldSource(false, false));

		// 可编辑
		treetableBond.setEditable(true);
	}

	/**
	 * 操作
	 */
	public ReadOnlyObjectWrapper<Object> setOperate(TreeItem<StdBondForward> ap) {
		// A new box and new buttons are built each time the column asks for a value, and each
		// button's handler captures this row's tree item.
		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER);

		Button btnStart = new Button("      ");
		btnStart.getStyleClass().add("btnOperation");

		// 修改
		Button btnUpdate = new Button("修改");
		btnUpdate.getStyleClass().add("btnOperation");
		// The strategy is handed to the dialog through its field before launch, and the table is
		// reloaded afterwards.
		btnUpdate.setOnAction(event -> {
			UpdateStdBondForwardDialog dialog = of.create(UpdateStdBondForwardDialog.class);
			dialog.strategy = ap.getValue();
			MxDialog d = df.create(dialog, "修改做市策略");
			d.launch();

			this.refresh();
		});

		// 删除
		Button btnDelete = new Button("删除");
		btnDelete.getStyleClass().add("btnOperation");
		btnDelete.setOnAction(event -> {

			boolean comfirm = alert.alert(AlertType.CONFIRMATION, "确认要删除" + ap.getValue().getInstSecId() + "吗?");

			if (!comfirm)
				return;

			// Nothing happens unless the user confirms. The table is reloaded before the outcome
			// is shown: a status of 1 counts as success, and any other status shows its reason. An
			// MException skips the reload and shows its message.
			try {
				OpStatus status = model.delete(ap.getValue());
				this.refresh();

				if (status.getStatus() == 1) {
					alert.alert(AlertType.INFORMATION, "删除成功");
				} else {
					alert.alert(AlertType.ERROR, "删除失败：" + status.getReason());
				}

			} catch (MException e) {
				e.printStackTrace();
				alert.alert(AlertType.ERROR, e.getMessage());
			}

		});

		// 动态区间没有按钮
		if (!ap.getValue().getInstSecId().contains("动")) {
			// Buttons are inserted at fixed positions 0 and 1, with update first.
			hBox.getChildren().add(0, btnUpdate);
			hBox.getChildren().add(1, btnDelete);
		}

		return new ReadOnlyObjectWrapper<Object>(hBox);
	}

	// 远期利率
	class EditIrr extends EditTreeTableCell<StdBondForward> {

		@Override
		public void startEdit() {
			// The static editing flag on BondForwardPricingModel is raised for the length of an
			// edit. The finally block of commitEdit clears it whether or not the update succeeds.
			BondForwardPricingModel.isEditting = true;
			super.startEdit();
		}

		@Override
		public void commitEdit(Number value) {
			try {
				// The committed value goes through the base cell first. The row's strategy is then
				// sent to model.update, remembered in last and reloaded. Failures are logged and
				// shown in an error dialog.
				super.commitEdit(value);
				StdBondForward bond = this.getTreeTableRow().getItem();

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
	 * 报价单元格
	 *
	 */
	public class PriceCell extends TreeTableCell<StdBondForward, String> {
		/**
		 * One label is reused for every item this cell displays. Empty or null items clear the
		 * graphic instead of showing the label.
		 */
		private Label label = new Label();
		boolean isBuy = true;

		public PriceCell(boolean isBuy) {
			super();
			this.isBuy = isBuy;
			label.getStyleClass().add("priceTag"); // 样式
		}

		@Override
		public void updateItem(String value, boolean empty) {
			try {
				if (value == null || empty) {
					setGraphic(null);
					return;
				}

				this.label.setText(value);
				// Bid cells get the rise styling and offer cells get the fall styling.
				if (isBuy) {
					CssUtils.makeRise(label);
				} else {
					CssUtils.makeFall(label);
				}
				this.setGraphic(label);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	class YieldSource extends EditTreeTableCellString<StdBondForward> {

		// 是活跃端还是不活跃端
		boolean isActive = true;
		// 是bid或者ofr
		boolean isBid = true;
		/**
		 * Text placed in the editor when editing starts. updateItem recomputes it from the row's
		 * strategy.
		 */
		String tips = "";

		YieldSource(boolean isActive, boolean isBid) {
			this.isActive = isActive;
			this.isBid = isBid;
		}

		@Override
		public void startEdit() {
			BondForwardPricingModel.isEditting = true;
			super.startEdit();

			// The editor opens on the raw yield or source held in tips rather than on the
			// calculated yield the cell shows. Autocompletion offers the bid or offer keywords to
			// match the cell.
			textField.setText(tips);
			Search.bindAutoCompletion(textField, isBid ? suggestBid : suggestOffer);
		}

		@Override
		protected void loseFocus() {
			try {
				super.loseFocus();
				StdBondForward bond = this.getTreeTableRow().getItem();
				// The trimmed text is accepted when BondUtils.isMatch treats it as numeric or when
				// it appears in this side's keyword list. Otherwise an error is shown and the
				// method returns before any bean change, and the finally block still clears the
				// editing flag.
				String text = textField.getText().trim();

				boolean isDouble = BondUtils.isMatch(text);

				if (!isDouble) { // 当不为数字的时候,判断是否匹配
					if (isBid && !listBid.contains(text)) {// bid的情况
						alert.alert(AlertType.ERROR, "输入内容(" + text + ")格式不对, 例(0.1, BID_最优)");
						return;
					} else if (!isBid && !listOffer.contains(text)) {
						alert.alert(AlertType.ERROR, "输入内容(" + text + ")格式不对, 例(0.1, OFR_最优)");
						return;
					}
				}

				// 当为活跃端的时候设置值
				if (isActive) {
					// In all four branches, a number stores the yield and clears the source, while
					// a keyword stores the source and zeroes the yield, so only one of the pair is
					// set afterwards. For example, "2.35" in the active bid cell sets
					// activeBidYield to 2.35, and "BID_国际" sets it to 0 and stores that keyword as
					// the source.
					if (isBid) {// Bid值
						if (isDouble) {
							double yield = Double.parseDouble(text);
							bond.setActiveBidYield(yield);
							bond.setActiveBidSource("");
						} else {
							bond.setActiveBidYield(0);
							bond.setActiveBidSource(text);
						}
					} else {// Ofr值
						if (isDouble) {
							double yield = Double.parseDouble(text);
							bond.setActiveOfferYield(yield);
							bond.setActiveOfferSource("");
						} else {
							bond.setActiveOfferYield(0);
							bond.setActiveOfferSource(text);
						}
					}
				} else {// 不活跃端设置
					if (isBid) {// Bid值
						if (isDouble) {
							double yield = Double.parseDouble(text);
							bond.setInactiveBidYield(yield);
							bond.setInactiveBidSource("");
						} else {
							bond.setInactiveBidYield(0);
							bond.setInactiveBidSource(text);
						}
					} else {// Ofr值
						if (isDouble) {
							double yield = Double.parseDouble(text);
							bond.setInactiveOfferYield(yield);
							bond.setInactiveOfferSource("");
						} else {
							bond.setInactiveOfferYield(0);
							bond.setInactiveOfferSource(text);
						}
					}
				}

				// 更新模型
				model.update(bond);

				// After the update, the strategy is remembered in last and the table is reloaded.
				// Unlike EditIrr, failures here are only logged and no dialog is shown.
				last = bond.getContextId();

				refresh();
			} catch (Exception | MException e) {
				logger.error(e.getMessage());
			} finally {
				BondForwardPricingModel.isEditting = false;
			}
		}

		/**
		 * 按活跃端与bid/ofr设置提示
		 */
		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);

			// The row item is null for rows without a strategy. Returning there leaves tips and
			// the tooltip as set for the cell's previous item.
			StdBondForward bond = this.getTreeTableRow().getItem();
			if (bond == null)
				return;

			tips = "";
			if (isActive) {
				if (isBid) { // （true,true）
					// A yield above 0 wins over the source because it is checked second. With no
					// source and a yield of 0, tips is empty.
					if (!bond.getActiveBidSource().isEmpty())
						tips = bond.getActiveBidSource();
					if (bond.getActiveBidYield() > 0)
						tips = bond.getActiveBidYield() + "";

				} else { // (true,false)
					if (!bond.getActiveOfferSource().isEmpty())
						tips = bond.getActiveOfferSource();
					if (bond.getActiveOfferYield() > 0)
						tips = bond.getActiveOfferYield() + "";
				}
			} else {
				if (isBid) {
					if (!bond.getInactiveBidSource().isEmpty())
						tips = bond.getInactiveBidSource();
					if (bond.getInactiveBidYield() > 0)
						tips = bond.getInactiveBidYield() + "";
				} else {
					if (!bond.getInactiveOfferSource().isEmpty())
						tips = bond.getInactiveOfferSource();
					if (bond.getInactiveOfferYield() > 0)
						tips = bond.getInactiveOfferYield() + "";
				}
			}
			// The tooltip shows the raw yield or source behind the calculated value displayed in
			// the cell.
			setTooltip(new Tooltip(tips));
		}
	}
}
