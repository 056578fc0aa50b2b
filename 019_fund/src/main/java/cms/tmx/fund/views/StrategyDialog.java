/*
 * Dialog for creating or editing an ETF strategy. The user picks a fund account, a securities
 * account filtered by the security's market, a security code resolved through autocompletion, a
 * strategy type with its parameters, and a reference price. initialize loads user presets, the
 * account map and the controls, fills the reference-price and type combos, and registers
 * validation checks, which are rebuilt whenever the type switches between cross and slice. For
 * editing, a caller sets stg and calls bind. getAddStrategy and getUpdateStrategy turn control
 * values into a fresh EtfStrategy and assume the checks have passed; refItem, secList and the
 * remembered oldSec/oldSH/oldSZ accounts link the code field to the securities-account combo.
 */
package cms.tmx.fund.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.EtfStrategy;
import cms.tmx.fund.models.EtfAutoMktMakerMng;
import cms.tmx.fund.models.UserEtfAutoPreCtrl;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import javax.inject.Inject;

public class StrategyDialog extends DialogObj {
    
    /**
     * Text written into lbName when the typed code does not resolve to a named item; the code
     * check compares lbName against this exact value, so both places must keep using the constant.
     */
    protected static final String INVALID_CODE = "无效代码";

    /**
     * Node type used to build the reference-price combo, both for the initial preset value and for
     * its list of choices.
     */
    private static final String BASEPRICE_TYPE = "ref_price_custom";

    /**
     * Raw values of the "type_strategy" nodes; every branch between the cross and slice panels,
     * checks and copied fields compares the selected type's raw value with these.
     */
    private static final String TYPE_CROSS = "1";
    private static final String TYPE_SLICE = "2";

    // fxml components
    // --------------------------------------------
    @FXML
    private GridPane tvCross;
    @FXML
    private GridPane tvSlice;
    
    @FXML
    protected ComboBox<String> cmbAcct;
    @FXML
    protected ComboBox<String> cmbSecAcct;
    @FXML
    protected TextField txtCode;
    @FXML
    protected Label lbName;
    @FXML
    protected ComboBox<MxNode> cmbType;
    @FXML
    protected TextField txtName;
    @FXML
    protected ComboBox<MxNode> cmbBase;
    @FXML
    private Spinner<Double> spnThreshold;
    @FXML
    private Spinner<Double> spnDiffBuy;
    @FXML
    private Spinner<Double> spnDiffSell;
    @FXML
    private Spinner<Integer> spnQtyBuy;
    @FXML
    private Spinner<Integer> spnQtySell;
    
    @FXML
    private TextField txtDiffMax;
    @FXML
    private TextField txtDiffMin;
    @FXML
    private Spinner<Integer> spnQtyEntrust; // 委托数量
    @FXML
    private Spinner<Integer> spnQtySlice;   // 切块数量
    @FXML
    private Spinner<Double> spnBasePoint;
    
    @FXML
    private Label lbAcctErr;
    @FXML
    private Label lbSecAcctErr;
    @FXML
    protected Label lbCodeErr;
    @FXML
    private Label lbNameErr;
    @FXML
    private Label lbThresholdErr;
    @FXML
    private Label lbDiffBuyErr;
    @FXML
    private Label lbDiffSellErr;
    @FXML
    private Label lbQtyBuyErr;
    @FXML
    private Label lbQtySellErr;
    
    @FXML
    private Label lbDiffMaxErr;
    @FXML
    private Label lbDiffMinErr;
    @FXML
    private Label lbQtyEntrustErr;
    @FXML
    private Label lbQtySliceErr;
    @FXML
    private Label lbBasePointErr;

    // injection
    // --------------------------------------------
    @Inject
    private IRefDataMng refMng;
    @Inject
    private MObjFactory of;
    @Inject
    protected EtfAutoMktMakerMng model;
    @Inject
    protected UserEtfAutoPreCtrl preModel;
    @Inject
    protected MxAlert alert;

    // variables
    // --------------------------------------------
    
    private StringProperty partType = new SimpleStringProperty("FUND");
    private DoubleSpinnerCtrl ctrlThreshold = new DoubleSpinnerCtrl(true, 6, 3);
    private DoubleSpinnerCtrl ctrlDiffBuy = new DoubleSpinnerCtrl(true, 6, 3);
    private DoubleSpinnerCtrl ctrlDiffSell = new DoubleSpinnerCtrl(true, 6, 3);
    private IntSpinnerCtrl ctrlCountBuy = new IntSpinnerCtrl(true, 9, 100);
    private IntSpinnerCtrl ctrlCountSell = new IntSpinnerCtrl(true, 9, 100);
    
    private IntSpinnerCtrl ctrlCountEntrust = new IntSpinnerCtrl(true, 9, 100);
    private IntSpinnerCtrl ctrlCountSlice = new IntSpinnerCtrl(true, 9, 1);
    private DoubleSpinnerCtrl ctrlBasePoint = new DoubleSpinnerCtrl(true, 6, 3);

    private SecSuggest spCode = new SecSuggest();
    /**
     * Strategy being edited; bind and getUpdateStrategy read it, so a caller must set it before
     * calling either.
     */
    protected EtfStrategy stg;
    /**
     * Last item resolved from the code field's user data; null until a code is resolved, and read
     * by getAddStrategy for market and type and by the account-list filters.
     */
    private RefItem refItem = null;

    /**
     * Names the new strategy name may not take; a caller fills it, and the name check uses
     * List.contains, so matching is exact and case-sensitive.
     */
    public List<String> nameList = new ArrayList<>();
    
    private SecSuggest.StrSuggest suggestFund = SecSuggest.getStrSuggest();
    private SecSuggest.StrSuggest suggestSec = SecSuggest.getStrSuggest();

    /**
     * Runs whenever refMng's changed property flips and replaces all code suggestions with the
     * current items for partType; added in initialize and removed in onFinished.
     */
    private ChangeListener<? super Boolean> refListener = (ob, old, now) -> {
        spCode.setAllSuggestions(refMng.getItems(new String[]{partType.getValue()}));
    };

    /**
     * Single list instance handed to cmbSecAcct.setItems, so later clear and addAll calls change
     * the combo's items directly.
     */
    private ObservableList<String> secList = FxUtils.newList();
    /**
     * Last securities account chosen, and the last one seen per exchange; updateSecAcctList uses
     * them to restore a choice after the list is rebuilt.
     */
    private String oldSec, oldSH, oldSZ;

    @Inject
    private CcsAccountMap accMng;
    /**
     * Securities accounts grouped by fund account; if loading fails in initialize it keeps the map
     * created here.
     */
    private Map<CcsFundAccount, List<SecAccount>> accountMap = FxUtils.newMap();
    
    /**
     * Loads the dialog's layout from AddStrategyDialog.fxml through DialogObj; initialize reads
     * the injected managers, so injection must be complete before it runs.
     */
    public StrategyDialog() {
        super("AddStrategyDialog.fxml");
    }

    /**
     * Ties the controls to stg for editing. Code and name are bound both ways, the two account
     * combos only follow stg, the spinner editors go through MxBindings.bindSD, and the type combo
     * is bidirectional. stg must be non-null before this call.
     */
    public void bind() {
        txtCode.textProperty().bindBidirectional(stg.securityProperty());
        lbName.textProperty().bind(stg.secNameProperty());
        txtName.textProperty().bindBidirectional(stg.nameProperty());

        cmbAcct.valueProperty().bind(stg.investorIdProperty());
        cmbSecAcct.valueProperty().bind(stg.investorSecIdProperty());

        MxBindings.bindSD(spnThreshold.getEditor().textProperty(), stg.priceSlipProperty());
        MxBindings.bindSD(spnDiffBuy.getEditor().textProperty(), stg.bidSpreadProperty());
        MxBindings.bindSD(spnDiffSell.getEditor().textProperty(), stg.askSpreadProperty());
        MxBindings.bindSD(spnQtyBuy.getEditor().textProperty(), stg.bidQtyProperty());
        MxBindings.bindSD(spnQtySell.getEditor().textProperty(), stg.askQtyProperty());
        cmbType.valueProperty().bindBidirectional(stg.tacticsTypeProperty());
        
        // The reference price raw is split at its first dot and the part after it is selected; for
        // example "A.B" selects a node whose raw is "B". Without a dot the combo keeps its current
        // value.
        String str = stg.getRefPriceCustom().getRaw();
        if (str.contains(".")) {
            MxNode node = new MxNode();
            String refRow = str.substring(str.indexOf(".") + 1, str.length());
            node.setRaw(refRow);
            cmbBase.getSelectionModel().select(node);
        }  // str.indexOf(".") 的值是其参考标识所在的位置
    }

    /**
     * Binds the cross-type spinner editors to the user's preset values, so a new strategy starts
     * from the saved defaults; bind later attaches the same editors to stg when editing.
     */
    protected void preBind() {
        MxBindings.bindSD(spnThreshold.getEditor().textProperty(), preModel.buyPriceFloatProperty());
        MxBindings.bindSD(spnDiffBuy.getEditor().textProperty(), preModel.defBuyDiffProperty());
        MxBindings.bindSD(spnDiffSell.getEditor().textProperty(), preModel.defSellDiffProperty());
        MxBindings.bindSD(spnQtyBuy.getEditor().textProperty(), preModel.buyQuantityProperty());
        MxBindings.bindSD(spnQtySell.getEditor().textProperty(), preModel.sellQuantityProperty());
    }
    
    /**
     * Detaches the listener added in initialize; without this the reference manager keeps calling
     * into a closed dialog.
     */
    public void onFinished(ButtonType bt) {
        refMng.changedProperty().removeListener(refListener);
    }

    /**
     * Order matters here: presets load first because initControls and the benchmark choice read
     * them, and the account map loads before the controls whose listeners look up securities
     * accounts.
     */
    @FXML
    public void initialize() {
        // 加载用户预设
        initUserPre();
        
        try {
            accountMap = accMng.getAccountMap();
        } catch (MException e) {
            // On failure only the stack trace is printed and the dialog continues with whatever
            // accountMap held before.
            e.printStackTrace();
        }
        
        refMng.changedProperty().addListener(refListener);
        initControls();
        preBind();
        
        // The preset benchmark is stored as a code and mapped to a raw name; for example "-1"
        // gives "ASK_1", "0" gives "LAST" and "20" gives "AVG". With no preset, "LAST" is used.
        Map<String, String> map = initCmbBase();
        MxNode node = null;
        if (!preModel.getDefBenchmark().isEmpty()) {
            node = MxNodeFactory.create(BASEPRICE_TYPE, map.get(preModel.getDefBenchmark()));
        } else {
            node = MxNodeFactory.create(BASEPRICE_TYPE, "LAST");
        }

        // The combo's items are the created node's own child list, and its value is the node
        // itself, so the child list must be rebuilt before it is set as items.
        initCmbBaseType(node);
        cmbBase.setItems(node.getNodes());
        cmbBase.setValue(node);
        
        node = MxNodeFactory.create("type_strategy", TYPE_CROSS);
        cmbType.setItems(node.getNodes());
        cmbType.setValue(node);
        
        // Checks depend on the selected type, so they are registered after the type combo has a
        // value.
        registerCheck();
        
        // 切换策略的控制显示
        cmbType.getSelectionModel().selectedItemProperty().addListener(
                (ob, old, now) -> {
                    // Shows the panel for the selected type and re-registers checks so that only
                    // the visible panel's fields are validated.
                    if (TYPE_CROSS.equals(now.getRaw())) {
                        tvCross.setVisible(true);
                        tvSlice.setVisible(false);
                    } else {
                        tvCross.setVisible(false);
                        tvSlice.setVisible(true);
                    }
                    registerCheck();
                }
        );
    }

    /**
     * Clears the inherited mapValid first so the checks below replace the previous set. Each check
     * pairs an error label with a boolean binding; false means invalid, and the binding writes the
     * specific message into its label before returning false.
     */
    private void registerCheck() {
        mapValid.clear();
        registerCheck(lbAcctErr, Bindings.createBooleanBinding(() -> {
            // Validates the editor text rather than the combo value, so a typed number that is not
            // yet selected is still checked against the known fund accounts.
            if (cmbAcct.getEditor().getText().isEmpty()) {
                lbAcctErr.setText("请输入资金账户");
                return false;
            } else if (accMng.getFundAcc(cmbAcct.getEditor().getText()) == null) {
                lbAcctErr.setText("资金账户不存在");
                return false;
            }
            return true;
        }, cmbAcct.getEditor().textProperty()));
        registerCheck(lbSecAcctErr, Bindings.createBooleanBinding(() -> {
            if (cmbSecAcct.getEditor().getText().isEmpty()) {
                lbSecAcctErr.setText("请输入证券账户");
                return false;
            } else if (accMng.getSecAcc(cmbSecAcct.getEditor().getText(), "") == null) {
                lbSecAcctErr.setText("证券账户不存在");
                return false;
            }
            return true;
        }, cmbSecAcct.getEditor().textProperty()));

        
        // Relies on the code listener in initControls: an empty lbName means no code was entered,
        // and INVALID_CODE means lookup failed.
        registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
            if (lbName.getText().isEmpty()) {
                lbCodeErr.setText("请输入证券代码");
                return false;

            } else if (INVALID_CODE.equals(lbName.getText())) {
                lbCodeErr.setText("输入的代码无效");
                return false;

            } else {
                return true;
            }
        }, lbName.textProperty()));

        registerCheck(lbNameErr, Bindings.createBooleanBinding(() -> {
            if (txtName.getText().isEmpty()) {
                lbNameErr.setText("请输入策略名称");
                return false;
            }
            // 检查名称是否重复
            if (nameList.contains(txtName.getText())) {
                lbNameErr.setText("此名称已存在");
                return false;
            }
            return true;
        }, txtName.textProperty()));
        
        // Threshold, and the entrust, slice and base point quantities further down, need only be
        // non-empty; their range is left to the spinner controls.
        registerCheck(lbThresholdErr, spnThreshold.getEditor().textProperty().isNotEmpty());

        if (cmbType.getSelectionModel().getSelectedItem().getRaw().equals(TYPE_CROSS)) {
            // slice 不可用
            registerCheck(lbDiffBuyErr, spnDiffBuy.getEditor().textProperty().isNotEmpty());
            // Commas are stripped before parsing because the editors may show grouped numbers. An
            // empty buy spread returns true here and leaves that message to the buy check.
            // Example: buy "0.000" and sell "0.000" fail, while buy "0" and sell "0.010" pass.
            registerCheck(lbDiffSellErr,
                    Bindings.createBooleanBinding(() -> {
                        if (spnDiffSell.getEditor().getText().isEmpty()) {
                            lbDiffSellErr.setText("请输入卖价点差");
                            return false;
                        }
                        if (spnDiffBuy.getEditor().getText().isEmpty()) {
                            return true;
                        }
                        if ((Double.valueOf(spnDiffBuy.getEditor().getText().replaceAll(",", "")) == 0
                                && Double.valueOf(spnDiffSell.getEditor().getText().replaceAll(",", "")) == 0)) {
                            lbDiffSellErr.setText("买卖点差不可同时为0");
                            return false;
                        }
                        return true;
                    }, spnDiffBuy.getEditor().textProperty(), spnDiffSell.getEditor().textProperty())
            );
            // The multiple-of-100 test runs first and 0 passes it, since 0 % 100 is 0, so zero is
            // caught by the next branch. Example: "150" fails as not a multiple, "1,200" becomes
            // 1200 and passes.
            registerCheck(lbQtyBuyErr,
                    Bindings.createBooleanBinding(() -> {
                        if (spnQtyBuy.getEditor().getText().isEmpty()) {
                            lbQtyBuyErr.setText("请输入买入数量");
                            return false;

                        } else if (Integer.valueOf(spnQtyBuy.getEditor().getText().replaceAll(",", "")) % 100 != 0) {
                            lbQtyBuyErr.setText("买入数量应为100的整数倍");
                            return false;

                        } else if (Integer.valueOf(spnQtyBuy.getEditor().getText().replaceAll(",", "")) == 0) {
                            lbQtyBuyErr.setText("买入数量不可为0");
                            return false;

                        } else {
                            return true;
                        }
                    }, spnQtyBuy.getEditor().textProperty())
            );
            // Same rules as the buy quantity: non-empty, a multiple of 100, and not zero.
            registerCheck(lbQtySellErr,
                    Bindings.createBooleanBinding(() -> {
                        if (spnQtySell.getEditor().getText().isEmpty()) {
                            lbQtySellErr.setText("请输入卖出数量");
                            return false;

                        } else if (Integer.valueOf(spnQtySell.getEditor().getText().replaceAll(",", "")) % 100 != 0) {
                            lbQtySellErr.setText("卖出数量应为100的整数倍");
                            return false;

                        } else if (Integer.valueOf(spnQtySell.getEditor().getText().replaceAll(",", "")) == 0) {
                            lbQtySellErr.setText("卖出数量不可为0");
                            return false;

                        } else {
                            return true;
                        }
                    }, spnQtySell.getEditor().textProperty())
            );
        }

        if (cmbType.getSelectionModel().getSelectedItem().getRaw().equals(TYPE_SLICE)) {
            // cross 不可用
            registerCheck(lbDiffMaxErr,
                    Bindings.createBooleanBinding(() -> {
                        if (txtDiffMax.getText().isEmpty()) {
                            lbDiffMaxErr.setText("请输入最大价差");
                            return false;
                        }
                        double num = Double.valueOf(txtDiffMax.getText());
                        if (num <= 0.0 || num > 100.0) {
                            lbDiffMaxErr.setText("最大价差必须大于0且不大于100");
                            return false;
                        }
                        return true;
                    }, txtDiffMax.textProperty())
            );
            // Returns true while the maximum is empty so only the maximum's label reports.
            // Otherwise the minimum must be strictly below the maximum, tested before its own
            // range; for example max 5 and min 5 fail on the ordering test.
            registerCheck(lbDiffMinErr,
                    Bindings.createBooleanBinding(() -> {
                        if (txtDiffMax.getText().isEmpty()) {
                            return true;
                        }
                        if (txtDiffMin.getText().isEmpty()) {
                            lbDiffMinErr.setText("请输入最小价差");
                            return false;
                        }
                        double num = Double.valueOf(txtDiffMin.getText());
                        if (Double.valueOf(txtDiffMax.getText()) <= num) {
                            lbDiffMinErr.setText("最小价差应小于最大价差");
                            return false;
                        }
                        if (num < 0.0 || num > 100.0) {
                            lbDiffMinErr.setText("最小价差不小于0且小于100");
                            return false;
                        }
                        return true;
                    }, txtDiffMax.textProperty(), txtDiffMin.textProperty())
            );
            registerCheck(lbQtyEntrustErr, spnQtyEntrust.getEditor().textProperty().isNotEmpty());
            registerCheck(lbQtySliceErr, spnQtySlice.getEditor().textProperty().isNotEmpty());
            registerCheck(lbBasePointErr, spnBasePoint.getEditor().textProperty().isNotEmpty());
        }

    }

    /**
     * Builds a new strategy from the controls and assumes the checks have passed: the fund and
     * securities accounts are looked up again by editor text, and refItem supplies market and
     * security type. Spreads and quantities are copied only for the cross type; no slice-panel
     * field is copied here.
     */
    protected EtfStrategy getAddStrategy() {
        EtfStrategy strategy = of.create(EtfStrategy.class);
        CcsFundAccount fund = accMng.getFundAcc(cmbAcct.getEditor().getText());
        strategy.setExtFundAccntId(fund.getExtAccntId());
        SecAccount sec = accMng.getSecAcc(cmbSecAcct.getEditor().getText(), "");
        strategy.setExtSecAccntId(sec.getExtSecAccntId());
        strategy.setMarket(refItem.getMarket());
        strategy.setSecurity(txtCode.getText());
        strategy.setSecurityType(refItem.getType());
        strategy.setRefPriceCustom(cmbBase.getSelectionModel().getSelectedItem());
        strategy.setPriceSlip(Double.valueOf(spnThreshold.getEditor().getText().replaceAll(",", "")));
        strategy.setTacticsType(cmbType.getSelectionModel().getSelectedItem());
        strategy.setName(txtName.getText());
        if (cmbType.getSelectionModel().getSelectedItem().getRaw().equals(TYPE_CROSS)) {
            strategy.setBidSpread(Double.valueOf(spnDiffBuy.getEditor().getText().replaceAll(",", "")));
            strategy.setAskSpread(Double.valueOf(spnDiffSell.getEditor().getText().replaceAll(",", "")));
            strategy.setBidQty(Integer.valueOf(spnQtyBuy.getEditor().getText().replaceAll(",", "")));
            strategy.setAskQty(Integer.valueOf(spnQtySell.getEditor().getText().replaceAll(",", "")));
        }
        return strategy;
    }
    
    /**
     * Keeps only child nodes whose raw is "100", then appends 22 choices in display order: ask
     * levels 10 to 1, bid levels 10 to 1, LAST and AVG. These are the same raw names initCmbBase
     * maps to.
     */
    private void initCmbBaseType(MxNode node) {
        removeOthers(node, "100");
        node.addNode("ASK_10");
        node.addNode("ASK_9");
        node.addNode("ASK_8");
        node.addNode("ASK_7");
        node.addNode("ASK_6");
        node.addNode("ASK_5");
        node.addNode("ASK_4");
        node.addNode("ASK_3");
        node.addNode("ASK_2");
        node.addNode("ASK_1");
        node.addNode("BID_10");
        node.addNode("BID_9");
        node.addNode("BID_8");
        node.addNode("BID_7");
        node.addNode("BID_6");
        node.addNode("BID_5");
        node.addNode("BID_4");
        node.addNode("BID_3");
        node.addNode("BID_2");
        node.addNode("BID_1");
        node.addNode("LAST");
        node.addNode("AVG");
    }
    
    /**
     * Uses the iterator's remove so children can be dropped while walking the list; every child
     * whose raw differs from the given value is removed.
     */
    public void removeOthers(MxNode mxNode, String raw) {
        Iterator<MxNode> it = mxNode.getNodes().iterator();
        while (it.hasNext()) {
            MxNode node = it.next();
            if (!node.getRaw().equals(raw)) {
                it.remove();
            }
        }
    }

    /**
     * Builds an update copy: context id, market, type, both account ids, security and its type
     * come from stg unchanged, while reference price, threshold, name and, for the cross type
     * only, spreads and quantities come from the controls. The cross test reads the combo, not
     * stg's type.
     */
    protected EtfStrategy getUpdateStrategy() {
        EtfStrategy strategy = of.create(EtfStrategy.class);
        strategy.setContextId(stg.getContextId());
        strategy.setMarket(stg.getMarket());
        strategy.setTacticsType(stg.getTacticsType());
        strategy.setExtFundAccntId(stg.getExtFundAccntId());
        strategy.setExtSecAccntId(stg.getExtSecAccntId());
        strategy.setSecurity(stg.getSecurity());
        strategy.setSecurityType(stg.getSecurityType());
        strategy.setRefPriceCustom(cmbBase.getSelectionModel().getSelectedItem());
        strategy.setPriceSlip(Double.valueOf(spnThreshold.getEditor().getText().replaceAll(",", "")));
        strategy.setName(txtName.getText());

        if (cmbType.getSelectionModel().getSelectedItem().getRaw().equals(TYPE_CROSS)) {
            strategy.setBidSpread(Double.valueOf(spnDiffBuy.getEditor().getText().replaceAll(",", "")));
            strategy.setAskSpread(Double.valueOf(spnDiffSell.getEditor().getText().replaceAll(",", "")));
            strategy.setBidQty(Integer.valueOf(spnQtyBuy.getEditor().getText().replaceAll(",", "")));
            strategy.setAskQty(Integer.valueOf(spnQtySell.getEditor().getText().replaceAll(",", "")));
        }
        return strategy;
    }

    /**
     * Fills the fund combo and picks the preset fund account, or the first entry when there is no
     * preset. Formatters, auto-completion and listeners then tie the account combos and the code
     * field together, and each spinner gets its control object.
     */
    protected void initControls() {
        cmbAcct.getItems().addAll(accMng.getFundAccList());
        
        if (!StringUtils.isEmpty(preModel.getFundAccnt())) {
            cmbAcct.getSelectionModel().select(preModel.getFundAccnt());
        } else {
            cmbAcct.getSelectionModel().select(0);
        }
        suggestFund.addPossibleSuggestions(accMng.getFundAccList());
        Search.bindAutoCompletion(cmbAcct.getEditor(), suggestFund);
        Search.bindAutoCompletion(cmbSecAcct.getEditor(), suggestSec);
        // 根据选择的账户刷新证券账户列表
        cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));

        // 监听这个节点发生变化的功能
        cmbAcct.getEditor().textProperty().addListener(
                (ob, old, now) -> {
                    // Typing selects the matching entry, closes the popup and rebuilds the
                    // securities accounts for the new fund.
                    cmbAcct.getSelectionModel().select(now);
                    cmbAcct.hide();
                    // 资金账户变化时，更新证券账户
                    onFundChange();
                }
        );
        cmbSecAcct.getEditor().setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
        cmbSecAcct.getEditor().textProperty().addListener(
                (ob, old, now) -> {
                    cmbSecAcct.getSelectionModel().select(now);
                    cmbSecAcct.hide();
                    // Only accounts in the current list are remembered. XSHE accounts go to oldSZ
                    // and XSHG accounts to oldSH, and oldSec always tracks the latest of the two;
                    // updateSecAcctList reuses them.
                    if (secList.contains(cmbSecAcct.getSelectionModel().getSelectedItem())) {
                        SecAccount sec = accMng.getSecAcc(cmbSecAcct.getSelectionModel().getSelectedItem(), "");
                        if (sec.getExchange().getRaw().equals("XSHE")) {
                            oldSZ = sec.getInverstorSecId();
                            oldSec = oldSZ;
                        } else if (sec.getExchange().getRaw().equals("XSHG")) {
                            oldSH = sec.getInverstorSecId();
                            oldSec = oldSH;
                        }
                    }
                }
        );
        
        txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
        spCode.addPossibleSuggestions(refMng.getItems(new String[]{partType.getValue()}));
        // Fires after the code field changes; the resolved item is read from the field's user
        // data. An empty field clears lbName so the code check reports a missing code, not an
        // invalid one. The account list is then filtered to the code's market.
        Search.bindAutoCompletion(txtCode, spCode, of.create(SecConverter.class)).changedProperty()
                .addListener((ob, oldV, newV) -> {
                    refItem = (RefItem) txtCode.getUserData();
                    if (refItem != null && !refItem.getName().equals("")) {
                        lbName.setText(refItem.getName());

                    } else {
                        lbName.setText(INVALID_CODE);
                    }
                    if (txtCode.getText().isEmpty()) {
                        lbName.setText("");
                    }
                    // 根据输入的证券代码更新证券账户列表
                    updateSecAcctList();
                });
        txtCode.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtCode.selectAll());

        txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5\\.]*", 32));
        // Accepts decimals without a leading zero on the integer part, such as "0.5", "12." or
        // "12.34", but not "012"; Double.valueOf in the slice checks parses "12." as 12.0.
        txtDiffMax.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,})?$", 9));
        txtDiffMin.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,})?$", 9));
        
        // Each spinner gets its control object; price editors call the preset model on click, and
        // quantity editors select all their text on click.
        ctrlThreshold.ctrl(spnThreshold);
        spnThreshold.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
        ctrlDiffBuy.ctrl(spnDiffBuy);
        spnDiffBuy.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
        ctrlDiffSell.ctrl(spnDiffSell);
        // partType starts as "FUND", and only the value "STOCK" switches the sell spread to scale
        // 2.
        if (partType.get().equals("STOCK")) {
            ctrlDiffSell.setScale(2);
        }
        spnDiffSell.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
        ctrlCountBuy.ctrl(spnQtyBuy);
        spnQtyBuy.getEditor().setOnMouseClicked(event -> spnQtyBuy.getEditor().selectAll());
        ctrlCountSell.ctrl(spnQtySell);
        spnQtySell.getEditor().setOnMouseClicked(event -> spnQtySell.getEditor().selectAll());
        
        ctrlCountEntrust.ctrl(spnQtyEntrust);
        spnQtyEntrust.getEditor().setOnMouseClicked(event -> spnQtyEntrust.getEditor().selectAll());
        ctrlCountSlice.ctrl(spnQtySlice);
        spnQtySlice.getEditor().setOnMouseClicked(event -> spnQtySlice.getEditor().selectAll());
        ctrlBasePoint.ctrl(spnBasePoint);
    }

    /**
     * Rebuilds the securities accounts for the typed fund account. An unknown fund clears the
     * combo's items and editor. With a resolved code, only accounts whose exchange raw equals the
     * item's market are listed; otherwise all of the fund's accounts are. The preset account is
     * chosen if listed, else the first entry, and suggestions are reset to the same list.
     */
    public void onFundChange() {
        CcsFundAccount fund = accMng.getFundAcc(cmbAcct.getEditor().getText());
        if (fund == null) {
            cmbSecAcct.getItems().clear();
            cmbSecAcct.getEditor().clear();
            return;
        }

        secList.clear();
        if (refItem != null) {
            // 根据选择的证券名称选用市场代码进行过滤提供给用户进行选择
            for (SecAccount sec : accountMap.get(fund)) {
                if (sec.getExchange().getRaw().equals(refItem.getMarket())) {
                    secList.add(sec.getInverstorSecId());
                }
            }
        } else {
            accountMap.get(fund).forEach(each -> secList.add(each.getInverstorSecId()));
        }
        cmbSecAcct.setItems(secList);
        
        if (!StringUtils.isEmpty(preModel.getSecAccnt()) && secList.contains(preModel.getSecAccnt())) {
            cmbSecAcct.getSelectionModel().select(preModel.getSecAccnt());
        } else if (!secList.isEmpty()) {
            cmbSecAcct.getSelectionModel().select(secList.get(0));
        }
        suggestSec.setAllSuggestions(secList);
    }

    /**
     * Called after the code changes; does nothing for an unknown fund. With a named item it lists
     * only that market's accounts and restores oldSH, then oldSZ, else the first entry. For
     * example, a Shenzhen code whose oldSZ is listed selects oldSZ. Without one it lists all
     * accounts and reselects oldSec if present.
     */
    private void updateSecAcctList() {
        CcsFundAccount fund = accMng.getFundAcc(cmbAcct.getEditor().getText());
        if (fund == null) {
            return;
        }
        if (refItem != null && !refItem.getName().equals("")) {
            // Matches are collected first, then secList is cleared and filled in one step.
            List<String> listTemp = new ArrayList<>();
            for (SecAccount sec : accountMap.get(fund)) {
                if (sec.getExchange().getRaw().equals(refItem.getMarket())) {
                    listTemp.add(sec.getInverstorSecId());
                }
            }
            secList.clear();
            secList.addAll(listTemp);
            if (secList.contains(oldSH)) {
                cmbSecAcct.getSelectionModel().select(oldSH);
                oldSec = oldSH;

            } else if (secList.contains(oldSZ)) {
                cmbSecAcct.getSelectionModel().select(oldSZ);
                oldSec = oldSZ;

            } else {
                cmbSecAcct.getSelectionModel().select(0);
            }

        } else {
            secList.clear();
            accountMap.get(fund).forEach(each -> secList.add(each.getInverstorSecId()));
            if (secList.contains(oldSec)) {
                cmbSecAcct.getSelectionModel().select(oldSec);
            }
        }
        suggestSec.setAllSuggestions(secList);
    }
    
    /**
     * Sets the preset model's type, registers this dialog with it and loads the settings.
     */
    public void initUserPre() {
        preModel.setType("2", "200006");
        preModel.setStrategyDialog(this);
        try {
            preModel.doSet();

        } catch (MException e) {
            // The error alert is queued with Platform.runLater, and the dialog continues with
            // whatever the preset model already holds.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "查询用户设置失败"));
        }
    }
    
    /**
     * Maps preset benchmark codes to reference-price raw names: negative codes are ask levels, 1
     * to 10 are bid levels, 0 is LAST and 20 is AVG.
     */
    private Map<String, String> initCmbBase() {
        Map<String, String> basePriceMap = new HashMap<>();
        basePriceMap.put("-10", "ASK_10");
        basePriceMap.put("-9", "ASK_9");
        basePriceMap.put("-8", "ASK_8");
        basePriceMap.put("-7", "ASK_7");
        basePriceMap.put("-6", "ASK_6");
        basePriceMap.put("-5", "ASK_5");
        basePriceMap.put("-4", "ASK_4");
        basePriceMap.put("-3", "ASK_3");
        basePriceMap.put("-2", "ASK_2");
        basePriceMap.put("-1", "ASK_1");
        basePriceMap.put("1", "BID_1");
        basePriceMap.put("2", "BID_2");
        basePriceMap.put("3", "BID_3");
        basePriceMap.put("4", "BID_4");
        basePriceMap.put("5", "BID_5");
        basePriceMap.put("6", "BID_6");
        basePriceMap.put("7", "BID_7");
        basePriceMap.put("8", "BID_8");
        basePriceMap.put("9", "BID_9");
        basePriceMap.put("10", "BID_10");
        basePriceMap.put("0", "LAST");
        basePriceMap.put("20", "AVG");
        return basePriceMap;
    }
    
    public Spinner<Double> getSpnThreshold() {
        return spnThreshold;
    }

    /**
     * Replacing a spinner after initialize does not move the formatters, listeners, bindings or
     * checks attached to the previous one; the same holds for every setter below.
     */
    public void setSpnThreshold(Spinner<Double> spnThreshold) {
        this.spnThreshold = spnThreshold;
    }

    public Spinner<Double> getSpnDiffBuy() {
        return spnDiffBuy;
    }

    public void setSpnDiffBuy(Spinner<Double> spnDiffBuy) {
        this.spnDiffBuy = spnDiffBuy;
    }

    public Spinner<Double> getSpnDiffSell() {
        return spnDiffSell;
    }

    public void setSpnDiffSell(Spinner<Double> spnDiffSell) {
        this.spnDiffSell = spnDiffSell;
    }

    public Spinner<Integer> getSpnQtyBuy() {
        return spnQtyBuy;
    }

    public void setSpnQtyBuy(Spinner<Integer> spnQtyBuy) {
        this.spnQtyBuy = spnQtyBuy;
    }

    public Spinner<Integer> getSpnQtySell() {
        return spnQtySell;
    }

    public void setSpnQtySell(Spinner<Integer> spnQtySell) {
        this.spnQtySell = spnQtySell;
    }

}
