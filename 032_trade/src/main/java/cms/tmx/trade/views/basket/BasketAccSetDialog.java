/*
 * Lets the user choose, for each fund account of a basket, which securities accounts to use. The
 * choice is shown as a two-level tree table, with fund accounts as parents and their securities
 * accounts as leaves. The tree comes from BasketAccSetModel, which create fills from the two fund
 * lists; initialize shows the model's root. Checkbox cells select a leaf's parent, keep at most
 * one selected leaf per exchange under that parent, and let a parent click preselect its first
 * XSHG and first XSHE account. isOK then requires each selected fund account to have one selected
 * account on every exchange it holds accounts on.
 */
package cms.tmx.trade.views.basket;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.trade.models.basket.BasketAccSetModel;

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
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasketAccSetDialog extends DialogObj {

  private static final Logger        logger   = LogManager.getLogger( BasketAccSetDialog.class );


  @Inject
  private BasketAccSetModel          accSetModel;

  /**
   * Handed to the model by create; the dialog itself only stores it.
   */
  private List<CcsFundAccount>       fundList = new ArrayList<>();

  /**
   * Handed to the model by create together with fundList.
   */
  private List<CcsFundAccount>       selectedFundList = new ArrayList<>();

  @FXML
  protected TreeTableView<CcsAccountDistribution> basketAcctTreeTable;

  @FXML
  private TreeTableColumn<CcsAccountDistribution, Boolean>      checkBoxCol;

  @FXML
  private TreeTableColumn<CcsAccountDistribution, CcsFundAccount>     accountCol;

  @FXML
  private TreeTableColumn<CcsAccountDistribution, SecAccount>     secAcctCol;
 
  
  @Inject
  private MxAlert                    alert;
  
  /**
   * Row pseudo-classes for styling: mselected marks a highlighted row, and treeLeaf and
   * treeNotLeaf tell securities rows from fund rows.
   */
  private static final PseudoClass mxSelected = PseudoClass.getPseudoClass("mselected");
  private static final PseudoClass LEAF        = PseudoClass.getPseudoClass("treeLeaf");
  private static final PseudoClass NOT_LEAF    = PseudoClass.getPseudoClass("treeNotLeaf");

  private TreeItem<CcsAccountDistribution> root ;
  
  
  
  @FXML
  public void initialize() {
        // Takes the tree the model built; createTree shows it with the root hidden, so fund
        // accounts appear as the top rows.
        root = accSetModel.getRoot() ;
        
        createTree();
  }

  private void createTree(){
      basketAcctTreeTable.setRoot(root);
      basketAcctTreeTable.setShowRoot(false);
      basketAcctTreeTable.setPlaceholder(new Label());;// 清除没有数据的占位标签
      
      checkBoxCol.setCellFactory(checkBoxFactory);
      accountCol.setCellValueFactory((TreeTableColumn.CellDataFeatures<CcsAccountDistribution, CcsFundAccount> data) ->
          data.getValue().getValue().accProperty());
      // A click on a fund account cell toggles that row's expansion.
      accountCol.setCellFactory(column ->  new AccountCollapseCell<>());
      secAcctCol.setCellValueFactory((TreeTableColumn.CellDataFeatures<CcsAccountDistribution, SecAccount> data) ->
          data.getValue().getValue().secAccProperty());

      TreeItem<String> root = new TreeItem<>();
      root.setExpanded( true );
  }
  

  /**
   * Shared listener that is removed and then re-added on each cell update, so a parent item never
   * carries two copies. The refresh redraws leaf rows, whose highlight depends on whether the
   * parent is expanded.
   */
  private ChangeListener<Boolean> expandLst = ( ob, old, newV ) -> basketAcctTreeTable.refresh();

  /**
   * Cell factory for the selection column. Each update first undoes the previous binding, then
   * binds a new checkbox both ways to the row item's selected property.
   */
  private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column ->
      new TreeTableCell<CcsAccountDistribution, Boolean>() {
        private CheckBox boundCheckBox;
        private CcsAccountDistribution boundItem;

        @Override
        public void updateItem( Boolean item, boolean empty ) {
          super.updateItem( item, empty );
          if (boundCheckBox != null) {
            // Without unbinding, a reused cell would go on toggling the item it showed before.
            boundCheckBox.selectedProperty().unbindBidirectional( boundItem.selectedProperty() );
            boundCheckBox = null;
            boundItem = null;
          }
          disableProperty().unbind();
          setDisable( false );

          // Empty rows lose all three pseudo-classes so they show no leaf, parent or selected
          // styling.
          if (empty) {
            setText( null );
            setGraphic( null );
            setText( null );
            this.getTreeTableRow().pseudoClassStateChanged( NOT_LEAF, false );
            this.getTreeTableRow().pseudoClassStateChanged( LEAF, false );
            this.getTreeTableRow().pseudoClassStateChanged( mxSelected, false );
          } else {
            setText( null );
            if (this.getTreeTableRow().getItem() == null) {
              return;
            }
            CheckBox checkBox = new CheckBox();
            checkBox.selectedProperty().bindBidirectional( this.getTreeTableRow().getItem().selectedProperty() );
            boundCheckBox = checkBox;
            boundItem = this.getTreeTableRow().getItem();
            final TreeItem<CcsAccountDistribution> treeItem = this.getTreeTableRow().getTreeItem();
            if (treeItem == null) {
              return;
            }
            if (treeItem.isLeaf()) {
              // A selected leaf cell is disabled, so the user cannot untick it directly. It is
              // cleared by choosing another account on the same exchange or by clicking the
              // parent.
              this.disableProperty().bind( this.getTreeTableRow().getItem().selectedProperty() );
              
              checkBox.selectedProperty().addListener( (ChangeListener<Boolean>) ( ob, old, newV ) -> {
                // Choosing a leaf selects its parent and clears each sibling on the same exchange.
                // For example, picking the second XSHG account under a fund unticks the first XSHG
                // one, while a selected XSHE account stays.
                if (newV.booleanValue() && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                  treeItem.getParent().getValue().setSelected( newV );
                  this.getTreeTableRow().pseudoClassStateChanged( mxSelected, newV && treeItem.getParent().isExpanded() );
                  treeItem.getParent().getChildren().forEach( each -> {
                    if (!each.equals( treeItem ) && each.getValue()!=null && 
                        each.getValue().getSecAcc().getExchange().getRaw().equals(treeItem.getValue().getSecAcc().getExchange().getRaw())) {
                     each.getValue().setSelected( false);
                    }
                  } );
                } else {
                  this.getTreeTableRow().pseudoClassStateChanged( mxSelected, false );
                }
              } );
              // Highlighted only when the leaf is selected and its parent is expanded; expandLst
              // refreshes the table when the expansion changes.
              this.getTreeTableRow().pseudoClassStateChanged( mxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded() );
              this.getTreeTableRow().pseudoClassStateChanged( LEAF, true );
              this.getTreeTableRow().pseudoClassStateChanged( NOT_LEAF, false );
            } else {
              // Selecting a parent highlights its row and refreshes the table so the leaf
              // highlights are worked out again.
              checkBox.selectedProperty().addListener( (ChangeListener<Boolean>) ( ob, old, newV ) -> {
                this.getTreeTableRow().pseudoClassStateChanged( mxSelected, newV.booleanValue() );
                if(newV.booleanValue()) {
                 basketAcctTreeTable.refresh();
                }
              } );
              treeItem.expandedProperty().removeListener( expandLst );
              treeItem.expandedProperty().addListener( expandLst );
               // Handles clicks, not property changes. It first clears every child, then, if the
               // parent is selected, ticks the first XSHG and first XSHE child in list order.
               // Unticking the parent leaves all children clear.
               checkBox.setOnMouseClicked( (MouseEvent event) -> {
                 boolean xshg  = true;
                 boolean xshe  = true;
                 treeItem.getChildren();
                 for (TreeItem<CcsAccountDistribution> cadItem: treeItem.getChildren()) {
                     cadItem.getValue().setSelected( false );
                     if(treeItem.getValue().isSelected()) {
                         if(xshg && "XSHG".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
                             cadItem.getValue().setSelected( true );
                             xshg = false;
                         }
                         if(xshe && "XSHE".equals(cadItem.getValue().getSecAcc().getExchange().getRaw())) {
                             cadItem.getValue().setSelected( true );
                             xshe = false;
                         }
                     }
                 }
               });
              // A parent row is highlighted exactly when its own item is selected, whether or not
              // it is expanded.
              this.getTreeTableRow().pseudoClassStateChanged( mxSelected, treeItem.getValue().isSelected() );
              this.getTreeTableRow().pseudoClassStateChanged( NOT_LEAF, true );
              this.getTreeTableRow().pseudoClassStateChanged( LEAF, false );
            }
            setGraphic( checkBox );
          }
        }
  };

  public BasketAccSetModel getAccSetModel() {
      return accSetModel;
  }

  public List<CcsFundAccount> getFundList() {
    return fundList;
  }

  public void setFundList( List<CcsFundAccount> fundList ) {
    this.fundList = fundList;
  }

  /**
   * Checks each selected fund account and stops at the first failure; unselected fund accounts are
   * skipped. For each exchange a fund has accounts on, at least one of them must be selected. For
   * example, a fund with two XSHG accounts and neither selected fails with the Shanghai message,
   * and a fund with only XSHE accounts is checked only for Shenzhen.
   */
  @Override
  protected boolean isOK( ButtonType bt ) {
    for(TreeItem<CcsAccountDistribution> accItem: accSetModel.getRoot().getChildren()) {
       if(accItem.getValue().isSelected()) {
           boolean hasXshg           = false;
           boolean hasXshe           = false;
           int     xshgSelected      = 0;
           int     xsheSelected      = 0;
           // Accounts on exchanges other than XSHG and XSHE are counted on neither side, so they
           // never cause a failure.
           for(TreeItem<CcsAccountDistribution> secItem:accItem.getChildren()) {
               if("XSHG".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
                   hasXshg = true;
                   if(secItem.getValue().isSelected()) {
                       xshgSelected ++; 
                   }
               } else if("XSHE".equals(secItem.getValue().getSecAcc().getExchange().getRaw())) {
                   hasXshe  = true;
                   if(secItem.getValue().isSelected()) {
                       xsheSelected ++; 
                   }   
               }
           }
           // Shanghai is tested before Shenzhen, so a failing fund account produces only one
           // message.
           if(hasXshg && xshgSelected<1) {
               alert.alert(Alert.AlertType.ERROR, "请为资金账号"+accItem.getValue().getAcc().getInvestId()+"至少选择一个沪市证券账号！");
               return false;
           } else if(hasXshe && xsheSelected<1) {
               alert.alert(Alert.AlertType.ERROR, "请为资金账号"+accItem.getValue().getAcc().getInvestId()+"至少选择一个深市证券账号！");
               return false;
           }
       }
    }
    return true;
  }
  
  
  /**
   * Passes both lists to the model and has it build the tree. A model failure is only logged, so
   * no exception leaves this method.
   */
  public void create() {

      try {
          accSetModel.setFundList(this.getFundList());
          accSetModel.setSelectedFundList(this.getSelectedFundList());
          accSetModel.createTree();
      } catch (MException e) {
          logger.error( "初始化篮子账号选择窗口失败",e );
      }
      
  }

  /**
   * 
   * 撑开折叠单元格
   *
   * @param <S>
   */
  private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {

      AccountCollapseCell() {}

      /**
       * Shows the fund account's text and makes a click toggle that row's expansion. The handler
       * looks the item up by the cell's current index, so a reused cell acts on the row it now
       * shows.
       */
      @Override
      public void updateItem(CcsFundAccount item, boolean empty) {
          super.updateItem(item, empty);
          if (!empty) {
              setOnMouseClicked(event -> {
                  final TreeItem<S> treeItem = getTreeTableView().getTreeItem(getIndex());
                  if (treeItem != null) {
                      if(treeItem.isExpanded()) {
                          treeItem.setExpanded(false);
                      } else {
                          treeItem.setExpanded( true );
                      }
                      
                  }
              });
              setText(item == null ? null : String.valueOf(item));
          } else {
              setText(null);
          }
      }
  }

public List<CcsFundAccount> getSelectedFundList() {
    return selectedFundList;
}

public void setSelectedFundList(List<CcsFundAccount> selectedFundList) {
    this.selectedFundList = selectedFundList;
}
  
}
