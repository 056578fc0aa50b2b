/*
 * A JavaFX dialog in which the user picks one fund account and, under it, one securities account
 * for the "XSHG" market and one for the "XSHE" market, from a two-level tree supplied by
 * CcsAdjPosAlgoCapitalModel. setCapitalModel must run before initialize, because initialize reads
 * the model's root and builds the tree table from it. The check-box cells bind to each row item's
 * selected property, and their listeners keep the choices exclusive: one fund at a time, and one
 * securities account per market. When OK is pressed, isOK reads those selected flags back from the
 * model's tree, shows an error if a market is missing, and otherwise passes the choice to
 * selectedCapital.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoCapitalModel;
import cms.tmx.javafx.MxNode;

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
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsAdjPosCapitalDialog extends DialogObj {

	@SuppressWarnings("unused")
	private static final Logger logger = LogManager.getLogger(CcsAdjPosCapitalDialog.class);
	/**
	 * Gives the tree that initialize shows and receives the final choice from isOK, so it must be
	 * set before either runs.
	 */
	private CcsAdjPosAlgoCapitalModel accModel;

	@FXML
	protected TreeTableView<CcsAccountDistribution> basketAcctTreeTable;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
	@Inject
	private MxAlert alert;

	/**
	 * Stylesheet hooks: mselected highlights a selected row, and treeLeaf or treeNotLeaf mark
	 * securities rows versus fund rows.
	 */
	private static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	private static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	private static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

	/**
	 * Hidden root: isOK treats its children as fund accounts and their children as securities
	 * accounts.
	 */
	private TreeItem<CcsAccountDistribution> root;

	/**
	 * The mselected highlight on a leaf row depends on its parent being expanded, so any expand or
	 * collapse refreshes the table to recompute it.
	 */
	private ChangeListener<Boolean> expandLst = ( observable, oldValue, newValue ) -> basketAcctTreeTable.refresh();

	/**
	 * 资金账号多选框工厂
	 */
	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>>
			checkBoxFactory =
					//
					( col ->
					{
						return new TreeTableCell<CcsAccountDistribution, Boolean>()
						{
							@Override
							public void updateItem( Boolean item, boolean empty )
							{
								super.updateItem( item, empty );

								setText( null );
								final TreeTableRow<CcsAccountDistribution> row = getTreeTableRow();
								final CcsAccountDistribution rowItem = row.getItem();
								final TreeItem<CcsAccountDistribution> treeItem = row.getTreeItem();

								// Rows are reused as the user scrolls, so an empty row drops all
								// three pseudo-classes to avoid keeping a previous item's styling.
								if ( empty )
								{
									setGraphic( null );
									row.pseudoClassStateChanged( NOT_LEAF, false );
									row.pseudoClassStateChanged( LEAF, false );
									row.pseudoClassStateChanged( pcMxSelected, false );
								}
								else if ( row.getItem() != null )
								{
									//check box
									final CheckBox checkBox = new CheckBox();
									rowItem.setDisable( false );
									// The binding works both ways, so setSelected calls made by
									// the listeners below also move the visible boxes.
									checkBox.selectedProperty().bindBidirectional( rowItem.selectedProperty() );

									// Returns without installing the check box as graphic.
									if ( treeItem == null )
									{
										return;
									}
									if ( treeItem.isLeaf() )
									{
										//选中某个证券账户时，同时选中其资金账户，并取消同市场其他证券账户的选中，每个市场只能选一个证券账户
										checkBox.selectedProperty().addListener(
												( ( final ObservableValue<? extends Boolean> observable,
														final Boolean oldValue, final Boolean newValue ) ->
												{
													final TreeItem<CcsAccountDistribution> parent = treeItem
															.getParent();
													// Checking a securities account also selects its
													// fund and unchecks its same-market siblings, so
													// checking XSHE account B under fund F leaves F's
													// XSHG choice but clears any other XSHE child of F.
													if ( newValue && parent != null && parent.getValue() != null )
													{
														parent.getValue().setSelected( newValue );
														row.pseudoClassStateChanged( pcMxSelected,
																( newValue && parent.isExpanded() ) );
														parent.getChildren().forEach(
																( each ->
																{
																	final MxNode eachNode = each.getValue().getSecAcc()
																			.getExchange();
																	// Siblings whose exchange is null are skipped and
																	// keep their state.
																	if ( eachNode != null )
																	{
																		final String eachMarket = eachNode.getRaw();
																		final String itemMarket = treeItem.getValue()
																				.getSecAcc().getExchange().getRaw();
																		if ( !each.equals( treeItem )
																				&& eachMarket
																						.equals( itemMarket ) )
																		{
																			each.getValue().setSelected( false );
																		}
																	}
																} ) );
													}
													else
													{
														row.pseudoClassStateChanged( pcMxSelected, false );
													}
												} ) );
										// On first display, a leaf is highlighted only if it is
										// selected and its fund is expanded.
										row.pseudoClassStateChanged( pcMxSelected,
												treeItem.getValue().isSelected()
														&& treeItem.getParent().isExpanded() );
										row.pseudoClassStateChanged( LEAF, true );
										row.pseudoClassStateChanged( NOT_LEAF, false );
									}
									else
									{
										checkBox.selectedProperty().addListener(
												( observable, oldValue, newValue ) ->
												{
													row.pseudoClassStateChanged( pcMxSelected, newValue );
													//选中资金账号时，取消其他资金账号及其证券账号的选中
													if ( newValue )
													{
														// Unselects every other fund, then clears the
														// children of each fund that is not selected. For
														// example, with F1 and its account S1 checked,
														// checking F2 clears F1 and S1. The checked fund's
														// own children are kept because it is selected.
														TreeItem<CcsAccountDistribution> parent = treeItem.getParent();
														parent.getChildren().forEach(
																( p1 ->
																{
																	if ( !p1.equals( treeItem ) )
																		p1.getValue().setSelected( false );
																	p1.getChildren().forEach(
																			( c ->
																			{
																				if ( !p1.getValue().isSelected() )
																				{
																					c.getValue().setSelected( false );
																				}
																			} ) );
																} ) );
														// Refreshes so leaf rows re-evaluate their highlight
														// after the bulk changes.
														basketAcctTreeTable.refresh();
													}
												} );

										// updateItem runs many times per item, so removing before
										// adding keeps a single copy of expandLst on the item.
										treeItem.expandedProperty().removeListener( expandLst );
										treeItem.expandedProperty().addListener( expandLst );
										//点击资金账号时，清除其证券账号的选中；若资金账号被选中，则每个市场默认选中第一个证券账号
										checkBox.setOnMouseClicked(
												event ->
												{
													// Clears every child, then, if the fund is selected,
													// re-selects the first XSHG child and the first XSHE
													// child in child order. For children [SH1 XSHG, SZ1
													// XSHE, SH2 XSHG], only SH1 and SZ1 end up checked.
													boolean xshg = true;
													boolean xshe = true;
													for ( TreeItem<CcsAccountDistribution> cadItem : treeItem
															.getChildren() )
													{
														cadItem.getValue().setSelected( false );
														if ( treeItem.getValue().isSelected() )
														{
															String market = cadItem.getValue().getSecAcc()
																	.getExchange()
																	.getRaw();
															if ( xshg == true && "XSHG".equals( market ) )
															{
																cadItem.getValue().setSelected( true );
																xshg = false;
															}
															if ( xshe == true && "XSHE".equals( market ) )
															{
																cadItem.getValue().setSelected( true );
																xshe = false;
															}
														}
													}
												} );
										// Fund rows are highlighted whenever they are selected,
										// whether expanded or not.
										row.pseudoClassStateChanged( pcMxSelected, treeItem.getValue().isSelected() );
										row.pseudoClassStateChanged( NOT_LEAF, true );
										row.pseudoClassStateChanged( LEAF, false );
									}
									setGraphic( checkBox );
								}
							}
						};
					} );

	@FXML
	public void initialize()
	{
		// Throws if setCapitalModel has not been called yet.
		root = accModel.getRoot();
		createTree();
	}

	/**
	 * 初始化资金账号及证券账号列表
	 */
	private void createTree()
	{
		basketAcctTreeTable.setRoot( root );
		// Hiding the root makes fund accounts the top-level rows.
		basketAcctTreeTable.setShowRoot( false );
		basketAcctTreeTable.setPlaceholder( new Label() );

		checkBoxCol.setCellFactory( checkBoxFactory );

		accountCol.setCellValueFactory( data ->
		{
			return data.getValue().getValue().accProperty();
		} );
		// Lets a click anywhere in the account cell toggle the fund's expansion, not only on the
		// disclosure arrow.
		accountCol.setCellFactory( column -> new AccountCollapseCell<>() );
		secAcctCol.setCellValueFactory( data ->
		{
			return data.getValue().getValue().secAccProperty();
		} );
		// The root is expanded so the funds show, while each fund starts collapsed with its
		// securities hidden.
		root.setExpanded( true );
		root.getChildren().forEach( each ->
		{
			each.setExpanded( false );
		} );
	}

	/**
	 * 点击OK时，要校验证券账号是否有选择，如果没有（为null），则report error
	 */
	@Override
	protected boolean isOK( ButtonType bt )
	{
		// For each selected fund, this records its selected XSHG and XSHE accounts and fails with
		// an alert if either is still null. If no fund is selected, the loop finds nothing,
		// selectedCapital receives three nulls and the method returns true.
		CcsFundAccount selectedFund = null;
		SecAccount secXshg = null;
		SecAccount secXshe = null;
		for ( TreeItem<CcsAccountDistribution> accItem : accModel.getRoot().getChildren() )
		{
			if ( accItem.getValue().isSelected() )
			{
				selectedFund = accItem.getValue().getAcc();
				for ( TreeItem<CcsAccountDistribution> secItem : accItem.getChildren() )
				{
					final CcsAccountDistribution dest = secItem.getValue();
					final SecAccount sec = dest.getSecAcc();
					final String market = sec.getExchange().getRaw();
					// If several children of one market are selected, the last one in child order
					// is kept.
					if ( "XSHG".equals( market ) && dest.isSelected() )
					{
						secXshg = secItem.getValue().getSecAcc();
					}
					else if ( "XSHE".equals( market ) && dest.isSelected() )
					{
						secXshe = secItem.getValue().getSecAcc();
					}
				}
				// The fund's investId names it in the error text, so the user knows which fund
				// still needs an account.
				final String investId = accItem.getValue().getAcc().getInvestId();
				if ( secXshg == null )
				{
					alert.alert( Alert.AlertType.ERROR, "请为资金账号" + investId + "选择一个沪市证券账号！" );
					return false;
				}
				else if ( secXshe == null )
				{
					alert.alert( Alert.AlertType.ERROR, "请为资金账号" + investId + "选择一个深市证券账号！" );
					return false;
				}
			}
		}

		// Hands the fund and both market accounts to the model before accepting.
		accModel.selectedCapital( selectedFund, secXshg, secXshe );

		return true;
	}

	/**
	 * Must be called before FXML loading triggers initialize.
	 */
	public void setCapitalModel( CcsAdjPosAlgoCapitalModel model )
	{
		this.accModel = model;
	}

	/**
	 * Shows the fund account as text and toggles the row's expansion on click.
	 */
	private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount>
	{
		AccountCollapseCell()
		{}

		@Override
		public void updateItem( CcsFundAccount item, boolean empty )
		{
			super.updateItem( item, empty );
			if ( !empty )
			{
				// control disclosure node 
				setOnMouseClicked( ( event ) ->
				{
					// The tree item is looked up from the cell's index at click time, so a reused
					// cell toggles whichever row it currently shows.
					TreeItem<S> treeItem = getTreeTableView().getTreeItem( getIndex() );

					if ( treeItem != null )
					{
						if ( treeItem.isExpanded() )
						{
							treeItem.setExpanded( false );
						}
						else
						{
							treeItem.setExpanded( true );
						}
					}
				} );
				// Uses the account's toString for display, and shows nothing for a null item.
				setText( ( item == null ) ? null : String.valueOf( item ) );
			}
			else
			{
				setText( null );
			}
		}
	}
}
