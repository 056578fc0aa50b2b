/*
 * Shows fund accounts and their security accounts as a two-level checkbox tree and checks the
 * selection when the dialog is confirmed. `create` passes the selected fund list, the panel type
 * and the selected map to the injected model, then rebuilds the model's tree. `initialize` takes
 * the model's root and wires the columns. The checkbox cell binds each row's checkbox both ways to
 * the item's selected property. Its listeners keep the fund row and its security rows consistent.
 * `isOK` walks the same model root and rejects a fund that lacks a selected security account for
 * an exchange it has.
 */
package cms.tmx.instructions.viewers.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.instructions.models.basket.InstructionBasketAccSetModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * As a singleton, one dialog instance and its lists and map are shared by every caller until they
 * are replaced through the setters.
 */
@Singleton
@Creatable
public class InstructionBasketAccSetDialog extends DialogObj {
	private static final Logger logger = LogManager.getLogger(InstructionBasketAccSetDialog.class);

	@Inject
	private InstructionBasketAccSetModel accSetModel;

	private List<CcsFundAccount> fundList = new ArrayList<>();
	private List<CcsFundAccount> selectedFundList = new ArrayList<>();

	@FXML
	protected TreeTableView<CcsAccountDistribution> basketAcctTreeTable;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;

	/**
	 * Handed by reference to the model in `create`.
	 */
	private Map<CcsFundAccount, List<SecAccount>> selectedMap = new HashMap<>();

	@Inject
	private MxAlert alert;

	/**
	 * The cell factory toggles these pseudo-classes on the row so styles can mark selected rows
	 * and tell security rows (leaf) from fund rows (not leaf).
	 */
	private static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	private static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	private static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");
	private TreeItem<CcsAccountDistribution> root;

	@FXML
	public void initialize() {
		root = accSetModel.getRoot();
		createTree();
	}

	private void createTree() {
		basketAcctTreeTable.setRoot(root);
		// The root is hidden, so the top-level rows are the fund account items that `isOK` also
		// walks as the root's children.
		basketAcctTreeTable.setShowRoot(false);
		basketAcctTreeTable.setPlaceholder(new Label());
		checkBoxCol.setCellFactory(checkBoxFactory);
		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> new AccountCollapseCell<>());
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
		TreeItem<String> root = new TreeItem<>();
		root.setExpanded(true);

	}

	private ChangeListener<Boolean> expandLst = (observable, oldValue, newValue) -> basketAcctTreeTable.refresh();

	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> {
		return new TreeTableCell<CcsAccountDistribution, Boolean>() {
			private CheckBox boundCheckBox;
			private CcsAccountDistribution boundItem;

			@Override
			public void updateItem(Boolean item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are reused for other rows, so the previous checkbox is unbound first.
				// Otherwise the old item's selected property would stay tied to a checkbox now
				// showing a different row.
				if (boundCheckBox != null) {
					boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
					boundCheckBox = null;
					boundItem = null;
				}
				// A disable binding left from a security row must be released before this cell can
				// show a fund row, which stays enabled.
				disableProperty().unbind();
				setDisable(false);
				if (empty) {
					this.setText(null);
					this.setGraphic(null);
					this.setText(null);
					this.getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
					this.getTreeTableRow().pseudoClassStateChanged(LEAF, false);
					this.getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
				} else {
					this.setText(null);
					// With no row item there is nothing to bind, and no new checkbox is created
					// for this update.
					if (this.getTreeTableRow().getItem() == null) {
						return;
					}
					final CheckBox checkBox = new CheckBox();

					checkBox.selectedProperty().bindBidirectional(this.getTreeTableRow().getItem().selectedProperty());
					boundCheckBox = checkBox;
					boundItem = this.getTreeTableRow().getItem();

					final TreeItem<CcsAccountDistribution> treeItem = this.getTreeTableRow().getTreeItem();

					if (treeItem == null) {
						return;
					}
					// A fund account without Shanghai or Shenzhen accounts has no rows under it,
					// so security account rows are told by their flag, not by being leaves.
					if (treeItem.getValue().isIsSecAcc()) {// 子项
						// Once a security account is selected, its checkbox is disabled and cannot
						// be unchecked directly. It is cleared only when a sibling on the same
						// exchange is selected or when its fund row is clicked.
						disableProperty().bind((ObservableValue<? extends Boolean>) this.getTreeTableRow().getItem().selectedProperty());
						// Selecting a security account selects its fund account and deselects siblings on the same exchange
						checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
							// Example: fund F has XSHG children A and B, and A is selected.
							// Checking B sets F selected and sets A to false. Through A's
							// bidirectional binding, A's visible checkbox also unchecks.
							if (newValue && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
								treeItem.getParent().getValue().setSelected(newValue);
								getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newValue && treeItem.getParent().isExpanded());
								treeItem.getParent().getChildren().forEach(each -> {
									if (!each.equals(treeItem) && each.getValue() != null && each.getValue().getSecAcc().getExchange().getRaw()
											.equals(treeItem.getValue().getSecAcc().getExchange().getRaw())) {
										each.getValue().setSelected(false);
									}
								});
							} else {
								getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
							}
						});
						// A selected security row is highlighted only while its parent row is
						// expanded.
						getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
						getTreeTableRow().pseudoClassStateChanged(LEAF, true);
						getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
					} else {// 父项
						// Selecting a fund row refreshes the table so the child rows redraw their
						// highlight.
						checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
							getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newValue);
							if (newValue) {
								basketAcctTreeTable.refresh();
							}
						});
						treeItem.expandedProperty().removeListener(expandLst);
						treeItem.expandedProperty().addListener(expandLst);
						// This is handled on click rather than on the selected property. That way,
						// a fund row selected by its child's listener keeps the child's choice
						// instead of resetting its children.
						checkBox.setOnMouseClicked(event -> {
							boolean xshg = true;
							boolean xshe = true;
							treeItem.getChildren();
							// Every child is cleared first; if the fund is now selected, the first
							// child per exchange is chosen. Example: children XSHG A, XSHG B, XSHE
							// C give A and C selected. Deselecting the fund leaves all children
							// cleared.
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
								}
							}
						});
						getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected());
						getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, true);
						getTreeTableRow().pseudoClassStateChanged(LEAF, false);
					}
					setGraphic(checkBox);
				}
			}

		};
	};

	/**
	 * @return the accSetModel
	 */
	public InstructionBasketAccSetModel getAccSetModel() {
		return accSetModel;
	}

	/**
	 * @return the fundList
	 */
	public List<CcsFundAccount> getFundList() {
		return fundList;
	}

	/**
	 * @param fundList the fundList to set
	 */
	public void setFundList(List<CcsFundAccount> fundList) {
		this.fundList = fundList;
	}

	// Every selected fund account needs at least one selected security account per exchange it has
	@Override
	protected boolean isOK(ButtonType bt) {
		// Unselected funds are skipped, and a selected fund with no children passes. XSHG is
		// checked before XSHE, so at most one alert is shown, for the first failing fund, before
		// returning false.
		for (TreeItem<CcsAccountDistribution> accItem : accSetModel.getRoot().getChildren()) {
			if (accItem.getValue().isSelected()) {
				boolean hasXshg = false;
				boolean hasXshe = false;
				int xshgSelected = 0;
				int xsheSelected = 0;
				for (TreeItem<CcsAccountDistribution> secItem : accItem.getChildren()) {
					if ("XSHG".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
						hasXshg = true;
						if (secItem.getValue().isSelected()) {
							xshgSelected++;
						}
					} else if ("XSHE".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
						hasXshe = true;
						if (secItem.getValue().isSelected()) {
							xsheSelected++;
						}
					}
				}
				if (hasXshg && xshgSelected < 1) {
					alert.alert(Alert.AlertType.ERROR, new StringBuilder("请为资金账号").append(accItem.getValue().getAcc().getInvestId()).append("至少选择一个沪市证券账号！").toString());
					return false;
				} else if (hasXshe && xsheSelected < 1) {
					alert.alert(Alert.AlertType.ERROR, new StringBuilder("请为资金账号").append(accItem.getValue().getAcc().getInvestId()).append("至少选择一个深市证券账号！").toString());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @param instructionPanelType
	 */
	public void create(String instructionPanelType) {
		// A failed rebuild is only logged; no alert is shown to the user.
		try {
			accSetModel.setSelectedFundList(this.getSelectedFundList());
			accSetModel.setInstructType(instructionPanelType);
			accSetModel.setSelectedMap(this.getSelectedMap());

			accSetModel.rebuildTree();
		} catch (MException e) {
			logger.error("初始化篮子账号选择窗口失败", e);
		}

	}

	/**
	 * @return the selectedFundList
	 */
	public List<CcsFundAccount> getSelectedFundList() {
		return selectedFundList;
	}

	/**
	 * @param selectedFundList the selectedFundList to set
	 */
	public void setSelectedFundList(List<CcsFundAccount> selectedFundList) {
		this.selectedFundList = selectedFundList;
	}

	/**
	 * @return the selectedMap
	 */
	public Map<CcsFundAccount, List<SecAccount>> getSelectedMap() {
		return selectedMap;
	}

	/**
	 * @param selectedMap the selectedMap to set
	 */
	public void setSelectedMap(Map<CcsFundAccount, List<SecAccount>> selectedMap) {
		this.selectedMap = selectedMap;
	}

	/**
	 * The cell text is the account's `String.valueOf` form.
	 */
	private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {
		@Override
		public void updateItem(CcsFundAccount item, boolean empty) {
			super.updateItem(item, empty);

			// Clicking a non-empty account cell toggles the expansion of its row.
			if (!empty) {
				this.setOnMouseClicked(event -> {

					// The tree item is looked up by the cell's index at click time, so a reused
					// cell acts on the row it currently shows.
					TreeItem<S> treeItem = this.getTreeTableView().getTreeItem(this.getIndex());
					if (treeItem != null) {

						if (treeItem.isExpanded()) {
							treeItem.setExpanded(false);
						} else {
							treeItem.setExpanded(true);
						}
					}

				});
				this.setText(item == null ? null : String.valueOf(item));
			} else {
				this.setText(null);
			}
		}
	}

}
