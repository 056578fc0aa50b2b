/*
 * Shows stock-type positions from the injected model in a JavaFX table, filtered by a search box
 * and by one of three modes (fund account, security account or market) picked in cmbFilter. When
 * the model's changed property fires, lstnModel copies the model list under its lock, rebuilds
 * mxList through predicate pd, sorts it by security id and re-sorts the table. Search edits and
 * check-box changes run lstnSearch, which refilters the same copy through pd. The three boolean
 * flags act as re-entry guards so that the "all" item and the single items of each check combo can
 * drive each other without looping. They stay false until initCheckComboBox ends, so nothing
 * cascades during setup.
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObPosition;
import cms.tmx.instructions.models.fix.FixPositionModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.utils.FundAccountStringConverter;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;
import org.eclipse.e4.ui.di.Focus;

/**
 * Subclasses can override the hooks premise, extend and lstnExtendOperation, and set exportName,
 * to reuse this table with other rules.
 */
public class FixPositionPart extends MxPart {

	/**
	 * Its text is trimmed and matched as a substring against each position's security id and name
	 * in pd, and every change reruns lstnSearch.
	 */
	@FXML
	protected TextField searchText;
	
	/**
	 * Items come from the "pos_filter_type" node. The selected raw value "1", "2" or "3" becomes
	 * filterType and picks which check combo and label are visible.
	 */
	@FXML
	protected ComboBox<MxNode> cmbFilter;
	/** 账户多选下拉列表 */
	@FXML
	protected CheckComboBox<FundAccount> ccmbAccnt;
	
	/**
	 * Shows the checked fund accounts as "investId__name" joined by commas, or 全部 when the all
	 * item is checked.
	 */
	@FXML
	private Label lbAccnt;
	
	/** 市场多选下拉列表 */
	@FXML
	protected CheckComboBox<MxNode> ccmbMarket;
	
	@FXML
	private Label lbMarket;
	
	/**
	 * Index 0 holds the secAccAll marker and the rest hold the model's security accounts. Checked
	 * ids feed secIds for filter type "2".
	 */
	@FXML
	protected CheckComboBox<SecAccount> ccmbSecAcc;
	/**
	 * 过滤类型
	 */
	protected String filterType = "";
	
	@FXML
	private Label lbSecAcc;
	
	/**
	 * Its items are bound to mxList's list in createTable, so changes to mxList show up in the
	 * table directly.
	 */
	@FXML
	protected TableView<ObPosition> tablePosition;
	
	@FXML
	protected TableColumn<ObPosition, String> colSecId;

	@FXML
	protected TableColumn<ObPosition, String> colSecName;

	/**
	 * Both volume columns use NumberTableCell.
	 */
	@FXML
	protected TableColumn<ObPosition, Number> colTotalVol;

	@FXML
	protected TableColumn<ObPosition, String> colUnit;

	@FXML
	protected TableColumn<ObPosition, Number> colCanVol;

	/** 成本价格 */
	@FXML
	protected TableColumn<ObPosition, Number> colCost;

	/** 成本金额 */
	@FXML
	protected TableColumn<ObPosition, Number> colCostAmt;

	/** 当前市值  */
	@FXML
	private TableColumn<ObPosition, Number> colCapital;

	/**
	 * Both buy-cost columns use BuyCostCell, which always shows three decimals.
	 */
	@FXML
	protected TableColumn<ObPosition, Number> colBuyCost;

	@FXML
	protected TableColumn<ObPosition, Number> colBuyCostAmt;

	@FXML
	protected TableColumn<ObPosition, Number> colTotalProfit;

	@FXML
	protected TableColumn<ObPosition, Number> colProfit;

	@FXML
	protected TableColumn<ObPosition, Number> colRealizedPl;
	
	@FXML
	protected TableColumn<ObPosition, Number> colTodayRealizedPl;

	/**
	 * Uses YieldTableCell, which colours the value by its sign.
	 */
	@FXML
	protected TableColumn<ObPosition, Number> colYield;

	@FXML
	protected TableColumn<ObPosition, Number> colPercent;

	@FXML 
	protected TableColumn<ObPosition, MxNode> colMarket;

	@FXML
	protected TableColumn<ObPosition, String> colAcc;

	@FXML
	protected TableColumn<ObPosition, String> colSecAcc;

	/**
	 * Hidden by check() when the user lacks the close right for the enclosing part.
	 */
	@FXML
	protected MenuItem miClose;
	
	@FXML
	protected MenuItem miClear;
	
	/**
	 * Source of the position list, which is read only inside a synchronized block on getList(). It
	 * also supplies the security accounts and the query calls.
	 */
	@Inject
	protected FixPositionModel model;
	
	@Inject
	protected MxAlert alert;
	
	/**
	 * PriceCell uses it to find each security's decimal scale.
	 */
	@Inject
	private IRefDataMng refMng;

	@Inject
	private ExecutorService exe;
	
	/**
	 * Creates the secAccAll marker object.
	 */
	@Inject
	private MObjFactory of;
	
	@Inject
	private CcsCancelFactory ccf;
	
	@Inject
	private DialogFactory df;
	
	/**
	 * check() uses it to decide whether the clear and close menu items stay visible.
	 */
	@Inject
	private IUiRightService rightModel;
	
	/**
	 * Supplies the "CCS" fund accounts listed after the fundAll marker.
	 */
	@Inject
	protected IFundAccountService fundService;
	
	/**
	 * 判断是账户筛选是否加载完毕
	 */
	protected boolean accFalg = false;
	
	/**
	 * 判断是证券账户筛选是否加载完毕
	 */
	protected boolean secAccFalg = false;
	
	/**
	 * 判断是市场筛选是否加载完毕
	 */
	protected boolean marketFalg = false;
	
	/**
	 * 用于存储筛选为唯一证券账户的集合
	 */
	protected Set<String> secIds = new HashSet<String>();
	
	/**
	 * 用于存储筛选为账户的集合
	 */
	protected Set<String> accIds = new HashSet<String>();
	
	/**
	 * 账户全部
	 */
	protected FundAccount fundAll = new FundAccount();

	/**
	 * Filtered, sorted view that backs the table. lstnModel calls update on it, while lstnSearch
	 * calls filter.
	 */
	protected MxList<ObPosition> mxList = new MxList<ObPosition>();
	
	/**
	 * Used as the file name passed to ExcelUtils in exportExcel.
	 */
	protected String exportName = "持仓查询";
	
	
    /**
     * Read once from the model in initPosFilterSecAcc. Later changes to the model's accounts do
     * not reach the combo.
     */
    protected Set<SecAccount> listSecAccnt;

    /**
     * Marker at index 0 of ccmbSecAcc. Checking it checks every account, and its id 全部 is also
     * added to secIds.
     */
    protected SecAccount secAccAll;

    /**
     * A position must pass premise first, then match on id, name or the extend hook. An empty
     * search text matches every id through contains(""), so only premise filters. For example,
     * "600" matches id "600519".
     */
    protected Predicate<ObPosition> pd = p -> {
            String txt = searchText.getText().trim();
            if (!premise(p))
                return false;
            if (p.getSecurityId().contains(txt))
                return true;
            if (p.getSecurityName().contains(txt))
                return true;
            if (extend(p))
                return true;
            return false;
        };

	/**
	 * Does nothing while the part is hidden, and onVisit replays it when the part is shown again.
	 * runLater moves the list and table work onto the FX thread whichever thread fired the change.
	 */
	protected	InvalidationListener lstnModel = ob -> {
		if (!isVisible())
			return;
		Platform.runLater(() -> {
			// Copying under the model list's lock keeps the snapshot consistent while the model
			// may still be writing.
			List<ObPosition> newList = new ArrayList<ObPosition>();
			synchronized (model.getList()) {
				newList.addAll(model.getList());
			}
			mxList.update(newList, pd);
			// Orders rows by security id ascending, and a null row compares as equal to anything.
			Collections.sort(mxList.getList(), (o1, o2) -> {
				if (o1 == null || o2 == null || "".equals(o1)
						|| "".equals(o2))
					return 0;
				return o1.getSecurityId().compareTo(o2.getSecurityId());
			});
			// Reapplies any column sort the user chose, on top of the id order.
			tablePosition.sort();
			// Hook for subclasses, called after every rebuild; it does nothing here.
			lstnExtendOperation(mxList.getList());
		});
	};
	
	
	/**
	 * 监听搜索框变化
	 * 
	 */
	protected InvalidationListener lstnSearch = ob -> {
		// Runs on the calling thread, with no visibility check. The check-box listeners call it
		// directly with a null observable after changing a selection.
		List<ObPosition> newList = new ArrayList<ObPosition>();
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mxList.filter(newList, pd);
		lstnExtendOperation(mxList.getList());
	};
	
	
	@Inject
	protected MEventService es;
	
	@FXML
	public void initialize() {
		// Listeners are registered before anything else, and model.initQuery runs last, so the
		// first data arrives once the filters and flags are ready.
		listener();
		createTable();
		onFocus();
		// Needs the part's grandparent id, so it has to run after injection has set the part
		// element.
		check();
		this.fxmlDone = true;
		// Must come after check() and createTable, because its final step turns on the guard flags
		// that enable the check-box listeners.
		initCheckComboBox();
		model.initQuery();
	}
	
    /**
     * Builds the three filter combos and the mode selector, then arms the guard flags once all
     * initial checkAll calls are done.
     */
    private void initCheckComboBox() {
        initPosFilterAcc();
        initPosFilterSecAcc();
        initPosFilterMarket();
        MxNode filterTypeNode = MxNodeFactory.createNew("pos_filter_type");
        cmbFilter.getItems().addAll(filterTypeNode.getNodes());
        // A null selection clears filterType, and premise then lets every row through. A raw value
        // outside "1" to "3" still sets filterType but leaves visibility unchanged.
        cmbFilter.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> {
                if (newV == null) {
                    this.filterType = "";
                    return;
                }
                this.filterType = newV.getRaw();
                switch (newV.getRaw()) {
                case "1":
                    ccmbAccnt.setVisible(true);
                    lbAccnt.setVisible(true);
                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);
                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    break;
                case "2":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);
                    ccmbSecAcc.setVisible(true);
                    lbSecAcc.setVisible(true);
                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    break;
                case "3":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);
                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);
                    ccmbMarket.setVisible(true);
                    lbMarket.setVisible(true);
                    break;
                }
            });
        // Selecting the first filter type fires the listener above, so the matching combo and
        // label start out visible.
        cmbFilter.getSelectionModel().select(0);
        // While these flags were false the item listeners ignored the setup checks. The
        // checked-items listeners are not guarded, so they had already filled the labels, accIds
        // and secIds.
        this.accFalg = true;
        this.marketFalg = true;
        this.secAccFalg = true;
    }

    /**
     * Treats item 0 of the "ccs_pos_market_code" node as the all item, and the label listener
     * compares against it.
     */
    private void initPosFilterMarket() {
        MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
        ccmbMarket.getItems().addAll(marketNode.getNodes());
        ccmbMarket.getCheckModel().checkAll();
        MxNode nodeAll = marketNode.getNodes().get(0);
        // Unchecking any single market also unchecks all, and checking the last missing one checks
        // all. With all plus three markets, unchecking one leaves 2 of 4 checked. Re-checking it
        // gives 4 minus 3 = 1, so the all item is set again. Clearing the flag first stops the all
        // listener from checking or clearing everything in turn.
        for (int i = 1; i < marketNode.getNodes().size(); ++i) {
            ccmbMarket.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                if (this.marketFalg) {
                    this.marketFalg = false;
                    if (now==false && ccmbMarket.getItemBooleanProperty(0).get()) 
                        ccmbMarket.getItemBooleanProperty(0).set(false);
                    if (now && ccmbMarket.getItems().size() - ccmbMarket.getCheckModel().getCheckedItems().size() == 1) 
                        ccmbMarket.getItemBooleanProperty(0).set(true);
                    lstnSearch.invalidated(null);
                    this.marketFalg = true;
                }
            });
        }
        // Checking all checks every market and unchecking it clears them all; a null new value is
        // ignored.
        ccmbMarket.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                if (now == null) 
                    return;
                if (this.marketFalg) {
                    this.marketFalg = false;
                    if (now.booleanValue()) 
                        ccmbMarket.getCheckModel().checkAll();
                    else 
                        ccmbMarket.getCheckModel().clearChecks();
                    lstnSearch.invalidated(null);
                    this.marketFalg = true;
                }
            });
        // When the all item is not checked, the label shows the list's toString with its
        // surrounding brackets cut off.
        ccmbMarket.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
                List<MxNode> listItem = ccmbMarket.getCheckModel().getCheckedItems();
                String accStr = "全部";
                if (listItem.contains(nodeAll)) 
                    accStr = "全部";
                else 
                    accStr=listItem.toString().substring(1, listItem.toString().length()-1);
                lbMarket.setText(accStr);
                lbMarket.setTooltip(new Tooltip(lbMarket.getText()));
            });
        // Runs again now that every listener is attached. The flag is still false here, so the
        // guarded item listeners skip it.
        ccmbMarket.getCheckModel().checkAll();
    }
    
    /**
     * fundAll is inserted at index 0 as the all item, with its external id and investor id set to
     * 全部.
     */
    private void initPosFilterAcc() {
        this.fundAll.setExtAccntId("全部");
        this.fundAll.setInvestId("全部");
        ccmbAccnt.getItems().add(fundAll);
        ccmbAccnt.getItems().addAll(fundService.getFundAccountList("CCS"));
        ccmbAccnt.setConverter(new FundAccountStringConverter());
        ccmbAccnt.getCheckModel().checkAll();
        // Must run after all accounts are added, because it attaches listeners only to the indexes
        // that exist at that moment.
        ccmbAccntLis();
        // Rebuilds the label and accIds on every change of the checked set, so accIds always
        // mirrors the current selection.
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
                List<FundAccount> listItem = ccmbAccnt.getCheckModel().getCheckedItems();
                String accStr = "全部";
                if (listItem.contains(fundAll)) {
                    accStr = "全部";
                } else {
                    accStr = "";
                    for (FundAccount fundAccount : listItem) {
                        if (fundAccount!=null) {
                        accStr=accStr+fundAccount.getInvestId()+"__"+fundAccount.getAccountName()+",";
                        }
                    }
                    if (!StringUtils.isEmpty(accStr)) {
                        // Drops the trailing comma, turning "A__x,B__y," into "A__x,B__y".
                        accStr=accStr.substring(0, accStr.length()-1);
                    }
                }
                lbAccnt.setText(accStr);
                lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
                this.accIds.clear();
                for (FundAccount fundAcc : ccmbAccnt.getCheckModel().getCheckedItems()) {
                    this.accIds.add(fundAcc.getInvestId());
                }
            });
        ccmbAccnt.getCheckModel().checkAll();
    }
    
    /**
     * Same all/single check logic as the market combo, guarded by accFalg.
     */
    void ccmbAccntLis() {
        for (int i = 1; i < ccmbAccnt.getItems().size(); ++i) {
                ccmbAccnt.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                        if (this.accFalg) {
                            this.accFalg = false;
                            if (now==false && ccmbAccnt.getItemBooleanProperty(0).get()) 
                                ccmbAccnt.getItemBooleanProperty(0).set(false);
                            if (now && ccmbAccnt.getItems().size() - ccmbAccnt.getCheckModel().getCheckedItems().size() == 1) 
                                ccmbAccnt.getItemBooleanProperty(0).set(true);
                            lstnSearch.invalidated(null);
                            this.accFalg = true;
                        }
                    });
            }
        ccmbAccnt.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                if (now == null) 
                    return;
                if (this.accFalg) {
                    this.accFalg = false;
                    if (now.booleanValue()) 
                        ccmbAccnt.getCheckModel().checkAll();
                    else 
                        ccmbAccnt.getCheckModel().clearChecks();
                    lstnSearch.invalidated(null);
                    this.accFalg = true;
                }
            });
    }
	
	/**
	 * Builds secAccAll through the object factory and gives it the 全部 ids before putting it at
	 * index 0.
	 */
	protected void initPosFilterSecAcc() {
		secAccAll = of.create(SecAccount.class);
		secAccAll.getExchange().setRaw("XSHE");
		secAccAll.setExtSecAccntId("全部");
		secAccAll.setInverstorSecId("全部");
		this.listSecAccnt = this.model.getSecAccounts();
		ccmbSecAcc.getItems().add(secAccAll);
        ccmbSecAcc.getItems().addAll(listSecAccnt);
        ccmbSecAcc.getCheckModel().checkAll();
        // Same all/single logic as the other combos, guarded by secAccFalg.
        for (int i = 1; i < ccmbSecAcc.getItems().size(); i++) {
            ccmbSecAcc.getItemBooleanProperty(i).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                    if(this.secAccFalg){
                        secAccFalg = false;
                        if (now==false && ccmbSecAcc.getItemBooleanProperty(0).get()) 
                            ccmbSecAcc.getItemBooleanProperty(0).set(false);
                        if (now && ccmbSecAcc.getItems().size() - ccmbSecAcc.getCheckModel().getCheckedItems().size() == 1) 
                            ccmbSecAcc.getItemBooleanProperty(0).set(true);
                        lstnSearch.invalidated(null);
                        secAccFalg = true;
                    }
                });
        }
        ccmbSecAcc.getItemBooleanProperty(0).addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                if (now == null) 
                    return;
                if (this.secAccFalg) {
                    secAccFalg = false;
                    if (now.booleanValue()) 
                        ccmbSecAcc.getCheckModel().checkAll();
                    else 
                        ccmbSecAcc.getCheckModel().clearChecks();
                    lstnSearch.invalidated(null);
                    secAccFalg = true;
                }
            });
        // Keeps lbSecAcc and secIds in step with the checked security accounts, by investor
        // security id.
        ccmbSecAcc.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
                List<SecAccount> listItem = ccmbSecAcc.getCheckModel().getCheckedItems();
                String accStr = "全部";
                if (listItem.contains(secAccAll)) 
                    accStr = "全部";
                else {
                    accStr = "";
                    for (SecAccount secAccount : listItem) {
                        if (secAccount!=null) {
                            accStr=accStr+secAccount.getInverstorSecId()+",";
                        }
                    }
                    if (!StringUtils.isEmpty(accStr)) {
                        accStr=accStr.substring(0, accStr.length()-1);
                    }
                }
                lbSecAcc.setText(accStr);
                lbSecAcc.setTooltip(new Tooltip(lbSecAcc.getText()));
                this.secIds.clear();
                for (SecAccount secAccount : listItem) {
                    this.secIds.add(secAccount.getInverstorSecId());
                }
            });
		ccmbSecAcc.getCheckModel().checkAll();
	}
	
	private void listener() {
		searchText.textProperty().addListener(lstnSearch);
		model.changedProperty().addListener(lstnModel);
	}
	
	/**
	 * Removes the two listeners added in listener(), so the model stops calling into a disposed
	 * part.
	 */
	@PreDestroy
	private void close() {
		searchText.textProperty().removeListener(lstnSearch);
		model.changedProperty().removeListener(lstnModel);
	}
	
	/**
	 * Maps the upper-cased grandparent id of the part to its clear and close right keys.
	 */
	private void check() {
		String parentId = p.getParent().getParent().getId().toUpperCase();
		String unClear = "";
		String unClose ="";
		switch (parentId) {
		case "CMS-TMX-BOND-PART-REPO-POSITION":
			unClear ="cms.tmx.bond.part.repo.position_clear";
			unClose ="cms.tmx.bond.part.repo.position_close";
			break;
		case "CMS-TMX-BOND-PART-POSITION":
			unClear ="cms.tmx.bond.part.position_clear";
			unClose ="cms.tmx.bond.part.position_close";
			break;
		case "CMS-TMX-FUND-PART-POSITION":
			unClear ="cms.tmx.fund.part.position_clear";
			unClose ="cms.tmx.fund.part.position_close";
			break;
		case "CMS-TMX-STOCK-PART-POSITION":
			unClear ="cms.tmx.stock.part.position_clear";
			unClose ="cms.tmx.stock.part.position_close";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-BASKET-POSITION-QUERY":
			unClear="cms.tmx.instructions.part.basket.position.query_clear";
			unClose="cms.tmx.instructions.part.basket.position.query_close";
			break;
		case "CMS-TMX-INSTRUCTIONS-PART-REGULAR-POSITION-QUERY":
			unClear="cms.tmx.instructions.part.regular.position.query_clear";
			unClose="cms.tmx.instructions.part.regular.position.query_close";
		default:
			break;
		}
		// Each menu item is hidden when its right is not registered for the user.
		if(!rightModel.registerCheck(unClear))	
			miClear.setVisible(false);
		if(!rightModel.registerCheck(unClose))
			miClose.setVisible(false);
	}
	
	/**
	 * 判断是否符合过滤条件
	 * */
	public boolean premise(ObPosition pos) {
		// 如果为债券持仓，不显示
		if ("STD_BOND".equals(pos.getSecType())) 
			return false;
		Long s = System.currentTimeMillis();
		// An empty filterType means no mode is selected, so only the bond exclusion above applies.
		if ("".equals(filterType))
			return true;
		switch (filterType) {
		// Keeps a row only if its investor id is in accIds. If no account is checked, accIds is
		// empty and every row is hidden.
		case "1":
			if(accIds.contains(pos.getInvestorId()))
				return true;
			else 
				return false;
		case "2":
		    if(secIds.contains(pos.getInvestorSecId()))
                return true;
            else 
                return false;
		// A checked node with raw "XALL" lets every row through. Otherwise a row is kept only when
		// its market raw value equals a checked market's raw value.
		case "3":
		    List<MxNode> listMarket = this.ccmbMarket.getCheckModel().getCheckedItems();
		    for (MxNode mxNode : listMarket) {
                if("XALL".equals(mxNode.getRaw()))
                    return true;
            }
		    for (MxNode mktNode : listMarket) {
                if(mktNode.getRaw().equals(pos.getMarket().getRaw()))
                    return true;
            }
		    return false;
		default:
			break;
		}
		// Any other filterType value passes every row.
		return true;
	}
	
	/**
	 * 切换到页面的时候
	 */
	public void onVisit() {
		// Replays a model change so a part that was hidden during updates catches up.
		lstnModel.invalidated(null);
	}
	
	/**
	 * 在refresh和filter以后
	 * */
	public void lstnExtendOperation(List<ObPosition> list) {
		// Extension point called with mxList's list after each rebuild or refilter.
		return;
	}
	
	@Focus
	public void onFocus(){
		// Redraws cells when the part gains focus, so the cell factories run again.
		tablePosition.refresh();
	}
	
	protected void createTable() {

		// Binds each column to the matching ObPosition property and picks a formatting cell for
		// the numeric columns.
		colSecId.setCellValueFactory(data -> data.getValue().securityIdProperty());

		colSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());

		colTotalVol.setCellValueFactory(data -> data.getValue().secBalanceProperty());
		colTotalVol.setCellFactory(column -> new NumberTableCell());

		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());

		colCanVol.setCellValueFactory(data -> data.getValue().secAvailProperty());
		colCanVol.setCellFactory(column -> new NumberTableCell());

		colCost.setCellValueFactory(data -> data.getValue().costProperty());
		colCost.setCellFactory(column -> new PriceCell());

		colCostAmt.setCellValueFactory(data -> data.getValue().holdCostAmtProperty());
		colCostAmt.setCellFactory(column -> new PriceCell());

		colProfit.setCellValueFactory(data -> data.getValue().floatPnlProperty());
		colProfit.setCellFactory(column -> new PriceCell());

		colTotalProfit.setCellValueFactory(data -> data.getValue().totalProfitProperty());
		colTotalProfit.setCellFactory(column -> new PriceCell());

		colCapital.setCellValueFactory(data -> data.getValue().marketValueProperty());
		colCapital.setCellFactory(column -> new PriceCell());

		colBuyCost.setCellValueFactory(data -> data.getValue().buyCostProperty());
		colBuyCost.setCellFactory(column -> new BuyCostCell());

		colBuyCostAmt.setCellValueFactory(data -> data.getValue().buyCostAmtProperty());
		colBuyCostAmt.setCellFactory(column -> new BuyCostCell());

		colRealizedPl.setCellValueFactory(data -> data.getValue().realPnlProperty());
		colRealizedPl.setCellFactory(column -> new DoubleTableCell());
		
		colTodayRealizedPl.setCellValueFactory(data -> data.getValue().todayRealizedPlProperty());
		colTodayRealizedPl.setCellFactory(column -> new DoubleTableCell());

		colYield.setCellValueFactory(data -> data.getValue().yieldProperty());
		colYield.setCellFactory(column -> new YieldTableCell<ObPosition>());

		colPercent.setCellValueFactory(data -> data.getValue().percentProperty());
		colPercent.setCellFactory(column -> new DoubleTableCell());

		colMarket.setCellValueFactory(data -> data.getValue().marketProperty());

		colAcc.setCellValueFactory(data -> data.getValue().investorIdProperty());

		colSecAcc.setCellValueFactory(data -> data.getValue().investorSecIdProperty());

		// 1. 设置表格的占位符替换自带的空表格默认占位
		tablePosition.setPlaceholder(new Label());

		// 2. 设置Item原表
		tablePosition.setItems(mxList.getList());
		
		// Column widths are set after the columns and items are in place.
		TableUtils.orgnizeClmWidth(tablePosition);
		
	}

	/**
	 * Formats with a fixed three decimals. The empty case is left to the parent cell, and rows
	 * without an item are skipped.
	 */
	protected class BuyCostCell extends DoubleTableCell<ObPosition> {

		int scale = 3;
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Formats a price with one more decimal than the security's reference scale, falling back to
	 * three when no reference item is found.
	 */
	protected class PriceCell extends DoubleTableCell<ObPosition> {
		int scale = 3;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				ObPosition posi = ObPosition.class.cast(getTableRow().getItem());
				// Looks up the security by type, market raw value and id. A scale of 2 gives 3
				// decimals.
				RefItem refItem = refMng.getItem(posi.getSecType(), posi.getMarket().getRaw(), posi.getSecurityId());
				if (refItem != null)
					scale = refItem.getScale() + 1;
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Puts the yield in a label graphic formatted as ",##0.00", so 1234.5 shows as "1,234.50". The
	 * label is styled as rising, falling or even by the value's sign.
	 */
	public class YieldTableCell<S> extends TableCell<S, Number> {
		
		private DecimalFormat sDFPrice = new DecimalFormat(",##0.00");
		private Label label = new Label();
		
		private YieldTableCell() {
			// The "priceTag" style class is added once, when the cell is created.
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			// Empty cells and null items clear the label text. The label is still set as the
			// graphic at the end in every case.
			if (!empty) {
				if (item != null) {
					double value = item.doubleValue();
					label.setText(sDFPrice.format(item));
					if (value > 0) {
						CssUtils.makeRise(label);
					} else if (value < 0) {
						CssUtils.makeFall(label);
					} else if (value == 0) {
						CssUtils.makeEven(label);
					}
				} else {
					label.setText("");
					this.setGraphic(null);
					this.setText(null);
				}
			} else {
				label.setText("");
				this.setGraphic(null);
				this.setText(null);
			}

			this.setGraphic(label);
		}
	}
	
	@FXML
	public void refresh() {
		// Only asks the model to query again; the table updates later through the model's changed
		// property and lstnModel.
		model.query();
	}
	
	@FXML
	public void copy() {
		// Copies the table rows to the clipboard together with the column headers.
		TableUtils.copyContentWithHead(tablePosition);
	}
	
	@FXML
	public void exportExcel() {
		try {
			// A failed export is logged and shown to the user as an error alert; it is not
			// rethrown.
			ExcelUtils.writeExcel(tablePosition, exportName);
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	@FXML
	public void closePosi() {
	}
	
	@FXML
	public void clearPosi() {
	}
	
	/**
	 * Extra match rule for pd, which subclasses can override. Returning false here limits search
	 * matches to security id and name.
	 */
	public boolean extend(ObPosition posi) {
		return false;
	}
}
