/*
 * Provides a base JavaFX view for paged history queries over CCS, futures and block data;
 * subclasses implement ccsQuery and ctpQuery. initialize sets each page model's market group,
 * builds the date range, dimension selector, check-box combos and paginators, and then makes any
 * change to a page model rerun queryAll. query resets the three page models with the chosen
 * dimension and security id and raises flags so the id lists get rebuilt. rebuildPagi turns the
 * checked combo items into account, sub-account or asset group id lists. PriceCell and
 * AvgPriceCell format prices with a precision looked up from reference data for the row's order
 * type.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.combobox.ComboBoxCheckModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

import javax.inject.Inject;

public class HisQueryPart<S, T, X> extends MxPart{
	
	/**
	 * Pattern applied to both date pickers; rebuildPagi later strips the dashes, so the query gets
	 * the yyyyMMdd form.
	 */
	protected static final String FORMAT = "yyyy-MM-dd";	
	/**
	 * Fallback number of decimals for price cells when no reference item is found for the row.
	 */
	private int scale=3;
	@FXML protected Tab ccsTab;
	@FXML protected Tab ctpTab;
	@FXML protected TabPane tabPane;
	@FXML protected DatePicker beginDateText;
	@FXML protected DatePicker endDateText;
	@FXML protected ComboBox<MxNode> btnDimension;
	@FXML protected ComboBox<Account> ccmbAccnt;
	@FXML protected ComboBox<Portfolio> ccmbPort;
	@FXML protected ComboBox<AssetGrp> ccmbAsset;
	@FXML protected ComboBox<AssetGrp> ccmbPorts;
	@FXML protected Label lbPort;
	@FXML protected Label lbAsset;
	@FXML protected Label lbAccnts;
	@FXML private GridPane gridDimen;
	@FXML private GridPane gridAcct;
	@FXML private GridPane gridPort;
	@FXML private GridPane gridPorts;
	@FXML private GridPane gridAsset;
	@FXML private ComboBox<MxNode> ccsPageSize;
	@FXML private ComboBox<MxNode> ctpPageSize;
	@FXML private Pagination ccsPagination;
	@FXML private Pagination ctpPagination;
	@FXML private Label ccsTotalCount;
	@FXML private Label ctpTotalCount;
	@FXML private TextField ccsJumpPage;
	@FXML private TextField ctpJumpPage;
	@FXML protected TextField secIdSearch;
	@FXML private Button btnSearch;
		
	@Inject protected MObjFactory of;
	@Inject protected IFundAccountService fundAccntService;//外部账户
	@Inject private IRefDataMng refMng;
	@Inject private IAccountService accntService;
	@Inject private IBaseApi iba;
	@Inject protected PortfolioAccountModel subAccMng;//内部账户
	@Inject private AssetGrpMngServiceImpl assetGrpMng; // 资产
	@Inject private IAssetGrpApi assetGrpApi;// 资产
	@Inject private PortfolioMngServiceImpl portfolioMng;// 组合
	private List<AssetGrp> listAsset;// 所有资产
	private List<AssetGrp> listAssets;// 所有资产组合
	@Inject protected MxAlert alert;
	
	/**
	 * One page model per result kind; pageBlock shares the CCS market group, but only ccs and ctp
	 * get paginators in initValue.
	 */
	protected HisQueryPage<S> pageCcs=new HisQueryPage<>();
	protected HisQueryPage<T> pageCtp=new HisQueryPage<>();
	protected HisQueryPage<X> pageBlock=new HisQueryPage<>();
	//异步标志位
	protected boolean ccsChangeExtAcc=false;
	/**
	 * query sets all three flags true, and queryAll clears the ccs and ctp flags after both
	 * queries run, so later page changes reuse the id lists already built; queryAll never clears
	 * blockChangeExtAcc.
	 */
	protected boolean ctpChangeExtAcc=false;
	protected boolean blockChangeExtAcc=false;
	//是否显示资产维度
	protected boolean assetGrp=false;
	/**
	 * Filled by initCheckBoxAsset with ids of external-asset accounts, and used there to drop
	 * asset groups that contain any of them.
	 */
	private Set<String> accSet=new HashSet<>();//外部资产账户集合
	private Set<String> portfSet=new HashSet<>();//外部资产组合集合
	/**
	 * Each check model's list starts with a placeholder entry whose id is empty; rebuildPagi skips
	 * that entry when collecting ids.
	 */
	protected ComboBoxCheckModel<Account> accountModel;
	protected ComboBoxCheckModel<Portfolio> portfolioModel;
	protected ComboBoxCheckModel<AssetGrp> assetGrpModel;
	protected ComboBoxCheckModel<AssetGrp> assetGrpPortModel;//资产组合维度
	/**
	 * Matches the trimmed editor text against name or investor id; an empty editor matches every
	 * account, because contains("") is true.
	 */
	protected Predicate<Account> accountPd=inst->{
		String idName=ccmbAccnt.getEditor().getText().trim();
		if(inst.getName().contains(idName)||inst.getInvestorId().contains(idName)) return true;
		return false;
	};
	/**
	 * Orders an entry with an empty id, such as the placeholder, ahead of one with a non-empty id.
	 */
	protected Comparator<Account> accountCp=(u,o)->{
		if(u==o) return 0;
		if(u.getId().isEmpty()&&!o.getId().isEmpty()) return -1;
		else if(!u.getId().isEmpty()&&o.getId().isEmpty()) return 1;
		return 1;
	};
	/**
	 * Filters portfolios by name only, using the text typed in the portfolio combo editor.
	 */
	protected Predicate<Portfolio> portfolioPd=inst->{
		String idName=ccmbPort.getEditor().getText().trim();
		if(inst.getName().contains(idName)) return true;
		return false;
	};
	protected Comparator<Portfolio> portfolioCp=(u,o)->{
		if(u==o) return 0;
		if(u.getId().isEmpty()&&!o.getId().isEmpty()) return -1;
		else if(!u.getId().isEmpty()&&o.getId().isEmpty()) return 1;
		return 1;
	};
	protected Predicate<AssetGrp> assetGrpPd=inst->{//资产探测器
		String idName=ccmbAsset.getEditor().getText().trim();
		if(inst.getName().contains(idName)) return true;
		return false;
	};
	//资产组合探测器
	protected Predicate<AssetGrp> assetGrpPortPd=inst->{
		// Reads the ccmbPorts editor, so this filter follows typing in the asset-group-portfolio
		// combo rather than ccmbAsset.
		String idName=ccmbPorts.getEditor().getText().trim();
		if(inst.getName().contains(idName)) return true;
		return false;
	};
	/**
	 * Shared by both AssetGrp combos, so each one lists its placeholder ahead of the real groups.
	 */
	protected Comparator<AssetGrp> assetGrpCp=(u,o)->{
		if(u==o) return 0;
		if(u.getId().isEmpty()&&!o.getId().isEmpty()) return -1;
		else if(!u.getId().isEmpty()&&o.getId().isEmpty()) return 1;
		return 1;
	};
	
	@FXML
	protected void initialize() {
		// Market groups must be set before any query, because rebuildPagi keeps only fund accounts
		// whose market group equals the page's.
		pageCcs.setMarketGrp("CCS");
		pageCtp.setMarketGrp("FUTURES");
		pageBlock.setMarketGrp("CCS");
		initValue();
		// These listeners are added after initValue, so changes made to the page models during
		// setup are not observed and do not fire queryAll.
		pageCcs.changedProperty().addListener((InvalidationListener)ob->queryAll());
		pageCtp.changedProperty().addListener((InvalidationListener)ob->queryAll());
		pageBlock.changedProperty().addListener((InvalidationListener)ob->queryAll());
	}

	protected void initValue()
	{
		setDate();
		MxNode node;
		// assetGrp is read here, so a subclass must set it true before initialize runs for the
		// asset dimensions and their combos to exist.
		if(assetGrp){
			node=MxNodeFactory.create("query_dimension_assetgrp", "1");
			}
		else node=MxNodeFactory.create("query_dimension", "1");
		 btnDimension.setItems(node.getNodes());
		 gridDimen.getChildren().clear();
		 // Swaps the filter grid shown in gridDimen to match the chosen dimension; it is
		 // registered before setValue below so that the initial value runs it too.
		 btnDimension.getSelectionModel().selectedItemProperty().addListener((ChangeListener)(ob, old, now)->{
			 if("1".equals(((MxNode) now).getRaw())){
				 gridDimen.getChildren().setAll(gridAcct);
				 }
			 else  if("2".equals(((MxNode) now).getRaw())){
				 gridDimen.getChildren().setAll(gridPort);
				 }
			 else if(assetGrp&&"6".equals(((MxNode) now).getRaw())){
					gridDimen.getChildren().setAll(gridAsset);
					}
			 else if(assetGrp&&"7".equals(((MxNode) now).getRaw())){
					gridDimen.getChildren().setAll(gridPorts);
					}
		 });
		 btnDimension.setValue(node);

		// The pattern allows only ASCII letters and digits in the security id.
		secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
		// Pressing Enter runs the same query as the search button and then moves focus onto that
		// button.
		secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event->{
	    	if(KeyCode.ENTER == event.getCode()) {
	    		query();
	    		btnSearch.requestFocus();
	    	}
	    	
		});

		// The account and portfolio combos are always built; rebuildPagi reads their check models,
		// so they must exist before any query.
		initCheckBoxAcc();
		initCheckBoxPort();
		if(assetGrp) {
			initCheckBoxAsset();
			initCheckBoxPorts();
		}

		// Binds each paginator, count label, jump field and size combo to its own page model.
		initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);
		initPage(ctpPagination, ctpTotalCount, ctpJumpPage, ctpPageSize, pageCtp);
	}

	protected void setDate()
	{
		DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
		DatePickerUtils.setFormat(beginDateText, FORMAT);
		DatePickerUtils.setFormat(endDateText, FORMAT);
		// The default range runs from seven days ago through today.
		LocalDate ldBegin = LocalDate.now().minusDays(7L);
		beginDateText.setValue(ldBegin);
		LocalDate ldEnd = LocalDate.now();
		endDateText.setValue(ldEnd);
	}

	private void initCheckBoxAcc()
	{
		try {
			// The placeholder is inserted at index 0 before filtering; tabHide receives the
			// unfiltered list, so accounts excluded from the combo still count toward which tabs
			// stay visible.
			ObservableList<Account> listAcc=accntService.getAccountListByPost(iba.getPostId());
			Account account=new Account();
			account.setInvestorId("");
			account.setName("全选");
			listAcc.add(0, account);
			// New-frame accounts and external-asset accounts are kept out of the account combo.
			List<Account> collect=listAcc.stream().filter((item)->!Account.isNewFrame(item)&&!item.isExternalAsset()).collect(Collectors.toList());
			accountModel=new ComboBoxCheckModel<>(ccmbAccnt);
			accountModel.initCellFactroy();
			accountModel.initData(collect, accountPd, accountCp);
			//隐藏Tab
			tabHide(listAcc);
		}catch(MException e) {
			// On failure the alert is posted through runLater, and accountModel is left unset.
			Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
		}
	}

	private void initCheckBoxPort()
	{
		List<Portfolio> listPort=subAccMng.getPortfolios();
		Portfolio portfolio=new Portfolio();
		portfolio.setId("");
		portfolio.setName("全选");
		// The placeholder goes in front of the portfolios returned by subAccMng before they are
		// handed to the check model.
		listPort.add(0, portfolio);
		portfolioModel=new ComboBoxCheckModel<>(ccmbPort);
		portfolioModel.initCellFactroy();
		portfolioModel.initData(listPort, portfolioPd, portfolioCp);
	}

	private void initCheckBoxAsset(){
		try {
			AssetGrp asset=new AssetGrp();
			asset.setId("");
			asset.setName("全选");
			// Keeps a group only if the post may see its id, its type raw value is "1", and none
			// of its comma-separated unit ids is in accSet; for example, units "A1,A2" with A2 in
			// accSet exclude the group.
			List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);
			List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());
			List<Account> list = new ArrayList<>();
			// Account lists fetched with the GET_ONE and GET_OFFSPRING options are merged, so
			// accSet gathers the external-asset ids from both.
			list.addAll(accntService.getAccountListByParty(
					iba.getPartyId(), 
					PCommon.AssignType.ALL, 
					PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_ONE));
			list.addAll(accntService.getAccountListByParty(
					iba.getPartyId(), 
					PCommon.AssignType.ALL,
					PHierarchy.GetExtAccntIdsViaPartyReq.Option.GET_OFFSPRING));
			for(Account acc : list) {
				if(acc.isExternalAsset())accSet.add(acc.getId());
			}
			listAsset = new ArrayList<>();
			listAssetQuery.forEach(item->{
				if(listAssetId.contains(item.getId())
						&& "1".equals(item.getType().getRaw())) {
					//排除包含外部资产账户的资产组
					String[] ids = item.getAssetUnitId().split(",");
					boolean flag = true;
					for(String accId : ids) {
						if(accSet.contains(accId)) {
							flag = false;
							break;
						}
					}
					if(flag)listAsset.add(item);
				}
			});
			listAsset.add(0, asset);
			assetGrpModel=new ComboBoxCheckModel<>(ccmbAsset);
			assetGrpModel.initCellFactroy();
			assetGrpModel.initData(listAsset, assetGrpPd, assetGrpCp);
		}catch (Exception | MException e) {
			logger.error(e);
			Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
		}
	}

	//初始化combocheck组合
	private void initCheckBoxPorts()
	{
		try {
			AssetGrp asset=new AssetGrp();
			asset.setId("");
			asset.setName("全选");
			List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);
			List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());
			//查询机构下所有组合
			List<Portfolio> listPortfolio = portfolioMng.getPortfoliosByParty(iba.getPartyId());
			for(Portfolio port : listPortfolio) {
				if(port.isExternalAsset())portfSet.add(port.getId());
			}
			listAssets = new ArrayList<>();
			listAssetQuery.forEach(item->{
				if(listAssetId.contains(item.getId())
						&& "3".equals(item.getType().getRaw())) {
					//排除包含外部资产组合的资产组
					String[] ids = item.getAssetUnitId().split(",");
					boolean flag = true;
					for(String portId : ids) {
						if(portfSet.contains(portId)) {
							flag = false;
							break;
						}
					}
					if(flag)listAssets.add(item);
				}
			});
			listAssets.add(0, asset);
			assetGrpPortModel = new ComboBoxCheckModel<>(ccmbPorts);
			assetGrpPortModel.initCellFactroy();
			assetGrpPortModel.initData(listAssets, assetGrpPortPd, assetGrpCp);
		}catch (Exception | MException e) {
			logger.error(e);
			Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
		}
	}

	//查询
	@FXML
	protected void query(){
		// Clearing first means the dimension and security id set below are the only conditions
		// carried over from this search.
		pageCcs.clear();
		pageCtp.clear();
		pageBlock.clear();
		// Assumes a dimension is selected; a null value here would throw.
		String raw=btnDimension.getValue().getRaw();
		pageCcs.setDimension(raw);
		pageCtp.setDimension(raw);
		pageBlock.setDimension(raw);
		ccsChangeExtAcc = true;
		ctpChangeExtAcc = true;
		blockChangeExtAcc = true;
		pageCcs.setSecurityId(secIdSearch.getText());
		pageCtp.setSecurityId(secIdSearch.getText());
		pageBlock.setSecurityId(secIdSearch.getText());
		queryAll();
		// Runs after queryAll, so the view is laid out again once the new queries have started.
		layout();
	}

	@FXML
	protected void queryAll(){
		// Both methods are empty here and are meant to be overridden; each is expected to use the
		// ChangeExtAcc flags still set by query.
		ccsQuery();
		ctpQuery();
		//ccs或ctp currentPage改变时不请求
		ccsChangeExtAcc = false;
		ctpChangeExtAcc = false;
	}

	@FXML
	protected void ccsQuery(){}

	@FXML
	protected void ctpQuery(){}

	//隐藏tab
	protected void tabHide(ObservableList<Account> listAcc)
	{
		// Collects market groups from each account's exchange and from the sub-fund map; a tab is
		// removed when no entry maps to its group, and no shown code adds it back.
		List<String> marketGrpList=FxUtils.newList();
		for(Account acct:listAcc) {
			marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
		}
		for(CcsFundAccount acct:subAccMng.getSubFundSecMap().keySet()) {
			marketGrpList.add(acct.getMarketGrp());
		}
		if(!marketGrpList.contains("CCS")) tabPane.getTabs().remove(ccsTab);
		if(!marketGrpList.contains("FUTURES")) tabPane.getTabs().remove(ctpTab);
	}

	protected <E>void checkPortfolio(TableView<E> tableBase,TableColumn<E, ?> portfolio)
	{
		// Always reads pageCcs's dimension, which query sets the same on all pages; the portfolio
		// column is hidden for dimensions 1 and 6 and added back otherwise.
		String dimension=pageCcs.getDimension();
		ObservableList<TableColumn<E, ?>> columns=tableBase.getColumns();
		if("1".equals(dimension)||"6".equals(dimension)){
			if(columns.contains(portfolio)) columns.remove(portfolio);
		}
		else if(!columns.contains(portfolio)){
			columns.add(portfolio);
		}
	}

	//初始化分页控件
	protected void initPage(Pagination pagination,Label total,TextField txtJump,ComboBox<MxNode> cmbSize,HisQueryPage<?> pageModel)
	{
		// Page sizes come from configuration, with 100 selected at start; the sort compares
		// numbers, so "50" goes before "100", unlike string order.
		MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20");
		Platform.runLater(()->node.getNodes().sort((o1, o2)->Integer.valueOf(o1.getRaw())-Integer.valueOf(o2.getRaw())));
		cmbSize.setItems(node.getNodes());
		cmbSize.setValue(node.getNode("100"));
		// Any size change is pushed into the page model through setPageSize.
		cmbSize.valueProperty().addListener((InvalidationListener)ob->setPageSize(cmbSize,pageModel));
		// The pattern accepts a single 0 or a number without leading zeros.
		txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		txtJump.setOnAction(event->txtJump.selectAll());
		txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event->{
	    	if(KeyCode.ENTER == event.getCode() && !"".equals(txtJump.getText())) {
	    		// Page numbers typed by the user are one-based while the model is zero-based, so
	    		// typing 3 selects index 2.
	    		pageModel.setCurrentPage(Integer.valueOf(txtJump.getText())-1);
	    	}
		});
		// Losing focus applies the typed page the same way Enter does; gaining focus does nothing.
		txtJump.focusedProperty().addListener((ob,old,now)->{
			if(now) return;
			else{
				if(!"".equals(txtJump.getText())){
					pageModel.setCurrentPage(Integer.valueOf(txtJump.getText())-1);
				}
			}
		});
		pagination.setPageCount(1);
		// Bidirectional bindings keep the paginator and model in step, so a page clicked in the
		// control updates the model and the reverse.
		pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
		pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
		MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());
	}

	protected void  setPageSize(ComboBox<MxNode> cmbSize,HisQueryPage<?> pageModel)
	{
		if(cmbSize.getValue()!=null) {
			// The raw value is parsed as an int, so a non-numeric raw would throw
			// NumberFormatException.
			int pageSize=Integer.valueOf(cmbSize.getValue().getRaw());
			pageModel.setPageSize(pageSize);
		}
	}

	//组装分页查询条件，无可查询对象时返回false
	protected boolean rebuildPagi(HisQueryPage<?> orderPage,boolean queryAll)
	{
		// Both pickers must hold a date; the dashes of the ISO string are removed to get the
		// yyyyMMdd form.
		orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
		orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));
		String dimension=orderPage.getDimension();
		// When queryAll is true the id lists are rebuilt from the checked combo items; otherwise
		// the lists already on the page are reused and only the checks below apply.
		if(queryAll){
			List<String> listAcc=FxUtils.newList();
			List<String> list=new LinkedList<>();
			List<Account> checkItems = accountModel.getCheckItems();
			List<String> checkIds = checkItems.stream().map(Account::getId).collect(Collectors.toList());
			
			if(dimension.equals("1")) {
				// Keeps fund accounts whose parent id is checked and whose market group matches
				// this page, so pageCtp (FUTURES) gets only futures account ids.
				fundAccntService.getAllFundAccountList().forEach(item->{
					String marketGrp=orderPage.getMarketGrp();
					if(checkIds.contains(item.getParentId())
							&& marketGrp.equals(item.getMarketGrp())) listAcc.add(item.getExtAccntId());
				});
				orderPage.setExtAccntIdList(listAcc);
				if(listAcc.isEmpty()) return false;
				}
			else if("2".equals(dimension)){
				// The placeholder is skipped, and only CcsSubFundAccount keys of each checked
				// portfolio contribute a sub-account id.
				for(Portfolio portfolio:portfolioModel.getCheckItems()) {
					if(portfolio.getId().isEmpty()) continue;
					for(CcsFundAccount fundAccnt:subAccMng.getMap(portfolio).keySet()) {
						if(fundAccnt instanceof CcsSubFundAccount) {
							CcsSubFundAccount  subFundAccnt=CcsSubFundAccount.class.cast(fundAccnt);
							list.add(subFundAccnt.getSubAccntId());
						}
					}
				}
				orderPage.setSubAccntIdList(list);
				if(list.isEmpty()) return false;
			}
			else if(assetGrp && "6".equals(dimension)){
				for(AssetGrp asset:assetGrpModel.getCheckItems()) {
					if(asset.getId().isEmpty()) continue;
					list.add(asset.getId());
				}
				orderPage.setAssetGrpIdList(list);
				if(list.isEmpty()) return false;
			}
			else if("7".equals(dimension)){
				for(AssetGrp asset:assetGrpPortModel.getCheckItems()) {
					if(asset.getId().isEmpty()) continue;
					list.add(asset.getId());
				}
				orderPage.setAssetsGrpIdList(list);
				if(list.isEmpty()) return false;
			}
		}
		// Also covers the reuse path: returning false tells the caller the stored list for this
		// dimension is empty and no request should be made.
		if("1".equals(dimension)) {
			if(orderPage.getExtAccntIdList().isEmpty()) return false;
		}
		else if("2".equals(dimension)) {
			if(orderPage.getSubAccntIdList().isEmpty()) return false;
		}
		else if("6".equals(dimension)) {
			if(orderPage.getAssetGrpIdList().isEmpty()) return false;
		}
		else if("7".equals(dimension)) {
			if(orderPage.getAssetsGrpIdList().isEmpty()) return false;
		}
		return true;
	}

	protected void ccsReset()
	{
		// Shows one empty page and a total of zero for the CCS tab.
		ccsPagination.setPageCount(1);
		ccsTotalCount.setText("0");
	}

	protected void ctpReset()
	{
		ctpPagination.setPageCount(1);
		ctpTotalCount.setText("0");
	}
	
	protected boolean isPortDimension(){
		return btnDimension.getValue().getRaw().equals("2");
		}
	
	/**
	 * True only for dimension 6 or 7.
	 */
	protected boolean isAssetGrpDimension(){
		if(!btnDimension.getValue().getRaw().equals("6") && 
				!btnDimension.getValue().getRaw().equals("7")) return false;
		 return true;
		}
	
	//根据订单类型获取精度
	private RefItem getScale(Object obj)
	{
		// Stays null for any other row type; CtpOrder lookups use only the market and security id,
		// without the security type.
		RefItem  item=null;
		if(obj instanceof CcsOrder)
		{
			CcsOrder order=CcsOrder.class.cast(obj);
			item=refMng.getItem(order.getInstrument().getSecType(), 
					order.getInstrument().getMarket().getRaw(), 
					order.getInstrument().getSecId());
		}
		else if(obj instanceof CtpOrder)
		{
			CtpOrder order=CtpOrder.class.cast(obj);
			item=refMng.getItem(order.getInstrument().getMarket().getRaw(), 
					order.getInstrument().getSecId());
		}
		else if(obj instanceof BlockDeal)
		{
			BlockDeal deal=BlockDeal.class.cast(obj);
			item=refMng.getItem(deal.getInstrument().getSecType(), 
					deal.getInstrument().getMarket().getRaw(), 
					deal.getInstrument().getSecId());
		}
		else if(obj instanceof BlockOrder)
		{
			BlockOrder order=BlockOrder.class.cast(obj);
			item=refMng.getItem(order.getInstrument().getSecType(), 
					order.getInstrument().getMarket().getRaw(), 
					order.getInstrument().getSecId());
		}
		return item;
	}

	//节点获取焦点时，刷新
	protected void focusRefresh(TableView<? extends Object> tableOrder)
	{
		// The refresh is deferred with runLater so it runs after the focus change has been
		// handled.
		tableOrder.focusedProperty().addListener((ob,old,newV)->{
			if(newV) Platform.runLater(()->tableOrder.refresh());
		});
	}
	
	protected class PriceCell<E> extends DoubleTableCell<E>
	{
		@Override
		public void updateItem(Number item, boolean empty)
		{
			super.updateItem(item, empty);
			if(!empty){
				Object obj=this.getTableRow().getItem();
				if(obj==null)return;
				RefItem ref=getScale(obj);
				// Uses the reference scale plus one, or the default of 3; a reference scale of 2
				// gives three decimals.
				int sca=ref==null?scale:ref.getScale()+1;
				this.setText(StringUtils.toStr(item.doubleValue(),sca));
			}
		}
	}

	/**
	 * Uses the same precision rule as PriceCell: reference scale plus one, or the default scale.
	 */
	protected class AvgPriceCell<E> extends DoubleTableCell<E>
	{
		@Override
		public void updateItem(Number item, boolean empty)
		{
			super.updateItem(item, empty);
			if(!empty){
				Object obj=this.getTableRow().getItem();
				if(obj==null)return;
				RefItem ref=getScale(obj);
				int sca=ref==null?scale:ref.getScale()+1;
				this.setText(StringUtils.toStr(item.doubleValue(),sca));
			}
		}
	}
	
}
