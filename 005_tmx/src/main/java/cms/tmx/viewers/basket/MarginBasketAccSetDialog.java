/*
 * Lets the user pick securities accounts for basket trading in a tree table. Fund-account rows are
 * parents and their securities accounts are children, and each row has a check box bound both ways
 * to that row's selected property. initialize takes the tree root from the injected model. create
 * pushes the selected fund list, instruction type and selected map into the model and rebuilds the
 * tree. The check-box cells keep at most one selected child per exchange under each account. isOK
 * refuses the dialog when a selected account lacks a selected child for an exchange it holds.
 */
package cms.tmx.viewers.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.margin.models.basket.MarginBasketAccSetModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginBasketAccSetDialog extends DialogObj {

	private static final Logger logger = LogManager.getLogger(MarginBasketAccSetDialog.class);

	@Inject
	private MarginBasketAccSetModel accSetModel;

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
	 * Passed to the model by create together with selectedFundList, ahead of rebuildTree.
	 */
	private Map<CcsFundAccount,List<SecAccount>> selectedMap = new HashMap<CcsFundAccount,List<SecAccount>>();
	
	@Inject
	private MxAlert alert;
	
	private static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	private static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	private static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");
	
	private TreeItem<CcsAccountDistribution> root;

	@FXML
	public void initialize() {
		// The root comes from the model, so rebuilding the tree in the model changes what this
		// table shows.
		root = accSetModel.getRoot();
		createTree();
	}

	private void createTree() {

		basketAcctTreeTable.setRoot(this.root);
		basketAcctTreeTable.setShowRoot(false);
		basketAcctTreeTable.setPlaceholder(new Label());

		checkBoxCol.setCellFactory(checkBoxFactory);
		accountCol.setCellValueFactory(
				data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> new AccountCollapseCell<>());
		secAcctCol.setCellValueFactory(
				data -> data.getValue().getValue().secAccProperty());

		TreeItem<String> root = new TreeItem<>();
		root.setExpanded(true);
	}

	private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {

		AccountCollapseCell() {
		}

		@Override
		public void updateItem(CcsFundAccount item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// The handler is set again on every update of a non-empty cell. Clicking anywhere
				// in the account cell flips expansion of the tree item at this cell's index.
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

	/**
	 * Expanding or collapsing an account changes the highlight of its child rows, which depends on
	 * the parent being expanded, so the whole table is refreshed.
	 */
	private ChangeListener<Boolean> expandLst = (observable, oldValue, newValue) -> basketAcctTreeTable.refresh();

	/**
	 * Check box cells for fund account rows and sec account rows.
	 */

	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> new TreeTableCell<CcsAccountDistribution, Boolean>() {
		private CheckBox boundCheckBox;
		private CcsAccountDistribution boundItem;

		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused for other rows, so the check box bound on the last update is
			// unbound first. Otherwise the old row's selected property would stay tied to a check
			// box this cell no longer shows.
			if (boundCheckBox != null) {
				boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
				boundCheckBox = null;
				boundItem = null;
			}
			// Leaf cells bind disable below, so any earlier binding is dropped before the cell is
			// reset.
			disableProperty().unbind();
			setDisable(false);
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
					checkBox.selectedProperty()
					.bindBidirectional(getTreeTableRow().getItem()
					.selectedProperty());
					boundCheckBox = checkBox;
					boundItem = getTreeTableRow().getItem();
					TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
					if (treeItem == null)
						return;
					if (treeItem.isLeaf()) {
						// While a securities account is selected its box is disabled. It can be
						// cleared only by the sibling rule below or by clicking the parent
						// account.
						disableProperty().bind(getTreeTableRow().getItem().selectedProperty());
						checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
							//sec check for exchange
							if (newValue && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
								treeItem.getParent().getValue().setSelected(newValue);
								getTreeTableRow().pseudoClassStateChanged(pcMxSelected,
										newValue && treeItem.getParent().isExpanded());
								treeItem.getParent().getChildren().forEach(each -> {
									if (!each.equals(treeItem) && each.getValue() != null
											&& each.getValue().getSecAcc()
													.getExchange().getRaw()
													.equals(treeItem.getValue()
															.getSecAcc().getExchange().getRaw())) {
										each.getValue().setSelected(false);
									}
								});
							} else {
								getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
							}
						});
						
						// A leaf row is highlighted only while it is selected and its parent
						// account is expanded.
						getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
						getTreeTableRow().pseudoClassStateChanged(LEAF, true);
						getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
					} else {
						//account check 
						checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
							getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newValue);
							if (newValue) {
								basketAcctTreeTable.refresh();
							}
						});
						// Removing before adding keeps at most one copy of the listener on a tree
						// item when cells are rebuilt for it.
						treeItem.expandedProperty().removeListener(expandLst);
						treeItem.expandedProperty().addListener(expandLst);
						
						// The click handler runs after the box has already toggled the account's
						// selected state. It first clears every child. Then, if the account is now
						// selected, it selects the first XSHG child and the first XSHE child. With
						// children A (XSHG), B (XSHG) and C (XSHE), A and C end up selected, and
						// unticking the account clears all three.
						checkBox.setOnMouseClicked(event -> {
							boolean xshg = true;
							boolean xshe = true;
							treeItem.getChildren();
							for(TreeItem<CcsAccountDistribution> cadItem : treeItem.getChildren()) {
								(cadItem.getValue()).setSelected(false);  
								if (treeItem.getValue().isSelected()) {  
									if (xshg && "XSHG".equals((cadItem.getValue()).getSecAcc().getExchange().getRaw())) {  
										cadItem.getValue().setSelected(true);  
										xshg = false;  
									}   
									if (xshe && "XSHE".equals((cadItem.getValue()).getSecAcc().getExchange().getRaw())) {  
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
		}
	};

	public MarginBasketAccSetModel getAccSetModel() {
		return accSetModel;
	}

	public List<CcsFundAccount> getFundList() {
		return fundList;
	}

	public void setFundList(List<CcsFundAccount> fundList) {
		this.fundList = fundList;
	}

	/**
	 * The check goes account by account in tree order and stops at the first failure. An account
	 * with no XSHG children is not checked for XSHG, and the same holds for XSHE.
	 */
	protected boolean isOK(ButtonType bt) {
		//every selected account needs a selected sec account for each exchange (SH, SZ) it holds
		for(TreeItem<CcsAccountDistribution> accItem : accSetModel.getRoot().getChildren()) {
			if(accItem.getValue().isSelected()) {
				boolean hasXshg = false;
				boolean hasXshe = false;
				int xshgSelected = 0;
				int xsheSelected = 0;
				for(TreeItem<CcsAccountDistribution> secItem : accItem.getChildren()) {
					if("XSHG".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
						hasXshg = true;
						if(secItem.getValue().isSelected()) {
							xshgSelected++;
						}
					}else if("XSHE".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
						hasXshe = true;
						if(secItem.getValue().isSelected()) {
							xsheSelected++;
						}
					}
				}
				// An account holding XSHG children with none of them selected gets an error alert
				// naming its invest id, and the dialog result is false.
				if(hasXshg && xshgSelected < 1) {
					alert.alert(Alert.AlertType.ERROR, new StringBuilder("请为资金账号").append(accItem.getValue().getAcc().getInvestId()).append("至少选择一个沪市证券账号！").toString());
					return false;
				}
				if(hasXshe && xsheSelected < 1) {
					alert.alert(Alert.AlertType.ERROR, new StringBuilder("请为资金账号").append(accItem.getValue().getAcc().getInvestId()).append("至少选择一个深市证券账号！").toString());
					return false;
				}
			}
		}
		return true;
	}

	public void create(String instructionPanelType) {
		try {
			accSetModel.setSelectedFundList(getSelectedFundList());
			accSetModel.setInstructType(instructionPanelType);
			accSetModel.setSelectedMap(getSelectedMap());
			// rebuildTree runs after all three setters, so it sees the current selections and
			// instruction type. An MException is only logged and the existing tree stays.
			accSetModel.rebuildTree();
		} catch (MException e) {
			logger.error("初始化篮子账号选择窗口失败", e);
		}
	}
	
	public List<CcsFundAccount> getSelectedFundList() {
		return selectedFundList;
	}

	public void setSelectedFundList(List<CcsFundAccount> selectedFundList) {
		this.selectedFundList = selectedFundList;
	}

	public Map<CcsFundAccount,List<SecAccount>> getSelectedMap() {
		return selectedMap;
	}

	public void setSelectedMap(Map<CcsFundAccount,List<SecAccount>> selectedMap) {
		this.selectedMap = selectedMap;
	}
	
}
