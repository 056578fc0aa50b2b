/*
 * Holds a flat, serializable snapshot of a futures strategy: identity, account and instrument
 * fields, spread and hedge settings and fill progress, all kept as strings, numbers and booleans.
 * Callers pass either protobuf context settings or a FutureStrategy to update(Object). Settings
 * are first turned into a FutureStrategy, and the FutureStrategy overload then copies it field by
 * field through the setters, reducing status and tactics type to their raw strings. Equality and
 * hashing rest only on contextId, so two snapshots of one strategy context compare equal whatever
 * their other values are.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PStrategy;

import java.io.Serializable;

/**
 * Every field is a package-private, non-transient String or primitive, so Java serialization
 * writes the whole state by value.
 */
public class FutureStrategySerialize implements Serializable {
	  /**
	   * Java serialization checks this value when reading a stream back and refuses a stream
	   * written under a different value, so it ties stored snapshots to this class's layout.
	   */
	  private static final long serialVersionUID = 1L;

	  public boolean isBuy() {
		return buy;
	}

	
	public void setBuy(boolean buy) {
		this.buy = buy;
	}


	/**
	 * Each String field starts as an empty string rather than null, so its getter returns a
	 * non-null value until a setter stores null; update can do that when the source getter returns
	 * null.
	 */
	String name = new String("");

	  String contextId = new String("");

	  String userId = new String("");

	  String partyId = new String("");

	  String createTime = new String("");

	  String status = new String("");

	  String errorMsg = new String("");

	  String postId = new String("");

	  String extFundAccntId = new String("");

	  String extSecAccntId = new String("");

	  String investorId = new String("");

	  String investorSecId = new String("");

	  String market = new String("");

	  String security = new String("");

	  String securityType = new String("");

	  String refPriceCustom = new String("");

	  double priceSlip;

	  
	double basePrice;
		
	  
	public double getBasePrice() {
		return basePrice;
	}


	public void setBasePrice(double basePrice) {
		this.basePrice = basePrice;
	}


	String basePriceType = new String("");

	  double baseSpread;

	  double spreadSum;

	  double bidSpread;

	  double askSpread;

	  int bidQty;

	  int askQty;

	  int dealLimit;

	  String hedgeContract = new String("");

	  String hedgePriceCustomSell = new String("");

	  String hedgePriceCustomBuy = new String("");

	  String priceBuyType = new String("");

	  String priceSellType = new String("");

	  double hedgeSpreadBuy;

	  double hedgeSpreadSell;

	  int marketMakingCount;

	  int hedgeCount;
	  
	  String tacticsType = new String("");
	  
	  String shFlag = new String("");
	  
	  String ocFlag = new String("");
	
	  
	  public boolean isSplit() {
		return split;
	}


	  public void setSplit(boolean split) {
		this.split = split;
	}
  
	/**
	 * Of all the fields, update(FutureStrategy) leaves only split untouched, so it changes only
	 * through setSplit and otherwise stays false.
	 */
	boolean split = false;

	
	 public int getTotalQty() {
		return totalQty;
	}


	public void setTotalQty(int totalQty) {
		this.totalQty = totalQty;
	}

	/**
	 * A fresh snapshot reads as a buy with zero total quantity until update or the setters change
	 * these two fields.
	 */
	int totalQty=0;
	boolean buy=true;
  
	  int timeoutFill;
	  
	  double stoplossFill;
	  
	  /**
	   * filledQty is a double while totalQty is an int; both are copied straight from the
	   * FutureStrategy getters with no rounding or conversion here.
	   */
	  double filledQty;

	  boolean inExe=false;
	  
	  

	@Override
	public int hashCode() {
		// Hashes only contextId, to match equals: the result is 31 * 1 plus the string's hash, or
		// plain 31 when contextId is null; for contextId "A" (hash 65) the result is 96. An object
		// whose contextId changes after it is put in a HashSet or used as a HashMap key sits in
		// the wrong bucket.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contextId == null) ? 0 : contextId.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals an instance of this
		// class, even with the same contextId.
		if (getClass() != obj.getClass())
			return false;
		FutureStrategySerialize other = (FutureStrategySerialize) obj;
		// Two null contextIds count as equal; otherwise String.equals decides, and no other field
		// takes part in the comparison.
		if (contextId == null) {
			if (other.contextId != null)
				return false;
		} else if (!contextId.equals(other.contextId))
			return false;
		return true;
	}

	   /**
	    * Accepts either source type; any other object, including null, is ignored without error.
	    */
	   public void update(Object obj) {
		    // Each branch casts to the concrete type so that the call resolves at compile time to
		    // the typed overload rather than back into update(Object).
		    if (obj instanceof PStrategy.ContextSettings) {
		      PStrategy.ContextSettings en = PStrategy.ContextSettings.class.cast(obj);
		      update(en);
		    }
		    else if (obj instanceof FutureStrategy) {
			      FutureStrategy en = FutureStrategy.class.cast(obj);
			      update(en);
			    }
		  }

	  /**
	   * Reads the settings into a FutureStrategy first, so they are mapped the same way as the
	   * strategy screens map them, then copies that strategy.
	   */
	  public void update(PStrategy.ContextSettings s) {
		    // The FutureStrategy is local and dropped after the copy; this snapshot keeps no
		    // reference to it or to the settings object.
		    FutureStrategy f = new FutureStrategy();
		    f.update(s);
		    update(f);
	  }

	  /**
	   * Overwrites this snapshot's fields with the strategy's current values, storing exactly the
	   * references the getters return, null included. f must be non-null, and so must its status
	   * and tactics type, because getRaw is called on each of them.
	   */
	  public void update(FutureStrategy f) {
		    setName(f.getName());
		    setContextId(f.getContextId());
		    setUserId(f.getUserId());
		    setPartyId(f.getPartyId());
		    setCreateTime(f.getCreateTime());
		    // Only the raw string form of the status is stored, so the snapshot holds plain values
		    // that serialize without the status type.
		    setStatus(f.getStatus().getRaw());
		    setErrorMsg(f.getErrorMsg());
		    setPostId(f.getPostId());
		    setExtFundAccntId(f.getExtFundAccntId());
		    setExtSecAccntId(f.getExtSecAccntId());
		    setInvestorId(f.getInvestorId());
		    setInvestorSecId(f.getInvestorSecId());
		    setMarket(f.getMarket());
		    setSecurity(f.getSecurity());
		    setSecurityType(f.getSecurityType());
		    setRefPriceCustom(f.getRefPriceCustom());
		    setPriceSlip(f.getPriceSlip());
		  	    
		    setBasePriceType(f.getBasePriceType());
		    setBaseSpread(f.getBaseSpread());
		    setSpreadSum(f.getSpreadSum());
		    setBidSpread(f.getBidSpread());
		    setAskSpread(f.getAskSpread());
		    setBidQty(f.getBidQty());
		    setAskQty(f.getAskQty());
		    setTotalQty(f.getTotalQty());
		    setDealLimit(f.getDealLimit());
		    setHedgeContract(f.getHedgeContract());
		    setHedgePriceCustomSell(f.getHedgePriceCustomSell());
		    setHedgePriceCustomBuy(f.getHedgePriceCustomBuy());
		    setPriceBuyType(f.getPriceBuyType());
		    setPriceSellType(f.getPriceSellType());
		    setHedgeSpreadBuy(f.getHedgeSpreadBuy());
		    setHedgeSpreadSell(f.getHedgeSpreadSell());
		    setMarketMakingCount(f.getMarketMakingCount());
		    setHedgeCount(f.getHedgeCount());
		    // As with status, only the raw string of the tactics type is kept.
		    setTacticsType(f.getTacticsType().getRaw());
		    setShFlag(f.getShFlag());
		    setOcFlag(f.getOcFlag());
		    
		    
		    // Order among these copies does not matter, because each setter assigns only its own
		    // field and nothing reads another field during the copy.
		    setTimeoutFill(f.getTimeoutFill());
		    setStoplossFill(f.getStoplossFill());
		    setFilledQty(f.getFilledQty());
		    setInExe(f.isInExe());
		    setBasePrice(f.getBasePrice());
		    setBuy(f.isBuy());
		    
		  }

	  public String getName() {
		    return name;
	  }

	  public void setName(String name) {
		    this.name = name;
	  }

	  public String getContextId() {
	    return contextId;
	  }

	  public void setContextId(String contextId) {
	    this.contextId = contextId;
	  }

	  public String getUserId() {
	    return userId;
	  }

	  public void setUserId(String userId) {
	    this.userId = userId;
	  }

	  public String getPartyId() {
	    return partyId;
	  }

	  public void setPartyId(String partyId) {
	    this.partyId = partyId;
	  }

	  public String getCreateTime() {
	    return createTime;
	  }

	  public void setCreateTime(String createTime) {
	    this.createTime = createTime;
	  }

	  public String getStatus() {
	    return status;
	  }

	  public void setStatus(String status) {
	    this.status = status;
	  }

	  public String getErrorMsg() {
	    return errorMsg;
	  }

	  public void setErrorMsg(String errorMsg) {
	    this.errorMsg = errorMsg;
	  }

	  public String getPostId() {
	    return postId;
	  }

	  public void setPostId(String postId) {
	    this.postId = postId;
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

	  public String getMarket() {
		    return market;
		  }

		  public void setMarket(String market) {
		    this.market = market;
		  }

	  public String getSecurity() {
	    return security;
	  }

	  public void setSecurity(String security) {
	    this.security = security;
	  }

	  public String getSecurityType() {
	    return securityType;
	  }

	  public void setSecurityType(String securityType) {
	    this.securityType = securityType;
	  }

	  public String getRefPriceCustom() {
	    return refPriceCustom;
	  }

	  public void setRefPriceCustom(String refPriceCustom) {
	    this.refPriceCustom = refPriceCustom;
	  }

	  public double getPriceSlip() {
	    return priceSlip;
	  }

	  public void setPriceSlip(double priceSlip) {
	    this.priceSlip = priceSlip;
	  }

	  public String getBasePriceType() {
	    return basePriceType;
	  }

	  public void setBasePriceType(String basePriceType) {
	    this.basePriceType = basePriceType;
	  }

	  public double getBaseSpread() {
	    return baseSpread;
	  }

	  public void setBaseSpread(double baseSpread) {
	    this.baseSpread = baseSpread;
	  }

	  public double getSpreadSum() {
	    return spreadSum;
	  }

	  public void setSpreadSum(double spreadSum) {
	    this.spreadSum = spreadSum;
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

	  public int getBidQty() {
	    return bidQty;
	  }

	  public void setBidQty(int bidQty) {
	    this.bidQty = bidQty;
	  }

	  public int getAskQty() {
	    return askQty;
	  }

	  public void setAskQty(int askQty) {
	    this.askQty = askQty;
	  }

	  public int getDealLimit() {
	    return dealLimit;
	  }

	  public void setDealLimit(int dealLimit) {
	    this.dealLimit = dealLimit;
	  }

	  public String getHedgeContract() {
	    return hedgeContract;
	  }

	  public void setHedgeContract(String hedgeContract) {
	    this.hedgeContract = hedgeContract;
	  }

	  public String getHedgePriceCustomSell() {
	    return hedgePriceCustomSell;
	  }

	  public void setHedgePriceCustomSell(String hedgePriceCustomSell) {
	    this.hedgePriceCustomSell = hedgePriceCustomSell;
	  }

	  public String getHedgePriceCustomBuy() {
	    return hedgePriceCustomBuy;
	  }

	  public void setHedgePriceCustomBuy(String hedgePriceCustomBuy) {
	    this.hedgePriceCustomBuy = hedgePriceCustomBuy;
	  }

	  public String getPriceBuyType() {
	    return priceBuyType;
	  }

	  public void setPriceBuyType(String priceBuyType) {
	    this.priceBuyType = priceBuyType;
	  }

	  public String getPriceSellType() {
	    return priceSellType;
	  }

	  public void setPriceSellType(String priceSellType) {
	    this.priceSellType = priceSellType;
	  }

	  public double getHedgeSpreadBuy() {
	    return hedgeSpreadBuy;
	  }

	  public void setHedgeSpreadBuy(double hedgeSpreadBuy) {
	    this.hedgeSpreadBuy = hedgeSpreadBuy;
	  }

	  public double getHedgeSpreadSell() {
	    return hedgeSpreadSell;
	  }

	  public void setHedgeSpreadSell(double hedgeSpreadSell) {
	    this.hedgeSpreadSell = hedgeSpreadSell;
	  }

	  public int getMarketMakingCount() {
	    return marketMakingCount;
	  }

	  public void setMarketMakingCount(int marketMakingCount) {
	    this.marketMakingCount = marketMakingCount;
	  }

	  public int getHedgeCount() {
	    return hedgeCount;
	  }

	  public void setHedgeCount(int hedgeCount) {
	    this.hedgeCount = hedgeCount;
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


	public double getFilledQty() {
		return filledQty;
	}


	public void setFilledQty(double filledQty) {
		this.filledQty = filledQty;
	}


	public boolean isInExe() {
		return inExe;
	}


	public void setInExe(boolean inExe) {
		this.inExe = inExe;
	}


	public String getTacticsType() {
		return tacticsType;
	}


	public void setTacticsType(String tacticsType) {
		this.tacticsType = tacticsType;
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

}
