/*
 * Builds a new-share subscription order screen: a security code field with autocompletion, price
 * and quantity spinners, and a tree table of fund accounts with their security accounts as
 * children, all bound to an InstructionNewStockModel. initialize wires the reference-data
 * listener, the controls and the tree, then loads limits on the executor. Changing the code runs
 * onSecurityChange, which updates the model, the name label and the price. An order passes through
 * valid, a confirmation dialog, submitOrder, doAction and afterOrder. oneKey and doubleClickedSub
 * instead submit entrust lists that NewStockAcctDistModel prepares; like valid, they refuse to
 * proceed while NewStockAcctDistModel.done is false.
 */
package cms.tmx.stock.views;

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
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.ConvertibleBond;
import cms.tmx.entity.trade.NewStockAuth;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.stock.models.InstructionNewStockModel;
import cms.tmx.stock.models.NewStockAcctDistModel;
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
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses can override setBtnOrderText, setPriceUnit, doAction and afterOrder. Several checks
 * compare getClass().getSuperclass() with InstructionNewStockPassivePart, so those rules change
 * only for classes whose direct superclass is that part.
 */
public class InstructionNewStockBasePart extends MxPart {
	/**
	 * GUI
	 */
	protected @FXML TextField txtCode;
	protected @FXML GridPane gridPanel;
	private @FXML Label lbName;
	protected @FXML ComboBox<MxNode> cmbPriceType;
	protected @FXML Spinner<Double> priceSpn;
	protected @FXML Label lbUnit;
	protected @FXML Spinner<Integer> quantitySpn;

	protected @FXML ComboBox<MxNode> cmbDist;
	protected @FXML TreeTableView<CcsAccountDistribution> acctTreeTable;
	private @FXML TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, String> accNameCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, Number> availableCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, Number> assetCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, Number> weightCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, Number> amountCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, Number> canSellCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, NewStockAuth> subAuthCol;
	protected @FXML TreeTableColumn<CcsAccountDistribution, String> productCol;
	
	protected @FXML Button btnOrder;

	protected @FXML ComboBox<MxNode> cmbAccFilter;
	protected @FXML TextField txtSearch;

	protected @Inject @Named(MxDict.CORE_EVENT) MEvent eCore;
	protected @Inject IRefDataMng refMng;
	protected @Inject MEventService es;
	protected @Inject MxAlert alert;
	protected @Inject MObjFactory of;
	protected @Inject DialogFactory df;
	protected @Inject UserPreOrderTips setTips;

	final static PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");

	final static PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	final static PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

	/**
	 * Shown in lbName by check() when the typed code does not resolve to a usable reference item.
	 */
	private static final String INVALID_CODE = "无效代码";

	private SecConverter secCvt;

	public static final Logger logger = LogManager.getLogger(CcsTradePart.class);

	@Inject
	protected ExecutorService exe;
	/**
	 * The price spinner's scale is reset from the selected item's getScale() in onSecurityChange,
	 * so the scale given here only applies until a valid code is chosen.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

	protected SecSuggest spCode = new SecSuggest();
	/**
	 * Kept in a field because initialize registers it only through a WeakInvalidationListener. A
	 * listener held nowhere else could be garbage collected and would stop refreshing suggestions.
	 * On each reference-data change it rebuilds the full suggestion list from getRefItems.
	 */
	private InvalidationListener lstnRefMng = ob -> {
		Collection<RefItem> list = getRefItems();
		spCode.setAllSuggestions(list);
	};

	public static final int SECURITY_TYPE = 1;

	@Inject
	protected InstructionNewStockModel model;

	/**
	 * Runs doubleClickedSub on the JavaFX application thread, because that method opens alerts and
	 * a modal dialog.
	 */
	private MEventHandler hDoubleClickedSub = event -> {
		 Platform.runLater(()->{	
			doubleClickedSub(event);
		 });
	};

	/**
	 * Unlike the double-click handler, this calls oneKey directly on whatever thread delivers the
	 * event. oneKey itself posts only its loading warning with Platform.runLater.
	 */
	private MEventHandler hOneKeySub = event -> {
		oneKey(event);
	};

	/**
	 * buySymbol is handed to the confirmation dialog in order(). confirmSymbol prefixes the result
	 * message in submitOrder and starts empty.
	 */
	private String buySymbol = "新股申购";
	private String confirmSymbol ="";

	protected @PreDestroy void close() {
		
	}

	protected void initControls() {
		// The converter must exist before the autocompletion binding below receives it.
		secCvt = of.create(SecConverter.class);
		spCode.setAllSuggestions(getRefItems());
		// When a suggestion is accepted, the new value is cast to String and passed to
		// onSecurityChange, then the table is refreshed so per-security columns such as the
		// subscription authority redraw. onSecurityChange posts its own work with runLater again,
		// so the refresh here can run before the model has switched securities.
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty()
				.addListener((ChangeListener<Object>) (ob, oldV, newV) -> {
					Platform.runLater(() -> {
						onSecurityChange((String) newV);
						acctTreeTable.refresh();
					});
				});
		// Rejects any character other than ASCII letters and digits.
		txtCode.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*", 6)));
		// An event filter, not a handler, so TAB and ENTER are caught before the text field's
		// default focus traversal.
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
		// When focus is lost with text present, the code is validated. When focus is gained,
		// selection is deferred with runLater so it happens after the focus change has finished.
		txtCode.focusedProperty().addListener((ob, oldV, newV) -> {
			loseFocus(newV);
		});
		// The model's security property follows the field text both ways, so clear() and
		// onSecurityChange also update the model through this binding.
		txtCode.textProperty().bindBidirectional(model.securityProperty());

		/* 证券名称 */
		lbName.textProperty().bindBidirectional(model.nameProperty());

		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());

		ctrlPrice.ctrl(priceSpn);
		// The price spinner is enabled only while the model reports a limit-price strategy, and
		// this is re-evaluated whenever the price strategy changes.
		priceSpn.disableProperty()
				.bind(Bindings.createBooleanBinding(() -> !model.isLimitPrice(), model.priceStgProperty()));
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
		// Cleared after binding so the editor starts blank rather than showing the model's initial
		// price.
		priceSpn.getEditor().setText("");
		// The editor is visible only for the strategy whose raw value is "50". Because the binding
		// calls getValue().getRaw(), the combo is expected to hold a value whenever the binding is
		// evaluated.
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(
				() -> cmbPriceType.getValue().getRaw().equals("50"), cmbPriceType.valueProperty()));

		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);

		/* 报价货币 */
		setPriceUnit();

		/* 数量 */
		ctrlCount.ctrl(quantitySpn);
		// Keeps the quantity editor text and the model's count in sync, so valid() and order()
		// read the typed quantity from the model.
		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		// Clicking selects the whole quantity, so typing replaces it instead of appending to it.
		quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());
	}

	protected void createAcctTree() {
		cmbDist.setItems(model.getDistStg().getNodes());
		cmbDist.valueProperty().bindBidirectional(model.distStgProperty());
		// Cells read live properties, so every change reported by the distribution model triggers
		// a full table refresh.
		model.getAccDisModel().changedProperty().addListener((InvalidationListener) ob -> acctTreeTable.refresh());
		cmbAccFilter.setItems(model.getAccFilterStg().getNodes());
		cmbAccFilter.valueProperty().bindBidirectional(model.accFilterStgProperty());

		// The search text feeds the distribution model's searchSec property. The formatter limits
		// it to letters and digits.
		txtSearch.textProperty().bindBidirectional(model.getAccDisModel().searchSecProperty());
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

		accountCol.setCellValueFactory(
				data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> {
			return new AccountCollapseCell<>();
		});

		accNameCol.setCellValueFactory(
				data -> data.getValue().getValue().accntNameProperty());

		secAcctCol.setCellValueFactory(
				data -> data.getValue().getValue().secAccProperty());

		// Rows whose distribution has no fund account show 0 instead of dereferencing a null
		// account. The asset and product columns below follow the same rule.
		availableCol.setCellValueFactory(data -> {
			if (data.getValue().getValue().getAcc() == null)
				return new SimpleDoubleProperty(0.0);
			return data.getValue().getValue().getAcc().availableProperty();
		});
		// MoneyCell blanks the value on security-account rows, so amounts appear only on fund
		// rows.
		availableCol.setCellFactory(column -> new MoneyCell(2));

		canSellCol.setCellValueFactory(data -> {
			return data.getValue().getValue().canSellProperty();
		});
		assetCol.setCellValueFactory(data -> {
			if (data.getValue().getValue().getAcc() == null)
				return new SimpleDoubleProperty(0.0);
			return data.getValue().getValue().getAcc().assetAmtProperty();
		});
		assetCol.setCellFactory(column -> new MoneyCell(2));

		weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
		weightCol.setCellFactory(column -> {
			return new WeightCell(0);
		});

		amountCol.setCellValueFactory(
				data -> data.getValue().getValue().countProperty());

		// checkBoxFactory is a field initializer, so it is already set during construction, before
		// FXML initialization reaches this call.
		checkBoxCol.setCellFactory(checkBoxFactory);

		productCol.setCellValueFactory(data -> {
			if (data.getValue().getValue().getAcc() == null)
				return new SimpleStringProperty("");
			return data.getValue().getValue().getAcc().productNameProperty();
		});

		subAuthCol.setCellValueFactory(data -> {
			return data.getValue().getValue().newStockAuthProperty();
		});

		// The root itself is hidden, so its children (the fund accounts) appear as top-level rows,
		// with security accounts nested under them.
		acctTreeTable.setRoot(model.getAccDisModel().getRoot());
		acctTreeTable.setShowRoot(false);
		acctTreeTable.sort();// 排序
		acctTreeTable.refresh();
		acctTreeTable.setPlaceholder(new Label());
		
		// The table is editable so weight cells can edit, but the available and asset columns are
		// locked.
		acctTreeTable.setEditable(true);
		availableCol.setEditable(false);
		assetCol.setEditable(false);

		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		acctTreeTable.setContextMenu(menu);
		// Refresh reloads the distribution model. Copy places a tab-separated snapshot of the tree
		// on the system clipboard.
		itemRefresh.setOnAction(event -> model.getAccDisModel().refresh());
		itemCopy.setOnAction(event -> copy());
		TableUtils.orgnizeClmWidth(acctTreeTable);
	}

	private void loseFocus(Boolean val) {
		// val is the new focused state. An empty field is not validated when focus leaves it.
		if (!val && txtCode.getText().length() > 0) {
			check();
		} else if (val) {
			Platform.runLater(() -> txtCode.selectAll());
		}
	}

	protected void check() {
		// Codes shorter than 6 characters return early and leave the previous name and tooltip in
		// place.
		if (txtCode.getText().length() < 6) {
			return;
		}
		RefItem ref = model.getRefItem();
		if (ref == null || ref.getName().equals("") || model.getValidRef() == null) {
			lbName.setText(INVALID_CODE);
		} else {
			// The cast requires the model's reference item to be a ConvertibleBond. getRefItems
			// builds suggestions only from items that are cast this way.
			ConvertibleBond bond = (ConvertibleBond) ref;
			if (bond.isGem()) {
				Tooltip tooltip = new Tooltip();
				StringBuilder builder = new StringBuilder();

				// Each flag picks the first phrase of its pair when it is 0 and the second phrase
				// otherwise. For example, getIsRegistration()==1 adds "注册制" as the third line.
				builder.append(bond.getNoProfit() == 0 ? "已盈利" : "未盈利").append("\r\n")
						.append(bond.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异").append("\r\n")
						.append(bond.getIsRegistration() == 0 ? "非注册制" : "注册制").append("\r\n")
						.append(bond.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架").append("\r\n");

				tooltip.setText(builder.toString());
				lbName.setTooltip(tooltip);
				lbName.setText(bond.getName());
				
			} else {
				lbName.setText(bond.getName());
				System.err.println(model.getName());
				// The tooltip is removed so a tooltip left from an earlier GEM security does not
				// stay on a non-GEM name.
				lbName.setTooltip(null);
			}
		}
	}

	public void codeKeyPress(KeyEvent key) {
		// From the code field, TAB or ENTER skips the price and jumps to quantity. Consuming the
		// event stops the default traversal from moving focus again.
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			quantitySpn.requestFocus();
			quantitySpn.getEditor().selectAll();
			key.consume();
		}
	}

	private void priceKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			quantitySpn.requestFocus();
			quantitySpn.getEditor().selectAll();

			key.consume();
		}
	}

	private void quantityKeyPress(KeyEvent key) {
		// TAB from quantity cycles back to the code field, and ENTER places the order directly.
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			order();
			key.consume();
		}
	}

	@Inject
	public InstructionNewStockBasePart() {
	}

	/**
	 * The order matters: initControls creates the converter and bindings that the tree and the
	 * button depend on. initLimit runs on the executor so the FX thread is not blocked while
	 * limits load.
	 */
	public @FXML void initialize() {
		refMng.changedProperty().addListener(new WeakInvalidationListener(lstnRefMng));
		initControls();
		createAcctTree();		
		setBtnOrderText();
		CssUtils.addStyleClass(btnOrder, "btnRed");
		exe.execute(()->model.getAccDisModel().initLimit());
	}

	protected void setBtnOrderText() {
		btnOrder.setText("申购");
	}

	private @PreDestroy void preDestroy() {
	}

	/**
	 * 一键申购
	 */
	private void oneKey(MEvent event) {
		// While the limit data is not ready, a warning is posted to the FX thread and nothing is
		// submitted.
		if (!NewStockAcctDistModel.done) {
	        Platform.runLater(() -> alert.alert(AlertType.WARNING, "数据正在加载，请稍后再试！"));   
			return;
		}
		
		CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
		obj.setRefItem(model.getRefItem());
		model.getAccDisModel();
		// Uses the shared entrust list prepared by NewStockAcctDistModel, not the current tree. It
		// is submitted only if the user confirms with OK.
		List<CcsSingleEntrust> list = NewStockAcctDistModel.enList;
		obj.setUnit("股");
		obj.setList(list);
		MxDialog dialog = df.create(obj, "下单确认");
		if (dialog.launch() == ButtonType.OK) {
			submitAll(list);
		}
	}

	private void doubleClickedSub(MEvent e) {
		if (!NewStockAcctDistModel.done) {
	          alert.alert(AlertType.WARNING, "数据正在加载，请稍后再试！"); 
	          return;
		}
		ConvertibleBond cb = e.getObj(ConvertibleBond.class);
		

		
		CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
		obj.setRefItem(model.getRefItem());
		model.getAccDisModel();
        // Looks up the prepared entrusts for the clicked bond's code. A missing or empty list
        // shows an error naming the code, and no dialog is opened.
        List<CcsSingleEntrust> list =NewStockAcctDistModel.mapSecurityEntrustList.get(cb.getCode());
		obj.setUnit("股");
		if (list == null || list.size() == 0) {
			alert.alert(AlertType.ERROR, cb.getCode() + "无可申购额度");
			return;
		}
		obj.setList(list);
		MxDialog dialog = df.create(obj, "下单确认");
		if (dialog.launch() == ButtonType.OK) {
			submitAll(list);
		}
	}
	private void submitAll(List<CcsSingleEntrust> list) {
		 // The returned flags are counted by value. For example, [true, true, false] reports 2
		 // submitted and 1 failed.
		 ObservableList<Boolean> listCont = model.submit(list);
		  alert.alert(AlertType.INFORMATION, "下单提交成功" +
			        listCont.filtered(each -> each).size() + "笔" + " "+"失败" + listCont.filtered(each -> !each).size() + "笔");
	
	}

	public boolean valid() {
		String tip;
		// Checks run in order, and the first failure shows its own warning and returns false.
		if (!NewStockAcctDistModel.done) {
			alert.alert(AlertType.WARNING, "申购额度数据未加载完成, 请稍后重试");
			return false;
		}
		
		// Only for classes whose direct superclass is the passive part: an empty code means the
		// fields must be refilled by double-clicking.
		if (txtCode.getText().isEmpty() && (this.getClass().getSuperclass() == InstructionNewStockPassivePart.class)) {
			alert.alert(AlertType.WARNING, "请重新双击回填数据");
			return false;
		}
		if (!alert.check(model.getCount() > 0, AlertType.WARNING, "请输入数量")) {
			return false;
		}
		RefItem item = this.model.getRefItem();
		if (item != null && (item instanceof ConvertibleBond)) {
			ConvertibleBond bond = ConvertibleBond.class.cast(item);
			double upper = bond.getQtyUpperLimit();
			double base = bond.getTradeUnit();
			// Only security-account rows (the second tree level) are checked. For example, with an
			// upper limit of 10000 and a trade unit of 500, a count of 1500 passes, while 1200
			// fails because 1200 % 500 is 200. A trade unit of 0 makes the remainder NaN, so every
			// row fails the multiple check.
			for (TreeItem<CcsAccountDistribution> dis : model.getAccDisModel().getRoot().getChildren()) {
				for (TreeItem<CcsAccountDistribution> sec : dis.getChildren()) {
					if (!alert.check(sec.getValue().getCount() <= upper, AlertType.WARNING, "存在证券账号分配量超过申购上限情况, 请确认分配量")) {
						return false;
					}
					if (!alert.check(sec.getValue().getCount() % base == 0, AlertType.WARNING, "存在证券账号分配量非单位基数整数倍")) {
						return false;
					}
				}
			}
		}
		tip = "请输入有效代码";
		if (!alert.check(model.isValidRef(), AlertType.WARNING, tip)) {
			return false;
		}
		tip = "未输入价格";
		// A price is required only under a limit-price strategy, and then it must be positive.
		if (!alert.check(!model.isLimitPrice() || model.getPrice() > 0, AlertType.WARNING, tip)) {
			return false;
		}
		tip = "未选择证券账号";
		if (!alert.check(model.getAccDisModel().getSelectedNum() >= 1, AlertType.WARNING, tip)) {
			return false;
		}
		tip = "交易数量不合法";
		if (!alert.check(model.getCount() >= 0 && model.getAccDisModel().isCountValid(), AlertType.WARNING, tip)) {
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

	protected void clear() {
		// Clearing the code also clears the model's security through the bidirectional binding.
		txtCode.clear();
		lbName.setText("");
		priceSpn.getEditor().clear();
		model.setCount(0);
	}

	@FXML public void order() {
		if (valid()) {
			CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
			// The instruct types "0" and "4" open the dialog in execution mode. Any other type
			// opens it as an instruction.
			if (("0".equals(model.getAccDisModel().getInstructType())) || ("4".equals(model.getAccDisModel().getInstructType()))) {
				obj.setExecution(true);
			} else {
				obj.setIsInstruction(true);
			}
			obj.setBuySymbol(this.buySymbol);
			obj.setRefItem(model.getRefItem());
			obj.setPriceStg(model.getPriceStg());
			obj.setUnit(lbUnit.getText());
			obj.setList(model.getEntrustList());
			MxDialog dialog = df.create(obj, "下单确认");
			if (dialog.launch() == ButtonType.OK) {
				// The dialog's total must equal the entered quantity. For example, a quantity of
				// 3000 with rows of 1000 and 1000 gives 2000, so a warning is shown and nothing is
				// submitted.
				if(obj.totalCount != model.getCount()) {
					alert.alert(AlertType.WARNING, "分配量总和与委托数量不相等");
					return;
				}
				// The over-limit rule is skipped for classes whose direct superclass is the
				// passive part.
				if (model.overLimit && (this.getClass().getSuperclass() != InstructionNewStockPassivePart.class)) {
					alert.alert(AlertType.WARNING, "超过可申购额度");
					return;
				}
				if (model.getInstruction() != null) {
					// The postil typed in the dialog is copied to the instruction, when one
					// exists, and to the model before submission.
					model.getInstruction().setPostil(obj.getPostil());
				}
				
				model.setPostil(obj.getPostil());
				
				submitOrder();
			}
		}
	}
	
  public	String getConfirmSymbol() {
		return confirmSymbol;
	}

  public	void setConfirmSymbol(String confirmSymbol) {
		this.confirmSymbol = confirmSymbol;
	}

	protected void submitOrder() {
		String sName =confirmSymbol;
		 try { 
			    ObservableList<Boolean> listCont = doAction();
			    // Any failed flag switches the alert to ERROR. The message text is the same in
			    // both branches.
			    if(listCont.filtered(each -> !each).size()>0) {
			    	 alert.alert(AlertType.ERROR, sName + "提交成功" +
					        	listCont.filtered(each -> each).size() + "笔" + " "+"失败" + listCont.filtered(each -> !each).size() + "笔");
			    }else
			    {
			    	 alert.alert(AlertType.INFORMATION, sName + "提交成功" +
						        listCont.filtered(each -> each).size() + "笔" + " "+"失败" + listCont.filtered(each -> !each).size() + "笔");
			    	
			    }
		  } catch(MException e) { 
		       alert.alert(AlertType.ERROR, e.getMessage());
		       logger.error("下达指令失败", e); 
		  } catch(Exception e) { 
    		   alert.alert(AlertType.ERROR, "下达指令失败" + e.toString());
    		   logger.error("下达指令失败", e);
		  }
		    
		afterOrder();
	}

	/**
	 * Empty hook that subclasses override to act after each submission attempt.
	 */
	protected void afterOrder() {

	}

	/**
	 * The default submission sends the whole distribution tree to the model. Subclasses can submit
	 * something else.
	 */
	protected ObservableList<Boolean> doAction() throws MException {
		return model.submit(model.getAccDisModel().getRoot());
	}

	protected void onSecurityChange(String newText) {
		// The whole update is posted to the FX thread again. Any user data on txtCode that is not
		// a RefItem, including null, gives a null reference item and therefore an invalid
		// security.
		Platform.runLater(() -> {
			RefItem refItem = null;
			Object obj = txtCode.getUserData();
			if (obj instanceof RefItem) {
				refItem = RefItem.class.cast(obj);
			}

			// The model must receive the item before the scale is read and before onSecChange
			// recalculates from it.
			model.setRefItem(refItem);
			if (model.isValidRef()) {
				ctrlPrice.setScale(model.getRefItem().getScale());
			}
			model.onSecChange();

			// check() is called only for texts of at least 6 characters.
			if (newText.length() >= 6) {
				check();
			}
			if (refItem != null) {
				// Rewrites the field with the item's canonical code and places the caret at the
				// end without a selection.
				txtCode.setText(refItem.getCode());
				txtCode.selectEnd();
				txtCode.deselect();
			}

			if (model.isValidRef()) {
				lbUnit.setText("股");

				// For a valid security, the subscription price comes from the bond of the same
				// market and code, when one is found.
				RefItem item = refMng.getItem("OIS", model.getRefItem().getMarket(), model.getSecurity());
				if (item != null && (item instanceof ConvertibleBond)) {
					ConvertibleBond bond = ConvertibleBond.class.cast(item);
					model.setPrice(bond.getSubPrice());
				}
				// If limits are still loading, only the warning is shown. Classes whose direct
				// superclass is the passive part also clear the form.
				if (!NewStockAcctDistModel.done) {
					alert.alert(AlertType.WARNING, "申购额度数据未加载完成, 请稍后重试");
					if (this.getClass().getSuperclass() == InstructionNewStockPassivePart.class) {
						clear();
					}
					return;
				}
			} else {
				// An invalid code clears the account selection and zeroes both the model price and
				// the editor text.
				model.getAccDisModel().clearSelect();
				model.setPrice(0);
				priceSpn.getEditor().setText("0");
			}
		});
	}

	/**
	 * Does the same work as the String overload, but immediately on the calling thread and with
	 * check() called unconditionally. check() still returns early for short codes.
	 */
	protected void onSecurityChange(RefItem refItem) {
		if(model ==null)
		{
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
			txtCode.textProperty().set(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
		}

		if (model.isValidRef()) {
			lbUnit.setText("股");

			RefItem item = refMng.getItem("OIS", model.getRefItem().getMarket(), model.getSecurity());
			if (item != null && (item instanceof ConvertibleBond)) {
				ConvertibleBond bond = ConvertibleBond.class.cast(item);
				model.setPrice(bond.getSubPrice());
			}
			if (!NewStockAcctDistModel.done) {
				alert.alert(AlertType.WARNING, "申购额度数据未加载完成, 请稍后重试");
				if (this.getClass().getSuperclass() == InstructionNewStockPassivePart.class) {
					clear();
				}
				return;
			}
		} else {
			model.getAccDisModel().clearSelect();
			model.setPrice(0);
			priceSpn.getEditor().setText("0");
		}
	}

	protected void copy() {
		StringBuilder clipboardString = new StringBuilder();
		// The header row uses the column titles. The name, subscription-authority and checkbox
		// columns are left out.
		clipboardString.append(accountCol.getText() + "\t" + secAcctCol.getText() + "\t" + availableCol.getText() + "\t"
				+ assetCol.getText() + "\t" + weightCol.getText() + "\t" + amountCol.getText() + "\t"
				+ canSellCol.getText() + "\t" + productCol.getText() + "\t" + '\n');

		for (TreeItem<CcsAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
			CcsAccountDistribution accDis = item.getValue();
			// Every fund row dereferences getAcc(), so top-level rows are expected to carry a fund
			// account. This is unlike the cell factories, which tolerate a null account.
			clipboardString.append(accDis.getAcc() + "\t" + "\t" + accDis.getAcc().getAvailable() + "\t"
					+ accDis.getAcc().getAssetAmt() + "\t" + accDis.getWeight() + "\t" + accDis.getCount() + "\t"
					+ accDis.getCanSell() + "\t" + accDis.getAcc().getProductName() + "\t" + '\n');

			for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
				CcsAccountDistribution secAccDis = subItem.getValue();
				// Empty tab-separated fields keep the security-account values aligned under the
				// header columns.
				clipboardString.append("\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t" + secAccDis.getWeight() + "\t"
						+ secAccDis.getCount() + "\t" + secAccDis.getCanSell() + "\t" + "\t" + '\n');
			}
		}
		ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	protected Collection<RefItem> getRefItems() {
		Collection<RefItem> list = new ArrayList<RefItem>();
		// Every item of this category is cast to ConvertibleBond. Only those whose sub-type equals
		// "新股申购" are offered as suggestions.
		for (RefItem item : refMng.getItems(new String[]{"OIS"})) {
			ConvertibleBond bond = (ConvertibleBond) item;
			if (bond.getSubType().equals("新股申购")) {
				list.add((ConvertibleBond) item);
			}
		}
		return list;
	}

	protected void setPriceUnit() {
		lbUnit.setText("");
	}

	/******************************
	 * 表格操作
	 ******************************/

	final void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
		// Makes the parent's selection follow its children: it is selected if at least one child,
		// including this one, is selected. For example, with two children, one checked leaves the
		// parent selected and none checked clears it.
		final TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;
		// Top-level rows hang under the hidden root, whose value is null, so they are left alone.
		if (prtItem == null || prtItem.getValue() == null) { // 根节点，或空节点
			return;
		} else { // 检查其他子节点是否全部都未被选中
			for (final TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
				if (eachItem.getValue().isSelected()) {
					isSelected = true;
					break;
				}
			}
			prtItem.getValue().setSelected(isSelected);// 父节点与子节点的选中状态相同
		}
	}

	/**
	 * @param treeItem 当前节点，被选中的节点
	 */
	final void doCheckParentSelected(TreeItem<CcsAccountDistribution> treeItem) {
		// treeItem is a fund-account row. Every other fund row under the same parent is
		// deselected, so only one fund stays selected.
		final TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;
		if (prtItem == null || prtItem.getValue() == null) { // 根节点，或空节点
			return;
		}
		for (final TreeItem<CcsAccountDistribution> fundItem : prtItem.getChildren()) {
			if (!fundItem.equals(treeItem)) { // 同级节点，不能全选
				fundItem.getValue().setSelected(false);
			}

			// The break leaves only this inner loop, so the scan continues through every fund row.
			// A selected security account under any fund, including a deselected one, counts.
			for (final TreeItem<CcsAccountDistribution> eachItem : fundItem.getChildren()) {
				if (eachItem.getValue().isSelected()) {
					isSelected = true;
					break;
				}
			}
		}

		// Only the first authorised child gets selected.
		if (!isSelected) {
			// 如果所有的二级节点全部未被选中，则默认选中有申购权限的证券账户
			for (final TreeItem<CcsAccountDistribution> secItem : treeItem.getChildren()) {
				// Rows without subscription authority are skipped.
				if (!secItem.getValue().getNewStockAuth().isAuth()) {
				} else {
					secItem.getValue().setSelected(true);
					break;
				}
			}
		}
	}

	@Override
	protected URL getFXMLLocation() {
		// When no FXML is found for the runtime class, the file named after its direct superclass
		// is loaded. For example, a subclass of this class loads InstructionNewStockBasePart.fxml,
		// found next to this class.
		URL url = super.getFXMLLocation();
		if (url == null)
			url = getClass().getSuperclass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
		return url;
	}

	/**
	 * 资金账号单元格，点击时展开或折叠子节点
	 */
	private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {
		AccountCollapseCell() {

		}

		@Override
		public void updateItem(CcsFundAccount item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Clicking a non-empty account cell toggles its row's expansion. The handler is
				// reinstalled on every update.
				setOnMouseClicked(event -> {
					TreeItem<S> treeItem = this.getTreeTableView().getTreeItem(this.getIndex());
					if (treeItem != null) {
						if (treeItem.isExpanded()) {
							treeItem.setExpanded(false);
						} else {
							treeItem.setExpanded(true);
						}
					}
				});

				setText(item == null ? null : String.valueOf(item));
			} else {
				setText(null);
			}
		}
	}

	/**
	 * 金额单元格，证券账号行不显示金额
	 */
	private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {
		MoneyCell(int valType) {
			super(valType);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			// After the normal rendering, the text is blanked on security-account rows. A row with
			// no item keeps the value.
			final CcsAccountDistribution accItem = getTreeTableRow().getItem();
			if ((!empty) && (accItem != null) && (accItem.isIsSecAcc())) {
				setText("");
			}
		}
	}

	/**
	 * 权重单元格，仅证券账号行可编辑
	 */
	private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {
		WeightCell(int valType) {
			super(valType);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if ((!empty) && (getTreeTableRow().getItem() != null)) {
				// Editability follows the row item's isSecAcc property. Calling bind again
				// replaces the previous binding when the cell is reused for another row.
				editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
			}
		}
	}

	/**
	 * Refreshes the whole table when the observed value is invalidated.
	 */
	InvalidationListener expandLst = ob -> acctTreeTable.refresh();

	/**
	 * Each checkbox cell is built by InstructionNewStockBasePartCheckBoxCell with a reference back to
	 * this part.
	 */
	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, //
			TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> new InstructionNewStockBasePartCheckBoxCell(this);

}
