/*
 * Builds and validates the form used to create or edit an XSwap strategy on a standard bond
 * forward contract, and turns its inputs into an XSwapStrategy. initialize prepares the controls
 * and the strategy-type list, then registers the validation bindings. Picking a contract code runs
 * onSecurityChange, which looks up the contract's deliverable bonds and seeds the active and hedge
 * benchmark settings. Two sub-dialogs edit those settings, and the results are shown as formula
 * text. The buy/sell/market toggle enables only the fields for that side and clears the rest, and
 * the checks skip those same disabled fields. For editing, stg must be set; fillDialog copies it
 * into the controls, and getStrategy reads the controls back into a new XSwapStrategy.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.SecFormatter;
import cms.tmx.bond.models.FormulaModel;
import cms.tmx.bond.models.StdBondForwarDeliverModel;
import cms.tmx.bond.models.XSwapStrategyModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.LocalFilter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.MatchConverter;
import cms.tmx.control.search.Search;
import cms.tmx.control.search.localSuggest;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.data.StdBondForwardDeliver;
import cms.tmx.entity.trade.XSwapStrategy;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.ActiveBenchmarkPricingSettings;
import cms.tmx.http.api.strategy.dto.HedgeBenchmarkPricingSettings;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XSwapStrategyDialog extends DialogObj {

	protected Logger logger = LogManager.getLogger(XSwapStrategyDialog.class);
	protected static final String INVALID_CODE = "无效代码";
    
	@FXML
	protected VBox vboxAll;
    //账户信息
    @FXML
    private ComboBox<CfetsFundAccount> cmbAccnt;
    @FXML
    private Label lbAccntErr;
    
    
    //基本属性
    @FXML
    protected TextField txtCode;
    @FXML
    private Label lbCodeErr;
    @FXML
    protected Label lbName;
    @FXML
    protected ComboBox<MxNode> cmbType;
    @FXML
    protected TextField txtName;
    @FXML
    private Label lbNameErr;
    //方向
  	@FXML
  	private RadioButton radioBuy;
  	@FXML
  	private RadioButton radioSell;
  	@FXML
  	private RadioButton radioMkt;
 
  	@FXML
  	protected ComboBox<MxNode> cmbCancelType;
  	
  	@FXML
    private ComboBox<MxNode> cmbOcFlag; //开仓xswap_position_effect

  	//公式
  	@FXML
  	private TextField txtBenchMarkFormula;
  	@FXML
    private Label lbBenchMarkFormulaErr;
  	@FXML
  	private Button btnBenchMarkFormula;//选择按钮
  	
  	//挂单设置
  	@FXML
  	private RadioButton rdoAttackBuy;//主动
  	@FXML
  	private RadioButton rdoDefendBuy;
  	@FXML
  	private RadioButton rdoAttackSell;//主动
  	@FXML
  	private RadioButton rdoDefendSell;
  	
  	@FXML
  	private TextField txtFormulaBuy;
  	@FXML
    private Label lbFormulaBuyErr;
  	@FXML
  	private TextField txtFormulaSell;
  	@FXML
    private Label lbFormulaSellErr;
  	  
  	@FXML
  	private Spinner<Double> spnDiffBuy;
  	@FXML
    private Label lbDiffBuyErr;
  	@FXML
  	private Spinner<Double> spnDiffSell;
  	@FXML
    private Label lbDiffSellErr;
  	
  	@FXML
  	private TextField txtBidUpLimit;
  	@FXML
    private Label lbBidUpLimitErr;
  	@FXML
  	private TextField txtBidFloorLimit;
  	@FXML
    private Label lbBidFloorLimitErr;
  	@FXML
  	private TextField txtOfrUpLimit;
  	@FXML
    private Label lbOfrUpLimitErr;
  	@FXML
  	private TextField txtOfrFloorLimit;
  	@FXML
    private Label lbOfrFloorLimitErr;
  	  
  	@FXML
  	private Spinner<Double> spnMinShift;
  	@FXML
    private Label lbMinShiftErr;
  	@FXML
  	private Spinner<Double> spnMaxDeal;
  	@FXML
    private Label lbMaxDealErr;
  	@FXML
  	private Spinner<Double> spnQtyBuy;
  	@FXML
    private Label lbQtyBuyErr;
  	@FXML
  	private Spinner<Double> spnQtySell;
  	@FXML
    private Label lbQtySellErr;
  	
  	//第二腿设置
  	@FXML
  	private TextField txtHedgeBenchMark;
  	@FXML
    private Label lbHedgeBenchMarkErr;
  	@FXML
  	private Button btnHedgeBenchMark;//选择按钮
  	
  	@FXML
  	private Label lbDeliver1;
  	@FXML
  	private Label lbDeliver2;
  	
  	@FXML
  	private TextField txtFormulaBuyCtd1;
  	@FXML
    private Label lbFormulaBuyCtd1Err;
  	@FXML
  	private TextField txtFormulaSellCtd1;
  	@FXML
    private Label lbFormulaSellCtd1Err;
  	
  	@FXML
  	private TextField txtFormulaBuyCtd2;
  	@FXML
    private Label lbFormulaBuyCtd2Err;
  	@FXML
  	private TextField txtFormulaSellCtd2;
  	@FXML
    private Label lbFormulaSellCtd2Err;
  	  
    //调用外部工具服务
  	@Inject
  	protected IRefDataMng refMng;//标准合约查询
  	@Inject
  	private MObjFactory of; //对象工厂
  	@Inject
  	private DialogFactory df; //弹窗工厂
  	@Inject
  	protected XSwapStrategyModel model;
  	@Inject
  	protected PortfolioAccountModel portfModel;
  	@Inject
  	private CcsAccountMap accntMng;
  	@Inject
    protected IRefDataMng ref;
  	@Inject
  	protected MxAlert alert;
  	@Inject
  	private StdBondForwarDeliverModel deliverModel;
  	
    /**
     * groupBs holds the buy, sell and market radios, and its selection decides which side's fields
     * are enabled. Each of the other two groups pairs an attack radio with a defend radio for one
     * side.
     */
    private ToggleGroup groupBs = new ToggleGroup();
    private ToggleGroup groupInvadeBuy = new ToggleGroup();
    private ToggleGroup groupInvadeSell = new ToggleGroup();
    
    /**
     * suggest holds the contract codes offered while typing in txtCode; getRefItems fills it and
     * refills it whenever reference data changes.
     */
    private StdSecSuggest suggest = new StdSecSuggest();
  	private MatchConverter  matchCt = new MatchConverter();
  	
  	/**
  	 * Formula suggestion sources. The first is fed "xswap" formulas and serves the quote and limit
  	 * fields. The second is fed "xswap_xbond" formulas and serves the four hedge-leg fields.
  	 */
  	private localSuggest spFormulaXswap  = new localSuggest("].");
  	private localSuggest spFormulaXbond  = new localSuggest("].");
  	
  	/**
  	 * Spinner controllers attached in initControls. The spread and minimum-shift spinners step by
  	 * 0.005, and the max-deal and quantity spinners step by 1.
  	 */
  	private DoubleSpinnerCtrl ctrlDiffBuy = new DoubleSpinnerCtrl(true, 6, 3);
  	private DoubleSpinnerCtrl ctrlDiffSell = new DoubleSpinnerCtrl(true, 6, 3);
  	private DoubleSpinnerCtrl ctrlMinShift = new DoubleSpinnerCtrl(true, 6, 3);
    private DoubleSpinnerCtrl ctrlMaxDeal = new DoubleSpinnerCtrl(true, 3, 1);
    private DoubleSpinnerCtrl ctrlCountBuy = new DoubleSpinnerCtrl(true, 3, 1);
    private DoubleSpinnerCtrl ctrlCountSell = new DoubleSpinnerCtrl(true, 3, 1);
  	
  //数据
    private ObservableList<CfetsFundAccount> listAcc = FxUtils.newList();
    /**
     * Strategy being edited, or null for a new one. initialize reads its type, fillDialog copies
     * it into the form, and getStrategy carries over its context id and template flag.
     */
    protected XSwapStrategy stg;
    /**
     * Benchmark settings are rebuilt by onSecurityChange for each contract and passed to the
     * sub-dialogs. fillDialog replaces them with the stored ones, and getStrategy attaches them to
     * the result.
     */
    private ActiveBenchmarkPricingSettings activeBenchmark = new ActiveBenchmarkPricingSettings();
    private HedgeBenchmarkPricingSettings hedgeBenchmark = new HedgeBenchmarkPricingSettings();
    /**
     * Contract currently chosen, taken from txtCode's user data. It stays null until a code
     * resolves to a standard bond forward.
     */
    protected StdBondForward refItem;// 证券
    protected StdBondForwardDeliver deliver1;
    protected StdBondForwardDeliver deliver2;
    /**
     * Reused by getRefItems, which clears and refills it, so every caller receives this same
     * collection instance.
     */
    private Collection<RefItem> listRef = new ArrayList<>();
    @Inject
    private ISecAccountService secAccService;
    
    public XSwapStrategyDialog() {
        super("XSwapStrategyDialog.fxml");
    }
    @FXML
    public void initialize() {
    	// Controls are set up before the type list so that the direction listener, formatters and
    	// suggestion sources exist before anything else runs.
    	initControls();
    	// Defaults to the combined type "200201202". If stg is already set and its type raw is any
    	// substring of that string, for example "201", it collapses to the combined type, so the
    	// combined entry is the one shown.
    	String typeRaw = "200201202";
    	if (stg != null) {
    		typeRaw = stg.getType().getRaw();
    		typeRaw = "200201202".contains(typeRaw) ? "200201202" : typeRaw;
    	}

    	MxNode node = MxNodeFactory.create("xswap_strategy_type", typeRaw);
    	ObservableList<MxNode> list = FxUtils.newList();
    	list.addAll(node.getNodes());
    	// Removes child entries whose raw is a proper part of "200201202", such as "200" or "201".
    	// The combined entry and any codes not contained in it stay in the list.
    	for(Iterator<MxNode> iterator = list.iterator();iterator.hasNext();){
    		String raw = iterator.next().getRaw();
    		if(!"200201202".equals(raw)&&"200201202".contains(raw)){
    			iterator.remove();
    		}
    	}
    	cmbType.setItems(list);
    	cmbType.setValue(node);
    	
    	// Several bindings call cmbType.getValue().getRaw(), so cmbType is given a value above
    	// before the checks are built here.
    	registerCheck();
    }
    /**
     * Wires accounts, contract-code completion, direction toggles, formula fields and spinners. It
     * also sets the initial enabled state, in which sell-side fields are disabled.
     */
    protected void initControls() {
    	//账户初始化及监控
        Map<String, CfetsFundAccount> cfetsAccountMap = accntMng.getCfetsAccountMap();
		listAcc.setAll(cfetsAccountMap.values());
  		cmbAccnt.setItems(listAcc);
  		// When accounts are already loaded, the first one is preselected. Otherwise a listener
  		// waits for the account map to change, then refills the combo and preselects its first
  		// entry. The listener is added only in this empty case.
  		if(listAcc.size()>0){
  			cmbAccnt.getSelectionModel().select(0);
  		}else{
  			accntMng.changedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
  				listAcc.setAll(accntMng.getCfetsAccountMap().values());
  				cmbAccnt.setItems(listAcc);
  				if(listAcc.size()>0){
  		  			cmbAccnt.getSelectionModel().select(0);
  		  		}
          	});
  		}
    	//自动填充合约代码
  		ref.changedProperty().addListener((InvalidationListener) ob -> suggest.setAllSuggestions(getRefItems()));
	  	suggest.addPossibleSuggestions(getRefItems());
	  	AutoCompletion<RefItem> auto = 
	  			Search.bindAutoCompletion(txtCode, suggest, 
	  					of.create(SecConverter.class));
	  	// When completion reports a new value, onSecurityChange reads the chosen contract from
	  	// txtCode's user data rather than from the typed text.
	  	auto.changedProperty().addListener((ChangeListener<String>)(observable, oldValue, newValue) -> 
	  			onSecurityChange(txtCode, newValue));
	  	// Contract codes accept only letters, digits and underscore, with 12 as the formatter's
	  	// second argument. The strategy name below also accepts CJK characters and dots, with 32.
	  	txtCode.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*",12));
    	lbName.setTooltip(new Tooltip());
  		// The tooltip text is bound both ways to the label, so hovering shows the same name even
  		// if the label is clipped.
  		lbName.textProperty().bindBidirectional(lbName.getTooltip().textProperty());
  		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4e00-\u9fa5\\.]*", 32));
  		//方向按钮设置
  		radioBuy.setToggleGroup(groupBs);
      	radioSell.setToggleGroup(groupBs);
      	radioMkt.setToggleGroup(groupBs);
        // On every direction change, all side-specific fields are re-enabled and their error
        // labels hidden first. Then the buy or sell branch disables and clears the other side;
        // with market selected, everything stays enabled.
        groupBs.selectedToggleProperty().addListener((InvalidationListener) ob -> {
        	rdoAttackBuy.setDisable(false);
        	rdoDefendBuy.setDisable(false);
        	rdoAttackSell.setDisable(false);
        	rdoDefendSell.setDisable(false);
        	
        	txtFormulaBuy.setDisable(false);
        	txtFormulaSell.setDisable(false);
        	
        	spnQtyBuy.setDisable(false);
        	spnQtySell.setDisable(false);
        	
        	txtFormulaBuyCtd1.setDisable(false);
        	txtFormulaBuyCtd2.setDisable(false);
        	txtFormulaSellCtd1.setDisable(false);
        	txtFormulaSellCtd2.setDisable(false);
        	spnDiffBuy.setDisable(false);
            spnDiffSell.setDisable(false);
        	
        	txtBidUpLimit.setDisable(false);
        	txtBidFloorLimit.setDisable(false);
        	txtOfrUpLimit.setDisable(false);
        	txtOfrFloorLimit.setDisable(false);
        	
        	// Opacity 0 hides error labels left over from the previous direction. The bindings
        	// then decide again whether each label is needed.
        	lbFormulaBuyErr.setOpacity(0);
    		lbFormulaSellErr.setOpacity(0);
    		lbDiffBuyErr.setOpacity(0);
    		lbDiffSellErr.setOpacity(0);
    		lbQtyBuyErr.setOpacity(0);
    		lbQtySellErr.setOpacity(0);
    		lbFormulaBuyCtd1Err.setOpacity(0);
    		lbFormulaBuyCtd2Err.setOpacity(0);
    		lbFormulaSellCtd1Err.setOpacity(0);
    		lbFormulaSellCtd2Err.setOpacity(0);
        	// Buying disables and clears the sell quote fields, the sell quantity, the sell spread
        	// and the OFR limits, plus the two buy-side hedge formulas. The hedge checks below
        	// skip those same formulas when buying.
        	if(radioBuy.isSelected()) {
        		rdoAttackSell.setDisable(true);
        		rdoDefendSell.setDisable(true);
        		
        		txtFormulaSell.setDisable(true);
        		txtFormulaSell.clear();
        		
        		spnQtySell.setDisable(true);
        		spnQtySell.getEditor().clear();
        		
        		txtFormulaBuyCtd1.setDisable(true);
        		txtFormulaBuyCtd1.clear();
        		txtFormulaBuyCtd2.setDisable(true);
        		txtFormulaBuyCtd2.clear();
        		
        		
        		spnDiffSell.setDisable(true);
        		spnDiffSell.getEditor().clear();
        		
        		txtOfrUpLimit.setDisable(true);
        		txtOfrUpLimit.clear();
        		txtOfrFloorLimit.setDisable(true);
        		txtOfrFloorLimit.clear();
        	}else if(radioSell.isSelected()){
        		rdoAttackBuy.setDisable(true);
        		rdoDefendBuy.setDisable(true);
        		
        		txtFormulaBuy.setDisable(true);
        		txtFormulaBuy.clear();
        		
        		spnQtyBuy.setDisable(true);
        		spnQtyBuy.getEditor().clear();
        		txtFormulaSellCtd1.setDisable(true);
        		txtFormulaSellCtd1.clear();
        		txtFormulaSellCtd2.setDisable(true);
        		txtFormulaSellCtd2.clear();
        		
        		spnDiffBuy.setDisable(true);
        		spnDiffBuy.getEditor().clear();
        		
        		txtBidUpLimit.setDisable(true);
        		txtBidUpLimit.clear();
        		txtBidFloorLimit.setDisable(true);
        		txtBidFloorLimit.clear();
        	}
        });
      	// Each combo lists the child nodes of the node created from its code table, and starts
      	// with that node itself as the selected value.
      	MxNode node = MxNodeFactory.create("strategy_cancel_type", "false");
      	cmbCancelType.setItems(node.getNodes());
        cmbCancelType.setValue(node);
        node = MxNodeFactory.createNew("xswap_position_effect", "79");//位置code="79"
      	cmbOcFlag.setItems(node.getNodes());
        cmbOcFlag.setValue(node);
        
      	txtBenchMarkFormula.setTooltip(new Tooltip());
  		txtBenchMarkFormula.textProperty().bindBidirectional(txtBenchMarkFormula.getTooltip().textProperty());
  		//主动挂单
  	  	spFormulaXswap.addPossibleSuggestions(new FormulaModel().values("xswap"));
  		rdoAttackBuy.setToggleGroup(groupInvadeBuy);
	  	rdoDefendBuy.setToggleGroup(groupInvadeBuy);
	  	rdoAttackSell.setToggleGroup(groupInvadeSell);
	  	rdoDefendSell.setToggleGroup(groupInvadeSell);
	  	// Before any direction is chosen, this block and the later setDisable calls disable the
	  	// same fields as the buy branch of the direction listener: sell side, OFR limits and the
	  	// buy hedge formulas.
	  	rdoAttackSell.setDisable(true);//默认不可选
	  	rdoDefendSell.setDisable(true);//默认不可选 
	  	Search.bindAutoCompletion(txtFormulaBuy, spFormulaXswap, matchCt, spFormulaXswap.getLocalSymbol());
	  	Search.bindAutoCompletion(txtFormulaSell, spFormulaXswap, matchCt, spFormulaXswap.getLocalSymbol());
	  	// Formula and limit fields accept letters, digits, arithmetic operators, dot, square and
	  	// full-width brackets, parentheses, underscore and space, with 300 as the filter's second
	  	// argument.
	  	txtFormulaBuy.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
	  	txtFormulaSell.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
	  	txtFormulaSell.setDisable(true);
  		Search.bindAutoCompletion(txtBidUpLimit, spFormulaXswap, matchCt, spFormulaXswap.getLocalSymbol());
  		Search.bindAutoCompletion(txtBidFloorLimit, spFormulaXswap, matchCt, spFormulaXswap.getLocalSymbol());
  		Search.bindAutoCompletion(txtOfrUpLimit, spFormulaXswap, matchCt, spFormulaXswap.getLocalSymbol());
  		Search.bindAutoCompletion(txtOfrFloorLimit, spFormulaXswap, matchCt, spFormulaXswap.getLocalSymbol());
  		txtBidUpLimit.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
  		txtBidFloorLimit.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
  		txtOfrUpLimit.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
  		txtOfrFloorLimit.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
  		txtOfrUpLimit.setDisable(true);
  		txtOfrFloorLimit.setDisable(true);
  		//第二腿设置
  		txtHedgeBenchMark.setTooltip(new Tooltip());
  		txtHedgeBenchMark.textProperty().bindBidirectional(txtHedgeBenchMark.getTooltip().textProperty());
  		
  		spFormulaXbond.addPossibleSuggestions(new FormulaModel().values("xswap_xbond"));
  		// The buy hedge-formula popups show 6 rows and the sell ones show 5. They share one
  		// suggestion source and one converter.
  		Search.bindAutoCompletion(txtFormulaBuyCtd1, spFormulaXbond, matchCt, spFormulaXbond.getLocalSymbol()).setVisibleRowCount(6);
  	  	Search.bindAutoCompletion(txtFormulaBuyCtd2, spFormulaXbond, matchCt, spFormulaXbond.getLocalSymbol()).setVisibleRowCount(6);
  	  	Search.bindAutoCompletion(txtFormulaSellCtd1, spFormulaXbond, matchCt, spFormulaXbond.getLocalSymbol()).setVisibleRowCount(5);
  	  	Search.bindAutoCompletion(txtFormulaSellCtd2, spFormulaXbond, matchCt, spFormulaXbond.getLocalSymbol()).setVisibleRowCount(5);
  	  	txtFormulaBuyCtd1.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
  	  	txtFormulaBuyCtd2.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
  	  	txtFormulaSellCtd1.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
  	  	txtFormulaSellCtd2.setTextFormatter(new TextFormatter<String>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] \\【\\】\\(\\)_]*$",300)));
  	  	txtFormulaBuyCtd1.setDisable(true);
  	  	txtFormulaBuyCtd2.setDisable(true);
  	  	
  	  	
  	  	// Both spread spinners step by 0.005. Clicking an editor calls selectPriceDecimal on it
  	  	// instead of leaving the caret where the click fell.
  	  	ctrlDiffBuy.ctrl(spnDiffBuy);
  	  	ctrlDiffBuy.setUnit(0.005D);
        spnDiffBuy.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnDiffBuy.getEditor()));
        ctrlDiffSell.ctrl(spnDiffSell);
        ctrlDiffSell.setUnit(0.005D);
        spnDiffSell.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnDiffSell.getEditor()));
  	  	spnDiffSell.setDisable(true);
  	  	ctrlMinShift.ctrl(spnMinShift);
  	  	ctrlMinShift.setUnit(0.005D);
  	  	// The default minimum shift of 0.005 already passes its check, because 0.005 × 1000 = 5 is
  	  	// a multiple of 5.
  	  	spnMinShift.getEditor().setText("0.005");
  	  	ctrlMaxDeal.ctrl(spnMaxDeal);
  	  	ctrlMaxDeal.setUnit(1);
  	  	ctrlCountBuy.ctrl(spnQtyBuy);
  	  	ctrlCountBuy.setUnit(1);
  	  	// Clicking a quantity editor selects its whole text, so a new value replaces the old one.
  	  	spnQtyBuy.getEditor().setOnMouseClicked(event -> spnQtyBuy.getEditor().selectAll());
  	  	ctrlCountSell.ctrl(spnQtySell);
  	  	ctrlCountSell.setUnit(1);
  	  	spnQtySell.getEditor().setOnMouseClicked(event -> spnQtySell.getEditor().selectAll());
  	  	spnQtySell.setDisable(true);
    }
    /**
     * Runs on each completion change and from fillDialog. It resets both benchmarks and every
     * formula field, then takes the deliverables from deliverModel for the new contract.
     */
    protected void onSecurityChange(TextField txtCode, String newText) {
    	// The completion control stores the chosen contract as txtCode's user data; null here
    	// means the text did not resolve to a contract.
    	refItem = (StdBondForward) txtCode.getUserData();
    	// Fresh settings are created on every change so no bond from a previous contract remains;
    	// clearFormula then wipes the formula texts built from those bonds.
    	activeBenchmark = new ActiveBenchmarkPricingSettings();
    	hedgeBenchmark = new HedgeBenchmarkPricingSettings();
    	clearFormula();
    	if(refItem != null) {
    		lbName.setText(refItem.getName());
    		List<StdBondForwardDeliver> list = deliverModel.getDeliver(refItem);
    		// With no list, or fewer than two deliverables, the method returns early. The
    		// benchmark bonds stay null, which the set-up buttons later reject, and the
    		// deliverable labels keep their previous text.
    		if(list == null || list.size()<2) {
    			return;
    		}
    		// Deliverables with active == 1 fill bond1 and the first label; all others fill bond2
    		// and the second label. If several share a flag, the last one wins. For example, A
    		// (active 1) and B (active 0) give bond1 = A, bond2 = B and the labels 【A】 and 【B】.
    		for (StdBondForwardDeliver deliver : list) {
    			if(deliver.getActive()==1) {
    				activeBenchmark.setBond1(deliverToBond(deliver));
    				hedgeBenchmark.setBond1(deliverToBond(deliver));
    				lbDeliver1.setText(new StringBuilder("【").append(deliver.getSecurityId()).append("】").toString());
    			}else {
    				activeBenchmark.setBond2(deliverToBond(deliver));
    				hedgeBenchmark.setBond2(deliverToBond(deliver));
    				lbDeliver2.setText(new StringBuilder("【").append(deliver.getSecurityId()).append("】").toString());
    			}
			}
    	}else {
    		lbName.setText("");
    		lbDeliver1.setText("【可交割券1】");
    		lbDeliver2.setText("【可交割券2】");
    	}
    }
    /**
     * Empties every formula field, including both benchmark texts, and hides each related error
     * label. Quantities, spreads and limits are left untouched.
     */
    private void clearFormula() {
		txtFormulaBuy.clear();
		lbFormulaBuyErr.setOpacity(0);
		txtFormulaSell.clear();
		lbFormulaSellErr.setOpacity(0);
		txtHedgeBenchMark.clear();
		lbHedgeBenchMarkErr.setOpacity(0);
		txtBenchMarkFormula.clear();
		lbBenchMarkFormulaErr.setOpacity(0);
		txtFormulaBuyCtd1.clear();
		lbFormulaBuyCtd1Err.setOpacity(0);
		txtFormulaBuyCtd2.clear();
		lbFormulaBuyCtd2Err.setOpacity(0);
		txtFormulaSellCtd1.clear();
		lbFormulaSellCtd1Err.setOpacity(0);
		txtFormulaSellCtd2.clear();
		lbFormulaSellCtd2Err.setOpacity(0);
	}
	/**
	 * Builds a benchmark-bond instrument from a deliverable's id, name, type and market, with the
	 * sub-type always set to "XcfeXBond".
	 */
	private Instrument deliverToBond(StdBondForwardDeliver deliver) {
		Instrument inst = new Instrument();
		inst.setSecurityId(deliver.getSecurityId());
		inst.setSymbol(deliver.getName());
		inst.setSecurityType(deliver.getType());
		inst.setSecuritySubType("XcfeXBond");
		inst.setMarket(deliver.getMarket());
		return inst;
	}
	/**
	 * From the "SBFWD" reference items, keeps only StdBondForward entries whose status equals "B";
	 * other RefItem kinds are skipped.
	 */
	private Collection<RefItem> getRefItems() {
		Collection<RefItem> items = this.ref.getItems(new String[]{"SBFWD"});
		listRef.clear();
		for (RefItem ref : items) {
			if (ref instanceof StdBondForward) {
				StdBondForward std = (StdBondForward) ref;
				if (std.getStatus().equals("B")) {
					listRef.add(ref);
				}
			}
		}
		return listRef;
	}
	/**
	 * Each registerCheck pairs an error label with a boolean condition. Inside a binding, the
	 * label text is set just before returning false, so the message names the rule that failed.
	 * mapValid is cleared first, then every check is added again.
	 */
	protected void registerCheck() {
		mapValid.clear();
		//账户信息
        registerCheck(lbAccntErr, 
        		cmbAccnt.getSelectionModel().selectedItemProperty().isNotNull());
        //基本属性
        registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
        	// The code must be non-empty and must have produced a name. An empty lbName means
        	// onSecurityChange found no contract for the text.
        	if (txtCode.getText().isEmpty()) {
    			lbCodeErr.setText("请输入代码");
    			return false;
    		} else if (lbName.getText().isEmpty()) {
    			lbCodeErr.setText("代码无效");
    			return false;
    		}
        	return true;
		}, txtCode.textProperty(), lbName.textProperty()));
        registerCheck(lbNameErr, Bindings.createBooleanBinding(() -> {
        	if (txtName.getText().isEmpty()) {
    			lbNameErr.setText("请输入策略名称");
    			return false;
    		}
        	return true;
		}, txtName.textProperty()));
      //主动基准
        registerCheck(lbBenchMarkFormulaErr, txtBenchMarkFormula.textProperty().isNotEmpty());
      //对冲基准
        registerCheck(lbHedgeBenchMarkErr, txtHedgeBenchMark.textProperty().isNotEmpty());
      //挂单设置
        registerCheck(lbFormulaBuyErr, Bindings.createBooleanBinding(() -> {
        	// A focused field counts as valid, so its error appears only after the user leaves it.
        	// Choosing sell makes the buy formula optional.
        	if(txtFormulaBuy.isFocused()) return true;
        	if (radioSell.isSelected()) {
        		return true;
        	}else if (txtFormulaBuy.getText().isEmpty()) {
        		lbFormulaBuyErr.setText("请输入买价公式");
        		return false;
        	}
        	return true;
    		}, txtFormulaBuy.focusedProperty(),txtFormulaBuy.textProperty(),radioSell.selectedProperty()));
        registerCheck(lbFormulaSellErr, Bindings.createBooleanBinding(() -> {
        	// The sell formula mirrors the buy one: optional when buying, required otherwise, and
        	// never flagged while focused.
        	if(txtFormulaSell.isFocused()) return true;
        	if (radioBuy.isSelected()) {
        		return true;
        	}else if (txtFormulaSell.getText().isEmpty()) {
        		lbFormulaSellErr.setText("请输入卖价公式");
        		return false;
        	}
        	return true;
    		}, txtFormulaSell.focusedProperty(),txtFormulaSell.textProperty(),radioBuy.selectedProperty()));
        registerCheck(lbDiffBuyErr, Bindings.createBooleanBinding(() -> {
        	// Spreads are only required for the combined "200201202" type. cmbType is a
        	// dependency of this binding, so changing the type re-evaluates it.
        	if (!cmbType.getValue().getRaw().equals("200201202")) {//策略类型
        		return true;
        	} 
        	if (radioSell.isSelected()) {
        		return true;
        	}else if (spnDiffBuy.getEditor().getText().isEmpty()) {
        		lbDiffBuyErr.setText("请输入买价点差");
        		return false;
        	}
        	// The value is scaled to thousandths, rounded half up, and must be a multiple of 5.
        	// For example, 0.015 gives 15 and passes, 0.012 gives 12 and fails, and 0.0149 rounds
        	// to 15 and passes.
        	double number = StringUtils.parseDouble(spnDiffBuy.getEditor().getText())*1000D;
            int integer = new BigDecimal(number).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            if(!(integer%5==0)) {
            	lbDiffBuyErr.setText("买价点差需为0.005的整数倍");
        		return false;
            }
        	return true;
    		}, spnDiffBuy.getEditor().textProperty(),cmbType.valueProperty(),radioSell.selectedProperty()));
        registerCheck(lbDiffSellErr, Bindings.createBooleanBinding(() -> {
        	// Same rule as the buy spread, mirrored for the sell side. Like the buy check, it is
        	// re-evaluated when the type changes.
        	if (!cmbType.getValue().getRaw().equals("200201202")) {//策略类型
        		return true;
        	} 
        	if (radioBuy.isSelected()) {
        		return true;
        	}else if (spnDiffSell.getEditor().getText().isEmpty()) {
        		lbDiffSellErr.setText("请输入卖价点差");
        		return false;
        	}
        	// Same grid rule as the buy spread: 0.020 gives 20 and passes, while 0.003 gives 3 and
        	// fails.
        	double number = StringUtils.parseDouble(spnDiffSell.getEditor().getText())*1000D;
            int integer = new BigDecimal(number).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            if(!(integer%5==0)) {
            	lbDiffSellErr.setText("卖价点差需为0.005的整数倍");
        		return false;
            }
        	return true;
    		}, spnDiffSell.getEditor().textProperty(),cmbType.valueProperty(),radioBuy.selectedProperty()));
        registerCheck(lbBidUpLimitErr, Bindings.createBooleanBinding(() -> {
        	if(txtBidUpLimit.isFocused()) return true;
        	// BID limits are required only for the combined type and only when not selling. As
        	// with the formulas, focus suppresses the error until the field is left.
        	if (cmbType.getValue().getRaw().equals("200201202")) {//策略类型
        		if (radioSell.isSelected()) {
            		return true;
            	}else if (txtBidUpLimit.getText().isEmpty()) {
            		lbBidUpLimitErr.setText("请输入BID上限");
            		return false;
            	}
        	}else {
        		return true;
        	}
        	return true;
		}, txtBidUpLimit.focusedProperty(),txtBidUpLimit.textProperty(),cmbType.valueProperty(),radioSell.selectedProperty()));
        registerCheck(lbBidFloorLimitErr, Bindings.createBooleanBinding(() -> {
        	if(txtBidFloorLimit.isFocused()) return true;
        	if (cmbType.getValue().getRaw().equals("200201202")) {
        		if (radioSell.isSelected()) {
            		return true;
            	}else if (txtBidFloorLimit.getText().isEmpty()) {
            		lbBidFloorLimitErr.setText("请输入BID下限");
            		return false;
            	}
        	}else {
        		return true;
        	}
        	return true;
		}, txtBidFloorLimit.focusedProperty(),txtBidFloorLimit.textProperty(),cmbType.valueProperty(),radioSell.selectedProperty()));
        // OFR limits mirror the BID ones: required only for the combined type and when not buying.
        registerCheck(lbOfrUpLimitErr, Bindings.createBooleanBinding(() -> {
        	if(txtOfrUpLimit.isFocused()) return true;
        	if (cmbType.getValue().getRaw().equals("200201202")) {
        		if (radioBuy.isSelected()) {
            		return true;
            	}else if (txtOfrUpLimit.getText().isEmpty()) {
            		lbOfrUpLimitErr.setText("请输入OFR上限");
            		return false;
            	}
        	}else {
        		return true;
        	}
        	return true;
		}, txtOfrUpLimit.focusedProperty(),txtOfrUpLimit.textProperty(),cmbType.valueProperty(),radioBuy.selectedProperty()));
        registerCheck(lbOfrFloorLimitErr, Bindings.createBooleanBinding(() -> {
        	if(txtOfrFloorLimit.isFocused()) return true;
        	if (cmbType.getValue().getRaw().equals("200201202")) {
        		if (radioBuy.isSelected()) {
            		return true;
            	}else if (txtOfrFloorLimit.getText().isEmpty()) {
            		lbOfrFloorLimitErr.setText("请输入OFR下限");
            		return false;
            	}
        	}else {
        		return true;
        	}
        	return true;
		}, txtOfrFloorLimit.focusedProperty(),txtOfrFloorLimit.textProperty(),cmbType.valueProperty(),radioBuy.selectedProperty()));
        // Fails on empty text, then on zero, then on values off the 0.005 grid, in that order. For
        // example, 0.010 gives 10 and passes, while 0.007 gives 7 and fails.
        registerCheck(lbMinShiftErr, Bindings.createBooleanBinding(() -> {
        	if (spnMinShift.getEditor().getText().isEmpty()) {
        		lbMinShiftErr.setText("请输入最小移动");
        		return false;
        	}
        	if ( getDouble(spnMinShift.getEditor()) == 0.0) {
        		lbMinShiftErr.setText("最小移动应大于0");
        		return false;
        	}
        	double number = StringUtils.parseDouble(spnMinShift.getEditor().getText())*1000D;
            int integer = new BigDecimal(number).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            if(!(integer%5==0)) {
            	lbMinShiftErr.setText("最小移动需为0.005的整数倍");
        		return false;
            }
        	return true;
    		}, spnMinShift.getEditor().textProperty()));
        // The maximum deal must be above 0 and at most 100, so 100 passes and 100.5 fails. Unlike
        // the spreads, no grid is enforced.
        registerCheck(lbMaxDealErr, Bindings.createBooleanBinding(() -> {
        	if (spnMaxDeal.getEditor().getText().isEmpty()) {
        		lbMaxDealErr.setText("请输入最大成交");
        		return false;
        	}
        	if (getDouble(spnMaxDeal.getEditor()) == 0.0) {
        		lbMaxDealErr.setText("最大成交应大于0");
        		return false;
        	}
        	if (getDouble(spnMaxDeal.getEditor()) > 100.0) {
        		lbMaxDealErr.setText("最大成交上限为100");
        		return false;
        	}
        	return true;
    		}, spnMaxDeal.getEditor().textProperty()));
        // The buy quantity is skipped when selling. Otherwise it must be non-empty, above 0 and at
        // most 100. The sell quantity below mirrors this and is skipped when buying.
        registerCheck(lbQtyBuyErr, Bindings.createBooleanBinding(() -> {
        	if (radioSell.isSelected()) {//sell的时候 spnQtyBuy不可用
        		return true;
        	}
        	if (spnQtyBuy.getEditor().getText().isEmpty()) {
        		lbQtyBuyErr.setText("请输入买入数量");
        		return false;
        	}
        	
        	if (getDouble(spnQtyBuy.getEditor()) == 0.0) {
        		lbQtyBuyErr.setText("买入数量应大于0");
        		return false;
        	}
        	
        	if (getDouble(spnQtyBuy.getEditor()) > 100.0) {
        		lbQtyBuyErr.setText("买入数量上限为100");
        		return false;
        	}
        	return true;
    		}, spnQtyBuy.getEditor().textProperty(),radioSell.selectedProperty()));
        
        registerCheck(lbQtySellErr, Bindings.createBooleanBinding(() -> {
        	if (radioBuy.isSelected()) {//buy的时候 spnQtySell不可用
        		return true;
        	}
        	if (spnQtySell.getEditor().getText().isEmpty()) {
        		lbQtySellErr.setText("请输入卖出数量");
        		return false;
        	}
        	
        	if (getDouble(spnQtySell.getEditor()) == 0.0) {
        		lbQtySellErr.setText("卖出数量应大于0");
        		return false;
        	}
        	
        	if (getDouble(spnQtySell.getEditor()) > 100.0) {
        		lbQtySellErr.setText("卖出数量上限为100");
        		return false;
        	}
        	return true;
    		}, spnQtySell.getEditor().textProperty(),radioBuy.selectedProperty()));
        
        // The hedge formulas take the opposite side from the quote fields. Buy-side hedge formulas
        // are skipped when buying and required otherwise; sell-side ones are skipped when selling.
        // Focused fields are never flagged.
        registerCheck(lbFormulaBuyCtd1Err, Bindings.createBooleanBinding(() -> {
        	if(txtFormulaBuyCtd1.isFocused()) return true;
        	if (radioBuy.isSelected()) {
        		return true;
        	} else if (txtFormulaBuyCtd1.getText().isEmpty()) {
        		lbFormulaBuyCtd1Err.setText("请输入买价公式");
        		return false;
        	} 
        	return true;
    		}, txtFormulaBuyCtd1.focusedProperty(),txtFormulaBuyCtd1.textProperty(),radioBuy.selectedProperty()));
        registerCheck(lbFormulaSellCtd1Err, Bindings.createBooleanBinding(() -> {
        	if(txtFormulaSellCtd1.isFocused()) return true;
        	if (radioSell.isSelected()) {
        		return true;
        	} else if (txtFormulaSellCtd1.getText().isEmpty()) {
        		lbFormulaSellCtd1Err.setText("请输入卖价公式");
        		return false;
        	} 
        	return true;
    		}, txtFormulaSellCtd1.focusedProperty(),txtFormulaSellCtd1.textProperty(),radioSell.selectedProperty()));
        registerCheck(lbFormulaBuyCtd2Err, Bindings.createBooleanBinding(() -> {
        	if(txtFormulaBuyCtd2.isFocused()) return true;
        	if (radioBuy.isSelected()) {
        		return true;
        	} else 	if (txtFormulaBuyCtd2.getText().isEmpty()) {
        		lbFormulaBuyCtd2Err.setText("请输入买价公式");
        		return false;
        	} 
        	return true;
    		}, txtFormulaBuyCtd2.focusedProperty(),txtFormulaBuyCtd2.textProperty(),radioBuy.selectedProperty()));
        registerCheck(lbFormulaSellCtd2Err, Bindings.createBooleanBinding(() -> {
        	if(txtFormulaSellCtd2.isFocused()) return true;
        	if (radioSell.isSelected()) {
        		return true;
        	} else 	if (txtFormulaSellCtd2.getText().isEmpty()) {
        		lbFormulaSellCtd2Err.setText("请输入卖价公式");
        		return false;
        	} 
        	return true;
    		}, txtFormulaSellCtd2.focusedProperty(),txtFormulaSellCtd2.textProperty(),radioSell.selectedProperty()));
	}
	/**
	 * Opens the active-benchmark sub-dialog after checking that a contract is chosen and has
	 * deliverable bonds. Only an OK result rewrites the benchmark formula text.
	 */
	@FXML
	protected void benchMarkFormulaSet() {
		//控件初始化InitiativeBenchmarkDialog
		if (!alert.check(refItem != null, Alert.AlertType.WARNING, "请先输入合约代码!")) {
			return;
		}
		// The flag is true when onSecurityChange set at least one of the two benchmark bonds.
		boolean isNull = activeBenchmark.getBond1()!= null || activeBenchmark.getBond2() != null;//为null说明对应的可交割券不存在
		if (!alert.check(isNull, Alert.AlertType.WARNING, "该合约对应的可交割券不存在！")) {
			return;
		}
		// After OK, the formula is rebuilt from activeBenchmark, the same object handed to the
		// sub-dialog here.
		InitiativeBenchmarkDialog obj = of.create(InitiativeBenchmarkDialog.class);
		obj.setRefItem(refItem,activeBenchmark);
		//调出InitiativeBenchmarkDialog
		MxDialog dialog = df.create(obj, "设置主动基准");
		//控件刷新
		if (dialog.launch() == ButtonType.OK) {
			refreshBenchMarkFormula();
		}
	}
	private void refreshBenchMarkFormula() {
		// Produces text such as "Cal_Bas_P(f1, f2, c)" from the two YTM formulas and the capital
		// cost. A null part is printed as "null" by String.format.
		String format = "Cal_Bas_P(%s, %s, %s)";
		String formula1 = activeBenchmark.getBond1YtmFormula();
		String formula2 = activeBenchmark.getBond2YtmFormula();
		String benchMarkFormula = String.format(format, formula1,formula2,activeBenchmark.getCapitalCost());
		txtBenchMarkFormula.setText(benchMarkFormula);
	}
	/**
	 * Same flow as benchMarkFormulaSet, but for the hedge benchmark and its sub-dialog.
	 */
	@FXML
	protected void hedgeBenchMarkSet() {
		//控件初始化HedgeBenchmarkDialog
		if (!alert.check(refItem != null, Alert.AlertType.WARNING, "请先输入合约代码!")) {
			return;
		}
		boolean isNull = hedgeBenchmark.getBond1()!= null || hedgeBenchmark.getBond2() != null;//为null说明对应的可交割券不存在
		if (!alert.check(isNull, Alert.AlertType.WARNING, "该合约对应的可交割券不存在！")) {
			return;
		}
		HedgeBenchmarkDialog obj = of.create(HedgeBenchmarkDialog.class);
		obj.setRefItem(refItem,hedgeBenchmark);
		//调出HedgeBenchmarkDialog
		MxDialog dialog = df.create(obj, "设置对冲基准");
		//控件刷新
		if (dialog.launch() == ButtonType.OK) {
			refreshHedgeBenchmark();
		}
	}
	private void refreshHedgeBenchmark() {
		String format = "Cal_Hedge_P(%s, %s, %s)";
		String formula = hedgeBenchmark.getFormula();
		// A missing spread is written as "0". For example, formula f, no spread and cost c give
		// "Cal_Hedge_P(f, 0, c)".
		Object spread = hedgeBenchmark.getSpread() == null ? "0" : hedgeBenchmark.getSpread();
		String benchMarkFormula = String.format(format, formula, spread ,hedgeBenchmark.getCapitalCost());
		txtHedgeBenchMark.setText(benchMarkFormula);
	}
	/**
	 * Builds a new strategy from the controls. It needs a selected account and a non-null refItem,
	 * which the account and code checks guard. When editing, the context id and template flag are
	 * carried over from stg.
	 */
	protected XSwapStrategy getStrategy() throws Exception, MException{
		XSwapStrategy strategy = new XSwapStrategy();
    	if (stg != null) {
    		strategy.setContextId(stg.getContextId());
    		strategy.setTemplate(stg.isTemplate());
    	}
      	CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
      	String extFundAccntId = account.getNewCashAccntId();
      	String parentExtAccntId = account.getParentId();
      	String extSecAccntId = null;
      	// An MException from the lookup is swallowed and leaves the securities account null.
      	// Otherwise, the first securities account mapped to this fund account is used.
      	try {
	    	Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
	    	List<SecAccount> list = mapAccount.get(account);
	        if (list != null && list.size() > 0) {
	        	extSecAccntId = list.get(0).getExtSecAccntId();
	        }
	    } catch (MException e ) {
	    	
	    }
        strategy.setParentExtAccntId(parentExtAccntId);//父级账户
        strategy.setExtFundAccntId(extFundAccntId);//现金账户
        strategy.setExtSecAccntId(extSecAccntId);//证券账户
        
    	strategy.setMarket(refItem.getMarket());
		strategy.setSecurityType(refItem.getType());
        strategy.setSecurityId(txtCode.getText());
        strategy.setSecurityName(refItem.getName());//名称
        MxNode type = cmbType.getSelectionModel().getSelectedItem();//策略类型
        strategy.setType(type);
        strategy.setName(txtName.getText());
        // Direction codes are "200" for buy and "201" for sell. "202" is kept when market or no
        // direction is selected.
        String customBs = "202";
        if (radioBuy.isSelected()) {
        	customBs = "200";
        } else if (radioSell.isSelected()) {
        	customBs = "201";
        }
        strategy.setCancelType(cmbCancelType.getValue());
        strategy.setCustomBs(customBs);
        strategy.setPositionEffect(cmbOcFlag.getValue());
        strategy.setAttackBuy(rdoAttackBuy.isSelected());
        strategy.setAttackSell(rdoAttackSell.isSelected());
        
 
        strategy.setBidRefPriceFormula(txtFormulaBuy.getText());//买入定价公式
        strategy.setOfferRefPriceFormula(txtFormulaSell.getText());	//卖出定价公式
        // Spinner values are set only when their text is non-empty, so fields cleared by the
        // direction listener leave those properties unset. Text fields are always copied, even
        // when empty.
        if (!spnDiffBuy.getEditor().getText().isEmpty()) strategy.setBidSpread(getDouble(spnDiffBuy.getEditor()));
        if (!spnDiffSell.getEditor().getText().isEmpty()) strategy.setAskSpread(getDouble(spnDiffSell.getEditor()));
        if (!spnQtyBuy.getEditor().getText().isEmpty()) strategy.setBidQty(getDouble(spnQtyBuy.getEditor()));
        if (!spnQtySell.getEditor().getText().isEmpty()) strategy.setOfferQty(getDouble(spnQtySell.getEditor()));
        
        if (!spnMinShift.getEditor().getText().isEmpty()) strategy.setBidPriceSlip(getDouble(spnMinShift.getEditor()));
        if (!spnMaxDeal.getEditor().getText().isEmpty()) strategy.setMaxDeal(getDouble(spnMaxDeal.getEditor()));
        strategy.setBidUpLimit(txtBidUpLimit.getText());//BID上限
        strategy.setBidFloorLimit(txtBidFloorLimit.getText());//BID下限
        strategy.setOfferUpLimit(txtOfrUpLimit.getText());//OFR上限
        strategy.setOfferFloorLimit(txtOfrFloorLimit.getText());//OFR下限
        
        
        strategy.setBid1HedgePriceFormula(txtFormulaBuyCtd1.getText());
        strategy.setBid2HedgePriceFormula(txtFormulaBuyCtd2.getText());
        strategy.setOffer1HedgePriceFormula(txtFormulaSellCtd1.getText());
        strategy.setOffer2HedgePriceFormula(txtFormulaSellCtd2.getText());
        
        strategy.setActiveBenchmark(activeBenchmark);
        strategy.setHedgeBenchmark(hedgeBenchmark);
    	return strategy;
    } 
	/**
	 * Parses the field's text with StringUtils.parseDouble. Callers check for empty text first
	 * where the value is optional.
	 */
	private double getDouble(TextField txt) {
    	return StringUtils.parseDouble(txt.getText());
    }
	/**
	 * Requires stg. Copies a saved strategy into the form, matching the account by its cash
	 * account id and then locking the account combo.
	 */
	public void fillDialog() {
		//账户初始化选择账号后不能更改
		for (CfetsFundAccount account: accntMng.getCfetsAccountMap().values()) {
  			//对应CfetsFundAccount中的 newCashAccntId
  			if(stg.getExtFundAccntId().equals(account.getNewCashAccntId())){
  				cmbAccnt.getSelectionModel().select(account);
  			}
  		}
		cmbAccnt.setDisable(true);
		//填充合约代码
		txtCode.setText(stg.getSecurityId());
		//自动填充合约代码
	  	RefItem refItem = (StdBondForward) refMng.getItem("SBFWD", stg.getMarket(), stg.getSecurityId());
	  	txtCode.setUserData(refItem);
	  	if(refItem != null) {
    		lbName.setText(refItem.getName());
    		onSecurityChange(txtCode, "");
    	}else {
    		lbName.setText("");
    	} 
	  	txtName.setText(stg.getName());
	  	// The direction radio is chosen from the strategy type's raw value. Any other value
	  	// returns here and leaves the remaining fields at their defaults. Selecting the toggle
	  	// runs the direction listener before the fields below are filled, so its clearing does not
	  	// erase them.
	  	switch (stg.getType().getRaw()) {
		case "200":
			groupBs.selectToggle(radioBuy);
			//买入基准
			break;
		case "201":
			groupBs.selectToggle(radioSell);
			//卖出基准
			break;
		case "202":
			groupBs.selectToggle(radioMkt);
			break;
		default:
			// 其他策略类型不再回填后续字段
			return;
		}
	  	
	  	cmbCancelType.setValue(stg.getCancelType());
		cmbOcFlag.setValue(stg.getPositionEffect());
		
		// The stored benchmarks replace those that onSecurityChange just built, and each formula
		// text is regenerated from them.
		activeBenchmark = stg.getActiveBenchmark();
		refreshBenchMarkFormula();
		
		groupInvadeBuy.selectToggle(stg.isAttackBuy() ? rdoAttackBuy : rdoDefendBuy); 
		groupInvadeSell.selectToggle(stg.isAttackSell() ? rdoAttackSell : rdoDefendSell); 
		txtFormulaBuy.setText(stg.getBidRefPriceFormula());
		txtFormulaSell.setText(stg.getOfferRefPriceFormula());
		
		// Spreads and the minimum shift are formatted with 3 decimals and the maximum deal with 1.
		// Quantities use String.valueOf instead.
		spnDiffBuy.getEditor().setText(StringUtils.toThousands(stg.getBidSpread(), 3));
		spnDiffSell.getEditor().setText(StringUtils.toThousands(stg.getAskSpread(), 3));
		
		txtBidUpLimit.setText(stg.getBidUpLimit());
		txtBidFloorLimit.setText(stg.getBidFloorLimit());
		txtOfrUpLimit.setText(stg.getOfferUpLimit());
		txtOfrFloorLimit.setText(stg.getOfferFloorLimit());
		
		spnMinShift.getEditor().setText(StringUtils.toThousands(stg.getBidPriceSlip(), 3));
		spnMaxDeal.getEditor().setText(StringUtils.toThousands(stg.getMaxDeal(), 1));
		spnQtyBuy.getEditor().setText(String.valueOf(stg.getBidQty()));
		spnQtySell.getEditor().setText(String.valueOf(stg.getOfferQty()));
		
		hedgeBenchmark = stg.getHedgeBenchmark();
		refreshHedgeBenchmark();
		
		txtFormulaBuyCtd1.setText(stg.getBid1HedgePriceFormula());
		txtFormulaBuyCtd2.setText(stg.getBid2HedgePriceFormula());
		txtFormulaSellCtd1.setText(stg.getOffer1HedgePriceFormula());
		txtFormulaSellCtd2.setText(stg.getOffer2HedgePriceFormula());
		

	}
    
}
