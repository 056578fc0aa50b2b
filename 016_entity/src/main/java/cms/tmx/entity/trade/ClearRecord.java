/*
 * Holds one clearing record for display, keeping most values in JavaFX properties that views can
 * observe and a few in plain fields. The public update(Object) picks one of three private
 * overloads by the argument's runtime type. Two of them read PCashService message objects and
 * round numbers as they store them; the third copies another ClearRecord field by field. Every
 * path first passes data to this record's Instrument, so setInstrument must have been given a
 * non-null Instrument before any update, or getInstrument().update throws a NullPointerException.
 * The message paths then read the security id, symbol, application id and market back from that
 * Instrument.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Values kept in Property objects notify listeners and bindings when set. The plain String and int
 * fields change silently, so a view only sees them when it reads them again.
 */
public class ClearRecord extends MxObject
{
	/**
	 * Each String property starts as the empty string and each double property at 0.0. Their
	 * getters therefore return a value before the first update, unless a caller has set null.
	 */
	private StringProperty recordId = new SimpleStringProperty("");
	private StringProperty recordDate = new SimpleStringProperty("");
	private StringProperty recordTime = new SimpleStringProperty("");
	/**
	 * Starts as null and is set only by setInstrument. The message paths and the copy from another
	 * ClearRecord call getInstrument().update(...) on this field.
	 */
	private Instrument instrument;
	private DoubleProperty beginSecQty = new SimpleDoubleProperty(0.0);
	private DoubleProperty secOccurQty = new SimpleDoubleProperty(0.0);
	private DoubleProperty secBalance = new SimpleDoubleProperty(0.0);
	private DoubleProperty beginAmt = new SimpleDoubleProperty(0.0);
	private DoubleProperty occurAmt = new SimpleDoubleProperty(0.0);
	private DoubleProperty balance = new SimpleDoubleProperty(0.0);
	private DoubleProperty price = new SimpleDoubleProperty(0.0);
	private DoubleProperty qty = new SimpleDoubleProperty(0.0);
	private DoubleProperty amount = new SimpleDoubleProperty(0.0);
	private StringProperty execId = new SimpleStringProperty("");
	private StringProperty tradeTime = new SimpleStringProperty("");
	private DoubleProperty realFee = new SimpleDoubleProperty(0.0);
	private DoubleProperty commision = new SimpleDoubleProperty(0.0);
	private DoubleProperty chgFee = new SimpleDoubleProperty(0.0);
	private DoubleProperty stampTax = new SimpleDoubleProperty(0.0);
	private DoubleProperty handleFee = new SimpleDoubleProperty(0.0);
	private DoubleProperty secAdminFee = new SimpleDoubleProperty(0.0);
	private DoubleProperty otherFee = new SimpleDoubleProperty(0.0);
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty accName = new SimpleStringProperty("");
	private StringProperty inverstorSecId = new SimpleStringProperty("");
	private StringProperty userName = new SimpleStringProperty("");
	private StringProperty operateTime = new SimpleStringProperty("");
	private DoubleProperty orderVol = new SimpleDoubleProperty(0.0);
	private DoubleProperty orderPrice = new SimpleDoubleProperty(0.0);
	private StringProperty orderTime = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");
	private StringProperty productName = new SimpleStringProperty("");
	/**
	 * These plain String fields start as null, unlike the properties above. The message paths fill
	 * secId, secName, appId and market from the Instrument, while the fields from writeoff down to
	 * orderFee are written only through their own setters.
	 */
	private String secId;
	private String secName;
	private String appId;
	private String market;
	/**
	 * sourceFlag starts at 0 and side at null. No update overload writes either, so they change
	 * only through setSourceFlag and setSide.
	 */
	private int sourceFlag;
	private String side;
	private StringProperty productId = new SimpleStringProperty("");
	private StringProperty portfolioId = new SimpleStringProperty("");
	private StringProperty businessCode = new SimpleStringProperty("");
	private String writeoff;
	private String info;
	private String derivationAmt;
	private String derivationQty;
	private String derivationBalance;
	private String dealCount;
	private String settlementFee;
	private String transactionFee;
	private String riskFee;
	private String stampTaxSub;
	private String chgFeeSub;
	private String settlementFeeSub;
	private String transactionFeeSub;
	private String handleFeeSub;
	private String secAdminFeeSub;
	private String otherFeeSub;
	private String riskFeeSub;
	private String netFee;
	private String orderFee;

	/**
	 * A null argument, or one of any other type, matches no branch, so the call returns with
	 * nothing changed. The Class.cast calls give each branch a statically typed argument, which
	 * makes Java pick the matching private overload instead of calling this method again.
	 */
	public void update(Object obj)
	{
		// PCashService.ClearRecord is the message class, a different type from this entity class
		// of the same simple name tested in the third branch.
		if(obj instanceof PCashService.ClearRecord)
		{
			update(PCashService.ClearRecord.class.cast(obj));
		} else if(obj instanceof PCashService.SubClearRecord)
		{
			update(PCashService.SubClearRecord.class.cast(obj));
		} else if(obj instanceof ClearRecord)
		{
			update(ClearRecord.class.cast(obj));
		}
	}

	/**
	 * Fills this record from a PCashService.ClearRecord. Quantities, balances, amounts and fees
	 * are rounded to two decimals and the two prices to three, by scaling, applying Math.round and
	 * dividing back. For example, a trade amount of 1234.567 becomes 123456.7, rounds to 123457
	 * and is stored as 1234.57; a price of 10.12345 becomes 10123.45, rounds to 10123 and is
	 * stored as 10.123. Math.round rounds halves upward, so -0.125 times 100 gives -12.5, which
	 * rounds to -12 and is stored as -0.12.
	 */
	private void update(PCashService.ClearRecord cl)
	{
		// The Instrument is refreshed before anything else because the secId, secName, appId and
		// market lines further down read from it. Moving them above this call would copy the
		// previous instrument's values.
		PCashService.Instrument inst = cl.getInstrument();
		getInstrument().update(inst);
		
		setRecordId(cl.getTransId());
		setRecordDate(cl.getTransDate());
		setRecordTime(cl.getTransTime());
		setInvestorId(cl.getInvestorId());
		setInverstorSecId(cl.getInvestorSecId());
		setBeginSecQty(Math.round(cl.getPreSecQty()*100.0)/100.0);
		// secOccurQty comes from getSecDeltaAmt, while occurAmt below comes from getDeltaAmt.
		setSecOccurQty(Math.round(cl.getSecDeltaAmt()*100.0)/100.0);
		setSecBalance(Math.round(cl.getSecQty()*100.0)/100.0);
		setBeginAmt(Math.round(cl.getPreBalance()*100.0)/100.0);
		setOccurAmt(Math.round(cl.getDeltaAmt()*100.0)/100.0);
		setBalance(Math.round(cl.getBalance()*100.0)/100.0);
		// Prices keep three decimals, one more than the quantities and amounts around them.
		setPrice(Math.round(cl.getPrice()*1000.0)/1000.0);
		setQty(Math.round(cl.getCumQty()*100.0)/100.0);
		setAmount(Math.round(cl.getTradeAmt()*100.0)/100.0);
		setExecId(cl.getExecId());
		setRealFee(Math.round(cl.getRealFee()*100.0)/100.0);
		setCommision(Math.round(cl.getCommission()*100.0)/100.0);
		setChgFee(Math.round(cl.getChgOwnerFee()*100.0)/100.0);
		setStampTax(Math.round(cl.getStampTax()*100.0)/100.0);
		setHandleFee(Math.round(cl.getHandleFee()*100.0)/100.0);
		setSecAdminFee(Math.round(cl.getSecAdminFee()*100.0)/100.0);
		setOtherFee(Math.round(cl.getOtherFee()*100.0)/100.0);
		setSecId(getInstrument().getSecId());
		setSecName(getInstrument().getSymbol());
		setAppId(getInstrument().getApplId());
		// The market value is stored as returned here, so a null from getValue leaves market null.
		// The SubClearRecord path maps null to an empty string instead.
		setMarket(getInstrument().getMarket().getValue());
		setTradeTime(cl.getTradeTime());
		setUserName(cl.getOperateUser());
		setOperateTime(cl.getOperateTime());
		setOrderVol(Math.round(cl.getOrderVolume()*100.0)/100.0);
		setOrderPrice(Math.round(cl.getOrderPrice()*1000.0)/1000.0);
		// orderTime is filled from the transaction time, the same source as recordTime above.
		setOrderTime(cl.getTransTime());
		// This path writes productName, productId and businessCode but not portfolioName or
		// portfolioId, so those keep whatever an earlier update or setter left in them.
		setProductName(cl.getProductName());
		setProductId(cl.getProductId());
		setBusinessCode(cl.getBusinessCode());

	}

	/**
	 * Fills this record from a PCashService.SubClearRecord with the same field mapping and
	 * rounding as the ClearRecord message path. The difference is that it writes portfolioName and
	 * portfolioId and leaves productName, productId and businessCode as they were.
	 */
	private void update(PCashService.SubClearRecord cl)
	{
		PCashService.Instrument inst = cl.getInstrument();
		getInstrument().update(inst);
		setRecordId(cl.getTransId());
		setRecordDate(cl.getTransDate());
		setRecordTime(cl.getTransTime());
		setInvestorId(cl.getInvestorId());
		setInverstorSecId(cl.getInvestorSecId());
		setBeginSecQty(Math.round(cl.getPreSecQty()*100.0)/100.0);
		setSecOccurQty(Math.round(cl.getSecDeltaAmt()*100.0)/100.0);
		setSecBalance(Math.round(cl.getSecQty()*100.0)/100.0);
		setBeginAmt(Math.round(cl.getPreBalance()*100.0)/100.0);
		setOccurAmt(Math.round(cl.getDeltaAmt()*100.0)/100.0);
		setBalance(Math.round(cl.getBalance()*100.0)/100.0);
		setPrice(Math.round(cl.getPrice()*1000.0)/1000.0);
		setQty(Math.round(cl.getCumQty()*100.0)/100.0);
		setAmount(Math.round(cl.getTradeAmt()*100.0)/100.0);
		setExecId(cl.getExecId());
		setRealFee(Math.round(cl.getRealFee()*100.0)/100.0);
		setCommision(Math.round(cl.getCommission()*100.0)/100.0);
		setChgFee(Math.round(cl.getChgOwnerFee()*100.0)/100.0);
		setStampTax(Math.round(cl.getStampTax()*100.0)/100.0);
		setHandleFee(Math.round(cl.getHandleFee()*100.0)/100.0);
		setSecAdminFee(Math.round(cl.getSecAdminFee()*100.0)/100.0);
		setOtherFee(Math.round(cl.getOtherFee()*100.0)/100.0);
		setSecId(getInstrument().getSecId());
		setSecName(getInstrument().getSymbol());
		setAppId(getInstrument().getApplId());
		// A null market value becomes the empty string, so market is not null after this line.
		setMarket(getInstrument().getMarket().getValue() == null?"":getInstrument().getMarket().getValue());
		setTradeTime(cl.getTradeTime());
		setUserName(cl.getOperateUser());
		setOperateTime(cl.getOperateTime());
		setOrderVol(Math.round(cl.getOrderVolume()*100.0)/100.0);
		setOrderPrice(Math.round(cl.getOrderPrice()*1000.0)/1000.0);
		setOrderTime(cl.getTransTime());
		setPortfolioName(cl.getPortfolioName());
		setPortfolioId(cl.getPortfolioId());
	}

	/**
	 * Copies values from another ClearRecord without rounding, because that record's numbers are
	 * taken as they already stand. Its Instrument is copied into this record's own Instrument, so
	 * the two records keep separate Instrument objects. sourceFlag, side, writeoff, info, the
	 * derivation fields, dealCount and all the String fee fields are not copied here. They keep
	 * whatever this record held before.
	 */
	private void update(ClearRecord cl)
	{
		setRecordId(cl.getRecordId());
		setRecordDate(cl.getRecordDate());
		setRecordTime(cl.getRecordTime());
		// Both records need an Instrument here: this one because the call dereferences it, and cl
		// because its Instrument is the argument.
		getInstrument().update(cl.getInstrument());
		setBeginSecQty(cl.getBeginSecQty());
		setSecOccurQty(cl.getSecOccurQty());
		setSecBalance(cl.getSecBalance());
		setBeginAmt(cl.getBeginAmt());
		setOccurAmt(cl.getOccurAmt());
		setBalance(cl.getBalance());
		setPrice(cl.getPrice());
		setQty(cl.getQty());
		setAmount(cl.getAmount());
		setExecId(cl.getExecId());
		setRealFee(cl.getRealFee());
		setCommision(cl.getCommision());
		setChgFee(cl.getChgFee());
		setStampTax(cl.getStampTax());
		setHandleFee(cl.getHandleFee());
		setSecAdminFee(cl.getSecAdminFee());
		setOtherFee(cl.getOtherFee());
		setTradeTime(cl.getTradeTime());
		setUserName(cl.getUserName());
		setOperateTime(cl.getOperateTime());
		setOrderVol(cl.getOrderVol());
		setOrderPrice(cl.getOrderPrice());
		setOrderTime(cl.getOrderTime());
		setInvestorId(cl.getInvestorId());
		setInverstorSecId(cl.getInverstorSecId());
		// accName is copied only here. Neither message path writes it, so otherwise it changes
		// only through setAccName.
		setAccName(cl.getAccName());
		// secId, secName, appId and market are taken from cl's plain fields, not read back from
		// the Instrument just updated. They therefore match the source record even where its
		// fields and its Instrument differ.
		setSecId(cl.getSecId());
		setSecName(cl.getSecName());
		setAppId(cl.getAppId());
		setMarket(cl.getMarket());
		setPortfolioName(cl.getPortfolioName());
		setProductName(cl.getProductName());
		setProductId(cl.getProductId());
		setBusinessCode(cl.getBusinessCode());
		setPortfolioId(cl.getPortfolioId());
	}

	/**
	 * Each property accessor is final and returns the same object for the record's whole life, so
	 * a listener or binding attached once keeps seeing every later update. If a caller binds one
	 * of these properties one-way with bind(), JavaFX makes set throw a RuntimeException, which
	 * would stop an update partway with earlier fields already changed. Listeners and
	 * bidirectional bindings do not block set.
	 */
	public final StringProperty recordIdProperty()
	{
		return this.recordId;
	}

	public final String getRecordId()
	{
		return recordIdProperty().get();
	}

	public final void setRecordId(String recordId)
	{
		recordIdProperty().set(recordId);
	}

	public final StringProperty recordDateProperty()
	{
		return this.recordDate;
	}

	public final String getRecordDate()
	{
		return recordDateProperty().get();
	}

	public final void setRecordDate(String recordDate)
	{
		recordDateProperty().set(recordDate);
	}

	public final StringProperty recordTimeProperty()
	{
		return this.recordTime;
	}

	public final String getRecordTime()
	{
		return recordTimeProperty().get();
	}

	public final void setRecordTime(String recordTime)
	{
		recordTimeProperty().set(recordTime);
	}

	public final DoubleProperty priceProperty()
	{
		return this.price;
	}

	public final double getPrice()
	{
		return priceProperty().get();
	}

	/**
	 * setPrice stores the value as given. Three-decimal rounding happens only in the message
	 * paths, so a direct caller or the copy path can leave more decimals here.
	 */
	public final void setPrice(double price)
	{
		priceProperty().set(price);
	}

	public final DoubleProperty qtyProperty()
	{
		return this.qty;
	}

	public final double getQty()
	{
		return qtyProperty().get();
	}

	public final void setQty(double qty)
	{
		qtyProperty().set(qty);
	}

	public final DoubleProperty amountProperty()
	{
		return this.amount;
	}

	public final double getAmount()
	{
		return amountProperty().get();
	}

	public final void setAmount(double amount)
	{
		amountProperty().set(amount);
	}

	public final StringProperty execIdProperty()
	{
		return this.execId;
	}

	public final String getExecId()
	{
		return execIdProperty().get();
	}

	public final void setExecId(String execId)
	{
		execIdProperty().set(execId);
	}

	public final DoubleProperty realFeeProperty()
	{
		return this.realFee;
	}

	public final double getRealFee()
	{
		return realFeeProperty().get();
	}

	public final void setRealFee(double realFee)
	{
		realFeeProperty().set(realFee);
	}

	public final DoubleProperty commisionProperty()
	{
		return this.commision;
	}

	public final double getCommision()
	{
		return commisionProperty().get();
	}

	public final void setCommision(double commision)
	{
		commisionProperty().set(commision);
	}

	public final DoubleProperty chgFeeProperty()
	{
		return this.chgFee;
	}

	public final double getChgFee()
	{
		return chgFeeProperty().get();
	}

	public final void setChgFee(double chgFee)
	{
		chgFeeProperty().set(chgFee);
	}

	public final DoubleProperty stampTaxProperty()
	{
		return this.stampTax;
	}

	public final double getStampTax()
	{
		return stampTaxProperty().get();
	}

	public final void setStampTax(double stampTax)
	{
		stampTaxProperty().set(stampTax);
	}

	public final DoubleProperty handleFeeProperty()
	{
		return this.handleFee;
	}

	public final double getHandleFee()
	{
		return handleFeeProperty().get();
	}

	public final void setHandleFee(double handleFee)
	{
		handleFeeProperty().set(handleFee);
	}

	public final DoubleProperty secAdminFeeProperty()
	{
		return this.secAdminFee;
	}

	public final double getSecAdminFee()
	{
		return secAdminFeeProperty().get();
	}

	public final void setSecAdminFee(double secAdminFee)
	{
		secAdminFeeProperty().set(secAdminFee);
	}

	public final DoubleProperty otherFeeProperty()
	{
		return this.otherFee;
	}

	public final double getOtherFee()
	{
		return otherFeeProperty().get();
	}

	public final void setOtherFee(double otherFee)
	{
		otherFeeProperty().set(otherFee);
	}

	public final StringProperty investorIdProperty()
	{
		return this.investorId;
	}

	public final String getInvestorId()
	{
		return investorIdProperty().get();
	}

	public final void setInvestorId(String investorId)
	{
		investorIdProperty().set(investorId);
	}

	public final StringProperty inverstorSecIdProperty()
	{
		return this.inverstorSecId;
	}

	public final String getInverstorSecId()
	{
		return inverstorSecIdProperty().get();
	}

	public final void setInverstorSecId(String inverstorSecId)
	{
		inverstorSecIdProperty().set(inverstorSecId);
	}

	public final DoubleProperty beginSecQtyProperty()
	{
		return this.beginSecQty;
	}

	public final double getBeginSecQty()
	{
		return beginSecQtyProperty().get();
	}

	public final void setBeginSecQty(double beginSecQty)
	{
		beginSecQtyProperty().set(beginSecQty);
	}

	public final DoubleProperty secOccurQtyProperty()
	{
		return this.secOccurQty;
	}

	public final double getSecOccurQty()
	{
		return secOccurQtyProperty().get();
	}

	public final void setSecOccurQty(double secOccurQty)
	{
		secOccurQtyProperty().set(secOccurQty);
	}

	public final DoubleProperty secBalanceProperty()
	{
		return this.secBalance;
	}

	public final double getSecBalance()
	{
		return secBalanceProperty().get();
	}

	public final void setSecBalance(double secBalance)
	{
		secBalanceProperty().set(secBalance);
	}

	public final DoubleProperty beginAmtProperty()
	{
		return this.beginAmt;
	}

	public final double getBeginAmt()
	{
		return beginAmtProperty().get();
	}

	public final void setBeginAmt(double beginAmt)
	{
		beginAmtProperty().set(beginAmt);
	}

	public final DoubleProperty occurAmtProperty()
	{
		return this.occurAmt;
	}

	public final double getOccurAmt()
	{
		return occurAmtProperty().get();
	}

	public final void setOccurAmt(double occurAmt)
	{
		occurAmtProperty().set(occurAmt);
	}

	public final DoubleProperty balanceProperty()
	{
		return this.balance;
	}

	public final double getBalance()
	{
		return balanceProperty().get();
	}

	public final void setBalance(double balance)
	{
		balanceProperty().set(balance);
	}

	/**
	 * Returns null until setInstrument has been called, and every update overload dereferences the
	 * result.
	 */
	public Instrument getInstrument()
	{
		return this.instrument;
	}

	/**
	 * Stores the given reference itself. Later updates pass their data into that same object
	 * through its update method, so anything else holding the reference works with the same
	 * instance.
	 */
	public void setInstrument(Instrument instrument)
	{
		this.instrument = instrument;
	}

	/**
	 * Returns null until an update or setSecId sets it; a message path sets it from the
	 * Instrument's secId.
	 */
	public String getSecId()
	{
		return this.secId;
	}

	public void setSecId(String secId)
	{
		this.secId = secId;
	}

	public String getSecName()
	{
		return this.secName;
	}

	public void setSecName(String secName)
	{
		this.secName = secName;
	}

	public String getAppId()
	{
		return this.appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public String getMarket()
	{
		return this.market;
	}

	/**
	 * setMarket accepts null. Only the SubClearRecord path replaces a null market value with an
	 * empty string before calling it.
	 */
	public void setMarket(String market)
	{
		this.market = market;
	}

	public final StringProperty tradeTimeProperty()
	{
		return this.tradeTime;
	}

	public final String getTradeTime()
	{
		return tradeTimeProperty().get();
	}

	public final void setTradeTime(String tradeTime)
	{
		tradeTimeProperty().set(tradeTime);
	}

	public final StringProperty userNameProperty()
	{
		return this.userName;
	}

	public final String getUserName()
	{
		return userNameProperty().get();
	}

	public final void setUserName(String userName)
	{
		userNameProperty().set(userName);
	}

	public final StringProperty operateTimeProperty()
	{
		return this.operateTime;
	}

	public final String getOperateTime()
	{
		return operateTimeProperty().get();
	}

	public final void setOperateTime(String operateTime)
	{
		operateTimeProperty().set(operateTime);
	}

	public final DoubleProperty orderVolProperty()
	{
		return this.orderVol;
	}

	public final double getOrderVol()
	{
		return orderVolProperty().get();
	}

	public final void setOrderVol(double orderVol)
	{
		orderVolProperty().set(orderVol);
	}

	public final DoubleProperty orderPriceProperty()
	{
		return this.orderPrice;
	}

	public final double getOrderPrice()
	{
		return orderPriceProperty().get();
	}

	public final void setOrderPrice(double orderPrice)
	{
		orderPriceProperty().set(orderPrice);
	}

	public final StringProperty orderTimeProperty()
	{
		return this.orderTime;
	}

	public final String getOrderTime()
	{
		return orderTimeProperty().get();
	}

	public final void setOrderTime(String orderTime)
	{
		orderTimeProperty().set(orderTime);
	}

	public final StringProperty portfolioNameProperty()
	{
		return this.portfolioName;
	}

	public final String getPortfolioName()
	{
		return portfolioNameProperty().get();
	}

	public final void setPortfolioName(String portfolioName)
	{
		portfolioNameProperty().set(portfolioName);
	}

	public final StringProperty productNameProperty()
	{
		return this.productName;
	}

	public final String getProductName()
	{
		return productNameProperty().get();
	}

	public final void setProductName(String productName)
	{
		productNameProperty().set(productName);
	}

	public final StringProperty productIdProperty()
	{
		return this.productId;
	}

	public final String getProductId()
	{
		return productIdProperty().get();
	}

	public final void setProductId(String productId)
	{
		productIdProperty().set(productId);
	}

	public final StringProperty businessCodeProperty()
	{
		return this.businessCode;
	}

	public final String getBusinessCode()
	{
		return businessCodeProperty().get();
	}

	public final void setBusinessCode(String businessCode)
	{
		businessCodeProperty().set(businessCode);
	}

	public final StringProperty portfolioIdProperty()
	{
		return this.portfolioId;
	}

	public final String getPortfolioId()
	{
		return portfolioIdProperty().get();
	}

	public final void setPortfolioId(String PortfolioId)
	{
		portfolioIdProperty().set(PortfolioId);
	}

	public int getSourceFlag()
	{
		return this.sourceFlag;
	}

	public void setSourceFlag(int sourceFlag)
	{
		this.sourceFlag = sourceFlag;
	}

	public String getSide()
	{
		return this.side;
	}

	public void setSide(String side)
	{
		this.side = side;
	}

	/**
	 * writeoff, info, the derivation fields, dealCount and every String fee field below are plain
	 * values with no property accessor. A view bound to properties cannot observe them, and they
	 * start null.
	 */
	public String getWriteoff()
	{
		return this.writeoff;
	}

	public void setWriteoff(String writeoff)
	{
		this.writeoff = writeoff;
	}

	public String getInfo()
	{
		return this.info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	public String getDerivationAmt()
	{
		return this.derivationAmt;
	}

	public void setDerivationAmt(String derivationAmt)
	{
		this.derivationAmt = derivationAmt;
	}

	public String getDerivationQty()
	{
		return this.derivationQty;
	}

	public void setDerivationQty(String derivationQty)
	{
		this.derivationQty = derivationQty;
	}

	public String getDerivationBalance()
	{
		return this.derivationBalance;
	}

	public void setDerivationBalance(String derivationBalance)
	{
		this.derivationBalance = derivationBalance;
	}

	public String getDealCount()
	{
		return this.dealCount;
	}

	public void setDealCount(String dealCount)
	{
		this.dealCount = dealCount;
	}

	/**
	 * These fee fields are Strings, unlike the double fee properties above. Nothing in this class
	 * converts or rounds them, so they keep whatever text form a caller set.
	 */
	public String getSettlementFee()
	{
		return this.settlementFee;
	}

	public void setSettlementFee(String settlementFee)
	{
		this.settlementFee = settlementFee;
	}

	public String getTransactionFee()
	{
		return this.transactionFee;
	}

	public void setTransactionFee(String transactionFee)
	{
		this.transactionFee = transactionFee;
	}

	public String getSettlementFeeSub()
	{
		return this.settlementFeeSub;
	}

	public void setSettlementFeeSub(String settlementFeeSub)
	{
		this.settlementFeeSub = settlementFeeSub;
	}

	public String getTransactionFeeSub()
	{
		return this.transactionFeeSub;
	}

	public void setTransactionFeeSub(String transactionFeeSub)
	{
		this.transactionFeeSub = transactionFeeSub;
	}

	public String getHandleFeeSub()
	{
		return this.handleFeeSub;
	}

	public void setHandleFeeSub(String handleFeeSub)
	{
		this.handleFeeSub = handleFeeSub;
	}

	public String getSecAdminFeeSub()
	{
		return this.secAdminFeeSub;
	}

	public void setSecAdminFeeSub(String secAdminFeeSub)
	{
		this.secAdminFeeSub = secAdminFeeSub;
	}

	public String getRiskFeeSub()
	{
		return this.riskFeeSub;
	}

	public void setRiskFeeSub(String riskFeeSub)
	{
		this.riskFeeSub = riskFeeSub;
	}

	public String getNetFee()
	{
		return this.netFee;
	}

	public void setNetFee(String netFee)
	{
		this.netFee = netFee;
	}

	public String getOrderFee()
	{
		return this.orderFee;
	}

	public void setOrderFee(String orderFee)
	{
		this.orderFee = orderFee;
	}

	public String getRiskFee()
	{
		return this.riskFee;
	}

	public void setRiskFee(String riskFee)
	{
		this.riskFee = riskFee;
	}

	public String getStampTaxSub()
	{
		return this.stampTaxSub;
	}

	public void setStampTaxSub(String stampTaxSub)
	{
		this.stampTaxSub = stampTaxSub;
	}

	public String getChgFeeSub()
	{
		return this.chgFeeSub;
	}

	public void setChgFeeSub(String chgFeeSub)
	{
		this.chgFeeSub = chgFeeSub;
	}

	public String getOtherFeeSub()
	{
		return this.otherFeeSub;
	}

	public void setOtherFeeSub(String otherFeeSub)
	{
		this.otherFeeSub = otherFeeSub;
	}

	/**
	 * accName follows the same property pattern as the fields above; its getter returns an empty
	 * string until something sets it.
	 */
	public final StringProperty accNameProperty()
	{
		return this.accName;
	}

	public final String getAccName()
	{
		return accNameProperty().get();
	}

	public final void setAccName(String accName)
	{
		accNameProperty().set(accName);
	}
}
