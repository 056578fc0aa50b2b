/*
 * Shows a dialog where the user picks fund accounts and their securities accounts for each
 * portfolio of a basket, using a three-level tree (portfolio, fund account, securities account)
 * that the injected model builds. create() gives the model the portfolio list and instruction type
 * and has it build the tree. It then attaches that root to the table and sets up the columns, so
 * it must run before the dialog is confirmed, because isOK walks the same root. The checkbox cells
 * keep parent and child selections in step as the user clicks, and isOK refills the model's
 * selected-portfolio list and rejects incomplete choices with an error alert.
 */
package cms.tmx.instructions.viewers.portfolio.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBasketAccSetModel;
import cms.tmx.portfolio.uitls.AccCollapseCell;
import cms.tmx.portfolio.uitls.PortfoCollapseCell;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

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

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstructionPortfBsktAccSetDialog extends DialogObj{

	private static final Logger logger = LogManager.getLogger(InstructionPortfBsktAccSetDialog.class);
	
	private static final PseudoClass PCMX_SELECTED = PseudoClass.getPseudoClass("mselected");
	
	@Inject
	private InstructionPortfBasketAccSetModel portfBsktAccSecModel;

	private List<Portfolio> portfolioList = new ArrayList<Portfolio>();

	@FXML
	protected TreeTableView<PortfolioAccountDistribution> portfBasketAcctTreeTable;

	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, Boolean> checkBoxCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, Portfolio> portfolioCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, SecAccount> secAcctCol;
	
	//模块树model
	private TreeItem<PortfolioAccountDistribution> root;

	@Inject
	private MxAlert alert;
	
	/**
	 * 指令类型
	 */
	private String instructType;
	
	
	@FXML
	public void initialize() {
	}
	
	private void createTree() {
		
		// The root comes from the model, so this shows a populated tree only after
		// model.createTree() has run in create().
		root = portfBsktAccSecModel.getRoot();
		portfBasketAcctTreeTable.setRoot(root);
		// Hiding the root leaves each portfolio as a top-level row.
		portfBasketAcctTreeTable.setShowRoot(false);
		portfBasketAcctTreeTable.setPlaceholder(new Label());
		checkBoxCol.setCellFactory(column -> new PortfolioBasketCheckBoxCell<Boolean>());
		portfolioCol.setCellValueFactory(data -> data.getValue().getValue().portfolioProperty());
		// The lambda reads isSingle() each time a cell is created, so new cells follow the model's
		// value at that moment.
		portfolioCol.setCellFactory(column -> (TreeTableCell) new PortfoCollapseCell(portfBsktAccSecModel.getPortfDistModel().isSingle()));
		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> (TreeTableCell) new AccCollapseCell(portfBsktAccSecModel.getPortfDistModel().isSingle()));
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
		TreeItem<String> root = new TreeItem<String>();
    	root.setExpanded(true);
    }
	
	/**
	 * A single shared listener instance, so the cell's removeListener call can find and drop it;
	 * refreshing re-runs updateItem on every visible cell after a branch opens or closes.
	 */
	private ChangeListener<Boolean> expandLst = (ob, old, newV)->portfBasketAcctTreeTable.refresh();

	/**
	 * Checkbox cell whose behaviour depends on the row's level: leaf rows are securities accounts,
	 * rows with a grandparent are fund accounts, and the rest are portfolios directly under the
	 * hidden root.
	 */
	private class PortfolioBasketCheckBoxCell<T> extends TreeTableCell<PortfolioAccountDistribution, Boolean> {
		private CheckBox boundCheckBox;
		private PortfolioAccountDistribution boundItem;

		public PortfolioBasketCheckBoxCell() {
		}

		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			// Drops the binding left from the cell's previous item, so that checkbox no longer
			// writes to an item the cell has stopped showing.
			if (boundCheckBox != null) {
				boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
				boundCheckBox = null;
				boundItem = null;
			}
			// Leaf rows bind the cell's disable state below, so it has to be released and reset
			// before the cell is reused for another row.
			disableProperty().unbind();
			setDisable(false);
			if (empty) {
				setText(null);
				setGraphic(null);
				setText(null);
				getTreeTableRow().pseudoClassStateChanged(PCMX_SELECTED, Boolean.FALSE);
			} else {
				setText(null);
				//循环处理
				if (this.getTreeTableRow().getItem() != null) {
					// A new checkbox is made on every update; the next update unbinds it from the
					// item's selectedProperty, so its listeners stop following the item.
					CheckBox checkBox = new CheckBox();
					checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
					boundCheckBox = checkBox;
					boundItem = getTreeTableRow().getItem();
					TreeItem<PortfolioAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
					if (treeItem == null)
						return;
					if (treeItem.isLeaf()) {
						// A selected securities account disables its own cell, so clicking it
						// cannot clear it; it is cleared only by code, for example when a sibling
						// on the same exchange is picked or its fund account is unchecked.
						this.disableProperty().bind(getTreeTableRow().getItem().selectedProperty());
						checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old,
								newV) -> {
									if (newV) {
										if (treeItem.getParent() != null&&treeItem.getParent().getValue()!=null) {
											//在该投组内被选中时，将父节点选择
											treeItem.getParent().getValue().setSelected(newV);
											//同时取消同一交易所下其他兄弟节点的选择
											treeItem.getParent().getChildren().forEach(
													each -> {
														// Acts like a radio group per exchange: with
														// siblings XSHE a, XSHE b and XSHG c all selected,
														// picking a clears b and leaves c selected.
														if (!each.equals(treeItem) && each.getValue().getSecAcc()
																.getExchange().getRaw()
																.equals(treeItem.getValue().getSecAcc().getExchange().getRaw()))
															each.getValue().setSelected(false);
													});
										}
									}
									getTreeTableView().refresh();
								});
					} else {
						// Only fund-account rows have a grandparent; portfolio rows sit directly
						// under the root, whose parent is null.
						if(treeItem.getParent().getParent()!=null) {
							checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old,
									newV) -> {
										if (newV) {
											// 资金账号被选中时，若所属投组未选中则一并选中
											if (treeItem.getParent() != null && treeItem.getParent().getValue()!=null) {
												if (!treeItem.getParent().getValue().isSelected()) {
										 	  		treeItem.getParent().getValue().setSelected(newV);	
												}
											}
										}
										getTreeTableView().refresh();
									});
							// The click handler runs after the checkbox has toggled and the
							// bidirectional binding has updated the item, so isSelected() already
							// holds the new state.
							checkBox.setOnMouseClicked( event->{
								if(treeItem.getValue().isSelected()) {
									// 设置默认证券账号，沪深各选中第一个
									checkDefaultSec(treeItem);
									treeItem.getParent().getValue().setSelected(true);
								} else { // 取消选中时，下级证券账号全部取消
									treeItem.getChildren().forEach(accItem->{
										accItem.getValue().setSelected(false);
									});
								}
							});	
						}else {
							checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old,
									newV) -> {
									if(newV)
										getTreeTableView().refresh();
							});
							checkBox.setOnMouseClicked( event->{
								// Checking a portfolio by hand selects only its first fund account
								// and that account's default securities accounts, while unchecking
								// it clears both levels below.
								if(treeItem.getValue().isSelected()) {
									// 选中第一个资金账号，并设置默认证券账号
									TreeItem<PortfolioAccountDistribution> accItem = treeItem.getChildren().get(0);
									accItem.getValue().setSelected(true);
									checkDefaultSec(accItem);
								} else { // 取消选中时，下级资金账号全部取消
									treeItem.getChildren().forEach(accItem->{
										accItem.getValue().setSelected(false);
										// 同时将其余的账号取消
										accItem.getChildren().forEach(secItem->{
											secItem.getValue().setSelected(false);
										});
									});
								}
							});
						}
						// The shared listener is removed first, so a parent row holds it once
						// however often the cell updates.
						treeItem.expandedProperty().removeListener(expandLst);
						treeItem.expandedProperty().addListener(expandLst);
					}
					setGraphic(checkBox);
				}
			}
		}

		/** 设置默认证券账号，资金账号选中时沪深各选中第一个证券账号 */
		private void checkDefaultSec(TreeItem<PortfolioAccountDistribution> treeItem) {
			// Each flag stays true until the first child on its exchange is picked, so at most one
			// XSHG and one XSHE child end up selected.
			boolean xshg = true;
			boolean xshe = true;
			// Every child is cleared first, so an unselected account ends with no securities
			// account selected; for a selected account with children XSHE a, XSHG b and XSHE c, a
			// and b end up selected and c is cleared.
			for(TreeItem<PortfolioAccountDistribution> cadItem: treeItem.getChildren()) {
				cadItem.getValue().setSelected(false);
				if(treeItem.getValue().isSelected()) {
					if(xshg) {
						if("XSHG".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
							cadItem.getValue().setSelected(true);
							xshg = false;
						}	
					}
					if(xshe) {
						if("XSHE".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
							cadItem.getValue().setSelected(true);
							xshe = false;
						}	
					}
				}
			}
		}
	}
	
	public InstructionPortfBasketAccSetModel getPortfolioBasketAccSetModel() {
		return portfBsktAccSecModel;
	}
	
	@Override
	protected boolean isOK(ButtonType bt) {
		// The selected-portfolio list is cleared and refilled on every confirm attempt. Each
		// portfolio is added before its accounts are checked, so after a rejected attempt the list
		// holds the portfolios up to and including the one that failed.
		getPortfolioBasketAccSetModel().clearSelect();
		getSelectedPortfolio().clear();

		//校验选择的数据
		for(TreeItem<PortfolioAccountDistribution> portfItem : root.getChildren()) {
			//投组被选中的情况
			if(portfItem.getValue().isSelected()) {
				getSelectedPortfolio().add(portfItem.getValue().getPortfolio());
				int accCount = 0;
				for(TreeItem<PortfolioAccountDistribution> accItem : portfItem.getChildren()) {
					if(accItem.getValue().isSelected()) {
						accCount++;
						//存在沪市或深市证券账号时，各至少选中一个
						boolean hasXshg = false;
						boolean hasXshe = false;
						int xshgSelected = 0;
						int xsheSelected = 0;
						for(TreeItem<PortfolioAccountDistribution> secItem : accItem.getChildren()) {
							if("XSHG".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
								hasXshg = true;
								if(secItem.getValue().isSelected()) {
									xshgSelected++;
								}
							} else if("XSHE".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
								hasXshe = true;
								if(secItem.getValue().isSelected()) {
									xsheSelected++;
								}
							}
						}
						// An exchange needs a selection only if the account has a securities
						// account on it: an account with two XSHG children and none selected fails
						// here, while an account with no XSHE children passes the XSHE check.
						if(hasXshg&&xshgSelected<1) {
							alert.alert(Alert.AlertType.ERROR, "\u8bf7\u4e3a\u8d44\u91d1\u8d26\u53f7" + accItem.getValue().getAcc().getInvestId() + "\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u6caa\u5e02\u8bc1\u5238\u8d26\u53f7\uff01");
							return false;
						}
						if(hasXshe&&xsheSelected<1) {
							alert.alert(Alert.AlertType.ERROR, "\u8bf7\u4e3a\u8d44\u91d1\u8d26\u53f7" + accItem.getValue().getAcc().getInvestId() + "\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u6df1\u5e02\u8bc1\u5238\u8d26\u53f7\uff01");
							return false;
						}
					}
				}
				// A selected portfolio with no selected fund account is rejected, even if
				// securities accounts under its unselected accounts are ticked.
				if(accCount<1) {
					alert.alert(Alert.AlertType.ERROR, "\u8bf7\u4e3a\u6295\u7ec4" + portfItem.getValue().getPortfolio().getName() + "\u81f3\u5c11\u9009\u62e9\u4e00\u4e2a\u8d44\u91d1\u8d26\u53f7\uff01");
					return false;
				}
			}
		}
		// Unselected portfolios are never checked, so confirming with nothing ticked succeeds and
		// leaves an empty selected list.
		return true;
	}

	
	public void create() {
		try {
			// The model gets its own list, so later adds or removes on this dialog's list do not
			// change the model's list.
			List<Portfolio> list = new LinkedList<Portfolio>(getPortfolioList());
			portfBsktAccSecModel.setPortfolioList(list);
			portfBsktAccSecModel.setInstructType(instructType);
			portfBsktAccSecModel.createTree();
		} catch (MException e) {
			logger.error("\u521d\u59cb\u5316\u7bee\u5b50\u6295\u7ec4\u8d26\u53f7\u9009\u62e9\u5931\u8d25", e);
		}
		// Runs even after a logged failure, and attaches whatever root the model then returns.
		createTree();
	}

	public List<Portfolio> getPortfolioList() {
		return portfolioList;
	}
	
	public void setPortfolioList(List<Portfolio> portfolioList) {
		this.portfolioList = portfolioList;
	}

	/**
	 * The list lives in the model, and isOK fills it.
	 */
	public List<Portfolio> getSelectedPortfolio() {
		return portfBsktAccSecModel.getSelectedPortfolioList();
	}

	public String getInstructType() {
		return instructType;
	}

	public void setInstructType(String instructType) {
		this.instructType = instructType;
	}
}
