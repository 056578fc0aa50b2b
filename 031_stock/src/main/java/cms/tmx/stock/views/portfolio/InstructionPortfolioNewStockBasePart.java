/*
 * Drives a new-stock subscription screen: the user picks a subscribable security, sets price and
 * quantity, ticks target rows in a portfolio → fund account → securities-account tree, and submits
 * orders through a confirmation dialog. initialize wires the code field to the injected model,
 * builds the tree table and starts the quota load on the executor. A security change runs through
 * onSecurityChange, which updates the model, the name label and the subscription price. order(),
 * oneKey and doubleClickedSub each check the static PortfolioNewStockAcctDistModel.done flag
 * before they submit, and report how many submissions succeeded and failed.
 */
package cms.tmx.stock.views.portfolio;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.NewStockAuth;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.portfolio.uitls.AccCollapseCell;
import cms.tmx.portfolio.uitls.PortfoCollapseCell;
import cms.tmx.stock.models.portfolio.InstructionPortfolioNewStockModel;
import cms.tmx.stock.models.portfolio.PortfolioNewStockAcctDistModel;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.trade.views.CcsTradePart;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 指令投组新股申购
 */
public class InstructionPortfolioNewStockBasePart extends  MxPart {
	/**
	 * Security code entry; its text is bound both ways to model.securityProperty, so typed codes
	 * and codes written back by onSecurityChange reach the model.
	 */
	@FXML
    protected TextField txtCode;
	@FXML 
	protected GridPane gridPanel;
	@FXML
	private Label lbName;
	@FXML
	protected ComboBox<MxNode> cmbPriceType;
	@FXML
	protected Spinner<Double> priceSpn;
	@FXML
	protected Label lbUnit;
	@FXML
	protected Spinner<Integer> quantitySpn;
	@FXML
	protected ComboBox<MxNode> cmbDist;
	/**
	 * Rows form three levels under a hidden root: portfolios, their fund accounts, and those
	 * accounts' securities accounts, as walked by valid() and copy().
	 */
	@FXML
	protected TreeTableView<PortfolioAccountDistribution> portfolioTreeTable;
	/**
	 * Has no cell value factory; PortfolioCheckBoxCell binds directly to the row item's selected
	 * property.
	 */
	@FXML
	private TreeTableColumn<PortfolioAccountDistribution, Boolean> checkBoxCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Portfolio> portfolioCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, SecAccount> secAcctCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> availableCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> assetCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> weightCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> amountCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> canSellCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, NewStockAuth> subAuthCol;
	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, String> productCol;
	@FXML
	protected Button btnOrder;
	@FXML
    protected TextField txtSearch;
	
	@Inject	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;
	@Inject	protected IRefDataMng refMng;
	@Inject protected MEventService es;
	@Inject protected MxAlert alert;
	@Inject protected MObjFactory of;
	@Inject protected DialogFactory df;
	@Inject protected UserPreOrderTips setTips;
	
	@Inject
	protected InstructionPortfolioNewStockModel model;
	
	public static final int SECURITY_TYPE=1;
	
	/**
	 * Set on rows whose checkbox is selected; LEAF and NOT_LEAF are cleared when a row becomes
	 * empty.
	 */
	private static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	private static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	private static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");
	/**
	 * Shown in the name label when check() cannot resolve the typed code to a usable reference
	 * item.
	 */
	private static final String INVALID_CODE = "无效代码";
	/**
	 * Created in initControls before it is handed to the autocompletion binding, so initControls
	 * must run before any suggestion is converted.
	 */
	private SecConverter secCvt;

	public static final Logger logger =  LogManager.getLogger(CcsTradePart.class);
	@Inject 
    protected ExecutorService exe;
	
	/**
	 * Its scale is reset to the selected security's scale in both onSecurityChange overloads.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new  DoubleSpinnerCtrl(true,6,3);
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true,9,100);
	/**
	 * Suggestion source for the code field, filled from getRefItems at start-up and again whenever
	 * the reference data manager reports a change.
	 */
	protected SecSuggest spCode = new SecSuggest();
	
	@PreDestroy
	protected void close(){
	}
	
	/**
	 * Binds every input to the model; getRefItems runs before bindAutoCompletion so suggestions
	 * exist from the first keystroke.
	 */
	protected void initControls() {
		secCvt = of.create(SecConverter.class);
		spCode.setAllSuggestions(getRefItems());
		Search.bindAutoCompletion(txtCode, spCode, secCvt)
			.changedProperty().addListener((ChangeListener<String>)(ob, oldV, newV)->{
				// The change handler is deferred to the FX thread, and onSecurityChange defers
				// again, so the model update runs after the field's own pending updates and the
				// table refresh follows it.
				Platform.runLater(()->{
					onSecurityChange(newV);
					portfolioTreeTable.refresh();
				});
			});
		// Limits the code to letters and digits; check() only resolves a code once it reaches six
		// characters.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*",6)));
		// An event filter, not a handler, so TAB and ENTER are caught before the field's default
		// focus traversal and can be consumed.
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, (event)->codeKeyPress(event));
		txtCode.focusedProperty().addListener((ob, oldV, newV)->{
			loseFocus(newV);
		});
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());
		
		cmbPriceType.setItems(model.getPriceStg().getNodes());
		
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
		
		ctrlPrice.ctrl(priceSpn);
		// Recomputed whenever the price strategy changes; the price can only be typed while the
		// model reports a limit-price strategy.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(()->!model.isLimitPrice(), model.priceStgProperty()));
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, (event) -> priceKeyPress(event));
		// Starts the editor blank instead of showing the spinner's initial value.
		priceSpn.getEditor().setText("");
		// The editor is visible only when the chosen price-type node's raw value is "50"; the
		// binding calls getValue().getRaw(), so the combo needs a non-null value whenever it
		// changes.
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(()->cmbPriceType.getValue().getRaw().equals("50"),cmbPriceType.valueProperty()));
		
		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);
		// Clears the unit label; onSecurityChange sets it to shares ("股") once a valid security is
		// chosen.
		setPriceUnit();
		
		ctrlCount.ctrl(quantitySpn);
		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, (event) -> quantityKeyPress(event));
		// Selecting everything on click lets a new quantity overwrite the old one instead of being
		// inserted into it.
		quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());
	}
	
	/**
	 * Configures the distribution tree; the combo and search field are bound to the model, so the
	 * tree content itself comes from the distribution model's root.
	 */
	protected void createAcctTree(){
		cmbDist.setItems(model.getDistStg().getNodes());
		cmbDist.valueProperty().bindBidirectional(model.distStgProperty());
		
		txtSearch.textProperty().bindBidirectional(model.getAccDisModel().searchSecProperty());
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
		//组合列
		portfolioCol.setCellValueFactory(data-> data.getValue().getValue().portfolioProperty());
		// The collapse cells and the checkbox cells capture isSingle when each cell is created, so
		// later changes to that flag only reach newly created cells.
		portfolioCol.setCellFactory(column-> new PortfoCollapseCell(model.getAccDisModel().isSingle()));
		//账户
		accountCol.setCellValueFactory(data->data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column-> new AccCollapseCell(model.getAccDisModel().isSingle()));
		//证券账户
		secAcctCol.setCellValueFactory(data->data.getValue().getValue().secAccProperty());
		
		//可用金额
		availableCol.setCellValueFactory(data-> data.getValue().getValue().isPortDist()
				? data.getValue().getValue().getPortfolio().availableProperty()
				: data.getValue().getValue().getAcc() == null 
				? new SimpleDoubleProperty(0) 
				: data.getValue().getValue().getAcc().availableProperty());
		availableCol.setCellFactory(column-> new MoneyCell(2));
		//可售
		canSellCol.setCellValueFactory(data->data.getValue().getValue().canSellProperty());

		//账户合计资产
		assetCol.setCellValueFactory(data-> data.getValue().getValue().isPortDist()
				? data.getValue().getValue().getPortfolio().assetAmtProperty()
				: data.getValue().getValue().getAcc() == null 
				? new SimpleDoubleProperty(0) 
				: data.getValue().getValue().getAcc().assetAmtProperty());
		assetCol.setCellFactory(column-> new MoneyCell(2)); 
		
		//权重
		weightCol.setCellValueFactory(data-> data.getValue().getValue().weightProperty());
		weightCol.setCellFactory(column-> new WeightCell(0));
		//分配量
		amountCol.setCellValueFactory(data-> data.getValue().getValue().countProperty());
		// All checkboxes are disabled when the distribution model is not active; otherwise each
		// cell decides from the row's authorisation.
		checkBoxCol.setCellFactory(column->new PortfolioCheckBoxCell<PortfolioAccountDistribution>(
				model.getAccDisModel().isSingle(), !model.getAccDisModel().isActive()));
		
		 // Rows without a fund account show an empty product name instead of failing on a null
		 // account.
		 productCol.setCellValueFactory(data->
		 	data.getValue().getValue().getAcc()==null ? 
		 			new SimpleStringProperty(""):
			data.getValue().getValue().getAcc().productNameProperty());
		 
		 subAuthCol.setCellValueFactory(data->data.getValue().getValue().newStockAuthProperty());
		
		// The root is hidden so portfolios appear as the top-level rows.
		portfolioTreeTable.setRoot(model.getAccDisModel().getRoot());
		portfolioTreeTable.setShowRoot(false); 
		portfolioTreeTable.sort();
		portfolioTreeTable.refresh();
		
		portfolioTreeTable.setPlaceholder(new Label());
		// The table is editable as a whole; the two money columns are locked explicitly because
		// their cells extend an editable cell type.
		portfolioTreeTable.setEditable(true);
		
		availableCol.setEditable(false);
		assetCol.setEditable(false);
		
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new  MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		portfolioTreeTable.setContextMenu(menu);
		
		itemRefresh.setOnAction(event ->{
			// Reloads the distribution model; the table follows because it shows that model's
			// root.
			model.getAccDisModel().refresh();
		});
		
		itemCopy.setOnAction(event ->{
			copy();
		});
		TableUtils.orgnizeClmWidth(portfolioTreeTable);
	}
	
	/**
	 * 代码失去焦点
	 * @param val
	 */
	private void loseFocus(Boolean val) {
		// Losing focus with text present validates the code; gaining focus selects the text on a
		// later pulse, after the focus change has been processed.
		if(val == false && txtCode.getText().length() > 0) {
			check();
		} else if (val == true) {
			Platform.runLater(() -> txtCode.selectAll());
		}
	}
	
	/**
	 * Does nothing below six characters. A null reference item, an empty name or no valid
	 * reference shows the invalid-code text; otherwise the item is cast to ConvertibleBond, so
	 * every resolved item must be of that type or a ClassCastException follows.
	 */
	protected void check(){
		if(txtCode.getText().length() < 6) return;
		
		RefItem ref = model.getRefItem();
		if(ref == null || ref.getName().equals("") || model.getValidRef() == null) {
			lbName.setText(INVALID_CODE);
			return;
		}
		ConvertibleBond bond = ConvertibleBond.class.cast(ref);
		// For ChiNext ("创业板") issues the tooltip lists four flags, each worded by whether its
		// value is 0: e.g. getNoProfit() 0 gives "已盈利" (profitable), any other value "未盈利".
		if(bond.isGem()) {
			//创业板
				Tooltip promptText = new Tooltip();
				StringBuilder sb = new StringBuilder();
				sb.append(bond.getNoProfit() == 0 ? "已盈利" : "未盈利");
				sb.append("\r\n");
				sb.append(bond.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异");
				sb.append("\r\n");
				sb.append(bond.getIsRegistration() == 0 ? "非注册制" : "注册制");
				sb.append("\r\n");
				sb.append(bond.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架");
				sb.append("\r\n");
				promptText.setText(sb.toString());
				lbName.setTooltip(promptText);
				lbName.setText(bond.getName());
		} else {
			// Non-ChiNext issues drop any tooltip left from a previous ChiNext code.
			lbName.setText(bond.getName());
			logger.error(model.getName());
			lbName.setTooltip(null);
		}
	}
	
	/**
     * 代码输入区键盘响应，enter,tab  jump
     * @param key
     */
	public void codeKeyPress(KeyEvent key) {
		if(KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			quantitySpn.requestFocus();
			quantitySpn.getEditor().selectAll();
			key.consume();
		}
	}
	
	/**
	 * 报价输入区键盘响应，enter,tab  jump to 数量输入区
	 * @param key
	 */
	private void priceKeyPress(KeyEvent key) {
		if(KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()){
			quantitySpn.requestFocus();
			quantitySpn.getEditor().selectAll();
			key.consume();
		}
	}
	
	/**
	 * 数量输入区键盘响应，tab  jump to 证券代码输入区，enter 下单
	 * @param key
	 */
	private void quantityKeyPress(KeyEvent key) {
		if(KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		}
		else if(KeyCode.ENTER == key.getCode())
		{
			order();
			key.consume();
		}
	}
	
	@Inject 
	public InstructionPortfolioNewStockBasePart() { }
	
	@FXML
	public void initialize() {
		refMng.changedProperty().addListener(new WeakInvalidationListener(lstnRefMng));
		initControls(); 
		createAcctTree();
		setBtnOrderText();
		CssUtils.addStyleClass(btnOrder,"btnRed");
		//初始化申购限额
		exe.execute(()->model.getAccDisModel().initLimit());
		
	}
	
	/**
	 * Overridable label hook; here the button reads "申购" (subscribe).
	 */
	protected void setBtnOrderText() {
		btnOrder.setText("申购");
	}

	@PreDestroy
	private void preDestroy(){
	}
	
	/**
	 * Rebuilds the whole suggestion list from the current reference data on each invalidation.
	 */
	private InvalidationListener lstnRefMng = ob->{
		Collection<RefItem> list = getRefItems();
		spCode.setAllSuggestions(list);
	};
	
	/**
	 * Moves handling onto the FX thread, since doubleClickedSub opens dialogs and alerts.
	 */
	private MEventHandler hDoubleClickedSub = (MEvent event)->{		
		Platform.runLater(()->doubleClickedSub(event));	
	};
	
	/**
	 * 一键申购
	 * @param event
	 */
	private void oneKey(MEvent event) {
		if(!PortfolioNewStockAcctDistModel.done) {
			Platform.runLater(()->alert.alert(Alert.AlertType.WARNING,"数据正在加载，请稍后再试！"));
			return;
		}
		CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
		obj.setRefItem(model.getRefItem());
        List<CcsSingleEntrust> list = model.getAccDisModel().enList;
        obj.setUnit("股");
        obj.setList(list);
        MxDialog dialog = df.create(obj,"下单确认");
		if(dialog.launch()==ButtonType.OK)
		{
			submitAll(list);
		}	
	}
	
	/**
	 * Calls oneKey directly, without deferring to the FX thread.
	 */
	private MEventHandler hOneKeySub = (MEvent event)->oneKey(event);
	/**
	 * Passed to the confirmation dialog by order(); defaults to "新股申购" (new stock subscription)
	 * and can be replaced through the setter.
	 */
	private String buySymbol="新股申购";
	/**
	 * Looks up the prepared entrust list by the event bond's code; a missing or empty list means
	 * the code has no subscribable quota, and an error is shown instead of a dialog. The dialog's
	 * reference item comes from the model, not from the event.
	 */
	private void doubleClickedSub(MEvent event){
		if(!PortfolioNewStockAcctDistModel.done) {
			this.alert.alert(Alert.AlertType.WARNING,"数据正在加载，请稍后再试！");
			return;
		}
		ConvertibleBond bond = event.getObj(ConvertibleBond.class);
		CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
        obj.setRefItem(model.getRefItem());
        List<CcsSingleEntrust> list = model.getAccDisModel().mapSecurityEntrustList.get(bond.getCode());
        obj.setUnit("股");
        if(list == null || list.size() == 0) {
    		this.alert.alert(Alert.AlertType.ERROR,bond.getCode()+"无可申购额度");
			return;
        }
        obj.setList(list);
        MxDialog dialog = df.create(obj,"下单确认");
		if(dialog.launch()==ButtonType.OK)
		{
			submitAll(list);
		}	
	}
	
	/**
	 * Counts true entries as successes and false as failures: e.g. [true, true, false] reports 2
	 * succeeded and 1 failed.
	 */
	private void submitAll(List<CcsSingleEntrust> list) {
		ObservableList<Boolean> listCont = model.submit(list);
        this.alert.alert(Alert.AlertType.INFORMATION,"下单提交成功"+ listCont.filtered(each -> each).size()
        	  +"笔"+ " " + "失败"+ listCont.filtered(each -> !each).size()+"笔");
	}
	
	/**
	 * Checks run in order and the first failure shows its warning and returns false. The
	 * superclass comparison matches only classes that directly extend
	 * InstructionPortfolioNewStockPassivePart.
	 */
	public boolean valid(){
		if(!PortfolioNewStockAcctDistModel.done) {
			this.alert.alert(Alert.AlertType.WARNING, "申购额度数据未加载完成, 请稍后重试");
			return false;
		}
		if(txtCode.getText().isEmpty() && getClass().getSuperclass() == InstructionPortfolioNewStockPassivePart.class){
			this.alert.alert(Alert.AlertType.WARNING, "请重新双击回填数据");
			return false;
		}
		if(!this.alert.check(model.getCount() > 0, Alert.AlertType.WARNING, "请输入数量")){
			return false;
		}
		RefItem item = model.getRefItem();
		if(item != null && item instanceof ConvertibleBond) {
			ConvertibleBond bond = ConvertibleBond.class.cast(item);
			double upper = bond.getQtyUpperLimit();
			double base = bond.getTradeUnit();
			// Only third-level rows (securities accounts) are checked. Each count must not exceed
			// the bond's upper limit and must be a whole multiple of its trade unit: with unit
			// 500, 1500 passes and 1200 fails (remainder 200); a unit of 0 gives a NaN remainder,
			// so every row fails.
			for(TreeItem<PortfolioAccountDistribution> portf: model.getAccDisModel().getRoot().getChildren()) {
				for(TreeItem<PortfolioAccountDistribution> acc : portf.getChildren()) {
					for(TreeItem<PortfolioAccountDistribution> sec : acc.getChildren()) {
						if(!this.alert.check(sec.getValue().getCount() <= upper,Alert.AlertType.WARNING, "存在证券账号分配量超过申购上限情况, 请确认分配量")) {
							return false;
						}
						if(!this.alert.check(sec.getValue().getCount() % base == 0,Alert.AlertType.WARNING, "存在证券账号分配量非单位基数整数倍")) {
							return false;
						}
					}
				}
			}
		}
		String tip1 = "请输入有效代码";
		if(!this.alert.check(model.isValidRef(), Alert.AlertType.WARNING, tip1))
			return false;
		
		String tip3 = "未输入价格";
		// A price is required only for limit-price strategies; other strategies accept a zero
		// price.
		if(!this.alert.check(!model.isLimitPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
			return false;
		
		String tip4 = "未选择证券账号";
		if(!this.alert.check(model.selectedNumValid(),Alert.AlertType.WARNING, tip4))
			return false;
		
		String tip5 = "交易数量不合法";
		if(!this.alert.check(model.getCount() >= 0 && model.isCountValid(),Alert.AlertType.WARNING, tip5))
			return false;
		
		return true; 
	}

	public String getBuySymbol() {
		return buySymbol;
	}

	public void setBuySymbol(String buySymbol) {
		this.buySymbol = buySymbol;
	}
	
	/**
	 * Resets the code, name, price text and quantity; onSecurityChange calls it for passive
	 * subclasses when quota data is not yet loaded.
	 */
	protected void clear(){
		txtCode.clear();
		lbName.setText("");
		priceSpn.getEditor().clear();
		model.setCount(0);
	}

	@FXML
	public void order() {
		model.validSecAcc();
		if(valid()){
			try{
				CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
				if("0".equals(model.getAccDisModel().getInstructType()) || "4".equals(model.getAccDisModel().getInstructType()))
				{
					obj.setExecution(true);
				}	
				else
					obj.setIsInstruction(true);	
				obj.setBuySymbol(buySymbol);
				obj.setInstructionPanelType("30");
		        obj.setRefItem(model.getRefItem());
		        obj.setPriceStg(model.getPriceStg());
		        obj.setUnit(lbUnit.getText());
		        obj.setList(model.getEntrustList());
		        MxDialog dialog = df.create(obj,"下单确认");
				if(dialog.launch()==ButtonType.OK)
				{	
					// After confirmation the dialog's distributed total must equal the entered
					// quantity: e.g. quantity 3000 with 2500 distributed is rejected without
					// submitting.
					if(obj.totalCount != model.getCount()) {
						alert.alert(Alert.AlertType.WARNING,"分配量总和与委托数量不相等");
						return;
					}
					// Over-limit orders are blocked except for direct subclasses of the passive
					// part. The dialog's postil is copied to the instruction, when one exists, and
					// to the model before submitting.
					if(!model.overLimit || getClass().getSuperclass() == InstructionPortfolioNewStockPassivePart.class) {
						if(model.getInstruction()!=null)
							model.getInstruction().setPostil(obj.getPostil());
						model.setPostil(obj.getPostil());
						submitOrder();
					}
					else {
						alert.alert(Alert.AlertType.WARNING,"超过可申购额度");
					}	
				}
	        }
			catch(MException e)
			{	
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Prefix of the result message in submitOrder; empty by default.
	 */
	private String confirmSymbol="";
	long i = 0L;
	
	public String getConfirmSymbol() {
		return confirmSymbol;
	}

	public void setConfirmSymbol(String confirmSymbol) {
		this.confirmSymbol = confirmSymbol;
	}

	/**
	 * Any failed entry shows the counts as an error, otherwise as information, with the same
	 * wording. Exceptions are shown and logged, and afterOrder runs in every case because it sits
	 * outside the try block.
	 */
	protected void submitOrder(){
        try{
        	ObservableList<Boolean> listCont = doAction();
        	if(listCont.filtered(each -> !each).size() > 0)
        		this.alert.alert(Alert.AlertType.ERROR, confirmSymbol+"提交成功"+ listCont.filtered(each -> each).size()
        				+"笔"+ " " + "失败"+ listCont.filtered(each -> !each).size()+"笔");
        	else
        		this.alert.alert(Alert.AlertType.INFORMATION, confirmSymbol+"提交成功"+ listCont.filtered(each -> each).size()
        		+"笔"+ " " + "失败"+ listCont.filtered(each -> !each).size()+"笔");
        } catch(MException e) {
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error("下达指令失败",e);
		} catch(Exception e){
			this.alert.alert(Alert.AlertType.ERROR, "下达指令失败"+e.toString());
			logger.error("下达指令失败",e);
		}
        afterOrder();
	}
	
	/**
	 * Post-submission hook; empty here.
	 */
	protected void afterOrder() {
		
	}
	
	/**
	 * Submits from the whole tree root; subclasses can override to change what is submitted.
	 */
	protected ObservableList<Boolean> doAction() throws MException{
		return model.submit(model.getAccDisModel().getRoot());
	}
	
	/**
	 * The chosen item is read from the code field's user data; anything that is not a RefItem
	 * clears the model's item. check() runs only for codes of six or more characters.
	 */
	protected void onSecurityChange(String newText){
		Platform.runLater(()->{
			RefItem refItem = null;
			Object obj = txtCode.getUserData();
			if(obj instanceof RefItem)
				refItem = RefItem.class.cast(obj);
			model.setRefItem(refItem);
			if(model.isValidRef())
		        ctrlPrice.setScale(model.getRefItem().getScale());
			
			model.onSecChange();
			
			if(newText.length() >= 6) {
				check();
			}
			if(refItem != null)
			{
				// Writing the code back also updates model.securityProperty through the
				// bidirectional binding, and leaves the caret at the end with no selection.
				txtCode.setText(refItem.getCode());
				txtCode.selectEnd();
				txtCode.deselect();
			}
			if(model.isValidRef()) {
		    	  lbUnit.setText("股");
		    	  // A second lookup under "OIS" by market and code supplies the default
		    	  // subscription price, applied only when the result is a ConvertibleBond.
		    	  RefItem item = refMng.getItem("OIS", model.getRefItem().getMarket(), model.getSecurity());
		    	  if(item != null && item instanceof ConvertibleBond) {
		    		  ConvertibleBond bond = ConvertibleBond.class.cast(item);
		    		  model.setPrice(bond.getSubPrice());
		    	  }
	    		if(!PortfolioNewStockAcctDistModel.done) {
	    			this.alert.alert(Alert.AlertType.WARNING, "申购额度数据未加载完成, 请稍后重试");
	    			if(getClass().getSuperclass() == InstructionPortfolioNewStockPassivePart.class)
	    				clear();
    				return;
	    		}
					
		      } else {
		    	  // With no valid security, row selections are cleared and the price is reset to 0
		    	  // both in the model and in the editor text.
		    	  model.getAccDisModel().clearSelect();
		    	  model.setPrice(0);
		    	  priceSpn.getEditor().setText("0");
		      }
		});
	}
	
	/**
	 * Synchronous variant for callers that already hold a RefItem; unlike the text variant it
	 * calls check() unconditionally, which returns early for codes under six characters.
	 */
	protected void onSecurityChange(RefItem refItem){
		if(null == model) {
			System.out.println("model == null");
			return;
		}
		model.setRefItem(refItem);
		if(model.isValidRef())
	       ctrlPrice.setScale(model.getRefItem().getScale());
		
		model.onSecChange();
		check();
		if(refItem != null)
		{
			txtCode.textProperty().set(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
		}
		if(model.isValidRef()) {
	    	  lbUnit.setText("股");
	    	  RefItem item = refMng.getItem("OIS", model.getRefItem().getMarket(), model.getSecurity());
	    	  if(item != null && item instanceof ConvertibleBond) {
	    		  ConvertibleBond bond = ConvertibleBond.class.cast(item);
	    		  model.setPrice(bond.getSubPrice());
	    	  }
    		if(!PortfolioNewStockAcctDistModel.done) {
    			this.alert.alert(Alert.AlertType.WARNING, "申购额度数据未加载完成, 请稍后重试");
    			if(getClass().getSuperclass() == InstructionPortfolioNewStockPassivePart.class)
    				clear();
				return;
    		}
				
	      } else {
	    	  model.getAccDisModel().clearSelect();
	    	  model.setPrice(0);
	    	  priceSpn.getEditor().setText("0");
	      }
	}
	

	/**
	 * 复制表格内容到剪贴板，支持excel粘贴
	 */
	protected void copy(){
        StringBuilder clipboardString = new StringBuilder();
        clipboardString.append(portfolioCol.getText() + "\t" + accountCol.getText() + "\t" + secAcctCol.getText() + "\t" + availableCol.getText() 
        		+ "\t" + assetCol.getText() + "\t" + weightCol.getText() + "\t" + amountCol.getText() + "\t" + canSellCol.getText() 
				+ "\t" + productCol.getText() + "\t" + '\n');
		for(TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
			PortfolioAccountDistribution portfDis = item.getValue();
			clipboardString.append(portfDis.getPortfolio() + "\t" + "\t" + "\t" + portfDis.getPortfolio().getAvailable() 
					+ "\t" + portfDis.getPortfolio().getAssetAmt() + "\t" + portfDis.getWeight() + "\t" + portfDis.getCount()
					+ "\t" + portfDis.getCanSell() + "\t" + "\t" + '\n');
			for(TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()) {
				PortfolioAccountDistribution accDis = subItem.getValue();
				clipboardString.append("\t" + accDis.getAcc() + "\t" + "\t" + accDis.getAcc().getAvailable() 
						+ "\t" + accDis.getAcc().getAssetAmt() + "\t" + (accDis.getWeight() == 0 ? "" : accDis.getWeight()) + "\t" + accDis.getCount()
						+ "\t" + accDis.getCanSell() + "\t" + accDis.getAcc().getProductName() + "\t" + '\n');
				for(TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()) {
					PortfolioAccountDistribution secAccDis = secItem.getValue();
					clipboardString.append("\t\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t" + (secAccDis.getWeight() == 0 ? "" : secAccDis.getWeight())
							 + "\t" + secAccDis.getCount()
							+ "\t" + secAccDis.getCanSell() + "\t" + "\t" + '\n');
				}
			}
		}
        final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}
	
	/**
	 * Keeps only items under "OIS" whose sub-type is "新股申购"; every item returned there is cast to
	 * ConvertibleBond, so another type would throw.
	 */
	protected Collection<RefItem> getRefItems(){
		Collection<RefItem> list = new ArrayList<RefItem>();
		for(RefItem item: refMng.getItems(new String[] { "OIS" })) {
			ConvertibleBond bond = (ConvertibleBond)item;
			if(bond.getSubType().equals("新股申购")) {
				list.add((ConvertibleBond)item);
			}
		}
		return list;
	}
	
	protected void setPriceUnit(){
		lbUnit.setText("");
	}
	
	/***
	 * 表格行选择：根据同级节点的选中状态逐级更新上级节点
	 * @param treeItem 
	 */
	private void doCheckChildrenSelected(TreeItem<PortfolioAccountDistribution> treeItem) {
		TreeItem<PortfolioAccountDistribution> prtItem = treeItem.getParent();
		boolean isSelected = false;
		if(prtItem == null || prtItem.getValue() == null) {
			return;
		}
		for(TreeItem<PortfolioAccountDistribution> eachItem: prtItem.getChildren()) {
			if(eachItem.getValue().isSelected()) {
				isSelected = true;
				break; 
			}
		}
		prtItem.getValue().setSelected(isSelected);
		doCheckChildrenSelected(prtItem);
	}
	
	/**
	 * Deselects the other children of treeItem's parent, then checks whether any of those children
	 * have a selected child. If none do, it selects treeItem's first authorised child and repeats
	 * on it, so checking a portfolio can select its first authorised account and then that
	 * account's first authorised securities account. Each child needs a non-null NewStockAuth.
	 */
	private void doCheckParentSelected(TreeItem<PortfolioAccountDistribution> treeItem) {
		TreeItem<PortfolioAccountDistribution> prtItem = treeItem.getParent();
		boolean isSelected = false;
		if(prtItem == null || prtItem.getValue() == null)
			return;
		
		for(TreeItem<PortfolioAccountDistribution> fundItem: prtItem.getChildren()) {
			if(!fundItem.equals(treeItem))
				fundItem.getValue().setSelected(false);
			for(TreeItem<PortfolioAccountDistribution> eachItem: fundItem.getChildren()) {
				if(eachItem.getValue().isSelected()) {
					isSelected = true;
					break;
				}
			}
		}
		if(isSelected == false) {
			for(TreeItem<PortfolioAccountDistribution> e: treeItem.getChildren()) {
				if(e.getValue().getNewStockAuth().isAuth()) {
					e.getValue().setSelected(true);
					// Only the first authorised child is selected.
					doCheckParentSelected(e);
					break;
				}
			}
		}
	}
	
	/**
	 * One shared listener instance, so removing it before adding prevents duplicate registrations
	 * on the same tree item; refreshing on expand or collapse recomputes leaf highlighting, which
	 * depends on the parent being expanded.
	 */
	private InvalidationListener expandLst = ob -> portfolioTreeTable.refresh();

	/***
	 * 表格行勾选框单元格
	 */
	public class PortfolioCheckBoxCell<T> extends TreeTableCell<PortfolioAccountDistribution, Boolean> {
		private boolean isSingle = false;
		private boolean isDisable = false;
		private CheckBox boundCheckBox;
		private PortfolioAccountDistribution boundItem;
		
		public PortfolioCheckBoxCell(boolean isSingle, boolean isDisable) {
			this.isSingle = isSingle;
			this.isDisable = isDisable;
		}
		
		@Override
        public void updateItem(Boolean item, boolean empty) {
            // Unbinds the previous checkbox first so a reused cell no longer writes into the item
            // it showed before.
            super.updateItem(item, empty);
            if (boundCheckBox != null) {
                boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
                boundCheckBox = null;
                boundItem = null;
            }
            TreeTableRow<PortfolioAccountDistribution> row = this.getTreeTableRow();

            if (empty) {
            	setText(null);
                setGraphic(null);
                setText(null);
                getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
            } else {
            	if (getTreeTableRow().getItem() == null) {
                    return;
                }
            	// In single mode, mouse presses aimed at this cell are consumed before the row
            	// sees them.
            	if(isSingle) {
            		getTreeTableRow().addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            			if (event.getTarget() instanceof PortfolioCheckBoxCell) {
            				event.consume();
            			}
            		});
            	}
        	
                CheckBox checkBox = new CheckBox();
                // A new checkbox is bound on every update; the previous one is unbound at the next
                // update.
                checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
                boundCheckBox = checkBox;
                boundItem = getTreeTableRow().getItem();
                TreeItem<PortfolioAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
                // A column-wide disable wins; otherwise a row is disabled when its item is not
                // authorised for new-stock subscription.
                if(isDisable) {
                	checkBox.setDisable(true);
                } else if(treeItem != null && treeItem.getValue() != null && treeItem.getValue().getNewStockAuth() != null){
                	checkBox.setDisable(!treeItem.getValue().getNewStockAuth().isAuth());
                }
                if (treeItem == null) {
					return;
				}
                // An action event comes from user clicks, not from setSelected calls. The handler
                // updates ancestors, then pushes the new state to children and grandchildren,
                // clearing the siblings of each entry it selects, so one sibling group does not
                // end with several entries selected by this loop.
                checkBox.setOnAction(event -> {
                	doCheckChildrenSelected(treeItem);
                	TreeItem<PortfolioAccountDistribution> curItem = treeItem; 
                	curItem.getChildren().forEach(each->{
                		each.getValue().setSelected(treeItem.getValue().isSelected());
                		if(each.getValue().isSelected()) {
                			each.getParent().getChildren().forEach(acc->{
                				if(!acc.equals(each)) {
                					acc.getValue().setSelected(false);
                				}
                			});
                		}
                		if(!each.getChildren().isEmpty()) {
                			each.getChildren().forEach(subEach->{
                				subEach.getValue().setSelected(treeItem.getValue().isSelected());
                				if(subEach.getValue().isSelected()) {
                        			subEach.getParent().getChildren().forEach(sec->{
                        				if(!sec.equals(subEach)) {
                        					sec.getValue().setSelected(false);
                        				}
                        			});
                        		}
                			});
                		}
                	});
                });
                if(treeItem.isLeaf()) {
                	// A leaf behaves like a radio button within its account: checking it clears
                	// its siblings, then ancestors are updated and the row highlighted only while
                	// the parent is expanded.
                	checkBox.selectedProperty().addListener((ob, old, now)->{
                		TreeItem<PortfolioAccountDistribution> parent = treeItem.getParent();
                		if(now) {
                			parent.getChildren().forEach(each->{
                				if(!each.equals(treeItem))
                					each.getValue().setSelected(false);
                			});
                		}
                		doCheckChildrenSelected(treeItem);
                		row.pseudoClassStateChanged(
                				pcMxSelected, 
                				now && parent.isExpanded());
                	});

                	getTreeTableRow().pseudoClassStateChanged(
            				pcMxSelected, 
            				treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());

                } else {
                	// Checking a portfolio or account picks default authorised descendants via
                	// doCheckParentSelected and refreshes the table; unchecking clears every
                	// direct child.
                	checkBox.selectedProperty().addListener((ob, old, newV)->{
                		getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV);
                		if(newV) {
                			doCheckParentSelected(treeItem);
                			getTreeTableView().refresh();
                		} else {
                			treeItem.getChildren().forEach(each->{
                				each.getValue().setSelected(false);
                			});
                		}
                			
                	});
                	treeItem.expandedProperty().removeListener(expandLst);
                	treeItem.expandedProperty().addListener(expandLst);
                	getTreeTableRow().pseudoClassStateChanged(
            				pcMxSelected, 
            				treeItem.getValue().isSelected());
                }
                setGraphic(checkBox);
            }
        }
	}

	/**
	 * Lets the weight be edited only on securities-account rows, by binding editability to the
	 * row's isSecAcc property.
	 */
	private class WeightCell extends EditTreeTableCell<PortfolioAccountDistribution> {
		
		WeightCell(int scale) {
			super(scale);
		}
		
		@Override
		  public void updateItem(Number item, boolean empty) {
		    super.updateItem(item, empty);
		    	if (!empty && getTreeTableRow().getItem() != null)
			    	editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
	    }
	}
	
	/**
	 * Money values are blanked on securities-account rows, so amounts appear only for portfolio
	 * and account rows.
	 */
	private class MoneyCell extends EditTreeTableCell<PortfolioAccountDistribution> {
		
		MoneyCell(int scale) {
			super(scale);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			PortfolioAccountDistribution accItem = getTreeTableRow().getItem();
			if (!empty && accItem != null && accItem.isIsSecAcc()) {
				setText("");
			}		
		}
	}
		
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if(null == url)
			url = this.getClass().getSuperclass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		return url;
	}
}
