/*
 * Builds the input form for margin algorithmic orders. It loads the FXML layout, wires the engine
 * and algorithm combo boxes, the formatters and the listeners on the parameter fields, and
 * registers validation bindings whose failures show on the error labels. Selecting an algorithm
 * swaps the parameter rows in vboxAlgo for the rows stored under that algorithm type in mapAlgo,
 * then resets the fields. initControl, initAlgo and checks all read the injected controls, so they
 * work only after the FXML is loaded, and mapAlgo must be filled before an algorithm is selected.
 * valid() runs the registered checks, and submitParam copies the field values into a
 * MarginAlgoModel.
 */
package cms.tmx.margin.view;

import cms.tmx.algorithm.models.AlgoConfControls;
import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.algorithm.viewers.AlgoAnnotationDialog;
import cms.tmx.algorithm.viewers.AlgoUtils;
import cms.tmx.control.dialog.BaseValid;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.IUIService;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.margin.model.MarginAlgoModel;
import cms.tmx.margin.model.MarginTradeModel;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;
import cms.tmx.query.current.models.portfolio.AlgoQueryModel;
import cms.tmx.query.margin.models.UnderlyingModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

//! 信用--算法交易node
@Creatable
@SuppressWarnings({"restriction" })
public abstract class MarginAlgoNode extends MxPart implements BaseValid {
    // 算法引擎
    @FXML
    public ComboBox<String> cmbEngine;
    // 算法
    @FXML
    public ComboBox<Algorithm> cmbAlgo;
    // 算法说明
    @FXML
    public Label lbAlgoDesc;
    // 证券代码
    @FXML
    public TextField txtCode;
    // 证券名称
    @FXML
    protected Label lbName;
    // 单位
    @FXML
    public Label lbUnit;
    // 算法参数容器
    @FXML
    protected VBox vboxAlgo;
    // 下单按钮
    @FXML
    public Button btnOrder;
    // 买入下单策略
    @FXML
    public ComboBox<MxNode> cmbBuy;
    // 卖出下单策略
    @FXML
    public ComboBox<MxNode> cmbSell;
    // 数量
    @FXML
    public Spinner<Integer> spnQty;
    // 占公开盘百分比
    @FXML
    public TextField txtPercent;
    // 最大价差
    @FXML
    public Spinner<Double> spnMaxPriceDiff;
    // 滑点
    @FXML
    public Spinner<Double> spnSlippage;
    // 拆单间隔min
    @FXML
    public TextField txtRollInterval;
    // 算法执行开始时间(时)
    @FXML
    public TextField txtStartHour;
    // 算法执行开始时间(分)
    @FXML
    public TextField txtStartMinute;

    // 算法错误提示label
    @FXML
    protected Label lbAlgoErr;
    // 代码错误提示label
    @FXML
    protected Label lbCodeErr;
    // 数量错误提示label
    @FXML
    protected Label lbQtyErr;
    // 百分比错误提示label
    @FXML
    protected Label lbPercentErr;
    // 价差错误提示label
    @FXML
    protected Label lbPriceMostErr;
    // 滑点错误提示label
    @FXML
    protected Label lbSliceErr;
    // 拆单间隔错误提示label
    @FXML
    protected Label lbRollIntervalErr;
    // 时间错误提示label
    @FXML
    protected Label lbStartErr;
    @FXML
    protected Label qtyMag;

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

    // 算法对应节点
    protected Map<Integer, List<Node>> mapAlgo = new HashMap<>();
    // 最大价差控制
    protected DoubleSpinnerCtrl ctrlPriceMost = new DoubleSpinnerCtrl(true, 6, 2);
    // 数量控制
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
    // 滑点控制
    protected DoubleSpinnerCtrl ctrlSlip = new DoubleSpinnerCtrl(true, 6, 2);
    // 分钟控制
    protected IntSpinnerCtrl ctrlMinute = new IntSpinnerCtrl(true, 1, 1);
    protected ToggleGroup group = new ToggleGroup();
    // 自定义证券代码提示框
    protected SecSuggest spCode = new SecSuggest();
    // 证券代码转换
    protected SecConverter secCvt;
    // 日志
    protected static final Logger logger = LogManager.getLogger(MarginAlgoNode.class);

    // Mise算法类型
    public static final int miseMarstag = 24;
    public int scale = 0;

    public RefItem refItem = null;
    // 交易方向 Buy || Sell
    public Boolean isBuy = null;

    @Inject
    protected LoadPartModel load;
    @Inject
    protected MarginTradeModel marginModel;

    @Inject
    protected MarginAlgoModel algoModel;

    // 买入算法
    public MxNode nodeBuy = null;
    // 卖出算法
    public MxNode nodeSell = null;
    // 轮询间隔时间
    public MxNode nodeInterval = null;
    // 修改订单--分钟 节点
    public MxNode nodeMinute = null;
    // 算法list
    private ObservableList<Algorithm> algoList = FxUtils.newList();

    // 证券简单模式自动搜索
    protected AutoCompletion<RefItem> autoCompletionNormal;

    // 参照数据变换监听
    private InvalidationListener listener = ob -> {
        // Refreshes the code suggestions with all STOCK, BOND and FUND reference items each time
        // the reference data's changed property is invalidated.
        Collection<RefItem> list = getRefItems();
        this.spCode.setAllSuggestions(list);
    };

    // 控件检查key是校验条件value是提示标签
    protected Map<ObservableBooleanValue, Node> mapValid = new LinkedHashMap<>();
    // 证券信息
    protected MarketItem mktItem;
    // 标的券信息
    @Inject
    protected UnderlyingModel underlyModel;
    protected int sliceMin = 0;
    // 默认开始时间
    private String startTime = "";

    // 处理init时xxx.fxml不存在找不到报错
    @Override
    protected URL getFXMLLocation() {
        // When the default lookup finds no layout, MarginAlgoNode.fxml is resolved relative to the
        // LoadPartModel class, so subclasses without their own FXML file still load this one.
        URL url = super.getFXMLLocation();
        if (url == null){
            url = load.getClass().getResource("MarginAlgoNode.fxml");
        }
        return url;
    }

    // 初始化
    @Override
    @PostConstruct
    public void init() {
        try {
            // An IOException is only logged, so init returns normally even when the layout did not
            // load.
            loadFXML();
        } catch (IOException e) {
            logger.error("init part failed", e);
        }
    }

    // 获取参照数据
    protected Collection<RefItem> getRefItems() {
        return this.refMng.getItems(new String[] { "STOCK", "BOND", "FUND" });
    }

    // 初始化
    protected void initControl() {
        // Registering the listener does not run it, so spCode gets suggestions only after the
        // first reference data change.
        this.refMng.changedProperty().addListener(this.listener);
        // 算法引擎
        ObservableList<String> engineList = FxUtils.newList();
        engineList.add("Mise引擎");
        cmbEngine.setItems(engineList);
        // 算法选择
        cmbAlgo.setItems(algoList);
        // 算法选择
        cmbAlgo.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            this.selectedAlgo(now);
        });
        // 算法引擎选择
        cmbEngine.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            // Switching engines empties algoList, which is also the combo's item list, and then
            // selects index 0. While the list stays empty there is no selected item, and
            // selectedAlgo ignores that null.
            cmbAlgo.getItems().removeAll(algoList);
            algoList.clear();
            cmbAlgo.setItems(algoList);
            cmbAlgo.show();
            cmbAlgo.hide();
            cmbAlgo.getSelectionModel().select(0);
        });
        //弹出算法注释
        this.lbAlgoDesc.setOnMouseClicked(event -> {
            // Each click on the description label creates and launches a new annotation dialog.
            AlgoAnnotationDialog obj = this.of.create(AlgoAnnotationDialog.class);
            MxDialog dialog = this.df.create(obj, "算法注释");
            dialog.launch();
        });

        // 买入节点及数据
        this.nodeBuy = MxNodeFactory.create("margin_trade_algo_buy", "1");
        // The factory node's children become the choices, while the root node itself is shown as
        // the first value; clear later selects index 0.
        cmbBuy.setItems(this.nodeBuy.getNodes());
        cmbBuy.setValue(this.nodeBuy);
 
        // 卖出节点及数据
        this.nodeSell = MxNodeFactory.create("margin_trade_algo_sell", "1");
        cmbSell.setItems(this.nodeSell.getNodes());
        cmbSell.setValue(this.nodeSell);

        // 最大单价差
        this.ctrlPriceMost.ctrl(spnMaxPriceDiff);

        // 数量监听事件
        this.spnQty.getEditor().focusedProperty().addListener((ob, oldV, newV) -> {
            // Recomputes the suggested slippage each time the quantity editor gains or loses
            // focus. An empty or zero spread or quantity leaves the slippage untouched.
            double max = getDouble(spnMaxPriceDiff.getEditor());
            int qty = getInt(spnQty.getEditor());
            if (max == 0 || qty == 0){
                return;
            }
            // The spread is read as a decimal and the quantity as an int, and the ratio is floored
            // to 0.01; e.g. max 3, qty 200 gives 0.015.
            double maxValue = max / (double) qty > 0.01 ? max / (double) qty : 0.01;
            // Continuing the example, floor(0.015 / 0.01) is 1, so 0.01 + 0.01 gives 0.02 and the
            // editor shows "0.02". A ratio below the 0.01 floor, such as max 1 with qty 500, also
            // ends at 0.02.
            String slipValue = convert(Math.floor(maxValue / 0.01) * 0.01 + 0.01, 2);
            spnSlippage.getEditor().setText(slipValue);
        });
        // 监听最大价差事件
        this.spnMaxPriceDiff.getEditor().focusedProperty().addListener((ob, oldV, newV) -> {
            // Same slippage suggestion as the quantity listener, triggered by focus changes on the
            // spread editor, so leaving either field overwrites any slippage typed by hand.
            double max = getDouble(spnMaxPriceDiff.getEditor());
            int qty = getInt(spnQty.getEditor());
            if (max == 0 || qty == 0){
                return;
            }
            double maxValue = max / (double) qty > 0.01 ? max / (double) qty : 0.01;
            String slipValue = convert(Math.floor(maxValue / 0.01) * 0.01 + 0.01, 2);
            spnSlippage.getEditor().setText(slipValue);
        });
        // 滑点
        this.ctrlSlip.ctrl(this.spnSlippage);
        // 占公开盘比例
        this.txtPercent.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtPercent.selectAll());
        //（0~100）的整数
        String percent = "^(([0-9]|([1-9][0-9])|(100)))?$";
        // The pattern accepts empty text or a whole number from 0 to 100 without leading zeros: 5,
        // 45 and 100 pass, while 05 and 101 do not.
        txtPercent.setTextFormatter(new MxFormatter(percent, 2));
        // 计划执行时间
        txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
        // Hours accept empty text, one digit, 00–19 or 20–23. Minutes accept empty text, one digit
        // or 00–59. Partial input such as 2 is therefore allowed while typing and is padded on
        // blur by sliceCheck.
        txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
        // Every edit calls sliceChange, which is empty here and left for subclasses to override.
        // Focus changes call sliceCheck, which pads a lone digit.
        txtStartHour.textProperty().addListener((InvalidationListener)ob -> sliceChange());
        txtStartMinute.textProperty().addListener((InvalidationListener)ob -> sliceChange());
        txtStartHour.focusedProperty().addListener((InvalidationListener)ob -> sliceCheck(txtStartHour));
        txtStartMinute.focusedProperty().addListener((InvalidationListener)ob -> sliceCheck(txtStartMinute));
        txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartHour.selectAll());
        txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartMinute.selectAll());
        //时间限制
        algoModel.timeLimit(txtStartHour, txtStartMinute);

        // 微调箭头样式
        SpinnerUtils.arrowsStyle(spnQty);
        SpinnerUtils.arrowsStyle(spnMaxPriceDiff);
        SpinnerUtils.arrowsStyle(spnSlippage);

        // 拆单时间间隔
        this.txtRollInterval.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
        // The roll interval formatter accepts a positive integer without a leading zero, or a lone
        // 0; the checks bindings reject the 0.
        txtRollInterval.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtRollInterval.selectAll());

        // 默认选中第一个算法引擎
        this.cmbEngine.getSelectionModel().select(0);
    }

    /** 转换num保留几位小数*/
    private String convert(double num, int scale) {
        // 转换为BigDecimal对象，表示为小数格式
        BigDecimal big = new BigDecimal(num);
        // 保留scale位小数
        double decimal = big.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        // BigDecimal(double) keeps the exact binary value of num, so the half-up rounding to scale
        // digits acts on that value before StringUtils formats it.
        return StringUtils.toStr(decimal, scale);
    }

    // code输入框回车事件--屏蔽
    public void codeKeyPress(KeyEvent key) {
        // Consumes the event whatever key it carries, so no key from the code field reaches parent
        // handlers.
        key.consume();
    }

    // 校验
    protected void checks() {
        // 代码不合法
        this.registerCheck(lbCodeErr, Bindings.createBooleanBinding( () -> {
            // 不聚焦
            if (!this.txtCode.isFocused()){
                // While the field has focus this check passes. After the field loses focus, an
                // empty code or an empty name label fails it, so the error shows only after the
                // user leaves the field. This binding re-evaluates only on focus changes.
                if (this.txtCode.getText().isEmpty()){
                    this.lbCodeErr.setText("请输入证券代码");
                    return false;
                }
                if (lbName.getText().isEmpty()){
                    this.lbCodeErr.setText("输入的代码无效");
                    return false;
                }
             }
            return true;
        }, this.txtCode.focusedProperty()) );
        // 代码不合法
        this.registerCheck(lbCodeErr, Bindings.createBooleanBinding( () -> {
            // The second code check re-evaluates when the code text or the name changes, but it
            // tests only for empty text.
            if (this.txtCode.getText().isEmpty()){
                this.lbCodeErr.setText("请输入证券代码");
                return false;
            }
            return true;
        }, this.txtCode.textProperty(), lbName.textProperty() ));
        // 最大价差
        this.registerCheck(lbPriceMostErr, Bindings.createBooleanBinding( () -> {
            // Fails when the text does not parse as a double (blank text included) or when it
            // parses to zero.
            if (!StringUtils.isDouble(this.spnMaxPriceDiff.getEditor().getText())){
                return false;
            }
            if (getDouble(this.spnMaxPriceDiff) == 0) {
                return false;
            }
            return true;
        }, this.spnMaxPriceDiff.getEditor().textProperty()));
        // 占公开盘百分比
        this.registerCheck(this.lbPercentErr, this.txtPercent.textProperty().isNotEmpty());
        // Each field gets a pair of checks, one failing on empty text and one on the exact text
        // "0".
        this.registerCheck(this.lbPercentErr, this.txtPercent.textProperty().isNotEqualTo("0"));
        // 数量
        this.registerCheck(this.lbQtyErr, this.spnQty.getEditor().textProperty().isNotEmpty());
        this.registerCheck(this.lbQtyErr, this.spnQty.getEditor().textProperty().isNotEqualTo("0"));
        // 滑点
        this.registerCheck(this.lbSliceErr, this.spnSlippage.getEditor().textProperty().isNotEmpty());
        this.registerCheck(lbSliceErr, spnSlippage.getEditor().textProperty().isNotEqualTo("0"));
        // 轮询间隔
        this.registerCheck(lbRollIntervalErr, this.txtRollInterval.textProperty().isNotEmpty());
        this.registerCheck(lbRollIntervalErr, this.txtRollInterval.textProperty().isNotEqualTo("0"));

        // 是否控制 计划执行开始时间
        if (algoConf.limitTime()) {
            // 开始时间
            this.registerCheck(this.lbStartErr, Bindings.createBooleanBinding( () -> {
                // 开始时间--分钟数
                int start = getInt(this.txtStartHour) * 60 + getInt(this.txtStartMinute);
                // The start is counted in minutes since midnight, so 09:30 gives 570.
                // AlgoModel.timeIsValid judges it with the repo flag, and the message shows the
                // later afternoon limit for repo items. This check exists only when
                // algoConf.limitTime() was true when checks ran.
                boolean isRepo = AlgoUtils.isRepo(refItem);
                if (!AlgoModel.timeIsValid(start, isRepo)) {
                    if (isRepo){
                        lbStartErr.setText("范围 09:30-11:29 13:00-15:29");
                    } else {
                        lbStartErr.setText("范围 09:30-11:29 13:00-14:59");
                    }
                    return false;
                }
                return true;
            }, this.txtStartHour.textProperty(), txtStartMinute.textProperty() ));
        }
    }

    // 初始化algo
    protected void initAlgo() {
        // vboxAlgo is emptied, so no parameter rows show until an algorithm is selected. The
        // collected rows are stored under the Mise type 24, which is the value selectedAlgo looks
        // up through Algorithm.getType().
        vboxAlgo.getChildren().clear();
        List<Node> list = getItems(cmbBuy, cmbSell, spnQty, txtPercent, spnMaxPriceDiff,
                spnSlippage, txtRollInterval, txtStartHour);
        mapAlgo.put(miseMarstag, list);
    }

    // 获取item
    protected List<Node> getItems(Node ... nodes ){
        List<Node> list = new LinkedList<Node>();
        for (Node node : nodes) {
            // Takes the container two levels above each control as its row, so the FXML must keep
            // every control at that nesting depth.
            list.add(node.getParent().getParent());
        }
        return list;
    }

    public ObservableList<Node> getChildren() {
        // The root content must be a VBox for this cast to succeed.
        return VBox.class.cast(this.content).getChildren();
    }

    // 下单检查
    @Override
    public boolean valid() {
        // Checks run in registration order, and checkNode updates each entry's label up to the
        // first blocking failure. A failing check blocks only when its label sits in a row shown
        // in vboxAlgo, or when it is the code or algorithm error label, so rows of unselected
        // algorithms never stop an order.
        List<Node> list = vboxAlgo.getChildren();
        for (Map.Entry<ObservableBooleanValue, Node> entry : mapValid.entrySet()){
            this.checkNode(entry.getValue(), entry.getKey());
            if ((list.contains(entry.getValue().getParent()) ||
                    entry.getValue().equals(lbCodeErr) || entry.getValue().equals(lbAlgoErr)) &&
                    !entry.getKey().get()){
                return false;
            }
        }
        return true;
    }

    // 获取validType
    public Map<ObservableBooleanValue, Node> getValids(){
        // Returns the field itself, so callers see and can change the registered checks.
        return mapValid;
    }

    // 算法选择
    public void selectedAlgo(Algorithm now) {
        // 选中的算法
        if (null == now){
            return;
        }
        int type = now.getType();
        // Shows the rows stored for the chosen algorithm's type, then clear(true) resets the
        // inputs and also hides the code error.
        vboxAlgo.getChildren().setAll(mapAlgo.get(type));

        this.clear(true);
    }

    // 数据清除
    protected void clear(boolean isAlgo) {
        // Sets the defaults: percent 20, roll interval 10, both strategies at index 0, and the
        // start time from setDefTime. The code error is hidden only when isAlgo is true, and the
        // algorithm and roll interval error labels are not touched here.
        spnMaxPriceDiff.getEditor().clear();
        spnQty.getEditor().clear();
        spnSlippage.getEditor().clear();
        txtPercent.clear();
        txtRollInterval.clear();

        this.cmbBuy.getSelectionModel().select(0);
        this.cmbSell.getSelectionModel().select(0);

        txtPercent.setText("20");
        txtRollInterval.setText("10");
        // 设置默认开始时间
        this.setDefTime();

        // 算法或订单重新载入清算法错误提示
        if (isAlgo) {
            lbCodeErr.setOpacity(0);
        }
        lbPriceMostErr.setOpacity(0);
        lbPercentErr.setOpacity(0);
        lbQtyErr.setOpacity(0);
        lbStartErr.setOpacity(0);
        lbSliceErr.setOpacity(0);
    }

    // 算法数据获取
    public List<Algorithm> getAlgos(String engine) {
        // Passes a null isSell, leaving the direction open for the subclass implementation.
        return this.getAlgos(engine, null);
    }

    // 算法数据获取
    public abstract List<Algorithm> getAlgos(String engine, Boolean isSell);

    // 代码框失去焦点
    protected void loseFocus(Boolean val) {
    }

    // 开始时间变化处理
    protected void sliceChange() {
    }

    // 数据合法性判断
    protected void sliceCheck(TextField tf) {
        // While focused, the text is only selected. On blur, a lone digit gets a leading zero, so
        // 7 becomes 07.
        if (tf.isFocused()){
            tf.selectAll();
            return;
        }
        String slice = tf.getText();
        if (StringUtils.patternCheck("[0-9]?", slice)){
            tf.insertText(0, "0");
        }
    }

    //======================== 控件处理 ========================//

    protected int getInt(TextField txt) {
        // Empty text counts as 0 so callers can test for zero instead of handling blanks; any
        // other text goes to StringUtils.parseInt.
        return txt.getText().isEmpty() ? 0 : StringUtils.parseInt(txt.getText());
    }

    protected double getDouble(Spinner<?> spn) {
        // Reads the editor text rather than the spinner value, so typed but uncommitted input is
        // used.
        String txt = spn.getEditor().getText();
        return txt.isEmpty() ? 0 : StringUtils.parseDouble(txt);
    }

    protected double getDouble(TextField tf) {
        String txt = tf.getText();
        return txt.isEmpty() ? 0 : StringUtils.parseDouble(txt);
    }
    //======================== 回车 ========================//

    // 回车下单事件
    protected void enterKeyOrder(KeyEvent key) {
        // Only Enter places the order and is consumed; other keys pass through.
        if ( KeyCode.ENTER == key.getCode()) {
            this.order();
            key.consume();
        }
    }

    //======================== 下单 ========================//

    // 下单
    public void order() {
        System.out.println("===========================start");
    }

    // 设置默认开始时间
    public void setDefTime(){
        // Expects H:M:S text, so "09:30:00" gives first 2 and second 5, hour "09" and minute "30";
        // empty text leaves both fields unchanged.
        if (startTime.isEmpty()){
            return;
        }
        // 找到第一个冒号的位置
        int first = startTime.indexOf(":");
        // 从第一个冒号之后，找到第二个冒号的位置
        int second = startTime.indexOf(":", first + 1);
        this.txtStartHour.setText(startTime.substring(0, first));
        this.txtStartMinute.setText(startTime.substring(first + 1, second));
    }

    // 拼接产品接口
    protected void submitParam(RefItem refItem) {
        MarginAlgoModel model = of.create(MarginAlgoModel.class);
        // 市场
        model.setMarket("XSHG".equals(refItem.getMarket()) ? "1":"2");
        // 证券类型
        model.setType(refItem.getType());
        // 证券代码
        model.setCode(refItem.getCode());
        // 证券名称
        model.setName(refItem.getName());
        // 订单数量
        model.setQty(getInt(spnQty.getEditor()));
        // 占公开盘百分比
        model.setMarketPer(getDouble(txtPercent) / 100);

        // 买入策略
        model.setBuyStg(this.cmbBuy.getSelectionModel().getSelectedIndex() == 0 ? "CASH_BUY":"PLEDGE_BUY");
        // 卖出策略
        model.setSellStg("POS_SELL");

        // 最大单价差
        model.setMaxPriceDiff(getDouble(this.spnMaxPriceDiff.getEditor()));
        // 滑点
        model.setPriceSlip(getDouble(spnSlippage.getEditor()));
        // 轮询间隔
        model.setRollInterval(Integer.valueOf(this.txtRollInterval.getText()));
        // 计划执行开始时间
        model.setStartTime(new StringBuilder(String.valueOf(this.txtStartHour.getText())).append(
                this.txtStartMinute.getText()).append("00").toString());
    }
}
