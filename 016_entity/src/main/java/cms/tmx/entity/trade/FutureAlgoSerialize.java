/*
 * Holds a serializable copy of an algorithm's settings. update reads every setting from a
 * FutureAlgo and stores it as plain strings, numbers and flags, and it turns the tactics type,
 * cancel type, exposure switch and position adjust mode into raw codes through getRaw. Identity
 * rests on contextId alone, because equals and hashCode read only that field. The constructor sets
 * index to 999 and update never touches it.
 */
package cms.tmx.entity.trade;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FutureAlgoSerialize implements Serializable {

	/**
	 * A fixed serialVersionUID lets streams written before fields were added still be read. Fields
	 * missing from such a stream come back as null, zero or false, not as the empty-string
	 * initializers or 999, because deserialization does not run this class's initializers or
	 * constructor.
	 */
	private static final long serialVersionUID = -5343627064063654418L;
	private static final Logger logger = LogManager.getLogger(FutureAlgoSerialize.class);
	
	/**
	 * This is the key for equals and hashCode. Changing it while the object sits in a HashSet, or
	 * serves as a HashMap key, leaves the object filed under its old hash.
	 */
	private String         contextId       = new String("");
	private String         security        = new String("");
	
	/**
	 * Fields declared without private have package access, so other classes in this package can
	 * read or write them directly and bypass the setters.
	 */
	String  market          = new String("");

	String  securityType    = new String("");
	
	private String         tacticsType     = new String("");
	private String         name            = new String("");
	private boolean        inExe           = false;
	private int            index;
	
	String         extFundAccntId   = new String("");
	
	String         extSecAccntId    = new String("");
	
	String         investorId       = new String("");
	
	String         investorSecId    = new String("");
	
	/**
	 * These fields have no initializer and stay null or zero until update or a setter fills them.
	 */
	String  bidRefPriceCustom;
	String   offerRefPriceCustom;
	double        priceSlip;
	
	double        bidSpread;
	double        askSpread;
	
	/**
	 * These are filled from the string forms getBidRefQtyStr and getAskRefQtyStr, not from a
	 * number.
	 */
	String        bidRefQty;
	String        askRefQty;
	
	/**
	 * update fills this field from getMaxAllowFilledQty, even though the spelling differs.
	 */
	int           maxAllowFilledAty;
	int           maxHaveFilledQty;
	int           maxAllowExposure;
	int           currentExposure;
	
	String  shFlag           = new String("");
	
	String  ocFlag           = new String("");
	
	String  directionFunction;
	double        directionMaxEffect;
	
	String  adjustLimit;
	
	String  spreadProtectionFunction;
	double        boundEffect;
	double        fuseLimit;
	
	/**
	 * Holds the raw code of the position adjust mode, not the node itself.
	 */
	private String    positonAdjustMode = new String("");
	
	String    hedgeContract;
	
	String             longHedgePriceCustom;
	
	String             shortHedgePriceCustom;
	int                algoContractQtyScale;
	
	int                hedgeContractQtyScale;
	
	int                timeoutFill;
	double             stoplossFill;
	int                triggerPositon;
	
	String             bidAdjust;
	
	String              askAdjust;

	/**
	 * update copies delay, cancelType and exposureEnable right after inExe. The two strings hold
	 * raw codes.
	 */
	private boolean    delay               = false;
	private String     cancelType          = "";
	private String     exposureEnable      = "";
	
	public FutureAlgoSerialize(){
	    // 999 is the starting index of every new instance, and update leaves it alone.
	    index              = 999;
    }
	
	/**
	 * Copies the fields in the order listed. If algo, or any node whose getRaw is called, is null,
	 * a NullPointerException stops the copy partway. The fields set before that point hold new
	 * values and the later ones keep their old values.
	 */
	public void update(FutureAlgo algo){
		setContextId(algo.getContextId());
		setSecurity(algo.getSecurity());
		setMarket(algo.getMarket());
		setSecurityType(algo.getSecurityType());
		// Only the raw code of the tactics type is kept, so it is serialized as a plain string.
		setTacticsType(algo.getTacticsType().getRaw());
		setName(algo.getName());
		setInExe(algo.isInExe());
		
		setDelay(algo.isDelay());
		setCancelType(algo.getCancelType().getRaw());
		setExposureEnable(algo.getExposureEnable().getRaw());

		setExtFundAccntId(algo.getExtFundAccntId());
		setExtSecAccntId(algo.getExtSecAccntId());
		setInvestorId(algo.getInvestorId());
		setInvestorSecId(algo.getInvestorSecId());
		setBidRefPriceCustom(algo.getBidRefPriceCustom());
		setOfferRefPriceCustom(algo.getOfferRefPriceCustom());
		setBidSpread(algo.getBidSpread());
		setAskSpread(algo.getAskSpread());
		setPriceSlip(algo.getPriceSlip());
		setBidRefQty(algo.getBidRefQtyStr());
		setAskRefQty(algo.getAskRefQtyStr());
		setMaxAllowFilledAty(algo.getMaxAllowFilledQty());
		setMaxHaveFilledQty(algo.getMaxHaveFilledQty());
		setMaxAllowExposure(algo.getMaxAllowExposure());
		setCurrentExposure(algo.getCurrentExposure());
		setShFlag(algo.getShFlag());
		setOcFlag(algo.getOcFlag());
		setDirectionFunction(algo.getDirectionFunction());
		setDirectionMaxEffect(algo.getDirectionMaxEffect());
		setAdjustLimit(algo.getAdjustLimit());
		setSpreadProtectionFunction(algo.getSpreadProtectionFunction());
		setBoundEffect(algo.getBoundEffect());
		setFuseLimit(algo.getFuseLimit());
		setPositonAdjustMode(algo.getPositonAdjustMode().getRaw());
		setHedgeContract(algo.getHedgeContract());
		setLongHedgePriceCustom(algo.getLongHedgePriceCustom());
		setShortHedgePriceCustom(algo.getShortHedgePriceCustom());
		setAlgoContractQtyScale(algo.getAlgoContractQtyScale());
		setHedgeContractQtyScale(algo.getHedgeContractQtyScale());
		setTimeoutFill(algo.getTimeoutFill());
		setStoplossFill(algo.getStoplossFill());
		setTriggerPositon(algo.getTriggerPositon());
		setBidAdjust(algo.getBidAdjust());
		setAskAdjust(algo.getAskAdjust());
	}

	@Override
	public int hashCode() {
		// The hash uses only contextId, to match equals. A null id hashes to 31 (31 * 1 + 0), and
		// the empty-string default also gives 31, because the empty string hashes to 0.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((contextId == null) ? 0 : contextId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares with getClass, not instanceof, so a subclass instance never equals a
		// FutureAlgoSerialize, even when both have the same contextId.
		if (getClass() != obj.getClass())
			return false;
		FutureAlgoSerialize other = (FutureAlgoSerialize) obj;
		// Two null ids count as equal. Otherwise String equality decides.
		if (contextId == null) {
			if (other.contextId != null)
				return false;
		} else if (!contextId.equals(other.contextId))
			return false;
		return true;
	}

	public String getContextId() {
		return contextId;
	}


	/**
	 * Changes the identity that equals and hashCode use.
	 */
	public void setContextId(String contextId) {
		this.contextId = contextId;
	}


	public String getSecurity() {
		return security;
	}


	public void setSecurity(String security) {
		this.security = security;
	}


	public String getTacticsType() {
		return tacticsType;
	}


	public void setTacticsType(String tacticsType) {
		this.tacticsType = tacticsType;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public boolean isInExe() {
		return inExe;
	}


	public void setInExe(boolean inExe) {
		this.inExe = inExe;
	}


	public int getIndex() {
		return index;
	}


	/**
	 * Replaces the 999 set by the constructor, and nothing else in this class changes it.
	 */
	public void setIndex(int index) {
		this.index = index;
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


	public String getInvestorId() {
		return investorId;
	}


	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}


	public String getInvestorSecId() {
		return investorSecId;
	}


	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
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


	public void setPriceSlip(double priceSlip) {
		this.priceSlip = priceSlip;
	}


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


	public String getBidRefQty() {
		return bidRefQty;
	}


	public void setBidRefQty(String bidRefQty) {
		this.bidRefQty = bidRefQty;
	}


	public String getAskRefQty() {
		return askRefQty;
	}


	public void setAskRefQty(String askRefQty) {
		this.askRefQty = askRefQty;
	}


	/**
	 * The accessors keep the field's spelling, so property-based tools see the name
	 * maxAllowFilledAty.
	 */
	public int getMaxAllowFilledAty() {
		return maxAllowFilledAty;
	}


	public void setMaxAllowFilledAty(int maxAllowFilledAty) {
		this.maxAllowFilledAty = maxAllowFilledAty;
	}


	public int getMaxHaveFilledQty() {
		return maxHaveFilledQty;
	}


	public void setMaxHaveFilledQty(int maxHaveFilledQty) {
		this.maxHaveFilledQty = maxHaveFilledQty;
	}


	public int getMaxAllowExposure() {
		return maxAllowExposure;
	}


	public void setMaxAllowExposure(int maxAllowExposure) {
		this.maxAllowExposure = maxAllowExposure;
	}


	public int getCurrentExposure() {
		return currentExposure;
	}


	public void setCurrentExposure(int currentExposure) {
		this.currentExposure = currentExposure;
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


	public String getDirectionFunction() {
		return directionFunction;
	}


	public void setDirectionFunction(String directionFunction) {
		this.directionFunction = directionFunction;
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


	public String getSpreadProtectionFunction() {
		return spreadProtectionFunction;
	}


	public void setSpreadProtectionFunction(String spreadProtectionFunction) {
		this.spreadProtectionFunction = spreadProtectionFunction;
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


	/**
	 * Returns the raw code copied in update, not the node object.
	 */
	public String getPositonAdjustMode() {
		return positonAdjustMode;
	}


	public void setPositonAdjustMode(String positonAdjustMode) {
		this.positonAdjustMode = positonAdjustMode;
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


	public boolean isDelay() {
		return delay;
	}


	public void setDelay(boolean delay) {
		this.delay = delay;
	}


	/**
	 * Returns the raw code that update took from the algorithm's exposure-enable node.
	 */
	public String getExposureEnable() {
		return exposureEnable;
	}


	public void setExposureEnable(String exposureEnable) {
		this.exposureEnable = exposureEnable;
	}


	/**
	 * Returns the raw code that update took from the algorithm's cancel-type node.
	 */
	public String getCancelType() {
		return cancelType;
	}

	public void setCancelType(String cancelType) {
		this.cancelType = cancelType;
	}


}
