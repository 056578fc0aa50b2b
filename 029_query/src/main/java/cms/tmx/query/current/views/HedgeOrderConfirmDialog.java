/*
 * Shows a table of FutureCancelEntrust orders for confirmation, with editable quantity and price,
 * and labels for the total quantity and amount. The caller sets the list and the dialog type
 * before the FXML is loaded, because initialize reads both. initialize builds the columns, sums
 * the totals and shows them, then listens to each item's quantity and price. An edit rescales that
 * item's amount and refreshes the totals. The dialog type string decides the suffix on the
 * direction text and how the tip label and tip column are styled.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

public class HedgeOrderConfirmDialog extends DialogObj {
	
	@FXML
	private TableView<FutureCancelEntrust> tableItems;
	
	@FXML
	private TableColumn<FutureCancelEntrust, String> index;
	
	@FXML
	private TableColumn<FutureCancelEntrust, String> colCode;
	
	@FXML
	private TableColumn<FutureCancelEntrust, String> colName;
	
	@FXML
	private TableColumn<FutureCancelEntrust, String> colMkt;
	
	@FXML
	private TableColumn<FutureCancelEntrust, MxNode> colDirection;
	
	@FXML
	protected TableColumn<FutureCancelEntrust, Number> colCount;
	
	@FXML
	protected TableColumn<FutureCancelEntrust, Number> colPrice;
	
	@FXML
	protected TableColumn<FutureCancelEntrust, Number> colAmt;
	
	@FXML
	private TableColumn<FutureCancelEntrust, String> colAcc;
	
	@FXML
	private TableColumn<FutureCancelEntrust, String> colSecAcc;
	
	@FXML
	private TableColumn<FutureCancelEntrust, String> colPorfolio;
	
	@FXML
    private TableColumn<FutureCancelEntrust,String> colTip;

	@FXML
	private TableColumn<FutureCancelEntrust, String> colOrdTypeStr;
	
	@FXML
	private Label lbTotalCount;

	@FXML
	private Label lbTotalAmt;
	
	@FXML
	private Label lbTotal;
	
	@FXML
	private Label totalTip;	
	
	@FXML
	private Tooltip tpTip;
	
    /**
     * The table is built on this list, so cell edits write straight into the entrust objects the
     * caller passed in.
     */
    private ObservableList<FutureCancelEntrust> list ;
	
	private long totalCount ;
	
	private double totalAmt ;	
	
	/**
	 * Set to the notice text when any item has a non-null tip, and empty otherwise.
	 */
	private String strTip = "";
	
	/**
	 * Compared against "下单", "撤单" and "撤单重下" in several switches, so it must be set before
	 * initialize or any cell is built.
	 */
	private String dialogType ;
	
	@Inject
	private IRefDataMng refMng;
	
    public void setList(List<FutureCancelEntrust> list) {		
		this.list = FXCollections.observableList(list);
	}
	
	/**
	 * Only stores the layout file name in DialogObj's fxml field.
	 */
	HedgeOrderConfirmDialog(){		
		super();
		fxml = "FutureReplaceConfirmDialog.fxml";		
	}	
	
	/**
	 * Resets and re-sums over the whole list on each call, so repeated calls from the edit
	 * listener never double-count.
	 */
	private void calTotalInfo(){
		totalCount = 0;
		totalAmt = 0;
		strTip = "";
		for(FutureCancelEntrust item:list){
			totalCount += item.getQuantity();			
			totalAmt += item.getAmt();
			if(item.getTip() != null ){	
				strTip = "请注意备注信息提示\n";
			}
		}		
	}
	
	/**
	 * calTotalInfo must run before initValue, because initValue shows the stored totals.
	 */
	@FXML
	public void initialize(){
		
		createTable();
		
		calTotalInfo();
		
		initValue();
		
		for(FutureCancelEntrust item:list){
			// The amount is the margin of price × quantity (HedgeUnfinishedOrderPart.getAmt), so an edit rescales it.
			double rate = item.getPrice() * item.getQuantity() == 0 ? 0 : item.getAmt() / (item.getPrice() * item.getQuantity());
			// Example: price 10, quantity 100 and amount 150 give rate 0.15. Editing the quantity
			// to 50 sets the amount to 0.15 × 10 × 50 = 75. If price × quantity was 0 at load
			// time, the rate is 0 and any later edit sets the amount to 0.
			ChangeListener<Number> lstn = (obs, oldValue, newValue) -> {
				item.setAmt(rate * item.getPrice() * item.getQuantity());
				calTotalInfo();
				showTotals();
			};
			// Both edited fields share one listener, so either edit recomputes the amount from the
			// current price and quantity.
			item.quantityProperty().addListener(lstn);
			item.priceProperty().addListener(lstn);
		}
		
	}
	
	/** Shows the totals that calTotalInfo stored; a zero total hides its label rather than showing 0. */
	private void showTotals() {
		lbTotalCount.setText(Long.toString(totalCount));
		lbTotalAmt.setText(StringUtils.toPriceStr(totalAmt, 2));
		lbTotal.setVisible(totalCount != 0);
		lbTotalCount.setVisible(totalCount != 0);
		lbTotalAmt.setVisible(totalAmt != 0);
	}
	
	/**
	 * The tip labels are written only here, so later edits refresh the totals but not the tip
	 * text.
	 */
	protected void initValue() {
		
		showTotals();
		totalTip.setText(strTip);
		
		// cancel dialogs keep the tip unstyled; all others highlight it
		switch (dialogType) {
		case "撤单重下":
		case "撤单":
			break;
		default:
			totalTip.getStyleClass().add("priceTag");
			CssUtils.makeRise(totalTip);
			break;
		}
		
		tpTip.setText(strTip);	
		
	}

	
	/**
	 * Only the count and price columns get editing cells. The rest are read-only views of the
	 * entrust properties.
	 */
	protected void createTable() {	
		
		MxNode node = MxNodeFactory.create("market_code", "");		
		
		// The row number is the item's first position (by indexOf) plus one, found by a linear
		// search each time a cell is built.
		index.setCellValueFactory(features->{
			return new ReadOnlyStringWrapper(String.valueOf(features.getTableView().getItems().indexOf(features.getValue())+1));
		});
		
		colCode.setCellValueFactory(features->{
			return features.getValue().secProperty();
		});
		
		colName.setCellValueFactory(features->{
			return features.getValue().secNameProperty();
		});

		colMkt.setCellValueFactory(features->{
			// The market is mapped through the single node created above. The cell gets a fresh
			// property, so it does not follow later changes to the item's market.
			return new SimpleStringProperty(node.getNode(features.getValue().getMarket()).getValue());
		});
		
		colDirection.setCellValueFactory(features->{
			return features.getValue().sideProperty();
		});
		colDirection.setCellFactory(cell -> new SideCell());
		
		colAcc.setCellValueFactory(features->{
			return features.getValue().accProperty();
		});		
		
		colSecAcc.setCellValueFactory(features->{
			return features.getValue().secAccProperty();
		});		
		
		colPorfolio.setCellValueFactory(features->{
			return features.getValue().portfolioNameProperty();
		});		
		
		colTip.setCellFactory(cell->{
			return new TipCell();
		});
		colTip.setCellValueFactory(features->{
			return features.getValue().tipProperty();
		});
		
		colCount.setCellValueFactory(features->{
			return features.getValue().quantityProperty();
		});
		// EditCount writes the typed value back to the item. That fires the quantity listener from
		// initialize, which updates the amount and totals.
		colCount.setCellFactory(cell -> new EditCount());
		colCount.setEditable(true);
		
		colPrice.setCellFactory(cell->{
			return new EditPrice();
		});	
		colPrice.setCellValueFactory(features->{
			return features.getValue().priceProperty();
		});
		colAmt.setCellFactory(cell->new DoubleTableCell());
		colAmt.setCellValueFactory(features->{
			return features.getValue().amtProperty();
		});
		
		colOrdTypeStr.setCellValueFactory(features->{
			return features.getValue().orderTypeStrProperty();
		});
		
		tableItems.setPlaceholder(new Label());				
		tableItems.setItems(list);
		
		// The table must be editable as well as the count column, or the edit cells never enter
		// editing.
		tableItems.setEditable(true);
				
	}
	
	public void setDialogType(String dialogType) {
		this.dialogType = dialogType;
	}
	
	/**
	 * Differs from EditPrice in the constructor argument passed to EditTableCell and in capping
	 * the value.
	 */
	class EditCount extends EditTableCell<FutureCancelEntrust> {
		
		EditCount(){
			super(0);
		}
	
		@Override
		public void updateItem(Number item, boolean empty) {
			
			super.updateItem(item, empty);
			
			// Cells can be updated before they are attached to a row, so the row and its item are
			// checked first.
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				
				FutureCancelEntrust strategy = getTableRow().getItem();					
				// the edited quantity is capped at the original quantity
				if(item.longValue() > strategy.quantityCopy){
					// Example: quantityCopy 100 and a typed 150 store and display 100, while a
					// typed 80 stores 80.
					strategy.setQuantity(strategy.quantityCopy);
					setText(String.valueOf(strategy.quantityCopy));					
				}else{
					strategy.setQuantity(item.longValue());
					setText(String.valueOf(strategy.getQuantity()));						
				}
				
			}
		}		
		
	}
	
	
	class EditPrice extends EditTableCell<FutureCancelEntrust> {
		
		EditPrice(){
			super(3);
		}
	
		@Override
		public void updateItem(Number item, boolean empty) {
			
			super.updateItem(item, empty);
			
			if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
				
				FutureCancelEntrust strategy = getTableRow().getItem();					
				
				// The price has no cap and is stored exactly as typed.
				strategy.setPrice(item.doubleValue());
				setText(String.valueOf(strategy.getPrice()));					
	
			}
		}				
		
	}
	
	
//---------------cell--------------------------------------------------------------------------------------------------------------------------------------	
	private class ItemPriceCell extends TableCell<FutureCancelEntrust, Number> {

		int scale = 3;

		public ItemPriceCell() {
		}

		@Override
		public void updateItem(Number value, boolean empty) {

			if (empty) {
				setText(null);
				return;
			}
			FutureCancelEntrust item = FutureCancelEntrust.class.cast(getTableRow().getItem());
			if (item != null && item.getPrice() != 0) {
				RefItem refItem = refMng.getItem(item.getMarket(), item.getSec());
				if (refItem != null) {
					this.scale = refItem.getScale();
				}
				setText(StringUtils.toStr(value.doubleValue(), this.scale));
			} else {
				setText(null);
			}
		}
	}		
	
	private class SideCell extends TableCell<FutureCancelEntrust, MxNode> {
		
		 private Label label = new Label();
		 
		 private SideCell() {		 
			 label.getStyleClass().add("priceTag");
		 }
		 
		 @Override
		 public void updateItem(MxNode value, boolean empty) {
			  if (empty) {
				  setGraphic(null);
				  return;
			  }			 
			  		  
			 // Parsed from the node's raw value and used only to choose the colour.
			 int side = StringUtils.parseInt(value.getRaw());
			 // The "撤单" and "撤单重下" types append their own text to the direction. "下单" and any
			 // other type show it unchanged.
			 switch (dialogType) {
			case "下单":
				label.setText(value.getValue());
				break;
			case "撤单":
				label.setText(value.getValue()+"撤单");
				break;
			case "撤单重下":
				label.setText(value.getValue()+"撤单重下");
				break;
			default:
				label.setText(value.getValue());
				break;
			}
		
			 // A side that parses to 49 gets the rise style, and every other value gets the fall
			 // style.
			 switch (side) {		
				case 49: 		
					CssUtils.makeRise(label);
					break;					
				default:
					CssUtils.makeFall(label);
					break;		
		     }	
			
			 setGraphic(label);	
						  
		}	
	}
	

	private class TipCell extends TableCell<FutureCancelEntrust, String> {
		
		 private Label label = new Label();
		 
		 private TipCell() {	

			 // For the three known dialog types the label keeps no base style. Other types get the
			 // highlighted style from the start.
			 switch (dialogType) {
				case "下单":
				case "撤单":
				case "撤单重下":
					return;
				default:
					break;
			 }
			 
			 label.getStyleClass().add("priceTag");
			 CssUtils.makeRise(label);		 
			 
		 }
		 
		 @Override
		 public void updateItem(String value, boolean empty) {	
			  // An empty cell also drops its tooltip, so a recycled cell does not keep an old
			  // row's tip.
			  if (empty) {	
				  setGraphic(null);
				  label.setTooltip(null);
				  return;
			  }	
			  
			  
			  label.setText(value);
			  label.setTooltip(new Tooltip(value));
			  setGraphic(label);			
			  
			  FutureCancelEntrust item = getTableRow().getItem();
			  // Modified items get the highlighted style whatever the dialog type is.
			  if(item.isIsModified()) {
				  label.getStyleClass().add("priceTag");
				  CssUtils.makeRise(label);
			  }
			  
		}	
	}
}
