/*
 * Holds one strategy context's settings and live state, partly as JavaFX properties that listeners
 * can observe and partly as plain fields, and refreshes them in place. The public update(Object)
 * picks a private overload by runtime type: a protobuf PStrategy.ContextSettings message, another
 * FutureAlgo, or a FutureAlgoSerialize snapshot. Any other type is ignored. The message path
 * unpacks an Any detail into PAlgo.AlgoContextSettings. It then derives the bid and ask spreads
 * and the reference price types from the custom price formula strings with getSpreadByFormula and
 * parse. Equality and hashing rest on the context id alone.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PAlgo;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;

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

/**
 * Mutable and unsynchronized; each JavaFX property set notifies that property's listeners on
 * whatever thread calls the update method.
 */
public class FutureAlgo extends MxSelObj implements Serializable {

	/**
	 * Writer and reader must agree on this value; a mismatch makes Java deserialization fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -5343627064063654418L;

	/**
	 * Records failures that the update paths and the two formula parsers otherwise swallow instead
	 * of rethrowing.
	 */
	private static final Logger logger = LogManager.getLogger(FutureAlgo.class);

	/**
	 * //////////////////////
	 * 
	 * algo tag
	 * 
	 * **********************
	 **/

	// context id
	private StringProperty contextId = new SimpleStringProperty("");

	// security id
	private StringProperty security = new SimpleStringProperty("");

	// market
	String market = new String("");

	// security type
	String securityType = new String("");

	// strategy type
	private ObjectProperty<MxNode> tacticsType = new SimpleObjectProperty<MxNode>(new MxNode());

	/**
	 * Raw value becomes the security block's fullFilledCancel boolean as text; starts as a
	 * "strategy_cancel_type" node with raw "false".
	 */
	private ObjectProperty<MxNode> cancelType = new SimpleObjectProperty<MxNode>(new MxNode());

	/**
	 * The message carries the name as bytes; update(ContextSettings) decodes it as UTF-8 before
	 * storing it here.
	 */
	private StringProperty name = new SimpleStringProperty("");

	/**
	 * Raw value is the context state number written as a decimal string; the exact text "2" is
	 * what turns showUpdateBtn on.
	 */
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>(new MxNode());

	/**
	 * Copied from the message or another FutureAlgo; update(FutureAlgoSerialize) leaves it
	 * unchanged.
	 */
	private StringProperty errorMsg = new SimpleStringProperty("");

	/**
	 * Derived, not received: update(ContextSettings) sets it true only when the status raw value
	 * equals "2", and false for any other value.
	 */
	private BooleanProperty showUpdateBtn = new SimpleBooleanProperty(false);

	/**
	 * Plain field with no listeners; the message path sets it true only when the setting status
	 * value is exactly 1.
	 */
	private boolean inExe = false;

	/**
	 * //////////////////////
	 * 
	 * account tag
	 * 
	 * **********************
	 **/

	private int index;

	/**
	 * Filled from the account block of the unpacked algo settings; as plain fields, changes here
	 * notify no bindings.
	 */
	private String extFundAccntId = new String("");

	private String extSecAccntId = new String("");

	/**
	 * The message path never sets this; only copies from another FutureAlgo or a snapshot change
	 * it.
	 */
	private StringProperty investorId = new SimpleStringProperty("");

	private StringProperty investorSecId = new SimpleStringProperty("");

	/**
	 * //////////////////////
	 * 
	 * algo tag
	 * 
	 * **********************
	 **/
	// bid ref price custom
	private String bidRefPriceCustom;

	// offer ref price custom
	private String offerRefPriceCustom;

	// bid ref price
	private ObjectProperty<MxNode> bidRefPrice = new SimpleObjectProperty<MxNode>(new MxNode());

	// offer ref price
	private ObjectProperty<MxNode> offerRefPrice = new SimpleObjectProperty<MxNode>(new MxNode());

	// bid spread
	private DoubleProperty bidSpread = new SimpleDoubleProperty();

	// offer spread
	private DoubleProperty askSpread = new SimpleDoubleProperty();

	// price slippage
	private double priceSlip;

	// bid ref qty str
	private StringProperty bidRefQtyStr = new SimpleStringProperty("");

	// offer ref qty str
	private StringProperty askRefQtyStr = new SimpleStringProperty("");

	// bid ref qty
	private IntegerProperty bidRefQty = new SimpleIntegerProperty();

	// ask ref qty
	private IntegerProperty askRefQty = new SimpleIntegerProperty();

	// max allow filled qty
	private IntegerProperty maxAllowFilledQty = new SimpleIntegerProperty();

	// max have filled qty
	private IntegerProperty maxHaveFilledQty = new SimpleIntegerProperty();

	// max allowed exposure
	private IntegerProperty maxAllowExposure = new SimpleIntegerProperty();

	// current exposure
	private IntegerProperty currentExposure = new SimpleIntegerProperty();

	/**
	 * Holds the enum number of the message's sh flag as a decimal string, not the enum name.
	 */
	private String shFlag = new String("");

	// 开平标志
	private String ocFlag = new String("");

	/**
	 * Taken from the security block's delay flag, or copied from another FutureAlgo or a snapshot.
	 */
	private boolean delay = false;

	// 风险曝光
	private ObjectProperty<MxNode> exposureEnable = new SimpleObjectProperty<MxNode>(new MxNode());

	/**
	 * //////////////////////
	 * 
	 * adjust function tag
	 * 
	 * **********************
	 **/

	// direction adjust function
	private StringProperty directionFunction = new SimpleStringProperty("");

	// idx direction adjust effect
	private double directionMaxEffect;

	// bid adjust limit and bid fixed adjust value
	private String adjustLimit;

	// spread protect function
	private StringProperty spreadProtectionFunction = new SimpleStringProperty("");

	// wk spread protect function effect
	private double boundEffect;

	// bid spread protect limit and bid spread fixed protect value
	private double fuseLimit;

	/**
	 * This and the three result fields below change only when copying from another FutureAlgo; the
	 * message and snapshot paths leave them as they are.
	 */
	private DoubleProperty directionResult = new SimpleDoubleProperty();

	private DoubleProperty directionFinal = new SimpleDoubleProperty();

	private DoubleProperty protectionResult = new SimpleDoubleProperty();

	private DoubleProperty protectionFinal = new SimpleDoubleProperty();

	/**
	 * //////////////////////
	 * 
	 * hedge tag
	 * 
	 * **********************
	 **/

	// position adjust
	private ObjectProperty<MxNode> positonAdjustMode = new SimpleObjectProperty<MxNode>(new MxNode());

	/**
	 * The hedge fields are refreshed from the hedge block of the algo settings when the message
	 * path runs.
	 */
	private String hedgeContract;

	private String longHedgePriceCustom;

	private String shortHedgePriceCustom;

	private int algoContractQtyScale;

	private int hedgeContractQtyScale;

	private int timeoutFill;

	private double stoplossFill;

	/**
	 * ///////////////////////
	 * 
	 * position adjust tag
	 * 
	 * ********************
	 **/
	// trigger when position reach tolerance+Bid or reach tolerance-
	private int triggerPositon;

	/**
	 * Stored as the message's text; nothing in this class parses it.
	 */
	private String bidAdjust;

	private String askAdjust;

	/**
	 * Gives each typed field a node made for a lookup key and an initial raw value. The message
	 * and snapshot paths only call setRaw on these nodes, so they keep acting on the nodes built
	 * here. update(FutureAlgo) instead swaps in the source's nodes.
	 */
	public FutureAlgo() {
		MxNode node = new MxNode().load("future_strategy_price_type", "");
		setBidRefPrice(node);

		node = new MxNode().load("future_strategy_price_type", "");
		setOfferRefPrice(node);

		node = new MxNode().load("status_strategy", "");
		setStatus(node);

		node = new MxNode().load("future_algo_type", "");
		setTacticsType(node);

		// Position adjust mode starts with raw "0", while the other loaded nodes start with an
		// empty raw value.
		node = new MxNode().load("position_adjust_mode", "0");
		setPositonAdjustMode(node);

		// These two come from MxNodeFactory rather than load, and both start from the text
		// "false".
		node = MxNodeFactory.create("exposure_enable", "false");
		this.setExposureEnable(node);

		node = MxNodeFactory.create("strategy_cancel_type", "false");
		this.setCancelType(node);

		// No update method writes index, so 999 stays until setIndex is called.
		this.index = 999;
	}

	/**
	 * instanceof is false for null, so a null argument falls through every branch and nothing
	 * changes. A protobuf decode failure in the message path is printed and logged, not rethrown.
	 * Any fields set before the failure keep their new values.
	 */
	public void update(Object obj) {
		if (obj instanceof PStrategy.ContextSettings) {
			PStrategy.ContextSettings contextSettings = PStrategy.ContextSettings.class.cast(obj);
			try {
				update(contextSettings);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		} else if (obj instanceof FutureAlgo) {
			FutureAlgo futureAlgo = FutureAlgo.class.cast(obj);
			update(futureAlgo);
		} else if (obj instanceof FutureAlgoSerialize) {
			FutureAlgoSerialize serialize = FutureAlgoSerialize.class.cast(obj);
			update(serialize);
		}
	}

	/**
	 * Copies every instance field except index. The typed MxNode fields are copied by reference,
	 * so afterwards both objects hold the same node instances and a setRaw on one shows in the
	 * other. Properties are set one at a time, so listeners can observe a mix of old and new
	 * values partway through.
	 */
	private void update(FutureAlgo source) {
		setContextId(source.getContextId());
		setSecurity(source.getSecurity());
		setMarket(source.getMarket());
		setSecurityType(source.getSecurityType());
		setTacticsType(source.getTacticsType());
		setName(source.getName());
		setStatus(source.getStatus());
		setErrorMsg(source.getErrorMsg());
		setShowUpdateBtn(source.isShowUpdateBtn());
		setInExe(source.isInExe());

		setExtFundAccntId(source.getExtFundAccntId());
		setExtSecAccntId(source.getExtSecAccntId());
		setInvestorId(source.getInvestorId());
		setInvestorSecId(source.getInvestorSecId());

		setBidRefPriceCustom(source.getBidRefPriceCustom());
		setOfferRefPriceCustom(source.getOfferRefPriceCustom());
		setBidRefPrice(source.getBidRefPrice());
		setOfferRefPrice(source.getOfferRefPrice());
		setBidSpread(source.getBidSpread());
		setAskSpread(source.getAskSpread());
		setPriceSlip(source.getPriceSlip());
		// Only this path copies the integer reference quantities; the message and snapshot paths
		// fill only the string forms.
		setBidRefQty(source.getBidRefQty());
		setAskRefQty(source.getAskRefQty());
		setBidRefQtyStr(source.getBidRefQtyStr());
		setAskRefQtyStr(source.getAskRefQtyStr());
		setMaxAllowFilledQty(source.getMaxAllowFilledQty());
		setMaxHaveFilledQty(source.getMaxHaveFilledQty());
		setMaxAllowExposure(source.getMaxAllowExposure());
		setCurrentExposure(source.getCurrentExposure());
		setShFlag(source.getShFlag());
		setOcFlag(source.getOcFlag());

		setDirectionFunction(source.getDirectionFunction());
		setDirectionMaxEffect(source.getDirectionMaxEffect());
		setAdjustLimit(source.getAdjustLimit());

		setSpreadProtectionFunction(source.getSpreadProtectionFunction());
		setBoundEffect(source.getBoundEffect());
		setFuseLimit(source.getFuseLimit());

		setDirectionResult(source.getDirectionResult());
		setDirectionFinal(source.getDirectionFinal());
		setProtectionResult(source.getProtectionResult());
		setProtectionFinal(source.getProtectionFinal());

		setPositonAdjustMode(source.getPositonAdjustMode());
		setHedgeContract(source.getHedgeContract());
		setLongHedgePriceCustom(source.getLongHedgePriceCustom());
		setShortHedgePriceCustom(source.getShortHedgePriceCustom());
		setAlgoContractQtyScale(source.getAlgoContractQtyScale());
		setHedgeContractQtyScale(source.getHedgeContractQtyScale());
		setTimeoutFill(source.getTimeoutFill());
		setStoplossFill(source.getStoplossFill());
		setTriggerPositon(source.getTriggerPositon());
		setBidAdjust(source.getBidAdjust());
		setAskAdjust(source.getAskAdjust());

		setDelay(source.isDelay());
		setCancelType(source.getCancelType());
		setExposureEnable(source.getExposureEnable());
	}

	/**
	 * Sets the top-level fields first and only then decodes the details. If unpack throws, name,
	 * id, status, type, error and inExe have already changed. A details payload of any other type
	 * leaves the account, adjust, hedge, position and security fields as they were.
	 */
	private void update(PStrategy.ContextSettings settings) throws InvalidProtocolBufferException {
		// name and context id
		setName(settings.getName().toStringUtf8());
		setContextId(settings.getContextId());

		// ctx state
		this.getStatus().setRaw(String.valueOf(settings.getCtxStateValue()));
		// Compared as text, so only the exact string "2" enables the update button.
		if (this.getStatus().getRaw().equals("2")) {
			setShowUpdateBtn(true);
		} else {
			setShowUpdateBtn(false);
		}

		// strategy tatic type
		this.getTacticsType().setRaw(String.valueOf(settings.getStrategyTypeValue()));

		// ctx error message
		setErrorMsg(settings.getErrorMsg());
		// context is in exe
		setInExe(((settings.getCtxSettingStatusValue() == 1) ? true : false));

		// context detail
		Any any = settings.getDetails();
		// Any.is compares the packed type URL without decoding, so unpack below runs only for the
		// matching message type.
		if (any.is(PAlgo.AlgoContextSettings.class)) {
			PAlgo.AlgoContextSettings algoContextSettings = any.unpack(PAlgo.AlgoContextSettings.class);
			if (algoContextSettings.getAccount() != null) {
				setExtFundAccntId(algoContextSettings.getAccount().getExtFundAccntId());
				setExtSecAccntId(algoContextSettings.getAccount().getExtSecAccntId());
			}

			if (algoContextSettings.getAdjustFunctionSetting() != null) {
				setDirectionFunction(algoContextSettings.getAdjustFunctionSetting().getDirectionFunction());
				setDirectionMaxEffect(algoContextSettings.getAdjustFunctionSetting().getDirectionMaxEffect());
				// The message's bid adjust limit is the only source of adjustLimit; no ask-side
				// limit is read here.
				setAdjustLimit(algoContextSettings.getAdjustFunctionSetting().getBidAdjustLimit());
				setSpreadProtectionFunction(algoContextSettings.getAdjustFunctionSetting().getSpreadProtectionFunction());
				setBoundEffect(algoContextSettings.getAdjustFunctionSetting().getBoundEffect());
				setFuseLimit(algoContextSettings.getAdjustFunctionSetting().getFuseLimit());
			}

			if (algoContextSettings.getHedge() != null) {
				setHedgeContract(algoContextSettings.getHedge().getHedgeContract());
				setLongHedgePriceCustom(algoContextSettings.getHedge().getLongHedgePriceCustom());
				setShortHedgePriceCustom(algoContextSettings.getHedge().getShortHedgePriceCustom());
				setAlgoContractQtyScale(algoContextSettings.getHedge().getAlgoContractQtyScale());
				setHedgeContractQtyScale(algoContextSettings.getHedge().getHedgeContractQtyScale());
				setHedgeContract(algoContextSettings.getHedge().getHedgeContract());

				// Fill timeout and stop loss come from the same hedge block as the contract and
				// the quantity scales.
				setTimeoutFill(algoContextSettings.getHedge().getTimeoutFill());
				setStoplossFill(algoContextSettings.getHedge().getStoplossFill());

			}

			if (algoContextSettings.getPositionAdjust() != null) {
				// The position adjust block supplies the trigger and both adjust strings, stored
				// without conversion.
				setTriggerPositon(algoContextSettings.getPositionAdjust().getTriggerPositon());
				setBidAdjust(algoContextSettings.getPositionAdjust().getBidAdjust());
				setAskAdjust(algoContextSettings.getPositionAdjust().getAskAdjust());
			}

			if (algoContextSettings.getSecurity() != null) {
				// context has security
				setSecurity(algoContextSettings.getSecurity().getInstrument().getSecurityId()); // exchange code id with security id
				setMarket(algoContextSettings.getSecurity().getInstrument().getMarket()); // market
				setSecurityType(algoContextSettings.getSecurity().getInstrument().getSecurityType()); // security type
				// context price slip
				setPriceSlip(algoContextSettings.getSecurity().getBidPriceSlip());
				// context ref price and ref qty
				// set bid offer custom
				setBidRefPriceCustom(algoContextSettings.getSecurity().getBidRefPriceCustom());
				// Both formulas must be stored before the spread parsing below, which reads them
				// back through the getters.
				setOfferRefPriceCustom(algoContextSettings.getSecurity().getOfferRefPriceCustom());

				// This must run after both custom formulas are set, because the spreads are parsed
				// from this object's fields and not from the message. If a formula is not numeric
				// after its sign, the error is logged, that spread keeps its old value, and the
				// rest of the message is still applied.
				try {
					setBidSpread(getSpreadByFormula(this.getBidRefPriceCustom()));
				} catch (NumberFormatException e) {
					logger.error(e.getMessage(), e);
				}
				try {
					setAskSpread(getSpreadByFormula(this.getOfferRefPriceCustom()));
				} catch (NumberFormatException e) {
					logger.error(e.getMessage(), e);
				}

				// Reference quantities arrive as strings and go only to the Str properties;
				// bidRefQty and askRefQty keep their previous values.
				setBidRefQtyStr(algoContextSettings.getSecurity().getBidRefQty());
				setAskRefQtyStr(algoContextSettings.getSecurity().getAskRefQty());

				// The Value getters return the enum numbers, so both flags hold digits, including
				// numbers the generated enum has no constant for.
				setShFlag(String.valueOf(algoContextSettings.getSecurity().getShFlagValue()));
				setOcFlag(String.valueOf(algoContextSettings.getSecurity().getPositionEffectValue()));

				// context security info: max allow filled qty, max have filled
				// qty,
				// max allow exposure, current exposure
				setMaxAllowFilledQty(algoContextSettings.getSecurity().getMaxAllowFilledQty());
				setMaxHaveFilledQty(algoContextSettings.getSecurity().getMaxHaveFilledQty());
				setMaxAllowExposure(algoContextSettings.getSecurity().getMaxAllowExposure());
				setCurrentExposure(algoContextSettings.getSecurity().getCurrentExposure());

				setDelay(algoContextSettings.getSecurity().getDelay());
				// String.valueOf on a boolean yields "true" or "false", the same form as the
				// constructor's initial "false".
				this.getCancelType().setRaw(String.valueOf(algoContextSettings.getSecurity().getFullFilledCancel()));

				this.getExposureEnable().setRaw(String.valueOf(algoContextSettings.getSecurity().getExposureEnable()));

				// bid and offer ref price type taken from the custom formulas
				String bidRef = parse(algoContextSettings.getSecurity().getBidRefPriceCustom());
				// Example: a bid formula "ref.last + 0.5" gives raw "last" here and a bid spread
				// of 0.5 from getSpreadByFormula above.
				this.getBidRefPrice().setRaw(bidRef);

				String offerRef = parse(algoContextSettings.getSecurity().getOfferRefPriceCustom());
				this.getOfferRefPrice().setRaw(offerRef);

			}

			// Runs whether or not the security block was present, but only when the details are
			// AlgoContextSettings.
			this.getPositonAdjustMode().setRaw(String.valueOf(algoContextSettings.getPositonAdjustMode()));
		}
	}

	/**
	 * Reads the number after the first '+', or, when there is no '+', the number after the first
	 * '-' with its sign flipped. Examples: "ref.last + 0.5" gives 0.5 and "ref.last-2" gives -2.0.
	 * A formula with no sign, or with its sign at position 0 such as "+1", gives 0.0. Text after
	 * the sign that is not a number throws NumberFormatException to the caller.
	 */
	private double getSpreadByFormula(String bidRefPriceCustom) {
		int index = bidRefPriceCustom.indexOf('+');
		boolean isNegative = false;
		if (index < 0) {
			index = bidRefPriceCustom.indexOf('-');
			// isNegative is set even when no '-' exists, but then index is -1, the parse below is
			// skipped and the result stays 0.0.
			isNegative = true;
		}
		double spread = 0.0D;
		if (index > 0) {
			spread = Double.valueOf(bidRefPriceCustom.substring(index + 1).trim());
			if (isNegative) {
				// Reparses with a leading minus instead of negating, so "2" becomes -2.0; the
				// unsigned parse above must succeed first for this line to be reached.
				spread = Double.valueOf("-" + bidRefPriceCustom.substring(index + 1).trim());
			}
		}
		return spread;
	}

	/**
	 * Takes the coded fields as raw strings and writes them into the existing nodes with setRaw
	 * rather than replacing the nodes. Status, error message, update-button flag, both reference
	 * price types, the integer reference quantities and the four direction and protection values
	 * are left untouched. The spreads are copied as stored, not recomputed from the formulas.
	 */
	private void update(FutureAlgoSerialize source) {
		setContextId(source.getContextId());
		setSecurity(source.getSecurity());
		setMarket(source.getMarket());
		setSecurityType(source.getSecurityType());
		this.getTacticsType().setRaw(source.getTacticsType());
		setName(source.getName());
		setInExe(source.isInExe());

		setExtFundAccntId(source.getExtFundAccntId());
		setExtSecAccntId(source.getExtSecAccntId());
		setInvestorId(source.getInvestorId());
		setInvestorSecId(source.getInvestorSecId());

		setBidRefPriceCustom(source.getBidRefPriceCustom());
		setOfferRefPriceCustom(source.getOfferRefPriceCustom());
		setBidSpread(source.getBidSpread());
		setAskSpread(source.getAskSpread());
		setPriceSlip(source.getPriceSlip());
		// The snapshot's reference quantities feed the string properties, as in the message path.
		setBidRefQtyStr(source.getBidRefQty());
		setAskRefQtyStr(source.getAskRefQty());
		setMaxAllowFilledQty(source.getMaxAllowFilledAty());
		setMaxHaveFilledQty(source.getMaxHaveFilledQty());
		setMaxAllowExposure(source.getMaxAllowExposure());
		setCurrentExposure(source.getCurrentExposure());
		setShFlag(source.getShFlag());
		setOcFlag(source.getOcFlag());

		setDirectionFunction(source.getDirectionFunction());
		setDirectionMaxEffect(source.getDirectionMaxEffect());
		setAdjustLimit(source.getAdjustLimit());

		setSpreadProtectionFunction(source.getSpreadProtectionFunction());
		setBoundEffect(source.getBoundEffect());
		setFuseLimit(source.getFuseLimit());

		this.getPositonAdjustMode().setRaw(source.getPositonAdjustMode());
		setHedgeContract(source.getHedgeContract());
		setLongHedgePriceCustom(source.getLongHedgePriceCustom());
		setShortHedgePriceCustom(source.getShortHedgePriceCustom());
		setAlgoContractQtyScale(source.getAlgoContractQtyScale());
		setHedgeContractQtyScale(source.getHedgeContractQtyScale());
		setTimeoutFill(source.getTimeoutFill());
		setStoplossFill(source.getStoplossFill());
		setTriggerPositon(source.getTriggerPositon());
		setBidAdjust(source.getBidAdjust());
		setAskAdjust(source.getAskAdjust());

		setDelay(source.isDelay());
		this.getCancelType().setRaw(source.getCancelType());
		this.getExposureEnable().setRaw(source.getExposureEnable());
	}

	/**
	 * Returns the trimmed text between the first '.' and the sign that getSpreadByFormula uses:
	 * the first '+', or else the first '-'. With no sign after position 0, it returns everything
	 * after that '.'. With no '.', the text starts at position 0. Examples: "ref.bid - 1" gives
	 * "bid", "ref.last" gives "last", and "last" gives "last". Any exception, such as a null input
	 * or "last+0.5" where the first '.' lies after the sign, is logged without its stack trace and
	 * yields an empty string.
	 */
	private String parse(String bidRefPriceCustom) {
		try {
			int index1 = bidRefPriceCustom.indexOf('.');
			int index2 = bidRefPriceCustom.indexOf('+');
			if (index2 < 0) {
				index2 = bidRefPriceCustom.indexOf('-');
			}
			if (index2 > 0) {
				return bidRefPriceCustom.substring(index1 + 1, index2).trim();
			}
			return bidRefPriceCustom.substring(index1 + 1).trim();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return "";
	}

	/**
	 * Uses only the context id string, matching equals. Changing the id of an instance held in a
	 * HashSet or as a HashMap key moves it to another bucket, so later lookups miss it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contextId == null) ? 0 : contextId.get().hashCode());
		return result;
	}

	/**
	 * Two instances are equal when their context id strings are equal, whatever their other fields
	 * hold; getClass must match exactly, so an instance of a subclass never equals a plain
	 * FutureAlgo.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FutureAlgo other = (FutureAlgo) obj;
		if (contextId == null) {
			if (other.contextId != null)
				return false;
		} else if (!contextId.get().equals(other.contextId.get()))
			return false;
		return true;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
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

	public final StringProperty securityProperty() {
		return this.security;
	}

	public final String getSecurity() {
		return this.securityProperty().get();
	}

	public final void setSecurity(final String security) {
		this.securityProperty().set(security);
	}

	public final ObjectProperty<MxNode> tacticsTypeProperty() {
		return this.tacticsType;
	}

	/**
	 * Returns the live node; the message path writes the strategy type number into it with setRaw,
	 * so callers holding it see the change.
	 */
	public final MxNode getTacticsType() {
		return this.tacticsTypeProperty().get();
	}

	public final void setTacticsType(final MxNode tacticsType) {
		this.tacticsTypeProperty().set(tacticsType);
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

	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	public final MxNode getStatus() {
		return this.statusProperty().get();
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

	public final BooleanProperty showUpdateBtnProperty() {
		return this.showUpdateBtn;
	}

	public final boolean isShowUpdateBtn() {
		return this.showUpdateBtnProperty().get();
	}

	public final void setShowUpdateBtn(final boolean showUpdateBtn) {
		this.showUpdateBtnProperty().set(showUpdateBtn);
	}

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}

	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}

	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}

	public final ObjectProperty<MxNode> bidRefPriceProperty() {
		return this.bidRefPrice;
	}

	/**
	 * After the message path, the node's raw value is the price-type text that parse cuts from the
	 * bid formula.
	 */
	public final MxNode getBidRefPrice() {
		return this.bidRefPriceProperty().get();
	}

	public final void setBidRefPrice(final MxNode bidRefPrice) {
		this.bidRefPriceProperty().set(bidRefPrice);
	}

	public final ObjectProperty<MxNode> offerRefPriceProperty() {
		return this.offerRefPrice;
	}

	public final MxNode getOfferRefPrice() {
		return this.offerRefPriceProperty().get();
	}

	public final void setOfferRefPrice(final MxNode offerRefPrice) {
		this.offerRefPriceProperty().set(offerRefPrice);
	}

	public final DoubleProperty bidSpreadProperty() {
		return this.bidSpread;
	}

	public final double getBidSpread() {
		return this.bidSpreadProperty().get();
	}

	public final void setBidSpread(final double bidSpread) {
		this.bidSpreadProperty().set(bidSpread);
	}

	public final DoubleProperty askSpreadProperty() {
		return this.askSpread;
	}

	public final double getAskSpread() {
		return this.askSpreadProperty().get();
	}

	public final void setAskSpread(final double askSpread) {
		this.askSpreadProperty().set(askSpread);
	}

	public final IntegerProperty bidRefQtyProperty() {
		return this.bidRefQty;
	}

	public final int getBidRefQty() {
		return this.bidRefQtyProperty().get();
	}

	public final void setBidRefQty(final int bidRefQty) {
		this.bidRefQtyProperty().set(bidRefQty);
	}

	public final IntegerProperty askRefQtyProperty() {
		return this.askRefQty;
	}

	public final int getAskRefQty() {
		return this.askRefQtyProperty().get();
	}

	public final void setAskRefQty(final int askRefQty) {
		this.askRefQtyProperty().set(askRefQty);
	}

	public final IntegerProperty maxAllowFilledQtyProperty() {
		return this.maxAllowFilledQty;
	}

	public final int getMaxAllowFilledQty() {
		return this.maxAllowFilledQtyProperty().get();
	}

	public final void setMaxAllowFilledQty(final int maxAllowFilledAty) {
		this.maxAllowFilledQtyProperty().set(maxAllowFilledAty);
	}

	public final IntegerProperty maxHaveFilledQtyProperty() {
		return this.maxHaveFilledQty;
	}

	public final int getMaxHaveFilledQty() {
		return this.maxHaveFilledQtyProperty().get();
	}

	public final void setMaxHaveFilledQty(final int maxHaveFilledQty) {
		this.maxHaveFilledQtyProperty().set(maxHaveFilledQty);
	}

	public final IntegerProperty maxAllowExposureProperty() {
		return this.maxAllowExposure;
	}

	public final int getMaxAllowExposure() {
		return this.maxAllowExposureProperty().get();
	}

	public final void setMaxAllowExposure(final int maxAllowExposure) {
		this.maxAllowExposureProperty().set(maxAllowExposure);
	}

	public final IntegerProperty currentExposureProperty() {
		return this.currentExposure;
	}

	public final int getCurrentExposure() {
		return this.currentExposureProperty().get();
	}

	public final void setCurrentExposure(final int currentExposure) {
		this.currentExposureProperty().set(currentExposure);
	}

	public final ObjectProperty<MxNode> positonAdjustModeProperty() {
		return this.positonAdjustMode;
	}

	public final MxNode getPositonAdjustMode() {
		return this.positonAdjustModeProperty().get();
	}

	public final void setPositonAdjustMode(final MxNode positonAdjustMode) {
		this.positonAdjustModeProperty().set(positonAdjustMode);
	}

	public String getBidRefPriceCustom() {
		return bidRefPriceCustom;
	}

	public void setBidRefPriceCustom(String bidRefPriceCustom) {
		this.bidRefPriceCustom = bidRefPriceCustom;
	}

	public String getOfferRefPriceCustom() {
		return offerRefPriceCustom;
	}

	public void setOfferRefPriceCustom(String offerRefPriceCustom) {
		this.offerRefPriceCustom = offerRefPriceCustom;
	}

	public double getPriceSlip() {
		return priceSlip;
	}

	/**
	 * The message path supplies only the security block's bid price slip; no separate ask slip is
	 * stored.
	 */
	public void setPriceSlip(double priceSlip) {
		this.priceSlip = priceSlip;
	}

	public String getShFlag() {
		return shFlag;
	}

	public void setShFlag(String shFlag) {
		this.shFlag = shFlag;
	}

	public String getOcFlag() {
		return ocFlag;
	}

	public void setOcFlag(String ocFlag) {
		this.ocFlag = ocFlag;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public double getDirectionMaxEffect() {
		return directionMaxEffect;
	}

	public void setDirectionMaxEffect(double directionMaxEffect) {
		this.directionMaxEffect = directionMaxEffect;
	}

	public String getAdjustLimit() {
		return adjustLimit;
	}

	public void setAdjustLimit(String adjustLimit) {
		this.adjustLimit = adjustLimit;
	}

	public double getBoundEffect() {
		return boundEffect;
	}

	public void setBoundEffect(double boundEffect) {
		this.boundEffect = boundEffect;
	}

	public double getFuseLimit() {
		return fuseLimit;
	}

	public void setFuseLimit(double fuseLimit) {
		this.fuseLimit = fuseLimit;
	}

	public String getHedgeContract() {
		return hedgeContract;
	}

	public void setHedgeContract(String hedgeContract) {
		this.hedgeContract = hedgeContract;
	}

	public String getLongHedgePriceCustom() {
		return longHedgePriceCustom;
	}

	public void setLongHedgePriceCustom(String longHedgePriceCustom) {
		this.longHedgePriceCustom = longHedgePriceCustom;
	}

	public String getShortHedgePriceCustom() {
		return shortHedgePriceCustom;
	}

	public void setShortHedgePriceCustom(String shortHedgePriceCustom) {
		this.shortHedgePriceCustom = shortHedgePriceCustom;
	}

	public boolean isInExe() {
		return inExe;
	}

	public void setInExe(boolean inExe) {
		this.inExe = inExe;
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

	public int getAlgoContractQtyScale() {
		return algoContractQtyScale;
	}

	public void setAlgoContractQtyScale(int algoContractQtyScale) {
		this.algoContractQtyScale = algoContractQtyScale;
	}

	public int getHedgeContractQtyScale() {
		return hedgeContractQtyScale;
	}

	public void setHedgeContractQtyScale(int hedgeContractQtyScale) {
		this.hedgeContractQtyScale = hedgeContractQtyScale;
	}

	public int getTimeoutFill() {
		return timeoutFill;
	}

	public void setTimeoutFill(int timeoutFill) {
		this.timeoutFill = timeoutFill;
	}

	public double getStoplossFill() {
		return stoplossFill;
	}

	public void setStoplossFill(double stoplossFill) {
		this.stoplossFill = stoplossFill;
	}

	public int getTriggerPositon() {
		return triggerPositon;
	}

	public void setTriggerPositon(int triggerPositon) {
		this.triggerPositon = triggerPositon;
	}

	public String getBidAdjust() {
		return bidAdjust;
	}

	public void setBidAdjust(String bidAdjust) {
		this.bidAdjust = bidAdjust;
	}

	public String getAskAdjust() {
		return askAdjust;
	}

	public void setAskAdjust(String askAdjust) {
		this.askAdjust = askAdjust;
	}

	public final DoubleProperty directionResultProperty() {
		return this.directionResult;
	}

	public final double getDirectionResult() {
		return this.directionResultProperty().get();
	}

	public final void setDirectionResult(final double directionResult) {
		this.directionResultProperty().set(directionResult);
	}

	public final DoubleProperty directionFinalProperty() {
		return this.directionFinal;
	}

	public final double getDirectionFinal() {
		return this.directionFinalProperty().get();
	}

	public final void setDirectionFinal(final double directionFinal) {
		this.directionFinalProperty().set(directionFinal);
	}

	public final DoubleProperty protectionResultProperty() {
		return this.protectionResult;
	}

	public final double getProtectionResult() {
		return this.protectionResultProperty().get();
	}

	public final void setProtectionResult(final double protectionResult) {
		this.protectionResultProperty().set(protectionResult);
	}

	public final DoubleProperty protectionFinalProperty() {
		return this.protectionFinal;
	}

	public final double getProtectionFinal() {
		return this.protectionFinalProperty().get();
	}

	public final void setProtectionFinal(final double protectionFinal) {
		this.protectionFinalProperty().set(protectionFinal);
	}

	public final StringProperty directionFunctionProperty() {
		return this.directionFunction;
	}

	public final String getDirectionFunction() {
		return this.directionFunctionProperty().get();
	}

	public final void setDirectionFunction(final String directionFunction) {
		this.directionFunctionProperty().set(directionFunction);
	}

	public final StringProperty spreadProtectionFunctionProperty() {
		return this.spreadProtectionFunction;
	}

	public final String getSpreadProtectionFunction() {
		return this.spreadProtectionFunctionProperty().get();
	}

	public final void setSpreadProtectionFunction(final String spreadProtectionFunction) {
		this.spreadProtectionFunctionProperty().set(spreadProtectionFunction);
	}

	public boolean isDelay() {
		return delay;
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	public final ObjectProperty<MxNode> exposureEnableProperty() {
		return this.exposureEnable;
	}

	/**
	 * After the message path, the raw value is "true" or "false", from String.valueOf on the
	 * security block's boolean.
	 */
	public final MxNode getExposureEnable() {
		return this.exposureEnableProperty().get();
	}

	public final void setExposureEnable(final MxNode exposureEnable) {
		this.exposureEnableProperty().set(exposureEnable);
	}

	public final ObjectProperty<MxNode> cancelTypeProperty() {
		return this.cancelType;
	}

	/**
	 * Returns the live node whose raw value the message and snapshot paths overwrite in place with
	 * setRaw.
	 */
	public final MxNode getCancelType() {
		return this.cancelTypeProperty().get();
	}

	public final void setCancelType(final MxNode cancelType) {
		this.cancelTypeProperty().set(cancelType);
	}

	public final StringProperty bidRefQtyStrProperty() {
		return this.bidRefQtyStr;
	}

	public final String getBidRefQtyStr() {
		return this.bidRefQtyStrProperty().get();
	}

	public final void setBidRefQtyStr(final String bidRefQtyStr) {
		this.bidRefQtyStrProperty().set(bidRefQtyStr);
	}

	public final StringProperty askRefQtyStrProperty() {
		return this.askRefQtyStr;
	}

	/**
	 * Refreshed from the message's ask quantity text or the snapshot's ask quantity; askRefQty is
	 * not derived from it.
	 */
	public final String getAskRefQtyStr() {
		return this.askRefQtyStrProperty().get();
	}

	public final void setAskRefQtyStr(final String askRefQtyStr) {
		this.askRefQtyStrProperty().set(askRefQtyStr);
	}
}
