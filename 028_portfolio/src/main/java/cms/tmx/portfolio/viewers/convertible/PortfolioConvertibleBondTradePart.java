/*
 * Drives a JavaFX order panel for convertible-bond subscription orders spread over portfolios and
 * accounts. The code, side, price type, price, quantity and quantity-strategy controls are bound
 * two-way to the injected PortfolioConvertibleBondTradeModel. Picking a code through
 * auto-completion runs onSecurityChange, which updates the model's market item, default price,
 * unit and step. A tree table shows portfolio, account and security-account rows from the model's
 * distribution model, with copy and refresh in its context menu. order() runs validSecAcc and
 * valid(), may show a confirmation dialog, then submits through the model; initialize() has to run
 * before any of this.
 */
package cms.tmx.portfolio.viewers.convertible;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.NumberTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.portfolio.models.PortfolioConvertibleBondTradeModel;
import cms.tmx.portfolio.uitls.AccCollapseCell;
import cms.tmx.portfolio.uitls.PortfoCollapseCell;
import cms.tmx.portfolio.viewers.PortfolioCheckBoxCell;
import cms.tmx.portfolio.viewers.PortfolioTradePart;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortfolioConvertibleBondTradePart extends PortfolioTradePart {

	private static final Logger logger = LogManager.getLogger(PortfolioConvertibleBondTradePart.class);

	public static final int SECURITY_TYPE = 1;

	@FXML protected RadioButton buyRadio;       // 买
	@FXML protected RadioButton sellRadio;      // 卖
	@FXML protected TextField txtCode;   // 代码
	@FXML protected ComboBox<MxNode> cmbPriceType; // 价格类型
	@FXML protected Spinner<Double> priceSpn;     // 价格
	@FXML protected Spinner<Integer> quantitySpn;       // 数量
	@FXML protected ComboBox<MxNode> countStg;    // 数量策略
	@FXML private Label lbCountOne;	// 数量一 
	@FXML private Label lbCountTwo;
	@FXML private Label lbCountThree;
	@FXML private Label lbCountFour;
	@FXML protected Button btnOrder;              // 下单
	@FXML protected ComboBox<MxNode> cmbDist;       // 账户分配
	@Inject protected PortfolioConvertibleBondTradeModel model;
	@FXML private HBox hboxCounts;
	@Inject protected IRefDataMng refMng;
	@FXML private Label lbName;	// 名称
	@Inject protected MObjFactory of;
	@FXML private TextField txtSearch; // 账户搜索

	@FXML protected Label lbUnit;
	@FXML protected TreeTableView<PortfolioAccountDistribution> portfolioTreeTable;
	@FXML private TreeTableColumn<PortfolioAccountDistribution, Boolean> checkBoxCol;
	@FXML private TreeTableColumn<PortfolioAccountDistribution, Portfolio> portfolioCol;
	@FXML private TreeTableColumn<PortfolioAccountDistribution, CcsFundAccount> accountCol;
	@FXML private TreeTableColumn<PortfolioAccountDistribution, SecAccount> secAcctCol;
	@FXML protected TreeTableColumn<PortfolioAccountDistribution, Number> availableCol;
	@FXML private TreeTableColumn<PortfolioAccountDistribution, Number> assetCol;
	@FXML private TreeTableColumn<PortfolioAccountDistribution, Number> weightCol;
	@FXML private TreeTableColumn<PortfolioAccountDistribution, Number> amountCol;
	@FXML protected TreeTableColumn<PortfolioAccountDistribution, Number> canBuyCol;
	@FXML protected TreeTableColumn<PortfolioAccountDistribution, Number> canSellCol;

	/**
	 * Spinner controllers attached to the quantity and price spinners in initBind;
	 * onSecurityChange later changes the quantity step and the price scale.
	 */
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);

	private static final String INVALID_CODE = "无效代码";

	/**
	 * An event accepted by hSetCode is kept here with the flag set until applyPstEvent consumes
	 * it, either at once or on the next onSecurityChange.
	 */
	private boolean isPstEvent = false;
	private MEvent pstEvent = new MEvent();

	/**
	 * Set once a non-zero default price has been applied, so setPrePrice does not overwrite it; it
	 * is reset on every valid security change.
	 */
	protected boolean priceSettle = false;	// 价格是否填入
	protected SecSuggest spCode = new SecSuggest();
	private SecConverter secCvt;
	private ToggleGroup group = new ToggleGroup();

	/**
	 * Title for the order confirmation dialog; while empty, order() uses the default title
	 * instead.
	 */
	private String confirmSymbol = "";
	
	protected AutoCompletion<RefItem> autoCompletionNormal;

	/**
	 * Button captions that onBSChange shows for each side; subclasses can replace them through the
	 * setters.
	 */
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";

	/**
	 * Rebuilds the code suggestions from getRefItems whenever it is invalidated.
	 */
	private InvalidationListener lstnRefMng = ob -> {
		Collection<RefItem> list = getRefItems();
		spCode.setAllSuggestions(list);
	};

	/**
	 * Accepts an event only when its parent_id, upper-cased, contains the model's trade type and
	 * its security type equals that trade type exactly.
	 */
	private MEventHandler hSetCode = event -> {

		if (event.getStr("parent_id").toUpperCase().contains(model.getTradeType())
				&& event.getStr(MxDict.SEC_TYPE).equals(model.getTradeType())) {

			// The code text is set only if the field actually got focus; the comparison below then
			// decides whether the event is applied now or left for onSecurityChange.
			txtCode.requestFocus();
			if (txtCode.isFocused()) {
				txtCode.setText(event.getStr(MxDict.SEC_CODE));
			}

			pstEvent = event;
			isPstEvent = true;

			// If the field already holds the event's code, no auto-completion change will follow,
			// so the event is applied here.
			if(txtCode.getText().equals(event.getStr(MxDict.SEC_CODE))) {
				applyPstEvent();
			}

		}
	};

	@Inject
	public PortfolioConvertibleBondTradePart() {

	}

	@Override
	@FXML public void initialize() {
		// Order matters: the model must be created before user preferences are applied and before
		// bindings and the account tree read its properties. The inherited handlers (onRefChange,
		// changeUnit) read the parent's model and mktItem: they are this part's.
		super.model = model;
		mktItem = model.getMI();
		mktItem.refItemProperty().addListener(ob -> onRefChange());
		// Any change in the reference data manager refreshes the code suggestion list.
		refMng.changedProperty().addListener((InvalidationListener) ob -> {
			Collection<RefItem> list = getRefItems();
			spCode.setAllSuggestions(list);
		});
		model.create("0");
		initUserPre();
		initBind();
		createAcctTree();
	}

	@Override
	public void initUserPre() {
		// Links the preference model to this part and the model, then loads the stored settings. A
		// failure does not stop initialisation; it only queues an error alert on the FX thread.
		preModel.setType("6", "200052");
		preModel.setPart(this);
		model.setPreModel(preModel);
		{
			try {
				preModel.doSet();
			} catch (MException e) {
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "查询用户设置失败"));
			}
		}
	}

	private void initBind() {
		secCvt = of.create(SecConverter.class);

		// The suggestion source is emptied and then seeded with the current convertible-bond
		// subscription items.
		spCode.clearSuggestions();
		spCode.addPossibleSuggestions(getRefItems());

		autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
		// Each confirmed completion is handled on a later FX pulse: onSecurityChange receives the
		// new text, then the table is refreshed so per-account values are drawn again.
		autoCompletionNormal.changedProperty().addListener((ChangeListener) (ob, oldV, newV) -> {
			Platform.runLater(() -> {
				onSecurityChange((String) newV);
				portfolioTreeTable.refresh();
			});
		});

		txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6))); // filter（字符过滤器）
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			codeKeyPress(event);
		});
		// Losing focus with text in the field checks the code; gaining focus selects the whole
		// code.
		txtCode.focusedProperty().addListener((ob, old, newV) -> {		// 监听焦点
			loseFocus(newV);
		});
		// Binds the field to the model's security, so programmatic setText calls elsewhere also
		// update the model.
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());
		
		// 买卖
		buyRadio.setToggleGroup(group);
		sellRadio.setToggleGroup(group);
		// The user cannot pick the sell side; it can still be selected in code, as applyPstEvent
		// does.
		sellRadio.setDisable(true);
		// The listener is attached before the two-way binding, so if binding pulls a different
		// value from the model, onBSChange also runs for it.
		buyRadio.selectedProperty().addListener((ChangeListener) (ob, old, now) -> {	// 购买radio事件改变
			onBSChange((Boolean) old, (Boolean) now);
		});
		buyRadio.selectedProperty().bindBidirectional(model.buyProperty());

		// 价格类型
		cmbPriceType.setItems(model.getPriceStg().getNodes());		// 数据填充
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());// 双向绑定model设置的值
		// Any change of price type empties the price editor.
		cmbPriceType.valueProperty().addListener((InvalidationListener) ob -> {	// 切换价格类型时清空价格
			onPriceTypeChange();
		});

		// 价格
		// 控制器绑定spinner
		ctrlPrice.ctrl(priceSpn);
		// 限价
		priceDisableBind();
		// 双向绑定SD
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		// TAB and ENTER in the price editor are handled by priceKeyPress instead of normal focus
		// traversal.
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {// 价格框按下enter、tab
			priceKeyPress(event);
		});
		priceSpn.getEditor().setOnMouseClicked(event -> {	// textfield点击事件
			preModel.selectTwoOrAllPriceDecimal();
		});
		priceSpn.getEditor().setText("");	// 清空价格
		// The price editor is shown only while the selected price type's raw value is "50".
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {	// 创造BooleanBinding
			return cmbPriceType.getValue().getRaw().equals("50");
		}, cmbPriceType.valueProperty()));

		// 箭头样式调整
		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);

		setPriceUnit();

		// 数量
		ctrlCount.ctrl(quantitySpn);
		// 数量策略
		quantityDisableBind();
		// 双向绑定SI
		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
		// TAB and ENTER in the quantity editor are handled by quantityKeyPress.
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			quantityKeyPress(event);
		});
		quantitySpn.getEditor().setOnMouseClicked(event->{
			quantitySpn.getEditor().selectAll();
		});
		quantitySpn.getEditor().clear();//设为空值
		
		// The quick-quantity labels are shown under the same condition that enables the quantity
		// spinner: count strategy raw value "1".
		hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(()->{
			return model.getCountStg().is("1");
		},model.countStgProperty()));

		// 数量策略
		countStg.setItems(model.getCountStg().getNodes());
		// As with the side radio, this listener is attached before binding to the model, so a
		// value pulled in on binding also reaches onCountStgChange.
		countStg.valueProperty().addListener((ChangeListener) (ob, old, now) -> {
			onCountStgChange((MxNode) now);
		});
		countStg.valueProperty().bindBidirectional(model.countStgProperty());
		countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
			cmbStgKeyPress(event);
		});
	}

	/**
	 * The price spinner is enabled only for a limit price, and the binding is re-evaluated on each
	 * price-strategy change.
	 */
	protected void priceDisableBind() {
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			return !model.isLimitPrice();		// 即时价格不能输入
		}, model.priceStgProperty()));
	}

	/**
	 * The quantity spinner is enabled only while the count strategy is "1"; otherwise the quantity
	 * is not typed in.
	 */
	protected void quantityDisableBind(){
		quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(()->{
			return !model.getCountStg().is("1");
		},model.countStgProperty()));
	}

	/**
	 * TAB sends focus back to the code with its text selected. ENTER focuses the price, places the
	 * order, then reselects the price digits. Both keys are consumed, so default traversal does
	 * not happen.
	 */
	protected void quantityKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			order();
			preModel.selectTwoOrAllPriceDecimal();
			key.consume();
		}
	}
	
	@Override
	protected void setPriceUnit() {
		lbUnit.setText("股");
	}

	/**
	 * TAB and ENTER move to the quantity only when the count strategy is "1", the one case where
	 * that spinner is enabled; otherwise focus stays on the price. The key is consumed in both
	 * cases.
	 */
	private void priceKeyPress(KeyEvent key) {	// 价格框获得焦点并按enter或者tab
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			if(countStg.getValue().getRaw().equals("1")) {
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			}
			key.consume();	// 处理
		}
	}

	private void onPriceTypeChange() {
		priceSpn.getEditor().setText("");
	}

	/**
	 * UI work is deferred to the FX thread. true selects the buy caption with the btnRed style,
	 * false the sell caption without it; the preference model is then told of the side, and the
	 * layout is redone.
	 */
	@Override
	protected void onBSChange(Boolean old, Boolean now) {

		Platform.runLater(() -> {
			Date time = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			logger.info(df.format(time)+"开始买卖切换");
			if (now) {
				btnOrder.setText(getBuySymbol());
				CssUtils.addStyleClass(btnOrder, "btnRed");	// 改变style
				logger.info("可转债申购投组指令执行买");
			} else {
				btnOrder.setText(getSellSymbol());
				CssUtils.removeStyleClass(btnOrder, "btnRed");	// 改变style
				logger.info("可转债申购投组指令执行卖");
			}
			logger.info("最终结果显示"+btnOrder.getText());
			preModel.onBsChange(now);// 买卖改变
			layout();
		});
	}

	public void setBuySymbol(String buySymbol) {
		this.buySymbol = buySymbol;
	}

	public void setSellSymbol(String sellSymbol) {
		this.sellSymbol = sellSymbol;
	}

	public String getBuySymbol() {
		return buySymbol;
	}

	public String getSellSymbol() {
		return sellSymbol;
	}

	/**
	 * Only non-empty text is checked on focus loss. Selection on focus gain is deferred so that it
	 * happens after the focus change has been handled.
	 */
	private void loseFocus(Boolean val) {
		if (!val && txtCode.getText().length() > 0) {
			check();
		} else if (val) {
			Platform.runLater(() -> {
				txtCode.selectAll();
			});
		}
	}

	/**
	 * Builds a fresh list on each call from the reference manager's "OIS" items, keeping those
	 * whose subtype is 可转债申购; every item in that list is cast to ConvertibleBond.
	 */
	protected Collection<RefItem> getRefItems() {
		Collection<RefItem> list = new ArrayList<>();
		for (RefItem item : refMng.getItems("OIS")) {
			ConvertibleBond bond = (ConvertibleBond)item;
			if (bond.getSubType().equals("可转债申购")){
				list.add((ConvertibleBond)item);
			}
		}
		return list;
	}

	/**
	 * Called on the FX thread after auto-completion changes. Stored event handling, price defaults
	 * and unit setup all depend on the RefItem set here.
	 */
	protected void onSecurityChange(String newText) {
		// 设置refitem
		RefItem refItem = null;
		// The RefItem is taken from the code field's user data; anything else, including null,
		// clears the model's reference.
		Object userData = txtCode.getUserData();
		if( userData instanceof RefItem) {
			refItem = RefItem.class.cast(userData);
		}
		model.getMI().setRefItem(refItem);
		// The price spinner's decimal places follow the security's scale.
		if (model.isValidRef()) {
			ctrlPrice.setScale(mktItem.getRefItem().getScale());	// 设置小数位
		}
		
		model.onSecChange();
		preModel.onCountStgChange(buyRadio.isSelected());
		// Codes shorter than six characters are not checked, so partial input does not show the
		// invalid-code text.
		if (newText.length() >= 6) {
			check();	//判定名字是否无效代码
		}

		//根据refItem设置Textfield中内容
		if (refItem != null) {
			txtCode.textProperty().set(refItem.getCode());// 设置内容
			txtCode.selectEnd();
			txtCode.deselect();
		}
		// Here a stored event is applied after the code has been resolved.
		if(isPstEvent) {//处理自定义事件
			applyPstEvent();
		}

		if (model.isValidRef()) {
			priceSettle = false;
			setPrePrice();
		}

		// Deferred to a later pulse, so the subscription price set below replaces any default that
		// setPrePrice applied above.
		Platform.runLater(() ->{

			// With market XSHG the unit label is 手 and the quantity step 1; any other market uses
			// 张 with step 10.
			if(model.isValidRef()) {
				// 根据市场设置单位
				if(mktItem.getRefItem().getMarket().equals("XSHG")) {
					lbUnit.setText("手");
					ctrlCount.setUnit(1);
				}else{
					lbUnit.setText("张");
					ctrlCount.setUnit(10);
				}
				// The price is set only when the lookup by market and current security returns a
				// ConvertibleBond; for a null or other item the price is left as it was.
				RefItem item = refMng.getItem("OIS", model.getMI().getRefItem().getMarket(), model.getSecurity());
				if(item != null && item instanceof ConvertibleBond) {
					ConvertibleBond bond = ConvertibleBond.class.cast(item);	// 强转
					model.setPrice(bond.getSubPrice());
				}
			}
		});
	}

	/**
	 * Applies the stored event once: clears isPstEvent, then sets count, price and side.
	 */
	private void applyPstEvent() {
		isPstEvent = false;
		model.setCount(pstEvent.getInt(MxDict.COUNT));
		// The price is taken from the first entry of the buy handicap list once that list has
		// loaded.
		if (!mktItem.getListBuyHandicap().isEmpty()) {
			model.setPrice(mktItem.getListBuyHandicap().get(0).getPrice());
		}
		(pstEvent.getBool(MxDict.SIDE_SELL) ? sellRadio : buyRadio).setSelected(true);
	}

	/**
	 * Applies the preference default for the current side only when the price is not positive and
	 * no default has settled yet. Example: a default of 0 sets the price to 0 but leaves
	 * priceSettle false, so a later call may still apply a non-zero default.
	 */
	protected void setPrePrice() {
		if (!(model.getPrice() > 0.00) && !priceSettle) {
			model.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
			if (preModel.getDefPrice(buyRadio.isSelected()) != 0.00) {
				priceSettle = true;
			}
		}
	}

	/**
	 * Leaves the name label alone for codes under six characters and for a valid, trading
	 * security; that label otherwise shows the model's name through its binding.
	 */
	protected void check() {
		if (txtCode.getText().length() < 6) {
			return;
		}

		RefItem ref = mktItem.getRefItem();
		// A missing reference, an empty name or no valid reference in the model all show the
		// invalid-code text and end the check.
		if (ref == null || ref.getName().equals("") || model.getValidRef() == null) {
			lbName.setText(INVALID_CODE);	// 无效代码
			return;
		}

		// For a suspended security the market status replaces the name.
		if (mktItem.getStop().getValue() == true) {
			lbName.setText(mktItem.getStatus());
			return;
		}
	}

	@Override
	protected void createAcctTree() {
		// 分配策略
		cmbDist.setItems(model.getDistStg().getNodes());
		// The distribution strategy and account search text are kept in the model; the search
		// accepts up to 16 letters or digits.
		cmbDist.valueProperty().bindBidirectional(model.distStgProperty());
		txtSearch.textProperty().bindBidirectional(model.getAccDisModel().searchSecProperty());
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

		// 处理列
		// 基金
		portfolioCol.setCellValueFactory(data -> data.getValue().getValue().portfolioProperty());
		// Whether the accounting model is single is read when each cell is created, not bound.
		portfolioCol.setCellFactory(column -> {
			return new PortfoCollapseCell<>(model.getAccDisModel().isSingle());	// 单基金
		});
		// 账户
		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> {
			return new AccCollapseCell<>(model.getAccDisModel().isSingle());
		});
		// 证券账号
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
		// 总可用量
		availableCol.setCellValueFactory(data -> data.getValue().getValue().isPortDist() ?
				data.getValue().getValue().getPortfolio().availableProperty() :
				data.getValue().getValue().getAcc() == null ?
						new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().availableProperty());
		// Available volume comes from the portfolio on portfolio-distribution rows and from the
		// account otherwise, with a constant 0 when the row has no account; MoneyCell blanks it on
		// security-account rows.
		availableCol.setCellFactory(column -> {
			return new MoneyCell(2);
		});
		// 可买量
		canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
		canBuyCol.setCellFactory(column -> {	// 自定义
			return new NumberTreeTableCell();
		});
		// 可卖量
		canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());
		canSellCol.setCellFactory(column -> {
			return new NumberTreeTableCell();
		});

		canBuyCol.setEditable(false);
		canSellCol.setEditable(false);

		// Both columns are hidden while the accounting model reports a repo.
		model.getAccDisModel().repoProperty().addListener((ChangeListener<Boolean>)(ob,old,newV)->{
			canBuyCol.setVisible(!newV);
			canSellCol.setVisible(!newV);
		});

		// 总资产
		assetCol.setCellValueFactory(data -> data.getValue().getValue().isPortDist() ?
				data.getValue().getValue().getPortfolio().assetAmtProperty() :
				data.getValue().getValue().getAcc() == null ?
						new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().assetAmtProperty());
		// Total assets are taken like available volume: from the portfolio, from the account, or 0
		// without an account.
		assetCol.setCellFactory(column -> {
			return new MoneyCell(2);
		});
		// 权重
		weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
		// WeightCell makes the weight editable only on portfolio-distribution rows and blanks it
		// elsewhere.
		weightCol.setCellFactory(column -> {
			return new WeightCell(0);
		});
		// 数量
		amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
		amountCol.setCellFactory(column -> {
			return new NumberTreeTableCell();
		});

		// 选中框
		checkBoxCol.setCellFactory(column -> {
			// The check box cell gets the single flag and the inverted active flag as they are at
			// cell creation.
			return new PortfolioCheckBoxCell<PortfolioAccountDistribution>(
					model.getAccDisModel().isSingle(), !model.getAccDisModel().isActive());
		});

		// The root is hidden, so the portfolio rows appear at the top level.
		portfolioTreeTable.setRoot(model.getAccDisModel().getRoot());
		portfolioTreeTable.setShowRoot(false);
		portfolioTreeTable.sort();
		portfolioTreeTable.refresh();
		portfolioTreeTable.setPlaceholder(new Label());
		// Table editing follows the accounting model's active flag.
		portfolioTreeTable.editableProperty().bind(model.getAccDisModel().activeProperty());
		availableCol.setEditable(false);
		assetCol.setEditable(false);

		// 右击菜单
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);	// 添加复制
		menu.getItems().add(itemRefresh);
		portfolioTreeTable.setContextMenu(menu);

		// Refresh reloads the distribution through the accounting model; Copy puts the tree as
		// tab-separated text on the system clipboard.
		itemRefresh.setOnAction(event -> {
			model.getAccDisModel().refresh();
		});// 刷新
		itemCopy.setOnAction(event -> {
			copy();
		});// 复制

		acctTreeSupplement();
	}
	
	@Override
	protected void acctTreeSupplement() {
		// The distribution combo is enabled only for count strategies "1" and "5"; for example "3"
		// disables it. The listener runs only on later changes of the strategy.
		model.countStgProperty().addListener(ob->{
			String stg = model.getCountStg().getRaw();
			if(stg.equals("1") || stg.equals("5")) {
				cmbDist.setDisable(false);
			}else{
				cmbDist.setDisable(true);
			}
		});

		// Replaces the factory set in createAcctTree, so can-buy values are drawn with scale 0 and
		// blanked on security-account rows.
		canBuyCol.setCellFactory(column -> {
			return new MoneyCell(0);
		});
		
		// Called last, after all columns and cell factories are set.
		TableUtils.orgnizeClmWidth(portfolioTreeTable); //整理列宽
	}

	/**
	 * Another path for setting a reference item. Unlike onSecurityChange, it clears the price and
	 * quantity editors first and does no unit setup, event handling or subscription-price lookup.
	 */
	protected void doChange(RefItem refItem, String newText) {
		model.getMI().setRefItem(refItem);

		//重选时清空输入
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		
		// The price scale follows the new reference, as in onSecurityChange.
		if (model.isValidRef()) {
			ctrlPrice.setScale(mktItem.getRefItem().getScale());	// 设置小数位
		}
		model.onSecChange();
		preModel.onCountStgChange(buyRadio.isSelected());

		if (refItem != null) {
			txtCode.setText(refItem.getCode());// 设置内容
		}
		// Moves the caret to the end with no selection even when refItem is null.
		txtCode.selectEnd();
		txtCode.deselect();

		// 长度为6则检查
		if (newText.length() >= 6) {
			check();
		}

		// A valid reference resets priceSettle so that setPrePrice can apply the side's default
		// again.
		if (model.isValidRef()) {
			priceSettle = false;

			setPrePrice();
		}
	}
	
	
	/**
	 * @description:复制信息
	 *
	 */
	private void copy() {

		StringBuilder clipboardString = new StringBuilder();

		// The header row uses the column titles. Every row ends with a tab before the newline.
		clipboardString.append(portfolioCol.getText() + "\t" + accountCol.getText() + "\t" + secAcctCol.getText() + "\t"
				+ availableCol.getText() + "\t" + assetCol.getText() + "\t" + weightCol.getText() + "\t"
				+ amountCol.getText() + "\t" + canBuyCol.getText() + "\t" + canSellCol.getText() + "\t" + '\n');

		// 多基金
		for (TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
			// Portfolio rows fill every column but account and security account.
			PortfolioAccountDistribution portfDis = item.getValue();

			clipboardString.append(portfDis.getPortfolio() + "\t" + "\t" + "\t" + portfDis.getPortfolio().getAvailable()
					+ "\t" + portfDis.getPortfolio().getAssetAmt() + "\t" + portfDis.getWeight() + "\t"
					+ portfDis.getCount() + "\t" + portfDis.getCanBuy() + "\t" + portfDis.getCanSell() + "\t" + '\n');
			// 多账户
			for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()) {
				PortfolioAccountDistribution accDis = subItem.getValue();

				// Account rows start one tab in, under the account column; the available and
				// assets values come from the account.
				clipboardString.append("\t" + accDis.getAcc() + "\t" + "\t" + accDis.getAcc().getAvailable() + "\t"
						+ accDis.getAcc().getAssetAmt() + "\t" + 
						(accDis.getWeight() == 0 ? "" : 0) + "\t"
						+ accDis.getCount() + "\t" + accDis.getCanBuy() + "\t" + accDis.getCanSell() + "\t" + '\n');

				// 多证券账号
				for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()) {
					PortfolioAccountDistribution secAccDis = secItem.getValue();

					// Security-account rows start two tabs in and leave the available and asset
					// columns empty.
					clipboardString.append("\t\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t"

							+ (secAccDis.getWeight() == 0 ? "" : 0) + "\t"
							+ secAccDis.getCount() + "\t" + secAccDis.getCanBuy() + "\t" + secAccDis.getCanSell()
							+ "\t"
							+ '\n');
				}
			}
		}

		final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	@FXML
	@Override
	public void order() {
		
		// The model checks security accounts before valid() runs, so valid() sees the result of
		// that step.
		model.validSecAcc();
		
		if (this.valid()) {
			try {
				// With the preference on, the dialog receives the reference item, price strategy,
				// unit label and entrust list; the order is submitted only if OK is pressed.
				if (preModel.isPopBeforeOrder()) {
					CcsEntrustConfirmDialog confirmDialog = of.create(CcsEntrustConfirmDialog.class);

					confirmDialog.setRefItem(mktItem.getRefItem());

					confirmDialog.setPriceStg(model.getPriceStg());
					confirmDialog.setUnit(lbUnit.getText());

					confirmDialog.setList(model.getEntrustList(true));

					// The dialog title is confirmSymbol, or 下单确认 when it is empty.
					MxDialog dialog = df.create(confirmDialog, 
							StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol );

					if (dialog.launch() == ButtonType.OK) {
						doAction();
						logger.info("可转债申购投组指令下单");
					}
				} else {
					doAction();
				}
			} catch (MException e) {
				// A failed submission is logged and shown in an error alert; nothing is retried.
				logger.error("可转债申购投组指令下单失败" + e.getMessage());
				alert.alert(Alert.AlertType.ERROR, "下单失败：" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the model's submit result, which order() does not use; subclasses can override this
	 * to submit differently.
	 */
	protected String doAction() throws MException {
		return model.submitOrder();
	}

	/**
	 * Stops at the first failing rule, passing its tip to alert.check, in this order: valid code,
	 * price, selected security account, quantity, protection price, repo side.
	 */
	@Override
	public boolean valid() {
		//判断是否正确的ref
		String tip1 = "请输入有效代码";
		if (!alert.check(model.isValidRef(), Alert.AlertType.WARNING, tip1)) {
			return false;
		}
		
		if(!priceValid()) {
			return false;
		}

		String tip4 = "未选择证券账号";
		if (!alert.check(model.SelectedNumValid(), Alert.AlertType.WARNING, tip4)) {
			return false;
		}

		String tip5 = "交易数量不合法";
		// The count must be non-negative and also pass the model's own count check.
		if (!alert.check(model.getCount() >= 0 && model.isCountValid(), Alert.AlertType.WARNING, tip5)) {
			return false;
		}

		String tip6 = "保护价格需要大于0，小于1万元，请重新输入";
		// Applies only to a STAR security with a market price. For example, a protection price of
		// 12000 fails both sides of the OR and is rejected, while a non-STAR security passes at
		// once.
		if (!alert.check(!(model.isStar() && model.isMktPrice()) 
				|| (model.isStar() && model.getPriceProtected() > 0 && model.getPriceProtected() < 10000),
				Alert.AlertType.WARNING, tip6)) {
			return false;
		}

		// For a REPO reference the buy side is rejected.
		if(model.getValidRef().getType().equals("REPO")) {
			String tip7 = "投组不支持正回购业务";
			if (!alert.check(!model.isBuy(), Alert.AlertType.WARNING, tip7)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A price is required only for limit or after-hours prices that are not unlimited. Example: a
	 * limit price of 0 without the unlimited flag fails; a market price passes whatever its value.
	 */
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		if (!alert.check(!(model.isLimitPrice() || model.isAfterHoursPrice()) || model.isUnlimited() || model.getPrice() > 0,
				Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		return true;
	}

	@Override
	public MarketItem getMarketItem() {
		return this.mktItem;
	}

	/**
	 * Sets the title used by order() for its confirmation dialog.
	 */
	protected void setDialogSymbol(String symbol) {
		confirmSymbol = symbol;
	}

	/**
	 * Quick-quantity label accessors for the inherited code.
	 */
	@Override
	public Label getLbCountOne() {
		return lbCountOne;
	}

	public void setLbCountOne(Label lbCountOne) {
		this.lbCountOne = lbCountOne;
	}

	@Override
	public Label getLbCountTwo() {
		return lbCountTwo;
	}

	public void setLbCountTwo(Label lbCountTwo) {
		this.lbCountTwo = lbCountTwo;
	}

	@Override
	public Label getLbCountThree() {
		return lbCountThree;
	}

	public void setLbCountThree(Label lbCountThree) {
		this.lbCountThree = lbCountThree;
	}

	@Override
	public Label getLbCountFour() {
		return lbCountFour;
	}

	public void setLbCountFour(Label lbCountFour) {
		this.lbCountFour = lbCountFour;
	}
	
	@Override
	public RefItem getValidRef() {
		return model.getValidRef();
	}

	/** The quick-quantity labels fill this panel's model (the one its spinner is bound to). */
	@Override
	public void setCount(Long count) {
		model.setCount(count);
	}
	
	/**
	 * Number cell that blanks its text on security-account rows, leaving the value shown on
	 * portfolio and account rows.
	 */
	private class MoneyCell extends EditTreeTableCell<PortfolioAccountDistribution>	{
		MoneyCell(int scale) {
			super(scale);
		}
		
		@Override
		public void updateItem(Number item, boolean empty){
			super.updateItem(item, empty);
			// The row item is read from the table row; the cell's text is blanked only when the
			// cell is not empty and that item is a security account.
			PortfolioAccountDistribution accItem = this.getTreeTableRow().getItem();
			
			if(!empty && accItem != null ) {
				if(accItem.isIsSecAcc())
					setText("");
			}
		}
	}
		
	/**
	 * Number cell for the weight column, editable only while its row is a portfolio distribution.
	 */
	private class WeightCell extends EditTreeTableCell<PortfolioAccountDistribution>	{

		WeightCell(int scale) {
			super(scale);
		}
		
		@Override
		public void updateItem(Number item, boolean empty){
			super.updateItem(item, empty);
			
			if(!empty && getTreeTableRow().getItem() != null ) {
				// The cell's editable flag is bound to the current row's portDist property each
				// time it updates.
				editableProperty().bind(this.getTreeTableRow().getItem().portDistProperty());
				if(!getTreeTableRow().getItem().isPortDist())
					setText("");
			}
		}
	}
}
