/*
 * Keeps one instrument's reference data as JavaFX observable properties on top of RefItem, so
 * views bound to them follow every change. update always lets the base class consume the object
 * first, then branches on its runtime type. A protobuf SecListItem whose Any extension holds
 * RefDataExtraCTP is unpacked and copied field by field by updateCTP, after which changed() fires.
 * A FutureInfo only refreshes the listed base price and the main-contract flag. Fields that
 * neither path writes keep their defaults until a caller sets them, and equality and hashing
 * extend the base identity with brokerId.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PCtpRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.http.security.dto.FutureInfo;

import com.google.protobuf.Any;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CtpRefItem extends RefItem {

	/**
	 * The six string properties from here to minMarketOrderVolume start as an empty string, while
	 * the later string properties (createDate onward) start as null, so their getters can return
	 * null until something is set.
	 */
	private StringProperty productId = new SimpleStringProperty("");
	private StringProperty productClass = new SimpleStringProperty("");
	private StringProperty deliveryYear = new SimpleStringProperty("");
	private StringProperty deliveryMonth = new SimpleStringProperty("");
	/**
	 * Holds the market-order volume limit as text; updateCTP writes it as a truncated integer,
	 * e.g. 200.0 from the message becomes "200", so readers must parse it before doing arithmetic.
	 */
	private StringProperty maxMarketOrderVolume = new SimpleStringProperty("");
	private StringProperty minMarketOrderVolume = new SimpleStringProperty("");
	/**
	 * Unlike the market-order limits, the limit-order bounds are plain doubles, and neither update
	 * path in this class fills them.
	 */
	private DoubleProperty maxLimitOrderVolume = new SimpleDoubleProperty();
	private DoubleProperty minLimitOrderVolume = new SimpleDoubleProperty();
	/**
	 * updateCTP never stores 0 here, because a zero from the message is replaced by 1; the setter
	 * itself has no such guard.
	 */
	private IntegerProperty volumeMultiple = new SimpleIntegerProperty();
	private DoubleProperty priceTick = new SimpleDoubleProperty();
	private StringProperty createDate = new SimpleStringProperty();
	private StringProperty openDate = new SimpleStringProperty();
	private StringProperty expireDate = new SimpleStringProperty();
	private StringProperty startDeliveryDate = new SimpleStringProperty();
	private StringProperty endDeliveryDate = new SimpleStringProperty();
	private IntegerProperty instLifePhase = new SimpleIntegerProperty();
	private IntegerProperty isTrading = new SimpleIntegerProperty();
	private IntegerProperty positioType = new SimpleIntegerProperty();
	private IntegerProperty positionDateType = new SimpleIntegerProperty();
	private DoubleProperty longMarginRatio = new SimpleDoubleProperty();
	private DoubleProperty shortMarginRatio = new SimpleDoubleProperty();
	private IntegerProperty maxMarginSideAlgorithm = new SimpleIntegerProperty();
	private StringProperty underlyingInstrId = new SimpleStringProperty();
	private DoubleProperty strikePrice = new SimpleDoubleProperty();
	private IntegerProperty optionsType = new SimpleIntegerProperty();
	/**
	 * As with volumeMultiple, updateCTP maps a zero in the message to 1.0 and passes any other
	 * value through unchanged.
	 */
	private DoubleProperty underlyingMultiple = new SimpleDoubleProperty();// 基础商品乘数
	private IntegerProperty combinationType = new SimpleIntegerProperty();
	/**
	 * brokerId is the only field this class adds to equals and hashCode, so changing it while the
	 * item sits in a hash-based collection changes the hash it is filed under.
	 */
	private StringProperty brokerId = new SimpleStringProperty();
	private DoubleProperty longMarginVolume = new SimpleDoubleProperty();
	private DoubleProperty shortMarginVolume = new SimpleDoubleProperty();
	/**
	 * Stored as percentage text rather than the raw ratio: updateCTP multiplies by 100 and rounds
	 * to three decimals.
	 */
	private StringProperty openRatio = new SimpleStringProperty();// 开仓手续费费率
	private DoubleProperty openVolume = new SimpleDoubleProperty();
	private DoubleProperty closeRatio = new SimpleDoubleProperty();
	private DoubleProperty closeVolume = new SimpleDoubleProperty();
	private DoubleProperty closeTodayRatio = new SimpleDoubleProperty();
	private DoubleProperty closeTodayVolume = new SimpleDoubleProperty();
	private DoubleProperty listedBasePrice = new SimpleDoubleProperty();
	private DoubleProperty priceUpRate = new SimpleDoubleProperty();
	private DoubleProperty priceDownRate = new SimpleDoubleProperty();
	private DoubleProperty settlementPrice = new SimpleDoubleProperty();
	private DoubleProperty closeTodayDiscountRate = new SimpleDoubleProperty();
	private DoubleProperty deliverySettPrice = new SimpleDoubleProperty();
	private DoubleProperty deliveryMarginRate = new SimpleDoubleProperty();
	private DoubleProperty deliveryFeeRate = new SimpleDoubleProperty();
	private DoubleProperty deliveryFeeVolume = new SimpleDoubleProperty();
	/**
	 * Filled from the message's traded volume, while lastPositionQty below comes from open
	 * interest; the first is an int and the second a double.
	 */
	private IntegerProperty lastDealQty = new SimpleIntegerProperty();
	private DoubleProperty lastPositionQty = new SimpleDoubleProperty();
	/**
	 * Holds 1 or 0 when set from FutureInfo, but updateCTP copies the message's integer unchanged,
	 * so other values are possible on that path.
	 */
	private IntegerProperty mainContract = new SimpleIntegerProperty();

	// 日志记录器
	private static final Logger logger = LogManager.getLogger(RefItem.class);

	/**
	 * Entry point for refreshing this item from a feed object. The base class update runs first
	 * for every input, whatever its type. Only the SecListItem and FutureInfo branches then touch
	 * this class's properties, and any other type leaves them as they were.
	 */
	@Override
	public void update(Object obj) {
		// 更新基类
		super.update(obj);
		if (obj instanceof PRefData.SecListItem) {
			// 解包
			try {
				// The instanceof test above guarantees this cast succeeds; the try block is there
				// for the protobuf unpack, which can throw on a malformed payload.
				PRefData.SecListItem refData;
				refData = PRefData.SecListItem.class.cast(obj);

				// 获取扩展部分
				Any any = refData.getObject();
				// Checking the packed type before unpacking means a SecListItem carrying some
				// other extension is skipped silently: no exception is thrown and changed() is not
				// called.
				if (any.is(PCtpRefdata.RefDataExtraCTP.class)) {
					PCtpRefdata.RefDataExtraCTP ctp;
					ctp = any.unpack(PCtpRefdata.RefDataExtraCTP.class);
					updateCTP(ctp);
					// Called once, after updateCTP has written all fields; if updateCTP throws
					// midway, this call is skipped and the fields already written keep their new
					// values.
					this.changed();
				}
			} catch (Exception e) {
				// Only the exception message is logged and nothing is rethrown, so the caller
				// cannot tell a failed update from a skipped one.
				logger.error(e.getMessage());
			}
		} else if (obj instanceof FutureInfo) {
			// Selects the private FutureInfo overload by static type; this branch does not call
			// changed(), so only the individual property listeners observe its writes.
			update(FutureInfo.class.cast(obj));
		}
	}

	/**
	 * Copies the CTP extension into this item's properties one at a time. Each set fires that
	 * property's listeners at once, so a listener may see some fields new and others still old
	 * until the method returns. Several fields are converted on the way rather than copied as is.
	 */
	private void updateCTP(PCtpRefdata.RefDataExtraCTP ctp) {
		this.setProductId(ctp.getProductId());
		this.setPriceTick(ctp.getPriceTick());
		// The cast truncates toward zero, so 150.7 becomes 150 and -0.5 becomes 0 before being
		// turned into text.
		int minMarket = (int) ctp.getMinMarketOrderVolume();
		int maxMarket = (int) ctp.getMaxMarketOrderVolume();
		this.setMinMarketOrderVolume(Integer.toString(minMarket));
		this.setMaxMarketOrderVolume(Integer.toString(maxMarket));
		this.setOpenDate(ctp.getOpenDate());
		this.setExpireDate(ctp.getExpireDate());
		// A zero multiplier from the message becomes 1.0, while any other value is kept, e.g. 0.0
		// gives 1.0 and 10.0 gives 10.0.
		this.setUnderlyingMultiple(ctp.getUnderlyingMultiple() == 0. ? 1. : ctp.getUnderlyingMultiple());
		this.setStartDeliveryDate(ctp.getStartDeliveryDate());
		this.setEndDeliveryDate(ctp.getEndDeliveryDate());
		this.setListedBasePrice(ctp.getListedBasePrice());
		// The ratio is turned into a percentage, rounded half-up to three decimals and printed
		// without exponent notation. For example, 0.0003 × 100 ≈ 0.03 gives "0.030", and 0.0000125
		// × 100 ≈ 0.00125 gives "0.001". new BigDecimal(double) takes the exact binary value of
		// the product, so rounding acts on that value.
		BigDecimal bd = new BigDecimal(ctp.getOpenRatio() * 100);
		this.setOpenRatio(bd.setScale(3, BigDecimal.ROUND_HALF_UP).toPlainString());
		this.setOpenVolume(ctp.getOpenVolume());
		this.setLongMarginRatio(ctp.getLongMarginRatio());
		this.setShortMarginRatio(ctp.getShortMarginRatio());
		// A zero from the message is replaced by 1, mirroring underlyingMultiple; since the setter
		// takes an int, the message field is an integer here despite the comparison with 0.
		this.setVolumeMultiple(ctp.getVolumeMultiple() == 0. ? 1 : ctp.getVolumeMultiple());
		this.setBrokerId(ctp.getBrokerId());
		// Copied as received, unlike the FutureInfo path, which reduces the flag to 1 or 0.
		this.setMainContract(ctp.getIsMainContract());
		this.setLastDealQty(ctp.getVolume());
		this.setLastPositionQty(ctp.getOpenInterest());
	}

	/**
	 * Refreshes only two fields from a FutureInfo; every other property keeps whatever an earlier
	 * CTP update or setter wrote.
	 */
	private void update(FutureInfo info) {
		this.setListedBasePrice(info.getFutureStat().getListedBasePrice());
		// A null flag counts as not main: null or false gives 0, true gives 1. The null test must
		// come first, because comparing a null Boolean with true would unbox it and throw.
		this.setMainContract(info.getFutureStat().getIsMainContract() != null
				&& info.getFutureStat().getIsMainContract() == true ? 1 : 0);
	}

	/**
	 * 基类生成hash
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base class hash and folds in brokerId, with a null brokerId contributing
		// 0; e.g. a base hash of 7 with no broker gives 31 × 7 = 217.
		int result = super.hashCode();
		result = prime * result + ((brokerId.get() == null) ? 0 : brokerId.get().hashCode());
		return result;
	}

	/**
	 * 基类比较
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Base identity is compared first; only objects the base class considers equal reach the
		// brokerId comparison.
		if (!super.equals(obj))
			return false;
		// An exact class match is required, so an instance of a subclass is never equal to a plain
		// CtpRefItem, even with the same broker.
		if (getClass() != obj.getClass())
			return false;
		CtpRefItem other = (CtpRefItem) obj;
		// Null-safe broker comparison: two null brokerIds match, but null against a value does
		// not.
		if (brokerId.get() == null) {
			if (other.brokerId.get() != null)
				return false;
		} else if (!brokerId.get().equals(other.brokerId.get()))
			return false;
		// Reached only when the base class, the runtime class and brokerId all agree.
		return true;
	}

	/**
	 * @return the productId
	 */
	final public StringProperty productIdProperty() {
		// Gives out the live property itself, so callers can bind to it or listen on it; the
		// getter and setter below read and write through this same object.
		return productId;
	}

	final public String getProductId() {
		return productIdProperty().get();
	}

	final public void setProductId(String productId) {
		// Written by updateCTP from the CTP extension on every such update.
		this.productIdProperty().set(productId);
	}

	/**
	 * @return the productClass
	 */
	final public StringProperty productClassProperty() {
		// Neither update path in this class writes this field, so it stays an empty string until a
		// caller sets it.
		return productClass;
	}

	final public String getProductClass() {
		return productClassProperty().get();
	}

	final public void setProductClass(String productClass) {
		this.productClassProperty().set(productClass);
	}

	/**
	 * @return the deliveryYear
	 */
	final public StringProperty deliveryYearProperty() {
		return deliveryYear;
	}

	final public String getDeliveryYear() {
		return deliveryYearProperty().get();
	}

	final public void setDeliveryYear(String deliveryYear) {
		this.deliveryYearProperty().set(deliveryYear);
	}

	/**
	 * @return the deliveryMonth
	 */
	final public StringProperty deliveryMonthProperty() {
		return deliveryMonth;
	}

	final public String getDeliveryMonth() {
		return deliveryMonthProperty().get();
	}

	final public void setDeliveryMonth(String deliveryMonth) {
		this.deliveryMonthProperty().set(deliveryMonth);
	}

	/**
	 * @return the maxLimitOrderVolume
	 */
	final public DoubleProperty maxLimitOrderVolumeProperty() {
		return maxLimitOrderVolume;
	}

	final public double getMaxLimitOrderVolume() {
		return maxLimitOrderVolumeProperty().get();
	}

	final public void setMaxLimitOrderVolume(double maxLimitOrderVolume) {
		this.maxLimitOrderVolumeProperty().set(maxLimitOrderVolume);
	}

	/**
	 * @return the minLimitOrderVolume
	 */
	final public DoubleProperty minLimitOrderVolumeProperty() {
		return minLimitOrderVolume;
	}

	final public double getMinLimitOrderVolume() {
		return minLimitOrderVolumeProperty().get();
	}

	final public void setMinLimitOrderVolume(double minLimitOrderVolume) {
		this.minLimitOrderVolumeProperty().set(minLimitOrderVolume);
	}

	/**
	 * @return the volumeMultiple
	 */
	final public IntegerProperty volumeMultipleProperty() {
		return volumeMultiple;
	}

	final public int getVolumeMultiple() {
		return volumeMultipleProperty().get();
	}

	final public void setVolumeMultiple(int volumeMultiple) {
		// No zero guard here; only updateCTP turns a zero from the message into 1.
		this.volumeMultipleProperty().set(volumeMultiple);
	}

	/**
	 * @return the priceTick
	 */
	final public DoubleProperty priceTickProperty() {
		return priceTick;
	}

	@Override
	final public double getPriceTick() {
		// This accessor pair overrides RefItem's, so base-class code that reads or writes the
		// price tick works on this observable property; final stops subclasses from redirecting it
		// again.
		return priceTickProperty().get();
	}

	@Override
	final public void setPriceTick(double priceTick) {
		this.priceTickProperty().set(priceTick);
	}

	/**
	 * @return the createDate
	 */
	final public StringProperty createDateProperty() {
		return createDate;
	}

	final public String getCreateDate() {
		return createDateProperty().get();
	}

	final public void setCreateDate(String createDate) {
		this.createDateProperty().set(createDate);
	}

	/**
	 * @return the openDate
	 */
	final public StringProperty openDateProperty() {
		return openDate;
	}

	final public String getOpenDate() {
		return openDateProperty().get();
	}

	final public void setOpenDate(String openDate) {
		this.openDateProperty().set(openDate);
	}

	/**
	 * @return the expireDate
	 */
	final public StringProperty expireDateProperty() {
		return expireDate;
	}

	final public String getExpireDate() {
		return expireDateProperty().get();
	}

	final public void setExpireDate(String expireDate) {
		this.expireDateProperty().set(expireDate);
	}

	/**
	 * @return the startDeliveryDate
	 */
	final public StringProperty startDeliveryDateProperty() {
		return startDeliveryDate;
	}

	final public String getStartDeliveryDate() {
		return startDeliveryDateProperty().get();
	}

	final public void setStartDeliveryDate(String startDeliveryDate) {
		this.startDeliveryDateProperty().set(startDeliveryDate);
	}

	/**
	 * @return the endDeliveryDate
	 */
	final public StringProperty endDeliveryDateProperty() {
		return endDeliveryDate;
	}

	final public String getEndDeliveryDate() {
		return endDeliveryDateProperty().get();
	}

	final public void setEndDeliveryDate(String endDeliveryDate) {
		this.endDeliveryDateProperty().set(endDeliveryDate);
	}

	/**
	 * @return the instLifePhase
	 */
	final public IntegerProperty instLifePhaseProperty() {
		return instLifePhase;
	}

	final public int getInstLifePhase() {
		return instLifePhaseProperty().get();
	}

	final public void setInstLifePhase(int instLifePhase) {
		this.instLifePhaseProperty().set(instLifePhase);
	}

	/**
	 * @return the isTrading
	 */
	final public IntegerProperty isTradingProperty() {
		return isTrading;
	}

	final public int getIsTrading() {
		return isTradingProperty().get();
	}

	final public void setIsTrading(int isTrading) {
		this.isTradingProperty().set(isTrading);
	}

	/**
	 * @return the positioType
	 */
	final public IntegerProperty positioTypeProperty() {
		return positioType;
	}

	final public int getPositioType() {
		return positioTypeProperty().get();
	}

	final public void setPositioType(int positioType) {
		this.positioTypeProperty().set(positioType);
	}

	/**
	 * @return the positionDateType
	 */
	final public IntegerProperty positionDateTypeProperty() {
		return positionDateType;
	}

	final public int getPositionDateType() {
		return positionDateTypeProperty().get();
	}

	final public void setPositionDateType(int positionDateType) {
		this.positionDateTypeProperty().set(positionDateType);
	}

	/**
	 * @return the longMarginRatio
	 */
	final public DoubleProperty longMarginRatioProperty() {
		return longMarginRatio;
	}

	final public double getLongMarginRatio() {
		return longMarginRatioProperty().get();
	}

	final public void setLongMarginRatio(double longMarginRatio) {
		this.longMarginRatioProperty().set(longMarginRatio);
	}

	/**
	 * @return the shortMarginRatio
	 */
	final public DoubleProperty shortMarginRatioProperty() {
		return shortMarginRatio;
	}

	final public double getShortMarginRatio() {
		return shortMarginRatioProperty().get();
	}

	final public void setShortMarginRatio(double shortMarginRatio) {
		this.shortMarginRatioProperty().set(shortMarginRatio);
	}

	/**
	 * @return the maxMarginSideAlgorithm
	 */
	final public IntegerProperty maxMarginSideAlgorithmProperty() {
		return maxMarginSideAlgorithm;
	}

	final public int getMaxMarginSideAlgorithm() {
		return maxMarginSideAlgorithmProperty().get();
	}

	final public void setMaxMarginSideAlgorithm(int maxMarginSideAlgorithm) {
		this.maxMarginSideAlgorithmProperty().set(maxMarginSideAlgorithm);
	}

	/**
	 * @return the underlyingInstrId
	 */
	final public StringProperty underlyingInstrIdProperty() {
		return underlyingInstrId;
	}

	final public String getUnderlyingInstrId() {
		return underlyingInstrIdProperty().get();
	}

	final public void setUnderlyingInstrId(String underlyingInstrId) {
		this.underlyingInstrIdProperty().set(underlyingInstrId);
	}

	/**
	 * @return the strikePrice
	 */
	final public DoubleProperty strikePriceProperty() {
		return strikePrice;
	}

	final public double getStrikePrice() {
		return strikePriceProperty().get();
	}

	final public void setStrikePrice(double strikePrice) {
		this.strikePriceProperty().set(strikePrice);
	}

	/**
	 * @return the optionsType
	 */
	final public IntegerProperty optionsTypeProperty() {
		return optionsType;
	}

	final public int getOptionsType() {
		return optionsTypeProperty().get();
	}

	final public void setOptionsType(int optionsType) {
		this.optionsTypeProperty().set(optionsType);
	}

	/**
	 * @return the underlyingMultiple
	 */
	final public DoubleProperty underlyingMultipleProperty() {
		return underlyingMultiple;
	}

	final public double getUnderlyingMultiple() {
		return underlyingMultipleProperty().get();
	}

	final public void setUnderlyingMultiple(double underlyingMultiple) {
		// Like setVolumeMultiple, this stores zero as given; the zero-to-one mapping exists only
		// in updateCTP.
		this.underlyingMultipleProperty().set(underlyingMultiple);
	}

	/**
	 * @return the combinationType
	 */
	final public IntegerProperty combinationTypeProperty() {
		return combinationType;
	}

	final public int getCombinationType() {
		return combinationTypeProperty().get();
	}

	final public void setCombinationType(int combinationType) {
		this.combinationTypeProperty().set(combinationType);
	}

	/**
	 * @return the brokerId
	 */
	final public StringProperty brokerIdProperty() {
		return brokerId;
	}

	final public String getBrokerId() {
		return brokerIdProperty().get();
	}

	final public void setBrokerId(String brokerId) {
		// Changing the broker changes the equals and hashCode results for this item.
		this.brokerIdProperty().set(brokerId);
	}

	/**
	 * @return the longMarginVolume
	 */
	final public DoubleProperty longMarginVolumeProperty() {
		return longMarginVolume;
	}

	final public double getLongMarginVolume() {
		return longMarginVolumeProperty().get();
	}

	final public void setLongMarginVolume(double longMarginVolume) {
		this.longMarginVolumeProperty().set(longMarginVolume);
	}

	/**
	 * @return the shortMarginVolume
	 */
	final public DoubleProperty shortMarginVolumeProperty() {
		return shortMarginVolume;
	}

	final public double getShortMarginVolume() {
		return shortMarginVolumeProperty().get();
	}

	final public void setShortMarginVolume(double shortMarginVolume) {
		this.shortMarginVolumeProperty().set(shortMarginVolume);
	}

	/**
	 * @return the openRatio
	 */
	final public StringProperty openRatioProperty() {
		return openRatio;
	}

	final public String getOpenRatio() {
		return openRatioProperty().get();
	}

	final public void setOpenRatio(String openRatio) {
		// updateCTP passes percentage text with three decimals here; any string is accepted, with
		// no parsing or checking.
		this.openRatioProperty().set(openRatio);
	}

	/**
	 * @return the openVolume
	 */
	final public DoubleProperty openVolumeProperty() {
		return openVolume;
	}

	final public double getOpenVolume() {
		return openVolumeProperty().get();
	}

	final public void setOpenVolume(double openVolume) {
		this.openVolumeProperty().set(openVolume);
	}

	/**
	 * @return the closeRatio
	 */
	final public DoubleProperty closeRatioProperty() {
		return closeRatio;
	}

	final public double getCloseRatio() {
		return closeRatioProperty().get();
	}

	final public void setCloseRatio(double closeRatio) {
		this.closeRatioProperty().set(closeRatio);
	}

	/**
	 * @return the closeVolume
	 */
	final public DoubleProperty closeVolumeProperty() {
		return closeVolume;
	}

	final public double getCloseVolume() {
		return closeVolumeProperty().get();
	}

	final public void setCloseVolume(double closeVolume) {
		this.closeVolumeProperty().set(closeVolume);
	}

	/**
	 * @return the closeTodayRatio
	 */
	final public DoubleProperty closeTodayRatioProperty() {
		return closeTodayRatio;
	}

	final public double getCloseTodayRatio() {
		return closeTodayRatioProperty().get();
	}

	final public void setCloseTodayRatio(double closeTodayRatio) {
		this.closeTodayRatioProperty().set(closeTodayRatio);
	}

	/**
	 * @return the closeTodayVolume
	 */
	final public DoubleProperty closeTodayVolumeProperty() {
		return closeTodayVolume;
	}

	final public double getCloseTodayVolume() {
		return closeTodayVolumeProperty().get();
	}

	final public void setCloseTodayVolume(double closeTodayVolume) {
		this.closeTodayVolumeProperty().set(closeTodayVolume);
	}

	/**
	 * @return the listedBasePrice
	 */
	final public DoubleProperty listedBasePriceProperty() {
		return listedBasePrice;
	}

	final public double getListedBasePrice() {
		return listedBasePriceProperty().get();
	}

	final public void setListedBasePrice(double listedBasePrice) {
		// Both update paths write this value, so whichever of a CTP update or a FutureInfo update
		// ran last decides it.
		this.listedBasePriceProperty().set(listedBasePrice);
	}

	/**
	 * @return the settlementPrice
	 */
	final public DoubleProperty settlementPriceProperty() {
		return settlementPrice;
	}

	final public double getSettlementPrice() {
		return settlementPriceProperty().get();
	}

	final public void setSettlementPrice(double settlementPrice) {
		this.settlementPriceProperty().set(settlementPrice);
	}

	/**
	 * @return the closeTodayDiscountRate
	 */
	final public DoubleProperty closeTodayDiscountRateProperty() {
		return closeTodayDiscountRate;
	}

	final public double getCloseTodayDiscountRate() {
		return closeTodayDiscountRateProperty().get();
	}

	final public void setCloseTodayDiscountRate(double closeTodayDiscountRate) {
		this.closeTodayDiscountRateProperty().set(closeTodayDiscountRate);
	}

	/**
	 * @return the deliverySettPrice
	 */
	final public DoubleProperty deliverySettPriceProperty() {
		return deliverySettPrice;
	}

	final public double getDeliverySettPrice() {
		return deliverySettPriceProperty().get();
	}

	final public void setDeliverySettPrice(double deliverySettPrice) {
		this.deliverySettPriceProperty().set(deliverySettPrice);
	}

	/**
	 * @return the deliveryMarginRate
	 */
	final public DoubleProperty deliveryMarginRateProperty() {
		return deliveryMarginRate;
	}

	final public double getDeliveryMarginRate() {
		return deliveryMarginRateProperty().get();
	}

	final public void setDeliveryMarginRate(double deliveryMarginRate) {
		this.deliveryMarginRateProperty().set(deliveryMarginRate);
	}

	/**
	 * @return the deliveryFeeRate
	 */
	final public DoubleProperty deliveryFeeRateProperty() {
		return deliveryFeeRate;
	}

	final public double getDeliveryFeeRate() {
		return deliveryFeeRateProperty().get();
	}

	final public void setDeliveryFeeRate(double deliveryFeeRate) {
		this.deliveryFeeRateProperty().set(deliveryFeeRate);
	}

	/**
	 * @return the deliveryFeeVolume
	 */
	final public DoubleProperty deliveryFeeVolumeProperty() {
		return deliveryFeeVolume;
	}

	final public double getDeliveryFeeVolume() {
		return deliveryFeeVolumeProperty().get();
	}

	final public void setDeliveryFeeVolume(double deliveryFeeVolume) {
		this.deliveryFeeVolumeProperty().set(deliveryFeeVolume);
	}

	/**
	 * @return the priceUpRate
	 */
	final public DoubleProperty priceUpRateProperty() {
		return priceUpRate;
	}

	final public double getPriceUpRate() {
		return priceUpRateProperty().get();
	}

	final public void setPriceUpRate(double priceUpRate) {
		this.priceUpRateProperty().set(priceUpRate);
	}

	/**
	 * @return the priceDownRate
	 */
	final public DoubleProperty priceDownRateProperty() {
		return priceDownRate;
	}

	final public double getPriceDownRate() {
		return priceDownRateProperty().get();
	}

	final public void setPriceDownRate(double priceDownRate) {
		this.priceDownRateProperty().set(priceDownRate);
	}

	/**
	 * @return the maxMarketOrderVolume
	 */
	final public StringProperty maxMarketOrderVolumeProperty() {
		return maxMarketOrderVolume;
	}

	final public String getMaxMarketOrderVolume() {
		return maxMarketOrderVolumeProperty().get();
	}

	final public void setMaxMarketOrderVolume(String maxMarketOrderVolume) {
		// Accepts any text; updateCTP is the only writer in this class and always supplies the
		// digits of a truncated integer, possibly with a minus sign.
		this.maxMarketOrderVolumeProperty().set(maxMarketOrderVolume);
	}

	/**
	 * @return the minMarketOrderVolume
	 */
	final public StringProperty minMarketOrderVolumeProperty() {
		return minMarketOrderVolume;
	}

	final public String getMinMarketOrderVolume() {
		return minMarketOrderVolumeProperty().get();
	}

	final public void setMinMarketOrderVolume(String minMarketOrderVolume) {
		this.minMarketOrderVolumeProperty().set(minMarketOrderVolume);
	}

	/**
	 * @return the lastDealQty
	 */
	final public IntegerProperty lastDealQtyProperty() {
		return lastDealQty;
	}

	final public int getLastDealQty() {
		return lastDealQtyProperty().get();
	}

	final public void setLastDealQty(int lastDealQty) {
		// Takes the message's traded volume from updateCTP; as an int, it cannot hold fractional
		// quantities.
		this.lastDealQtyProperty().set(lastDealQty);
	}

	/**
	 * @return the lastPositionQty
	 */
	final public DoubleProperty lastPositionQtyProperty() {
		return lastPositionQty;
	}

	final public double getLastPositionQty() {
		return lastPositionQtyProperty().get();
	}

	final public void setLastPositionQty(double lastPositionQty) {
		this.lastPositionQtyProperty().set(lastPositionQty);
	}

	/**
	 * @return the mainContract
	 */
	final public IntegerProperty mainContractProperty() {
		return mainContract;
	}

	final public int getMainContract() {
		return mainContractProperty().get();
	}

	final public void setMainContract(int mainContract) {
		this.mainContractProperty().set(mainContract);
	}

}
