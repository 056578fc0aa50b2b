/*
 * Builds an abstract JavaFX order-entry form for algorithmic orders and turns its input into an
 * AlgoParam. The algorithm combo decides which field rows appear in vboxAlgo, using the row lists
 * that initAlgo stores in mapAlgo. The side radios set the order button's text and colour. Text
 * formatters limit what each field accepts, and validity bindings paired with error labels are
 * checked by valid(). The code expects initAlgo to fill mapAlgo and algoList before a selection
 * reaches selectedAlgo. submitParam then reads every field, and empty fields become zero.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoConfControls;
import cms.tmx.algorithm.models.AlgoModel;
import cms.tmx.control.dialog.BaseValid;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.control.utils.TooltipUtil;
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
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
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

/**
 * Subclasses must implement getAlgos(engine, forbidFilter); order() is empty here, so pressing
 * Enter in the quantity editor does nothing until a subclass overrides it.
 */
@Creatable
public abstract class AlgoNodeHk extends MxPart implements BaseValid {

    @FXML public ComboBox<MxNode> cmbAlgo;
    @FXML public TextField txtCode;
    @FXML protected Label lbName;
    @FXML public RadioButton buyRadio;
    @FXML public RadioButton sellRadio;
    @FXML public RadioButton sellShortRadio;
    @FXML protected VBox vboxAlgo;
    @FXML public Button btnOrder;
    @FXML protected ComboBox<MxNode> cmbTif;
    @FXML public Spinner<Double> spnPrice;
    @FXML private Label lbQty;
    @FXML public Spinner<Integer> spnQty;
    @FXML public Label lbUnit;
    @FXML public Label lbExpUnit;
    @FXML public TextField txtStartHour, txtStartMinute, txtEndHour, txtEndMinute;
    @FXML protected Spinner<Integer> spnPriceBid;
    @FXML public TextField txtDealPercent;

    @FXML protected Label lbAlgoErr;
    @FXML protected Label lbCodeErr;
    @FXML protected Label lbPriceErr;
    @FXML protected Label lbQtyErr;
    @FXML protected Label lbStartErr, lbEndErr;
    @FXML protected Label lbStart, lbEnd;
    @FXML protected Label qtyMag, qtyExpMag;

    @FXML protected Label lbPriceLimitErr;
    @FXML protected Label lbDealPercentErr;
    @FXML protected Label lbOptional;

    @Inject public AlgoQueryModel algo;
    @Inject protected MObjFactory of;
    @Inject protected IRefDataMng refMng;
    @Inject protected MxAlert alert;
    @Inject protected DialogFactory df;
    @Inject protected IUIService uiService;
    @Inject protected AlgoFuncControl algoFunc;
    @Inject protected AlgoConfControls algoConf;

    /**
     * Maps an algorithm node's raw value to the layout rows shown for it; several keys share one
     * list instance, so changing that list affects every algorithm mapped to it.
     */
    protected Map<String, List<Node>> mapAlgo = new HashMap<>();
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 0);
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
    protected ToggleGroup group = new ToggleGroup();
    protected SecSuggest spCode = new SecSuggest();
    protected SecConverter secCvt;

    protected static final Logger logger = LogManager.getLogger(AlgoNodeHk.class);
    protected String buySymbol = "买入";
    protected String sellSymbol = "卖出";
    protected String sellShortSymbol = "卖空";
    public double priceUpLimit = 0;
    public double priceDownLimit = 0;
    public boolean priceUpAndDownLimit = true;
    public int scale = 0;
    public RefItem refItem = null;
    public Boolean isBuy = null;
    @Inject private LoadPartModel load;
    public MxNode nodeDepth = null;
    public MxNode nodeAggress = null;
    public MxNode nodeInterval = null;
    public MxNode nodeMinute = null;
    public MxNode nodePriceType = null;
    /**
     * Stays empty until initAlgo adds the configured algorithm nodes; cmbAlgo shows this list
     * directly.
     */
    private ObservableList<MxNode> algoList = FxUtils.newList();

    /**
     * Keys of mapAlgo, compared with MxNode.getRaw(); keys starting with 50# get a price row, keys
     * starting with 49# do not, and the two SHORTSELL keys lock the side to short sell.
     */
    public final static String limitShort = "50#SHORTSELL";
    public final static String limitTwap = "50#TWAP";
    public final static String limitVwap = "50#VWAP";
    public final static String limitPov = "50#POV";
    public final static String marketShort = "49#SHORTSELL";
    public final static String marketTwap = "49#TWAP";
    public final static String marketVwap = "49#VWAP";
    public final static String marketPov = "49#POV";

    // validity binding -> error label it belongs to
    protected Map<ObservableBooleanValue, Node> mapValid = new LinkedHashMap<>();

    /**
     * Last default times passed to setDefTime(start, end); empty means no default, and clear()
     * then leaves the time fields alone.
     */
    private String startTime = "";
    private String endTime = "";

    @Override
    protected URL getFXMLLocation() {

        // Uses the superclass location if it has one and falls back to AlgoNodeHk.fxml;
        // Class.getResource resolves that relative name against the package of the load object's
        // class.
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource("AlgoNodeHk.fxml");
        }
        return url;
    }

    @PostConstruct
    public void init() {

        try {
            // A failure is only logged, so the FXML fields stay null and any later call that
            // touches a control throws.
            loadFXML();
        } catch (IOException e) {
            logger.error("init part failed", e);
            return;
        }
    }

    protected void initControl() {

        cmbAlgo.setItems(algoList);
        // The listener is attached before the final select(0), so the initial selection already
        // fills vboxAlgo through selectedAlgo.
        cmbAlgo.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> selectedAlgo(now));

        txtCode.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtCode.selectAll());
        // The security code is limited to letters and digits; the SecFilter also receives 6 as its
        // second argument.
        txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
        txtCode.focusedProperty().addListener((ob, old, newV) -> {
            loseFocus(newV);
        });
        TooltipUtil.bind(lbName);

        buyRadio.setToggleGroup(group);
        sellRadio.setToggleGroup(group);
        sellShortRadio.setToggleGroup(group);
        // The toggle group gives one selected side at a time; the listener passes the selected
        // radio's id to onBSChange, which updates the button text and style.
        group.selectedToggleProperty().addListener((ob, old, now) -> {
            onBSChange(((RadioButton) now).getId());
        });
        // Selecting buy after the listener is attached makes onBSChange run once, so the button
        // starts with the buy text and red style.
        buyRadio.setSelected(true);
        CssUtils.addStyleClass(btnOrder, "btnRed"); // red

        ctrlPrice.ctrl(spnPrice);
        // Clicking the price editor selects its decimal part through TextFieldUtils rather than
        // the whole text.
        spnPrice.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED,
                event -> TextFieldUtils.selectPriceDecimal(spnPrice.getEditor()));

        ctrlCount.ctrl(spnQty);
        spnQty.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> spnQty.getEditor().selectAll());
        // Arrow keys step the quantity editor using the given 0 and 100 arguments.
        SpinnerUtils.addIntArrowKeyHandler(spnQty, 0, 100);
        TextFieldUtils.showMagnitude(qtyMag, spnQty.getEditor());

        // The time-in-force combo holds one fixed node with raw value 48 and is disabled, so the
        // user cannot change it.
        MxNode node = MxNodeFactory.createNew("tif_undefined_str", "48");
        cmbTif.setItems(node.getNodes());
        cmbTif.setValue(node);
        cmbTif.setDisable(true);

        txtDealPercent.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtDealPercent.selectAll());
        // Accepts an empty string or the whole numbers 0 to 50; 0 passes this formatter but fails
        // the check registered in checks().
        String percent = "^(([0-9]|([1-4][0-9])|(50)))?$";
        txtDealPercent.setTextFormatter(new MxFormatter(percent, 2));

        // Hours accept empty, one digit, 00 to 19 or 20 to 23, so 24 or 3 followed by a second
        // digit is rejected while typing.
        txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
        txtEndHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
        // Minutes accept empty, one digit or 00 to 59.
        txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
        txtEndMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));

        // The listener fires on both focus gain and loss; sliceCheck reads the current focus state
        // to tell which one happened.
        txtStartHour.focusedProperty().addListener(ob -> sliceCheck(txtStartHour));
        txtEndHour.focusedProperty().addListener(ob -> sliceCheck(txtEndHour));
        txtStartMinute.focusedProperty().addListener(ob -> sliceCheck(txtStartMinute));
        txtEndMinute.focusedProperty().addListener(ob -> sliceCheck(txtEndMinute));

        txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartHour.selectAll());
        txtEndHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndHour.selectAll());
        txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartMinute.selectAll());
        txtEndMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndMinute.selectAll());

        // Sets the initial time fields through AlgoModel; clear() later repeats this call before
        // applying cached defaults.
        AlgoModel.timeLimitHk(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute);

        SpinnerUtils.arrowsStyle(spnQty);
        SpinnerUtils.arrowsStyle(spnPrice);
        // Enter in the quantity editor places the order directly, without moving focus.
        spnQty.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> enterKeyOrder(event));

        // This only triggers selectedAlgo if algoList already holds items, which initAlgo adds.
        cmbAlgo.getSelectionModel().select(0);
    }

    /**
     * Keeps only those child nodes of rowNode whose raw value equals raw; the iterator's remove is
     * used so the list can be changed while it is being walked.
     */
    public void removeOthers(final MxNode rowNode, final String raw) {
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

    public void selectedAlgo(final MxNode algo) {
        if (algo == null) {
            return;
        }
        // The short-sell algorithms force the short-sell side and disable buy and sell, so the
        // side cannot disagree with the algorithm.
        if (limitShort.equals(algo.getRaw()) || marketShort.equals(algo.getRaw())) {
            sellShortRadio.setSelected(true);
            buyRadio.setDisable(true);
            sellRadio.setDisable(true);
        }
        else {
            buyRadio.setDisable(false);
            sellRadio.setDisable(false);
        }

        spnPrice.getEditor().clear();
        // Replaces the visible rows with the list mapped to this algorithm; JavaFX moves each row
        // from any earlier parent into vboxAlgo.
        vboxAlgo.getChildren().setAll(mapAlgo.get(algo.getRaw()));
        // Passing true keeps the quantity and the code error, because only the algorithm changed.
        clear(true);
    }

    protected void clear(final boolean isAlgo) {
        // Price and quantity are cleared only when the call is not an algorithm switch;
        // selectedAlgo clears the price editor itself beforehand.
        if (!isAlgo) {
            spnPrice.getEditor().clear();
            spnQty.getEditor().clear();
        }
        txtDealPercent.clear();
        AlgoModel.timeLimitHk(txtStartHour, txtStartMinute, txtEndHour, txtEndMinute);

        // Runs after timeLimitHk so cached default times, when present, override what timeLimitHk
        // wrote.
        setDefTime();

        // Error labels are hidden by opacity rather than visibility, so they keep their layout
        // space and the form does not shift.
        lbAlgoErr.setOpacity(0);
        if (isAlgo) {
            lbCodeErr.setOpacity(0);
        }
        lbPriceErr.setOpacity(0);
        lbQtyErr.setOpacity(0);
        lbStartErr.setOpacity(0);
        lbEndErr.setOpacity(0);
        lbDealPercentErr.setOpacity(0);
    }

    protected void onBSChange(final String now) {
        // Ids are compared to the radio ids; any id that is neither buy nor sell falls to the
        // short-sell branch, and only buy gets the red style.
        if (buyRadio.getId().equals(now)) {
            btnOrder.setText(buySymbol);
            CssUtils.addStyleClass(btnOrder, "btnRed"); // red
        }
        else if (sellRadio.getId().equals(now)) {
            btnOrder.setText(sellSymbol);
            CssUtils.removeStyleClass(btnOrder, "btnRed");
        }
        else {
            btnOrder.setText(sellShortSymbol);
            CssUtils.removeStyleClass(btnOrder, "btnRed");
        }
    }

    @SuppressWarnings("unchecked")
    protected void checks() {

        // Reports an error only after the code field loses focus, either for an empty code or when
        // lbName is still empty, meaning no security name was found; while focused it always
        // passes.
        registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
            if (!txtCode.isFocused()) {
                if (txtCode.getText().isEmpty()) {
                    lbCodeErr.setText("请输入证券代码");
                    return false;
                }
                else if (lbName.getText().isEmpty()) {
                    lbCodeErr.setText("输入的代码无效");
                    return false;
                }
            }
            return true;
        }, txtCode.focusedProperty()));

        // A second binding on the same label that re-evaluates on text or name changes but only
        // tests for an empty code.
        registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
            if (txtCode.getText().isEmpty()) {
                lbCodeErr.setText("请输入证券代码");
                return false;
            }
            return true;
        }, txtCode.textProperty(), lbName.textProperty()));

        // An empty editor parses to 0, so an empty price and a typed 0 both fail with the same
        // message; any non-zero price passes.
        registerCheck(lbPriceErr, Bindings.createBooleanBinding(() -> {
            double priceLow = getDouble(spnPrice);
            if (priceLow == 0) {
                lbPriceErr.setText("请输入交易价格");
                return false;
            }
            else if (spnPrice.getEditor().getText().isEmpty()) {
                return true;
            }
            return true;
        }, spnPrice.getEditor().textProperty(), spnPrice.getEditor().textProperty()));

        // The time checks are registered only when algoConf.limitTime() is true at the moment
        // checks() runs.
        if (algoConf.limitTime()) {
            registerCheck(lbStartErr, Bindings.createBooleanBinding(() -> {
                // Times become minutes since midnight, so 09:30 is 9*60+30 = 570; empty fields
                // count as 0.
                int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
                if (!AlgoModel.timeIsValidHk(start)) {
                    lbStartErr.setText("范围 09:30-11:29 13:00-15:59");
                    return false;
                }
                return true;
            }, txtStartHour.textProperty(), txtStartMinute.textProperty(),
                    txtEndHour.textProperty(), txtEndMinute.textProperty()));

            registerCheck(lbEndErr, Bindings.createBooleanBinding(() -> {
                int start = getInt(txtStartHour) * 60 + getInt(txtStartMinute);
                int end = getInt(txtEndHour) * 60 + getInt(txtEndMinute);
                if (!AlgoModel.timeIsValidHk(end)) {
                    lbEndErr.setText("范围 09:30-11:29 13:00-15:59");
                    return false;
                }
                else if (end < start) {
                    lbEndErr.setText("结束时间不能早于开始时间");
                    return false;
                }
                return true;
            }, txtStartHour.textProperty(), txtStartMinute.textProperty(),
                    txtEndHour.textProperty(), txtEndMinute.textProperty()));

        }

        registerCheck(lbDealPercentErr, Bindings.createBooleanBinding(() -> {
            // An empty field yields 0 and fails, so a percentage between 1 and 50 must be entered;
            // this check sets no label text.
            int mktPct = getInt(txtDealPercent);
            if ((mktPct < 1) || (mktPct > 50)) {
                return false;
            }
            return true;
        }, txtDealPercent.textProperty()));
    }

    protected int getInt(final TextField txt) {
        // An empty field gives 0 instead of going to StringUtils.parseInt.
        return txt.getText().isEmpty() ? 0 : StringUtils.parseInt(txt.getText());
    }

    protected double getDouble(final Spinner<?> spn) {
        String txt = spn.getEditor().getText();
        // Reads the spinner's editor text instead of its value, so text the spinner has not
        // committed is still seen.
        return txt.isEmpty() ? 0 : StringUtils.parseDouble(txt);
    }

    protected double getDouble(final TextField tf) {
        String txt = tf.getText();
        return txt.isEmpty() ? 0 : StringUtils.parseDouble(txt);
    }

    protected void sliceCheck(TextField tf) {
        // On focus gain the whole text is selected; the padding below runs only on focus loss.
        if (tf.isFocused()) {
            tf.selectAll();
            return;
        }
        String slice = tf.getText();
        // Pads a lone digit with a leading zero, so 9 becomes 09; the inserted text still passes
        // through the field's formatter.
        if (StringUtils.patternCheck("[0-9]?", slice)) {
            tf.insertText(0, "0");
        }
    }

    protected void initAlgo() {
        vboxAlgo.getChildren().clear();
        // Each argument is a control inside a row; getItems lifts each one to its row, so these
        // lists hold rows, not controls.
        List<Node> list = getItems(cmbTif, spnQty, spnPrice, txtStartHour, txtEndHour);

        // The three limit algorithms share one row list, which includes the price row.
        mapAlgo.put(limitShort, list);
        mapAlgo.put(limitTwap, list);
        mapAlgo.put(limitVwap, list);

        // pov
        list = getItems(cmbTif, spnQty, spnPrice, txtStartHour, txtEndHour, txtDealPercent);
        mapAlgo.put(limitPov, list);

        // The market variants drop the price row, so the price error label is not counted by
        // valid() for them.
        list = getItems(cmbTif, spnQty, txtStartHour, txtEndHour);
        mapAlgo.put(marketShort, list);
        mapAlgo.put(marketTwap, list);
        mapAlgo.put(marketVwap, list);

        list = getItems(cmbTif, spnQty, txtStartHour, txtEndHour, txtDealPercent);
        mapAlgo.put(marketPov, list);

        MxNode node = MxNodeFactory.create("hk_algo_name");
        algoList.addAll(node.getNodes());
    }

    protected List<Node> getItems(final Node... nodes) {
        List<Node> list = new LinkedList<>();

        for (Node node : nodes) {
            // Takes each control's grandparent as its row, so every control needs a parent with a
            // parent, otherwise this throws a NullPointerException.
            list.add(node.getParent().getParent());
        }
        return list;
    }

    public ObservableList<Node> getChildren() {
        // Assumes the part's content is a VBox; any other type makes the cast throw a
        // ClassCastException.
        return VBox.class.cast(content).getChildren();
    }

    public boolean valid() {
        List<Node> list = vboxAlgo.getChildren();
        // The map keeps insertion order, so checks run in registration order and the first failure
        // decides the result.
        for (Map.Entry<ObservableBooleanValue, Node> entry : mapValid.entrySet()) {
            // checkNode runs before the visibility test, so bindings on hidden rows are still
            // passed to it; entries after the first failing one are not.
            checkNode(entry.getValue(), entry.getKey());
            // An error label counts only when its own parent is a row currently shown in vboxAlgo;
            // the code and algorithm labels count always.
            if (list.contains(entry.getValue().getParent()) || entry.getValue().equals(lbCodeErr) || entry.getValue().equals(lbAlgoErr)) {
                if (!entry.getKey().get()) {
                    return false;
                }
            }
        }
        return true;
    }

    protected void enterKeyOrder(final KeyEvent key) {
        // Only Enter triggers an order, and consuming it stops the key from reaching other
        // handlers.
        if (KeyCode.ENTER == key.getCode()) {
            order();
            key.consume();
        }
    }

    public void order() {

    }

    protected AlgoParam submitParam(RefItem refItem) {
        // refItem must not be null; market, type, code and name come from it, not from the text
        // fields.
        AlgoParam param = of.create(AlgoParam.class);
        param.setAlgoTypeNode(cmbAlgo.getValue());
        param.setMarket(refItem.getMarket());
        param.setType(refItem.getType());
        param.setCode(refItem.getCode());
        param.setName(refItem.getName());
        // The side is stored as a char code, so buy is 49 ('1'), sell 50 ('2') and short sell 53
        // ('5').
        param.setSide(getSide());
        param.setPrice(getDouble(spnPrice));
        // The quantity is read from the editor text, and empty becomes 0, the same as the other
        // fields here.
        param.setCount(getInt(spnQty.getEditor()));
        param.setStartHour(getInt(txtStartHour));
        param.setStartMinute(getInt(txtStartMinute));
        param.setEndHour(getInt(txtEndHour));
        param.setEndMinute(getInt(txtEndMinute));
        param.setMarketPercent(getDouble(txtDealPercent));
        return param;
    }

    private int getSide() {
        if (buyRadio.isSelected()) {
            // The char literal widens to int, so the returned value is its code point.
            return '1';
        }
        else if (sellRadio.isSelected()) {
            return '2';
        }
        else {
            return '5';
        }
    }

    public Map<ObservableBooleanValue, Node> getValids() {
        return mapValid;
    }

    public RadioButton getBuyRadio() {
        return buyRadio;
    }

    //去掉字符后面多余的0和点号
    public static String subZeroAndDot(String s) {
        // Only strings with a dot after the first character change, so 12.3400 becomes 12.34 and
        // 12.000 becomes 12, while 100 and .5 stay the same.
        if (s.indexOf(".") > 0) {
            // The pattern is anchored at the end, so every trailing zero goes even though the
            // quantifier is reluctant.
            s = s.replaceAll("0+?$", "");//去掉后面无用的零
            s = s.replaceAll("[.]$", "");//如小数点后面全是零则去掉小数点
        }
        return s;
    }

    public void setDefTime(String start, String end) {
        // Repeating the same defaults does nothing, so identical calls do not overwrite times the
        // user has edited.
        if (start.equals(startTime) && end.equals(endTime)) {
            return;
        }

        startTime = start;
        endTime = end;

        // Expects at least two colons, such as 09:30:00, which gives hour 09 and minute 30;
        // without a second colon indexOf returns -1 and substring throws.
        int first = start.indexOf(":");
        int second = start.indexOf(":", first + 1);
        txtStartHour.setText(start.substring(0, first));
        txtStartMinute.setText(start.substring(first + 1, second));

        first = end.indexOf(":");
        second = end.indexOf(":", first + 1);
        txtEndHour.setText(end.substring(0, first));
        txtEndMinute.setText(end.substring(first + 1, second));
    }

    public void setDefTime() {
        // Does nothing until both defaults have been set, so clear() keeps whatever timeLimitHk
        // wrote.
        if ((startTime == null) || startTime.isEmpty() || (endTime == null) || endTime.isEmpty()) {
            return;
        }

        int first = startTime.indexOf(":");
        int second = startTime.indexOf(":", first + 1);
        txtStartHour.setText(startTime.substring(0, first));
        txtStartMinute.setText(startTime.substring(first + 1, second));

        first = endTime.indexOf(":");
        second = endTime.indexOf(":", first + 1);
        txtEndHour.setText(endTime.substring(0, first));
        txtEndMinute.setText(endTime.substring(first + 1, second));
    }

    public List<Algorithm> getAlgos(String engine) {
        // A null forbidFilter is passed on to the subclass implementation.
        return getAlgos(engine, null);
    }

    public abstract List<Algorithm> getAlgos(String engine, Boolean forbidFilter);

    public void setBuySymbol(final String buySymbol) {
        this.buySymbol = buySymbol;
    }

    public void setSellSymbol(final String sellSymbol) {
        this.sellSymbol = sellSymbol;
    }

    public String getBuySymbol() {
        return buySymbol;
    }

    public String getSellSymbol() {
        return sellSymbol;
    }
}
