/*
 * Builds a dialog that shows, and for a read-only algorithm locks, the parameters of a limit-price
 * trading algorithm: security, side, quantity, price limit, fallback and order-book settings,
 * delay and per-account quantities. The FXML loader injects the controls, and initialize then runs
 * initAlgo, initControl and createTable in that order. The injected AlgoModel is shared state: the
 * buy radio is bound to it, security changes are pushed into it, and initParam reads every value
 * back from it. setAlgorithm loads the model and narrows the buttons to Close for read-only
 * algorithms. Rows are moved in and out of vboxAlgo by index as the fallback and order-book modes
 * change.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.instruction.AccntSecInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

public class AlgoFollowUpDialog extends DialogObj {
	@FXML
	public VBox ctTradePanel; // 交易面板
	@FXML
	public TextField txtCode; // 证券代码
	@FXML
	protected Label lbName; // 证券名字
	@FXML
	public RadioButton buyRadio; // 买入
	@FXML
	public RadioButton sellRadio; // 卖出
	@FXML
	protected VBox vboxAlgo; // 算法参数
	@FXML
	private Label lbQty; // 买入数量（或卖出数量）
	@FXML
	public Spinner<Integer> spnQty; // 数量
	@FXML
	public Label lbUnit; // 单位
	@FXML
	public Spinner<Double> spnPriceLimit; // 算法参数 - 限价
	@FXML
	public Label lbPriceLimit; // 最高买入价（或最低卖出价）
	@FXML
	public ComboBox<MxNode> cmbPriceBaseSp; // 价格参考
	@FXML
	public ComboBox<MxNode> cmbFloatWay; // 不成退档（浮动方式）
	@FXML
	public Spinner<Double> spnFloatNum; // 不成退档（退递价格）
	@FXML
	public Spinner<Double> spnFloatPercent; // 退档百分比
	@FXML
	public ComboBox<MxNode> cmbDiskWay; // 退档方式
	@FXML
	public Spinner<Integer> spnDiskNum; // 退档挡数
	@FXML
	public Label lbUnitDisk; // 退档单位
	@FXML
	public Spinner<Double> spnDiskPercent; // 盘口百分比
	@FXML
	public TextField txtDelaySp; // 时间间隔
	@FXML
	public TableView<AccntSecInfo> tableAccSecInfo; // 账户信息列表
	@FXML
	private TableColumn<AccntSecInfo, String> investorId; // 投资者账户
	@FXML
	private TableColumn<AccntSecInfo, Number> orderQty; // 数量
	@FXML
	private TableColumn<AccntSecInfo, String> secAccntId; // 股东账号
	/**
	 * Error labels are hidden with opacity 0 rather than removed, so the layout keeps their space;
	 * clear resets them all.
	 */
	@FXML
	protected Label lbCodeErr;
	@FXML
	protected Label lbQtyErr;
	@FXML
	protected Label qtyMag;
	@FXML
	protected Label lbPriceLimitErr;
	@FXML
	protected Label lbFloatPercentErr;
	@FXML
	protected Label lbDiskPercentErr;
	@FXML
	protected Label lbFloatNumErr;
	@FXML
	protected Label lbDiskNumErr;
	@FXML
	protected Label lbDelaySpErr;
	@FXML
	protected Label qtyDiskMag;
	@Inject
	protected AlgoModel algo;
	@Inject
	protected MObjFactory of;
	@Inject
	public IRefDataMng refMng;
	protected Parent content;
	/**
	 * Maps an algorithm type to the row containers shown for it; initAlgo fills only the
	 * limitPrice key.
	 */
	protected Map<Integer, List<Node>> mapAlgo = new HashMap<>();
	protected DoubleSpinnerCtrl ctrlPriceLimit = new DoubleSpinnerCtrl(true, 6, 0);
	protected DoubleSpinnerCtrl ctrlFloatNum = new DoubleSpinnerCtrl(false, 6, 0);
	protected DoubleSpinnerCtrl ctrlFloatWay = new DoubleSpinnerCtrl(false, 7, 2);
	protected DoubleSpinnerCtrl ctrlDiskWay = new DoubleSpinnerCtrl(true, 6, 2);
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
	protected IntSpinnerCtrl ctrlDiskNum = new IntSpinnerCtrl(true, 9, 100);
	protected ToggleGroup group = new ToggleGroup();
	protected SecSuggest spCode = new SecSuggest();
	protected SecConverter secCvt;
	/**
	 * Root option nodes whose children fill the matching combo boxes; each root is also set as the
	 * combo's value, and initParam looks options up through it.
	 */
	public MxNode nodeBasePriceSp = null;
	public MxNode nodeDiskWay = null;
	public MxNode nodeFloatWay = null;
	/**
	 * Security last picked through auto-completion, taken from the code field's user data in
	 * onSecurityChange.
	 */
	protected RefItem refItem = null;
	protected int sliceMax = 0;
	protected int sliceMin = 0;
	/**
	 * Key under which initAlgo stores the row list in mapAlgo.
	 */
	public static final int limitPrice = 18;
	/**
	 * Default buttons are Close (OK_DONE) and Cancel; setAlgorithm replaces the array with Close
	 * alone for read-only algorithms.
	 */
	protected ButtonType[] btnType = new ButtonType[] { new ButtonType("关闭", ButtonBar.ButtonData.OK_DONE), ButtonType.CANCEL };

	@FXML
	public void initialize() {
		// initAlgo must run first: it clears vboxAlgo and lays out the seven base rows that the
		// later index-based inserts rely on.
		initAlgo();
		initControl();
		createTable();

		// Relies on algo already holding an algorithm when the loader calls initialize, so
		// setAlgorithm's data must be in the model before the dialog's FXML loads.
		if (algo.getAlgorithm().isReadOnly()) {// 只读状态，直接全部显示，所有信息不能修改
			initParam();
			ctTradePanel.setDisable(true);
			return;
		}

	}

	/**
	 * 初始化执行算法参数
	 */
	private void initParam() {
		boolean isBuy = algo.getAlgorithm().getAlgoParam().isBuy();
		lbQty.setText(isBuy ? "买入数量" : "卖出数量");
		buyRadio.setSelected(isBuy);
		sellRadio.setSelected(!isBuy);

		String type = algo.getAlgorithm().getAlgoParam().getType();
		String market = algo.getAlgorithm().getAlgoParam().getMarket();
		String code = algo.getAlgorithm().getAlgoParam().getCode();
		String name = algo.getAlgorithm().getAlgoParam().getName();
		txtCode.setText(code);
		lbName.setText(name);

		RefItem item = refMng.getItem(type, market, code);
		// 数量
		spnQty.getEditor().setText(algo.getCount() + "");
		// The price scale comes from reference data and falls back to 3 decimals when the security
		// is not found.
		int scale = item == null ? 3 : item.getScale();

		// The combo's value is the root node, so the stored base price is turned into text and
		// resolved to a child option through it.
		MxNode node = cmbPriceBaseSp.getValue().getNode(algo.getBasePrice() + "");
		cmbPriceBaseSp.getSelectionModel().select(node);
		// 执行价格
		spnPriceLimit.getEditor().setText(StringUtils.toStr(algo.getPriceMost(), scale));
		spnQty.getEditor().setText(algo.getCount() + "");
		String unit = QueryUtils.getUnit(type, market);
		lbUnit.setText(unit);
		lbUnitDisk.setText(unit);

		// 浮动方式
		cmbFloatWay.getSelectionModel().select(cmbFloatWay.getValue().getNode(algo.getFloatWay() + ""));
		// Fallback and order-book modes are selected the same way, which also fires selectFloatWay
		// and selectDiskWay and rebuilds the rows to match.
		cmbDiskWay.getSelectionModel().select(cmbDiskWay.getValue().getNode(algo.getDiskWay() + ""));
		// 退档递价 - 数量
		spnFloatNum.getEditor().setText(StringUtils.toStr(algo.getFloatNum(), scale));
		// 退档挡数 - 数量
		spnDiskNum.getEditor().setText(StringUtils.toStr(algo.getDiskNum(), 0));
		// 退档百分比
		spnFloatPercent.getEditor().setText(StringUtils.toStr(algo.getFloatPercent() * 100, 2));
		// The model stores percentages as fractions, so 0.05 is shown as 5 with two decimals.
		spnDiskPercent.getEditor().setText(StringUtils.toStr(algo.getDiskPercent() * 100, 2));
		// 时间间隔
		txtDelaySp.setText(StringUtils.toStr(algo.getDelay(), 0));

		// 账户信息表
		ObservableList<AccntSecInfo> infos = FxUtils.newList();
		infos.addAll(algo.getAccSecInfoList());
		// The table gets a fresh list copied from the model, so later edits to that list do not
		// affect the model's collection.
		tableAccSecInfo.setItems(infos);
	}

	protected void createTable() {
		// Each column reads a property of AccntSecInfo, so cells track later changes to those
		// properties.
		investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		secAccntId.setCellValueFactory(data -> data.getValue().secAccntIdProperty());
		orderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
		// An empty label replaces the default "no content" placeholder.
		tableAccSecInfo.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableAccSecInfo);
	}

	protected void initControl() {
		// 证券代码
		spCode.setAllSuggestions(getRefItems());
		// When a suggestion is accepted, the changed flag fires onSecurityChange, which updates
		// the model, the name label and the units.
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty()
				.addListener((ob, oldV, newV) -> onSecurityChange(txtCode));

		txtCode.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			txtCode.selectAll();
		});

		// The code field accepts only ASCII letters and digits, filtered by SecFilter.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		txtCode.focusedProperty().addListener((ob, old, newV) -> loseFocus(newV));

		// 买入/卖出
		buyRadio.setToggleGroup(group);
		sellRadio.setToggleGroup(group);
		// Bidirectional binding keeps the radio and the model side in sync; the next line's
		// listener updates the price-limit label.
		buyRadio.selectedProperty().bindBidirectional(algo.buyProperty());
		buyRadio.selectedProperty().addListener((ob, old, now) -> onBSChange(now));
		// This fires onBSChange only if the bound value was not already true.
		buyRadio.setSelected(true);

		// 初始化限价参考列表
		nodeBasePriceSp = MxNodeFactory.create("base_price_sp", "1");
		// initPriceGear is applied before the children are handed to the combo, so the list shows
		// the rebuilt option order.
		initPriceGear(nodeBasePriceSp);
		cmbPriceBaseSp.setItems(nodeBasePriceSp.getNodes());
		cmbPriceBaseSp.setValue(nodeBasePriceSp);

		nodeFloatWay = MxNodeFactory.create("float_way", "1");
		cmbFloatWay.setItems(nodeFloatWay.getNodes());
		// The listener is attached before setValue so that any selection change it causes also
		// rearranges the rows.
		cmbFloatWay.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> selectFloatWay(now));
		cmbFloatWay.setValue(nodeFloatWay);

		// 退档百分比
		ctrlFloatWay.ctrl(spnFloatPercent);
		ctrlFloatWay.setUnit(1.0);
		spnFloatPercent.getEditor()
				.addEventFilter(MouseEvent.MOUSE_CLICKED, ev -> TextFieldUtils.selectPriceDecimal(spnFloatPercent.getEditor()));
		// Percentage spinners step by 1.0 between arrow presses, while the price spinners use
		// 0.01.
		SpinnerUtils.addDoubleArrowKeyHandler(spnFloatPercent, 0.00D, 1.00D);

		// 退档递价
		spnFloatNum.getEditor()
				.addEventFilter(MouseEvent.MOUSE_CLICKED, ev -> TextFieldUtils.selectPriceDecimal(spnFloatNum.getEditor()));
		SpinnerUtils.addDoubleArrowKeyHandler(spnFloatNum, 0.00D, 0.01D);

		nodeDiskWay = MxNodeFactory.create("disk_way", "2");
		cmbDiskWay.setItems(nodeDiskWay.getNodes());
		// selectDiskWay reads the current fallback mode to pick its insert index, so the fallback
		// combo must be set up first, as it is above.
		cmbDiskWay.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> selectDiskWay(now));
		cmbDiskWay.setValue(nodeDiskWay);

		// 盘口百分比
		ctrlDiskWay.ctrl(spnDiskPercent);
		ctrlDiskWay.setUnit(1.0);
		spnDiskPercent.getEditor()
				.addEventFilter(MouseEvent.MOUSE_CLICKED, ev -> TextFieldUtils.selectPriceDecimal(spnDiskPercent.getEditor()));
		SpinnerUtils.addDoubleArrowKeyHandler(spnDiskPercent, 0.00D, 1.00D);

		// 退档挡数及增减数量按钮
		ctrlDiskNum.ctrl(spnDiskNum);
		spnDiskNum.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, evt -> spnDiskNum.getEditor().selectAll());
		SpinnerUtils.addIntArrowKeyHandler(spnDiskNum, 0, 100);
		// 手
		TextFieldUtils.showMagnitude(qtyDiskMag, spnDiskNum.getEditor());

		// 限价及增减数量按钮
		spnPriceLimit.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, ev -> TextFieldUtils.selectPriceDecimal(spnPriceLimit.getEditor()));
		SpinnerUtils.addDoubleArrowKeyHandler(spnPriceLimit, 0.00D, 0.01D);

		// 数量及增减数量按钮
		ctrlCount.ctrl(spnQty);
		spnQty.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, evt -> spnQty.getEditor().selectAll());
		SpinnerUtils.addIntArrowKeyHandler(spnQty, 0, 100);
		// 手
		TextFieldUtils.showMagnitude(qtyMag, spnQty.getEditor());

		SpinnerUtils.arrowsStyle(spnQty);
		SpinnerUtils.arrowsStyle(spnPriceLimit);
		SpinnerUtils.arrowsStyle(spnFloatNum);
		SpinnerUtils.arrowsStyle(spnFloatPercent);
		SpinnerUtils.arrowsStyle(spnDiskNum);
		SpinnerUtils.arrowsStyle(spnDiskPercent);

		// The delay accepts 0 or a number without a leading zero, for example 0 or 15 but not 05.
		txtDelaySp.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
		txtDelaySp.addEventFilter(MouseEvent.MOUSE_CLICKED, evt -> txtDelaySp.selectAll());

	}

	private Collection<RefItem> getRefItems() {
		return refMng.getItems("STOCK", "BOND", "FUND", "REPO");
	}

	private void selectFloatWay(MxNode now) {
		if (now == null)
			return;
		// Both rows are removed before one is inserted, because JavaFX rejects adding a node that
		// is already a child. Index 4 is the slot right after the fallback-mode row in initAlgo's
		// layout.
		if ("1".equals(now.getRaw())) {
			vboxAlgo.getChildren().remove(spnFloatPercent.getParent().getParent());
			vboxAlgo.getChildren().remove(spnFloatNum.getParent().getParent());
			vboxAlgo.getChildren().add(4, spnFloatPercent.getParent().getParent());
		} else if ("2".equals(now.getRaw())) {
			vboxAlgo.getChildren().remove(spnFloatPercent.getParent().getParent());
			vboxAlgo.getChildren().remove(spnFloatNum.getParent().getParent());
			vboxAlgo.getChildren().add(4, spnFloatNum.getParent().getParent());
		} else {
			vboxAlgo.getChildren().remove(spnFloatPercent.getParent().getParent());
			vboxAlgo.getChildren().remove(spnFloatNum.getParent().getParent());
		}
	}

	private void selectDiskWay(MxNode now) {
		if (now == null)
			return;
		// Mode "2" shows the percent row. The disk-count row sits one level deeper, so its
		// container is the great-grandparent.
		if ("2".equals(now.getRaw())) {
			vboxAlgo.getChildren().remove(spnDiskNum.getParent().getParent().getParent());
			vboxAlgo.getChildren().remove(spnDiskPercent.getParent().getParent());
			// When fallback mode is "3", no fallback row is present and the order-book combo sits
			// at index 4, so the new row goes to 5; otherwise it goes to 6.
			vboxAlgo.getChildren().add("3".equals(cmbFloatWay.getValue().getRaw()) ? 5 : 6, spnDiskPercent.getParent().getParent());
		} else {
			vboxAlgo.getChildren().remove(spnDiskPercent.getParent().getParent());
			vboxAlgo.getChildren().add("3".equals(cmbFloatWay.getValue().getRaw()) ? 5 : 6,
					spnDiskNum.getParent().getParent().getParent());
		}
	}

	private void initPriceGear(MxNode node) {
		// Keeps only children whose key is "10", then adds the keys 10 down to 1 followed by 11 to
		// 22, which sets the order the combo lists them in.
		removeOthers(node, "10");
		node.addNode("10");
		node.addNode("9");
		node.addNode("8");
		node.addNode("7");
		node.addNode("6");
		node.addNode("5");
		node.addNode("4");
		node.addNode("3");
		node.addNode("2");
		node.addNode("1");
		node.addNode("11");
		node.addNode("12");
		node.addNode("13");
		node.addNode("14");
		node.addNode("15");
		node.addNode("16");
		node.addNode("17");
		node.addNode("18");
		node.addNode("19");
		node.addNode("20");
		node.addNode("21");
		node.addNode("22");
	}

	public void removeOthers(MxNode rowNode, String raw) {
		// The iterator's remove is used because removing through the list while looping over it
		// would break the iteration.
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}

	protected void loseFocus(Boolean val) {

	}

	/**
	 * isAlgo controls whether the code error is also hidden; a security change passes false so the
	 * code error state stays as it is.
	 */
	protected void clear(boolean isAlgo) {
		spnPriceLimit.getEditor().clear();
		spnFloatPercent.getEditor().clear();
		spnDiskPercent.getEditor().clear();
		spnFloatNum.getEditor().clear();
		spnDiskNum.getEditor().clear();
		cmbFloatWay.getSelectionModel().select(0);
		cmbDiskWay.getSelectionModel().select(0);
		// The delay resets to 1, not to empty.
		txtDelaySp.setText("1");
		if (isAlgo) {
			lbCodeErr.setOpacity(0);
		}
		lbQtyErr.setOpacity(0);
		lbPriceLimitErr.setOpacity(0);
		lbFloatPercentErr.setOpacity(0);
		lbDiskPercentErr.setOpacity(0);
		lbFloatNumErr.setOpacity(0);
		lbDiskNumErr.setOpacity(0);
		lbDelaySpErr.setOpacity(0);
	}

	protected void onBSChange(Boolean now) {
		lbPriceLimit.setText(now ? "最高买入价" : "最低卖出价");

	}

	public void onSecurityChange(TextField txtCode) {
		refItem = (RefItem) txtCode.getUserData();
		MarketItem mkt = algo.getMI();
		mkt.setRefItem(refItem);
		algo.onSecChange();

		// A suspended security shows its status text in place of its name; the model must already
		// hold the new ref item, which the preceding steps ensure.
		String name = mkt.getStop().getValue() ? mkt.getStatus() : mkt.getRefItem().getName();
		lbName.setText(name);
		doChange(refItem);
	}

	public void doChange(RefItem refItem) {
		// Moves the caret to the end and drops the selection, so accepting a suggestion leaves no
		// highlighted text.
		txtCode.selectEnd();
		txtCode.deselect();
		// A null security leaves the units, the quantity step and the other parameters unchanged.
		if (refItem == null)
			return;
		String unit = "";
		if (refItem != null) {
			String type = refItem.getType();
			String market = refItem.getMarket();
			unit = QueryUtils.getUnit(type, market);

			// 对于不同种类的证券，对于数量Spinner的步长要定义为不同的值。
			ctrlCount.setUnit(refItem.getBuyUnit());
		}
		lbUnit.setText(unit);
		lbUnitDisk.setText(unit);
		// Switching security resets all algorithm parameters and error labels except the code
		// error.
		clear(false);
	}

	protected int getInt(TextField txt) {
		// An empty field counts as 0 rather than failing to parse.
		return txt.getText().isEmpty() ? 0 : StringUtils.parseInt(txt.getText());
	}

	protected double getDouble(Spinner<?> spn) {
		String txt = spn.getEditor().getText();
		return txt.isEmpty() ? 0.00 : StringUtils.parseDouble(txt);
	}

	protected double getDouble(TextField tf) {
		String txt = tf.getText();
		return txt.isEmpty() ? 0.00 : StringUtils.parseDouble(txt);
	}

	protected void sliceCheck(TextField tf) {
		// A focused field only has its text selected; the padding below applies once focus has
		// left.
		if (tf.isFocused()) {
			tf.selectAll();
			return;
		}
		String slice = tf.getText();
		// An empty or one-digit value gets a leading zero, so "5" becomes "05".
		if (StringUtils.patternCheck("[0-9]?", slice)) {
			tf.insertText(0, "0");
		}
	}

	protected void initAlgo() {
		vboxAlgo.getChildren().clear();
		List<Node> list = getItems(spnQty, spnPriceLimit, cmbPriceBaseSp, cmbFloatWay, spnFloatPercent, cmbDiskWay, txtDelaySp);
		mapAlgo.put(limitPrice, list);
		// The same list is both stored in mapAlgo and shown; the later selectFloatWay and
		// selectDiskWay calls change only vboxAlgo's children, not the stored list.
		vboxAlgo.getChildren().setAll(list);
		clear(true);
	}

	protected List<Node> getItems(Node... nodes) {
		List<Node> list = new LinkedList<>();
		for (Node node : nodes) {
			// Each control sits two levels inside its row container, so the grandparent is the
			// whole row with its label and error text.
			list.add(node.getParent().getParent());
		}
		return list;
	}

	public List<Node> getItems(int type) {
		// Returns null for any type without an entry; only limitPrice is stored.
		return mapAlgo.get(type);
	}

	public ObservableList<Node> getChildren() {
		return VBox.class.cast(content).getChildren();
	}

	public RadioButton getBuyRadio() {
		return buyRadio;
	}

	public void setPrice(Double price) {
		spnPriceLimit.getEditor().setText(price.toString());
	}

	public boolean isOK(ButtonType bt) {

		// Every button closes the dialog, because no input is checked here.
		return true;
	}

	public ButtonType[] getTypes() {
		return btnType;
	}

	public void setAlgorithm(Algorithm algorithm) {

		// The model is filled from the parameters before the algorithm is stored, so listeners
		// that react to update see the new values.
		AlgoParam param = algorithm.getAlgoParam();
		algo.update(param);
		algo.setAlgorithm(algorithm);

		// 只读状态，仅保留关闭按钮
		if (algorithm.isReadOnly()) {
			btnType = new ButtonType[] { new ButtonType("关闭", ButtonBar.ButtonData.OK_DONE) };
		}

	}

}
