/*
 * Shows a confirmation table of futures orders, with quantity and amount totals and a hint label
 * below it. The caller passes the rows, the dialog type and the isSge flag through the setters,
 * and FXML loading then calls initialize, which wires the columns, sums the rows and fills the
 * labels. The dialog type also picks the text in the side column and the styling of the hint label
 * and the tip cells.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

public class FutureCancelConfirmDialog extends DialogObj{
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
    private TableColumn<FutureCancelEntrust, String> colTip;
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
	 * Rows shown in the table. Both calTotalInfo and createTable read it, so setList must run
	 * before initialize or the loop over it hits a null.
	 */
	private ObservableList<FutureCancelEntrust> list;
	private long totalCount;
	private double totalAmt;
    /**
     * Text for the hint label and its tooltip. It stays empty unless at least one row carries a
     * tip.
     */
    private String strTip ="";
	/**
	 * Compared with fixed strings in initValue, SideCell and TipCell. A switch on a null String
	 * throws, so this must be set before initialize runs.
	 */
	private String dialogType;
	@Inject
	private IRefDataMng refMng;
	private boolean isSge = false;
	
	public void setList(List<FutureCancelEntrust> list) {
        // The observable list is backed by the caller's list rather than by a copy of it.
        this.list = FXCollections.observableList(list);
    }
	
	/**
	 * Recomputes the totals from scratch each time. For example, rows with quantities 10 and 5 and
	 * amounts 100.0 and 50.5 give a count of 15 and an amount of 150.5.
	 */
	private void calTotalInfo(){
	    totalCount = 0;
        totalAmt = 0D;
        strTip ="";
        for (FutureCancelEntrust item : list) {
            totalCount += item.getQuantity();
            totalAmt += item.getAmt();
            // Only one hint line is set however many rows have a tip, so three tipped rows give
            // the same single line.
            if(item.getTip()!=null){strTip ="请注意备注信息提示\n";}
        }
        
	}
	
	@FXML 	
    public void initialize() {
		// createTable only wires the columns. calTotalInfo must run before initValue because
		// initValue reads totalCount, totalAmt and strTip.
		createTable();
		calTotalInfo();
        initValue();
	}
	
	protected void initValue(){
	    lbTotalCount.setText(Long.toString(totalCount));
        lbTotalAmt.setText(StringUtils.toPriceStr(totalAmt, 2));
        // The total caption follows the count. Rows with a nonzero count but a zero amount
        // therefore show the caption and the count but hide the amount.
        lbTotal.setVisible(totalCount!=0);
        lbTotalCount.setVisible(totalCount!=0);
        lbTotalAmt.setVisible(totalAmt!=0);
        if(isSge){
        	// Only the column is dropped: the amount total is still summed, and its label still
        	// follows the zero rule above.
        	tableItems.getColumns().remove(colAmt);
        }
        totalTip.setText(strTip);
        // The two cancel types leave the hint plain, while any other type gives it the priceTag
        // style and rise colouring.
        switch (dialogType) {
		case "撤单重下" : break;
		case "撤单" :break;
		default :
			totalTip.getStyleClass().add("priceTag");
	        CssUtils.makeRise(totalTip);
		}
        tpTip.setText(strTip);

    }
	protected void createTable() {
	    final MxNode node = MxNodeFactory.create("market_code", "");    
	    index.setCellValueFactory(cellData -> 
        new ReadOnlyStringWrapper(String.valueOf(cellData.getTableView().getItems().indexOf(cellData.getValue())+1)));
        colCode.setCellValueFactory(cellData -> cellData.getValue().secProperty());
        colName.setCellValueFactory(cellData -> cellData.getValue().secNameProperty());
        // Looks up the row's market in a single node created for the "market_code" key and shows
        // that entry's value.
        colMkt.setCellValueFactory(cellData -> new SimpleStringProperty(node.getNode(cellData.getValue().getMarket()).getValue()));
        colDirection.setCellValueFactory(cellData -> cellData.getValue().sideProperty());
        colDirection.setCellFactory(cell -> new SideCell());
        colAcc.setCellValueFactory(cellData -> cellData.getValue().accProperty());
        colSecAcc.setCellValueFactory(cellData->cellData.getValue().secAccProperty());
        colPorfolio.setCellValueFactory(cellData->cellData.getValue().portfolioNameProperty());
        colTip.setCellFactory(cell->new TipCell());
        colTip.setCellValueFactory(cellData -> cellData.getValue().tipProperty());
        colCount.setCellValueFactory(cellData -> cellData.getValue().quantityProperty());
        colCount.setCellFactory(cell -> new NumberTableCell());
        colPrice.setCellFactory(cell->new ItemPriceCell());
        colPrice.setCellValueFactory(cellData->cellData.getValue().priceProperty());
        colAmt.setCellFactory(cell -> new DoubleTableCell());
        colAmt.setCellValueFactory(cellData -> cellData.getValue().amtProperty());
        tableItems.setPlaceholder(new Label());
        tableItems.setItems(list);
      }
	
	

	 /** 方向单元格. */
    private class SideCell extends TableCell<FutureCancelEntrust, MxNode> {
        /** 标签. */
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
            int side = StringUtils.parseInt(value.getRaw());
            // For "撤单" and "撤单重下", the side text is followed by that type string. Any other type
            // shows the side text alone.
            switch (dialogType) {
			case "撤单" : label.setText(new StringBuilder(String.valueOf(value.getValue())).append("撤单").toString());break;
			case "撤单重下": label.setText(new StringBuilder(String.valueOf(value.getValue())).append("撤单重下").toString());break;
			default:
				label.setText(value.getValue());
			}
            // Only side code 0x31 gets rise colouring, and every other code gets fall colouring.
            switch (side) {
            case 0x31:
                CssUtils.makeRise(label);
                break;
            default:
                CssUtils.makeFall(label);
                break;
            }
            setGraphic(label);
        }
    }
    /** 价格列单元格. */
    private  class ItemPriceCell extends TableCell<FutureCancelEntrust, Number> {
        /**
         * The scale is kept between updates. A row with no reference item uses the scale this cell
         * last applied, or 3 at first.
         */
        int scale = 3;
        @Override
        public void updateItem(Number value, boolean empty) {
            if (empty) {
                setText(null);
                return;
            }
            FutureCancelEntrust item = FutureCancelEntrust.class.cast(getTableRow().getItem());
            // Rows whose price is zero show a blank cell instead of a formatted zero.
            if (item != null && item.getPrice() != 0) {
                // The display scale comes from the reference data for the row's market and
                // security.
                RefItem refItem = refMng.getItem(item.getMarket(), item.getSec());
                if (refItem != null) {
                    scale = refItem.getScale();
                }
                setText(StringUtils.toStr(value.doubleValue(), scale));
            } else {
                setText(null);
            }

        }
    }
    private class TipCell extends TableCell<FutureCancelEntrust, String> {
        private Label label = new Label();

        private TipCell() {
           // The "撤单", "撤单重下" and "下单" types leave the tip label unstyled. Any other type gives it
           // the priceTag style and rise colouring once, at construction.
           switch (dialogType) {
			case "撤单" :return;
			case "撤单重下" : return;
			case "下单" : return;
			default:
				label.getStyleClass().add("priceTag");
			}
            CssUtils.makeRise(label);
        }

		@Override
		public void updateItem(String value, boolean empty) {
			// Cells are reused, so an empty cell drops both the label and its tooltip.
			if (empty) {
				this.setGraphic(null);
				label.setTooltip(null);
				return;
			}
			label.setText(value);
			label.setTooltip(new Tooltip(value));
			this.setGraphic(label);
			// Reads the row's item to check its modified flag. When that flag is set, the label is
			// highlighted whatever the dialog type.
			FutureCancelEntrust item = FutureCancelEntrust.class.cast(getTableRow().getItem());
			if (item.isIsModified()){
			    label.getStyleClass().add("priceTag");
	            CssUtils.makeRise(label);
			}
		}
	}

	public void setDialogType(String dialogType) {
		this.dialogType = dialogType;
	}
	public void setSge(boolean isSge) {
		this.isSge = isSge;
	}	
}
