/*
 * Dialog where the user ticks portfolios, the fund accounts under each portfolio and the security
 * accounts under each account in a three-level tree, then confirms. Call setPortfolioList and then
 * create. create hands the list to the injected model, lets the model build its tree, and binds
 * the root captured in initialize to the table and its columns. A nested checkbox cell keeps ticks
 * consistent between levels, selecting parents and defaulting one XSHG and one XSHE account. isOK
 * walks the same root to fill the selected-portfolio list and reject incomplete choices.
 */
package cms.tmx.portfolio.viewers;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.portfolio.models.PortfolioBasketAccSetModel;
import cms.tmx.portfolio.uitls.AccCollapseCell;
import cms.tmx.portfolio.uitls.PortfoCollapseCell;

import java.util.ArrayList;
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

public class PortfolioBasketAccSetDialog extends DialogObj {
	private static final Logger logger = LogManager.getLogger(PortfolioBasketAccSetDialog.class);
	/**
	 * Cleared on empty rows so a reused row loses the mselected style.
	 */
	private static final PseudoClass PCMX_SELECTED = PseudoClass.getPseudoClass("mselected");
	
	@Inject
	private PortfolioBasketAccSetModel portfBsktAccSecModel;
	/**
	 * Must be set before create, which passes it to the model before the tree is built.
	 */
	private List<Portfolio> portfolioList=new ArrayList<Portfolio>();
	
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
	/**
	 * Taken from the model in initialize; the table shows it and isOK scans its children as
	 * portfolio rows.
	 */
	private TreeItem<PortfolioAccountDistribution> root;
	@Inject
	private MxAlert alert;

	@FXML
	public void initialize() {
		root=portfBsktAccSecModel.getRoot();
	}
	/**
	 * @Title: createTree 
	 * @Description: 初始化容器结构
	 */
	private void createTree() {
		portfBasketAcctTreeTable.setRoot(root);
		portfBasketAcctTreeTable.setShowRoot(false);
	    portfBasketAcctTreeTable.setPlaceholder(new Label());
		
	    // checkBoxCol gets no value factory, so its cells see a null item and read the tick from
	    // the row's own item instead.
	    checkBoxCol.setCellFactory(column -> new PortfolioBasketCheckBoxCell<>());
		portfolioCol.setCellValueFactory(data -> data.getValue().getValue().portfolioProperty());
		// The model's single flag picks the collapse cells' mode: in single mode they swallow
		// double-clicks rather than toggle rows on click.
		portfolioCol.setCellFactory(column -> new PortfoCollapseCell<>(portfBsktAccSecModel.getPortfDistModel().isSingle()));
		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> new AccCollapseCell<>(portfBsktAccSecModel.getPortfDistModel().isSingle()));
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
		TreeItem<String> root = new TreeItem<String>();
		root.setExpanded(true);
		
	}
	
	/**
	 * Shared by every parent row; refreshing on expand or collapse makes newly shown rows rebuild
	 * their checkbox cells.
	 */
	private ChangeListener<Boolean> expandLst = (ob,old,newV)->portfBasketAcctTreeTable.refresh();

	/**
	 * The tick is bound both ways to the row item's selected property, and the listeners depend on
	 * tree depth. Leaf rows are security accounts, rows under a portfolio are fund accounts, and
	 * rows directly under the hidden root are portfolios.
	 */
	private class PortfolioBasketCheckBoxCell<T> extends TreeTableCell<PortfolioAccountDistribution, Boolean> {
		private CheckBox boundCheckBox;
		private PortfolioAccountDistribution boundItem;

		public PortfolioBasketCheckBoxCell(){
			
		}
		@Override
		public void updateItem(Boolean item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused for other rows, so the previous checkbox is unbound first;
			// otherwise it would keep writing the old item's selection.
			if (boundCheckBox != null) {
				boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
				boundCheckBox = null;
				boundItem = null;
			}
			// Drops a leaf's disable binding left from earlier use, so a reused cell starts
			// enabled.
			disableProperty().unbind();
			setDisable(false);
			
			if (empty) {
				setText(null);
				setGraphic(null);
				setText(null);
				getTreeTableRow().pseudoClassStateChanged(PCMX_SELECTED, false);
			}else {
				    	setText(null);
				    	if(getTreeTableRow().getItem() != null) {
				    		CheckBox checkBox = new CheckBox();
							checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
							boundCheckBox = checkBox;
							boundItem = getTreeTableRow().getItem();
							
							TreeItem<PortfolioAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
							if(treeItem == null) {
								return;
							}
							if(treeItem.isLeaf()) {
								// A ticked security account is disabled, so it can be cleared only
								// from elsewhere, such as by ticking another account on the same
								// exchange.
								disableProperty().bind(getTreeTableRow().getItem().selectedProperty());
								checkBox.selectedProperty().addListener((ob,old,newV)->{
									// Ticking a security account ticks its fund account and
									// unticks siblings on the same exchange. For example, choosing
									// XSHG-b while XSHG-a and XSHE-c are ticked leaves XSHG-b and
									// XSHE-c.
									if(newV && treeItem.getParent()!=null && treeItem.getParent().getValue()!=null) {
										treeItem.getParent().getValue().setSelected(newV);
										treeItem.getParent().getChildren().forEach(each -> {
											if(!each.equals(treeItem) && each.getValue().getSecAcc().getExchange().getRaw().equals(treeItem.getValue().getSecAcc().getExchange().getRaw())) {
												each.getValue().setSelected(false);
											}
										});
									}
									getTreeTableView().refresh();
								});
							}else  {
								// Only rows below portfolio level have a grandparent, so this
								// branch handles fund-account rows.
								if(treeItem.getParent().getParent()!=null) {
									checkBox.selectedProperty().addListener((ob,old,newV)->{
										if(newV && treeItem.getParent()!=null && treeItem.getParent().getValue()!=null ) {
											if(!treeItem.getParent().getValue().isSelected()) {
												treeItem.getParent().getValue().setSelected(newV);
											}
										}
										getTreeTableView().refresh();
									});
									// The click arrives after the bound property has changed, so
									// isSelected already shows the new tick. Ticking applies the
									// default security accounts and ticks the portfolio; unticking
									// clears every security account below.
									checkBox.setOnMouseClicked(event -> {
										if(treeItem.getValue().isSelected()) {
											
											checkDefaultSec(treeItem);
											
											treeItem.getParent().getValue().setSelected(true);
										}else {//全都重置
											treeItem.getChildren().forEach(accItem -> {
												accItem.getValue().setSelected(false);
											});
										}
									});
								}else {
									// Portfolio rows: ticking refreshes the table, and a click
									// either ticks the first fund account with its default
									// security accounts or clears both lower levels.
									checkBox.selectedProperty().addListener((ob,old,newV)->{
										if(newV) {
											getTreeTableView().refresh();
										}
									});
									
									checkBox.setOnMouseClicked(event -> {
										if(treeItem.getValue().isSelected()) {
											//如果组合要设置默认勾中股东帐户
											TreeItem<PortfolioAccountDistribution> accItem = treeItem.getChildren().get(0);
											accItem.getValue().setSelected(true);
											
											checkDefaultSec(accItem);
											
										}else {//全部重置
											treeItem.getChildren().forEach(chioItem -> {
												chioItem.getValue().setSelected(false);
												chioItem.getChildren().forEach(deli -> {
													deli.getValue().setSelected(false);
												});
											});
										}
									});
								}
								// The shared listener is removed first, so a parent row holds it
								// once however often the cell updates.
								treeItem.expandedProperty().removeListener(expandLst);
								treeItem.expandedProperty().addListener(expandLst);
							}
							setGraphic(checkBox);
				    	}
			}
		}
			
			/**
			 * 设置默认被选股东帐户
			 * @param treeItem
			 */
			private void checkDefaultSec(TreeItem<PortfolioAccountDistribution> treeItem) {
				// Every child is unticked first. Then, only if the account itself is ticked, the
				// first XSHG and first XSHE child are ticked. With children XSHG-a, XSHG-b and
				// XSHE-c, that leaves XSHG-a and XSHE-c ticked.
				boolean xshg =true;
				boolean xshe =true;
				//如果资金帐号要设置默认勾中SSE股东帐户和XSHE股东帐户
				for(TreeItem<PortfolioAccountDistribution> cadItem : treeItem.getChildren()) {
					cadItem.getValue().setSelected(false);
					
					if(treeItem.getValue().isSelected()) {
						if(xshg && "XSHG".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
							cadItem.getValue().setSelected(true);
							xshg=false;
						}
						if(xshe && "XSHE".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
							cadItem.getValue().setSelected(true);
							xshe =false;
						}
					}
				}
			}
	}
		

	/**
	 * @Title: getPortfolioBasketAccSetModel 
	 * @Description: 获取模型
	 * @return PortfolioBasketAccSetModel
	 */
	public PortfolioBasketAccSetModel getPortfolioBasketAccSetModel() {
		return portfBsktAccSecModel;
	}

	/**
	 * @Title: isOK 
	 * @Description: 点击确定按钮需要处理数据
	 * @param bt ButtonType
	 * @return boolean
	 */
	protected boolean isOK(ButtonType bt) {
		// Both selections are rebuilt on each call. On a false return the list keeps the
		// portfolios added before the failing one.
		getSelectedPortfolio().clear();
		getPortfolioBasketAccSetModel().clearSelect();
		for(TreeItem<PortfolioAccountDistribution> portfItem : root.getChildren()) {
			if(portfItem.getValue().isSelected()) {///选择了组合
				getSelectedPortfolio().add(portfItem.getValue().getPortfolio());
				int accCount=0;
				for(TreeItem<PortfolioAccountDistribution> accItem : portfItem.getChildren()) {
					if(accItem.getValue().isSelected()) {//选择了资金账号
						accCount++;
						boolean hasXshg=false;
						boolean hasXshe=false;
						int xshgSelected=0;
						int xsheSelected=0;
						//遍历查看是否有上海深圳股东帐号供选择
						for(TreeItem<PortfolioAccountDistribution> secItem : accItem.getChildren()) {
							// Records per exchange whether the account offers any security account
							// and how many are ticked; continue keeps an XSHG row from also being
							// tested as XSHE.
							if("XSHG".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
								hasXshg=true;
								if(secItem.getValue().isSelected()) {
									xshgSelected++;
								}
								continue;
							}
							if("XSHE".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
								hasXshe=true;
								if(secItem.getValue().isSelected()) {
									xsheSelected++;
								}
							}
						}
						
						// An exchange with no offered account is not checked, so an account with
						// only XSHE children passes with a single XSHE tick.
						if(hasXshg && xshgSelected <1) {
							alert.alert(Alert.AlertType.ERROR, new StringBuilder("请为资金账号").append(accItem.getValue().getAcc().getInvestId()).append("至少选择一个沪市证券账号！").toString());
							return false;
						}
						if(hasXshe && xsheSelected <1) {
							alert.alert(Alert.AlertType.ERROR, new StringBuilder("请为资金账号").append(accItem.getValue().getAcc().getInvestId()).append("至少选择一个深市证券账号！").toString());
							return false;
						}
					}
				}
				// accCount counts ticked fund accounts, so a ticked portfolio with none of them
				// fails here.
				if(accCount<1) {
					alert.alert(Alert.AlertType.ERROR, new StringBuilder("请为投组").append(portfItem.getValue().getPortfolio().getName()).append("至少选择一个资金账号！").toString());
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * @Title: create 
	 * @Description: 初始化界面
	 */
	public void create() {
		// A model failure is only logged; createTree still runs and binds whatever root the dialog
		// holds.
		try {
			portfBsktAccSecModel.setPortfolioList(getPortfolioList());
			portfBsktAccSecModel.createTree();
		} catch (MException e) {
			logger.error("初始化篮子投组账号选择失败",e);
		}
		/********************创建被选投组树  *********************************/
    	createTree();
	}
	/**
	 * @return the portfolioList
	 */
	public List<Portfolio> getPortfolioList() {
		return portfolioList;
	}
	/**
	 * @param portfolioList the portfolioList to set
	 */
	public void setPortfolioList(List<Portfolio> portfolioList) {
		this.portfolioList = portfolioList;
	}
	/**
	 * @return the selected portfolios held by the model
	 */
	public List<Portfolio> getSelectedPortfolio() {
		// isOK clears and fills the list this returns.
		return portfBsktAccSecModel.getSelectedPortfolioList();
	}
}
