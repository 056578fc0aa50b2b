/*
 * Drives a rights-issue subscription order screen: the user picks a security code from
 * autocomplete suggestions, sets a price strategy, price and quantity, and ticks fund and
 * securities accounts in a tree table, then order() validates, shows a confirmation dialog and
 * submits. Controls are bound both ways to the injected InstructionRationedStockModel, which holds
 * the code, name, price, count and strategies, and owns the account distribution model whose root
 * the tree displays and submission reads. initialize() must run after injection, because it
 * registers listeners, sets up the controls and then builds the tree. Subclasses customise the
 * flow through setBtnOrderText, setPriceUnit, doAction and afterOrder. Several checks behave
 * differently when the runtime class directly extends InstructionRationedStockPassivePart.
 */
package cms.tmx.stock.views.rationed;

import static cms.tmx.javafx.utils.CssUtils.addStyleClass;
import static cms.tmx.javafx.utils.MxBindings.bindSD;
import static cms.tmx.javafx.utils.MxBindings.bindSI;
import static javafx.beans.binding.Bindings.createBooleanBinding;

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
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.RationedStock;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.stock.models.InstructionRationedStockModel;
import cms.tmx.stock.models.RationedStockAcctDistModel;
import cms.tmx.stock.models.RightsIssueModel;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.trade.views.CcsTradePart;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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
import javafx.scene.control.TreeTableColumn.CellDataFeatures;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base part that subclasses extend; getFXMLLocation lets a subclass with no FXML of its own load
 * the layout named after its direct superclass.
 */
public class InstructionRationedStockBasePart extends MxPart {

	/**
	 * Security code input, kept in sync with model.securityProperty(); its key, focus and
	 * autocompletion listeners drive the code lookup.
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
	 * Top-level rows hold fund accounts (getAcc) and their children hold securities accounts
	 * (getSecAcc); the root comes from the account distribution model, so ticks made here are what
	 * doAction submits.
	 */
	@FXML
	protected TreeTableView<CcsAccountDistribution> acctTreeTable;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, String> accNameCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> availableCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> assetCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> weightCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> amountCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, String> productCol;
	@FXML
	protected Button btnOrder;
	@FXML
	protected ComboBox<MxNode> cmbAccFilter;
	@FXML
	protected TextField txtSearch;

	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;
	/**
	 * Supplies the subscribable stock list used as autocomplete suggestions; its changedProperty
	 * triggers lstnRefMng.
	 */
	@Inject
	protected RightsIssueModel rIssueModel;
	@Inject
	protected MEventService es;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MObjFactory of;
	@Inject
	protected DialogFactory df;
	@Inject
	protected UserPreOrderTips setTips;
	@Inject
	protected IRefDataMng refMng;

	final static PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	final static PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	final static PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

	/**
	 * Shown in the name label when check() finds no usable reference item for a full-length code.
	 */
	private static final String INVALID_CODE = "无效代码";
	private SecConverter secCvt;

	/**
	 * 定义日志对象
	 */
	public final static Logger logger = LogManager.getLogger(CcsTradePart.class);

	@Inject
	protected ExecutorService exe;

	/**
	 * 价格数字选取控件
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
	/**
	 * 数量数字选取控件
	 */
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

	/**
	 * AutoComplete组件
	 */
	protected SecSuggest spCode = new SecSuggest();

	/**
	 * Reloads every suggestion when rIssueModel changes; kept as a field because it is registered
	 * only through a WeakInvalidationListener, and this strong reference keeps it alive for the
	 * part's lifetime.
	 */
	private InvalidationListener lstnRefMng = ob -> {
		Collection<RefItem> list = getRefItems();
		spCode.setAllSuggestions(list);
	};

	public static final int SECURITY_TYPE = 1;

	@Inject
	protected InstructionRationedStockModel model;

	/**
	 * Passed to the confirmation dialog in order(); subclasses may replace it through
	 * setBuySymbol.
	 */
	private String buySymbol = "配股申购";
	/**
	 * Prefix of the result alert in submitOrder; empty unless a subclass or caller sets it.
	 */
	private String confirmSymbol = "";

	/**
	 * Every checkbox cell receives this part, so the cell can call back into it.
	 */
	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = data -> createCheckBoxCell(data);

	/**
	 * destroy
	 */
	@PreDestroy
	protected void close() {

	}

	/**
	 * 初始化代码、交易方向等一些下单控件
	 */
	protected void initControls() {
		// 初始化Autocomplete
		this.secCvt = of.create(SecConverter.class);
		// Seeds the suggestions once; later updates arrive through lstnRefMng.
		spCode.setAllSuggestions(getRefItems());
		// Fires onCodeChanged whenever the autocompletion binding reports a change, which defers
		// onSecurityChange(String) to a later pulse on the FX thread.
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty().addListener((ob, oldV, newV) -> {
			onCodeChanged(ob, oldV, newV);
		});
		// Restricts typed input to letters and digits; the SecFilter also receives the value 6.
		txtCode.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*", 6)));
		// Registered as an event filter so TAB and ENTER reach codeKeyPress before the TextField's
		// own handling and can be consumed there.
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			onCodeKeyPressed(event);
		});
		txtCode.focusedProperty().addListener((ob, oldV, newV) -> {
			onCodeFocusChanged(ob, oldV, newV);
		});

		// Two-way binding: clearing or rewriting txtCode also changes the model's security, and
		// the reverse also holds.
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());

		// 价格调整
		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
		ctrlPrice.ctrl(priceSpn);
		// The price spinner is enabled only under a limit-price strategy; the binding is
		// recomputed each time priceStgProperty changes.
		priceSpn.disableProperty().bind(createBooleanBinding(() -> {
			return !model.isLimitPrice();
		}, model.priceStgProperty()));
		bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			onPriceKeyPressed(event);
		});
		// Blanks the editor after binding so the field starts empty until a security supplies its
		// subscription price.
		priceSpn.getEditor().setText("");
		// The editor is visible only while the selected price node's raw value equals "50"; it is
		// re-evaluated on each selection change.
		priceSpn.getEditor().visibleProperty().bind(createBooleanBinding(() -> {
			return cmbPriceType.getValue().getRaw().equals("50");
		}, cmbPriceType.valueProperty()));

		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);

		// Resets the unit label; onSecurityChange later fills it from QueryUtils.getUnit for a
		// valid RationedStock.
		setPriceUnit();
		// 数量调整
		ctrlCount.ctrl(quantitySpn);
		// Keeps the quantity editor text and model.countProperty linked, so clear() setting the
		// count to 0 is reflected in the spinner.
		bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			onQuantityKeyPressed(event);
		});
		// Selecting everything on click lets a newly typed number replace the old one.
		quantitySpn.getEditor().setOnMouseClicked(event -> {
			onQuantityClicked(event);
		});
	}

	/**
	 * 初始化分配方式下拉框一级帐号树
	 */
	protected void createAcctTree() {

		cmbDist.setItems(model.getDistStg().getNodes());
		cmbDist.valueProperty().bindBidirectional(model.distStgProperty());
		// The account model signals recalculated values through changedProperty; refreshing makes
		// the visible cells re-read them.
		model.getAccDisModel().changedProperty().addListener((InvalidationListener) ob -> {
			acctTreeTable.refresh();
		});

		// 帐号分组模式
		cmbAccFilter.setItems(model.getAccFilterStg().getNodes());
		// Binds the account grouping combo to the model's filter strategy in both directions.
		cmbAccFilter.valueProperty().bindBidirectional(model.accFilterStgProperty());

		// 证券代码搜索
		txtSearch.textProperty().bindBidirectional(model.getAccDisModel().searchSecProperty());
		// The account search box accepts up to 16 letters or digits and feeds the account model's
		// searchSecProperty.
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

		// 帐号树设置
		accountCol.setCellValueFactory(data -> {
			return accountValue(data);
		});
		accountCol.setCellFactory(data -> {
			return createAccountCell(data);
		});
		accNameCol.setCellValueFactory(data -> {
			return accountNameValue(data);
		});
		secAcctCol.setCellValueFactory(data -> {
			return secAccountValue(data);
		});
		availableCol.setCellValueFactory(data -> {
			return availableValue(data);
		});
		availableCol.setCellFactory(data -> {
			return createAvailableCell(data);
		});
		canSellCol.setCellValueFactory(data -> {
			return canSellValue(data);
		});
		assetCol.setCellValueFactory(data -> {
			return assetValue(data);
		});
		assetCol.setCellFactory(data -> {
			return createAssetCell(data);
		});
		weightCol.setCellValueFactory(data -> {
			return weightValue(data);
		});
		weightCol.setCellFactory(data -> {
			return createWeightCell(data);
		});
		amountCol.setCellValueFactory(data -> {
			return countValue(data);
		});
		// Checkbox cells come from checkBoxFactory; there is no value factory for this column.
		checkBoxCol.setCellFactory(checkBoxFactory);

		productCol.setCellValueFactory(data -> {
			return productValue(data);
		});
		// Showing the model's own root means submission and copy work on the same items the user
		// sees; the root itself is hidden so fund accounts appear as top-level rows.
		acctTreeTable.setRoot(model.getAccDisModel().getRoot());
		acctTreeTable.setShowRoot(false);
		acctTreeTable.sort();
		acctTreeTable.refresh();

		// An empty label replaces the table's default placeholder text when there are no rows.
		acctTreeTable.setPlaceholder(new Label());
		// The table is editable but available and asset are not; weight editability is decided per
		// row by WeightCell.
		acctTreeTable.setEditable(true);
		availableCol.setEditable(false);
		assetCol.setEditable(false);

		// The context menu offers copy of the whole tree to the clipboard and a reload of the
		// account data.
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		acctTreeTable.setContextMenu(menu);

		itemRefresh.setOnAction(event -> {
			onRefreshClicked(event);
		});
		itemCopy.setOnAction(event -> {
			onCopyClicked(event);
		});
		// Adjusts column widths through the shared TableUtils helper once all columns are
		// configured.
		TableUtils.orgnizeClmWidth(acctTreeTable);
	}

	/**
	 * 代码焦点监听
	 * 
	 * @param val 代码焦点
	 */
	private void loseFocus(Boolean val) {
		// Losing focus with some text runs check(); gaining focus selects the whole code, deferred
		// with runLater so it happens after the current focus event has been processed.
		if (!val && txtCode.getText().length() > 0) {
			check();
		} else {
			if (val) {
				Platform.runLater(() -> txtCode.selectAll());
			}
		}
	}

	/**
	 * 证券简称回填
	 */
	protected void check() {
		// Codes shorter than 6 characters leave the name label untouched.
		if (txtCode.getText().length() < 6)
			return;
		RefItem ref = model.getRefItem();
		// The name label shows INVALID_CODE when there is no ref item, its name is empty, or the
		// model reports no valid ref.
		if (ref == null || ref.getName().equals("") || model.getValidRef() == null) {
			lbName.setText(INVALID_CODE);
			return;
		}
		// The cast relies on the model's ref item being a RationedStock; any other RefItem type
		// would throw ClassCastException here.
		RationedStock bond = (RationedStock) ref;

		// 创业板股票特殊标识提示
		if (bond.isGem()) {
			Tooltip tooltip = new Tooltip();
			StringBuilder builder = new StringBuilder();
			builder.append(bond.getNoProfit() == 0 ? "已盈利" : "未盈利");
			builder.append("\r\n");
			builder.append(bond.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异");
			builder.append("\r\n");
			builder.append(bond.getIsRegistration() == 0 ? "非注册制" : "注册制");
			builder.append("\r\n");
			builder.append(bond.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架");
			builder.append("\r\n");
			tooltip.setText(builder.toString());
			lbName.setTooltip(tooltip);
			lbName.setText(bond.getName());
		} else {
			lbName.setText(bond.getName());
			// Clears the tooltip so one left over from a previous GEM stock does not stay on the
			// label.
			lbName.setTooltip(null);
		}
	}

	/**
	 * 代码回车监听 <br>
	 * tab和enter，数量控件获取焦点 <br>
	 * 
	 * @param key
	 *            代码键盘事件
	 */
	public void codeKeyPress(KeyEvent key) {
		// TAB or ENTER jumps straight to quantity, skipping price; consuming the event stops
		// default focus traversal.
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			quantitySpn.requestFocus();
			quantitySpn.getEditor().selectAll();
			key.consume();
		}
	}

	/**
	 * 价格回车监听 <br>
	 * tab和enter，数量控件获取焦点 <br>
	 * 
	 * @param key
	 *            价格键盘事件
	 */
	private void priceKeyPress(KeyEvent key) {
		// Same jump to quantity from the price editor.
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			quantitySpn.requestFocus();
			quantitySpn.getEditor().selectAll();
			key.consume();
		}
	}

	/**
	 * 数量回车监听 <br>
	 * tab，代码控件获取焦点 <br>
	 * enter，执行下单流程
	 * 
	 * @param key
	 *            数量键盘事件
	 */
	private void quantityKeyPress(KeyEvent key) {
		// TAB cycles back to the code field, while ENTER runs the full order flow; both are
		// consumed.
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			order();
			key.consume();
		}
	}

	/**
	 * Injectable constructor; all setup waits for initialize(), after the FXML fields and injected
	 * members are set.
	 */
	@Inject
	public InstructionRationedStockBasePart() {
		super();
	}

	@FXML
	public void initialize() {
		// The weak wrapper keeps rIssueModel from holding this part alive; lstnRefMng itself stays
		// reachable through the field.
		rIssueModel.changedProperty().addListener(new WeakInvalidationListener(lstnRefMng));
		// Controls are set up before the account tree, and the button text comes last so
		// subclasses can override it.
		initControls();
		createAcctTree();
		setBtnOrderText();
		addStyleClass(btnOrder, "btnRed");
	}

	protected void setBtnOrderText() {
		btnOrder.setText("申购");
	}

	@PreDestroy
	private void preDestroy() {
	}

	/**
	 * 提交订单
	 * 
	 * @param list
	 *            待提交ccsSingleEntrust
	 */
	private void submitAll(List<CcsSingleEntrust> list) {
		// Reports counts from the model's per-order results, e.g. [true, true, false] gives
		// success 2 and failure 1.
		ObservableList<Boolean> listCont = this.model.submit(list);

		this.alert.alert(AlertType.INFORMATION,
				"下单提交成功" + listCont.filtered(each -> each).size() + "笔" + " " + "失败"
						+ listCont.filtered(each -> !each).size() + "笔");
	}

	/**
	 * 委托校验
	 * 
	 * @return true or false ，校验成功标识
	 */
	public boolean valid() {
		// Checks run in a fixed order and the first failure shows its warning and returns false;
		// the static done flag must be set before any order can pass.
		if (RationedStockAcctDistModel.done == false) {
			this.alert.alert(AlertType.WARNING, "申购额度数据未加载完成, 请稍后重试");
			return false;
		}
		// Only parts whose direct superclass is the passive part require the code to be filled in
		// first.
		if (this.txtCode.getText().isEmpty() && this.getClass().getSuperclass() == InstructionRationedStockPassivePart.class) {
			this.alert.alert(AlertType.WARNING, "请重新双击回填数据");
			return false;
		}

		// Each alert.check call receives a condition and its warning text; a false return ends
		// validation.
		if (!alert.check(model.getCount() > 0, AlertType.WARNING, "请输入数量")) {
			return false;
		}

		RefItem item = model.getRefItem();
		if (item != null && item instanceof RationedStock) {
			RationedStock stock = RationedStock.class.cast(item);

			for (TreeItem<CcsAccountDistribution> dis : model.getAccDisModel().getRoot().getChildren()) {
				for (TreeItem<CcsAccountDistribution> child : dis.getChildren()) {
				}
			}
		}

		String tip1 = "请输入有效代码";

		if (!alert.check(model.isValidRef(), AlertType.WARNING, tip1)) {
			return false;
		}

		String tip3 = "未输入价格";

		// A price is required only under a limit-price strategy; other strategies pass with any
		// price.
		if (!alert.check(!model.isLimitPrice() || model.getPrice() > 0, AlertType.WARNING, tip3)) {
			return false;
		}

		String tip4 = "未选择证券账号";

		// At least one account must be ticked in the distribution model.
		if (!alert.check(model.getAccDisModel().getSelectedNum() >= 1, AlertType.WARNING, tip4)) {
			return false;
		}

		String tip5 = "交易数量不合法";

		// The distribution model decides whether the per-account counts are acceptable.
		if (!alert.check(model.getCount() >= 0 && model.getAccDisModel().isCountValid(), AlertType.WARNING, tip5)) {
			return false;
		}

		return true;
	}

	public String getBuySymbol() {
		return buySymbol;
	}

	public void setBuySymbol(String buySymbol) {
		this.buySymbol = buySymbol;
	}

	/**
	 * 清空数据
	 */
	protected void clear() {
		// Clearing txtCode also clears the model's security through the binding; setting the count
		// to 0 resets the quantity editor.
		this.txtCode.clear();
		this.lbName.setText("");
		this.priceSpn.getEditor().clear();
		this.model.setCount(0);
	}

	/**
	 * 申购操作
	 */
	@FXML
	public void order() {
		// Nothing is shown or sent unless valid() passes.
		if (!valid()) {
			return;
		}

		CcsEntrustConfirmDialog obj = this.of.create(CcsEntrustConfirmDialog.class);

		// Instruct type "0" or "4" puts the dialog into execution mode; any other value, including
		// null, puts it into instruction mode.
		if ("0".equals(model.getAccDisModel().getInstructType()) || "4".equals(model.getAccDisModel().getInstructType())) {
			obj.setExecution(true);
		} else {
			obj.setIsInstruction(true);
		}

		obj.setBuySymbol(buySymbol);
		obj.setRefItem(model.getRefItem());
		obj.setPriceStg(model.getPriceStg());
		obj.setUnit(this.lbUnit.getText());
		// The dialog lists the model's entrust entries, built from the ticked accounts.
		obj.setList(this.model.getEntrustList());
		MxDialog dialog = df.create(obj, "下单确认");

		// Only OK continues; cancelling or closing leaves everything as it was.
		if (dialog.launch() == ButtonType.OK) {
			// 分配量总和需与委托数量一致
			if (obj.totalCount != this.model.getCount()) {
				this.alert.alert(AlertType.WARNING, "分配量总和与委托数量不相等");
				return;
			}

			// The model's overLimit flag blocks submission except in parts whose direct superclass
			// is the passive part.
			if (model.overLimit && this.getClass().getSuperclass() != InstructionRationedStockPassivePart.class) {
				this.alert.alert(AlertType.WARNING, "超过可申购额度");
				return;
			}

			// The remark typed in the dialog is copied to the current instruction, when one
			// exists, and always to the model before submission.
			if (model.getInstruction() != null) {
				model.getInstruction().setPostil(obj.getPostil());
			}
			model.setPostil(obj.getPostil());
			submitOrder();
		}
	}

	public String getConfirmSymbol() {
		return confirmSymbol;
	}

	public void setConfirmSymbol(String confirmSymbol) {
		this.confirmSymbol = confirmSymbol;
	}

	/**
	 * 下发委托<br>
	 * 该方法支持重载
	 */
	protected void submitOrder() {
		// A failure count above zero shows an ERROR alert, otherwise an INFORMATION alert;
		// exceptions show their message and are logged.
		try {
			ObservableList<Boolean> listCont = doAction();

			// 页面弹出错误提示框
			if (listCont.filtered(each -> !each).size() > 0) {
				this.alert.alert(AlertType.ERROR, this.confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔" + " "
						+ "失败" + listCont.filtered(each -> !each).size() + "笔");
			} else {
				this.alert.alert(AlertType.INFORMATION,
						this.confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔" + " " + "失败"
								+ listCont.filtered(each -> !each).size() + "笔");
			}

		} catch (MException e) {
			this.alert.alert(AlertType.ERROR, e.getMessage());
			logger.error("下达指令失败", e);
		} catch (Exception e) {
			this.alert.alert(AlertType.ERROR, "下达指令失败" + e.toString());
			logger.error("下达指令失败", e);
		}
		// Runs after success and after caught exceptions alike, since it follows the try/catch.
		afterOrder();
	}

	/**
	 * 下单后回调，默认无操作
	 */
	protected void afterOrder() {

	}

	/**
	 * 触发指令提交<br>
	 * 该方法支持重载
	 * 
	 * @return listCont
	 * @throws MException
	 */
	protected ObservableList<Boolean> doAction() throws MException {
		// Submits the whole distribution tree; the model works out what is sent from the items
		// under the root.
		return model.submit(model.getAccDisModel().getRoot());
	}

	/**
	 * 证券代码变动监听
	 *
	 */
	protected void onSecurityChange(String newText) {

		// The ref item is taken from txtCode's user data; any other object, or none, gives a null
		// ref, which the model treats as invalid.
		RefItem refItem = null;
		Object obj = this.txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}

		model.setRefItem(refItem);

		// The price spinner's scale follows the security's own scale before its price is set.
		if (model.isValidRef()) {
			ctrlPrice.setScale(model.getRefItem().getScale());
		}
		model.onSecChange();
		// 代码长度不少于6位回填数据
		if (newText.length() >= 6) {
			// Fills in the name only once the new text has at least 6 characters.
			check();
		}
		// Rewrites the field with the ref item's code and puts the caret at the end with no
		// selection; through the binding this also updates the model's security.
		if (refItem != null) {
			txtCode.setText(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
		}

		// For a valid RationedStock the unit label and the subscription price come from the stock;
		// then the quota data must already be loaded.
		if (model.isValidRef()) {
			if (refItem != null && refItem instanceof RationedStock) {
				RationedStock bond = RationedStock.class.cast(refItem);
				lbUnit.setText(QueryUtils.getUnit(bond.getType(), bond.getMarket()));
				model.setPrice(bond.getSubPrice());
			}

			if (!RationedStockAcctDistModel.done) {
				// Without loaded quota data, the user is warned and passive-based parts are
				// cleared before returning.
				this.alert.alert(AlertType.WARNING, "可申购股票查询无数据, 请稍后重试");
				if (this.getClass().getSuperclass() == InstructionRationedStockPassivePart.class) {
					clear();
				}
				return;
			}
		} else {
			// For an invalid code, account ticks are cleared and the price is reset to 0 in both
			// the model and the editor.
			model.getAccDisModel().clearSelect();
			model.setPrice(0d);
			priceSpn.getEditor().setText("0");
		}
	}

	/**
	 * 重载 <br>
	 * 证券代码变动监听 <br>
	 * 
	 * @param refItem
	 *            给定目标refItem
	 */
	protected void onSecurityChange(RefItem refItem) {
		// Overload used when the ref item is supplied directly; unlike the String version, it
		// always calls check(), which still returns early for codes under 6 characters.
		if (model == null) {
			System.out.println("model == null");
			return;
		}
		model.setRefItem(refItem);
		if (model.isValidRef()) {
			ctrlPrice.setScale(model.getRefItem().getScale());
		}

		model.onSecChange();
		check();

		if (refItem != null) {
			// Sets the code through the text property, which the model's security property
			// follows.
			txtCode.textProperty().set(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
		}
		if (model.isValidRef()) {
			if (refItem != null && refItem instanceof RationedStock) {
				RationedStock bond = RationedStock.class.cast(refItem);
				model.setPrice(bond.getSubPrice());
				lbUnit.setText(QueryUtils.getUnit(bond.getType(), bond.getMarket()));
			}

			// Same quota-data guard as the String overload, with its own warning text.
			if (!RationedStockAcctDistModel.done) {
				this.alert.alert(AlertType.WARNING, "申购额度数据未加载完成, 请稍后重试");
				if (this.getClass().getSuperclass() == InstructionRationedStockPassivePart.class) {
					clear();
				}
				return;
			}
		} else {
			model.getAccDisModel().clearSelect();
			model.setPrice(0d);
			priceSpn.getEditor().setText("0");
		}
	}

	/**
	 * 表格内容复制操作
	 */
	protected void copy() {
		// Builds tab-separated text: a header from eight column titles, then a line per fund
		// account and an indented line per securities account, leaving blank fields where a level
		// has no value.
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(accountCol.getText() + "\t" + secAcctCol.getText() + "\t" + availableCol.getText() + "\t" + assetCol.getText() + "\t"
				+ weightCol.getText() + "\t" + amountCol.getText() + "\t" + canSellCol.getText() + "\t" + productCol.getText() + "\t" + '\n');
		for (TreeItem<CcsAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
			CcsAccountDistribution accDis = item.getValue();
			clipboardString.append(accDis.getAcc() + "\t" + "\t" + accDis.getAcc().getAvailable() + "\t" + accDis.getAcc().getAssetAmt() + "\t"
					+ accDis.getWeight() + "\t" + accDis.getCount() + "\t" + accDis.getCanSell() + "\t" + accDis.getAcc().getProductName() + "\t"
					+ '\n');
			for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
				CcsAccountDistribution secAccDis = subItem.getValue();

				// The leading tab puts the securities account in the second column, matching the
				// header.
				clipboardString.append("\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t" + secAccDis.getWeight() + "\t" + secAccDis.getCount() + "\t"
						+ secAccDis.getCanSell() + "\t" + "\t" + '\n');
			}
		}
		final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		// Replaces the system clipboard content with the built text.
		Clipboard.getSystemClipboard().setContent(content);
	}

	/**
	 * 获取RefData信息
	 * 
	 * @return list
	 */
	protected Collection<RefItem> getRefItems() {
		// Builds a new list on each call from rIssueModel.getListRStock, so the suggestions
		// receive a separate collection.
		Collection<RefItem> list = new LinkedList<>();
		list.addAll(rIssueModel.getListRStock());
		return list;
	}

	/**
	 * Default leaves the unit blank; subclasses may override it.
	 */
	protected void setPriceUnit() {
		lbUnit.setText("");
	}

	/**
	 * 勾选父节点,取消剩余子节点勾选
	 * 
	 * @param treeItem
	 *            selectTreeItem
	 */
	final void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
		// The parent is ticked if any child is ticked, e.g. children [false, true] give true, and
		// all false or no children give false; nothing changes when the item has no parent or the
		// parent has no value.
		TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;

		if (prtItem == null || prtItem.getValue() == null) {
			return;
		}

		for (TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
			if (eachItem.getValue().isSelected()) {
				isSelected = true;
				break;
			}
		}

		prtItem.getValue().setSelected(isSelected);
	}

	/**
	 * 勾选子节点,取消剩余父子节点勾选
	 * 
	 * @param treeItem
	 *            selectTreeItem
	 */
	final void doCheckParentSelected(TreeItem<CcsAccountDistribution> treeItem) {
		// Unticks every sibling fund account of treeItem but leaves their children as they are;
		// any ticked child under any of those fund accounts, including treeItem's own, counts as
		// an existing selection.
		TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;

		if (prtItem == null || prtItem.getValue() == null) {
			return;
		}

		nextFund: for (TreeItem<CcsAccountDistribution> fundItem : prtItem.getChildren()) {
			if (!fundItem.equals(treeItem)) {
				fundItem.getValue().setSelected(false);
			}

			for (TreeItem<CcsAccountDistribution> eachItem : fundItem.getChildren()) {
				if (!eachItem.getValue().isSelected())
					continue;

				isSelected = true;
				continue nextFund;
			}
		}

		// With no ticked child anywhere, the first child of treeItem whose canSell is not 0 is
		// ticked, and the method returns.
		if (!isSelected) {// 资金账号都不存在可卖的证券账号
			for (TreeItem<CcsAccountDistribution> secItem : treeItem.getChildren()) {
				if (secItem.getValue().getCanSell() == 0)
					continue;

				secItem.getValue().setSelected(true);
				isSelected = true;
				return;
			}
		}

		// If every child has canSell 0, the first child is ticked anyway; treeItem must have at
		// least one child, or get(0) throws IndexOutOfBoundsException.
		if (!isSelected) {
			treeItem.getChildren().get(0).getValue().setSelected(true);
		}
	}

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = this.getClass().getSuperclass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	/**
	 * 代码变动监听
	 * 
	 * @param ob
	 *            ObservableValue
	 * @param oldV
	 *            String
	 * @param newV
	 *            String
	 */
	private void onCodeChanged(ObservableValue ob, String oldV, String newV) {
		// Deferred with runLater so the lookup runs after the current change notification has
		// finished; the table is refreshed afterwards so the account cells show the new security's
		// values.
		Platform.runLater(() -> {
			onSecurityChange(newV);
			acctTreeTable.refresh();
		});
	}

	/**
	 * 代码回车
	 * 
	 * @param event
	 *            KeyEvent
	 */
	private void onCodeKeyPressed(KeyEvent event) {
		codeKeyPress(event);
	}

	/**
	 * 代码焦点监听
	 * 
	 * @param ob
	 *            ObservableValue
	 * @param old
	 *            Boolean
	 * @param newV
	 *            Boolean
	 */
	private void onCodeFocusChanged(ObservableValue ob, Boolean old, Boolean newV) {
		loseFocus(newV);
	}

	/**
	 * 价格回车
	 * 
	 * @param event
	 *            KeyEvent
	 */
	private void onPriceKeyPressed(KeyEvent event) {
		priceKeyPress(event);
	}

	/**
	 * 数量回车
	 * 
	 * @param event
	 *            KeyEvent
	 */
	private void onQuantityKeyPressed(KeyEvent event) {
		quantityKeyPress(event);
	}

	/**
	 * 数量点击事件
	 * 
	 * @param event
	 *            MouseEvent
	 */
	private void onQuantityClicked(MouseEvent event) {
		quantitySpn.getEditor().selectAll();
	}

	/**
	 * Raw ObservableValue results let each factory return properties of differing types to its
	 * column.
	 */
	private static ObservableValue accountValue(CellDataFeatures<CcsAccountDistribution, CcsFundAccount> data) {
		return data.getValue().getValue().accProperty();
	}

	/**
	 * Every account cell toggles its row's expansion when clicked.
	 */
	private AccountCollapseCell createAccountCell(TreeTableColumn<CcsAccountDistribution, CcsFundAccount> data) {
		return new AccountCollapseCell<>();
	}

	private static ObservableValue accountNameValue(CellDataFeatures<CcsAccountDistribution, String> data) {
		return data.getValue().getValue().accntNameProperty();
	}

	private static ObservableValue secAccountValue(CellDataFeatures<CcsAccountDistribution, SecAccount> data) {
		return data.getValue().getValue().secAccProperty();
	}

	/**
	 * Rows without a fund account show a constant 0 that is not bound to any data.
	 */
	private static ObservableValue availableValue(CellDataFeatures<CcsAccountDistribution, Number> data) {
		return data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0)
				: data.getValue().getValue().getAcc().availableProperty();
	}

	/**
	 * Available and asset cells show nothing for securities-account rows.
	 */
	private EditTreeTableCell<CcsAccountDistribution> createAvailableCell(TreeTableColumn<CcsAccountDistribution, Number> p) {
		return new MoneyCell(2);

	}

	private static ObservableValue canSellValue(CellDataFeatures<CcsAccountDistribution, Number> data) {
		return data.getValue().getValue().canSellProperty();
	}

	/**
	 * Same fallback to a constant 0 for rows without a fund account.
	 */
	private static ObservableValue assetValue(CellDataFeatures<CcsAccountDistribution, Number> data) {
		return data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0)
				: data.getValue().getValue().getAcc().assetAmtProperty();
	}

	private EditTreeTableCell<CcsAccountDistribution> createAssetCell(TreeTableColumn<CcsAccountDistribution, Number> p) {
		return new MoneyCell(2);
	}

	/**
	 * Weight is read from every row, fund and securities level alike.
	 */
	private static ObservableValue weightValue(CellDataFeatures<CcsAccountDistribution, Number> data) {
		return data.getValue().getValue().weightProperty();
	}

	private EditTreeTableCell<CcsAccountDistribution> createWeightCell(TreeTableColumn<CcsAccountDistribution, Number> p) {
		return new WeightCell(0);
	}

	/**
	 * Count is bound on every row, fund and securities level alike.
	 */
	private static ObservableValue countValue(CellDataFeatures<CcsAccountDistribution, Number> data) {
		return data.getValue().getValue().countProperty();
	}

	/**
	 * Makes a weight cell editable only while its row's isSecAcc property is true; each update
	 * replaces the earlier binding with one for the row now shown.
	 */
	private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {

		WeightCell(int i) {
			super(i);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && this.getTreeTableRow().getItem() != null)
				editableProperty().bind(this.getTreeTableRow().getItem().isSecAccProperty());
		}
	}

	private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {

		MoneyCell(int i) {
			super(i);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			CcsAccountDistribution accItem = this.getTreeTableRow().getItem();
			// A securities-account row gets blank text, so fund amounts appear only on fund rows.
			if (!empty && accItem != null && accItem.isIsSecAcc())
				this.setText("");
		}
	}

	/**
	 * Rows without a fund account show an empty product name.
	 */
	private static ObservableValue productValue(CellDataFeatures<CcsAccountDistribution, String> data) {
		return data.getValue().getValue().getAcc() == null ? new SimpleStringProperty("")
				: data.getValue().getValue().getAcc().productNameProperty();
	}

	/**
	 * Shows the fund account as text and toggles its row's expansion on click; the click handler
	 * is reassigned on each non-empty update.
	 */
	private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {
		@Override
		public void updateItem(CcsFundAccount item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				this.setOnMouseClicked(event -> {
					this.onRowClicked(event);
				});
				this.setText(item == null ? null : String.valueOf(item));
			} else {
				this.setText(null);
			}
		}

		private void onRowClicked(MouseEvent event) {
			// The row's tree item is looked up by the cell index; nothing happens when no item is
			// found.
			TreeItem<S> treeItem = this.getTreeTableView().getTreeItem(this.getIndex());
			if (treeItem != null) {
				if (treeItem.isExpanded())
					treeItem.setExpanded(false);
				else
					treeItem.setExpanded(true);
			}
		}
	}

	private void onRefreshClicked(ActionEvent event) {
		// Reloads data through the account distribution model; the table then refreshes through
		// the changedProperty listener.
		model.getAccDisModel().refresh();
	}

	private void onCopyClicked(ActionEvent event) {
		copy();
	}

	InvalidationListener expandLst = ob -> acctTreeTable.refresh();

	/**
	 * 勾选框
	 * 
	 * @param data
	 *            目标CheckBoxData
	 * @return 勾选框单元格
	 */
	private TreeTableCell createCheckBoxCell(TreeTableColumn<CcsAccountDistribution, Boolean> data) {
		// A new checkbox cell is made for each request, each holding a reference to this part.
		return new InstructionRationedStockBasePartCheckBoxCell(this);
	}

}
