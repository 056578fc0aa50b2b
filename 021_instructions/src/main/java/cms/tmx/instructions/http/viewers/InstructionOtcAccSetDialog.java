/*
 * Dialog for choosing one fund account and one securities account from a two-level tree table.
 * Top-level rows hold fund accounts and their children hold securities accounts, all backed by
 * CcsAccountDistribution items whose selected flags the check boxes bind to. initialize builds the
 * tree from the injected model's root, and initCheck can then preselect a fund and a securities
 * account by id. The check box cell factory keeps selections consistent: ticking a securities
 * account selects its parent and clears siblings on the same exchange, and clicking a parent
 * resets its children. isOK requires exactly one ticked securities row under the ticked fund rows
 * and writes the choice back to the model.
 */
package cms.tmx.instructions.http.viewers;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.instructions.http.models.InstructionOtcFundAccSetModel;

import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionOtcAccSetDialog extends DialogObj {
	private static final Logger logger = LogManager.getLogger(InstructionOtcAccSetDialog.class);
	@FXML
	protected TreeTableView<CcsAccountDistribution> otcAcctTreeTable;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
	@Inject
	private MxAlert alert;
	@Inject
	private InstructionOtcFundAccSetModel model;

	/**
	 * Row pseudo-classes: mselected marks a highlighted selection, and treeLeaf and treeNotLeaf
	 * let stylesheets tell leaf rows from parent rows.
	 */
	private static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	private static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	private static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

	/**
	 * Replaced by the model's root in createTree; until then it is an empty item, so initCheck and
	 * isOK called earlier find no rows.
	 */
	private TreeItem<CcsAccountDistribution> root = new TreeItem<>();

	/**
	 * Shared listener on every parent row's expanded property; the refresh makes leaf rows
	 * recompute their highlight, which depends on whether the parent is expanded.
	 */
	private ChangeListener<Boolean> expandLst = (ob, old, newV) -> otcAcctTreeTable.refresh();

	/**
	 * Cells are reused for different rows, so each update first undoes the previous binding,
	 * disable bindings and pseudo-classes, then binds a fresh check box to the current row item's
	 * selected property.
	 */
	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = (
			column) -> new TreeTableCell<CcsAccountDistribution, Boolean>() {
		private CheckBox boundCheckBox;
		private CcsAccountDistribution boundItem;

		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			// Unbinding the old check box stops a recycled cell from still toggling the item of
			// the row it showed before.
			if (boundCheckBox != null) {
				boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
				boundCheckBox = null;
				boundItem = null;
			}
			// Both the cell and the row may carry a disable binding from an earlier leaf or parent
			// row, so both are unbound and re-enabled.
			disableProperty().unbind();
			setDisable(false);
			getTreeTableRow().disableProperty().unbind();
			getTreeTableRow().setDisable(false);
			// Empty rows drop the graphic and all three row pseudo-classes so no styling leaks
			// onto blank rows.
			if (empty) {
				setText(null);
				setGraphic(null);
				setText(null);
				getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
				getTreeTableRow().pseudoClassStateChanged(LEAF, false);
				getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
			} else {
				setText(null);
				if (getTreeTableRow().getItem() != null) {
					CheckBox checkBox = new CheckBox();
					checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
					boundCheckBox = checkBox;
					boundItem = getTreeTableRow().getItem();
					TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
					// Without a tree item the check box stays bound but is never shown, because
					// setGraphic is skipped.
					if (treeItem == null) {
						return;
					}
					// A leaf cell is disabled while its item is selected, so a chosen securities
					// account cannot be unticked directly; it is cleared by ticking a sibling on
					// the same exchange, by a parent click or by initCheck.
					if (treeItem.isLeaf()) { // 两大账户下证券账户被选中，其父节点自动选中
						disableProperty().bind(getTreeTableRow().getItem().selectedProperty());
						checkBox.selectedProperty().addListener((ob, old, newV) -> {
							// Exchanges are compared by getRaw: ticking one XSHG child under a
							// parent with two XSHG children and one XSHE child clears the other
							// XSHG child and leaves the XSHE one. The highlight shows only while
							// the parent row is expanded.
							if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
								treeItem.getParent().getValue().setSelected(newV);
								getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV && treeItem.getParent().isExpanded());
								treeItem.getParent().getChildren().forEach(each -> { // 同一父节点下，同一市场证券账户只能选择一个
									if (!each.equals(treeItem) && each.getValue() != null && each.getValue().getSecAcc().getExchange().getRaw().equals(treeItem.getValue().getSecAcc().getExchange().getRaw())) {
										each.getValue().setSelected(false);
									}
								});
							} else {
								// Unticking, or ticking a leaf whose parent has no value, only
								// removes the highlight.
								getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
							}
						});
						// Initial highlight for a freshly bound leaf follows the same rule as the
						// listener.
						getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
						getTreeTableRow().pseudoClassStateChanged(LEAF, true);
						getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
					} else {
						// Parent rows take their disabled state from the item's disable property,
						// so later changes on the item carry through to the row.
						getTreeTableRow().disableProperty().bind(getTreeTableRow().getItem().disableProperty());
						checkBox.selectedProperty().addListener((ob, old, newV) -> {
							// Ticking a parent refreshes the table so every visible row re-runs
							// updateItem and recomputes its pseudo-classes.
							getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV);
							if (newV) {
								otcAcctTreeTable.refresh();
							}
						});
						// Removing before adding keeps repeated updates of the same row from
						// stacking duplicate listeners on one expanded property.
						treeItem.expandedProperty().removeListener(expandLst);
						treeItem.expandedProperty().addListener(expandLst);
						// 对两大账号的选择作特殊的处理：先取消所有子项的选择；若两大账号被选中，
						// 则在XSHG、XSHE、XOTC各市场的子项中分别选中第一项
						checkBox.setOnMouseClicked(event -> {
							// The flags allow one pick per exchange, taken in child order; for
							// example, ticking a parent whose children are XSHG, XSHG, XOTC
							// selects the first and third, while unticking it leaves all children
							// cleared.
							boolean xshg = true;
							boolean xshe = true;
							boolean xotc = true;
							treeItem.getChildren();
							for (TreeItem<CcsAccountDistribution> cadItem : treeItem.getChildren()) {
								cadItem.getValue().setSelected(false);
								if (treeItem.getValue().isSelected()) {
									if (xshg && "XSHG".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
										cadItem.getValue().setSelected(true);
										xshg = false;
									}
									if (xshe && "XSHE".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
										cadItem.getValue().setSelected(true);
										xshe = false;
									}
									if (xotc && "XOTC".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
										cadItem.getValue().setSelected(true);
										xotc = false;
									}
								}
							}
						});
						// Parent highlight depends only on its own selected flag, not on
						// expansion.
						getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected());
						getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, true);
						getTreeTableRow().pseudoClassStateChanged(LEAF, false);
					}
					setGraphic(checkBox);
				}
			}
		}
	};

	@FXML
	public void initialize() {
		createTree();
	}

	/**
	 * 初始化账号选择
	 * 
	 * @param subFund 初始化选择的两大账号
	 * @param subSec  初始化选择的证券账号
	 */
	public void initCheck(String subFund, String subSec) {
		// Selects only the fund row whose sub-account id equals subFund, and under it only the
		// securities row whose sub-securities id equals subSec; every other row is cleared. An
		// exception aborts the loop and is logged, leaving the selection partly applied.
		try {
			for (TreeItem<CcsAccountDistribution> fundItem : root.getChildren()) {  // 遍历两大账户，并赋值
				if (fundItem.getValue().getAcc() instanceof CcsSubFundAccount
						&& CcsSubFundAccount.class.cast(fundItem.getValue().getAcc()).getSubAccntId().equals(subFund)) {
					fundItem.getValue().setSelected(true);
					for (TreeItem<CcsAccountDistribution> secItem : fundItem.getChildren()) {
						if (secItem.getValue().getSecAcc() instanceof CcsSubSecAccount // 对证券账号赋值
								&& CcsSubSecAccount.class.cast(secItem.getValue().getSecAcc()).getSubSecAccntId().equals(subSec)) {
							secItem.getValue().setSelected(true);
						} else {
							secItem.getValue().setSelected(false);
						}
					}
				} else {
					fundItem.getValue().setSelected(false);
					for (TreeItem<CcsAccountDistribution> secItem : fundItem.getChildren()) { // 对证券账号取消赋值
						secItem.getValue().setSelected(false);
					}
				}
			}
		} catch (Exception e) {
			logger.error("账号选择恢复出错", e);
		}
	}

	/**
	 * 创建树形
	 */
	private void createTree() {
		// The model owns the tree; the root is hidden so fund accounts appear as top-level rows,
		// and expanded so they show at once.
		root = model.getRoot();
		root.setExpanded(true);
		otcAcctTreeTable.setRoot(root);
		otcAcctTreeTable.setShowRoot(false);
		// An empty label replaces the table's default text for an empty table.
		otcAcctTreeTable.setPlaceholder(new Label());
		checkBoxCol.setCellFactory(checkBoxFactory);
		// Cell values come from the item's properties, so column contents follow changes to those
		// properties.
		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> new AccountCollapseCell<>());
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
	}

	/**
	 * 选择子节点并点击确定等按钮进行的操作
	 * 
	 * @param bt 点击确定等按钮
	 */
	protected boolean isOK(ButtonType bt) {
		// Counts ticked securities rows under every ticked fund row, while selectedFund and
		// selectedSec keep the last ticked ones seen. Exactly one is required: zero or two ticked
		// rows show an error alert and return false.
		int selectedSecNum = 0;
		CcsAccountDistribution selectedFund = null;
		CcsAccountDistribution selectedSec = null;
		for (TreeItem<CcsAccountDistribution> accItem : root.getChildren()) {
			if (accItem.getValue().isSelected()) { // 子节点的判断
				selectedFund = accItem.getValue();
				for (TreeItem<CcsAccountDistribution> secItem : accItem.getChildren()) {
					if (secItem.getValue().isSelected()) {
						selectedSecNum++;
						selectedSec = secItem.getValue();
					}
				}
			}
		}

		if (selectedSecNum < 1) {
			alert.alert(Alert.AlertType.ERROR, "请选择一个证券账号！");
			return false;
		}
		if (selectedSecNum > 1) {
			alert.alert(Alert.AlertType.ERROR, "最多选择一个证券账号！");
			return false;
		}
		// Only sub-account types are written back to the model; other account types pass
		// validation but leave the model unchanged.
		if (selectedFund.getAcc() instanceof CcsSubFundAccount) {
			model.setSubFund(CcsSubFundAccount.class.cast(selectedFund.getAcc()));
		}
		if (selectedSec.getSecAcc() instanceof CcsSubSecAccount) {
			CcsSubSecAccount subSec = CcsSubSecAccount.class.cast(selectedSec.getSecAcc());
			model.setSubFundAcc(subSec.getSubAccntId());
			model.setSubSecAcc(subSec.getSubSecAccntId());
		}
		return true;
	}

	/**
	 * Account column cell that flips its row's expanded state when clicked, looking the tree item
	 * up by the cell's index; the null check covers clicks on rows with no tree item.
	 */
	private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {
		@Override
		public void updateItem(CcsFundAccount item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				setOnMouseClicked(event -> {
					TreeItem<S> treeItem = getTreeTableView().getTreeItem(getIndex());
					if (treeItem != null) {
						if (treeItem.isExpanded()) {
							treeItem.setExpanded(false);
						} else {
							treeItem.setExpanded(true);
						}
					}
				});
				setText(item == null ? null : String.valueOf(item));
			} else {
				setText(null);
			}
		}
	}

}
