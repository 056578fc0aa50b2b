/*
 * Holds one trade execution as JavaFX observable properties on top of MxObject, so UI bindings can
 * track each field. Identity rests only on the order id, execution id and execution date values:
 * equals and hashCode compare those three and nothing else. The public update(Object) dispatches
 * to one of two private copy routines, which fill this instance from either an Execution or
 * another ObExecution. During those copies the display unit is derived by the static getUnit from
 * security type and market, and Execution position-effect codes are turned into Chinese labels by
 * transferOc.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.workflow.dto.WorkflowAttachment;
import cms.tmx.javafx.obj.MxObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 成交实体类
 * 
 */
public class ObExecution extends MxObject {

	/**
	 * The object-typed properties start with a null value, so their getters return null until
	 * something sets them; the string properties below start at "" instead.
	 */
	private ObjectProperty<Instrument> instrument = new SimpleObjectProperty<>();
	private ObjectProperty<Side> side = new SimpleObjectProperty<>();
	private DoubleProperty lastQty = new SimpleDoubleProperty(0);
	private DoubleProperty lastPx = new SimpleDoubleProperty(0);
	/**
	 * Amount of this fill, copied as-is from the source in both update paths and never recomputed
	 * from lastPx times lastQty here.
	 */
	private DoubleProperty lastAmount = new SimpleDoubleProperty(0); //成交金额
	private SimpleStringProperty sysOrderId = new SimpleStringProperty(""); //内部订单号
	private SimpleStringProperty orderId = new SimpleStringProperty(""); //前台订单号
	private SimpleStringProperty execTime = new SimpleStringProperty("");
	private SimpleStringProperty execDate = new SimpleStringProperty(""); 
	private SimpleStringProperty execId = new SimpleStringProperty("");  //前台成交号
	private SimpleStringProperty extOrderId = new SimpleStringProperty(""); //交易所订单号
	private DoubleProperty execFee = new SimpleDoubleProperty(0);
	private ObjectProperty<AccntId> extAccntId = new SimpleObjectProperty<>();
	private SimpleStringProperty extCashAccntId = new SimpleStringProperty(""); //账户
	private SimpleStringProperty extSecAccntId = new SimpleStringProperty(""); //股东号
	private SimpleStringProperty market = new SimpleStringProperty("");
	private SimpleStringProperty marketGrp = new SimpleStringProperty("");
	private DoubleProperty useMargin = new SimpleDoubleProperty(0);
	private SimpleStringProperty instructionId = new SimpleStringProperty("");
	/**
	 * Package-private plain field rather than a property, so changes to it fire no listeners and
	 * cannot be bound; neither update path copies it.
	 */
	cms.tmx.http.api.pricingit.ExecMode execMode;
	private DoubleProperty ytm = new SimpleDoubleProperty(0);
	private ObjectProperty<SettlType> settlType = new SimpleObjectProperty<>();
	private SimpleStringProperty termToMaturity = new SimpleStringProperty(""); //天数
	private ObjectProperty<MatchType> matchType = new SimpleObjectProperty<>();
	private ObjectProperty<Party> selfParty = new SimpleObjectProperty<>();
	private ObjectProperty<Party> counterParty = new SimpleObjectProperty<>();
	private ObjectProperty<TradeMethod> tradeMethod = new SimpleObjectProperty<>();
	private ObjectProperty<AccntId> subAccntId = new SimpleObjectProperty<>();
	private SimpleStringProperty parentId = new SimpleStringProperty("");
	private SimpleStringProperty clOrdId = new SimpleStringProperty("");
	private SimpleStringProperty portfolioId = new SimpleStringProperty("");
	private SimpleStringProperty attachment = new SimpleStringProperty(""); //附加信息
	private SimpleStringProperty portfolioName = new SimpleStringProperty("");
	
	/**
	 * Marked transient, so Java serialization skips this list; nothing shown in this class reads
	 * or writes it.
	 */
	private transient List<WorkflowAttachment> attachments = new ArrayList<>();

	private ObjectProperty<SecSubType> secSubType = new SimpleObjectProperty<>();
	private SimpleStringProperty securityId = new SimpleStringProperty("");
	private SimpleStringProperty securityName = new SimpleStringProperty("");
	private SimpleStringProperty securityGroup = new SimpleStringProperty("");

	private SimpleStringProperty chName = new SimpleStringProperty("");
	private SimpleStringProperty counterTraderId = new SimpleStringProperty("");

	private SimpleStringProperty source = new SimpleStringProperty("");
	private SimpleStringProperty sourceId = new SimpleStringProperty("");
	private StringProperty ordCategory = new SimpleStringProperty("");
	private SimpleStringProperty unit = new SimpleStringProperty("");
	private SimpleStringProperty investorId = new SimpleStringProperty("");
	private StringProperty accountName = new SimpleStringProperty("");
	private SimpleStringProperty investorSecId = new SimpleStringProperty("");
	private SimpleStringProperty userId = new SimpleStringProperty("");
	private SimpleStringProperty subCashAccntId = new SimpleStringProperty("");
	private SimpleStringProperty subSecAccntId = new SimpleStringProperty("");
	private SimpleStringProperty brokerId = new SimpleStringProperty("");
	private SimpleStringProperty productId = new SimpleStringProperty("");
	private SimpleStringProperty tradeDate = new SimpleStringProperty("");
	private SimpleStringProperty symbol = new SimpleStringProperty("");
	private SimpleStringProperty positionEffect = new SimpleStringProperty("");
	/**
	 * Plain double with no property wrapper, so UI bindings cannot observe it; it is only read and
	 * written through its getter and setter and is never touched by update.
	 */
	private double lastAmountSum = 0;  //lastAmount求和
	/**
	 * Long-valued property, unlike dealCount which is an int property; neither update path writes
	 * it.
	 */
	private SimpleLongProperty dealTimes = new SimpleLongProperty(0);
	private SimpleStringProperty traderName = new SimpleStringProperty("");
	private SimpleStringProperty authorizer = new SimpleStringProperty("");
	private IntegerProperty dealCount = new SimpleIntegerProperty(0);

	@Override
	public int hashCode() {
		// Mixes the three identity values with the usual 31-multiplier scheme; Objects.hashCode
		// maps a null value to 0, so an execution whose ids were set to null still hashes without
		// throwing.
		final int prime = 31;
		int result = 1;
		// The null check is on the property object, not its value; the fields are initialised at
		// declaration, so in practice the value part decides the hash. Because these values are
		// mutable, an instance must not have orderId, execId or execDate changed while it sits in
		// a HashSet or HashMap key, or it can no longer be found.
		result = prime * result + ((orderId == null) ? 0 : Objects.hashCode(orderId.get()));
		result = prime * result + ((execId == null) ? 0 : Objects.hashCode(execId.get()));
		result = prime * result + ((execDate == null) ? 0 : Objects.hashCode(execDate.get()));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Same reference short-circuits before any field comparison.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass equality rather than instanceof, so an instance of any subclass is never equal
		// to a plain ObExecution even with identical ids.
		if (getClass() != obj.getClass())
			return false;
		ObExecution other = (ObExecution) obj;
		// Each block mirrors one hashCode term: both property references null counts as a match,
		// otherwise the values must be equal under Objects.equals, which treats two null values as
		// equal.
		if (orderId == null) {
			if (other.orderId != null)
				return false;
		} else if (other.orderId == null || !Objects.equals(orderId.get(), other.orderId.get()))
			return false;
		// Two executions with the same orderId and execDate but different execId differ here, so
		// separate fills of one order on one day stay distinct.
		if (execId == null) {
			if (other.execId != null)
				return false;
		} else if (other.execId == null || !Objects.equals(execId.get(), other.execId.get()))
			return false;
		// Execution date is part of identity, so the same order and execution ids on two different
		// dates compare unequal.
		if (execDate == null) {
			if (other.execDate != null)
				return false;
		} else if (other.execDate == null || !Objects.equals(execDate.get(), other.execDate.get()))
			return false;
		return true;
	}
	
	/**
	 * Entry point for refreshing this instance in place; an Execution is checked first, then
	 * ObExecution, and any other type or null matches neither branch and leaves every field
	 * untouched.
	 */
	public void update(Object obj) {
		if(obj instanceof Execution) {
			// The cast selects the private overload by static type; without it the call would
			// resolve back to update(Object) and recurse.
			Execution s = Execution.class.cast(obj);
			update(s);
		} else if (obj instanceof ObExecution) {
			ObExecution s = ObExecution.class.cast(obj);
			update(s);
		}
	}	
	
	private void update(ObExecution exec) {
		// Instrument is set first because the unit step below reads getInstrument() back from this
		// instance.
		setInstrument(exec.getInstrument());
		setSecurityId(exec.getSecurityId());
		setSecurityName(exec.getSecurityName());
		// Reads the symbol from the source's instrument, so a source whose instrument is null
		// throws NullPointerException here, after only the first few fields have been copied.
		setSymbol(exec.getInstrument().getSymbol());
		setSecurityGroup(exec.getSecurityGroup());
		setMarket(exec.getMarket()); 
		setInvestorId(exec.getInvestorId());
		setInvestorSecId(exec.getInvestorSecId());
		setExtCashAccntId(exec.getExtCashAccntId());
		setSubCashAccntId(exec.getSubCashAccntId());
		setSubSecAccntId(exec.getSubSecAccntId());
		setAccountName(exec.getAccountName());
		setOrderId(exec.getOrderId());
		setSysOrderId(exec.getSysOrderId());
	    setExtOrderId(exec.getExtOrderId());
	    setSide(exec.getSide());
	    setExecId(exec.getExecId());
	    setExecDate(exec.getExecDate());
	    setExecTime(exec.getExecTime());
	    setLastAmount(exec.getLastAmount());
	    setLastPx(exec.getLastPx());
	    setLastQty(exec.getLastQty());
	    setSource(exec.getSource());
	    setSourceId(exec.getSourceId());
	    setOrdCategory(exec.getOrdCategory());
		setUserId(exec.getUserId());
		setBrokerId(exec.getBrokerId());
		setProductId(exec.getProductId());
		setTradeDate(exec.getTradeDate());
		// exec.getUnit(Instrument) combines the instrument's security type with the source's
		// market, not this instance's; getInstrument() is the value set at the top of this method,
		// so moving this line above that step would use a stale or null instrument.
		setUnit(exec.getUnit(getInstrument()));
		setPortfolioName(exec.getPortfolioName());
		setPositionEffect(exec.getPositionEffect());
		// The selfParty object itself is not copied on this path, only its trader id is kept as
		// traderName, with "" when the source has no party.
		setTraderName(exec.getSelfParty() == null ? "" : exec.getSelfParty().getTraderId());
		setAuthorizer(exec.getAuthorizer());
		setDealCount(exec.getDealCount());
		setExecFee(exec.getExecFee());
		// Fields not listed in this method, such as ytm, settlType, counterParty, selfParty and
		// lastAmountSum, keep whatever values this instance already had.
		setSecSubType(exec.getSecSubType());
		setInstructionId(exec.getInstructionId());
		setDealCount(exec.getDealCount());
	}
	
	
	
	/**
	 * 将Execution的数据更新给本实例
	 * 
	 * @param exec
	 */
	private void update(Execution exec) {
		// Every instrument-derived field here dereferences exec.getInstrument(), so a null
		// instrument throws NullPointerException before the rest of the copy runs.
		setInstrument(exec.getInstrument());
		setSecurityId(exec.getInstrument().getSecurityId());
		// On this path the security name is filled from the instrument symbol, so securityName and
		// symbol hold the same text.
		setSecurityName(exec.getInstrument().getSymbol());
		setSymbol(exec.getInstrument().getSymbol());
		setSecurityGroup(exec.getSecurityGroup());
		setMarket(exec.getMarket());
		// Converts the raw sub-type from the Execution into a SecSubType through SecSubType.get,
		// where the ObExecution path copies the enum directly.
		setSecSubType(SecSubType.get(exec.getSecuritySubType()));
		setInvestorId(exec.getInvestorId());
		setInvestorSecId(exec.getInvestorSecId());
		setExtCashAccntId(exec.getExtCashAccntId());
		setSubCashAccntId(exec.getSubCashAccntId());
		setSubSecAccntId(exec.getSubSecAccntId());
		setAccountName(exec.getAccountName());
		setOrderId(exec.getOrderId());
	    setSide(exec.getSide());
	    setExecId(exec.getExecId());
	    setLastAmount(exec.getLastAmount());
	    setLastPx(exec.getLastPx());
	    setLastQty(exec.getLastQty());
	    setSource(exec.getSource());
	    setSourceId(exec.getSourceId());
	    setOrdCategory(exec.getOrdCategory());
		setSysOrderId(exec.getSysOrderId());
		setExtOrderId(exec.getExtOrderId());
	    setExecTime(exec.getExecTime());
	    setExecDate(exec.getExecDate());
		setUserId(exec.getUserId());
		setBrokerId(exec.getBrokerId());
		setProductId(exec.getProductId());
		setTradeDate(exec.getTradeDate());
		// Unlike the ObExecution path, the unit is taken straight from the Execution and is not
		// recomputed through the static getUnit.
		setUnit(exec.getUnit());
		setPortfolioName(exec.getPortfolioName());
		// A null position effect becomes ""; otherwise its toString() text is translated by
		// transferOc. For example "PE_OPEN" is stored as the open-position label, and any
		// unrecognised code makes transferOc return null, which is then stored.
		setPositionEffect(exec.getPositionEffect() == null ? "" : transferOc(exec.getPositionEffect().toString()));
		setSelfParty(exec.getSelfparty());
		// Both the party object and its trader id are kept on this path, with "" as the trader
		// name when no party is present.
		setTraderName(exec.getSelfparty() == null ? "" : exec.getSelfparty().getTraderId());
		setExecFee(exec.getExecFee());
		setInstructionId(exec.getInstructionId());
		setDealCount(exec.getDealCount());
		// The authorizer shown on the execution is the Execution's user name, not its user id,
		// which goes to userId above.
		setAuthorizer(exec.getUserName());
	}
	
	/**
	 * Maps exactly three position-effect code strings to display labels: "PE_CLOSE", "PE_OPEN" and
	 * "PE_FIFO". Matching is exact and case-sensitive, and any other input, including null,
	 * returns null.
	 */
	private String transferOc(String positionEffect) {
		if ("PE_CLOSE".equals(positionEffect)) {
			return "平仓";
		} else if ("PE_OPEN".equals(positionEffect)) {
			return "开仓";
		} else if ("PE_FIFO".equals(positionEffect)) {
			return "自动";
		}
		return null;
	}

	/**
	 * 成交的单位通过这个方法获取
	 * @param inst 成交的标的
	 * @return 证券单位
	 */
	public String getUnit(Instrument inst) {
		// inst must be non-null or this throws NullPointerException; the market comes from this
		// instance, so it has to be set before calling for the result to reflect it.
		String type = inst.getSecurityType();
		String market = getMarket();
		return getUnit(type, market);
	}
	
	/**
	 * 成交的单位通过这个方法获取
	 * @param type 证券品种
	 * @param market 市场
	 * @return 证券单位
	 */
	public static String getUnit(String type, String market) {
		// Stock-like types get the share unit whatever the market; the four bond-like types get
		// one unit when the market is "XSHG" and another when it is "XSHE". For example type
		// "BOND" with market "XSHE" returns the third branch's label, "BOND" with any other market
		// falls through to "", and "FUND" returns its label for any market. A null type or market
		// matches nothing in its branches because the constants are on the left of equals, so no
		// exception is thrown.
		if ("STOCK".equals(type) || "OIS".equals(type)) {
			return "股";
		} else if (("BOND".equals(type) && "XSHG".equals(market)) || 
				("STD_BOND".equals(type) && "XSHG".equals(market)) || 
				("REPO".equals(type) && "XSHG".equals(market)) || 
				("PLEDGE".equals(type) && "XSHG".equals(market))) {
			return "手";
		} else if (("BOND".equals(type) && "XSHE".equals(market)) || 
				("STD_BOND".equals(type) && "XSHE".equals(market)) || 
				("REPO".equals(type) && "XSHE".equals(market)) || 
				("PLEDGE".equals(type) && "XSHE".equals(market))) {
			return "张";
		} else if ("FUND".equals(type)) {
			return "份";
		} else {
			return "";
		}
	}

	/**
	 * The accessors below follow the JavaFX property pattern of a property getter plus final get
	 * and set that delegate to it, so bound UI controls see every set.
	 */
	public final ObjectProperty<Instrument> instrumentProperty() {
		return this.instrument;
	}

	public final Instrument getInstrument() {
		return this.instrumentProperty().get();
	}

	public final void setInstrument(final Instrument instrument) {
		this.instrumentProperty().set(instrument);
	}

	public final ObjectProperty<Side> sideProperty() {
		return this.side;
	}

	public final Side getSide() {
		return this.sideProperty().get();
	}

	public final void setSide(final Side side) {
		this.sideProperty().set(side);
	}

	public final DoubleProperty lastQtyProperty() {
		return this.lastQty;
	}

	public final double getLastQty() {
		return this.lastQtyProperty().get();
	}

	public final void setLastQty(final double lastQty) {
		this.lastQtyProperty().set(lastQty);
	}

	public final DoubleProperty lastPxProperty() {
		return this.lastPx;
	}

	public final double getLastPx() {
		return this.lastPxProperty().get();
	}

	public final void setLastPx(final double lastPx) {
		this.lastPxProperty().set(lastPx);
	}

	public final DoubleProperty lastAmountProperty() {
		return this.lastAmount;
	}

	public final double getLastAmount() {
		return this.lastAmountProperty().get();
	}

	public final void setLastAmount(final double lastAmount) {
		this.lastAmountProperty().set(lastAmount);
	}

	public final SimpleStringProperty sysOrderIdProperty() {
		return this.sysOrderId;
	}

	public final String getSysOrderId() {
		return this.sysOrderIdProperty().get();
	}

	public final void setSysOrderId(final String sysOrderId) {
		this.sysOrderIdProperty().set(sysOrderId);
	}

	public final SimpleStringProperty orderIdProperty() {
		return this.orderId;
	}

	/**
	 * Part of equality and hashCode; changing it alters the identity of this execution.
	 */
	public final String getOrderId() {
		return this.orderIdProperty().get();
	}

	public final void setOrderId(final String orderId) {
		this.orderIdProperty().set(orderId);
	}

	public final SimpleStringProperty execTimeProperty() {
		return this.execTime;
	}

	public final String getExecTime() {
		return this.execTimeProperty().get();
	}

	public final void setExecTime(final String execTime) {
		this.execTimeProperty().set(execTime);
	}

	public final SimpleStringProperty execDateProperty() {
		return this.execDate;
	}

	public final String getExecDate() {
		return this.execDateProperty().get();
	}

	/**
	 * Part of equality and hashCode together with orderId and execId; the value is a free-form
	 * string and is not parsed or validated here.
	 */
	public final void setExecDate(final String string) {
		this.execDateProperty().set(string);
	}

	public final SimpleStringProperty execIdProperty() {
		return this.execId;
	}

	/**
	 * Third identity field; both update paths overwrite it from their source.
	 */
	public final String getExecId() {
		return this.execIdProperty().get();
	}

	public final void setExecId(final String execId) {
		this.execIdProperty().set(execId);
	}

	public final SimpleStringProperty extOrderIdProperty() {
		return this.extOrderId;
	}

	public final String getExtOrderId() {
		return this.extOrderIdProperty().get();
	}

	public final void setExtOrderId(final String extOrderId) {
		this.extOrderIdProperty().set(extOrderId);
	}

	public final DoubleProperty execFeeProperty() {
		return this.execFee;
	}

	public final double getExecFee() {
		return this.execFeeProperty().get();
	}

	public final void setExecFee(final double execFee) {
		this.execFeeProperty().set(execFee);
	}

	/**
	 * Neither update path writes this account id, so it only changes through this setter.
	 */
	public final ObjectProperty<AccntId> extAccntIdProperty() {
		return this.extAccntId;
	}

	public final AccntId getExtAccntId() {
		return this.extAccntIdProperty().get();
	}

	public final void setExtAccntId(final AccntId extAccntId) {
		this.extAccntIdProperty().set(extAccntId);
	}

	public final SimpleStringProperty extCashAccntIdProperty() {
		return this.extCashAccntId;
	}
	
	
	public final String getExtCashAccntId() {
		return this.extCashAccntIdProperty().get();
	}
	
	public final void setExtCashAccntId(final String extCashAccntId) {
		this.extCashAccntIdProperty().set(extCashAccntId);
	}

	public final SimpleStringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}
	

	public final String getExtSecAccntId() {
		return this.extSecAccntIdProperty().get();
	}
	

	public final void setExtSecAccntId(final String extSecAccntId) {
		this.extSecAccntIdProperty().set(extSecAccntId);
	}	

	public final SimpleStringProperty marketProperty() {
		return this.market;
	}

	public final String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	public final SimpleStringProperty marketGrpProperty() {
		return this.marketGrp;
	}

	public final String getMarketGrp() {
		return this.marketGrpProperty().get();
	}

	public final void setMarketGrp(final String marketGrp) {
		this.marketGrpProperty().set(marketGrp);
	}

	public final DoubleProperty useMarginProperty() {
		return this.useMargin;
	}

	public final double getUseMargin() {
		return this.useMarginProperty().get();
	}

	public final void setUseMargin(final double useMargin) {
		this.useMarginProperty().set(useMargin);
	}

	public final SimpleStringProperty instructionIdProperty() {
		return this.instructionId;
	}

	public final String getInstructionId() {
		return this.instructionIdProperty().get();
	}
	
	public final void setInstructionId(final String instructionId) {
		this.instructionIdProperty().set(instructionId);
	}

	public final DoubleProperty ytmProperty() {
		return this.ytm;
	}

	public final double getYtm() {
		return this.ytmProperty().get();
	}

	public final void setYtm(final double ytm) {
		this.ytmProperty().set(ytm);
	}

	public final ObjectProperty<SettlType> settlTypeProperty() {
		return this.settlType;
	}
	

	public final SettlType getSettlType() {
		return this.settlTypeProperty().get();
	}
	

	public final void setSettlType(final SettlType settlType) {
		this.settlTypeProperty().set(settlType);
	}

	public final SimpleStringProperty termToMaturityProperty() {
		return this.termToMaturity;
	}
	
	
	public final String getTermToMaturity() {
		return this.termToMaturityProperty().get();
	}
	
	
	public final void setTermToMaturity(final String termToMaturity) {
		this.termToMaturityProperty().set(termToMaturity);
	}

	public final ObjectProperty<MatchType> matchTypeProperty() {
		return this.matchType;
	}
	

	public final MatchType getMatchType() {
		return this.matchTypeProperty().get();
	}
	

	public final void setMatchType(final MatchType matchType) {
		this.matchTypeProperty().set(matchType);
	}

	public final ObjectProperty<Party> selfPartyProperty() {
		return this.selfParty;
	}
	

	/**
	 * May be null; the ObExecution copy path reads it through getSelfParty when deriving
	 * traderName and guards against null there.
	 */
	public final Party getSelfParty() {
		return this.selfPartyProperty().get();
	}
	

	public final void setSelfParty(final Party selfParty) {
		this.selfPartyProperty().set(selfParty);
	}

	public final ObjectProperty<Party> counterPartyProperty() {
		return this.counterParty;
	}
	

	public final Party getCounterParty() {
		return this.counterPartyProperty().get();
	}
	

	public final void setCounterParty(final Party counterParty) {
		this.counterPartyProperty().set(counterParty);
	}

	public final ObjectProperty<TradeMethod> tradeMethodProperty() {
		return this.tradeMethod;
	}
	

	public final TradeMethod getTradeMethod() {
		return this.tradeMethodProperty().get();
	}
	

	public final void setTradeMethod(final TradeMethod tradeMethod) {
		this.tradeMethodProperty().set(tradeMethod);
	}

	public final ObjectProperty<AccntId> subAccntIdProperty() {
		return this.subAccntId;
	}
	

	public final AccntId getSubAccntId() {
		return this.subAccntIdProperty().get();
	}
	

	public final void setSubAccntId(final AccntId subAccntId) {
		this.subAccntIdProperty().set(subAccntId);
	}

	public final SimpleStringProperty parentIdProperty() {
		return this.parentId;
	}
	

	public final String getParentId() {
		return this.parentIdProperty().get();
	}
	

	public final void setParentId(final String parentId) {
		this.parentIdProperty().set(parentId);
	}

	public final SimpleStringProperty clOrdIdProperty() {
		return this.clOrdId;
	}
	

	public final String getClOrdId() {
		return this.clOrdIdProperty().get();
	}
	

	public final void setClOrdId(final String clOrdId) {
		this.clOrdIdProperty().set(clOrdId);
	}

	public final SimpleStringProperty portfolioIdProperty() {
		return this.portfolioId;
	}
	

	public final String getPortfolioId() {
		return this.portfolioIdProperty().get();
	}
	

	public final void setPortfolioId(final String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public final SimpleStringProperty attachmentProperty() {
		return this.attachment;
	}
	

	public final String getAttachment() {
		return this.attachmentProperty().get();
	}
	

	public final void setAttachment(final String attachment) {
		this.attachmentProperty().set(attachment);
	}	
	

	public final SimpleStringProperty portfolioNameProperty() {
		return this.portfolioName;
	}
	

	public final String getPortfolioName() {
		return this.portfolioNameProperty().get();
	}
	

	public final void setPortfolioName(final String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}	
	
	

	public final ObjectProperty<SecSubType> secSubTypeProperty() {
		return this.secSubType;
	}
	

	public final SecSubType getSecSubType() {
		return this.secSubTypeProperty().get();
	}
	

	public final void setSecSubType(final SecSubType secSubType) {
		this.secSubTypeProperty().set(secSubType);
	}

	public final SimpleStringProperty securityIdProperty() {
		return this.securityId;
	}
	

	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}
	

	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	public final SimpleStringProperty securityNameProperty() {
		return this.securityName;
	}
	

	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}
	

	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
	}

	public final SimpleStringProperty securityGroupProperty() {
		return this.securityGroup;
	}
	

	public final String getSecurityGroup() {
		return this.securityGroupProperty().get();
	}
	

	public final void setSecurityGroup(final String securityGroup) {
		this.securityGroupProperty().set(securityGroup);
	}

	public final SimpleStringProperty chNameProperty() {
		return this.chName;
	}
	

	public final String getChName() {
		return this.chNameProperty().get();
	}
	

	public final void setChName(final String chName) {
		this.chNameProperty().set(chName);
	}

	public final SimpleStringProperty counterTraderIdProperty() {
		return this.counterTraderId;
	}
	

	public final String getCounterTraderId() {
		return this.counterTraderIdProperty().get();
	}
	

	public final void setCounterTraderId(final String counterTraderId) {
		this.counterTraderIdProperty().set(counterTraderId);
	}

	public final SimpleStringProperty sourceProperty() {
		return this.source;
	}
	

	public final String getSource() {
		return this.sourceProperty().get();
	}
	

	public final void setSource(final String source) {
		this.sourceProperty().set(source);
	}

	public final SimpleStringProperty unitProperty() {
		return this.unit;
	}
	

	/**
	 * Returns the stored unit text, unlike getUnit(Instrument), which computes it from security
	 * type and market without storing anything.
	 */
	public final String getUnit() {
		return this.unitProperty().get();
	}
	

	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}

	public final SimpleStringProperty investorIdProperty() {
		return this.investorId;
	}
	

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}
	

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public final SimpleStringProperty investorSecIdProperty() {
		return this.investorSecId;
	}
	

	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}
	

	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}

	public final SimpleStringProperty userIdProperty() {
		return this.userId;
	}
	

	public final String getUserId() {
		return this.userIdProperty().get();
	}
	

	public final void setUserId(final String userId) {
		this.userIdProperty().set(userId);
	}

	public final SimpleStringProperty subCashAccntIdProperty() {
		return this.subCashAccntId;
	}
	

	public final String getSubCashAccntId() {
		return this.subCashAccntIdProperty().get();
	}
	

	public final void setSubCashAccntId(final String subCashAccntId) {
		this.subCashAccntIdProperty().set(subCashAccntId);
	}

	public final SimpleStringProperty subSecAccntIdProperty() {
		return this.subSecAccntId;
	}
	

	public final String getSubSecAccntId() {
		return this.subSecAccntIdProperty().get();
	}
	

	public final void setSubSecAccntId(final String subSecAccntId) {
		this.subSecAccntIdProperty().set(subSecAccntId);
	}

	public final SimpleStringProperty brokerIdProperty() {
		return this.brokerId;
	}
	

	public final String getBrokerId() {
		return this.brokerIdProperty().get();
	}
	

	public final void setBrokerId(final String brokerId) {
		this.brokerIdProperty().set(brokerId);
	}

	public final SimpleStringProperty productIdProperty() {
		return this.productId;
	}
	

	public final String getProductId() {
		return this.productIdProperty().get();
	}
	

	public final void setProductId(final String productId) {
		this.productIdProperty().set(productId);
	}

	public final SimpleStringProperty tradeDateProperty() {
		return this.tradeDate;
	}
	

	public final String getTradeDate() {
		return this.tradeDateProperty().get();
	}
	
	public final void setTradeDate(final String tradeDate) {
		this.tradeDateProperty().set(tradeDate);
	}

	public final SimpleStringProperty symbolProperty() {
		return this.symbol;
	}
	

	public final String getSymbol() {
		return this.symbolProperty().get();
	}
	

	/**
	 * Set from the instrument's symbol on both update paths, not from a separate symbol field on
	 * the source.
	 */
	public final void setSymbol(final String symbol) {
		this.symbolProperty().set(symbol);
	}

	/**
	 * Plain field accessor with no property behind it, so callers cannot add listeners for this
	 * value.
	 */
	public cms.tmx.http.api.pricingit.ExecMode getExecMode() {
		return execMode;
	}

	public void setExecMode(cms.tmx.http.api.pricingit.ExecMode execMode) {
		this.execMode = execMode;
	}

	public final SimpleStringProperty positionEffectProperty() {
		return this.positionEffect;
	}
	

	/**
	 * Holds a translated label when filled from an Execution, but whatever text the source had
	 * when copied from another ObExecution, since that path does no translation.
	 */
	public final String getPositionEffect() {
		return this.positionEffectProperty().get();
	}
	

	public final void setPositionEffect(final String positionEffect) {
		this.positionEffectProperty().set(positionEffect);
	}

	/**
	 * Running total kept outside the property system; no method here adds to it, so whoever
	 * accumulates amounts must write the sum back through the setter.
	 */
	public double getLastAmountSum() {
		return lastAmountSum;
	}

	public void setLastAmountSum(double lastAmountSum) {
		this.lastAmountSum = lastAmountSum;
	}

	public final SimpleLongProperty dealTimesProperty() {
		return this.dealTimes;
	}
	

	/**
	 * Never set by either update path, so it stays 0 unless a caller sets it.
	 */
	public final long getDealTimes() {
		return this.dealTimesProperty().get();
	}
	

	public final void setDealTimes(final long dealTimes) {
		this.dealTimesProperty().set(dealTimes);
	}

	public final SimpleStringProperty traderNameProperty() {
		return this.traderName;
	}
	

	public final String getTraderName() {
		return this.traderNameProperty().get();
	}
	

	public final void setTraderName(final String traderName) {
		this.traderNameProperty().set(traderName);
	}

	public final SimpleStringProperty authorizerProperty() {
		return this.authorizer;
	}
	

	public final String getAuthorizer() {
		return this.authorizerProperty().get();
	}
	

	public final void setAuthorizer(final String authorizer) {
		this.authorizerProperty().set(authorizer);
	}

	public final IntegerProperty dealCountProperty() {
		return this.dealCount;
	}
	

	/**
	 * Both update paths copy this from their source, overwriting any value set earlier.
	 */
	public final int getDealCount() {
		return this.dealCountProperty().get();
	}
	

	public final void setDealCount(final int dealCount) {
		this.dealCountProperty().set(dealCount);
	}

	public final StringProperty accountNameProperty() {
		return this.accountName;
	}
	

	/**
	 * Typed as StringProperty, as is ordCategory, while most string fields here use
	 * SimpleStringProperty; binding code that expects SimpleStringProperty must use the declared
	 * type of these two accessors.
	 */
	public final String getAccountName() {
		return this.accountNameProperty().get();
	}
	

	public final void setAccountName(final String accountName) {
		this.accountNameProperty().set(accountName);
	}

	public final SimpleStringProperty sourceIdProperty() {
		return this.sourceId;
	}
	

	public final String getSourceId() {
		return this.sourceIdProperty().get();
	}
	

	public final void setSourceId(final String sourceId) {
		this.sourceIdProperty().set(sourceId);
	}

	public final StringProperty ordCategoryProperty() {
		return this.ordCategory;
	}
	

	/**
	 * Copied verbatim on both update paths, with no mapping of its value.
	 */
	public final String getOrdCategory() {
		return this.ordCategoryProperty().get();
	}
	

	public final void setOrdCategory(final String ordCategory) {
		this.ordCategoryProperty().set(ordCategory);
	}

}
