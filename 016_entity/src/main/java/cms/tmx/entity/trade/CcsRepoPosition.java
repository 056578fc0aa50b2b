package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.javafx.MxNode;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * <p>Title: CcsRepoPosition</p>
 * <p>Description: MObj:CcasRepoPosition，对应(report_msg)PPosition|ExtPosition|SubPosition + extra.CcasSubPositionExtra or (ccas_msg)CcasRepoPosition </p>
 *
 */
public class CcsRepoPosition extends Position {

	private ObjectProperty<MxNode> side = new SimpleObjectProperty();
	private LongProperty qty = new SimpleLongProperty();
	private DoubleProperty amount = new SimpleDoubleProperty();
	private DoubleProperty interest = new SimpleDoubleProperty();
	private DoubleProperty avgInterestRate = new SimpleDoubleProperty();
	private DoubleProperty retAmount = new SimpleDoubleProperty();
	private StringProperty firstDeliveryDay = new SimpleStringProperty("");
	private StringProperty expireDeliveryDay = new SimpleStringProperty("");
	private StringProperty legalRepurchaseDay = new SimpleStringProperty("");
	private StringProperty actualRepurchaseDay = new SimpleStringProperty("");
	private IntegerProperty daysOfInterestBearing = new SimpleIntegerProperty();
	
	private static final Logger logger = LogManager
			.getLogger(CcsRepoPosition.class);

	public CcsRepoPosition() {
	}

	@Override
	public void update(Object obj) {
		try {
			if(obj instanceof PPositionService.ExtPosition) {	//外层校验
				super.update(obj);
				PPositionService.ExtPosition position = PPositionService.ExtPosition.class.cast(obj);
				// The Any payload must hold a CcsExtPositionExtra. Any other type makes unpack
				// throw InvalidProtocolBufferException, which is only logged. The fields set by
				// super.update remain, and the repo fields keep their old values.
				Any any = position.getObject();
				PCcsExtra.CcsExtPositionExtra ccs = any.unpack(PCcsExtra.CcsExtPositionExtra.class);
				PCcsExtra.CcsRepoPosition cOrder = PCcsExtra.CcsRepoPosition.class.cast(ccs.getRepoPosition());
				update(cOrder);
			}else if (obj instanceof PPositionService.SubPosition) {
				super.update(obj);
				PPositionService.SubPosition position = PPositionService.SubPosition.class.cast(obj);
				Any any = position.getObject();
				// A SubPosition carries CcsSubPositionExtra instead of the ext variant; a
				// mismatched payload fails the same way as above.
				PCcsExtra.CcsSubPositionExtra ccs = any.unpack(PCcsExtra.CcsSubPositionExtra.class);
				PCcsExtra.CcsRepoPosition ccsP = PCcsExtra.CcsRepoPosition.class.cast(ccs.getRepoPosition());
				update(ccsP);
			} else if (obj instanceof CcsRepoPosition) {
				super.update(obj);
				CcsRepoPosition order = CcsRepoPosition.class.cast(obj);
				update(order);
			}
		} catch (InvalidProtocolBufferException e) {
			logger.error(e);
		}
	}

	/**
	 * The copy path takes amount and interest unrounded, because they were already rounded when
	 * first read from the message. Side's raw code is copied into this position's own node.
	 */
	private void update(CcsRepoPosition positon) {
		this.getSide().setRaw(positon.getSide().getRaw());
		setQty(positon.getQty());
		setAmount(positon.getAmount());
		setInterest(positon.getInterest());
		setAvgInterestRate(positon.getAvgInterestRate());
		setTradingDay(positon.getTradingDay());
		setFirstDeliveryDay(positon.getFirstDeliveryDay());
		setExpireDeliveryDay(positon.getExpireDeliveryDay());
		setLegalRepurchaseDay(positon.getLegalRepurchaseDay());
		setActualRepurchaseDay(positon.getActualRepurchaseDay());
		setDaysOfInterestBearing(positon.getDaysOfInterestBearing());
		// retAmount is the negated sum of amount and interest, e.g. amount 1000.5 and interest
		// 2.25 give -1002.75. It is computed from the source, so it stays consistent even if this
		// object's fields were changed.
		setRetAmount((positon.getAmount() + positon.getInterest())*-1);
	}
	
	/**
	 * Side is written into the existing MxNode, so side must already be non-null here or this
	 * throws; the copy path writes into it the same way.
	 */
	private void update(PCcsExtra.CcsRepoPosition positon) {
		this.getSide().setRaw(String.valueOf(positon.getSideValue()));
		setQty(positon.getQty());
		// Doubles are rounded half-up to three decimals, e.g. 12.34567 becomes 12.346; the
		// rounding is done in double, not decimal, arithmetic.
		setAmount(Math.round(positon.getAmount()*1000d)/1000d);
		setInterest(Math.round(positon.getInterest()*1000d)/1000d);
		setAvgInterestRate(Math.round(positon.getAvgInterestRate()*1000d)/1000d);
		setTradingDay(positon.getTradingDay());
		setFirstDeliveryDay(positon.getFirstDeliveryDay());
		setExpireDeliveryDay(positon.getExpireDeliveryDay());
		setLegalRepurchaseDay(positon.getLegalRepurchaseDay());
		setActualRepurchaseDay(positon.getActualRepurchaseDay());
		setDaysOfInterestBearing(positon.getDaysOfInterestBearing());
		// The sum is negated before rounding, and Math.round rounds ties toward positive infinity.
		// A sum of 1.0005 thus gives -1.0 rather than -1.001, subject to how the double is stored.
		setRetAmount(Math.round((positon.getAmount() + positon.getInterest())*-1*1000d)/1000d);
	}

	/**
	 * @return the side
	 */
	public final ObjectProperty<MxNode> sideProperty() {
		return this.side;
	}

	/**
	 * @return the side
	 */
	public final MxNode getSide() {
		return this.sideProperty().get();
	}

	/**
	 * @param side
	 *            the side to set
	 */
	public final void setSide(MxNode side) {
		this.sideProperty().set(side);
	}

	/**
	 * @return the qty
	 */
	public final LongProperty qtyProperty() {
		return this.qty;
	}

	/**
	 * @return the qty
	 */
	public final long getQty() {
		return this.qtyProperty().get();
	}

	/**
	 * @param qty
	 *            the qty to set
	 */
	public final void setQty(long qty) {
		this.qtyProperty().set(qty);
	}

	/**
	 * @return the amount
	 */
	public final DoubleProperty amountProperty() {
		return this.amount;
	}

	/**
	 * @return the amount
	 */
	public final double getAmount() {
		return this.amountProperty().get();
	}

	/**
	 * @param amount
	 *            the amount to set
	 */
	public final void setAmount(double amount) {
		this.amountProperty().set(amount);
	}

	/**
	 * @return the interest
	 */
	public final DoubleProperty interestProperty() {
		return this.interest;
	}

	/**
	 * @return the interest
	 */
	public final double getInterest() {
		return this.interestProperty().get();
	}

	/**
	 * @param interest
	 *            the interest to set
	 */
	public final void setInterest(double interest) {
		this.interestProperty().set(interest);
	}

	/**
	 * @return the avgInterestRate
	 */
	public final DoubleProperty avgInterestRateProperty() {
		return this.avgInterestRate;
	}

	/**
	 * @return the avgInterestRate
	 */
	public final double getAvgInterestRate() {
		return this.avgInterestRateProperty().get();
	}

	/**
	 * @param avgInterestRate
	 *            the avgInterestRate to set
	 */
	public final void setAvgInterestRate(double avgInterestRate) {
		this.avgInterestRateProperty().set(avgInterestRate);
	}
	
	/**
	 * @return the firstDeliveryDay
	 */
	public final StringProperty firstDeliveryDayProperty() {
		return this.firstDeliveryDay;
	}

	/**
	 * @return the firstDeliveryDay
	 */
	public final String getFirstDeliveryDay() {
		return this.firstDeliveryDayProperty().get();
	}

	/**
	 * @param firstDeliveryDay
	 *            the firstDeliveryDay to set
	 */
	public final void setFirstDeliveryDay(String firstDeliveryDay) {
		this.firstDeliveryDayProperty().set(firstDeliveryDay);
	}

	/**
	 * @return the expireDeliveryDay
	 */
	public final StringProperty expireDeliveryDayProperty() {
		return this.expireDeliveryDay;
	}

	/**
	 * @return the expireDeliveryDay
	 */
	public final String getExpireDeliveryDay() {
		return this.expireDeliveryDayProperty().get();
	}

	/**
	 * @param expireDeliveryDay
	 *            the expireDeliveryDay to set
	 */
	public final void setExpireDeliveryDay(String expireDeliveryDay) {
		this.expireDeliveryDayProperty().set(expireDeliveryDay);
	}

	/**
	 * @return the legalRepurchaseDay
	 */
	public final StringProperty legalRepurchaseDayProperty() {
		return this.legalRepurchaseDay;
	}

	/**
	 * @return the legalRepurchaseDay
	 */
	public final String getLegalRepurchaseDay() {
		return this.legalRepurchaseDayProperty().get();
	}

	/**
	 * @param legalRepurchaseDay
	 *            the legalRepurchaseDay to set
	 */
	public final void setLegalRepurchaseDay(String legalRepurchaseDay) {
		this.legalRepurchaseDayProperty().set(legalRepurchaseDay);
	}

	/**
	 * @return the actualRepurchaseDay
	 */
	public final StringProperty actualRepurchaseDayProperty() {
		return this.actualRepurchaseDay;
	}

	/**
	 * @return the actualRepurchaseDay
	 */
	public final String getActualRepurchaseDay() {
		return this.actualRepurchaseDayProperty().get();
	}

	/**
	 * @param actualRepurchaseDay
	 *            the actualRepurchaseDay to set
	 */
	public final void setActualRepurchaseDay(String actualRepurchaseDay) {
		this.actualRepurchaseDayProperty().set(actualRepurchaseDay);
	}

	/**
	 * @return the daysOfInterestBearing
	 */
	public final IntegerProperty daysOfInterestBearingProperty() {
		return this.daysOfInterestBearing;
	}

	/**
	 * @return the daysOfInterestBearing
	 */
	public final int getDaysOfInterestBearing() {
		return this.daysOfInterestBearingProperty().get();
	}

	/**
	 * @param daysOfInterestBearing
	 *            the daysOfInterestBearing to set
	 */
	public final void setDaysOfInterestBearing(int daysOfInterestBearing) {
		this.daysOfInterestBearingProperty().set(daysOfInterestBearing);
	}

	/**
	 * @return the retAmount
	 */
	public final DoubleProperty retAmountProperty() {
		return this.retAmount;
	}

	/**
	 * @return the retAmount
	 */
	public final double getRetAmount() {
		return this.retAmountProperty().get();
	}

	/**
	 * @param retAmount the retAmount to set
	 */
	public final void setRetAmount(double retAmount) {
		this.retAmountProperty().set(retAmount);
	}
}
