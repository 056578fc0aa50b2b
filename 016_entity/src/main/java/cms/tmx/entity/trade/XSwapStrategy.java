/*
 * Holds one swap strategy's settings, as JavaFX properties for the UI and as plain fields. The
 * public update(Object) sends its argument to one of three private overloads. One copies from
 * another XSwapStrategy, one from an XSwapStrategySerialize, and one from a ContextSettings. The
 * ContextSettings path sets status and type, turns the nested details into XSwapContextSettings
 * through Gson, then calls contextSettingsParse. That method splits the bid and offer formulas
 * into a base formula, a spread and an attack flag, and scales raw quantities down by 10^7.
 * Equality and hashing look only at the contextId string.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.ActiveBenchmarkPricingSettings;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.HedgeBenchmarkPricingSettings;
import cms.tmx.http.api.strategy.dto.SecuritySettings;
import cms.tmx.http.api.strategy.dto.XSwapContextSettings;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XSwapStrategy extends MxSelObj {
	static final private Logger logger = LogManager.getLogger(XSwapStrategy.class);
	private StringProperty name = new SimpleStringProperty("");
	/**
	 * Identity key for equals and hashCode. It is filled from the context's algo id, and a null
	 * algo id leaves the old value in place.
	 */
	protected StringProperty contextId = new SimpleStringProperty("");
	/**
	 * Status node. After a ContextSettings update its raw value is the algo status ordinal as a
	 * string, or "2" when there is no status.
	 */
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>(new MxNode());
	/**
	 * A snapshot of the status node's value, taken in update(ContextSettings) once the raw status
	 * is set. It does not follow later changes to the node.
	 */
	protected StringProperty statusName = new SimpleStringProperty("");
	private StringProperty errorMsg = new SimpleStringProperty("");
	
	private String extFundAccntId = new String("");
	private String extSecAccntId = new String(""); 
	private String parentExtAccntId = new String("");
	private String market = new String("");
	private StringProperty securityId = new SimpleStringProperty("");
	private String securityType = "";
	private StringProperty securityName = new SimpleStringProperty("");
	/**
	 * Strategy type node. Its raw value comes from the context's exec mode type and is copied into
	 * customBs.
	 */
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<>(new MxNode());
	
	/**
	 * Set true by update(ContextSettings) only when the status raw value is "2", and false
	 * otherwise.
	 */
	public BooleanProperty showUpdateBtn = new SimpleBooleanProperty(false);
	
	/**
	 * Whole units. The context value is divided by 10000 and then by 1000 with integer division,
	 * so any fraction is dropped.
	 */
	private IntegerProperty filledQty = new SimpleIntegerProperty();
	
	boolean template = false;
	
	private ObjectProperty<MxNode> cancelType = new SimpleObjectProperty<>(new MxNode());
	/**
	 * A plain string copy of the type node's raw value, taken at update time. It does not track
	 * later changes to the type node.
	 */
	private String customBs = "";
	private ObjectProperty<MxNode> positionEffect = new SimpleObjectProperty<>(new MxNode());

	// Xswap Pricing
	private ActiveBenchmarkPricingSettings activeBenchmark;
	private String refPriceFormula = ""; // Pric Formula
	/**
	 * Defaults to true. When the context has a bid formula, this is set to whether its last '+'
	 * comes after its last '-'.
	 */
	private boolean attackBuy = true;
	private boolean attackSell = true;
	/**
	 * Holds the bid formula with its trailing signed spread removed, when it is parsed from a
	 * context.
	 */
	private StringProperty bidRefPriceFormula = new SimpleStringProperty(""); // Bid Formula
	private StringProperty offerRefPriceFormula = new SimpleStringProperty(""); // Offer Formula
	
	/**
	 * Scaled quantity: the raw integer from the context divided by 10^7, or 0 when the context has
	 * none.
	 */
	private DoubleProperty bidQty = new SimpleDoubleProperty();
	private DoubleProperty offerQty = new SimpleDoubleProperty();

	private double bidPriceSlip;
	private double offerPriceSlip;
	/**
	 * A magnitude with no sign: the text after the last '+' or '-' in the formula. The direction
	 * is kept in attackBuy or attackSell.
	 */
	private double bidSpread;
	private double askSpread;
	/**
	 * Limits are kept as text. In a context update a null limit leaves the previous value
	 * unchanged.
	 */
	private String bidUpLimit = "";
	private String bidFloorLimit = "";
	private String offerUpLimit = "";
	private String offerFloorLimit = "";
	/**
	 * The context's max allowed filled quantity divided by 10^7, kept as a double so fractions
	 * survive.
	 */
	private DoubleProperty maxDeal = new SimpleDoubleProperty();
	
	// Hedge Pricing
	private HedgeBenchmarkPricingSettings hedgeBenchmark;
	private String hedgePriceFormula;
	private String bid1HedgePriceFormula;
	private String bid2HedgePriceFormula;
	private String offer1HedgePriceFormula;
	private String offer2HedgePriceFormula;
	
	/**
	 * Starts status and type from MxNode.load and cancel type from MxNodeFactory. Later updates
	 * call setRaw on these nodes, so they must not be null.
	 */
	public XSwapStrategy() {
		MxNode node = new MxNode().load("status_strategy", "");
		setStatus(node);
		
		node = new MxNode().load("xswap_strategy_type", "");
		setType(node);
		
		// The cancel type starts from "false". A context update later sets its raw value to "true"
		// or "false" from isFullFilledCancel.
		node = MxNodeFactory.create("strategy_cancel_type", "false");
		setCancelType(node);
	}
	
	/**
	 * Chooses the overload by runtime type. Null, or any other type, falls through every branch
	 * and changes nothing.
	 */
	public void update(Object obj) {
		if (obj instanceof ContextSettings) {
			update(ContextSettings.class.cast(obj));
		} else if (obj instanceof XSwapStrategy) {
			update(XSwapStrategy.class.cast(obj));
		} else if (obj instanceof XSwapStrategySerialize) {
			update(XSwapStrategySerialize.class.cast(obj));
		}
	}

	/**
	 * Copies from the serialized form. Status, status name, error text, filled quantity, template,
	 * update-button and attack flags are not carried over, so they keep their current values.
	 */
	private void update(XSwapStrategySerialize strategy) {
		setName(strategy.getName());
		setContextId(strategy.getContextId());
		// Writes the raw value into the existing type node instead of replacing the node. The same
		// type string also fills customBs below.
		getType().setRaw(strategy.getType());
		
		setParentExtAccntId(strategy.getParentExtAccntId());
		setExtFundAccntId(strategy.getExtFundAccntId());
		setExtSecAccntId(strategy.getExtSecAccntId());
		setMarket(strategy.getMarket());
		setSecurityId(strategy.getSecurityId());
		setSecurityType(strategy.getSecurityType());
		setSecurityName(strategy.getSecurityName());
		
		setCustomBs(strategy.getType());
		
		getCancelType().setRaw(strategy.getCancelType());
		getPositionEffect().setRaw(strategy.getPositionEffect());
		
		setActiveBenchmark(strategy.getActiveBenchmark());
		setBidRefPriceFormula(strategy.getBidRefPriceFormula());
		setOfferRefPriceFormula(strategy.getOfferRefPriceFormula());
		setBidSpread(strategy.getBidSpread());
		setAskSpread(strategy.getAskSpread());
		setBidUpLimit(strategy.getBidUpLimit());
		setBidFloorLimit(strategy.getBidFloorLimit());
		setOfferUpLimit(strategy.getOfferUpLimit());
		setOfferFloorLimit(strategy.getOfferFloorLimit());
		setBidPriceSlip(strategy.getBidPriceSlip());
		setOfferPriceSlip(strategy.getOfferPriceSlip());
		setMaxDeal(strategy.getMaxDeal());

		setBidQty(strategy.getBidQty());
		setOfferQty(strategy.getOfferQty());
		
		setHedgeBenchmark(strategy.getHedgeBenchmark());
		setBid1HedgePriceFormula(strategy.getBid1HedgePriceFormula());
		setBid2HedgePriceFormula(strategy.getBid2HedgePriceFormula());
		setOffer1HedgePriceFormula(strategy.getOffer1HedgePriceFormula());
		setOffer2HedgePriceFormula(strategy.getOffer2HedgePriceFormula());
		
	}
	
	/**
	 * Copies every setting from another instance. The MxNode values and benchmark objects are
	 * shared by reference, so a later setRaw on one instance's node is seen by the other.
	 */
	private void update(XSwapStrategy strategy) {
		setName(strategy.getName());
		setContextId(strategy.getContextId());
		setType(strategy.getType());
		setStatus(strategy.getStatus());
		setStatusName(strategy.getStatusName());
		setErrorMsg(strategy.getErrorMsg());
		
		setParentExtAccntId(strategy.getParentExtAccntId());
		setExtFundAccntId(strategy.getExtFundAccntId());
		setExtSecAccntId(strategy.getExtSecAccntId());
		setMarket(strategy.getMarket());
		setSecurityId(strategy.getSecurityId());
		setSecurityType(strategy.getSecurityType());
		setSecurityName(strategy.getSecurityName());

		setFilledQty(strategy.getFilledQty());
		
		setTemplate(strategy.isTemplate());
		setShowUpdateBtn(strategy.isShowUpdateBtn());
		// customBs is taken from the source's type raw value, not from the source's own customBs
		// field.
		setCustomBs(strategy.getType().getRaw());
		
		setCancelType(strategy.getCancelType());
		setPositionEffect(strategy.getPositionEffect());
		
		setActiveBenchmark(strategy.getActiveBenchmark());
		setBidRefPriceFormula(strategy.getBidRefPriceFormula());
		setOfferRefPriceFormula(strategy.getOfferRefPriceFormula());
		setAttackBuy(strategy.isAttackBuy());
		setAttackSell(strategy.isAttackSell());
		setBidSpread(strategy.getBidSpread());
		setAskSpread(strategy.getAskSpread());
		setBidUpLimit(strategy.getBidUpLimit());
		setBidFloorLimit(strategy.getBidFloorLimit());
		setOfferUpLimit(strategy.getOfferUpLimit());
		setOfferFloorLimit(strategy.getOfferFloorLimit());
		setBidPriceSlip(strategy.getBidPriceSlip());
		setOfferPriceSlip(strategy.getOfferPriceSlip());
		setMaxDeal(strategy.getMaxDeal());

		setBidQty(strategy.getBidQty());
		setOfferQty(strategy.getOfferQty());
		
		setHedgeBenchmark(strategy.getHedgeBenchmark());
		setBid1HedgePriceFormula(strategy.getBid1HedgePriceFormula());
		setBid2HedgePriceFormula(strategy.getBid2HedgePriceFormula());
		setOffer1HedgePriceFormula(strategy.getOffer1HedgePriceFormula());
		setOffer2HedgePriceFormula(strategy.getOffer2HedgePriceFormula());
	}

	private void update(ContextSettings context) {
		setName(context.getName());
		if (context.getAlgoId() != null) {
			setContextId(context.getAlgoId());
		}

		if (context.getAlgoStatus() != null) {
			// The enum ordinal becomes the raw status key. For example, ordinal 0 gives "0".
			getStatus().setRaw(String.valueOf(context.getAlgoStatus().ordinal()));
		} else {
			// A missing status falls back to raw "2", which also turns on the update button below.
			getStatus().setRaw("2");
		}

		// Must run after the raw status is set, so the name matches the new status and not the
		// previous one.
		setStatusName(getStatus().getValue());

		if (getStatus().getRaw().equals("2")) {
			setShowUpdateBtn(true);
		} else {
			setShowUpdateBtn(false);
		}

		// The type raw value must be set before contextSettingsParse, which copies it into
		// customBs.
		getType().setRaw(String.valueOf(context.getExecModeType())); // Custom Bs
		
		// A null text keeps the previous error message rather than clearing it.
		if (context.getText() != null) {
			setErrorMsg(context.getText());
		}

		setTemplate(context.isTemplate());

		// The details object is turned to JSON and read back as a JsonObject so its "@type" tag
		// can be checked. The same tree is then bound to XSwapContextSettings.
		Gson gson = new Gson();
		String json = gson.toJson(context.getDetails());
		JsonObject jo = gson.fromJson(json, JsonObject.class);
		// A substring match: any "@type" value containing "ContextSettings" is parsed as
		// XSwapContextSettings.
		if (jo.get("@type").getAsString().contains("ContextSettings")) {
			XSwapContextSettings custom = gson.fromJson(jo, XSwapContextSettings.class);
			contextSettingsParse(custom);
		}
	}
	
	/**
	 * Copies account, instrument, pricing, quantity, limit and hedge settings from the typed
	 * context into this object. Optional values are null-checked. Account, instrument, hedge and
	 * max allowed filled quantity are read directly, so they must be present.
	 */
	private void contextSettingsParse(XSwapContextSettings context) {
		// The scale for integer quantities, 10,000,000. For example, a raw 25,000,000 becomes 2.5.
		double base = Math.pow(10, 7);

		setExtFundAccntId(context.getAccount().getExtFundAccntId());
		setExtSecAccntId(
				context.getAccount().getExtSecAccntId());
		setParentExtAccntId(context.getAccount().getParentExtAccntId());
		SecuritySettings security = context.getSecurity();
		setMarket(security.getInstrument().getMarket());
		setSecurityId(security.getInstrument().getSecurityId());
		setSecurityType(security.getInstrument().getSecurityType());
		setSecurityName(security.getInstrument().getSymbol());

		// Uses the type raw value that update(ContextSettings) set just before this call.
		setCustomBs(getType().getRaw());

		// Without a position effect the node keeps its previous raw value.
		if (security.getPositionEffect() != null)
			getPositionEffect().setRaw(String.valueOf(security.getPositionEffect().getValue()));

		setActiveBenchmark(context.getSecurity().getPricSetting());

		// Splits at the later of the last '+' and last '-'. "REF+0.5" gives formula "REF", spread
		// 0.5 and attackBuy true, while "REF-0.5" gives attackBuy false.
		String bidRefPriceFormula = context.getSecurity().getBidRefPriceFormula();
		if (bidRefPriceFormula != null) {
			int add = bidRefPriceFormula.lastIndexOf("+");
			int sub = bidRefPriceFormula.lastIndexOf("-");
			// With no sign both indexes are -1. add > sub is then false, so attackBuy becomes
			// false and the formula and spread stay as they were.
			int indexBid = add > sub ? add : sub;
			setAttackBuy(add > sub);
			
			if(indexBid > -1) {
				setBidRefPriceFormula(bidRefPriceFormula.substring(0, indexBid));
				setBidSpread(Double.parseDouble(bidRefPriceFormula.substring(indexBid + 1)));
			}
			
		}

		// Same split as the bid side, with the flag reversed. "REF-0.2" gives spread 0.2 and
		// attackSell true, while "REF+0.2" or no sign at all gives false.
		String offerRefPriceFormula = context.getSecurity().getOfferRefPriceFormula();
		if (offerRefPriceFormula != null) {
			int add = offerRefPriceFormula.lastIndexOf("+");
			int sub = offerRefPriceFormula.lastIndexOf("-");
			int indexOffer = add > sub ? add : sub;
			setAttackSell(sub > add);
			
			if(indexOffer > -1) {
				setOfferRefPriceFormula(offerRefPriceFormula.substring(0, indexOffer));
				setAskSpread(Double.parseDouble(offerRefPriceFormula.substring(indexOffer + 1)));
			}
		}

		// Null slips leave the previous values in place.
		if (context.getSecurity().getBidPriceSlip() != null)
			setBidPriceSlip(context.getSecurity().getBidPriceSlip());

		if (context.getSecurity().getOfferPriceSlip() != null)
			setOfferPriceSlip(context.getSecurity().getOfferPriceSlip());

		// The integer value is divided by the double base. For example, 30,000,000 gives a max
		// deal of 3.0.
		setMaxDeal(context.getSecurity().getMaxAllowFilledQty().intValue() / base);

		// A missing quantity becomes 0. Otherwise, for example, 15,000,000 gives 1.5.
		Integer bidQty = context.getSecurity().getBidQty();
		setBidQty(bidQty == null ? 0 : bidQty.intValue() / base);
		Integer offerQty = context.getSecurity().getOfferQty();
		setOfferQty(offerQty == null ? 0 : offerQty.intValue() / base);

		// A null limit leaves the previous string in place, and the four limits are handled one by
		// one.
		String bidUpLimit = context.getSecurity().getBidUpLimit();
		if (bidUpLimit != null)
			setBidUpLimit(bidUpLimit);

		String bidFloorLimit = context.getSecurity().getBidFloorLimit();
		if (bidFloorLimit != null)
			setBidFloorLimit(bidFloorLimit);

		String offerUpLimit = context.getSecurity().getOfferUpLimit();
		if (offerUpLimit != null)
			setOfferUpLimit(offerUpLimit);

		String offerFloorLimit = context.getSecurity().getOfferFloorLimit();
		if (offerFloorLimit != null)
			setOfferFloorLimit(offerFloorLimit);

		// Uses the same 10^7 total divisor as maxDeal but with integer division. For example,
		// 25,000,000 / 10000 = 2500, and 2500 / 1000 = 2.
		if (context.getSecurity().getMaxHaveFilledQty() != null)
			setFilledQty(context.getSecurity().getMaxHaveFilledQty().intValue() / 10000 / 1000);

		// Hedge formulas are stored as given, nulls included, unlike the null-checked bid and
		// offer values above.
		setHedgeBenchmark(context.getHedge().getPricSetting());
		setBid1HedgePriceFormula(context.getHedge().getBid1HedgePriceFormula());
		setBid2HedgePriceFormula(context.getHedge().getBid2HedgePriceFormula());
		setOffer1HedgePriceFormula(context.getHedge().getOffer1HedgePriceFormula());
		setOffer2HedgePriceFormula(context.getHedge().getOffer2HedgePriceFormula());

		// The boolean becomes the raw string "true" or "false" on the existing cancel-type node.
		getCancelType().setRaw(String.valueOf(context.getSecurity().isFullFilledCancel()));
	}
	
	/**
	 * Matches equals by hashing only the contextId string. An update can change contextId, so a
	 * stored instance's hash moves while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contextId == null) ? 0 : contextId.get().hashCode());
		return result;
	}

	/**
	 * Two objects are equal when they have the exact same runtime class and the same contextId
	 * string. Every other setting is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		XSwapStrategy other = (XSwapStrategy) obj;
		if (contextId == null) {
			if (other.contextId != null) {
				return false;
			}
		} else if (!contextId.get().equals(other.contextId.get())) {
			return false;
		}

		return true;
	}

	public String getParentExtAccntId() {
		return parentExtAccntId;
	}

	public void setParentExtAccntId(String parentExtAccntId) {
		this.parentExtAccntId = parentExtAccntId;
	}



	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final StringProperty contextIdProperty() {
		return this.contextId;
	}

	public final String getContextId() {
		return this.contextIdProperty().get();
	}

	public final void setContextId(final String contextId) {
		this.contextIdProperty().set(contextId);
	}

	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	/**
	 * Returns the live node. Calling setRaw on it changes this strategy's status in place without
	 * firing a property change.
	 */
	public final MxNode getStatus() {
		return this.statusProperty().get();
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	public final StringProperty errorMsgProperty() {
		return this.errorMsg;
	}

	public final String getErrorMsg() {
		return this.errorMsgProperty().get();
	}

	public final void setErrorMsg(final String errorMsg) {
		this.errorMsgProperty().set(errorMsg);
	}

	public final StringProperty securityIdProperty() {
		return this.securityId;
	}

	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}

	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	public final StringProperty securityNameProperty() {
		return this.securityName;
	}

	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}

	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
	}

	public final ObjectProperty<MxNode> typeProperty() {
		return this.type;
	}

	public final MxNode getType() {
		return this.typeProperty().get();
	}

	public final void setType(final MxNode type) {
		this.typeProperty().set(type);
	}

	public final BooleanProperty showUpdateBtnProperty() {
		return this.showUpdateBtn;
	}

	public final boolean isShowUpdateBtn() {
		return this.showUpdateBtnProperty().get();
	}

	public final void setShowUpdateBtn(final boolean showUpdateBtn) {
		this.showUpdateBtnProperty().set(showUpdateBtn);
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public String getExtFundAccntId() {
		return extFundAccntId;
	}

	public void setExtFundAccntId(String extFundAccntId) {
		this.extFundAccntId = extFundAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	/**
	 * Bindable filled quantity in whole units, set only from another instance or a context update.
	 */
	public final IntegerProperty filledQtyProperty() {
		return this.filledQty;
	}

	public final int getFilledQty() {
		return this.filledQtyProperty().get();
	}

	public final void setFilledQty(final int filledQty) {
		this.filledQtyProperty().set(filledQty);
	}

	/**
	 * Set by each update path from the type raw value, not from an independent source.
	 */
	public String getCustomBs() {
		return customBs;
	}

	public void setCustomBs(String customBs) {
		this.customBs = customBs;
	}

	public String getBid1HedgePriceFormula() {
		return bid1HedgePriceFormula;
	}

	public void setBid1HedgePriceFormula(String bid1HedgePriceFormula) {
		this.bid1HedgePriceFormula = bid1HedgePriceFormula;
	}

	public String getBid2HedgePriceFormula() {
		return bid2HedgePriceFormula;
	}

	public void setBid2HedgePriceFormula(String bid2HedgePriceFormula) {
		this.bid2HedgePriceFormula = bid2HedgePriceFormula;
	}

	public String getOffer1HedgePriceFormula() {
		return offer1HedgePriceFormula;
	}

	public void setOffer1HedgePriceFormula(String offer1HedgePriceFormula) {
		this.offer1HedgePriceFormula = offer1HedgePriceFormula;
	}

	public String getOffer2HedgePriceFormula() {
		return offer2HedgePriceFormula;
	}

	public void setOffer2HedgePriceFormula(String offer2HedgePriceFormula) {
		this.offer2HedgePriceFormula = offer2HedgePriceFormula;
	}

	public double getBidPriceSlip() {
		return bidPriceSlip;
	}

	public void setBidPriceSlip(double bidPriceSlip) {
		this.bidPriceSlip = bidPriceSlip;
	}

	public double getOfferPriceSlip() {
		return offerPriceSlip;
	}

	public void setOfferPriceSlip(double offerPriceSlip) {
		this.offerPriceSlip = offerPriceSlip;
	}

	public ActiveBenchmarkPricingSettings getActiveBenchmark() {
		return activeBenchmark;
	}

	public void setActiveBenchmark(ActiveBenchmarkPricingSettings activeBenchmark) {
		this.activeBenchmark = activeBenchmark;
	}

	public HedgeBenchmarkPricingSettings getHedgeBenchmark() {
		return hedgeBenchmark;
	}

	public void setHedgeBenchmark(HedgeBenchmarkPricingSettings hedgeBenchmark) {
		this.hedgeBenchmark = hedgeBenchmark;
	}

	public String getRefPriceFormula() {
		return refPriceFormula;
	}

	public void setRefPriceFormula(String refPriceFormula) {
		this.refPriceFormula = refPriceFormula;
	}

	public String getHedgePriceFormula() {
		return hedgePriceFormula;
	}

	public void setHedgePriceFormula(String hedgePriceFormula) {
		this.hedgePriceFormula = hedgePriceFormula;
	}

	public final DoubleProperty bidQtyProperty() {
		return this.bidQty;
	}

	public final double getBidQty() {
		return this.bidQtyProperty().get();
	}

	public final void setBidQty(final double bidQty) {
		this.bidQtyProperty().set(bidQty);
	}

	public final DoubleProperty offerQtyProperty() {
		return this.offerQty;
	}

	public final double getOfferQty() {
		return this.offerQtyProperty().get();
	}

	public final void setOfferQty(final double offerQty) {
		this.offerQtyProperty().set(offerQty);
	}

	/**
	 * Bindable max deal, already divided by 10^7 when it comes from a context.
	 */
	public final DoubleProperty maxDealProperty() {
		return this.maxDeal;
	}

	public final double getMaxDeal() {
		return this.maxDealProperty().get();
	}

	public final void setMaxDeal(final double maxDeal) {
		this.maxDealProperty().set(maxDeal);
	}

	public final ObjectProperty<MxNode> positionEffectProperty() {
		return this.positionEffect;
	}

	public final MxNode getPositionEffect() {
		return this.positionEffectProperty().get();
	}

	public final void setPositionEffect(final MxNode positionEffect) {
		this.positionEffectProperty().set(positionEffect);
	}

	public final StringProperty bidRefPriceFormulaProperty() {
		return this.bidRefPriceFormula;
	}

	public final String getBidRefPriceFormula() {
		return this.bidRefPriceFormulaProperty().get();
	}

	public final void setBidRefPriceFormula(final String bidRefPriceFormula) {
		this.bidRefPriceFormulaProperty().set(bidRefPriceFormula);
	}

	public final StringProperty offerRefPriceFormulaProperty() {
		return this.offerRefPriceFormula;
	}

	public final String getOfferRefPriceFormula() {
		return this.offerRefPriceFormulaProperty().get();
	}

	public final void setOfferRefPriceFormula(final String offerRefPriceFormula) {
		this.offerRefPriceFormulaProperty().set(offerRefPriceFormula);
	}

	public final ObjectProperty<MxNode> cancelTypeProperty() {
		return this.cancelType;
	}

	public final MxNode getCancelType() {
		return this.cancelTypeProperty().get();
	}

	public final void setCancelType(final MxNode cancelType) {
		this.cancelTypeProperty().set(cancelType);
	}


	/**
	 * Always the unsigned bid spread. The sign comes from isAttackBuy.
	 */
	public double getBidSpread() {
		return bidSpread;
	}

	public void setBidSpread(double bidSpread) {
		this.bidSpread = bidSpread;
	}

	public double getAskSpread() {
		return askSpread;
	}

	public void setAskSpread(double askSpread) {
		this.askSpread = askSpread;
	}

	/**
	 * True when the bid formula's last operator was '+'.
	 */
	public boolean isAttackBuy() {
		return attackBuy;
	}

	public void setAttackBuy(boolean attackBuy) {
		this.attackBuy = attackBuy;
	}

	/**
	 * True when the offer formula's last operator was '-', the reverse of the bid rule.
	 */
	public boolean isAttackSell() {
		return attackSell;
	}

	public void setAttackSell(boolean attackSell) {
		this.attackSell = attackSell;
	}

	public String getBidUpLimit() {
		return bidUpLimit;
	}

	public void setBidUpLimit(String bidUpLimit) {
		this.bidUpLimit = bidUpLimit;
	}

	public String getBidFloorLimit() {
		return bidFloorLimit;
	}

	public void setBidFloorLimit(String bidFloorLimit) {
		this.bidFloorLimit = bidFloorLimit;
	}

	public String getOfferUpLimit() {
		return offerUpLimit;
	}

	public void setOfferUpLimit(String offerUpLimit) {
		this.offerUpLimit = offerUpLimit;
	}

	public String getOfferFloorLimit() {
		return offerFloorLimit;
	}

	public void setOfferFloorLimit(String offerFloorLimit) {
		this.offerFloorLimit = offerFloorLimit;
	}

	/**
	 * Bindable status text. It is refreshed only when update copies or recomputes it.
	 */
	public final StringProperty statusNameProperty() {
		return this.statusName;
	}

	public final String getStatusName() {
		return this.statusNameProperty().get();
	}

	public final void setStatusName(final String statusName) {
		this.statusNameProperty().set(statusName);
	}

}
