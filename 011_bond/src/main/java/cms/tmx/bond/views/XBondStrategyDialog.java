/*
 * Builds the JavaFX form for creating or editing a bond trading strategy, checks its inputs and
 * turns it into an XBondStrategy. initialize loads the accounts, price bases and strategy types,
 * calls initControls to set up formatters, autocompletion and toggle listeners, and then registers
 * the validation bindings. Choosing a type in cmbType runs typeChanged, which rebuilds the checks,
 * shows the fields for that type and swaps vboxParam between the standard pane and the pane for
 * the merged custom type "161718". fillDialog copies the strategy in stg into the controls, and
 * getStrategy reads them back through customParam or xbondParam. initControls adds a listener on
 * refMng that onFinished removes, and setDialog lets the window resize when the type moves into or
 * out of the custom pane.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.FormulaModel;
import cms.tmx.bond.models.XBondStrategyModel;
import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.LocalFilter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.MatchConverter;
import cms.tmx.control.search.Search;
import cms.tmx.control.search.localSuggest;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.XBond;
import cms.tmx.entity.trade.XBondStrategy;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("restriction")
public class XBondStrategyDialog extends DialogObj
{
	protected Logger logger = LogManager.getLogger(XBondStrategyDialog.class);
	protected static final String INVALID_CODE = "无效代码";
	
	//////////////////////////////////////////////////////////////////
	@FXML protected VBox vboxAll;
	/**
	 * Holds exactly one child at a time: initialize and typeChanged replace its children with
	 * either vboxParamOld or vboxParamCustom.
	 */
	@FXML
	protected VBox vboxParam;
	@FXML protected VBox vboxParamOld;
	@FXML protected VBox vboxParamCustom;
	@FXML
	protected GridPane gridPrice;
	/**
	 * Visible only for type "12"; typeChanged hides it for "11" and "13".
	 */
	@FXML
	protected GridPane gridHedgeUp;
	/**
	 * Visible for types "11" and "13"; typeChanged hides it for "12".
	 */
	@FXML
	protected GridPane gridHedgeDown;
	/**
	 * radioBuy and radioSell share group and matter for type "13" only; selecting one enables that
	 * side's first-level quantity spinner and disables and clears the other one.
	 */
	@FXML private RadioButton radioBuy;
	@FXML private RadioButton radioSell;
	@FXML private ComboBox<CfetsFundAccount> cmbAccnt;
	@FXML protected TextField txtCode;
	@FXML protected Label lbName;
	@FXML private Label lbTermToMaturity;
	@FXML private Label lbNetVal;
	@FXML private Label lbIssrRat;
	/**
	 * Its items are strategy-type nodes whose raw values "11", "12", "13" and the merged "161718"
	 * decide which fields are shown, which checks run and which parameter builder getStrategy
	 * calls.
	 */
	@FXML protected ComboBox<MxNode> cmbType;
	@FXML
	protected TextField txtName;
	/**
	 * The two ask-minus-bid spinners are hidden for type "13", and their checks pass automatically
	 * for that type.
	 */
	@FXML
	private Spinner<Double> spnAsk1MinusBid1;
	@FXML
	private Spinner<Double> spnAsk2MinusBid2;
	@FXML
	private Spinner<Integer> spnQtyAsk1;
	@FXML
	private Spinner<Integer> spnQtyBid1;
	/**
	 * Needed for type "12" only; its editor text is also shown in spnBid1PlusBid2 through a
	 * one-way binding.
	 */
	@FXML
	private Spinner<Integer> spnAsk1PlusAsk2;
	/**
	 * Display only: initControls binds its editor text to spnAsk1PlusAsk2's editor, so it cannot
	 * be edited on its own.
	 */
	@FXML
	private Spinner<Integer> spnBid1PlusBid2;
	@FXML
	protected Spinner<Double> spnSpread;
	@FXML
	private Spinner<Integer> spnQty;
	@FXML
	private Spinner<Integer> spnDealLimit;
	@FXML
	protected Spinner<Double> spnHedgeSpread;
	/**
	 * Both price combos get the "xbond_price" child nodes sorted by raw value; typeChanged resets
	 * their selection for each standard type.
	 */
	@FXML protected ComboBox<MxNode> cmbPriceBase;
	@FXML protected ComboBox<MxNode> cmbHedgePrice;
	
	/**
	 * Each error label below is paired with a boolean binding through registerCheck, and the
	 * bindings write the message text into the label just before they return false.
	 */
	@FXML private Label lbAccntErr;
	@FXML private Label lbCodeErr;
	@FXML private Label lbNameErr;
	@FXML private Label lbAsk1MinusBid1Err;
	@FXML private Label lbAsk2MinusBid2Err;
	@FXML private Label lbQtyBid1Err;
	@FXML private Label lbQtyAsk1Err;
	@FXML private Label lbAsk1PlusAsk2Err;
	@FXML private Label lbSpreadErr;
	@FXML private Label lbQtyErr;
	@FXML private Label lbDealLimitErr;
	@FXML private Label lbHedgeSpreadErr;
	
	/**
	 * lbHedgePrice and cmbHedgePrice are hidden for type "13", where xbondParam takes the hedge
	 * price base from cmbPriceBase.
	 */
	@FXML private Label lbHedgePrice;
	@FXML private Label lbAsk1MinusBid1;
	@FXML private Label lbAsk2MinusBid2;
	/**
	 * The two brackets and lbOr are visible only for type "11".
	 */
	@FXML private Label lbBracketLeft;
	@FXML private Label lbBracketRight;
	@FXML private Label lbOr;
	
	//////////////////////////////////////////////////////////////////
	@FXML private RadioButton radioB;
	/**
	 * radioB, radioS and radioMkt share groupCst; customParam maps them to custom subtypes "16",
	 * "17" and "18", and fillDialog maps back the other way.
	 */
	@FXML private RadioButton radioS;
	@FXML private RadioButton radioMkt;
	/**
	 * Filled in initControls from the "strategy_cancel_type" nodes, and copied unchanged into the
	 * strategy by customParam.
	 */
	@FXML protected ComboBox<MxNode> cmbCancelType;
	
	/**
	 * Each side has an attack/defend pair in its own toggle group; customParam stores only whether
	 * the attack button of each side is selected.
	 */
	@FXML private RadioButton rdoAttackBuy;
	@FXML private RadioButton rdoDefendBuy;
	@FXML private RadioButton rdoAttackSell;
	@FXML private RadioButton rdoDefendSell;
	/**
	 * Reference-price formula for the buy side; its characters and a length of 300 are limited by
	 * a LocalFilter, and it autocompletes from spFormula.
	 */
	@FXML private TextField txtPriceCustomBuy;
	@FXML private Label lbPriceCustomBuyErr;
	@FXML private TextField txtPriceCustomSell;
	@FXML private Label lbPriceCustomSellErr;
	
	@FXML private Spinner<Double> spnDiffBuy;
	@FXML private Label lbDiffBuyErr;
	@FXML private Spinner<Double> spnDiffSell;
	@FXML private Label lbDiffSellErr;
	@FXML private Spinner<Double> spnMinShift;
	@FXML private Label lbMinShiftErr;
	@FXML private Spinner<Double> spnMaxDeal;
	@FXML private Label lbMaxDealErr;
	@FXML private Spinner<Double> spnQtyBuy;
	@FXML private Label lbQtyBuyErr;
	@FXML private Spinner<Double> spnQtySell;
	@FXML private Label lbQtySellErr;
	/**
	 * The four BID/OFR limit fields take formula text and are stored as strings, not parsed as
	 * numbers.
	 */
	@FXML private TextField txtBidUpLimit;
	@FXML private Label lbBidUpLimitErr;
	@FXML private TextField txtBidFloorLimit;
	@FXML private Label lbBidFloorLimitErr;
	@FXML private TextField txtOfrUpLimit;
	@FXML private Label lbOfrUpLimitErr;
	@FXML private TextField txtOfrFloorLimit;
	@FXML private Label lbOfrFloorLimitErr;
	
	/**
	 * Its text is the bond code and its userData is the XBond object; customParam reads the hedge
	 * contract from the userData, not from the text.
	 */
	@FXML protected TextField txtHedgeContract;
	@FXML private Label lbHedgeContract;
	@FXML private Label lbHedgeContractErr;
	
	/**
	 * radioHedge selects default hedging, which disables gridCustomHedge and clears its fields;
	 * radioAutoHedge enables the custom hedge grid.
	 */
	@FXML private RadioButton radioHedge;
	@FXML private RadioButton radioAutoHedge;
	@FXML protected GridPane gridCustomHedge;
	@FXML protected TextField txtHedgePriceCustomBuy;
	@FXML private Label lbHedgePriceCustomBuyErr;
	@FXML protected TextField txtHedgePriceCustomSell;
	@FXML private Label lbHedgePriceCustomSellErr;
	/**
	 * Market-making and hedge counts accept "0" or a positive integer without a leading zero, at
	 * most 6 characters; the checks require a value above 0 only when custom hedging is chosen.
	 */
	@FXML protected TextField txtMarketMaking;
	@FXML private Label lbMarketMakingErr;
	@FXML protected TextField txtHedge;
	@FXML private Label lbHedgeErr;
	/**
	 * Accepts only a positive integer without a leading zero, at most 9 characters, and is cleared
	 * when default hedging is chosen.
	 */
	@FXML protected TextField txtTimeoutFill;
	@FXML protected Spinner<Double> spnStoplossFill;

	//////////////////////////////////////////////////////////////////
	@Inject protected IRefDataMng refMng;
	@Inject private MObjFactory of;
	@Inject protected XBondStrategyModel model;
	/**
	 * Supplies the CFETS fund accounts that initialize lists and fillDialog matches against.
	 */
	@Inject private CcsAccountMap accntMng;
	@Inject protected MxAlert alert;

	/**
	 * Each controller is attached to the spinner of the same name by ctrl in initControls; the
	 * constructor arguments are passed to the controller as they are.
	 */
	private DoubleSpinnerCtrl ctrlAsk1MinusBid1 = new DoubleSpinnerCtrl(true, 6, 4);
	private DoubleSpinnerCtrl ctrlAsk2MinusBid2 = new DoubleSpinnerCtrl(true, 6, 4);
	private IntSpinnerCtrl ctrlQtyAsk1 = new IntSpinnerCtrl(true, 5, 1);
	private IntSpinnerCtrl ctrlQtyBid1 = new IntSpinnerCtrl(true, 5, 1);
	private IntSpinnerCtrl ctrlAsk1PlusAsk2 = new IntSpinnerCtrl(true, 5, 1);
	private DoubleSpinnerCtrl ctrlSpread = new DoubleSpinnerCtrl(true, 6, 4);
	private DoubleSpinnerCtrl ctrlHedgeSpread = new DoubleSpinnerCtrl(true, 6, 4);
	private IntSpinnerCtrl ctrlDealLimit = new IntSpinnerCtrl(true, 9, 1);
	private IntSpinnerCtrl ctrlQty = new IntSpinnerCtrl(true, 9, 1);
	
	/**
	 * Toggle group for radioBuy and radioSell; its listener in initControls turns the first-level
	 * quantity spinners on and off.
	 */
	private ToggleGroup group = new ToggleGroup();
	
	/**
	 * groupCst holds the custom buy/sell/market choice, and groupHedge the default versus custom
	 * hedge choice.
	 */
	private ToggleGroup groupCst = new ToggleGroup();
	private ToggleGroup groupHedge = new ToggleGroup();
	/**
	 * The attack/defend pair of each side is kept in its own group, so each side has its own
	 * independent choice.
	 */
	private ToggleGroup groupInvadeBuy = new ToggleGroup();
	private ToggleGroup groupInvadeSell = new ToggleGroup();

	private DoubleSpinnerCtrl ctrlDiffBuy = new DoubleSpinnerCtrl(true, 6, 2);
	private DoubleSpinnerCtrl ctrlDiffSell = new DoubleSpinnerCtrl(true, 6, 2);
	private DoubleSpinnerCtrl ctrlMinShift = new DoubleSpinnerCtrl(true, 6, 2);
	private DoubleSpinnerCtrl ctrlMaxDeal = new DoubleSpinnerCtrl(true, 8, 1);
	private DoubleSpinnerCtrl ctrlCountBuy = new DoubleSpinnerCtrl(true, 3, 1);
	private DoubleSpinnerCtrl ctrlCountSell = new DoubleSpinnerCtrl(true, 3, 1);
	private DoubleSpinnerCtrl ctrlStoploss = new DoubleSpinnerCtrl(true, 6, 2);

	//////////////////////////////////////////////////////////////////
	protected XBond refItem;
	public double maxDiff = Double.MAX_VALUE;
	/**
	 * Suggestion source for both the bond code and the hedge contract fields, filled from the
	 * "BONDXcfeXBond" items and reloaded whenever refListener fires.
	 */
	private SecSuggest spCode = new SecSuggest();
	/**
	 * Converter shared by every formula field's autocompletion.
	 */
	private MatchConverter matchCt = new MatchConverter();
	/**
	 * Formula suggestion source; its local symbol is passed to each formula field's
	 * bindAutoCompletion call.
	 */
	private localSuggest spFormula = new localSuggest("].");
	/**
	 * Names already in use: the name check fails when txtName equals any of them, and this class
	 * only reads the list.
	 */
	public List<String> nameList = new ArrayList<>();
	/** 操作对象，不是参数对象 */
	protected XBondStrategy stg;
	
	@Inject protected IRefDataMng ref;
	/**
	 * Latest item list from ref; refListener refreshes it and hands it to spCode.
	 */
	private Collection<RefItem> refs = null;
	/**
	 * Runs when refMng reports a change: it reloads the bond items from ref and replaces every
	 * code suggestion with them. initControls registers it and onFinished removes it.
	 */
	private ChangeListener<? super Boolean> refListener = (ob, old, now) -> {
		refs = ref.getItems(new String[] { "BONDXcfeXBond" });
		spCode.setAllSuggestions(refs);
	};
	/**
	 * Backing list for cmbAccnt; when it starts empty, a listener on accntMng refills it once
	 * accounts arrive.
	 */
	private ObservableList<CfetsFundAccount> obList = FxUtils.newList();
	/**
	 * Used only by getStrategy, to find the first securities account under the chosen fund
	 * account.
	 */
	@Inject private ISecAccountService secAccService;

	//////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////

	public XBondStrategyDialog()
	{
		super("XBondStrategyDialog.fxml");
	}

	/**
	 * Copies stg into the controls for editing, so stg must be set first; cmbType must already
	 * hold the strategy's type, because the branches below read cmbType.getValue(). The account
	 * combo is matched by cash account id and then disabled, so an edited strategy keeps its
	 * account.
	 */
	public void fillDialog()
	{
		Iterator<CfetsFundAccount> itr = accntMng.getCfetsAccountMap().values().iterator();
		while(itr.hasNext())
		{
			CfetsFundAccount accnt = itr.next();
			// Each account whose cash id matches is selected in turn, so when several match the
			// last one in the iteration stays selected.
			if (stg.getExtFundAccntId().equals(accnt.getNewCashAccntId()))
			{
				cmbAccnt.getSelectionModel().select(accnt);
			}
		}
		cmbAccnt.setDisable(true);
		txtCode.setText(stg.getSecurityId());
		// A null lookup leaves lbName empty, which makes the code check fail with the invalid-code
		// message until the user picks a bond.
		refItem = (XBond) refMng.getItem(stg.getMarket(), stg.getSecurityId());
		if (refItem != null)
		{
			lbName.setText(refItem.getName());
			lbTermToMaturity.setText(refItem.getTermToMaturityString());
			String netVal = String.format("%.4f", refItem.getNetVal());
			String yldRat = String.format("%.4f", refItem.getYldRat());
			lbNetVal.setText(netVal + " / " + yldRat);
			lbIssrRat.setText(refItem.getIssrRat() + " / " + refItem.getRatLvl());
		}
		else
		{
			lbName.setText("");
			lbTermToMaturity.setText("-");
			lbNetVal.setText("-");
			lbIssrRat.setText("-");
		}

		txtName.setText(stg.getName());
		cmbPriceBase.getSelectionModel().select(stg.getBasePrice());
		// Rounds to four places before formatting: 0.012349 times 10000 is 123.49, which rounds to
		// 123 and is shown as "0.0123".
		spnAsk1MinusBid1.getEditor().setText(String.format("%.4f", Math.round(stg.getAsk1MinusBid1() * 10000) / 10000.0));
		spnAsk2MinusBid2.getEditor().setText(String.format("%.4f", Math.round(stg.getAsk2MinusBid2() * 10000) / 10000.0));
		// Casting to int drops the fraction, so a stored 2.9 is shown as "2".
		spnQtyAsk1.getEditor().setText(String.valueOf((int)stg.getAskQty1()));
		spnQtyBid1.getEditor().setText(String.valueOf((int)stg.getBidQty1()));
		spnQty.getEditor().setText(String.valueOf(stg.getQty()));
		spnSpread.getEditor().setText(String.format("%.4f", Math.round(stg.getSpread() * 10000) / 10000.0));
		spnDealLimit.getEditor().setText(String.valueOf((int)stg.getDealLimit()));

		// Type "12" keeps the Ask1+Ask2 quantity; every other type reloads the hedge price base
		// and hedge spread instead.
		if(cmbType.getValue().getRaw().equals("12"))
		{  
			spnAsk1PlusAsk2.getEditor().setText(String.valueOf((int)stg.getAskQty1PlusAskQty2()));
		}
		else
		{
			cmbHedgePrice.getSelectionModel().select(stg.getBasePriceHedge());
			spnHedgeSpread.getEditor().setText(String.format("%.4f", Math.round(stg.getSpreadHedge() * 10000) / 10000.0));
		}
		// Type "13" has a single side, worked out from the sign of the bid quantity: above 0
		// selects buy, and 0 or below selects sell.
		if(cmbType.getValue().getRaw().equals("13"))
		{
			if(stg.getBidQty1() > 0)
				radioBuy.setSelected(true);
			else
				radioSell.setSelected(true);
		}
		
		// 只有自定义策略（16、17、18）继续填充以下参数
		switch (stg.getType().getRaw())
		{
		// Selecting the toggle fires the groupCst listener, which disables and clears the side
		// that is not chosen; the values for the chosen side are written below, after that
		// clearing.
		case "16":
			groupCst.selectToggle(radioB);
			break;
		case "17":
			groupCst.selectToggle(radioS);
			break;
		case "18":
			groupCst.selectToggle(radioMkt);
			break;

		// Types other than 16, 17 and 18 end here, so the custom controls keep their initControls
		// defaults.
		default:
			return;
		}
		cmbCancelType.setValue(stg.getCancelType());
		groupInvadeBuy.selectToggle(stg.isAttackBuy() ? rdoAttackBuy : rdoDefendBuy);
		txtPriceCustomBuy.setText(stg.getBidRefPriceFormula());
		groupInvadeSell.selectToggle(stg.isAttackSell() ? rdoAttackSell : rdoDefendSell);
		txtPriceCustomSell.setText(stg.getOfferRefPriceFormula());
		
		// The spread and limit values are written with thousands separators and two decimals, or
		// one decimal for the max deal.
		spnDiffBuy.getEditor().setText(StringUtils.toThousands(stg.getBidSpread(), 2));
		spnDiffSell.getEditor().setText(StringUtils.toThousands(stg.getAskSpread(), 2));
		spnMinShift.getEditor().setText(StringUtils.toThousands(stg.getBidPriceSlip(), 2));
		spnMaxDeal.getEditor().setText(StringUtils.toThousands(stg.getMaxDeal(), 1));
		spnQtyBuy.getEditor().setText(String.valueOf(stg.getBidQty()));
		spnQtySell.getEditor().setText(String.valueOf(stg.getAskQty()));
		txtBidUpLimit.setText(stg.getBidUpLimit());
		txtBidFloorLimit.setText(stg.getBidFloorLimit());
		txtOfrUpLimit.setText(stg.getOfferUpLimit());
		txtOfrFloorLimit.setText(stg.getOfferFloorLimit());
//		私人定制对冲部分方案
		if (stg.getBidHedgePriceFormula().isEmpty()
				&& stg.getOfferHedgePriceFormula().isEmpty())
			groupHedge.selectToggle(radioHedge);
		else
			groupHedge.selectToggle(radioAutoHedge);
		// Written after the hedge toggle is selected, because selecting radioHedge fires the
		// groupHedge listener, which clears the custom hedge fields; filling them afterwards keeps
		// the loaded values.
		txtHedgeContract.setUserData(stg.getHedgeContract());
		txtHedgeContract.setText(stg.getHedgeContract().getCode());
		lbHedgeContract.setText(stg.getHedgeContract().getName());
		// Repeats the grid's enabled state here, since the listener may not have fired when the
		// toggle was already selected.
		gridCustomHedge.setDisable(radioHedge.isSelected());
		txtHedgePriceCustomBuy.setText(stg.getBidHedgePriceFormula());
		txtHedgePriceCustomSell.setText(stg.getOfferHedgePriceFormula());
		txtMarketMaking.setText(String.valueOf(stg.getMarketMakingCount()));
		txtHedge.setText(String.valueOf(stg.getHedgeCount()));
		txtTimeoutFill.setText(String.valueOf(stg.getTimeoutFill()));
		spnStoplossFill.getEditor().setText(StringUtils.toThousands(stg.getStoplossFill(), 2));
	}

	/**
	 * Unhooks refListener so refMng no longer calls into this dialog after it closes.
	 */
	public void onFinished(ButtonType bt)
	{
		refMng.changedProperty().removeListener(refListener);
	}

	/**
	 * Called once the FXML is loaded, and works for a new strategy, where stg is null and the
	 * defaults "ASK_2" and "161718" apply, or for an edit. It sets up the controls before the type
	 * is chosen because registerCheck and typeChanged read controls that initControls prepares.
	 */
	@FXML
	public void initialize()
	{

		
		Map<String, CfetsFundAccount> cfetsAccountMap = accntMng.getCfetsAccountMap();
		obList.setAll(cfetsAccountMap.values());
		cmbAccnt.setItems(obList);
		// With no accounts yet, it subscribes to accntMng and chooses the first account when the
		// map fills; this listener is added only in the empty case and stays registered.
		if (obList.size() > 0)
		{
			cmbAccnt.setValue(obList.get(0));
		}
		else
		{
			accntMng.changedProperty().addListener((ob, old, now)->{
				obList.clear();
				obList.setAll(accntMng.getCfetsAccountMap().values());
				cmbAccnt.setItems(obList);
				if(obList.size() > 0)
				{
					cmbAccnt.setValue(obList.get(0));
				}
			});
		}
		
		initControls();
		// The node loaded for the given key becomes the combo value, and its child nodes become
		// the items; sorting by raw text orders them by string comparison, so "ASK_2" comes before
		// "BID_1".
		MxNode node = new MxNode().load("xbond_price", (stg == null ? "ASK_2" : stg.getBasePrice().getRaw()));
		node.getNodes().sort((o1, o2)->{
			return o1.getRaw().compareTo(o2.getRaw());
		});
		cmbPriceBase.setItems(node.getNodes());
		cmbPriceBase.setValue(node);
		
		
		// Same as above for the hedge price combo, keyed by stg's hedge base price when editing.
		node = new MxNode().load("xbond_price", (stg == null ? "ASK_2" : stg.getBasePriceHedge().getRaw()));
		node.getNodes().sort((o1, o2)->{
			return o1.getRaw().compareTo(o2.getRaw());
		});
		cmbHedgePrice.setItems(node.getNodes());
		cmbHedgePrice.setValue(node);
		
		// Added before cmbType gets its items and value, so every later selection, including the
		// user's, goes through typeChanged.
		cmbType.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			typeChanged(old, now);
		});
		
		// The custom subtypes are shown as one merged entry: an edited strategy of type "17"
		// passes the contains test and becomes "161718", while "12" stays "12".
		String type = "161718";
		if (stg != null)
		{
			type = stg.getType().getRaw();
			type = "161718".contains(type) ? "161718" : type;
		}
		
		node = MxNodeFactory.create("xbond_strategy_type", type);
		ObservableList<MxNode> list = FxUtils.newList();
		list.addAll(node.getNodes()); // 如果直接向node中添加元素、删除元素，共享这个node对象的控件都会有影响，所以添加元素到list中，操作list
		// 16、17、18 合并为 161718 显示，筛除单独的项
		// 使用迭代器以便在遍历时删除
		Iterator<MxNode> iterator = list.iterator();
		// Keeps the merged "161718" entry and removes every entry whose raw value appears inside
		// "161718", such as "16", "17" and "18", leaving entries like "11", "12" and "13".
		while (iterator.hasNext())
		{
			String raw = iterator.next().getRaw();
			if("161718".equals(raw))
			{
				continue;
			}
			if("161718".contains(raw))
			{
				iterator.remove();
			}

		}
		cmbType.setItems(list);
		cmbType.setValue(node);
		
		// Picks the starting parameter pane from the selected type, since typeChanged only swaps
		// panes on later changes.
		boolean isCustomStg = "161718".equals(node.getRaw());
		vboxParam.getChildren().setAll(isCustomStg ? vboxParamCustom : vboxParamOld);
		
		registerCheck();
	}

	/**
	 * Runs on every type selection. It first rebuilds the checks so that mapValid matches the new
	 * type, then shows or hides the fields and resets the price selections for the standard types,
	 * then swaps the parameter pane and finally adjusts the window height. The custom type sets no
	 * visibility here and relies on the pane swap alone.
	 */
	protected void typeChanged(MxNode old, MxNode now)
	{
		registerCheck();
		if (now.getRaw().equals("12"))
		{
			lbAsk1MinusBid1.setVisible(true);
			lbAsk2MinusBid2.setVisible(true);
			spnAsk1MinusBid1.setVisible(true);
			spnAsk2MinusBid2.setVisible(true);
			
			radioBuy.setVisible(false);
			radioSell.setVisible(false);

			spnQtyBid1.setDisable(false);
			spnQtyAsk1.setDisable(false);
			gridHedgeUp.setVisible(true);
			gridHedgeDown.setVisible(false);
			// Type "12" lets the user change the price base and starts it at ASK_2, looked up
			// through the currently selected node.
			cmbPriceBase.setDisable(false);
			MxNode n = cmbPriceBase.getSelectionModel().getSelectedItem();
			cmbPriceBase.getSelectionModel().select(n.getNode("ASK_2"));

			lbBracketLeft.setVisible(false);
			lbBracketRight.setVisible(false);
			lbOr.setVisible(false);
		}
		else if (now.getRaw().equals("11"))
		{
			lbAsk1MinusBid1.setVisible(true);
			lbAsk2MinusBid2.setVisible(true);
			spnAsk1MinusBid1.setVisible(true);
			spnAsk2MinusBid2.setVisible(true);

			radioBuy.setVisible(false);
			radioSell.setVisible(false);

			gridHedgeUp.setVisible(false);
			spnQtyBid1.setDisable(false);
			spnQtyAsk1.setDisable(false);
			gridHedgeDown.setVisible(true);
			lbHedgePrice.setVisible(true);
			cmbHedgePrice.setVisible(true);
			// Type "11" locks the price base at BID_1 and sets the hedge price to ASK_2.
			cmbPriceBase.setDisable(true);
			MxNode n = cmbPriceBase.getSelectionModel().getSelectedItem();
			cmbPriceBase.getSelectionModel().select(n.getNode("BID_1"));
			n = cmbHedgePrice.getSelectionModel().getSelectedItem();
			cmbHedgePrice.getSelectionModel().select(n.getNode("ASK_2"));

			lbBracketLeft.setVisible(true);
			lbBracketRight.setVisible(true);
			lbOr.setVisible(true);
		}
		else if (now.getRaw().equals("13"))
		{
			lbAsk1MinusBid1.setVisible(false);
			lbAsk2MinusBid2.setVisible(false);
			spnAsk1MinusBid1.setVisible(false);
			spnAsk2MinusBid2.setVisible(false);

			radioBuy.setVisible(true);
			radioSell.setVisible(true);

			gridHedgeUp.setVisible(false);
			gridHedgeDown.setVisible(true);
			lbHedgePrice.setVisible(false);
			cmbHedgePrice.setVisible(false);
			// Type "13" starts the price base at BID_1 but leaves it editable; xbondParam then
			// uses it as the hedge price base too.
			cmbPriceBase.setDisable(false);
			MxNode n = cmbPriceBase.getSelectionModel().getSelectedItem();
			cmbPriceBase.getSelectionModel().select(n.getNode("BID_1"));
			n = cmbHedgePrice.getSelectionModel().getSelectedItem();
			cmbHedgePrice.getSelectionModel().select(n.getNode("ASK_2"));

			lbBracketLeft.setVisible(false);
			lbBracketRight.setVisible(false);
			lbOr.setVisible(false);
		}
		if (now.getRaw().equals("161718")) {
			vboxParam.getChildren().setAll(vboxParamCustom);
		} else {
			vboxParam.getChildren().setAll(vboxParamOld);
		}
		
		dialogHeightChanged(old, now);
	}

	/**
	 * Clears the inherited mapValid so that checks from an earlier type do not remain, registers
	 * the account, code and name checks that every type needs, and then adds the checks for the
	 * current type.
	 */
	protected void registerCheck()
	{
		mapValid.clear();
		registerCheck(lbAccntErr, cmbAccnt.getSelectionModel().selectedItemProperty().isNotNull());
		// The code is accepted only when the field is non-empty and lbName is filled; lbName is
		// set only after a bond lookup finds a name, so a typed but unknown code fails.
		registerCheck(lbCodeErr, Bindings.createBooleanBinding(() -> {
			if (txtCode.getText().isEmpty())
			{
				lbCodeErr.setText("请输入代码");
				return false;
			}
			if (lbName.getText().isEmpty())
			{
				lbCodeErr.setText("代码无效");
				return false;
			}
			return true;
		}, txtCode.textProperty(), lbName.textProperty()));
		registerCheck(lbNameErr, Bindings.createBooleanBinding(() -> {
			if (txtName.getText().isEmpty())
			{
				lbNameErr.setText("请输入策略名称");
				return false;
			}
			// nameList is a plain list, so this binding re-checks only when the name text changes,
			// not when the list changes.
			if (nameList.contains(txtName.getText()))
			{
				lbNameErr.setText("此名称已存在");
				return false;
			}
			return true;
		}, txtName.textProperty()));
		
		MxNode node = cmbType.getSelectionModel().getSelectedItem();
		if (node.getRaw().equals("161718"))
		{
			CustomRegisterCheck();
		}
		else
		{
			xbondRegisterCheck();
		}
	}
	
	/**
	 * Registers the checks for the custom type. Most pass while their field has focus, so no error
	 * shows during typing; they also pass when the type is not "161718" or when the chosen side
	 * (radioB buy-only, radioS sell-only) makes the field unused, matching the fields that the
	 * groupCst listener disables.
	 */
	private void CustomRegisterCheck()
	{
		registerCheck(lbPriceCustomBuyErr, Bindings.createBooleanBinding(() -> {
			if (txtPriceCustomBuy.isFocused())
			{
				return true;
			}
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioS.isSelected())
			{// 单卖
				return true;
			}
			if (txtPriceCustomBuy.getText().isEmpty())
			{// 买入参考公式
				lbPriceCustomBuyErr.setText("请输入买入基准公式");
				return false;
			}
			return true;
		}, txtPriceCustomBuy.focusedProperty(), txtPriceCustomBuy.textProperty(), cmbType.valueProperty(), radioS.selectedProperty()));
		registerCheck(lbPriceCustomSellErr, Bindings.createBooleanBinding(() -> {
			if (txtPriceCustomSell.isFocused())
			{
				return true;
			}
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioB.isSelected())
			{// 单买
				return true;
			}
			if (txtPriceCustomSell.getText().isEmpty())
			{// 卖出参考公式
				lbPriceCustomSellErr.setText("请输入卖出基准公式");
				return false;
			}
			return true;
		}, txtPriceCustomSell.focusedProperty(), txtPriceCustomSell.textProperty(), cmbType.valueProperty(), radioB.selectedProperty()));
		
		// This check depends only on the editor text and radioS, so a change of type alone does
		// not re-run it.
		registerCheck(lbDiffBuyErr, Bindings.createBooleanBinding(() -> {
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioS.isSelected())
			{// 单卖
				return true;
			}
			if (spnDiffBuy.getEditor().getText().isEmpty())
			{// 买价点差
				lbDiffBuyErr.setText("请输入买价点差");
				return false;
			}
			return true;
		}, spnDiffBuy.getEditor().textProperty(), radioS.selectedProperty()));
		
		registerCheck(lbDiffSellErr, Bindings.createBooleanBinding(() -> {
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioB.isSelected())
			{// 单买
				return true;
			}
			if (spnDiffSell.getEditor().getText().isEmpty())
			{// 卖价点差
				lbDiffSellErr.setText("请输入卖价点差");
				return false;
			}
			return true;
		}, spnDiffSell.getEditor().textProperty(), radioB.selectedProperty()));
		
		// 买卖都是最小移动
		registerCheck(lbMinShiftErr, Bindings.createBooleanBinding(() -> {
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (spnMinShift.getEditor().getText().isEmpty()) {// 最小移动
				lbMinShiftErr.setText("请输入最小移动");
				return false;
			}
			// A value that parses to zero fails, so "0.00" shows the greater-than-zero message.
			if (getDouble(spnMinShift.getEditor()) == 0) {
				lbMinShiftErr.setText("最小移动应大于0");
				return false;
			}
			return true;
		}, spnMinShift.getEditor().textProperty()));
		
		registerCheck(lbMaxDealErr, Bindings.createBooleanBinding(() -> {
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (spnMaxDeal.getEditor().getText().isEmpty()) {// 最大成交
				lbMaxDealErr.setText("请输入最大成交");
				return false;
			}
			if (getDouble(spnMaxDeal.getEditor()) == 0) {
				lbMaxDealErr.setText("最大成交应大于0");
				return false;
			}
			// The max deal must be above 0 and at most 100: 100 passes, while 100.5 fails with the
			// upper-limit message.
			if (getDouble(spnMaxDeal.getEditor()) > 100) {
				lbMaxDealErr.setText("最大成交上限为100");
				return false;
			}
			return true;
		}, spnMaxDeal.getEditor().textProperty()));
		// 买入是买入数量
		registerCheck(lbQtyBuyErr, Bindings.createBooleanBinding(() -> {
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioS.isSelected())
			{// 单卖
				return true;
			}
			if (spnQtyBuy.getEditor().getText().isEmpty())
			{// 买入数量
				lbQtyBuyErr.setText("请输入买入数量");
				return false;
			}
			if (getDouble(spnQtyBuy.getEditor()) == 0)
			{// 买入数量
				lbQtyBuyErr.setText("买入数量应大于0");
				return false;
			}
			// Like the max deal, the buy quantity must be above 0 and at most 100.
			if (getDouble(spnQtyBuy.getEditor()) > 100.0)
			{// 买入数量
				lbQtyBuyErr.setText("买入数量上限为100");
				return false;
			}
			return true;
		}, spnQtyBuy.getEditor().textProperty(), radioS.selectedProperty()));
		// 卖出是卖出数量
		registerCheck(lbQtySellErr, Bindings.createBooleanBinding(() -> {
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioB.isSelected())
			{// 单买
				return true;
			}
			if (spnQtySell.getEditor().getText().isEmpty())
			{// 卖出数量
				lbQtySellErr.setText("请输入卖出数量");
				return false;
			}
			if (getDouble(spnQtySell.getEditor()) == 0)
			{// 卖出数量
				lbQtySellErr.setText("卖出数量应大于0");
				return false;
			}
			if (getDouble(spnQtySell.getEditor()) > 100.0)
			{// 卖出数量
				lbQtySellErr.setText("卖出数量上限为100");
				return false;
			}
			return true;
		}, spnQtySell.getEditor().textProperty(), radioB.selectedProperty()));
		
		// 用户仅选择買 意味着用户右侧仅出现买入控制 BID部分
		// 用户仅选择卖 意味着用户右侧仅出现卖出控制 OFR部分
		
		// 买入时
		registerCheck(lbBidUpLimitErr, Bindings.createBooleanBinding(() -> {
			// Limit fields follow the same rule as the formula fields: they are required only for
			// the sides that are in use, and never while focused.
			if (txtBidUpLimit.isFocused())
			{
				return true;
			}
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioS.isSelected())
			{// 单卖
				return true;
			}
			if (txtBidUpLimit.getText().isEmpty())
			{// BID价格买入上限
				lbBidUpLimitErr.setText("请输入BID上限");
				return false;
			}
			return true;
		}, txtBidUpLimit.focusedProperty(), txtBidUpLimit.textProperty(), cmbType.valueProperty(), radioS.selectedProperty()));
		
		registerCheck(lbBidFloorLimitErr, Bindings.createBooleanBinding(() -> {
			if (txtBidFloorLimit.isFocused())
			{
				return true;
			}
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioS.isSelected())
			{// 单卖
				return true;
			}
			if (txtBidFloorLimit.getText().isEmpty())
			{// BID价格买入下限
				lbBidFloorLimitErr.setText("请输入BID下限");
				return false;
			}
			return true;
		}, txtBidFloorLimit.focusedProperty(), txtBidFloorLimit.textProperty(), cmbType.valueProperty(), radioS.selectedProperty()));
		// 卖出时
		registerCheck(lbOfrUpLimitErr, Bindings.createBooleanBinding(() -> {
			if (txtOfrUpLimit.isFocused())
			{
				return true;
			}
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioB.isSelected())
			{// 单买
				return true;
			}
			if (txtOfrUpLimit.getText().isEmpty())
			{// OFR价格卖出上限
				lbOfrUpLimitErr.setText("请输入OFR上限");
				return false;
			}
			return true;
		}, txtOfrUpLimit.focusedProperty(), txtOfrUpLimit.textProperty(), cmbType.valueProperty(), radioB.selectedProperty()));
		registerCheck(lbOfrFloorLimitErr, Bindings.createBooleanBinding(() -> {
			if (txtOfrFloorLimit.isFocused())
			{
				return true;
			}
			if (!cmbType.getValue().getRaw().equals("161718"))
			{
				return true;
			}
			if (radioB.isSelected())
			{// 单买
				return true;
			}
			if (txtOfrFloorLimit.getText().isEmpty())
			{// OFR价格卖出下限
				lbOfrFloorLimitErr.setText("请输入OFR下限");
				return false;
			}
			return true;
		}, txtOfrFloorLimit.focusedProperty(), txtOfrFloorLimit.textProperty(), cmbType.valueProperty(), radioB.selectedProperty()));
		
		// Same rule as the bond code check: lbHedgeContract is filled only when the hedge lookup
		// resolves a bond.
		registerCheck(lbHedgeContractErr, Bindings.createBooleanBinding(() -> {
			if (txtHedgeContract.getText().isEmpty()) {
				lbHedgeContractErr.setText("请输入代码");
				return false;
			}
			if (lbHedgeContract.getText().isEmpty()) {
				lbHedgeContractErr.setText("代码无效");
				return false;
			}
			return true;
		} , txtHedgeContract.textProperty(), lbHedgeContract.textProperty()));
		
		// 自动对冲部分
		// 卖出时的对冲
		registerCheck(lbHedgePriceCustomSellErr, Bindings.createBooleanBinding(() -> {
			// The sell-side hedge formula is skipped when sell-only is chosen or default hedging
			// is on, matching the initControls listeners that disable this field in those cases.
			if (txtHedgePriceCustomSell.isFocused()) return true;
			if (radioS.isSelected()) return true;
			if (radioHedge.isSelected()) return true;
			if (txtHedgePriceCustomSell.getText().isEmpty()) {
				lbHedgePriceCustomSellErr.setText("请输入价格公式");
				return false;
			} 
			return true;
		} , txtHedgePriceCustomSell.focusedProperty(),txtHedgePriceCustomSell.textProperty(),
				cmbType.valueProperty(),radioS.selectedProperty(),radioHedge.selectedProperty()));
		// 买入时的对冲
		registerCheck(lbHedgePriceCustomBuyErr, Bindings.createBooleanBinding(() -> {
			// Mirror of the check above: the buy-side hedge formula is skipped when buy-only is
			// chosen or default hedging is on.
			if (txtHedgePriceCustomBuy.isFocused()) return true;
			if (radioB.isSelected()) return true;
			if (radioHedge.isSelected()) return true;
			if (txtHedgePriceCustomBuy.getText().isEmpty()) {
				lbHedgePriceCustomBuyErr.setText("请输入价格公式");
				return false;
			} 
			return true;
		} , txtHedgePriceCustomBuy.focusedProperty(),txtHedgePriceCustomBuy.textProperty(),
				cmbType.valueProperty(),radioB.selectedProperty(),radioHedge.selectedProperty()));
		
		registerCheck(lbMarketMakingErr, Bindings.createBooleanBinding(() -> {
			if (radioHedge.isSelected())return true;
			if (txtMarketMaking.getText().isEmpty()) {
				lbMarketMakingErr.setText("请输入比例");
				return false;
			} 
			// The formatter lets only "0" or a positive integer through, so after the commas are
			// removed this rejects "0".
			if (Integer.valueOf(txtMarketMaking.getText().replaceAll(",", "")) <= 0) {
				lbMarketMakingErr.setText("输入数量应大于0");
				return false;
			} 
			return true;
		} , txtMarketMaking.textProperty(),radioHedge.selectedProperty()));
		
		registerCheck(lbHedgeErr, Bindings.createBooleanBinding(() -> {
			if (radioHedge.isSelected()) return true;
			if (txtHedge.getText().isEmpty()) {
				lbHedgeErr.setText("请输入比例");
				return false;
			} 
			if (Integer.valueOf(txtHedge.getText().replaceAll(",", "")) <=0
					) {
				lbHedgeErr.setText("输入数量应大于0");
				return false;
			} 
			return true;
		} , txtHedge.textProperty(),radioHedge.selectedProperty()));


	}

	/**
	 * Checks for the standard types "11", "12" and "13"; fields that a type hides or disables are
	 * passed by the early returns.
	 */
	private void xbondRegisterCheck()
	{

		
		
		
		registerCheck(lbAsk1MinusBid1Err, Bindings.createBooleanBinding(() -> {
			if (cmbType.getValue().getRaw().equals("13"))
				return true;
			// Empty text or text that parses to zero fails, for example "0.0000".
			if (spnAsk1MinusBid1.getEditor().getText().isEmpty() || Double.valueOf(spnAsk1MinusBid1.getEditor().getText().replaceAll(",", "")) == 0)
			{
				lbAsk1MinusBid1Err.setText("必填项 (大于0)");
				return false;
			}
			return true;
		}, spnAsk1MinusBid1.getEditor().textProperty()));
		
		registerCheck(lbAsk2MinusBid2Err, Bindings.createBooleanBinding(() -> {
			if (cmbType.getValue().getRaw().equals("13")) 
				return true;
			if (spnAsk2MinusBid2.getEditor().getText().isEmpty() || Double.valueOf(spnAsk2MinusBid2.getEditor().getText().replaceAll(",", "")) == 0)
			{
				lbAsk2MinusBid2Err.setText("必填项 (大于0)");
				return false;
			}
			return true;
		}, spnAsk2MinusBid2.getEditor().textProperty()));
		
		registerCheck(lbQtyBid1Err, Bindings.createBooleanBinding(() -> {
			// The quantity spinner disabled by the type "13" buy/sell choice is skipped, so only
			// the active side is checked.
			if(spnQtyBid1.isDisable()) return true;
			if (spnQtyBid1.getEditor().getText().isEmpty() || Double.valueOf(spnQtyBid1.getEditor().getText().replaceAll(",", "")) == 0)
			{
				lbQtyBid1Err.setText("必填项 (大于0)");
				return false;
			}
			return true;
		}, spnQtyBid1.getEditor().textProperty(), spnQtyBid1.disableProperty()));
		
		registerCheck(lbQtyAsk1Err, Bindings.createBooleanBinding(() -> {
			if (spnQtyAsk1.isDisable()) return true;
			// For types other than "13" this check also copies the ask quantity text into the bid
			// quantity field each time it runs, which keeps the two first-level quantities equal
			// for "11" and "12".
			if (!cmbType.getValue().getRaw().equals("13")) spnQtyBid1.getEditor().setText(spnQtyAsk1.getEditor().getText());
			if (spnQtyAsk1.getEditor().getText().isEmpty() || Double.valueOf(spnQtyAsk1.getEditor().getText().replaceAll(",", "")) == 0)
			{
				lbQtyAsk1Err.setText("必填项 (大于0)");
				return false;
			}
			return true;
		}, spnQtyAsk1.getEditor().textProperty(), spnQtyAsk1.disableProperty()));
		
		// Only type "12" uses the Ask1+Ask2 quantity.
		registerCheck(lbAsk1PlusAsk2Err, Bindings.createBooleanBinding(() -> {
			if (!cmbType.getValue().getRaw().equals("12"))
				return true;
			if (spnAsk1PlusAsk2.getEditor().getText().isEmpty() || Double.valueOf(spnAsk1PlusAsk2.getEditor().getText().replaceAll(",", "")) == 0)
			{
				lbAsk1PlusAsk2Err.setText("必填项 (大于0)");
				return false;
			}
			return true;
		}, spnAsk1PlusAsk2.getEditor().textProperty(), cmbType.valueProperty()));
		
		registerCheck(lbQtyErr, Bindings.createBooleanBinding(() -> {
			if (spnQty.getEditor().getText().isEmpty())
			{
				lbQtyErr.setText("请输入报单数量");
				return false;
			}
			// Commas are removed before parsing, so "1,000" is read as 1000 and "0" fails.
			if (Integer.valueOf(spnQty.getEditor().getText().replaceAll(",", "")) == 0)
			{
				lbQtyErr.setText("报单数量应大于0");
				return false;
			}
			return true;
		}, spnQty.getEditor().textProperty()));
		// The deal limit only has to be non-empty; xbondParam parses it without a further check.
		registerCheck(lbDealLimitErr, spnDealLimit.getEditor().textProperty().isNotEmpty());
	}

	/**
	 * Converts a field's text through StringUtils.parseDouble; the spinner editors may contain
	 * thousands separators from fillDialog.
	 */
	private double getDouble(TextField txt) {
		return StringUtils.parseDouble(txt.getText());
	}
	
	/**
	 * 将界面上的策略构建出来
	 */
	protected XBondStrategy getStrategy() throws Exception, MException
	{
		// Starts from a new object; when editing, it keeps stg's context id and template flag. It
		// reads the selected account and refItem, which the account and code checks require to be
		// present.
		XBondStrategy strategy = new XBondStrategy();
		if (stg != null)
		{// 编辑的对象
			strategy.setContextId(stg.getContextId());
			strategy.setTemplate(stg.isTemplate());
		}
		// 资金账号
		CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
		String extFundAccntId = account.getNewCashAccntId();
		String parentExtAccntId = account.getParentId();
		
		// 取该资金账户下第一个证券账户
		String extSecAccntId = null;
		// A failed account lookup only prints the stack trace and leaves the securities account id
		// null, and the strategy is built anyway; the map is keyed by fund account, and the chosen
		// CfetsFundAccount is the lookup key.
		try
		{
			Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
			List<SecAccount> list = mapAccount.get(account);
			if(list != null && list.size() > 0)
				extSecAccntId = list.get(0).getExtSecAccntId();
		}
		catch (MException e)
		{
			e.printStackTrace();
		}
		strategy.setParentExtAccntId(parentExtAccntId);
		strategy.setExtFundAccntId(extFundAccntId);
		strategy.setExtSecAccntId(extSecAccntId);
		
		strategy.setMarket(refItem.getMarket());
		strategy.setSecurityType(refItem.getType());
		strategy.setSecurityId(txtCode.getText());
		strategy.setSecurityName(refItem.getName());

		MxNode type = cmbType.getSelectionModel().getSelectedItem();
		strategy.setType(type);
		strategy.setName(txtName.getText());
		strategy.setBasePrice(cmbPriceBase.getSelectionModel().getSelectedItem());
		
		// Left unset when empty, so the strategy keeps its own default spread.
		if (!spnSpread.getEditor().getText().isEmpty())
		{
			strategy.setSpread(Double.valueOf(spnSpread.getEditor().getText()));
		}
		
		// The merged custom type goes to customParam; the types "11", "12" and "13" go to
		// xbondParam.
		if (type.getRaw().equals("161718"))
		{
			customParam(strategy);
		}
		else
		{
			xbondParam(strategy);
		}
		
		return strategy;
	}

	private void customParam(XBondStrategy strategy)
	{
		// Works out the subtype from groupCst: buy-only gives "16", sell-only "17", and anything
		// else, including no selection, "18".
		String customBs = "18";
		if (radioB.isSelected())
		{
			customBs = "16";
		}
		else if (radioS.isSelected())
		{
			customBs = "17";
		}
		strategy.setCancelType(cmbCancelType.getValue());
		strategy.setCustomBs(customBs);
		strategy.setAttackBuy(rdoAttackBuy.isSelected());
		strategy.setAttackSell(rdoAttackSell.isSelected());
		strategy.setBidRefPriceFormula(txtPriceCustomBuy.getText());
		strategy.setOfferRefPriceFormula(txtPriceCustomSell.getText());
		// Empty spinners, such as the side cleared by the groupCst listener, are skipped, so those
		// fields keep the strategy's defaults.
		if (!spnDiffBuy.getEditor().getText().isEmpty()) {// 买价的点差
			strategy.setBidSpread(getDouble(spnDiffBuy.getEditor()));
		}
		if (!spnDiffSell.getEditor().getText().isEmpty()) {// 卖价的点差
			strategy.setAskSpread(getDouble(spnDiffSell.getEditor()));
		}
		if (!spnMinShift.getEditor().getText().isEmpty()) {// 最小移动
			strategy.setBidPriceSlip(getDouble(spnMinShift.getEditor()));
		}
		if (!spnMaxDeal.getEditor().getText().isEmpty()) {// 最大成交
			strategy.setMaxDeal(getDouble(spnMaxDeal.getEditor()));
		}

		if (!spnQtyBuy.getEditor().getText().isEmpty()) {// 买入数量
			strategy.setBidQty(getDouble(spnQtyBuy.getEditor()));
		}
		if (!spnQtySell.getEditor().getText().isEmpty()) {// 卖出数量
			strategy.setAskQty(getDouble(spnQtySell.getEditor()));
		}
		strategy.setBidUpLimit(txtBidUpLimit.getText());
		strategy.setBidFloorLimit(txtBidFloorLimit.getText());
		strategy.setOfferUpLimit(txtOfrUpLimit.getText());
		strategy.setOfferFloorLimit(txtOfrFloorLimit.getText());
		
		// The hedge contract comes from the field's userData, set by fillDialog or by
		// autocompletion, and is null if neither has set it.
		strategy.setHedgeContract((XBond)txtHedgeContract.getUserData());
		
		// 自定义 自动对冲
		if (!txtHedgePriceCustomBuy.getText().isEmpty()) {
			if(!txtHedgePriceCustomBuy.isDisable())
				strategy.setBidHedgePriceFormula(txtHedgePriceCustomBuy.getText());
		}
		if (!txtHedgePriceCustomSell.getText().isEmpty()) {
			if(!txtHedgePriceCustomSell.isDisable())
				strategy.setOfferHedgePriceFormula(txtHedgePriceCustomSell.getText());
		}
		if (!txtMarketMaking.getText().isEmpty()) {
			// The counts and timeout are parsed from the raw text, and their formatters let only
			// digits through.
			strategy.setMarketMakingCount(Integer.valueOf(txtMarketMaking.getText()));
		}
		if (!txtHedge.getText().isEmpty()) {
			strategy.setHedgeCount(Integer.valueOf(txtHedge.getText()));
		}
		if (!txtTimeoutFill.getText().isEmpty()) {
			strategy.setTimeoutFill(Integer.valueOf(txtTimeoutFill.getText()));
		}
		if (!spnStoplossFill.getEditor().getText().isEmpty()) {
			strategy.setStoplossFill(Double.valueOf(spnStoplossFill.getEditor().getText().replaceAll(",", "")));
		}
	}

	/**
	 * Fills the fields for the standard types. Type "12" stores the Ask1+Ask2 quantity; type "13"
	 * stores the main price base as the hedge base; type "11" takes the hedge base from
	 * cmbHedgePrice. All of them then store the first-level spreads and quantities when present.
	 */
	private void xbondParam(XBondStrategy strategy)
	{
		String type = cmbType.getSelectionModel().getSelectedItem().getRaw();
		if (type.equals("12"))
		{
			strategy.setAskQty1PlusAskQty2(Double.valueOf(spnAsk1PlusAsk2.getEditor().getText().replaceAll(",", "")));
		}
		else
		{
			if(type.equals("13")) 
				strategy.setBasePriceHedge(cmbPriceBase.getSelectionModel().getSelectedItem());
			else
			{
				strategy.setBasePriceHedge(cmbHedgePrice.getSelectionModel().getSelectedItem());
			}
			if (!spnHedgeSpread.getEditor().getText().isEmpty())
			{
				strategy.setSpreadHedge(Double.valueOf(spnHedgeSpread.getEditor().getText()));
			}
		}
		if (!spnAsk1MinusBid1.getEditor().getText().isEmpty())
		{
			strategy.setAsk1MinusBid1(StringUtils.parseDouble(spnAsk1MinusBid1.getEditor().getText()));
		}
		if (!spnAsk2MinusBid2.getEditor().getText().isEmpty())
		{
			strategy.setAsk2MinusBid2(StringUtils.parseDouble(spnAsk2MinusBid2.getEditor().getText()));
		}
		if (!spnQtyBid1.getEditor().getText().isEmpty())
		{
			strategy.setBidQty1(Double.valueOf(spnQtyBid1.getEditor().getText().replaceAll(",", "")));
		}
		if (!spnQtyAsk1.getEditor().getText().isEmpty())
		{
			strategy.setAskQty1(Double.valueOf(spnQtyAsk1.getEditor().getText().replaceAll(",", "")));
		}
		// For type "12" this sets the same value a second time; for other types it copies the
		// field whenever it is non-empty.
		if (!spnAsk1PlusAsk2.getEditor().getText().isEmpty())
		{
			strategy.setAskQty1PlusAskQty2(Double.valueOf(spnAsk1PlusAsk2.getEditor().getText().replaceAll(",", "")));
		}
		if (!spnQty.getEditor().getText().isEmpty())
		{
			strategy.setQty(Integer.valueOf(spnQty.getEditor().getText().replaceAll(",", "")));
		}
		// Always parsed, relying on the deal-limit check to keep the field non-empty.
		strategy.setDealLimit(Integer.valueOf(spnDealLimit.getEditor().getText().replaceAll(",", "")));
	}

	/**
	 * Sets up the bond-code and hedge lookups, input formatters, spinner controllers, toggle
	 * groups and their listeners, and the starting enabled state of the custom pane; initialize
	 * calls it before registerCheck so that the bindings see the configured controls.
	 */
	protected void initControls()
	{
		// Seeds the code suggestions from "BONDXcfeXBond" items and subscribes refListener so they
		// follow later reference-data changes.
		refs = ref.getItems(new String[] { "BONDXcfeXBond" });
		spCode.addPossibleSuggestions(refs);
		refMng.changedProperty().addListener(refListener);

		// Limits the code to letters and digits, passing 6 to SecFilter as its second argument.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		SecConverter secCvt = of.create(SecConverter.class);
		AutoCompletion<?> auto = Search.bindAutoCompletion(txtCode, spCode, secCvt);
		// On each completion change it reads the XBond from txtCode's userData, shows its name,
		// term, net value/yield and rating, and copies the same bond into the hedge contract
		// fields, so the hedge contract starts as the traded bond. A null bond or empty name
		// resets the labels and clears the hedge text.
		auto.changedProperty().addListener((ob, oldV, newV) -> {
			System.err.println("=== search: " + Thread.currentThread().getName());
			refItem = (XBond) txtCode.getUserData();
			if (refItem != null && !refItem.getName().equals(""))
			{
				lbName.setText(refItem.getName());
				lbTermToMaturity.setText(refItem.getTermToMaturityString());
				String netVal = String.format("%.4f", refItem.getNetVal());
				String yldRat = String.format("%.4f", refItem.getYldRat());
				lbNetVal.setText(netVal + " / " + yldRat);
				lbIssrRat.setText(refItem.getIssrRat() + " / " + refItem.getRatLvl());
				
				txtHedgeContract.setUserData(refItem);
				txtHedgeContract.setText(refItem.getCode());
				lbHedgeContract.setText(refItem.getName());
			}
			else
			{
				lbName.setText("");
				lbTermToMaturity.setText("-");
				lbNetVal.setText("-");
				lbIssrRat.setText("-");
				txtHedgeContract.setText("");
			}
			// An empty code always clears lbName, which makes the code check report that a code is
			// required.
			if(txtCode.getText().isEmpty())
			{
				lbName.setText("");
			}
		});
		// 对冲的操作
		txtHedgeContract
				.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		auto = Search.bindAutoCompletion(txtHedgeContract, spCode, secCvt);
		// Refreshes the hedge contract's name label from its userData; when there is no bond or
		// its name is empty, the label is emptied and the hedge contract check fails.
		auto.changedProperty().addListener((ob, oldV, newV) -> {
			RefItem refItem = (XBond) txtHedgeContract.getUserData();
			System.err.println("=== search: " + Thread.currentThread().getName());
			refItem = (XBond) txtHedgeContract.getUserData();
			if (refItem != null && !refItem.getName().equals(""))
			{
				lbHedgeContract.setText(refItem.getName());
				txtHedgeContract.setText(refItem.getCode());
				txtHedgeContract.setUserData(refItem);
			}
			else
			{
				lbHedgeContract.setText("");
			}
		});
		auto.setVisibleRowCount(6);
		
		// The strategy name allows letters, digits, the CJK range given, and dots, with 32 passed
		// as the limit.
		txtName.setTextFormatter(new MxFormatter("[A-Za-z0-9\u4E00-\u9FA5\\.]*", 32));

		radioBuy.setToggleGroup(group);
		radioSell.setToggleGroup(group);
		// Disabling a quantity spinner also clears it, so xbondParam skips the unused side because
		// its text is empty.
		group.selectedToggleProperty().addListener((ob, old, now) -> {
			if (radioBuy.isSelected())
			{
				spnQtyBid1.setDisable(false);
				spnQtyAsk1.setDisable(true);
				spnQtyAsk1.getEditor().clear();
			}
			if (radioSell.isSelected())
			{
				spnQtyBid1.setDisable(true);
				spnQtyBid1.getEditor().clear();
				spnQtyAsk1.setDisable(false);
			}
		});
		ctrlAsk1MinusBid1.ctrl(spnAsk1MinusBid1);
		spnAsk1MinusBid1.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnAsk1MinusBid1.getEditor()));
		ctrlAsk2MinusBid2.ctrl(spnAsk2MinusBid2);
		spnAsk2MinusBid2.getEditor()
				.setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnAsk2MinusBid2.getEditor()));
		ctrlQtyAsk1.ctrl(spnQtyAsk1);
		ctrlQtyBid1.ctrl(spnQtyBid1);
		// One-way binding: the bid total always shows the ask total's text.
		spnBid1PlusBid2.getEditor().textProperty().bind(spnAsk1PlusAsk2.getEditor().textProperty());
		ctrlAsk1PlusAsk2.ctrl(spnAsk1PlusAsk2);
		ctrlSpread.ctrl(spnSpread);
		spnSpread.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnSpread.getEditor()));
		ctrlHedgeSpread.ctrl(spnHedgeSpread);
		spnHedgeSpread.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnHedgeSpread.getEditor()));
		ctrlQty.ctrl(spnQty);
		ctrlDealLimit.ctrl(spnDealLimit);
		spnDealLimit.getEditor().setOnMouseClicked(event -> spnDealLimit.getEditor().selectAll());

		//////////////////////////////////////////////////////////////////
		
		radioB.setToggleGroup(groupCst);
		radioS.setToggleGroup(groupCst);
		radioMkt.setToggleGroup(groupCst);
		// On every custom side change it first re-enables all controls and hides the error labels
		// by setting their opacity to 0, then disables and clears the side that is not chosen;
		// radioMkt leaves both sides enabled. The hedge formula sides follow the same choice only
		// when custom hedging is on.
		groupCst.selectedToggleProperty().addListener(ob -> {
			spnDiffBuy.setDisable(false);
			spnQtyBuy.setDisable(false);
			spnDiffSell.setDisable(false);
			spnQtySell.setDisable(false);
			
			rdoAttackBuy.setDisable(false);
			rdoDefendBuy.setDisable(false);
			rdoAttackSell.setDisable(false);
			rdoDefendSell.setDisable(false);
			
			txtPriceCustomBuy.setDisable(false);
			txtPriceCustomSell.setDisable(false);
			txtOfrUpLimit.setDisable(false);
			txtOfrFloorLimit.setDisable(false);
			// 买报价 仅BID相关功能可使用
			// 卖报价 仅OFR相关功能可使用
			lbPriceCustomBuyErr.setOpacity(0.0);
			lbPriceCustomSellErr.setOpacity(0.0);
			
			lbDiffBuyErr.setOpacity(0.0);
			lbDiffSellErr.setOpacity(0.0);
			
			lbQtyBuyErr.setOpacity(0.0);
			lbQtySellErr.setOpacity(0.0);
			
			txtBidUpLimit.setDisable(false);
			txtBidFloorLimit.setDisable(false);
			if (radioB.isSelected())
			{// 报买
				txtPriceCustomSell.setDisable(true);
				txtPriceCustomSell.clear();
				
				rdoAttackSell.setDisable(true);
				rdoDefendSell.setDisable(true);
				
				spnDiffSell.setDisable(true);
				spnQtySell.setDisable(true);
				
				spnDiffSell.getEditor().clear();
				spnQtySell.getEditor().clear();
				
				txtOfrUpLimit.setDisable(true);
				txtOfrUpLimit.clear();
				
				txtOfrFloorLimit.setDisable(true);
				txtOfrFloorLimit.clear();
			}
			else if (radioS.isSelected())
			{
				txtPriceCustomBuy.setDisable(true);
				txtPriceCustomBuy.clear();
				
				rdoAttackBuy.setDisable(true);
				rdoDefendBuy.setDisable(true);
				
				spnDiffBuy.setDisable(true);
				spnQtyBuy.setDisable(true);
				
				spnDiffBuy.getEditor().clear();
				spnQtyBuy.getEditor().clear();
				
				txtBidUpLimit.setDisable(true);
				txtBidUpLimit.clear();
				
				txtBidFloorLimit.setDisable(true);
				txtBidFloorLimit.clear();
			}
			
			if (radioAutoHedge.isSelected()) {
				txtHedgePriceCustomBuy.setDisable(radioB.isSelected());
				txtHedgePriceCustomSell.setDisable(radioS.isSelected());
			}
			
		});
		// Cancel-type items come from the "strategy_cancel_type" nodes, and the node created with
		// key "false" becomes the starting value.
		MxNode node = MxNodeFactory.create("strategy_cancel_type", "false");
		cmbCancelType.setItems(node.getNodes());
		cmbCancelType.setValue(node);
		// Sell-side spinners, attack/defend buttons, formula and limit fields start disabled, so
		// the pane opens in the buy-only layout until groupCst changes.
		spnDiffSell.setDisable(true);
		spnQtySell.setDisable(true);
		
		rdoAttackBuy.setToggleGroup(groupInvadeBuy);
		rdoDefendBuy.setToggleGroup(groupInvadeBuy);
		rdoAttackSell.setToggleGroup(groupInvadeSell);
		rdoDefendSell.setToggleGroup(groupInvadeSell);
		rdoAttackSell.setDisable(true);
		rdoDefendSell.setDisable(true);
		
		txtTimeoutFill.setTextFormatter(new MxFormatter("^([1-9]{1}\\d*)$",9));
		
		spFormula.addPossibleSuggestions(new FormulaModel().values("xbond"));
		Search.bindAutoCompletion(txtPriceCustomBuy, spFormula, matchCt, spFormula.getLocalSymbol()).setPrefWidth(300);
		Search.bindAutoCompletion(txtPriceCustomSell, spFormula, matchCt, spFormula.getLocalSymbol()).setPrefWidth(300);
		txtPriceCustomBuy.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] 【】\\(\\)_]*$", 300)));
		txtPriceCustomSell.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] 【】\\(\\)_]*$", 300)));
		txtPriceCustomSell.setDisable(true);
		
		ctrlDiffBuy.ctrl(spnDiffBuy);
		spnDiffBuy.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnDiffBuy.getEditor()));
		ctrlDiffSell.ctrl(spnDiffSell);
		spnDiffSell.getEditor().setOnMouseClicked(event -> TextFieldUtils.selectPriceDecimal(spnDiffSell.getEditor()));
		ctrlMinShift.ctrl(spnMinShift);
		// Starts at 0.01 so that the min-shift check, which rejects empty and zero, passes at
		// first.
		spnMinShift.getEditor().setText("0.01");
		ctrlMaxDeal.ctrl(spnMaxDeal);
		// Each count controller gets 1 from setUnit right after it is attached to its spinner.
		ctrlMaxDeal.setUnit(1);
		ctrlCountBuy.ctrl(spnQtyBuy);
		ctrlCountBuy.setUnit(1);
		spnQtyBuy.getEditor().setOnMouseClicked(event -> spnQtyBuy.getEditor().selectAll());
		ctrlCountSell.ctrl(spnQtySell);
		ctrlCountSell.setUnit(1);
		spnQtySell.getEditor().setOnMouseClicked(event -> spnQtySell.getEditor().selectAll());
		//买入价格上限
		auto = Search.bindAutoCompletion(txtBidUpLimit, spFormula, matchCt, spFormula.getLocalSymbol());

		auto = Search.bindAutoCompletion(txtBidFloorLimit, spFormula, matchCt, spFormula.getLocalSymbol());
		auto = Search.bindAutoCompletion(txtOfrUpLimit, spFormula, matchCt, spFormula.getLocalSymbol());
		auto = Search.bindAutoCompletion(txtOfrFloorLimit, spFormula, matchCt, spFormula.getLocalSymbol());
		txtBidUpLimit.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] 【】\\(\\)_]*$", 300)));
		txtBidFloorLimit.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] 【】\\(\\)_]*$", 300)));
		txtOfrUpLimit.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] 【】\\(\\)_]*$", 300)));
		txtOfrFloorLimit.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] 【】\\(\\)_]*$", 300)));
		txtOfrUpLimit.setDisable(true);
		txtOfrFloorLimit.setDisable(true);
		
		//////////////////////////////////////////////////////////////////
		radioHedge.setToggleGroup(groupHedge);
		radioAutoHedge.setToggleGroup(groupHedge);
		// Choosing default hedging disables the custom grid and clears every custom hedge field,
		// including the counts, timeout and stop-loss; choosing custom hedging keeps what was
		// typed. The hedge formula sides are then enabled or disabled by the buy/sell choice.
		groupHedge.selectedToggleProperty().addListener(ob -> {
			gridCustomHedge.setDisable(radioHedge.isSelected());
			if (radioHedge.isSelected()) {
				// 仅在切换为系统默认对冲时清空
				txtHedgePriceCustomBuy.clear();
				txtHedgePriceCustomSell.clear();
				
				txtMarketMaking.clear();
				txtHedge.clear();
				txtTimeoutFill.clear();
				spnStoplossFill.getEditor().clear();
			}
			txtHedgePriceCustomBuy.setDisable(radioB.isSelected());
			txtHedgePriceCustomSell.setDisable(radioS.isSelected());
		});
		// Sets the grid's starting state from the toggle, because the listener above runs only on
		// later changes.
		gridCustomHedge.setDisable(radioHedge.isSelected());
		Search.bindAutoCompletion(txtHedgePriceCustomBuy, spFormula, matchCt, spFormula.getLocalSymbol()).setVisibleRowCount(5);
		Search.bindAutoCompletion(txtHedgePriceCustomSell, spFormula, matchCt, spFormula.getLocalSymbol()).setVisibleRowCount(5);
		txtHedgePriceCustomBuy.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] 【】\\(\\)_]*$", 300)));
		txtHedgePriceCustomSell.setTextFormatter(new TextFormatter<>(new LocalFilter("^[A-Za-z0-9+\\-*/\\.\\[\\] 【】\\(\\)_]*$", 300)));
		
		// Both counts accept "0" or a positive integer of up to 6 characters; their checks reject
		// "0" when custom hedging is on.
		txtMarketMaking.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$",6));
		txtHedge.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$",6));
		ctrlStoploss.ctrl(spnStoplossFill);
	}

	//////////////////////////////////////////////////////////////////
	MxDialog mxDialog;
	
	/**
	 * Keeps the dialog and at once applies the height for the current type; because old is null,
	 * only a current custom type changes the window.
	 */
	public void setDialog(MxDialog mxDialog)
	{
		this.mxDialog = mxDialog;
		dialogHeightChanged(null, cmbType.getSelectionModel().getSelectedItem());
	}
	
	/**
	 * Does nothing until setDialog has stored a window. Moving into the custom type sets the
	 * height to 860 and moves the window up 130, and moving out of it sets 600 and moves it back
	 * down: a window at y 200 goes to y 70 and then returns to 200. Switches between the standard
	 * types leave the size unchanged.
	 */
	private void dialogHeightChanged(MxNode old, MxNode now)
	{
		if (mxDialog == null)
		{
			return;
		}
		if (mxDialog.isShowing())
		{
			// a shown window takes a new height (GTK) only given its width too: a height alone is refused
			mxDialog.setWidth(mxDialog.getWidth());
		}
		if (now.getRaw().equals("161718"))
		{
			mxDialog.setHeight(860);
			mxDialog.setY(mxDialog.getY() - 130);
		}
		else if (old != null && old.getRaw().equals("161718"))
		{
			mxDialog.setHeight(600);
			mxDialog.setY(mxDialog.getY() + 130);
		}
	}
}
