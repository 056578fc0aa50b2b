/*
 * A JavaFX page that lists margin trade executions in a table and lets the user narrow the rows by
 * search text plus one of three filters: fund account, security account or market. `initialize`
 * calls `initCheckComboBox`, which fills the three `CheckComboBox` controls and wires their
 * listeners. In each control, item 0 is the "全部" entry that checks or clears every other item. The
 * checks feed `filterType`, `accIds`, `secIds` and the market check model. The inherited
 * `predicate` reads these through `premise`, and each filter change calls
 * `listenerSearch.invalidated(null)` to re-run filtering.
 */
package cms.tmx.query.margin.views.xt;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObExecutionMargin;
import cms.tmx.http.query.marginxt.XtExecution;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.margin.models.xt.MarginDealModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;

public class MarginDealPart extends MxPagePart<XtExecution, ObExecutionMargin> {

	@FXML
	private TableView<ObExecutionMargin> tableView;
	@FXML
	private TableColumn<ObExecutionMargin, Number> lastAmount;
	@FXML
	private TableColumn<ObExecutionMargin, Number> lastPx;
	@FXML
	private TableColumn<ObExecutionMargin, Number> lastQty;

	@FXML
	protected ComboBox<MxNode> cmbFilter;
	@FXML
	protected CheckComboBox<String> ccmbAccnt;
	@FXML
	protected Label lbAccnt;
	@FXML
	protected CheckComboBox<MxNode> ccmbMarket;
	@FXML
	protected Label lbMarket;
	@FXML
	protected CheckComboBox<String> ccmbSecAcc;
	@FXML
	protected Label lbSecAcc;

	/**
	 * An empty value means no filter is chosen, so `premise` accepts every row. Otherwise it holds
	 * the raw code "1", "2" or "3" of the node selected in `cmbFilter`.
	 */
	protected String filterType = "";

	/**
	 * These guard flags start false, so the check-sync listeners ignore the `checkAll` calls made
	 * during setup. Each listener also clears its flag while it runs, so the checks it sets itself
	 * do not re-enter the sibling listeners.
	 */
	protected boolean accFalg = false;
	protected boolean secAccFalg = false;
	protected boolean marketFalg = false;

	/**
	 * These sets are the checked values that `premise` matches against. Each one holds "全部" while
	 * that entry is checked.
	 */
	protected Set<String> secIds = new HashSet<String>();
	protected Set<String> accIds = new HashSet<String>();

	@Inject
	private IFundAccountService fundService;
	@Inject
	private MarginDealModel model;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private MxAlert alert;

	@Override
	@FXML
	protected void initialize() {
		super.initialize();
		initCheckComboBox();
	}

	/**
	 * The query runs on the calling thread. A failure is logged and shown as an error alert, which
	 * is posted through `Platform.runLater` so the dialog is built on the FX thread.
	 */
	@FXML
	protected void refresh() {
		try {
			model.query();
		} catch (Exception e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));

			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * The rows are copied while holding the list's lock, so the background write on `exe` works on
	 * a stable snapshot. Write errors are reported back on the FX thread.
	 */
	public void exportExcel() {
		List<XtExecution> listExec = new ArrayList<>();

		synchronized (mxList.getList()) {
			listExec.addAll(mxList.getList());
		}

		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listExec, "融资融券成交查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);

				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	@FXML
	protected void copy() {
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	/**
	 * `lastAmount` and `lastPx` use `PriceCell` for per-instrument decimals, and `lastQty` uses a
	 * plain number cell. The table is bound to the paged view of `mxList`.
	 */
	protected void createTableView() {
		TableUtils.initValueFactory(tableView);
		lastAmount.setCellFactory(column -> new MarginDealPart.PriceCell());
		lastPx.setCellFactory(column -> new MarginDealPart.PriceCell());
		lastQty.setCellFactory(column -> new NumberTableCell());

		tableView.setItems(mxList.getPageList());
		tableView.setPlaceholder(new Label());

		TableUtils.orgnizeClmWidth(tableView);
	}

	@Override
	protected boolean predicate(XtExecution t) {
		// Trimmed search text. Empty text matches every row that passes `premise`, because
		// `contains("")` is true.
		String text = searchText.getText().trim();

		if (!this.premise(t))
			return false;

		if (t.getSecurityId().contains(text) || t.getSecurityName().contains(text) || t.getInvestorId().contains(text))
			return true;

		return false;
	}

	/**
	 * Any `filterType` other than "", "1", "2" or "3" falls through to accept the row.
	 */
	protected boolean premise(XtExecution xt) {
		if ("".equals(filterType))
			return true;
		switch (filterType) {
		case "1":
			if (accIds.contains("全部") || accIds.contains(xt.getInvestorId()))
				return true;
			return false;
		case "2":
			if (secIds.contains("全部") || secIds.contains(xt.getInvestorSecId()))
				return true;
			return false;
		case "3":
			// The market filter reads the live checked items rather than a cached set. A checked
			// node whose raw value is "XALL" accepts every row; otherwise the row's instrument
			// market must equal a checked node's raw value.
			List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();

			for (MxNode mxNode : listMarket) {
				if ("XALL".equals(mxNode.getRaw()))
					return true;
			}

			for (MxNode mktNode : listMarket) {
				if (mktNode.getRaw().equals(xt.getInstrument().getMarket()))
					return true;
			}
			return false;
		}
		return true;
	}

	protected void initCheckComboBox() {
		initFilterAcc();
		initFilterSecAcc();
		initFilterMarket();

		MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
		cmbFilter.getItems().addAll(filterTypeNode.getNodes());
		// A null selection clears `filterType`. Codes "1", "2" and "3" show only the matching
		// control and label and hide the other two. Any other code sets `filterType` without
		// changing visibility.
		cmbFilter.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> {
			if (newV == null) {
				filterType = "";
				return;
			}

			filterType = newV.getRaw();

			switch (newV.getRaw()) {
			case "1":
				ccmbAccnt.setVisible(true);
				lbAccnt.setVisible(true);
				ccmbSecAcc.setVisible(false);
				lbSecAcc.setVisible(false);
				ccmbMarket.setVisible(false);
				lbMarket.setVisible(false);
				break;
			case "2":
				ccmbAccnt.setVisible(false);
				lbAccnt.setVisible(false);
				ccmbSecAcc.setVisible(true);
				lbSecAcc.setVisible(true);
				ccmbMarket.setVisible(false);
				lbMarket.setVisible(false);
				break;
			case "3":
				ccmbAccnt.setVisible(false);
				lbAccnt.setVisible(false);
				ccmbSecAcc.setVisible(false);
				lbSecAcc.setVisible(false);
				ccmbMarket.setVisible(true);
				lbMarket.setVisible(true);
				break;
			}

			listenerSearch.invalidated(null);
		});
		// Selecting the first filter type fires the listener above.
		cmbFilter.getSelectionModel().select(0);

		listenerSearch.invalidated(null);

		// The sync listeners are enabled only after all initial checks are done.
		accFalg = true;
		marketFalg = true;
		secAccFalg = true;
	}

	protected void initFilterAcc() {
		List<String> listAccnt = new LinkedList<>();
		listAccnt.add("全部");
		// Each entry is "investId__accountName", placed after the "全部" entry at index 0.
		fundService.getMarginFundAccountList()
				.forEach(fund -> listAccnt.add(new StringBuilder(String.valueOf(fund.getInvestId())).append("__")
						.append(fund.getAccountName()).toString()));
		ccmbAccnt.getItems().addAll(listAccnt);
		ccmbAccnt.getCheckModel().checkAll();

		// Index 0 is skipped because the "全部" entry gets its own listener below.
		for (int i = 1; i < listAccnt.size(); i++) {
			ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				if (accFalg) {
					accFalg = false;

					// Unchecking any account also unchecks "全部", while the flag stops the "全部"
					// listener from clearing everything. When a check leaves exactly one item
					// unchecked, that item is "全部" itself, so it is checked too. For example, with
					// "全部" plus 3 accounts and all 3 accounts checked: 4 - 3 = 1, so "全部" gets
					// checked.
					if (!now && ccmbAccnt.getItemBooleanProperty(0).get())
						ccmbAccnt.getItemBooleanProperty(0).set(false);
					if (now
							&& ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1)
						ccmbAccnt.getItemBooleanProperty(0).set(true);

					listenerSearch.invalidated(null);

					accFalg = true;
				}
			});
		}

		// Checking "全部" checks every account and unchecking it clears them all. The flag stops the
		// per-item listeners from reacting to these bulk changes.
		ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now == null)
				return;

			if (accFalg) {
				accFalg = false;

				if (now)
					ccmbAccnt.getCheckModel().checkAll();
				else
					ccmbAccnt.getCheckModel().clearChecks();

				listenerSearch.invalidated(null);

				accFalg = true;
			}
		});

		ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
			List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();

			String accStr = "全部";
			if (!listItem.contains("全部")) {
				// The label is the list's `toString` with its brackets removed, so "[a, b]"
				// becomes "a, b".
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbAccnt.setText(accStr);
			lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));

			accIds.clear();
			for (String id : ccmbAccnt.getCheckModel().getCheckedItems()) {
				// Only the part before "__" is kept, so "1001__Name" becomes "1001". "全部" has no
				// "__" and stays "全部", which makes `premise` accept every account.
				accIds.add(id.split("__")[0]);
			}
		});

		ccmbAccnt.getCheckModel().checkAll();
	}

	protected void initFilterSecAcc() {
		List<String> listSecAccnt = new LinkedList<>();
		listSecAccnt.add("全部");
		listSecAccnt.addAll(model.getInvestorSecIds());
		ccmbSecAcc.getItems().addAll(listSecAccnt);
		ccmbSecAcc.getCheckModel().checkAll();
		lbSecAcc.setText("全部");
		lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));

		// Unlike the account filter, `secIds` is filled here directly with every entry, including
		// "全部".
		secIds.clear();
		for (String secAccount : listSecAccnt) {
			secIds.add(secAccount);
		}

		for (int i = 1; i < listSecAccnt.size(); i++) {
			ccmbSecAcc.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				if (secAccFalg) {
					secAccFalg = false;

					if (!now && ccmbSecAcc.getItemBooleanProperty(0).get())
						ccmbSecAcc.getItemBooleanProperty(0).set(false);
					if (now && ccmbSecAcc.getItems().size() - ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1)
						ccmbSecAcc.getItemBooleanProperty(0).set(true);

					listenerSearch.invalidated(null);

					secAccFalg = true;
				}
			});
		}

		ccmbSecAcc.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now == null)
				return;

			if (secAccFalg) {
				secAccFalg = false;

				if (now)
					ccmbSecAcc.getCheckModel().checkAll();
				else
					ccmbSecAcc.getCheckModel().clearChecks();

				listenerSearch.invalidated(null);

				secAccFalg = true;
			}
		});

		ccmbSecAcc.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
			List<String> listItem = ccmbSecAcc.getCheckModel().getCheckedItems();

			String accStr = "全部";
			if (!listItem.contains("全部")) {
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbSecAcc.setText(accStr);
			lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));

			secIds.clear();
			// Security account items are stored whole, because they are matched directly against
			// `getInvestorSecId`.
			secIds.addAll(ccmbSecAcc.getCheckModel().getCheckedItems());
		});
	}

	/**
	 * This follows the same check-sync scheme as the account filter. The first node of
	 * "ccs_pos_market_code" acts as the all entry.
	 */
	protected void initFilterMarket() {
		MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
		ccmbMarket.getItems().addAll(marketNode.getNodes());
		ccmbMarket.getCheckModel().checkAll();
		MxNode nodeAll = marketNode.getNodes().get(0);

		for (int i = 1; i < marketNode.getNodes().size(); i++) {
			ccmbMarket.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				if (marketFalg) {
					marketFalg = false;

					if (!now && ccmbMarket.getItemBooleanProperty(0).get())
						ccmbMarket.getItemBooleanProperty(0).set(false);
					if (now && ccmbMarket.getItems().size() - ccmbMarket.getCheckModel().getCheckedItems().size() == 1)
						ccmbMarket.getItemBooleanProperty(0).set(true);

					listenerSearch.invalidated(null);

					marketFalg = true;
				}
			});
		}

		ccmbMarket.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now == null)
				return;

			if (marketFalg) {
				marketFalg = false;

				if (now)
					ccmbMarket.getCheckModel().checkAll();
				else
					ccmbMarket.getCheckModel().clearChecks();

				listenerSearch.invalidated(null);

				marketFalg = true;
			}
		});

		ccmbMarket.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
			List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();

			String accStr = "全部";
			// The label reads "全部" whenever `nodeAll` is checked; otherwise it lists the checked
			// nodes' `toString` values.
			if (!listItem.contains(nodeAll)) {
				accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
			}
			lbMarket.setText(accStr);
			lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
		});

		ccmbMarket.getCheckModel().checkAll();
	}

	protected List<XtExecution> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}

	public void defaultSort() {
		// The comparator compares `o2` to `o1`, so the newest `execTime` comes first.
		mxList.getList().sort((o1, o2) -> o2.getExecTime().compareTo(o1.getExecTime()));
	}

	/**
	 * Formats a price with the decimal scale of the row's instrument.
	 */
	private class PriceCell extends DoubleTableCell<ObExecutionMargin> {

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Without a row item, the text is left as `super.updateItem` set it.
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;

				ObExecutionMargin exec = ObExecutionMargin.class.cast(getTableRow().getItem());
				// The default is 3 decimals, used when the security id or type is null or the
				// reference lookup returns nothing.
				int scale = 3;

				// use the instrument's configured decimal scale when it is known
				if (exec.getInstrument().getSecurityId() != null && exec.getInstrument().getSecurityType() != null) {
					RefItem refItem = refMng.getItem(exec.getInstrument().getSecurityType(),
							exec.getInstrument().getMarket(), exec.getInstrument().getSecurityId());
					if (refItem != null) {
						scale = refItem.getScale();
					}
				}

				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}
}
