/*
 * Holds a contract with extra per-account data: broker and investor ids, volume and underlying
 * multiples, long and short margin figures, and open, close and close-today ratio and volume
 * values. Data arrives through update(Object). The parent's update runs first, then this class's
 * fields are copied from one of two sources: a protobuf contract message whose packed payload is
 * unpacked as a CTPContract, or another CtpContract. The investor id and the double values are
 * JavaFX properties that can be bound or observed; the broker id and the two multiples are plain
 * fields. Equality and hashing extend the parent's, so instances the parent treats as equal still
 * differ when their broker or investor ids differ.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PContractService;
import cms.tmx.datatype.message.PCtpExtra;

import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CtpContract extends Contract {
	/**
	 * Plain field that no listener can observe. It starts empty and is replaced on every update.
	 */
	private String brokerId = "";
	/**
	 * Null until an update sets it. From a message, 0 becomes 1. Copying from another instance
	 * passes the value as is, including null.
	 */
	private Double volumeMultiple;
	private Double underlyingMultiple;
	/**
	 * Starts as an empty string, not null, so equals and hashCode see a value before any update.
	 */
	private StringProperty investorId = new SimpleStringProperty("");
	/**
	 * All double properties start at 0, and each update overwrites every one of them.
	 */
	private DoubleProperty longMarginRatio = new SimpleDoubleProperty(0);
	private DoubleProperty shortMarginRatio = new SimpleDoubleProperty(0);
	private DoubleProperty longMarginVolume = new SimpleDoubleProperty(0);
	private DoubleProperty shortMarginVolume = new SimpleDoubleProperty(0);
	private DoubleProperty openVolume = new SimpleDoubleProperty(0);
	private DoubleProperty openRatio = new SimpleDoubleProperty(0);
	private DoubleProperty closeVolume = new SimpleDoubleProperty(0);
	private DoubleProperty closeRatio = new SimpleDoubleProperty(0);
	private DoubleProperty closeTodayVolume = new SimpleDoubleProperty(0);
	private DoubleProperty closeTodayRatio = new SimpleDoubleProperty(0);

	private static final Logger logger = LogManager.getLogger(CtpContract.class);

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier combination over exactly the fields that equals compares,
		// so equal objects hash alike.
		final var prime = 31;
		var result = super.hashCode();
		result = prime * result + ((brokerId == null) ? 0 : brokerId.hashCode());
		result = prime * result + ((getInvestorId() == null) ? 0 : getInvestorId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The two ids are checked only after the parent's comparison passes.
		if (!super.equals(obj))
			return false;
		// Compares getClass rather than using instanceof, so an instance of a subclass never
		// equals a plain CtpContract.
		if (getClass() != obj.getClass())
			return false;
		CtpContract other = (CtpContract) obj;
		if (brokerId == null) {
			if (other.brokerId != null)
				return false;
		} else if (!brokerId.equals(other.brokerId))
			return false;
		if (getInvestorId() == null) {
			if (other.getInvestorId() != null)
				return false;
		} else if (!getInvestorId().equals(other.getInvestorId()))
			return false;
		return true;
	}

	@Override
	public void update(Object obj) {
		try {
			// Runs before the unpack, so the parent's fields are already updated even if the
			// unpack then fails.
			super.update(obj);
			if (obj instanceof PContractService.Contract con) {
				// unpack throws InvalidProtocolBufferException when the packed payload is not a
				// CTPContract. The catch then logs the error, and this class's fields keep their
				// previous values.
				var co = con.getObject().unpack(PCtpExtra.CTPContract.class);
				update(co);
			} else if (obj instanceof CtpContract) {
				var co = CtpContract.class.cast(obj);
				update(co);
			}
		} catch (InvalidProtocolBufferException e) {
			// Only the message is logged. The exception is not rethrown, so the caller cannot tell
			// the update was partial.
			logger.error(e.getMessage());
		}
	}

	/**
	 * Scalar message getters return defaults for unset fields, so every field here is overwritten
	 * on each call. Example: volume multiple 0 and underlying multiple 300 in the message give 1.0
	 * and 300.0 here.
	 */
	private void update(PCtpExtra.CTPContract co) {
		setBrokerId(co.getBrokerId());
		setInvestorId(co.getInvestorId());
		// an unset multiple arrives as 0 and is treated as 1
		setVolumeMultiple(co.getVolumeMultiple() == 0 ? 1D : co.getVolumeMultiple());
		setLongMarginRatio(co.getLongMarginRatio());
		setLongMarginVolume(co.getLongMarginVolume());
		setShortMarginRatio(co.getShortMarginRatio());
		setShortMarginVolume(co.getShortMarginVolume());
		// Applies the same 0-to-1 substitution as the volume multiple.
		setUnderlyingMultiple(co.getUnderlyingMultiple() == 0 ? 1 : co.getUnderlyingMultiple());
		setOpenVolume(co.getOpenVolume());
		setOpenRatio(co.getOpenRatio());
		setCloseVolume(co.getCloseVolume());
		setCloseRatio(co.getCloseRatio());
		setCloseTodayVolume(co.getCloseTodayVolume());
		setCloseTodayRatio(co.getCloseTodayRatio());
	}

	/**
	 * Copies every field of this class with no 0-to-1 substitution, so the multiples match the
	 * source exactly.
	 */
	private void update(CtpContract co) {
		setBrokerId(co.getBrokerId());
		setInvestorId(co.getInvestorId());
		setVolumeMultiple(co.getVolumeMultiple());
		setLongMarginRatio(co.getLongMarginRatio());
		setLongMarginVolume(co.getLongMarginVolume());
		setShortMarginRatio(co.getShortMarginRatio());
		setShortMarginVolume(co.getShortMarginVolume());
		setUnderlyingMultiple(co.getUnderlyingMultiple());
		setOpenVolume(co.getOpenVolume());
		setOpenRatio(co.getOpenRatio());
		setCloseVolume(co.getCloseVolume());
		setCloseRatio(co.getCloseRatio());
		setCloseTodayVolume(co.getCloseTodayVolume());
		setCloseTodayRatio(co.getCloseTodayRatio());
	}

	/**
	 * Returns null until an update has set it, so callers that unbox the result must update first.
	 */
	public Double getVolumeMultiple() {
		return volumeMultiple;
	}

	public void setVolumeMultiple(Double volumeMultiple) {
		this.volumeMultiple = volumeMultiple;
	}

	public Double getUnderlyingMultiple() {
		return underlyingMultiple;
	}

	public void setUnderlyingMultiple(Double underlyingMultiple) {
		this.underlyingMultiple = underlyingMultiple;
	}

	public String getBrokerId() {
		return brokerId;
	}

	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
	}

	/**
	 * Returns the live property, so bindings created from it see every later set call, including
	 * those made by update.
	 */
	public final StringProperty investorIdProperty() {
		return this.investorId;
	}

	/**
	 * Reads and writes go through the property, so listeners fire on change.
	 */
	public final java.lang.String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public final void setInvestorId(final java.lang.String investorId) {
		this.investorIdProperty().set(investorId);
	}

	/**
	 * The margin ratio accessors follow the same property, get and set pattern as the investor id.
	 */
	public final DoubleProperty longMarginRatioProperty() {
		return this.longMarginRatio;
	}

	public final double getLongMarginRatio() {
		return this.longMarginRatioProperty().get();
	}

	public final void setLongMarginRatio(final double longMarginRatio) {
		this.longMarginRatioProperty().set(longMarginRatio);
	}

	public final DoubleProperty shortMarginRatioProperty() {
		return this.shortMarginRatio;
	}

	public final double getShortMarginRatio() {
		return this.shortMarginRatioProperty().get();
	}

	public final void setShortMarginRatio(final double shortMarginRatio) {
		this.shortMarginRatioProperty().set(shortMarginRatio);
	}

	public final DoubleProperty openVolumeProperty() {
		return this.openVolume;
	}

	public final double getOpenVolume() {
		return this.openVolumeProperty().get();
	}

	public final void setOpenVolume(final double openVolume) {
		this.openVolumeProperty().set(openVolume);
	}

	public final DoubleProperty closeVolumeProperty() {
		return this.closeVolume;
	}

	public final double getCloseVolume() {
		return this.closeVolumeProperty().get();
	}

	public final void setCloseVolume(final double closeVolume) {
		this.closeVolumeProperty().set(closeVolume);
	}

	/**
	 * Kept apart from closeVolume, and both are copied separately on every update.
	 */
	public final DoubleProperty closeTodayVolumeProperty() {
		return this.closeTodayVolume;
	}

	public final double getCloseTodayVolume() {
		return this.closeTodayVolumeProperty().get();
	}

	public final void setCloseTodayVolume(final double closeTodayVolume) {
		this.closeTodayVolumeProperty().set(closeTodayVolume);
	}

	/**
	 * Margin volumes sit beside the margin ratios, and update fills both from the same source.
	 */
	public final DoubleProperty longMarginVolumeProperty() {
		return this.longMarginVolume;
	}

	public final double getLongMarginVolume() {
		return this.longMarginVolumeProperty().get();
	}

	public final void setLongMarginVolume(final double longMarginVolume) {
		this.longMarginVolumeProperty().set(longMarginVolume);
	}

	public final DoubleProperty shortMarginVolumeProperty() {
		return this.shortMarginVolume;
	}

	public final double getShortMarginVolume() {
		return this.shortMarginVolumeProperty().get();
	}

	public final void setShortMarginVolume(final double shortMarginVolume) {
		this.shortMarginVolumeProperty().set(shortMarginVolume);
	}

	/**
	 * The open, close and close-today ratios are plain doubles copied without any substitution, so
	 * a 0 in the message stays 0.
	 */
	public final DoubleProperty openRatioProperty() {
		return this.openRatio;
	}

	public final double getOpenRatio() {
		return this.openRatioProperty().get();
	}

	public final void setOpenRatio(final double openRatio) {
		this.openRatioProperty().set(openRatio);
	}

	public final DoubleProperty closeRatioProperty() {
		return this.closeRatio;
	}

	public final double getCloseRatio() {
		return this.closeRatioProperty().get();
	}

	public final void setCloseRatio(final double closeRatio) {
		this.closeRatioProperty().set(closeRatio);
	}

	/**
	 * The last property. Like the others, it is non-null from construction because its initializer
	 * creates it.
	 */
	public final DoubleProperty closeTodayRatioProperty() {
		return this.closeTodayRatio;
	}

	public final double getCloseTodayRatio() {
		return this.closeTodayRatioProperty().get();
	}

	public final void setCloseTodayRatio(final double closeTodayRatio) {
		this.closeTodayRatioProperty().set(closeTodayRatio);
	}

}
