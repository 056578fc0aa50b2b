/*
 * Drives a JavaFX form for placing conditional orders: the user picks a security code, a trigger
 * (price or time), a price strategy and a quantity, and splits the order across fund accounts and
 * their securities accounts in a tree table. initialize takes the market item from the model,
 * wires each control to a ConditionTradeModel property, then builds the account tree. order runs
 * valid, asks for confirmation, submits through the model and then re-runs the query model.
 * Checkbox cells keep parent and child selection in step and mark rows through CSS pseudo-classes.
 * The price spinners take their decimal scale from the current security.
 */
package cms.tmx.condition.views;

import cms.tmx.condition.model.ConditionQueryModel;
import cms.tmx.condition.model.ConditionTradeModel;
import cms.tmx.condition.model.TimeControls;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.NumberTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.RespResult;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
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
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import javax.inject.Inject;

public class ConditionTradePart extends MxPart {

	// 条件单类型选择
	@FXML private ComboBox<MxNode> cmbType;
	// 有效期
	@FXML protected DatePicker dpValid;

	// 触发条件成交
	@FXML private ComboBox<MxNode> cmbTriggerCond;
	// 触发条件
	@FXML private ComboBox<MxNode> cmbJudge;
	// 触发价
	@FXML private Spinner<Double> spnCondPrice;
	// 比例（%）
	@FXML private Spinner<Double> spnCondPct;
	// 价格条件
	@FXML private HBox hboxCondPrice;
	// 指定时间
	@FXML private HBox hboxCondTime;
	// 价格范围（指定价格）
	@FXML private HBox hboxPrice;
	// 价格范围（浮动）
	@FXML private HBox hboxFloat;

	// 触发时间
	@FXML private TextField txtHour;
	@FXML private TextField txtMinute;
	@FXML private TextField txtSecond;

	/**
	 * Bound both ways to the model's security property. Its user data is read by onSecurityChange,
	 * which uses it only when it holds a RefItem.
	 */
	@FXML private TextField txtCode;
	@FXML private Label    lbName;
	/**
	 * Visible only while the market item has a non-zero current price and is not cleared;
	 * lbNowPrice uses the same rule.
	 */
	@FXML private Label    lbNowPrc;
	/**
	 * Its text binding is rebuilt by onRefChange each time the market item's ref item changes, so
	 * it picks up the new security's price unit.
	 */
	@FXML private Label    lbNowPrice;

	// 买卖方向
	@FXML private ComboBox<MxNode> cmbSide;
	// 价格
	@FXML private ComboBox<MxNode> cmbPrice;
	// 价格范围
	@FXML private Spinner<Double> spnPriceFloat;

	// 指定价格
	@FXML private Spinner<Double> spnPrice;
	// 数量
	@FXML private Spinner<Integer> spnCount;

	/*分发*/
	// 数量设置
	@FXML protected ComboBox<MxNode> cmbDist;
	// 账户筛选
	@FXML protected ComboBox<MxNode> cmbAccFilter;
	// 选中账户数
	@FXML private HBox hBoxPartlyAccCount;
	// 证券账户数：XX
	@FXML private Label   lbSecAccCount;
	// 账户申报数量
	@FXML private TextField    textAccCount;
	// 快捷搜索
    @FXML protected TextField txtSearch;

	// 树形表格
	@FXML protected TreeTableView<CcsAccountDistribution> acctTreeTable;
	// 表格全选框
	@FXML private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, Number> availableCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, Number> assetCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, Number> weightCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, Number> amountCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol;
	@FXML protected TreeTableColumn<CcsAccountDistribution, String> productCol;

	/**
	 * Used only to create the SecConverter that the code autocompletion needs.
	 */
	@Inject protected MObjFactory  of;
	/**
	 * Supplies the suggestion list, and its changed property triggers a reload of that list
	 * through lstnRefMng.
	 */
	@Inject protected IRefDataMng  refMng;
	@Inject private ConditionTradeModel model;
	@Inject private ConditionQueryModel queryModel;
	/**
	 * Decides whether checkTime limits the trigger time to the trading sessions.
	 */
	@Inject private TimeControls timeControls;
	@Inject protected MxAlert alert;

	protected SecSuggest spCode = new SecSuggest();
	private SecConverter  secCvt;
	/**
	 * The price and trigger-price controls get a new scale in doChange whenever the model reports
	 * a valid ref.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 3, 3);
	protected DoubleSpinnerCtrl ctrlCondPrice = new DoubleSpinnerCtrl(false, 3, 3);
	/**
	 * One controller drives two spinners: the trigger percentage and the floating price
	 * difference.
	 */
	protected DoubleSpinnerCtrl ctrlPct = new DoubleSpinnerCtrl(false, 2, 2);
	protected IntSpinnerCtrl    ctrlCount = new IntSpinnerCtrl(true, 9, 100);

	/**
	 * Set on table rows by the checkbox cells to highlight selected accounts; LEAF and NOT_LEAF
	 * tell securities-account rows from fund-account rows.
	 */
	private static final PseudoClass pcMxSelected
		= PseudoClass.getPseudoClass("mselected");
	private static final PseudoClass  LEAF = PseudoClass.getPseudoClass("treeLeaf");
	private static final PseudoClass  NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");
	/**
	 * Written into lbName by check when the code does not resolve to a usable ref item.
	 */
	private static final String INVALID_CODE = "无效代码";

	/**
	 * Taken from the model in initialize; a security change replaces its ref item through
	 * model.getMI().
	 */
	protected MarketItem mktItem;

	/**
	 * Kept in a field because it is registered through a WeakInvalidationListener, and the weak
	 * wrapper alone would not keep it alive.
	 */
	private InvalidationListener lstnRefMng = (ob) ->
	{
		// 获取所有品种用于补全
	    Collection<RefItem> list = getRefItems();
		// Replaces the whole suggestion set each time reference data changes.
		spCode.setAllSuggestions(list);
	};

	/*--------------------------------------------------------------------
	 * 預設的交易時間
	 */
	private static int amB  =  9*3600+30*60+0;    // 早上時間起點
	private static int amE  = 11*3600+29*60+59;
	private static int pmB  = 13*3600+0*60+0;
	private static int pmE  = 14*3600+59*60+59;   // 下午的結束點
	private static int pmERepo  = 15*3600+29*60+59;   // 下午逆回購的結束點

	/**
	 * One shared instance, so the remove-then-add in the checkbox cell never stacks duplicates.
	 * The refresh re-renders rows, so leaf highlighting, which depends on the parent being
	 * expanded, is worked out again.
	 */
	private ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

	/**
	 * Builds checkbox cells that bind to each row's selected flag and apply the row
	 * pseudo-classes.
	 */
	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>,
					 TreeTableCell<CcsAccountDistribution, Boolean>>
	checkBoxFactory = col ->
	{
		return new TreeTableCell<CcsAccountDistribution, Boolean>()
		{
			@Override
			public void updateItem(Boolean item, boolean empty)
			{
				// Rows are reused by the table, so an empty cell must clear all three
				// pseudo-classes, or stale highlighting stays on blank rows.
				super.updateItem(item, empty);

				if ( empty )
				{
					setText(null);
					setGraphic(null);
					setText(null);
					getTreeTableRow().pseudoClassStateChanged(NOT_LEAF,
														      false);
					getTreeTableRow().pseudoClassStateChanged(LEAF,
														      false);
					getTreeTableRow().pseudoClassStateChanged(pcMxSelected,
															  false);
				}
				else
				{
					setText(null);
					// No checkbox is built while the row has no item.
					if (getTreeTableRow().getItem() == null) return;

					CheckBox checkBox = new CheckBox();
					// A new checkbox is made on every update and bound both ways to the row item's
					// selected flag, so model and UI stay in step.
					checkBox.selectedProperty().bindBidirectional
						(getTreeTableRow().getItem().selectedProperty());

					final TreeItem<CcsAccountDistribution>
					treeItem = getTreeTableRow().getTreeItem();

					if ( treeItem == null )
						return;

					// Removing the shared lst before adding it keeps at most one copy of it on
					// each children list, however often the cell updates.
					treeItem.getChildren().removeListener(lst);
					treeItem.getChildren().addListener(lst);

					if ( treeItem.isLeaf() )
					{
						checkBox.selectedProperty().addListener(
							(ChangeListener<Boolean>)(ob, old, newV) ->
							{
								// Ticking a securities account also ticks its fund account.
								// Unticking does not clear the parent here; the click handler
								// recomputes the parent through doCheckChildrenSelected.
								if ( newV &&
								     ( treeItem.getParent() != null &&
									   treeItem.getParent().getValue() != null ) )
								{
									(treeItem
									 .getParent().getValue()).setSelected(newV);

									// A child row is highlighted only while its parent is
									// expanded.
									getTreeTableRow().pseudoClassStateChanged
										(pcMxSelected,
										 ( newV &&
										   treeItem.getParent().isExpanded()) );
								}
								else
								{
									getTreeTableRow().pseudoClassStateChanged
									(pcMxSelected,
									 false );
								}
							});

						// setOnAction fires only on user clicks, so after a click the parent is
						// re-derived from all of its children.
						checkBox.setOnAction(
							event -> {
								doCheckChildrenSelected(treeItem);
							});

						// 同步父节点的选中状态
						doCheckChildrenSelected(treeItem);

						getTreeTableRow().pseudoClassStateChanged
							(pcMxSelected,
							 treeItem.getValue()
							 .isSelected() &&
							 treeItem.getParent().isExpanded());

						getTreeTableRow().pseudoClassStateChanged
							(LEAF,
							 true);
						getTreeTableRow().pseudoClassStateChanged
							(NOT_LEAF,
							 false);
					}
					else
					{
						// A fund-account row is highlighted whenever it is selected. Selecting it
						// refreshes the table so that editable cells are worked out again.
						checkBox.selectedProperty().addListener(
							(ChangeListener<Boolean>)(ob, old, newV) ->
							{
								getTreeTableRow().pseudoClassStateChanged
									(pcMxSelected,
									 newV );
								// 刷 cell editable
								if ( newV )
									acctTreeTable.refresh();
							});

						// Changes in expansion refresh the table, which re-evaluates highlighting
						// on the child rows.
						treeItem.expandedProperty().removeListener(expandLst);
						treeItem.expandedProperty().addListener(expandLst);

						// A click on a fund account copies its new state to every child. Children
						// turned on re-select the parent, which is already selected, and children
						// turned off clear their own highlight.
						checkBox.setOnAction(
							event -> {
								treeItem.getChildren().forEach(
									each ->
									   {
										(
											each.getValue())
											.setSelected(
										    (
										     treeItem
										     .getValue())
										    .isSelected());
									   });
							});

						getTreeTableRow().pseudoClassStateChanged
							(pcMxSelected,
							  treeItem.getValue().isSelected());

						getTreeTableRow().pseudoClassStateChanged
							(NOT_LEAF,
							 true);
						getTreeTableRow().pseudoClassStateChanged
							(LEAF,
							 false);
					}

					setGraphic(checkBox);
				}
			}
		};
	};

	/**
	 * Any child's parent is the same item, so the first element is enough to recompute the parent.
	 * On an empty list nothing happens and the parent keeps its state.
	 */
	private ListChangeListener<TreeItem<CcsAccountDistribution>>
	lst = ob ->
	{
		if ( ob.getList().size() != 0 )
			doCheckChildrenSelected(ob.getList().get(0));
	};

	/*--------------------------------------------------------------------
	 * 初始畫面
	 */
	@FXML
	private void initialize()
	{
		// Must come first: the bindings set up in initControls read mktItem.
		mktItem = model.getMI();

		// The label rebinding is deferred with runLater so it runs on the FX thread after the ref
		// item change.
		mktItem.refItemProperty()
		       .addListener(ob -> Platform.runLater(
				            () -> onRefChange() ) );

		// The weak wrapper lets this part be collected without refMng holding on to it.
		refMng.changedProperty().addListener(
			new WeakInvalidationListener(lstnRefMng));

		initControls();

		// 树形表格
		createTreeTable();
	}

	/*--------------------------------------------------------------------
	 * Ref 改變時監控
	 */
	private void onRefChange()
	{
		// Binds the current price text to the new ref item's price unit, so the formatting follows
		// the selected security.
		TradeBindings.priceBinding(lbNowPrice.textProperty(),
								   mktItem.nowPriceProperty(),
		                           mktItem.getRefItem().priceUnitProperty() );
	}

	/*--------------------------------------------------------------------
	 * 初始所有控件
	 */
	private void initControls()
	{
		/*******************************************************************
		 * 代碼區
		 */
		spCode.setAllSuggestions(getRefItems());

		// Created through the object factory rather than with new, so it gets the factory's setup.
		secCvt = of.create(SecConverter.class);
		// The autocompletion's changed property carries the new code text. Handling is deferred
		// with runLater, then the table refresh and layout pick up the new security.
		Search.bindAutoCompletion(txtCode, spCode, secCvt)
			  .changedProperty()
			  .addListener((ChangeListener<String>) (ob, oldV, newV) ->
			  	Platform.runLater(() ->
		  			{
					  this.onSecurityChange(txtCode, newV); // 處理查詢變更
					  this.acctTreeTable.refresh();
					  this.layout();
			  		}));

		// 代碼輸入的濾器
		txtCode.setTextFormatter(new TextFormatter<>
			(new SecFilter("[A-Za-z0-9]*", 6)));

		// 焦点变化时核对代码
		txtCode.focusedProperty().addListener(
           ( ChangeListener< Boolean > )
           ( ov, old, now )-> loseFocus( now ) );

		// Two-way, so model resets and restores show up in the field.
		txtCode.textProperty().bindBidirectional(model.securityProperty());

		lbName.textProperty().bindBidirectional(model.nameProperty());
		// The tooltip mirrors the name so that long names can still be read.
		Tooltip tooltip = new Tooltip();
		tooltip.textProperty().bind(lbName.textProperty());
		lbName.setTooltip(tooltip);

		// 最新價
		lbNowPrc.visibleProperty().bind( Bindings.createBooleanBinding
				(() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(),
			     mktItem.changedProperty()));
	    lbNowPrice.visibleProperty().bind( Bindings.createBooleanBinding
		        (() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(),
			     mktItem.changedProperty()));

		// 条件单类型
	    cmbType.setItems(model.getCondType().getNodes());
	    // Both-way binding keeps the model's condition type and the combo in step; the listener
	    // swaps the price-condition and time-condition boxes.
	    cmbType.valueProperty().bindBidirectional(model.condTypeProperty());
		cmbType.getSelectionModel().selectedItemProperty().addListener (
		 	 (ob, old, now) -> typeChanged(now));

		// 有效期
		//默认的格式
		String FORMAT = "yyyy-MM-dd";

		// The editor is disabled so that a date can be chosen only from the popup;
		// setDaysLaterTrading gets today's ISO string, and the value starts at today.
		DatePickerUtils.setFormat(dpValid, FORMAT);
		LocalDate ldNow = LocalDate.now();
		DatePickerUtils.setDaysLaterTrading
			(dpValid, ldNow.toString());
		dpValid.getEditor().setDisable(true);
		dpValid.setValue(ldNow);

		// 触发条件
		MxNode node = MxNodeFactory.create("trigger_condition", "1");
		cmbTriggerCond.setItems(node.getNodes());
		cmbTriggerCond.setValue(node);
		cmbTriggerCond.setDisable(true);

		// 触发价格
		cmbJudge.setItems(model.getCondJudge().getNodes());
		// The combo starts on the model's judge node itself, and its children are the choices.
		cmbJudge.setValue(model.getCondJudge());
		cmbJudge.valueProperty().bindBidirectional
			(model.condJudgeProperty());

		//触发价和比例的控制
		ctrlCondPrice.ctrl(spnCondPrice);

		// Clicking the editor selects part of the text through TextFieldUtils, which is quicker to
		// overwrite than the whole field.
		spnCondPrice.getEditor().setOnMouseClicked(event -> {

			// 选中小数点以前的整数：
			TextFieldUtils.selectTwoOrNoPriceDecimal(3,
	                  spnCondPrice.getEditor());
 		});
		// 初始化为空
		spnCondPrice.getEditor().setText("");
		MxBindings.bindSD
	 		(spnCondPrice.getEditor().textProperty(),model.condPriceProperty());

		ctrlPct.ctrl(spnCondPct);

		spnCondPct.getEditor().setOnMouseClicked(event -> {

			// 选中小数点以前的整数：
			TextFieldUtils.selectTwoOrNoPriceDecimal(3,
                  spnCondPct.getEditor());
		});

		// 初始化为3
		spnCondPct.getEditor().setText("3");

		//浮动价轧差
		ctrlPct.ctrl(spnPriceFloat);
		spnPriceFloat.getEditor().setOnMouseClicked(event -> {

			// 选中小数点以前的整数：
			TextFieldUtils.selectTwoOrNoPriceDecimal(3,
	                  spnPriceFloat.getEditor());
 		});
		// 初始化为空
		spnPriceFloat.getEditor().setText("");
		// Blank text maps to a ratio of 0, otherwise the text is parsed, e.g. "1.5" gives 1.5.
		spnPriceFloat.getEditor().textProperty().addListener(
			(ChangeListener<String>)(ob, old, now) -> {

				model.setFloatRatio(
					(now == null || now.isEmpty()) ? 0 : Double.parseDouble(now));
			});

		// 設定買賣別
	    node = MxNodeFactory.create("condition_side", "49");
		cmbSide.setItems(node.getNodes());
		cmbSide.getSelectionModel().selectedItemProperty().addListener (
		 	 (ob, old, now) -> onBSChange(now) );
		cmbSide.setValue(node);

		// The hour pattern accepts blank, one digit, 00–19 or 20–23, so "24" is rejected; minutes
		// and seconds accept one digit or 00–59.
		txtHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
		txtMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
		txtSecond.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));

		// Runs on both focus gain and focus loss; sliceCheck tells them apart.
		txtHour.focusedProperty().addListener((InvalidationListener)ob -> this.sliceCheck(txtHour));
		txtMinute.focusedProperty().addListener((InvalidationListener)ob -> this.sliceCheck(txtMinute));
		txtSecond.focusedProperty().addListener((InvalidationListener)ob -> this.sliceCheck(txtSecond));

        // The filter selects the whole field on click, so a new value replaces the old one.
        txtHour.addEventFilter( MouseEvent.MOUSE_CLICKED,
        		event -> txtHour.selectAll() );
        txtMinute.addEventFilter( MouseEvent.MOUSE_CLICKED,
                event -> txtMinute.selectAll() );
        txtSecond.addEventFilter( MouseEvent.MOUSE_CLICKED,
                event -> txtSecond.selectAll() );

		//设置价格类型
		cmbPrice.setItems(model.getPriceStg().getNodes());
		cmbPrice.setValue(model.getPriceStg());
		cmbPrice.valueProperty().bindBidirectional
			(model.priceStgProperty());
		cmbPrice.getSelectionModel().selectedItemProperty().addListener (
			 	 (ob, old, now) -> priceChanged(now));
		//设置控制固定价格
		ctrlPrice.ctrl(spnPrice);
		// Two-way string-to-double link between the fixed price editor and the model price.
		MxBindings.bindSD
	 		(spnPrice.getEditor().textProperty(),model.priceProperty());

		ctrlCount.ctrl(spnCount);

		// The quantity text is linked to the model count as an integer.
		MxBindings.bindSI(spnCount.getEditor().textProperty(),
						  model.countProperty());
		spnCount.getEditor().setOnMouseClicked(event -> {

			// 选中小数点以前的整数：
			TextFieldUtils.selectTwoOrNoPriceDecimal(3,
	                  spnCount.getEditor());
 		});

		// The filter sees key presses before the editor does, so TAB and ENTER can be taken over
		// in quantityKeyPress.
		spnCount.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));

		SpinnerUtils.arrowsStyle(spnCondPrice);
		SpinnerUtils.arrowsStyle(spnPriceFloat);
		SpinnerUtils.arrowsStyle(spnPrice);
		SpinnerUtils.arrowsStyle(spnCount);
	}

	/**
	 * On gaining focus the whole text is selected. On losing it, a blank field becomes "00" and a
	 * text matching the single-digit pattern gets a leading zero, e.g. "7" becomes "07".
	 */
	protected void sliceCheck(TextField tf){
		if(tf.isFocused()){
			tf.selectAll();
			return;
		}
		final String slice = tf.getText();
		if(slice.isEmpty()){
			tf.setText("00");
		}
		else if(StringUtils.patternCheck("[0-9]",slice)){
			tf.insertText(0, "0");
		}
	}

	/*-----------------------------------------------------------------------
	 * 初始化TreeTable
	 */
	private void createTreeTable()
	{
		//设置分发
		cmbDist.setItems(model.getDistStg().getNodes());
		// The distribution strategy is bound both ways; acctTreeSupplement enables this combo only
		// for some count strategies.
		cmbDist.valueProperty().bindBidirectional
			(model.distStgProperty());

		//设置账户筛选
		cmbAccFilter.setItems(model.getAccFilterStg().getNodes());
		cmbAccFilter.valueProperty().bindBidirectional
			(model.accFilterStgProperty());

		//选中账户数
		hBoxPartlyAccCount.visibleProperty().bind
			( Bindings.createBooleanBinding
					(() -> !model.getAccFilterStg().getRaw()
					 .equals("1"),
					 model.accFilterStgProperty()));

		// The label shows the effective number of securities accounts, while textAccCount edits
		// the custom count.
		MxBindings.bindSI(lbSecAccCount.textProperty(),
						  model.getAccDisModel().
						  effectiveSecAccCountProperty() );
		MxBindings.bindSI(textAccCount.textProperty(),
						  model.getAccDisModel().
						  customSecAccCountProperty() );

		// The filter is given the live effective-count property, so its check follows the current
		// accounts.
		textAccCount.setTextFormatter(
		    new TextFormatter
		        (new TradeAcctCountFilter
		            (true,
		            9,
		             model.getAccDisModel().effectiveSecAccCountProperty())));

		// Bound to the distribution model's search property, which drives the quick search.
		txtSearch.textProperty().bindBidirectional
    	(model.getAccDisModel().searchSecProperty());
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

		// 账号
		accountCol.setCellValueFactory(data ->
									   data.getValue().
									   getValue().accProperty());
		// Clicking an account cell toggles the expansion of its row.
		accountCol.setCellFactory(col -> new AccountCollapseCell<>());

		// 股东账号
		secAcctCol.setCellValueFactory(data ->
									   data.getValue().
									   getValue().secAccProperty());

		// 可用金额
		availableCol.setCellValueFactory(data ->
										 ( data.
										   getValue().
										   getValue()).getAcc() == null ?
										 new SimpleDoubleProperty(0):
										 ( data.
										  getValue().
									      getValue()).getAcc().
									      availableProperty() );

		// MoneyCell blanks the amount on securities-account rows, so money shows only on fund
		// accounts; a missing account reads as 0.
		availableCol.setCellFactory(col -> new MoneyCell(2));

		/**可买数量**/
		canBuyCol.setCellValueFactory(data ->
		                                  ( data.
            								        getValue().
            									    getValue()).canBuyProperty());

		/**可卖数量**/
		canSellCol.setCellValueFactory(data ->
                                         ( data.
                                               getValue().
                                                   getValue()).canSellProperty());

		canSellCol.setCellFactory(col -> new NumberTreeTableCell());

		//set editable
		canBuyCol.setEditable(false);
		canSellCol.setEditable(false);

		// 资产总值
		assetCol.setCellValueFactory(data ->
										 ( data.
										   getValue().
										   getValue()).getAcc() == null ?
										 new SimpleDoubleProperty(0):
										 ( data.
										  getValue().
									      getValue()).getAcc().
									      assetAmtProperty() );

		assetCol.setCellFactory(col -> new MoneyCell(2));

		// 逆回购时隐藏可买可卖
		model.getAccDisModel().repoProperty().addListener((ChangeListener<Boolean>)(ob,old,newV) ->
			{
				// Repo securities hide the buy and sell quantity columns, and show them again when
				// the flag clears.
				canBuyCol.setVisible(!newV);
				canSellCol.setVisible(!newV);
			});

		// 比例
		weightCol.setCellValueFactory(data ->
				                      (ObservableValue)(  data.
		        								          getValue().
		        							              getValue()).weightProperty());
		// WeightCell makes the weight editable only on securities-account rows.
		weightCol.setCellFactory(col -> new WeightCell(0));

		// 分配数量
		amountCol.setCellValueFactory(data ->
                          (ObservableValue)( data.
                                  getValue().
                                  getValue()).countProperty());

		amountCol.setCellFactory(col -> new NumberTreeTableCell());

		// 产品
		productCol.setCellValueFactory(
			data -> data.getValue().getValue().getAcc() == null ?
					 new SimpleStringProperty("") :
					 data.getValue().getValue().getAcc().productNameProperty() );

		// treeTable全选框
		checkBoxCol.setCellFactory(checkBoxFactory);

		// treeTable
		acctTreeTable.setRoot(model.getAccDisModel().getRoot());
		// The root is hidden, so the top visible rows are the fund accounts, each with its
		// securities accounts as children.
		acctTreeTable.setShowRoot(false); // treetable 的 root 隱藏
		// Sorts with the table's current sort order before the first refresh.
		acctTreeTable.sort();
        acctTreeTable.refresh();
        // 添加placeholder
        acctTreeTable.setPlaceholder(new Label());

        // The table is editable overall; the money columns are turned off one by one, and the
        // weight cells decide row by row.
        acctTreeTable.setEditable(true);
		availableCol.setEditable(false);
		assetCol.setEditable(false);

		// Context Menu
		ContextMenu menu = new ContextMenu();

		// The context menu offers copy to the clipboard and a reload of the distribution model.
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");

		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);

		acctTreeTable.setContextMenu(menu);

		itemRefresh.setOnAction(
			event -> model.getAccDisModel().refresh());

		itemCopy.setOnAction(
			event -> copy());

		// A protected hook called last, so an override can replace the cell factory and widths set
		// in it.
		acctTreeSupplement();
	}

	protected void acctTreeSupplement()
	{
		//影响分发
		model.countStgProperty().addListener(ob ->
		{
			// Distribution can be chosen only when the count strategy's raw value is "1" or "5";
			// any other value disables the combo.
			String stg = model.getCountStg().getRaw();
			if (stg.equals("1") || stg.equals("5"))
			{
				cmbDist.setDisable(false);
			}
			else
				cmbDist.setDisable(true);
		});

		// This replaces any earlier cell factory on canBuyCol: whole numbers, blank on
		// securities-account rows.
		canBuyCol.setCellFactory(col -> new MoneyCell(0));

		// 设置宽度
		TableUtils.orgnizeClmWidth(acctTreeTable);
	}

	protected void onBSChange(MxNode node)
	{
		// Raw value "49" means buy; any other side node means sell.
		final boolean isBuy = node.getRaw().equals("49");
		model.setBuy(isBuy);
	}

	/**************************************************************
	 * 代码有变时
	 */
	protected void onSecurityChange(TextField txtCode, String newText)
	{
		// When called from the autocompletion the argument is this same field, so the text stays
		// the same.
		this.txtCode.setText(txtCode.getText());

		RefItem refItem = null;
		// A RefItem in the field's user data is passed on; any other value leaves refItem null.
		Object obj = txtCode.getUserData();

		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}

		// 记录处理耗时
		long beginChange = System.currentTimeMillis();
		doChange(refItem, newText);
		logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
	}

	protected void doChange(RefItem refItem, String newText)
	{
		// The ref item may be null; the quantity is cleared so an amount from the old security is
		// not kept.
		model.getMI().setRefItem(refItem);
		spnCount.getEditor().clear();

		// The scale is read from refItem only after the model confirms a valid ref.
		if (model.isValidRef())
		{
			ctrlPrice.setScale(refItem.getScale());
			ctrlCondPrice.setScale(refItem.getScale());
		}

		model.onSecChange();

		// 游標移到末尾並取消選取
		txtCode.selectEnd();
		txtCode.deselect();

		// Only codes of six or more characters are checked, after a delay.
		if (newText.length() >= 6)
			check();

		layout();
	}

	/***************************************************************
	 * 檢查採買的 ref
	 */
	private void check()
	{
		// A daemon timer, so it does not keep the application alive. The task cancels its own
		// timer, so each check uses a one-shot thread.
		Timer timer = new Timer(true);

		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				timer.cancel();
				// The text is re-read after the 500 ms delay; if the user has deleted characters
				// in the meantime, nothing is shown.
				if(txtCode.getText().length() < 6)
				{
					return;
				}
				RefItem ref = mktItem.getRefItem();
				// Label updates must run on the FX thread, not on the timer thread.
				Platform.runLater(() ->
				{
					// The code is invalid if there is no ref, the ref's name is empty, or the
					// model has no valid ref.
					if ((ref == null ||
					   ref.getName().equals("") ||
					   model.getValidRef() == null))
					{
						lbName.setText(INVALID_CODE);
					}
					else
					{
						// 停牌时显示状态
						if (mktItem.getStop().getValue())
							lbName.setText(mktItem.getStatus());
						else
							lbName.setText(ref.getName());
					}
				});
			}
		};
		timer.schedule(task, 500);
	}

	/*-------------------------------------------------------------------------------------
	 * 重設
	 */
	@FXML
	private void reset()
	{
		//需要先置焦点
		txtCode.requestFocus();

		lbName.setText("");
		txtCode.clear();
		dpValid.setValue(LocalDate.now());

		cmbTriggerCond.getSelectionModel().select(0);
		cmbJudge.getSelectionModel().select(0);
		spnCondPrice.getEditor().setText("0");
		spnCondPct.getEditor().setText("0");

		txtHour.clear();
		txtMinute.clear();
		txtSecond.clear();
		cmbSide.getSelectionModel().select(0);

		// Selects the child node "0" of the current price strategy value.
		cmbPrice.getSelectionModel().select(cmbPrice.getValue().getNode("0"));
		spnPriceFloat.getEditor().clear();
		spnPrice.getEditor().clear();

		spnCount.getEditor().clear();

	}

	@FXML
	private void help()
	{
		String tip = "条件单目前暂不支持科创板等品种的盘后固定价交易，以及逆回购交易";
		alert.alert(AlertType.INFORMATION, tip);

	}

	/**
	 * The steps run in order: validation, then confirmation, then submit; a failed validation or a
	 * cancel returns before anything is sent.
	 */
	@FXML public void order()
	{
		if(!this.valid()) return;
		if(!this.alert.alert(AlertType.CONFIRMATION, "是否确认下单？")) return;

		try
		{
			// LocalDate.toString gives ISO yyyy-MM-dd, e.g. 2-digit month and day.
			model.setCondDate(dpValid.getValue().toString());
			// getTime joins the three fields as typed; sliceCheck has usually padded them, e.g.
			// "09", "30", "00" gives "09:30:00".
			model.setCondTime(getTime());
			RespResult result = model.submit();

			// The query model is re-run after any returned result, whether it succeeded or failed.
			final AlertType aType = result.hasFailed() ? AlertType.ERROR : AlertType.INFORMATION;
			this.alert.alert(aType, result.getDesc("提交"));

			queryModel.query();
		}
		catch(MException e)
		{
			logger.error(e);
			this.alert.alert(AlertType.ERROR, e.getMessage());
		}

		// 复原
		this.layout();
	}

	/**
	 * No padding is done here, so an empty field yields an empty part, e.g. "9:30:".
	 */
	private String getTime()
	{
		String hour = txtHour.getText();
		String minue = txtMinute.getText();
		String second = txtSecond.getText();
		StringBuffer time = new StringBuffer("");
		time.append(hour).append(":");
		time.append(minue).append(":");
		time.append(second);
		return time.toString();
	}

	/**
	 * The checks run in order and the first failure shows its warning and returns false: valid
	 * ref, not repo, trigger price, quantity, selected accounts.
	 */
	public boolean valid()
	{
		//证券
		String tip1 = "请输入有效代码";
		if(!alert.check(model.isValidRef(), AlertType.WARNING, tip1))  return false;

		//逆回购
		String tip3  = "条件单暂时不支持逆回购交易";
		//暂时使用是否是 REPO 类型的证券来判定
		boolean isRepo = model.getValidRef().getType().equals("REPO");
		if (!alert.check(!isRepo, AlertType.WARNING, tip3))  return false;

		//触发条件
		String tip2 = "未输入触发条件价格";
		// Time conditions (raw "1") need no trigger price; for other types the trigger price must
		// be non-zero.
		boolean isTimeCond = model.getCondType().getRaw().equals("1");
		boolean condValid = model.getCondPrice() != 0;
		if (isTimeCond)
		{
			condValid = true;
		}

		if(!alert.check(condValid, AlertType.WARNING, tip2))  return false;

		//数量
		String tip5 = "交易数量不合法";
		// The total count must be positive and the distribution model must accept the per-account
		// counts.
		if(!alert.check(model.getCount() > 0 &&  model.getAccDisModel().isCountValid(), AlertType.WARNING, tip5)) return false;

		//选中账户
		String tip4 = "未选择证券账号";
		if(!alert.check(model.getAccDisModel().getSelectedNum()  >= 1, AlertType.WARNING, tip4)) return false;

		return true;
	}

	private String checkTime()
	{
		// The fields are turned into seconds since midnight, e.g. 10:15:30 gives 36000+900+30 =
		// 36930. getTime(TextField) also pads the fields as it reads them.
		int start =  getTime(txtHour)*60*60 + getTime(txtMinute)*60 + getTime(txtSecond);
		boolean isRepo = mktItem.getRefItem().getType().equals("REPO");
		// An empty result means the time is accepted, either because limits are off or because it
		// falls within a session.
		String check = "";
		//是否需要过滤交易时间由设置控制
		if( timeControls.limitTime() )
		{
			if(!timeIsValid(start, isRepo))
			{
				if(isRepo)
					check = "触发条件范围  09:30-11:29 13:00-15:29";
				else
					check = "触发条件范围  09:30-11:29 13:00-14:59";
			}
	    }
		return check;
	}

	/**
	 * A blank field is set to "00" and a lone digit gets a leading zero before it is parsed, so
	 * the field text itself is changed.
	 */
	protected int getTime(TextField txt)
	{
		if(txt.getText().isEmpty()){
			txt.setText("00");
		}else if(StringUtils.patternCheck("[0-9]?",txt.getText())){
			txt.insertText(0, "0");
		}
		return StringUtils.parseInt(txt.getText());
	}

	/********************************************************************
	 * 檢查時間是否有效
	 * @param time 當日秒數，如 8*3600+30*60
	 * @param isRepo 是否為逆回購
	 * @return 是否在交易時間內
	 */
	public static boolean timeIsValid(int time, boolean isRepo)
	{
	    // Both bounds are inclusive: 11:29:59 (41399) passes and 11:30:00 (41400) fails; 15:00:00
	    // (54000) passes only for repo.
	    if(time >= amB && time <= amE)
	        return true;
	    else if(time >= pmB && time <= (isRepo? pmERepo: pmE))
	        return true;
	    return false;
	}

	protected void quantityKeyPress( final KeyEvent key )
	{
		// TAB sends focus back to the code field and is consumed so the default focus move does
		// not happen; ENTER places the order.
		if ( KeyCode.TAB == key.getCode() )
		{
			this.txtCode.requestFocus();
			this.txtCode.selectAll();
			key.consume();
		}
		if ( KeyCode.ENTER == key.getCode() )
		{
			this.order();
			key.consume();
		}
	}

	/**
	 * The click handler is installed on each update of a non-empty cell. It looks up the tree item
	 * by row index and flips its expansion.
	 */
	private class AccountCollapseCell<S>
	    extends TreeTableCell<S, CcsFundAccount>
	{
		@Override
		public void updateItem(final CcsFundAccount item, final boolean empty)
		{
			super.updateItem(item, empty);

			if ( !empty )
			{
				setOnMouseClicked(event ->
				{
					TreeItem<S> treeItem = getTreeTableView().getTreeItem(getIndex());
					if ( treeItem != null )
					{
						if ( treeItem.isExpanded() )
							treeItem.setExpanded(false);
						else
							treeItem.setExpanded(true);
					}
				});

				setText(item == null ? null : String.valueOf(item));
			}
			else
			{
				setText(null);
			}
		}
	}

	/**
	 * The parent's selected flag becomes true if any child is selected, e.g. children [false,
	 * true, false] give true and all false gives false.
	 */
	private void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem)
	{
		TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;
		// Items whose parent is missing or has no value are left alone.
		if (prtItem == null || prtItem.getValue() == null ) return;

		for ( TreeItem<CcsAccountDistribution> eachItem
				  : prtItem.getChildren() )
	    {
			if (
					eachItem.getValue().isSelected() )
	    	{
				isSelected = true;
				break;
			}
	    }

		prtItem.getValue().setSelected
    		(isSelected);
	}

	/**
	 * The clipboard text is tab-separated: a header from the column titles, then each fund account
	 * followed by its securities accounts. It walks the model's tree in model order, collapsed
	 * nodes included.
	 */
	protected void copy()
	{
		StringBuilder clipboardString = new StringBuilder();

		clipboardString.append(
			new StringBuilder(String.valueOf(accountCol.getText())).append("\t")
			   .append(secAcctCol.getText()).append("\t")
			   .append(availableCol.getText()).append("\t")
			   .append(assetCol.getText()).append("\t")
			   .append(weightCol.getText()).append("\t")
			   .append(amountCol.getText()).append("\t")
			   .append(canBuyCol.getText()).append("\t")
			   .append(canSellCol.getText()).append("\t")
			   .append(productCol.getText()).append("\t")
			   .append('\n').toString());

		for (TreeItem<CcsAccountDistribution> item
			: model.getAccDisModel().getRoot().getChildren() )
		{
			CcsAccountDistribution accDis = item.getValue();

			// The securities-account column is left empty on fund-account rows.
			clipboardString.append(
			   new StringBuilder(). append(accDis.getAcc()).append("\t")
			   .append("\t")
			   .append(accDis.getAcc().getAvailable()).append("\t")
			   .append(accDis.getAcc().getAssetAmt()).append("\t") //总资产
			   .append(accDis.getWeight()).append("\t")
			   .append(accDis.getCount()).append("\t")
			   .append(accDis.getCanBuy()).append("\t")
			   .append(accDis.getCanSell()).append("\t")
			   .append(accDis.getAcc().getProductName()).append("\t")
			   .append('\n').toString());

			// Child lines start with a tab and leave the available, asset, buy-quantity and
			// product columns empty; only the securities account, weight, count and sell quantity
			// are filled.
			for (TreeItem<CcsAccountDistribution> subItem
				 : item.getChildren() )
			{
				CcsAccountDistribution secAccDis =	subItem.getValue();
				clipboardString.append(
				new StringBuilder("\t")
				.append(secAccDis.getSecAcc()).append("\t")
				.append("\t")
				.append("\t")
				.append(secAccDis.getWeight()).append("\t")
				.append(secAccDis.getCount()).append("\t")
				.append("\t")
				.append(secAccDis.getCanSell()).append("\t")
				.append("\t")
				.append('\n').toString());
			}
		}

        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());

        // Replaces whatever the system clipboard held.
        Clipboard.getSystemClipboard().setContent(content);
	}

	// 切換價格條件與指定時間區塊
	public void typeChanged(MxNode type)
	{
		// Raw "2" shows the price-condition box; any other type shows the trigger-time box.
		final boolean isPriceType = "2".equals(type.getRaw());

		hboxCondPrice.setVisible(isPriceType);
		hboxCondTime.setVisible(!isPriceType);
	}

	public void priceChanged(MxNode price)
	{
		// A null selection, e.g. while the items are being replaced, leaves both boxes as they
		// are.
		if(price == null) return;

		// Raw "11" means a fixed price; any other strategy shows the floating-difference box.
		final boolean isSpecified = "11".equals(price.getRaw());
		hboxPrice.setVisible(isSpecified);
		hboxFloat.setVisible(!isSpecified);
	}

	private class MoneyCell
		extends EditTreeTableCell<CcsAccountDistribution>
	{
		MoneyCell(final int scale)
		{
			super(scale);
		}

		@Override
		public void updateItem(final Number item, final boolean empty)
		{
			super.updateItem(item, empty);

			CcsAccountDistribution accItem =
				getTreeTableRow().getItem();

			// After the base class formats the number, the text is blanked on securities-account
			// rows.
			if (!empty &&
				accItem != null &&
				accItem.isIsSecAcc())
			{
				setText("");
			}
		}
	}

	private class WeightCell
		extends EditTreeTableCell<CcsAccountDistribution>
	{
		WeightCell(final int scale)
		{
			super(scale);
		}

		@Override
		public void updateItem(final Number item,
							   final boolean empty)
		{
			super.updateItem(item, empty);
			// Each bind replaces the earlier binding, so a reused cell follows its current row:
			// editable only when that row is a securities account.
			if (!empty &&
				getTreeTableRow().getItem() != null )
				editableProperty().bind(
					(
					getTreeTableRow().getItem())
					.isSecAccProperty());
		}
	}

	/**************************************************************
	 * 获取证券与标的信息用于补全
	 */
	protected Collection<RefItem> getRefItems()
   {
       // Suggestions cover four reference types, repo included, although valid later rejects repo
       // orders.
       return refMng.getItems(new String[]
           { "STOCK", "BOND", "FUND" ,"REPO"});
   }

   /******************************************************************
    	 * 失去焦点 核对代码
    	 */
	private void loseFocus( Boolean val )
   {
       // Losing focus with text present starts a delayed check. Gaining focus selects the whole
       // code, deferred with runLater until the focus change has been handled.
       if ( !val && txtCode.getText().length() > 0 )
          check();
       if ( val )
          Platform.runLater( () -> txtCode.selectAll() );
   }

}
