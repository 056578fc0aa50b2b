/*
 * Abstract JavaFX part behind an algorithmic order-entry form: security code, buy or sell side,
 * engine, algorithm, and the price, quantity, time and slice inputs each algorithm uses. After
 * FXML loading, a subclass is expected to call initControl to wire formatters, listeners and
 * defaults, initAlgo to map each algorithm type code to its rows, and checks to register
 * validators. Choosing an engine refills the algorithm list, and choosing an algorithm swaps that
 * type's rows into vboxAlgo. valid() then runs only the checks whose error label sits in a shown
 * row, plus the code and algorithm checks, and submitParam turns the inputs into an AlgoParam.
 * Subclasses supply getAlgos and order, and fields such as the price limits, scale, isBuy, isHk
 * and refItem tune the checks and time rules.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoConfControls;
import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.dialog.BaseValid;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.IUIService;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;
import cms.tmx.query.current.models.portfolio.AlgoQueryModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Subclasses must implement getAlgos(engine, buy) and may override order and loseFocus, which are
 * empty here. The spinner controller fields are attached to their spinners only when initControl
 * runs.
 */
@Creatable
public abstract class AlgoNode extends MxPart implements BaseValid {

    @FXML
    public ComboBox<String> cmbEngine;
    @FXML
    public ComboBox<Algorithm> cmbAlgo;
    @FXML
    private Label lbAlgoDesc;
    @FXML
    public TextField txtCode;
    @FXML
    protected Label lbName;
    @FXML
    public RadioButton buyRadio, sellRadio;
    @FXML
    protected VBox vboxAlgo;
    @FXML
    public Button btnOrder;
    @FXML
    public Spinner<Double> spnPriceUp, spnPriceLow, spnPriceMost;
    @FXML
    public ComboBox<MxNode> cmbPriceBase;
    @FXML
    public Label lbPriceMost;
    @FXML
    public CheckBox cboxRise;
    @FXML
    public TextField txtRise;
    @FXML
    public ComboBox<MxNode> cmbDepth;
    @FXML
    public TextField txtPercent;
    @FXML
    private Label lbQty;
    @FXML
    public Spinner<Integer> spnQty;
    @FXML
    public Label lbUnit, lbExpUnit;
    @FXML
    public TextField txtStartHour, txtStartMinute, txtEndHour, txtEndMinute;
    @FXML
    public ComboBox<MxNode> cmbAggress;
    @FXML
    public Spinner<Integer> spnTimeSlice;
    @FXML
    public ComboBox<MxNode> cmbTimeSlice;
    @FXML
    public TextField txtDelay;
    @FXML
    protected TextField txtPartication;
    @FXML
    protected Spinner<Integer> spnWithdrawTime;
    @FXML
    protected Spinner<Integer> spnPriceBid;
    @FXML
    protected ComboBox<MxNode> cmbTarget;
    @FXML
    protected Spinner<Integer> spnOrderIntevel;
    @FXML
    protected Spinner<Integer> spnSumMinute;
    @FXML
    protected TextField txtMarketPercent;
    @FXML
    public Spinner<Integer> spnQtyExposed;
    @FXML
    public ComboBox<MxNode> cmbIcePriceType;
    /**
     * Each error label is paired with a check in checks() and is hidden by clear() with opacity 0.
     * Unlike setVisible(false), this keeps its layout space, so rows do not shift when a message
     * appears.
     */
    @FXML
    protected Label lbAlgoErr, lbCodeErr, lbLowErr, lbUpErr, lbPriceMostErr, lbRiseErr, lbPercentErr, lbQtyErr,
            lbStartErr, lbEndErr, lbSliceErr, lbDelayErr, lbStart, lbEnd, qtyMag,qtyExpMag, lbPriceLimitErr,
            lbFloatPercentErr, lbDiskPercentErr, lbFloatNumErr, lbDiskNumErr, lbDelaySpErr, lbSumMinuteErr, lbMarketPercentErr,
            lbOptional;
    @Inject
    public AlgoQueryModel algo;
    @Inject
    protected MObjFactory of;
    @Inject
    protected IRefDataMng refMng;
    @Inject
    protected MxAlert alert;
    @Inject
    protected DialogFactory df;
    @Inject
    protected IUIService uiService;
    @Inject
    protected AlgoFuncControl algoFunc;
    @Inject
    protected AlgoConfControls algoConf;
    /**
     * Keys are the type constants at the end of the class. Values are row containers, the
     * grandparents returned by getItems. One list instance can be shared by several keys, as with
     * twap, vwap, misetwap and misevwap.
     */
    protected Map<Integer, List<Node>> mapAlgo = new HashMap<Integer, List<Node>>();
    public DoubleSpinnerCtrl ctrlPriceUp = new DoubleSpinnerCtrl(true, 6, 0);
    public DoubleSpinnerCtrl ctrlPriceLow = new DoubleSpinnerCtrl(true, 6, 0);
    public DoubleSpinnerCtrl ctrlPriceMost = new DoubleSpinnerCtrl(true, 6, 0);
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
    protected IntSpinnerCtrl ctrlExposedCount = new IntSpinnerCtrl(true, 9, 100);
    protected IntSpinnerCtrl ctrlSlice = new IntSpinnerCtrl(true, 3, 1);
    protected IntSpinnerCtrl ctrlWithdraw = new IntSpinnerCtrl(true, 3, 1);
    protected IntSpinnerCtrl ctrlMinute = new IntSpinnerCtrl(true, 1, 1);
    protected ToggleGroup group = new ToggleGroup();
    protected SecSuggest spCode = new SecSuggest();
    protected SecConverter secCvt;
    protected final static Logger logger = LogManager.getLogger(AlgoNode.class);
    protected String buySymbol = "买入";
    protected String sellSymbol = "卖出";
    /**
     * Bounds used by the price checks in checks(). A value of 0 turns that bound check off, so
     * callers set them per security.
     */
    public double priceUpLimit = 0;
    public double priceDownLimit = 0;
    public boolean priceUpAndDownLimit = true;// 价格下限不超过上限的校验开关
    /**
     * Decimal places used when a price bound is shown in an error message. For example, scale 2
     * builds the format "%.2f".
     */
    public int scale = 0;
    public RefItem refItem = null;
    public Boolean isBuy = null;//确定是买是卖，true或false，null是未知或两者都可以下单
    public boolean isHk = false;//港股为了区别与A股逻辑的判断，这里进行一个boolean类型的判断

    @Inject
    private LoadPartModel load;

    /**
     * When the superclass gives no FXML location, AlgoNode.fxml is resolved as a resource relative
     * to the injected LoadPartModel's class, so the file must live in that class's package.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource("AlgoNode.fxml");
        }
        return url;
    }

    @PostConstruct
    public void init() {
        try {
            loadFXML();
        } catch (IOException e) {
            logger.error("init part failed", e);
        }
    }

    /**
     * Must run after FXML injection. It ends by selecting the first engine, which loads algorithms
     * and selects one, so every listener below must already be registered by then.
     */
    protected void initControl() { //prepare initialize：算法选择，txt事件过滤，spinner数值ctrl，combobox绑死与初始状态选中

        ObservableList<String> engineList = FxUtils.newList();
        engineList.add("Apama引擎");
        engineList.add("Mise引擎");
        cmbEngine.setItems(engineList);
        // cmbAlgo is backed by algoList, the same list the engine listener below clears and
        // refills.
        cmbAlgo.setItems(algoList);

        // Every selection change goes to selectedAlgo, including the change to null while the list
        // is being cleared; selectedAlgo returns early on null.
        cmbAlgo.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> selectedAlgo(now));

        // Switching engines rebuilds the algorithm list for that engine and the known side (isBuy,
        // where null means either side). Both branches pass isBuy through unchanged.
        cmbEngine.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            cmbAlgo.getItems().removeAll(algoList);
            algoList.clear();
            if (isBuy != null) {
                algoList.addAll(getAlgos(now, isBuy));
            } else {
                algoList.addAll(getAlgos(now, null));
            }
            cmbAlgo.setItems(algoList);
            // 打开再关闭下拉列表以刷新显示
            cmbAlgo.show();
            cmbAlgo.hide();

            // Selecting index 0 makes the first algorithm current, which fires selectedAlgo and
            // rebuilds the visible rows. If getAlgos returned nothing, nothing is selected.
            cmbAlgo.getSelectionModel().select(0);

        });
        // Each click creates a new annotation dialog through the object factory and the dialog
        // factory.
        lbAlgoDesc.setOnMouseClicked(event -> {
            AlgoAnnotationDialog obj = of.create(AlgoAnnotationDialog.class);
            MxDialog dialog = df.create(obj, "算法注释");
            dialog.launch();
        });
        // code
        // 过滤：只能输入数字和字母的长度为6的代码类型
        txtCode.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtCode.selectAll());
        txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));

        txtCode.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> loseFocus(now));

        // buy
        buyRadio.setToggleGroup(group);
        sellRadio.setToggleGroup(group);
        buyRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> onBSChange(now));
        // The side listener is registered first, so this selection runs onBSChange(true). That
        // sets the depth options, rise texts and buy button text before any algorithm is chosen.
        buyRadio.setSelected(true);
        CssUtils.addStyleClass(btnOrder, "btnRed");

        // 价格
        ctrlPriceUp.ctrl(spnPriceUp);
        ctrlPriceLow.ctrl(spnPriceLow);
        spnPriceUp.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED,
                event -> TextFieldUtils.selectPriceDecimal(spnPriceUp.getEditor()));
        spnPriceLow.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED,
                event -> TextFieldUtils.selectPriceDecimal(spnPriceLow.getEditor()));

        // 最高或最低买入价
        ctrlPriceMost.ctrl(spnPriceMost);
        spnPriceMost.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED,
                event -> TextFieldUtils.selectPriceDecimal(spnPriceMost.getEditor()));
        SpinnerUtils.addDoubleArrowKeyHandler(spnPriceMost, 0, 0.01);

        // 最高上涨比例
        cboxRise.setText("最高上涨比例");
        lbRiseErr.setText("请输入最高上涨比例");
        txtRise.setDisable(true);
        // Accepts 0–99 with up to two decimals, or 100 followed by up to two decimals. The
        // formatter also gets a length of 5.
        String percent = "^((([0-9]|([1-9][0-9])))(\\.(\\d){0,2})?)|(100(\\.(\\d){0,2})?)$";
        txtRise.setTextFormatter(new MxFormatter(percent, 5));
        // The rise percentage with its base price and the fixed most price are mutually exclusive.
        // Checking the box enables txtRise and cmbPriceBase and disables spnPriceMost, and
        // submitParam sends one or the other on the same flag.
        cboxRise.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            txtRise.setDisable(!now);
            cmbPriceBase.setDisable(!now);
            spnPriceMost.setDisable(now);
            optionChange(now);
        });
        // The base-price choice starts disabled and is enabled only while the rise box is checked.
        nodeBasePrice = MxNodeFactory.create("base_price", "0");
        cmbPriceBase.setItems(nodeBasePrice.getNodes());
        cmbPriceBase.setValue(nodeBasePrice);
        cmbPriceBase.setDisable(true);

        // 数量
        ctrlCount.ctrl(spnQty);
        spnQty.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> spnQty.getEditor().selectAll());
        SpinnerUtils.addIntArrowKeyHandler(spnQty, 0, 100);
        TextFieldUtils.showMagnitude(qtyMag, spnQty.getEditor());
        // The initial depth options are the sell-side set, matching the buy side selected above.
        nodeDepth = MxNodeFactory.createNew("depth_sell", "1");
        cmbDepth.setItems(nodeDepth.getNodes());
        cmbDepth.setValue(nodeDepth);

        // 买一占交易量比例
        txtPercent.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtPercent.selectAll());
        // Allows an empty string or an integer 0–100. The check registered in checks() also
        // rejects empty and "0", so the accepted range is 1–100.
        percent = "^(([0-9]|([1-9][0-9])|(100)))?$";
        txtPercent.setTextFormatter(new MxFormatter(percent, 3));
        txtPercent.setText("100");

        // 侵略性
        nodeAggress = MxNodeFactory.create("agress_level", "0");
        cmbAggress.setItems(nodeAggress.getNodes());
        cmbAggress.setValue(nodeAggress);

        // 时间片
        ctrlSlice.ctrl(spnTimeSlice);
        spnTimeSlice.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED,
                event -> spnTimeSlice.getEditor().selectAll());
        SpinnerUtils.addIntArrowKeyHandler(spnTimeSlice, 0, 1);
        // These interval options feed the slice only for the range type; submitParam reads
        // cmbTimeSlice instead of spnTimeSlice in that case.
        nodeInterval = MxNodeFactory.create("algo_time_interval", "1");
        cmbTimeSlice.setItems(nodeInterval.getNodes());
        cmbTimeSlice.setValue(nodeInterval);

        //總計挂单分鐘
        ctrlMinute.ctrl(spnSumMinute);
        // The factory set after ctrlMinute.ctrl bounds the total minutes to 1–5, starting at 5,
        // the same range checked in checks().
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory1 = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 5, 5);
        spnSumMinute.setValueFactory(valueFactory1);

        //最大市场参与率
        txtMarketPercent.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtMarketPercent.selectAll());
        // Allows an empty string or 0–50 in at most 2 characters. The check in checks() then
        // requires 1–50, and empty counts as 0, which fails.
        percent = "^(([0-9]|([1-4][0-9])|(50)))?$";
        txtMarketPercent.setTextFormatter(new MxFormatter(percent, 2));

        nodePriceType = MxNodeFactory.create("iceberg_price_type", "1");
        cmbIcePriceType.setItems(nodePriceType.getNodes());
        cmbIcePriceType.setValue(nodePriceType);

        // 市场显露数量
        ctrlExposedCount.ctrl(spnQtyExposed);
        spnQtyExposed.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> spnQtyExposed.getEditor().selectAll());
        SpinnerUtils.addIntArrowKeyHandler(spnQtyExposed, 0, 100);
        TextFieldUtils.showMagnitude(qtyExpMag, spnQtyExposed.getEditor());
        // InputEvent.ANY fires on every key and mouse event on the editor, so the "optional" hint
        // shows exactly while the exposed quantity is empty.
        spnQtyExposed.getEditor().addEventHandler(InputEvent.ANY, e -> {
            if (spnQtyExposed.getEditor().getText().isEmpty()) {
                lbOptional.setVisible(true);
            } else {
                lbOptional.setVisible(false);
            }
        });
        // 开始与结束时间
        String hour = "^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$";
        txtStartHour.setTextFormatter(new MxFormatter(hour, 2));
        txtEndHour.setTextFormatter(new MxFormatter(hour, 2));
        String minute = "^(([0-9]{0,1})|([0-5][0-9]))$";
        txtStartMinute.setTextFormatter(new MxFormatter(minute, 2));
        txtEndMinute.setTextFormatter(new MxFormatter(minute, 2));

        // Any edit to the start or end time recomputes the slice range and overwrites the slice
        // spinner with the new default.
        txtStartHour.textProperty().addListener((InvalidationListener) ob -> sliceChange());
        txtEndHour.textProperty().addListener((InvalidationListener) ob -> sliceChange());
        txtStartMinute.textProperty().addListener((InvalidationListener) ob -> sliceChange());
        txtEndMinute.textProperty().addListener((InvalidationListener) ob -> sliceChange());

        // The InvalidationListener fires on both gaining and losing focus; sliceCheck tells the
        // two apart by checking isFocused.
        txtStartHour.focusedProperty().addListener((InvalidationListener) ob -> sliceCheck(txtStartHour));
        txtEndHour.focusedProperty().addListener((InvalidationListener) ob -> sliceCheck(txtEndHour));
        txtStartMinute.focusedProperty().addListener((InvalidationListener) ob -> sliceCheck(txtStartMinute));
        txtEndMinute.focusedProperty().addListener((InvalidationListener) ob -> sliceCheck(txtEndMinute));

        txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartHour.selectAll());
        txtEndHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndHour.selectAll());
        txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartMinute.selectAll());
        txtEndMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndMinute.selectAll());
        //港股时间限制
        if (isHk()) {
            AlgoModel.timeLimitHk(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute);
        } else {
            AlgoModel.timeLimit(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute, AlgoUtils.isRepo(refItem));
        }

        // 撤单时间
        ctrlWithdraw.ctrl(spnWithdrawTime);

        // 样式
        SpinnerUtils.arrowsStyle(spnQty);
        SpinnerUtils.arrowsStyle(spnPriceLow);
        SpinnerUtils.arrowsStyle(spnPriceUp);
        SpinnerUtils.arrowsStyle(spnPriceMost);
        SpinnerUtils.arrowsStyle(spnTimeSlice);
        SpinnerUtils.arrowsStyle(spnWithdrawTime);
        SpinnerUtils.arrowsStyle(spnSumMinute);
        SpinnerUtils.arrowsStyle(spnQtyExposed);
        // Enter in either quantity spinner submits the order directly.
        spnQty.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> enterKeyOrder(event));
        spnQtyExposed.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> enterKeyOrder(event));
        //流動性狙撃
        txtDelay.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
        txtDelay.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtDelay.selectAll());

        cmbEngine.getSelectionModel().select(0);

    }

    /**
     * Keeps only the children of rowNode whose raw value equals raw, removing the rest in place
     * through the iterator. For example, raw "1" on children "0", "1", "2" leaves just "1".
     * Removing through the iterator avoids a ConcurrentModificationException.
     */
    public void removeOthers(MxNode rowNode, String raw) {

        Iterator<MxNode> it = rowNode.getNodes().iterator();

        while (it.hasNext()) {
            MxNode node = it.next();
            if (!node.getRaw().equals(raw)) {
                it.remove();
            }
        }
    }

    protected void loseFocus(Boolean val) {// 基类为空实现，由子类覆写

    }

    public void selectedAlgo(Algorithm algo) {// 按算法类型切换界面控件的显示情况
        if (algo == null) {
            return;
        }

        // Both radios are re-enabled first, so leaving a liquidity algorithm, which locks the
        // side, frees the side again.
        int type = algo.getType();
        buyRadio.setDisable(false);
        sellRadio.setDisable(false);

        switch (type) {
            case liquBuy:
                buyRadio.setSelected(true);
                buyRadio.setDisable(true);
                sellRadio.setDisable(true);
                lbPriceMost.setText("最高买价");
                break;
            case liquSell:
                sellRadio.setSelected(true);
                buyRadio.setDisable(true);
                sellRadio.setDisable(true);
                lbPriceMost.setText("最低卖价");
                break;
            default:
                break;
        }
        // The lower-not-above-upper check is on by default and is turned off below for the mise
        // limit-wap and iceberg types.
        priceUpAndDownLimit = true;
        if (type == miseLimitWapBuy || type == miseLimitWapSell) {
            type = buyRadio.isSelected() ? miseLimitWapBuy : miseLimitWapSell;
            priceUpAndDownLimit = false;
        } else if (type == miseIcebergBuy) {
            type = buyRadio.isSelected() ? miseIcebergBuy : miseIcebergSell;
            priceUpAndDownLimit = false;
        } else if (type == miseIcebergSell) {
            type = buyRadio.isSelected() ? miseLimitPovBuy : miseLimitPovSell;
            priceUpAndDownLimit = false;
        }
        // Both prices are cleared here because clear(true) keeps them; switching algorithms
        // therefore always empties the price bounds.
        spnPriceUp.getEditor().clear();
        spnPriceLow.getEditor().clear();
        // The shown rows are replaced by the rows initAlgo stored for this type; for the limit-wap
        // pair the radio decides between the buy and sell row sets.
        vboxAlgo.getChildren().setAll(mapAlgo.get(type));

        clear(true);

    }

    /**
     * isAlgo is true when called from an algorithm change. Then the prices are left to the caller
     * and the code error is hidden. When false, the prices are cleared and the code error is left
     * as it is. The other inputs go back to their defaults: percent 100, delay 3, rise box off.
     */
    protected void clear(boolean isAlgo) {
        if (!isAlgo) {
            spnPriceUp.getEditor().clear();
            spnPriceLow.getEditor().clear();
        }

        spnPriceMost.getEditor().clear();
        cmbDepth.getSelectionModel().select(0);
        cmbTimeSlice.getSelectionModel().select(0);
        cmbAggress.getSelectionModel().select(0);
        txtRise.clear();
        txtPercent.setText("100");
        txtDelay.setText("3");
        txtMarketPercent.clear();
        cboxRise.setSelected(false);
        if (isHk()) {
            AlgoModel.timeLimitHk(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute);
        } else {
            AlgoModel.timeLimit(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute, AlgoUtils.isRepo(refItem));
        }
        // Restores the cached default start and end times after the time limits are applied; it
        // does nothing until setDefTime(start, end) has stored non-empty values.
        setDefTime();

        if (isAlgo) {
            lbCodeErr.setOpacity(0);
        }
        lbLowErr.setOpacity(0);
        lbUpErr.setOpacity(0);
        lbPriceMostErr.setOpacity(0);
        lbRiseErr.setOpacity(0);
        lbPercentErr.setOpacity(0);
        lbQtyErr.setOpacity(0);
        lbStartErr.setOpacity(0);
        lbEndErr.setOpacity(0);
        lbSliceErr.setOpacity(0);
        lbDelayErr.setOpacity(0);
        lbPriceLimitErr.setOpacity(0);
        lbFloatPercentErr.setOpacity(0);
        lbDiskPercentErr.setOpacity(0);
        lbFloatNumErr.setOpacity(0);
        lbDiskNumErr.setOpacity(0);
        lbDelaySpErr.setOpacity(0);
    }

    /**
     * Called when the rise box changes. It calls removeNode("1") on the current base-price node.
     * When the box is checked it also removes "0" and selects the "2" child; when unchecked it
     * adds "0" back and selects it.
     */
    public void optionChange(boolean flag) {
        MxNode node = cmbPriceBase.getValue();
        node.removeNode("1");
        if (flag) {
            node.removeNode("0");
            node = node.getNode("2");
        } else {
            node.addNode("0");
            node = node.getNode("0");
        }
        cmbPriceBase.setValue(node);
    }

    protected void onBSChange(Boolean now) {
        // 买卖切换：更新深度选项、提示文字、按键文字与样式，以及相关算法的控件
        String depth = now ? "depth_sell" : "depth_buy";
        MxNode node = MxNodeFactory.create(depth, "1");
        cmbDepth.getItems().setAll(node.getNodes());
        cmbDepth.setValue(node);

        cboxRise.setText(now ? "最高上涨比例" : "最低下浮比例");
        lbRiseErr.setText(now ? "请输入最高上涨比例" : "请输入最低下浮比例");

        lbPriceMostErr.setText(now ? "请输入最高买价" : "请输入最低卖价");

        // Only the buy side carries the btnRed style class, so the button's look follows the side.
        if (now) {
            btnOrder.setText(buySymbol);
            CssUtils.addStyleClass(btnOrder, "btnRed");
        } else {
            btnOrder.setText(sellSymbol);
            CssUtils.removeStyleClass(btnOrder, "btnRed");
        }

        // Before an algorithm is chosen, only the labels and button change; the row layout is left
        // alone.
        Algorithm algo = cmbAlgo.getValue();
        if (algo == null) {
            return;
        }

        int type = algo.getType();

        // Only side-dependent types need new rows on a side change; for the limit-wap pair the buy
        // rows show the upper price and the sell rows show the lower price.
        if (type == miseLimitWapBuy || type == miseLimitWapSell) {
            type = now ? miseLimitWapBuy : miseLimitWapSell;
            vboxAlgo.getChildren().setAll(mapAlgo.get(type));
        } else if (type == miseIcebergBuy) {
            type = now ? miseIcebergBuy : miseIcebergSell;
            vboxAlgo.getChildren().setAll(mapAlgo.get(type));
        } else if (type == miseIcebergSell) {
            type = now ? miseLimitPovBuy : miseLimitPovSell;
            vboxAlgo.getChildren().setAll(mapAlgo.get(type));
        }
    }

    protected void checks() {// 注册各输入项的校验及对应的错误提示
        // Re-evaluated only on focus changes. Once the field loses focus, an empty code or an
        // empty lbName gives an error, lbName being empty when the code was not resolved.
        registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
            if (!txtCode.isFocused()) {
                if (txtCode.getText().isEmpty()) {
                    lbCodeErr.setText("请输入证券代码");
                    return false;
                }
                if (lbName.getText().isEmpty()) {
                    lbCodeErr.setText("输入的代码无效");
                    return false;
                }
            }
            return true;
        }, txtCode.focusedProperty()));

        // Re-evaluated on text and name changes, so clearing the code shows the error even while
        // the field has focus.
        registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
            if (txtCode.getText().isEmpty()) {
                lbCodeErr.setText("请输入证券代码");
                return false;
            }
            return true;
        }, txtCode.textProperty(), lbName.textProperty()));

        // An empty lower price reads as 0 and counts as missing. For example, with priceDownLimit
        // 9.5 and scale 2, an entry of 9 fails with the message bound formatted as "9.50". The
        // lower-above-upper test runs only when the upper price is non-empty and
        // priceUpAndDownLimit is on.
        registerCheck(lbLowErr, Bindings.createBooleanBinding(() -> {
            double priceLow = getDouble(spnPriceLow);
            if (priceLow == 0) {
                lbLowErr.setText("请输入价格下限");
                return false;
            } else if (priceDownLimit != 0 && priceLow < priceDownLimit) {
                BigDecimal big = new BigDecimal(String.valueOf(priceDownLimit));
                big.setScale(3, BigDecimal.ROUND_HALF_UP);
                String percentText = "%." + scale + "f";
                lbLowErr.setText("价格下限不能小于" + String.format(percentText, Double.valueOf(subZeroAndDot(big.toPlainString()))));
                return false;
            }
            if (spnPriceUp.getEditor().getText().isEmpty()) {
                return true;
            }
            double priceUp = getDouble(spnPriceUp);
            if (priceUpAndDownLimit && priceUp < priceLow) {
                lbLowErr.setText("价格下限  <= 价格上限");
                return false;
            }
            return true;
        }, spnPriceUp.getEditor().textProperty(), spnPriceLow.getEditor().textProperty()));
        // Mirrors the lower check: 0 or empty is missing, and a value above a non-zero
        // priceUpLimit fails with that bound formatted to scale decimals.
        registerCheck(lbUpErr, Bindings.createBooleanBinding(() -> {
            double priceUp = getDouble(spnPriceUp);
            if (priceUp == 0) {
                lbUpErr.setText("请输入价格上限");
                return false;
            } else if (priceUpLimit != 0 && priceUp > priceUpLimit) {
                BigDecimal big = new BigDecimal(String.valueOf(priceUpLimit));
                big.setScale(3, BigDecimal.ROUND_HALF_UP);
                String percentText = "%." + scale + "f";
                lbUpErr.setText("价格上限不能大于" + String.format(percentText, Double.valueOf(subZeroAndDot(big.toPlainString()))));
                return false;
            }
            return true;
        }, spnPriceUp.getEditor().textProperty()));

        // price most
        registerCheck(lbPriceMostErr, Bindings.createBooleanBinding(() -> {
            if (cboxRise.isSelected()) {
                return true;
            }
            if (!StringUtils.isDouble(spnPriceMost.getEditor().getText())) {
                return false;
            }
            if (getDouble(spnPriceMost) == 0) {
                return false;
            }
            return true;
        }, spnPriceMost.getEditor().textProperty(), cboxRise.selectedProperty()));

        // The rise text only matters while the box is checked; then it must parse as a double.
        registerCheck(lbRiseErr, Bindings
                .createBooleanBinding(() -> !cboxRise.isSelected() || StringUtils.isDouble(txtRise.getText()),
                        txtRise.textProperty(), cboxRise.selectedProperty()));
        registerCheck(lbPercentErr, txtPercent.textProperty().isNotEmpty());
        registerCheck(lbPercentErr, txtPercent.textProperty().isNotEqualTo("0"));
        // The start-time check exists only when the configuration enables time limits. It depends
        // on the end-time fields too but tests only the start time.
        if (algoConf.limitTime()) {
            registerCheck(lbStartErr, Bindings.createBooleanBinding(() -> {
                // Minutes since midnight, for example 09:30 gives 9 * 60 + 30 = 570. An empty hour
                // or minute counts as 0.
                int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
                if (isHk()) {
                    if (!AlgoModel.timeIsValidHk(start)) {
                        lbStartErr.setText("范围 09:30-11:29 13:00-15:59");
                        return false;
                    }
                } else {
                    boolean isRepo = AlgoUtils.isRepo(refItem);
                    if (!AlgoModel.timeIsValid(start, isRepo)) {
                        if (isRepo) {
                            lbStartErr.setText("范围 09:30-11:29 13:00-15:29");
                        } else {
                            lbStartErr.setText("范围 09:30-11:29 13:00-14:59");
                        }
                        return false;
                    }
                }
                return true;
            }, txtStartHour.textProperty(), txtStartMinute.textProperty(), txtEndHour.textProperty(),
                    txtEndMinute.textProperty()
            ));
        }
        // sliceMin and sliceMax come from the last sliceChange; before any time edit both are 0,
        // so any slice above 0 fails.
        registerCheck(lbSliceErr, Bindings.createBooleanBinding(() -> {
            int slice = getInt(spnTimeSlice.getEditor());
            if (slice > sliceMax || slice < sliceMin) {
                lbSliceErr.setText("请输入时间片数:" + sliceMin + "~" + sliceMax);
                return false;
            }
            return true;
        }, spnTimeSlice.getEditor().textProperty()));
        registerCheck(lbDelayErr, Bindings.createBooleanBinding(() -> {
            int delay = getInt(txtDelay);
            if (delay <= 0 || delay > 86400) {
                return false;
            }
            return true;
        }, txtDelay.textProperty()));

        // Empty text reads as 0 and fails, so a total-minutes value from 1 to 5 is required.
        registerCheck(lbSumMinuteErr, Bindings.createBooleanBinding(() -> {
            int sumMin = getInt(spnSumMinute.getEditor());
            if (sumMin < 1 || sumMin > 5) {
                return false;
            }
            return true;
        }, spnSumMinute.getEditor().textProperty()));

        registerCheck(lbMarketPercentErr, Bindings.createBooleanBinding(() -> {
            int mktPct = getInt(txtMarketPercent);
            if (mktPct < 1 || mktPct > 50) {
                return false;
            }
            return true;
        }, txtMarketPercent.textProperty()));

    }

    protected void sliceChange() { // 按起止时间重新计算时间片范围及默认值
        int startHour = getInt(txtStartHour);
        int startMinute = getInt(txtStartMinute);
        int endHour = getInt(txtEndHour);
        int endMinute = getInt(txtEndMinute);
        // Derives the range from the maximum slice. For example, sliceMax 30 gives minimum 3 and
        // default 6; sliceMax 15 gives minimum 1 (15 / 10 = 1, raised to 1 because it is below 2)
        // and default 3.
        sliceMax = AlgoModel.computeSlice(startHour, startMinute, endHour, endMinute);
        sliceMin = sliceMax / 10;
        sliceMin = sliceMin < 2 ? 1 : sliceMin;
        int sliceDef = sliceMax / 5;
        sliceDef = sliceDef < 2 ? 1 : sliceDef;
        spnTimeSlice.getEditor().setText(String.valueOf(sliceDef));
    }

    /**
     * Empty text gives 0 instead of a parse call, so the checks treat a blank field as 0.
     */
    protected int getInt(TextField txt) {
        return txt.getText().isEmpty() ? 0 : StringUtils.parseInt(txt.getText());
    }

    /**
     * Same empty-as-0 rule for a spinner, reading the editor text rather than the committed
     * spinner value.
     */
    protected double getDouble(Spinner<?> spn) {
        String txt = spn.getEditor().getText();
        return txt.isEmpty() ? 0 : StringUtils.parseDouble(txt);
    }

    protected double getDouble(TextField tf) {
        String txt = tf.getText();
        return txt.isEmpty() ? 0 : StringUtils.parseDouble(txt);
    }

    protected void sliceCheck(TextField tf) {// 获得焦点时全选；失去焦点时给个位数或空值补前导零
        if (tf.isFocused()) {
            tf.selectAll();
            return;
        }
        String slice = tf.getText();
        // When focus leaves and the text matches one optional digit, a "0" is inserted at the
        // front. For example, "7" becomes "07".
        if (StringUtils.patternCheck("[0-9]?", slice)) {
            tf.insertText(0, "0");
        }
    }

    protected void initAlgo() {// 算法类型-控件列表映射，方便查询及共用
        vboxAlgo.getChildren().clear();
        // TWAP,VWAP
        List<Node> list = getItems(spnQty, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
        mapAlgo.put(twap, list);
        mapAlgo.put(vwap, list);
        mapAlgo.put(misetwap, list);
        mapAlgo.put(misevwap, list);
        // The range type uses the interval combo for its slice instead of the slice spinner.
        mapAlgo.put(range, getItems(spnPriceLow, spnPriceUp, spnQty, cmbDepth, cmbTimeSlice));

        list = getItems(spnQty, spnPriceMost, txtRise, cmbPriceBase, cmbDepth, txtPercent, txtDelay);
        mapAlgo.put(liquBuy, list);
        mapAlgo.put(liquSell, list);
        list = getItems(spnQty, spnPriceLow, spnPriceUp, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
        mapAlgo.put(limitTwap, list);
        mapAlgo.put(limitVwap, list);

        list = getItems(spnQty, spnPriceLow, spnPriceUp, txtStartHour, txtEndHour, txtPartication, spnWithdrawTime);
        mapAlgo.put(inline, list);
        list = getItems(spnQty, spnPriceBid, cmbTarget, spnOrderIntevel);
        mapAlgo.put(sniper, list);
        list = getItems(spnQty, txtStartHour, txtEndHour);
        mapAlgo.put(iceberging, list);

        // The limit-wap and iceberg row sets differ by side: buy sets include only the upper price
        // and sell sets only the lower price.
        list = getItems(spnQty, spnPriceUp, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
        mapAlgo.put(miseLimitWapBuy, list);
        list = getItems(spnQty, spnPriceLow, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice);
        mapAlgo.put(miseLimitWapSell, list);
        list = getItems(spnQty, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice, spnSumMinute, txtMarketPercent);
        mapAlgo.put(misePov, list);
        list = getItems(spnQty, spnQtyExposed, cmbIcePriceType, spnPriceUp, txtStartHour, txtEndHour);
        mapAlgo.put(miseIcebergBuy, list);
        list = getItems(spnQty, spnQtyExposed, cmbIcePriceType, spnPriceLow, txtStartHour, txtEndHour);
        mapAlgo.put(miseIcebergSell, list);
        list = getItems(spnQty, spnPriceUp, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice, spnSumMinute,
                txtMarketPercent);
        mapAlgo.put(miseLimitPovBuy, list);
        list = getItems(spnQty, spnPriceLow, txtStartHour, txtEndHour, cmbAggress, spnTimeSlice, spnSumMinute,
                txtMarketPercent);
        mapAlgo.put(miseLimitPovSell, list);
    }

    /**
     * Returns each node's grandparent, so every passed control must sit two levels inside its row
     * container, or this throws NullPointerException. The result is a new LinkedList in argument
     * order.
     */
    protected List<Node> getItems(Node... nodes) {
        List<Node> list = new LinkedList<Node>();
        for (Node node : nodes) {
            list.add(node.getParent().getParent());
        }
        return list;
    }

    /**
     * Assumes the loaded root content is a VBox; any other root type throws ClassCastException.
     */
    public ObservableList<Node> getChildren() {
        return VBox.class.cast(content).getChildren();
    }

    public boolean valid() {// description: 委托部分输入项对应错误显示。
        List<Node> list = vboxAlgo.getChildren();
        // Entries are visited in registration order. checkNode runs for each entry up to the first
        // failing relevant one, and later entries are not visited once false is returned.
        for (Map.Entry<ObservableBooleanValue, Node> entry : mapValid.entrySet()) {
            checkNode(entry.getValue(), entry.getKey());
            // A check counts only when its error label's parent is a row shown in vboxAlgo, or
            // when it is the code or algorithm error label; checks for hidden rows are ignored.
            if ((list.contains(entry.getValue().getParent()) || entry.getValue().equals(lbCodeErr)
                    || entry.getValue().equals(lbAlgoErr)) && !entry.getKey().get()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consuming the Enter press keeps the spinner editor from handling it as well.
     */
    protected void enterKeyOrder(KeyEvent key) {
        if (KeyCode.ENTER == key.getCode()) {
            order();
            key.consume();
        }
    }

    /**
     * Empty here, so Enter submits nothing unless a subclass overrides this method.
     */
    public void order() {
    }

    protected AlgoParam submitParam(RefItem refItem) {// 转化界面输入至参数实体
        AlgoParam param = of.create(AlgoParam.class);
        param.setAlgorithm(cmbAlgo.getValue());
        param.setMarket(refItem.getMarket());
        param.setType(refItem.getType());
        param.setCode(refItem.getCode());
        param.setName(refItem.getName());
        param.setBuy(buyRadio.isSelected());
        param.setPriceUp(getDouble(spnPriceUp));
        param.setPriceLow(getDouble(spnPriceLow));
        // Sends either the rise ratio with its base price or the fixed most price, never both. For
        // example, a rise text of "2.5" is sent as 0.025.
        if (cboxRise.isSelected()) {
            param.setPercentRise(getDouble(txtRise) / 100);
            param.setBasePrice(Integer.parseInt(cmbPriceBase.getValue().getRaw()));
        } else {
            param.setPriceMost(getDouble(spnPriceMost));
        }
        if (cmbDepth.getValue() != null) {
            param.setDepth(Integer.parseInt(cmbDepth.getValue().getRaw()));
        }
        // Percentages are sent as fractions, for example "100" becomes 1.0. An empty market
        // percent becomes 0.
        param.setPercentDepth(getDouble(txtPercent) / 100);
        param.setCount(getInt(spnQty.getEditor()));
        param.setStartHour(getInt(txtStartHour));
        param.setStartMinute(getInt(txtStartMinute));
        param.setEndHour(getInt(txtEndHour));
        param.setEndMinute(getInt(txtEndMinute));
        // The aggress and iceberg price-type combos are read with no null test, so they must have
        // values, as initControl sets. Non-numeric raw values throw NumberFormatException.
        int aggress = Integer.valueOf(cmbAggress.getValue().getRaw());
        param.setAggress(aggress);
        int type = cmbAlgo.getValue().getType();
        int slice = getInt(spnTimeSlice.getEditor());

        // Only the range type takes its slice from the interval combo; every other type uses the
        // slice spinner text.
        if (type == range) {
            slice = Integer.parseInt(cmbTimeSlice.getValue().getRaw());
        }

        param.setSlice(slice);
        param.setDelay(getInt(txtDelay));

        int sumMinute = getInt(spnSumMinute.getEditor());
        param.setSumMinute(sumMinute);
        param.setMarketPercent(getDouble(txtMarketPercent) / 100);
        int priceType = Integer.valueOf(cmbIcePriceType.getValue().getRaw());
        param.setPriceType(priceType);
        param.setQtyExposed(getInt(spnQtyExposed.getEditor()));
        return param;
    }

    /**
     * Returns the live registration-order map of check to error label, not a copy.
     */
    public Map<ObservableBooleanValue, Node> getValids() {
        return mapValid;
    }

    public RadioButton getBuyRadio() {
        return buyRadio;
    }

    public static String subZeroAndDot(String s) { // 去掉小数末尾多余的0及小数点，如 0.10-->0.1，1.00-->1
        // Only strings with a dot after the first character are trimmed. The trailing-zero pattern
        // removes every trailing zero, and then a trailing dot is dropped. For example, "1.500"
        // becomes "1.5" and "2.00" becomes "2", while "100" has no dot and stays as it is.
        if (s.indexOf(".") > 0) {
            //正则表达
            s = s.replaceAll("0+?$", "");//去掉多余的0
            s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return s;
    }

    /**
     * Cache of the last default times passed to setDefTime(start, end), reused by setDefTime()
     * when clear() resets the form.
     */
    private String startTime = "";
    private String endTime = "";

    /**
     * Both strings need at least two colons, as in "09:30:00", which gives hour "09" and minute
     * "30". With only one colon the second index is -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public void setDefTime(String start, String end) {

        // Repeating the same defaults returns early, so times the user has edited are not
        // overwritten by an identical call.
        if (start.equals(startTime) && end.equals(endTime)) {
            return;
        }

        startTime = start;
        endTime = end;

        int first = start.indexOf(":");
        int second = start.indexOf(":", first + 1);

        //初始化
        txtStartHour.setText(start.substring(0, first));
        txtStartMinute.setText(start.substring(first + 1, second));

        first = end.indexOf(":");
        second = end.indexOf(":", first + 1);

        //初始化
        txtEndHour.setText(end.substring(0, first));
        txtEndMinute.setText(end.substring(first + 1, second));
    }

    /**
     * Reapplies the cached defaults with the same parsing; it does nothing while either cached
     * value is empty.
     */
    public void setDefTime() {
        if (startTime.isEmpty() || endTime.isEmpty()) {
            return;
        }
        int first = startTime.indexOf(":");
        int second = startTime.indexOf(":", first + 1);

        //初始化
        txtStartHour.setText(startTime.substring(0, first));
        txtStartMinute.setText(startTime.substring(first + 1, second));

        first = endTime.indexOf(":");
        second = endTime.indexOf(":", first + 1);

        //初始化
        txtEndHour.setText(endTime.substring(0, first));
        txtEndMinute.setText(endTime.substring(first + 1, second));
    }

    /**
     * Shortcut for either side, passing null as the side.
     */
    public List<Algorithm> getAlgos(String engine) {
        return getAlgos(engine, null);
    }

    /**
     * buy is true or false for one side, or null when either side is allowed.
     */
    public abstract List<Algorithm> getAlgos(String engine, Boolean buy);

    /**
     * Type codes compared with Algorithm.getType() in selectedAlgo, onBSChange, initAlgo and
     * submitParam; they also key mapAlgo.
     */
    public final static int inline = 0;
    public final static int sniper = 1;
    public final static int iceberging = 2;
    public final static int twap = 5;
    public final static int vwap = 6;
    public final static int range = 7;
    public final static int liquBuy = 10;//流动性狙击
    public final static int liquSell = 11;
    public final static int limitTwap = 12;
    public final static int limitVwap = 13;
    public final static int misetwap = 15;
    public final static int misevwap = 16;
    public final static int limitPrice = 18;
    public final static int miseLimitWapBuy = 19;
    public final static int miseLimitWapSell = 20;
    public final static int misePov = 21;
    public final static int miseIcebergBuy = 22;
    public final static int miseIcebergSell = 23;
    public final static int miseLimitPovBuy = 24;
    public final static int miseLimitPovSell = 25;

    /**
     * Root option nodes built in initControl; nodeMinute is never assigned in this class.
     */
    public MxNode nodeBasePrice = null;
    public MxNode nodeDepth = null;
    public MxNode nodeAggress = null;
    public MxNode nodeInterval = null;
    public MxNode nodeMinute = null;
    public MxNode nodePriceType = null;

    /**
     * The live list behind cmbAlgo, cleared and refilled whenever the engine changes.
     */
    private ObservableList<Algorithm> algoList = FxUtils.newList();

    /**
     * Slice bounds set by sliceChange and read by the slice check; both are 0 until a time field
     * changes.
     */
    protected int sliceMax = 0;
    protected int sliceMin = 0;

    /**
     * LinkedHashMap keeps registration order, which is the order valid() evaluates the checks.
     */
    protected Map<ObservableBooleanValue, Node> mapValid = new LinkedHashMap<ObservableBooleanValue, Node>();

    /**
     * Changes only the stored text; the button shows it at the next side change.
     */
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
     * Chooses the Hong Kong time limits and start-time check over the repo-based ones; it should
     * be set before initControl and checks run.
     */
    public boolean isHk() {
        return isHk;
    }

    public void setHk(boolean isHk) {
        this.isHk = isHk;
    }
}
