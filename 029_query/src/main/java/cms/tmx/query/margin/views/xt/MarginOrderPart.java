/*
 * Shows margin orders in a paged table, filtered by one of three modes chosen in cmbFilter: fund
 * account, security account or market. Each mode has a check combo whose first item is a catch-all
 * entry; listeners keep that entry in step with the other items. They also copy the checked values
 * into accIds and secIds, and notify listenerSearch. The filter then runs through premise and
 * predicate, which also match the search text. Price-like columns are formatted with the decimal
 * scale from reference data, and the table can be refreshed from the model, copied or exported to
 * Excel.
 */
package cms.tmx.query.margin.views.xt;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.query.marginxt.XtSingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.margin.models.xt.MarginOrderModel;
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
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class MarginOrderPart extends MxPagePart<XtSingleOrder, ObSingleOrderMargin> {
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> price;
	@FXML
	private TableColumn<ObSingleOrderMargin, String> errInfo;
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> orderQty;
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> cumQty;
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> avgPx;
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> orderAmount;
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> frozenMargin;
	@FXML
	private TableColumn<ObSingleOrderMargin, Number> donePercent;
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
	 * Raw value of the selected filter node, "1", "2" or "3"; the empty string means no mode is
	 * selected, and premise then lets every order through.
	 */
	protected String filterType = "";
	// guard flags that keep the check listeners from reacting to their own updates
	protected boolean accFalg = false;
	protected boolean secAccFalg = false;
	protected boolean marketFalg = false;
	/**
	 * Checked security-account strings, including the catch-all entry when it is checked; premise
	 * reads this in mode "2".
	 */
	protected Set<String> secIds = new HashSet<>();
	/**
	 * Investor ids cut from the checked account entries, the part before "__"; premise reads this
	 * in mode "1".
	 */
	protected Set<String> accIds = new HashSet<>();
	@Inject
	private IFundAccountService fundService;
	@Inject
	private MarginOrderModel model;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private MxAlert alert;
	private static final Logger logger = LogManager.getLogger(MarginOrderPart.class);

    @FXML
    @Override
    protected void initialize() {
        super.initialize();
        // Runs after super.initialize(), so the combo boxes are filled only once the base part has
        // been set up.
        initCheckComboBox();
    }
    protected void initCheckComboBox()
    {
    	initFilterAcc();
    	initFilterSecAcc();
    	initFilterMarket();
    	// The node's children become the filter choices, and their raw values are the cases
    	// handled below and in premise.
    	MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
    	this.cmbFilter.getItems().addAll(filterTypeNode.getNodes());
    	// Shows only the combo box and label for the chosen mode and hides the other two, so each
    	// mode has one visible control.
    	this.cmbFilter.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> {    		
    		if(newV == null){filterType = "";return;}
    		filterType = newV.getRaw();
    		switch(newV.getRaw())
    		{
    		case "1":
    		{
    			ccmbAccnt.setVisible(true);
    			lbAccnt.setVisible(true);

    			ccmbSecAcc.setVisible(false);
    			lbSecAcc.setVisible(false);
    			
    			ccmbMarket.setVisible(false);
    			lbMarket.setVisible(false);
    			break;
    		}
    		case "2":
    		{
    			ccmbAccnt.setVisible(false);
    			lbAccnt.setVisible(false);

    			ccmbSecAcc.setVisible(true);
    			lbSecAcc.setVisible(true);
    			
    			ccmbMarket.setVisible(false);
    			lbMarket.setVisible(false);
    			break;
    		}
    		case "3":
    		{
    			ccmbAccnt.setVisible(false);
    			lbAccnt.setVisible(false);

    			ccmbSecAcc.setVisible(false);
    			lbSecAcc.setVisible(false);
    			
    			ccmbMarket.setVisible(true);
    			lbMarket.setVisible(true);
    			break;
    		}
    		}
    		listenerSearch.invalidated(null);
    	});
    	// Selecting the first choice sets filterType and the visible controls through the listener
    	// above, if the value actually changes.
    	this.cmbFilter.getSelectionModel().select(0);
		listenerSearch.invalidated(null);
    	// The guard flags start false, so the checkAll calls made while the combos are built don't
    	// run the item listeners; they are enabled only here, once setup is done.
    	accFalg = true;
    	marketFalg = true;
    	secAccFalg = true;
    }
    protected void initFilterAcc()
    {
        // Index 0 is the catch-all entry, and each account becomes "investId__accountName"; the
        // listeners below depend on that order and format.
        List<String> listAccnt = new LinkedList<>();
        listAccnt.add("全部");
        fundService.getMarginFundAccountList().forEach(fund -> {
                listAccnt.add(fund.getInvestId() + "__" +fund.getAccountName());
        });
        this.ccmbAccnt.getItems().addAll(listAccnt);
    	this.ccmbAccnt.getCheckModel().checkAll();
        // Loop starts at 1 so that only real accounts get this listener; the catch-all entry gets
        // its own listener further down.
        for (int i = 1; i < listAccnt.size(); i++) {
            this.ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                // The flag is cleared before touching item 0, so the item-0 listener sees it false
                // and does not run checkAll or clearChecks in response; it is set again at the
                // end.
                if (accFalg) {
                    accFalg = false;
                    // Unchecking any account while the catch-all is checked unchecks the
                    // catch-all, without clearing the remaining checks.
                    if (now == false && this.ccmbAccnt.getItemBooleanProperty(0).get()) {
                        this.ccmbAccnt.getItemBooleanProperty(0).set(false);
                    }
                    // If only one item is left unchecked after this check, it must be the
                    // catch-all. Example: catch-all plus 3 accounts gives 4 items; once the third
                    // account is checked, 4 - 3 = 1, so the catch-all is checked as well.
                    if (now == true && (this.ccmbAccnt.getItems().size() - this.ccmbAccnt.getCheckModel().getCheckedItems().size()) == 1) {
                        this.ccmbAccnt.getItemBooleanProperty(0).set(true);
                    }
                    listenerSearch.invalidated(null);
                    accFalg = true;
                }
            });
        }
        this.ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            // A null value has no meaning here, so it is ignored.
            if (now == null) {
                return;
            }
            if (accFalg) {
                accFalg = false;
                if (now == true) {
                    ccmbAccnt.getCheckModel().checkAll();
                } else {
                    ccmbAccnt.getCheckModel().clearChecks();
                }
                listenerSearch.invalidated(null);
                accFalg = true;
            }
        });
        // Not guarded by accFalg, so it runs on every change, including the bulk checks above.
        this.ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            List<String> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains("全部")) {
                // Strips the brackets from the list's toString. For example, "[A1__x, B2__y]"
                // becomes "A1__x, B2__y", and an empty list gives "".
                accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            lbAccnt.setText(accStr);
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
            this.accIds.clear();
            for(String accInfo:this.ccmbAccnt.getCheckModel().getCheckedItems())
            {
            	// For the catch-all entry, split("__")[0] returns the whole string, so accIds then
            	// contains it and premise lets all accounts through.
            	accIds.add(accInfo.split("__")[0]);
            }
        });
        // Checks all items again now that the checked-items listener exists, so the label and
        // accIds are filled at start.
        ccmbAccnt.getCheckModel().checkAll();    	
    }
    protected void initFilterSecAcc()
    {
    	List<String> listSecAccnt = new LinkedList<>();
    	listSecAccnt.add("全部");
    	// Security accounts come straight from the model, with no name part, so the checked
    	// strings are used as they are.
    	listSecAccnt.addAll(model.getInvestorSecIds());
        ccmbSecAcc.getItems().addAll(listSecAccnt);
        ccmbSecAcc.getCheckModel().checkAll();
        this.lbSecAcc.setText("全部");
        this.lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));

        // Filled by hand here because the checked-items listener below is added after checkAll and
        // has not seen the initial checks.
        secIds.clear();
        for(String secAccount: listSecAccnt)
        {
        	secIds.add(secAccount);
        }
        // Same scheme as for accounts: index 0 is the catch-all, and the guard flag secAccFalg
        // stops the item-0 listener from reacting to changes made here.
        for(int i = 1;i<listSecAccnt.size();i++)
        {
        	ccmbSecAcc.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
        		if(secAccFalg){
        			secAccFalg = false;
        			if (now == false && ccmbSecAcc.getItemBooleanProperty(0).get()) {
        				ccmbSecAcc.getItemBooleanProperty(0).set(false);
        			}
        			if (now == true && (ccmbSecAcc.getItems().size() - ccmbSecAcc.getCheckModel().getCheckedItems().size()) == 1) {
        				ccmbSecAcc.getItemBooleanProperty(0).set(true);
        			}	
        			listenerSearch.invalidated(null);
        			secAccFalg = true;
        		}
        	});    		     
        }
        // Checking or unchecking the catch-all checks or clears every item; the flag stops the
        // per-item listeners from changing item 0 back while this happens.
        ccmbSecAcc.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
        	if (now == null) {
        		return;
        	}
        	if(secAccFalg){
        		secAccFalg = false;
        		if (now == true) {
        			ccmbSecAcc.getCheckModel().checkAll();
        		} else {
        			ccmbSecAcc.getCheckModel().clearChecks();
        		}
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
        	this.lbSecAcc.setText(accStr);
        	this.lbSecAcc.setTooltip(new Tooltip(this.lbSecAcc.getText()));
        	secIds.clear();
        	// Stores the checked strings directly, so secIds contains the catch-all entry whenever
        	// it is checked.
        	this.secIds.addAll(ccmbSecAcc.getCheckModel().getCheckedItems());
        });
    }
    protected void initFilterMarket()
    {
    	// The first child node is taken to be the catch-all market entry, both for the listeners
    	// and for nodeAll.
    	MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
    	this.ccmbMarket.getItems().addAll(marketNode.getNodes());
    	this.ccmbMarket.getCheckModel().checkAll();
    	MxNode nodeAll = marketNode.getNodes().get(0);
    	 // Keeps the catch-all in step with the market items using the same rules and marketFalg
    	 // guard as for accounts.
    	 for (int i = 1; i < marketNode.getNodes().size(); i++) {
             this.ccmbMarket.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                 if (marketFalg) {
                	 marketFalg = false;
                     if (now == false && this.ccmbMarket.getItemBooleanProperty(0).get()) {
                         this.ccmbMarket.getItemBooleanProperty(0).set(false);
                     }
                     if (now == true && (this.ccmbMarket.getItems().size() - this.ccmbMarket.getCheckModel().getCheckedItems().size()) == 1) {
                         this.ccmbMarket.getItemBooleanProperty(0).set(true);
                     }
                     listenerSearch.invalidated(null);
                     marketFalg = true;
                 }
             });
         }
    	 this.ccmbMarket.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
             if (now == null) {
                 return;
             }
             if (marketFalg) {
            	 marketFalg = false;
                 if (now == true) {
                     ccmbMarket.getCheckModel().checkAll();
                 } else {
                     ccmbMarket.getCheckModel().clearChecks();
                 }
                 listenerSearch.invalidated(null);
                 marketFalg = true;
             }
         });
    	// Market choices are not copied into a set; premise reads the checked items live, and this
    	// listener only updates the label.
    	this.ccmbMarket.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();
            String accStr = "全部";
            // Compares with the first node, not a string, because the market items are MxNode
            // objects.
            if (!listItem.contains(nodeAll)) {
                accStr = listItem.toString().substring(1, listItem.toString().length() - 1);
            }
            lbMarket.setText(accStr);
            lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
        });
    	// Checks all again after the label listener is in place so the label text is set at start.
    	this.ccmbMarket.getCheckModel().checkAll();
    }
	@FXML
	public void refresh() 
	{
		try 
		{
			// Any failure is logged and shown as an error alert on the FX thread; it is not
			// rethrown, so the table keeps its previous rows.
			model.query();
		} 
		catch (Exception e) 
		{
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}
    @FXML
    protected void copy() {
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }
    @FXML
    public void exportExcel() {
        final List<XtSingleOrder> listExec = new ArrayList<XtSingleOrder>();
        // Copies the rows while holding the list's lock so the export works on a fixed snapshot
        // even if the list changes during the write.
        synchronized (mxList.getList()) {
            listExec.addAll(mxList.getList());
        }
        // Excel writing runs on exe; its errors are logged and shown on the FX thread through
        // Platform.runLater.
        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listExec, "融资融券委托查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
    }

	protected void createTableView() 
	{
        TableUtils.initValueFactory(tableView);
        // The tooltip gives the row's error info only when the row holds an order; empty rows get
        // no tooltip.
        errInfo.setCellFactory(data -> {
            return new TooltipTableCell<ObSingleOrderMargin, String>() {
                @Override
                public String tooltip() {
                    if (this.getTableRow().getItem() != null) {
                        return this.getValue().getErrInfo();
                    }
                    return null;
                }
            };
        });
        orderQty.setCellFactory(data -> new NumberTableCell());
        cumQty.setCellFactory(data -> new NumberTableCell());

        // Price, order amount and frozen margin use the instrument's reference scale, while avgPx
        // uses one digit more.
        price.setCellFactory(data -> new PriceCell());

        avgPx.setCellFactory(data -> new AvgPriceCell());
        orderAmount.setCellFactory(data -> new PriceCell());
        frozenMargin.setCellFactory(data -> new PriceCell());

        donePercent.setCellFactory(data -> new DoubleTableCell<ObSingleOrderMargin>());

        tableView.setItems(mxList.getPageList());
        tableView.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableView);

	}
	/**
	 * Returns true when no mode is set or filterType has an unknown value; otherwise checks the
	 * order against the checked values of the current mode.
	 */
	protected boolean premise(XtSingleOrder or)
	{
		if(("").equals(filterType)){return true;}
		switch(filterType)
		{
		case "1":
		{
			// Matches the order's investor id against the ids taken from the checked account
			// entries.
			if(accIds.contains("全部") || accIds.contains(or.getInvestorId())){return true;}
			return false;
		}
		case "2":
		{
			if(secIds.contains("全部") || secIds.contains(or.getInvestorSecId())){return true;}
			return false;
		}
		case "3":
		{
			// In mode "3", a checked XALL node lets every market through; otherwise the order's
			// market must equal the raw value of a checked market node.
			List<MxNode> listMarket = ccmbMarket.getCheckModel().getCheckedItems();
			for(MxNode mxNode:listMarket)
			{
				if(("XALL").equals(mxNode.getRaw())){return true;}
			}
			for(MxNode mktNode : listMarket)
			{
				if(mktNode.getRaw().equals(or.getInstrument().getMarket())){return true;}
			}
			return false;

		}
		}
		return true;
	}

	@Override
	protected boolean predicate(XtSingleOrder or) {
		final String text = searchText.getText().trim();
		if(!premise(or)){return false;}
		if(!or.getSecurityId().contains(text)
				&& !or.getSecurityName().contains(text)
				&& !or.getExtOrderId().contains(text)
				&& !or.getInvestorId().contains(text))
		{
			return false;
		}
		
		return true;
	}

	protected List<XtSingleOrder> getList() {
		return model.getList();
	}

	@Override
	protected MxModel getModel() {
		return model;
	}
    public void defaultSort() {
        // Sorts by order time, newest first, because o2 is compared with o1.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
    }
    /**
     * Formats a value with the scale of the row's instrument, taken from refMng; the default is 3
     * when the row lacks an instrument or security type or has no reference item.
     */
    private class PriceCell extends DoubleTableCell<ObSingleOrderMargin> {
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                // Leaves the text set by the parent class when the row has no order to look up.
                if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
                    return;
                }

                ObSingleOrderMargin order = ObSingleOrderMargin.class.cast(this.getTableRow().getItem());
                // Default scale of 3, used unless reference data gives one; for example, a
                // reference scale of 2 gives a price of 10.5 two decimals.
                int scale = 3;
                if (order.getSecurityId() != null && order.getInstrument() != null && order.getInstrument().getSecurityType() != null) {
                    RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
                    if (refItem != null) {
                        scale = refItem.getScale();
                    }
                }

                this.setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
    /**
     * Same lookup as PriceCell, but one decimal digit longer for average prices; a reference scale
     * of 2 gives 3 decimals here.
     */
    private class AvgPriceCell extends DoubleTableCell<ObSingleOrderMargin> {
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
                    return;
                }

                ObSingleOrderMargin order = ObSingleOrderMargin.class.cast(this.getTableRow().getItem());
                int scale = 3;
                if (order.getSecurityId() != null && order.getInstrument() != null && order.getInstrument().getSecurityType() != null) {
                    RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
                    if (refItem != null) {
                        // One digit beyond the instrument scale; without reference data the
                        // default of 3 is kept and not raised.
                        scale = refItem.getScale() + 1;
                    }
                }

                this.setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
}
