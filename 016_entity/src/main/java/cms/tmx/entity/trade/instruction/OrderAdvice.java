/*
 * Holds the editable fields of a single-order trading instruction as JavaFX properties and turns
 * them into protobuf Instruction messages. buildFastSingleOrderAdvice fills a SingleOrderAdvice
 * from the fields, and buildSingleOrderPriceLimit picks the price fields to set from ordType.
 * buildInstruction attaches that advice packed in an Any as details, while buildFastInstruction
 * sets it directly as singleAdvice. submit and flow send the built messages through the injected
 * IInstructionApi. update(Object) copies state back in from another OrderAdvice or a received
 * SingleOrderAdvice and rebuilds the account list in sorted order.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.api.instruction.IInstructionApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * submit and flow call insApi, which is filled only by field injection when the e4 context creates
 * the instance, so they need an injected instance.
 */
@Creatable
public class OrderAdvice extends MxModel {
	/**
	 * Maps the text code kept in marketPriceLimit to the number of the protobuf MarketPriceLimit
	 * enum. The numbers do not follow declaration order: SH3 is 8 while SZ1 is 3, so ordinal()
	 * cannot stand in for pbCode.
	 */
	public enum MarketPriceLimit {
		SH1("SH1", 1), SH2("SH2", 2), SH3("SH3", 8), SH4("SH4", 9), SZ1("SZ1", 3), SZ2("SZ2", 4), SZ3("SZ3", 5),
		SZ4("SZ4", 6), SZ5("SZ5", 7);
		/**
		 * raw is the exact string matched by getPriceLimitByRaw and written back into
		 * marketPriceLimit when a received advice is read.
		 */
		private String raw;

		/**
		 * pbCode is passed to PInstruction.MarketPriceLimit.forNumber when building and matched in
		 * reverse when reading.
		 */
		private Integer pbCode;

		private MarketPriceLimit(String raw, Integer pbCode) {
			this.raw = raw;
			this.pbCode = pbCode;
		}

		/**
		 * Linear scan over the nine constants. equals is case-sensitive, so "sh1", an empty string
		 * or null all return null, and the builder then leaves the market price limit unset.
		 */
		public static MarketPriceLimit getPriceLimitByRaw(String raw) {
			for (MarketPriceLimit priceLimit : values()) {
				if (priceLimit.raw.equals(raw)) {
					return priceLimit;
				}
			}
			return null;
		}

		/**
		 * Reverse lookup used when a received advice is read; returns null when no constant
		 * carries the code.
		 */
		public static MarketPriceLimit getPriceLimitByPbCode(Integer pbCode) {
			for (MarketPriceLimit priceLimit : values()) {
				if (priceLimit.pbCode == pbCode) {
					return priceLimit;
				}
			}
			return null;
		}

	}

	private StringProperty accntId = new SimpleStringProperty("");
	private IntegerProperty accntLevel = new SimpleIntegerProperty();
	private IntegerProperty ordType = new SimpleIntegerProperty();
	private IntegerProperty side = new SimpleIntegerProperty();
	/**
	 * Sent as the advice's peFlag and read back from it. Unlike most fields, it is a plain int
	 * rather than an observable property.
	 */
	private int ocFlag;
	private int shFlag;
	private DoubleProperty price = new SimpleDoubleProperty();
	private LongProperty orderQty = new SimpleLongProperty();
	/**
	 * Plain double sent as estimatedOrderAmount on both the Instruction and the SingleOrderAdvice.
	 */
	private double amount;
	private LongProperty orderAvailableQuantity = new SimpleLongProperty();
	private StringProperty secAccntId = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	private IntegerProperty tif = new SimpleIntegerProperty();
	/**
	 * Sent as maxPriceLevels for every order type, not only market orders.
	 */
	private IntegerProperty maxLevels = new SimpleIntegerProperty();
	private StringProperty portfolioId = new SimpleStringProperty("");
	private StringProperty portfolioName = new SimpleStringProperty("");
	private StringProperty productId = new SimpleStringProperty("");
	private StringProperty productName = new SimpleStringProperty("");
	/**
	 * Holds the FixedPriceLimit protobuf number and is used only when ordType is 50.
	 */
	private IntegerProperty priceLimit = new SimpleIntegerProperty();
	/**
	 * Holds a MarketPriceLimit raw code such as "SH1" and is used only when ordType is 49.
	 */
	private StringProperty marketPriceLimit = new SimpleStringProperty("");
	/**
	 * Stored 11 below the PlatePrice protobuf number: 0 is sent as 11, and a received 13 is stored
	 * as 2.
	 */
	private IntegerProperty priceTypeBidAsk = new SimpleIntegerProperty();
	private StringProperty flowAttriId = new SimpleStringProperty("");
	private StringProperty stepAttrId = new SimpleStringProperty("");
	/**
	 * buildAny reads this; only 2, 3 and 64 produce packed details.
	 */
	private IntegerProperty instructionType = new SimpleIntegerProperty();
	/**
	 * getActionId reads this to choose the action id passed to newInstruction.
	 */
	private StringProperty instructionPanelType = new SimpleStringProperty("");
	/**
	 * Sent only for market orders (ordType 49) when isStar is true.
	 */
	private DoubleProperty protectedLimitPrice = new SimpleDoubleProperty(0);
	/**
	 * When a received advice is read, set from whether the security id starts with "688"; it gates
	 * protectedLimitPrice.
	 */
	private boolean isStar = false;
	/**
	 * Per-account entries; each becomes one AccntSecInfo in the advice, in list order.
	 */
	private List<AccntSecInfo> accSecInfoList = new ArrayList<>();
	/**
	 * Every entry is added as an authorizer on each built Instruction.
	 */
	private List<String> traderUserIds = new ArrayList<String>();
	private StringProperty sec = new SimpleStringProperty("");
	private StringProperty secName = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");
	private StringProperty secType = new SimpleStringProperty("");
	private StringProperty appID = new SimpleStringProperty("");
	/**
	 * Sent as hasExecSwitchPermit on the Instruction.
	 */
	private SimpleBooleanProperty canModify = new SimpleBooleanProperty(false);
	private StringProperty clInstructionId = new SimpleStringProperty("");
	private String postil = "";
	private String insExpiredDate = ""; //指令过期日期

	private String subSecType = ""; //子证券类型

	@Inject
	private IInstructionApi insApi;

	/**
	 * postil is passed as the second argument to submitInstruction.
	 */
	public String getPostil() {
		return postil;
	}

	public void setPostil(String postil) {
		this.postil = postil;
	}

	/**
	 * Creates the instruction and then submits it.
	 */
	public InstructionSubmitResult submit() throws MException {
		InstructionSubmitResult result = new InstructionSubmitResult();

		// The instruction is created from the built message before it is submitted. If
		// newInstruction throws an MException, submitInstruction is never called.
		PInstruction.Instruction.Builder insb = buildInstruction();

		// Create instruction
		String instructionId = insApi.newInstruction(insb.build(), getActionId());

		// Submit instruction
		String reason = insApi.submitInstruction(instructionId, getPostil());

		// The result carries the id returned by newInstruction and the reason string returned by
		// submitInstruction.
		result.setInstructionId(instructionId);
		result.setReason(reason);

		return result;
	}

	/**
	 * Sets the same header fields as buildInstruction, but puts the unpacked advice in
	 * singleAdvice instead of details. Keep the two methods in step when a header field is added.
	 */
	public PInstruction.Instruction.Builder buildFastInstruction() {
		PInstruction.SingleOrderAdvice.Builder soab = buildFastSingleOrderAdvice();

		PInstruction.Instruction.Builder insb = PInstruction.Instruction.newBuilder();
		insb.setName(getSecName());
		insb.setPortfolioId(portfolioId.get());
		insb.setProductId(productId.get());
		insb.setStepAttrId(getStepAttrId());
		insb.setFlowAttrId(getFlowAttriId());
		// An empty expiry date falls back to DateTimeUtils.getDate(), so no instruction is built
		// without an expiry date.
		if (StringUtils.isEmpty(getInsExpiredDate())) {
			insb.setExpireDate(DateTimeUtils.getDate());
		} else {
			insb.setExpireDate(getInsExpiredDate());
		}
		insb.setSingleAdvice(soab.build());
		insb.setType(getInstructionType());
		insb.setHasExecSwitchPermit(isCanModify());
		insb.setClInstructionId(getClInstructionId());
		insb.addAllAuthorizer(traderUserIds);
		insb.setEstimatedOrderAmount(getAmount());
		return insb;
	}

	/**
	 * The advice goes into details through buildAny, so only instruction types 2, 3 and 64 carry a
	 * packed advice.
	 */
	public PInstruction.Instruction.Builder buildInstruction() {
		Any any = buildAny();

		PInstruction.Instruction.Builder insb = PInstruction.Instruction.newBuilder();
		insb.setName(getSecName());
		insb.setPortfolioId(portfolioId.get());
		insb.setProductId(productId.get());
		insb.setStepAttrId(getStepAttrId());
		insb.setFlowAttrId(getFlowAttriId());
		if (StringUtils.isEmpty(getInsExpiredDate())) {
			insb.setExpireDate(DateTimeUtils.getDate());
		} else {
			insb.setExpireDate(getInsExpiredDate());
		}
		insb.setDetails(any);
		insb.setType(getInstructionType());
		insb.setHasExecSwitchPermit(isCanModify());
		insb.setClInstructionId(getClInstructionId());
		insb.addAllAuthorizer(traderUserIds);
		insb.setEstimatedOrderAmount(getAmount());
		return insb;
	}

	/**
	 * Panel type "2" gives 20 and "1" gives 21. Any other value, including the default empty
	 * string, gives 0.
	 */
	private int getActionId() {
		int actionId = 0;

		if ("2".equals(instructionPanelType.get())) {
			actionId = 20;
		} else if ("1".equals(instructionPanelType.get())) {
			actionId = 21;
		}

		return actionId;
	}

	/**
	 * Sends an update carrying only the portfolio, step and flow attributes, the transfer info and
	 * the details. Name, product, expiry, type and authorizers are not set here, and the caller
	 * supplies actionId instead of getActionId. transferInfo must not be null, because
	 * getPbTransferInfo is called on it.
	 */
	public void flow(TransferInfo transferInfo, int actionId) throws MException {
		Any any = buildAny();

		PInstruction.Instruction.Builder insb = PInstruction.Instruction.newBuilder();
		insb.setPortfolioId(portfolioId.get());
		insb.setStepAttrId(getStepAttrId());
		insb.setFlowAttrId(getFlowAttriId());
		insb.setTransferInfo(transferInfo.getPbTransferInfo());
		insb.setDetails(any);

		insApi.updateInstruction(insb.build(), actionId);
	}

	/*
	 * Sets the price limit fields of the advice that match the order type.
	 */
	private void buildSingleOrderPriceLimit(PInstruction.SingleOrderAdvice.Builder soab) {

		// ordType codes: 50 is a fixed price limit, 49 a market price limit, 0 a bid/ask plate
		// price and 99 an explicit price. Any other value sets none of these fields.
		if (50 == ordType.get()) {
			// fixed price limit
			soab.setFixedPriceLimit(PInstruction.FixedPriceLimit.forNumber(getPriceLimit()));
		} else if (49 == ordType.get()) {
			// market price limit
			MarketPriceLimit marketLimit = MarketPriceLimit.getPriceLimitByRaw(getMarketPriceLimit());
			// An unknown or empty market code leaves marketPriceLimit unset, but maxPriceLevels is
			// still set.
			if (marketLimit != null) {
				soab.setMarketPriceLimit(PInstruction.MarketPriceLimit.forNumber(marketLimit.pbCode));
			}
			soab.setMaxPriceLevels(getMaxLevels());
			// Only star securities get the protected limit price; for others the field stays at
			// its protobuf default.
			if (isStar()) {
				soab.setProtectedLimitPrice(getProtectedLimitPrice());
			}
		} else if (ordType.get() == 0) {
			// bid/ask plate price
			soab.setPlatePrice(PInstruction.PlatePrice.forNumber(getPriceTypeBidAsk() + 11));
		} else if (99 == ordType.get()) {
			// explicit price
			soab.setPrice(getPrice());
		}
	}

	/*
	 * Packs the single order advice for the supported instruction types.
	 */
	public com.google.protobuf.Any buildAny() {

		// Types 2, 3 and 64 all produce the same packed SingleOrderAdvice. Every other type
		// returns null.
		com.google.protobuf.Any any = null;
		switch (instructionType.get()) {
		case 2:
			any = buildSingleOrderAdvice();
			break;
		case 3:
			any = buildSingleOrderAdvice();
			break;
		case 64:
			any = buildSingleOrderAdvice();
			break;
		default:
			break;
		}
		return any;
	}

	/**
	 * Any.pack records the message type URL along with the bytes, so a receiver can unpack the
	 * details as a SingleOrderAdvice.
	 */
	private Any buildSingleOrderAdvice() {
		PInstruction.SingleOrderAdvice.Builder soab = buildFastSingleOrderAdvice();

		return Any.pack(soab.build());
	}

	 /**
	  * Package-private builder shared by buildFastInstruction and, through buildSingleOrderAdvice,
	  * by buildAny. The two paths therefore always carry identical advice contents.
	  */
	 PInstruction.SingleOrderAdvice.Builder buildFastSingleOrderAdvice() {
		PInstruction.SingleOrderAdvice.Builder soab = PInstruction.SingleOrderAdvice.newBuilder();

		soab.setSecurityId(sec.get());
		soab.setSecurityName(secName.get());
		soab.setMarket(market.get());
		soab.setSecurityType(secType.get());
		soab.setAccntLevel(PBase.AccntLevel.forNumber(accntLevel.get()));

		// Runs before the general setters, so the setMaxPriceLevels and setPrice calls below
		// overwrite what this helper set, with the same field values.
		buildSingleOrderPriceLimit(soab);
		soab.setApplId(appID.get());
		soab.setOrdType(ordType.get());
		soab.setMaxPriceLevels(maxLevels.get());
		soab.setPrice(price.get());
		soab.setSide(side.get());
		soab.setTif(tif.get());
		soab.setPeFlag(ocFlag);
		soab.setShFlag(shFlag);
		// Each AccntSecInfo contributes one entry through its own builder. An empty list sends an
		// advice with no account entries.
		for (AccntSecInfo accSecInfo : accSecInfoList) {
			PInstruction.AccntSecInfo.Builder accSecB = accSecInfo.getBuilder();
			soab.addAccntSecInfo(accSecB.build());
		}
		soab.setEstimatedOrderAmount(getAmount());
		return soab;
	}

	/**
	 * Dispatches on the runtime type. Any other object, including null, is ignored and leaves this
	 * model unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof PInstruction.SingleOrderAdvice) {
			update(PInstruction.SingleOrderAdvice.class.cast(obj));
		} else if (obj instanceof OrderAdvice) {
			update(OrderAdvice.class.cast(obj));
		}
	}

	/**
	 * Copies the order fields and the account list from another model. Ids and settings such as
	 * accntId, appID, instructionType, the flow and step attributes, canModify, clInstructionId,
	 * traderUserIds, postil and insExpiredDate are left unchanged.
	 */
	private void update(OrderAdvice oa) {
		setSec(oa.getSec());
		setMarket(oa.getMarket());
		setSecType(oa.getSecType());
		setOrdType(oa.getOrdType());
		setAccntLevel(oa.getAccntLevel());
		setSide(oa.getSide());
		setTif(oa.getTif());
		setPrice(oa.getPrice());
		setAmount(oa.getAmount());
		setPriceLimit(oa.getPriceLimit());
		setPriceTypeBidAsk(oa.getPriceTypeBidAsk());
		setMaxLevels(oa.getMaxLevels());
		setMarketPriceLimit(oa.getMarketPriceLimit());
		setOrderQty(oa.getOrderQty());
		
		// The list is cleared and then refilled with new AccntSecInfo objects filled by update, so
		// this model does not hold the source's own entry objects.
		getAccSecInfoList().clear();
		setPortfolioId(oa.getPortfolioId());
		setPortfolioName(oa.getPortfolioName());
		setProductId(oa.getProductId());
		setProductName(oa.getProductName());
		setInvestorId(oa.getInvestorId());
		setSecName(oa.getSecName());
		setOcFlag(oa.getOcFlag());
		setShFlag(oa.getShFlag());
		setProtectedLimitPrice(oa.getProtectedLimitPrice());
		setStar(oa.isStar());
		for (AccntSecInfo oldInfo : oa.getAccSecInfoList()) {
			AccntSecInfo accSecInfo = new AccntSecInfo();
			accSecInfo.update(oldInfo);
			getAccSecInfoList().add(accSecInfo);
		}
		// Sorted by AccntSecInfo's natural ordering, matching the order used after reading a
		// received advice.
		Collections.sort(getAccSecInfoList());
	}

	/**
	 * Reads a received advice. orderQty is not taken from a single message field; it is the sum of
	 * the per-account quantities.
	 */
	private void update(PInstruction.SingleOrderAdvice soa) {
		setSec(soa.getSecurityId());
		setMarket(soa.getMarket());
		setSecType(soa.getSecurityType());
		setOrdType(soa.getOrdType());
		setAccntLevel(soa.getAccntLevelValue());
		setSide(soa.getSide());
		setOcFlag(soa.getPeFlag());
		setShFlag(soa.getShFlag());
		setTif(soa.getTif());
		// Star status is derived rather than stored: "688001" gives true and "600000" gives false.
		setStar(soa.getSecurityId() != null && soa.getSecurityId().startsWith("688"));
		// Going through Double.toString avoids the double's binary expansion before rounding. For
		// example, 10.12345 becomes "10.12345", and HALF_UP to four places gives 10.1235.
		setPrice(new BigDecimal(Double.toString(soa.getPrice())).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
		setProtectedLimitPrice(new BigDecimal(Double.toString(soa.getProtectedLimitPrice())).setScale(4,
				BigDecimal.ROUND_HALF_UP).doubleValue());
		setSecName(soa.getSecurityName());
		// Only a price-limit family with a positive code is copied. When a code is zero, the
		// matching fields keep their previous values.
		if (soa.getFixedPriceLimitValue() > 0) {
			setPriceLimit(soa.getFixedPriceLimitValue());
			setMaxLevels(soa.getMaxPriceLevels());
		}
		// Reverses the +11 applied when building: a plate price of 12 is stored as priceTypeBidAsk
		// 1.
		if (soa.getPlatePriceValue() > 0) {
			setPriceTypeBidAsk(soa.getPlatePriceValue() - 11);
		}
		if (soa.getMarketPriceLimitValue() > 0) {
			// Turns the protobuf number back into the raw text code, so the advice is sent with
			// the same code on the next build.
			setMarketPriceLimit(MarketPriceLimit.getPriceLimitByPbCode(soa.getMarketPriceLimitValue()).raw);
			setMaxLevels(soa.getMaxPriceLevels());
		}
		// Running total of the account quantities: entries of 300 and 200 give 500, and no entries
		// give 0.
		long orderQty = 0;

		getAccSecInfoList().clear();
		for (PInstruction.AccntSecInfo accntSecInfo : soa.getAccntSecInfoList()) {
			AccntSecInfo accSecInfo = new AccntSecInfo();
			accSecInfo.update(accntSecInfo);
			orderQty += accSecInfo.getOrderQty();
			getAccSecInfoList().add(accSecInfo);
		}
		// Sorting happens after the sum, so the order of the received entries does not affect
		// orderQty.
		Collections.sort(getAccSecInfoList());

		setOrderQty(orderQty);
	}

	public IntegerProperty sideProperty() {
		return side;
	}

	public int getSide() {
		return sideProperty().get();
	}

	public void setSide(int side) {
		this.sideProperty().set(side);
	}

	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		this.priceProperty().set(price);
	}

	public IntegerProperty tifProperty() {
		return tif;
	}

	public int getTif() {
		return tifProperty().get();
	}

	public void setTif(int tif) {
		this.tifProperty().set(tif);
	}

	public StringProperty secProperty() {
		return sec;
	}

	public String getSec() {
		return secProperty().get();
	}

	public void setSec(String sec) {
		this.secProperty().set(sec);
	}

	public StringProperty marketProperty() {
		return market;
	}

	public String getMarket() {
		return marketProperty().get();
	}

	public void setMarket(String market) {
		this.marketProperty().set(market);
	}

	public StringProperty secTypeProperty() {
		return secType;
	}

	public String getSecType() {
		return secTypeProperty().get();
	}

	public void setSecType(String secType) {
		this.secTypeProperty().set(secType);
	}

	public StringProperty appIDProperty() {
		return appID;
	}

	public String getAppID() {
		return appIDProperty().get();
	}

	public void setAppID(String appID) {
		this.appIDProperty().set(appID);
	}

	public StringProperty accntIdProperty() {
		return accntId;
	}

	public String getAccntId() {
		return accntIdProperty().get();
	}

	public void setAccntId(String accntId) {
		this.accntIdProperty().set(accntId);
	}

	public IntegerProperty accntLevelProperty() {
		return accntLevel;
	}

	public int getAccntLevel() {
		return accntLevelProperty().get();
	}

	public void setAccntLevel(int accntLevel) {
		this.accntLevelProperty().set(accntLevel);
	}

	public IntegerProperty ordTypeProperty() {
		return ordType;
	}

	public int getOrdType() {
		return ordTypeProperty().get();
	}

	public void setOrdType(int ordType) {
		this.ordTypeProperty().set(ordType);
	}

	public LongProperty orderQtyProperty() {
		return orderQty;
	}

	public long getOrderQty() {
		return orderQtyProperty().get();
	}

	public void setOrderQty(long orderQty) {
		this.orderQtyProperty().set(orderQty);
	}

	public StringProperty secAccntIdProperty() {
		return secAccntId;
	}

	public String getSecAccntId() {
		return secAccntIdProperty().get();
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntIdProperty().set(secAccntId);
	}

	public StringProperty investorIdProperty() {
		return investorId;
	}

	public String getInvestorId() {
		return investorIdProperty().get();
	}

	public void setInvestorId(String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public IntegerProperty maxLevelsProperty() {
		return maxLevels;
	}

	public int getMaxLevels() {
		return maxLevelsProperty().get();
	}

	public void setMaxLevels(int maxLevels) {
		this.maxLevelsProperty().set(maxLevels);
	}

	public StringProperty secNameProperty() {
		return secName;
	}

	public String getSecName() {
		return secNameProperty().get();
	}

	public void setSecName(String secName) {
		this.secNameProperty().set(secName);
	}

	public StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}

	public List<AccntSecInfo> getAccSecInfoList() {
		return accSecInfoList;
	}

	/**
	 * Stores the given list itself, not a copy. Later update calls clear and refill that same list
	 * object.
	 */
	public void setAccSecInfoList(List<AccntSecInfo> accSecInfoList) {
		this.accSecInfoList = accSecInfoList;
	}

	public IntegerProperty priceLimitProperty() {
		return priceLimit;
	}

	public int getPriceLimit() {
		return priceLimitProperty().get();
	}

	public void setPriceLimit(int priceLimit) {
		this.priceLimitProperty().set(priceLimit);
	}

	public IntegerProperty priceTypeBidAskProperty() {
		return priceTypeBidAsk;
	}

	public int getPriceTypeBidAsk() {
		return priceTypeBidAskProperty().get();
	}

	public void setPriceTypeBidAsk(int priceTypeBidAsk) {
		this.priceTypeBidAskProperty().set(priceTypeBidAsk);
	}

	public StringProperty flowAttriIdProperty() {
		return flowAttriId;
	}

	public String getFlowAttriId() {
		return flowAttriIdProperty().get();
	}

	public void setFlowAttriId(String flowAttriId) {
		this.flowAttriIdProperty().set(flowAttriId);
	}

	public StringProperty marketPriceLimitProperty() {
		return marketPriceLimit;
	}

	public String getMarketPriceLimit() {
		return marketPriceLimitProperty().get();
	}

	public void setMarketPriceLimit(String marketPriceLimit) {
		this.marketPriceLimitProperty().set(marketPriceLimit);
	}

	public StringProperty stepAttrIdProperty() {
		return stepAttrId;
	}

	public String getStepAttrId() {
		return stepAttrIdProperty().get();
	}

	public void setStepAttrId(String stepAttrId) {
		this.stepAttrIdProperty().set(stepAttrId);
	}

	public IntegerProperty instructionTypeProperty() {
		return instructionType;
	}

	public int getInstructionType() {
		return instructionTypeProperty().get();
	}

	public void setInstructionType(int instructionType) {
		this.instructionTypeProperty().set(instructionType);
	}

	public StringProperty productIdProperty() {
		return productId;
	}

	public String getProductId() {
		return productIdProperty().get();
	}

	public void setProductId(String productId) {
		this.productIdProperty().set(productId);
	}

	public StringProperty productNameProperty() {
		return productName;
	}

	public String getProductName() {
		return productNameProperty().get();
	}

	public void setProductName(String productName) {
		this.productNameProperty().set(productName);
	}

	public StringProperty instructionPanelTypeProperty() {
		return instructionPanelType;
	}

	public String getInstructionPanelType() {
		return instructionPanelTypeProperty().get();
	}

	public void setInstructionPanelType(String instructionPanelType) {
		this.instructionPanelTypeProperty().set(instructionPanelType);
	}

	/**
	 * True only when accntLevel equals 1. Every other level, including the default 0, gives false.
	 */
	public boolean isSub() {
		if (getAccntLevel() == 1) {
			return true;
		}
		return false;
	}

	public final SimpleBooleanProperty canModifyProperty() {
		return this.canModify;
	}

	public final boolean isCanModify() {
		return this.canModifyProperty().get();
	}

	public final void setCanModify(final boolean canModify) {
		this.canModifyProperty().set(canModify);
	}

	public final LongProperty orderAvailableQuantityProperty() {
		return orderAvailableQuantity;
	}

	public final long getOrderAvailableQuantity() {
		return orderAvailableQuantityProperty().get();
	}

	public final void setOrderAvailableQuantity(long orderAvailableQuantity) {
		orderAvailableQuantityProperty().set(orderAvailableQuantity);
	}

	public int getOcFlag() {
		return ocFlag;
	}

	public void setOcFlag(int ocFlag) {
		this.ocFlag = ocFlag;
	}

	public int getShFlag() {
		return shFlag;
	}

	public void setShFlag(int shFlag) {
		this.shFlag = shFlag;
	}

	public DoubleProperty protectedLimitPriceProperty() {
		return protectedLimitPrice;
	}

	public double getProtectedLimitPrice() {
		return protectedLimitPriceProperty().get();
	}

	public void setProtectedLimitPrice(double protectedLimitPrice) {
		protectedLimitPriceProperty().set(protectedLimitPrice);
	}

	public boolean isStar() {
		return isStar;
	}

	public void setStar(boolean isStar) {
		this.isStar = isStar;
	}

	public StringProperty clInstructionIdProperty() {
		return clInstructionId;
	}

	public String getClInstructionId() {
		return clInstructionIdProperty().get();
	}

	public void setClInstructionId(String clInstructionId) {
		this.clInstructionIdProperty().set(clInstructionId);
	}

	/**
	 * Returns the live list, so entries added to it appear as authorizers in the next built
	 * Instruction.
	 */
	public List<String> getTraderUsers() {
		return traderUserIds;
	}

	public void setTraderUserIds(List<String> traderUserIds) {
		this.traderUserIds = traderUserIds;
	}

	public final double getAmount() {
		return amount;
	}

	public final void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * An empty value makes both instruction builders use DateTimeUtils.getDate() as the expiry
	 * date.
	 */
	public String getInsExpiredDate() {
		return insExpiredDate;
	}

	public void setInsExpiredDate(String insExpiredDate) {
		this.insExpiredDate = insExpiredDate;
	}

	public String getSubSecType() {
		return subSecType;
	}

	public void setSubSecType(String subSecType) {
		this.subSecType = subSecType;
	}

}
