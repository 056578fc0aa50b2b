/*
 * Holds one pledge security's reference data as JavaFX properties so views can bind to it, and
 * fills those properties from either of two inputs. update(Object) first lets RefItem handle the
 * object, then copies fields either from a protobuf SecListItem whose Any payload is a
 * PledgeStyleRepoBond or from an HTTP PledgeInfo DTO. Each input is mapped onto the same
 * properties by its own private method, and only the protobuf path calls changed() after a
 * successful copy.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.entity.data.RefItem;

import com.google.protobuf.Any;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PledgeInfo extends RefItem {
	private static final Logger logger = LogManager.getLogger(PledgeInfo.class);
	/**
	 * Every string property starts as an empty string and the doubles at 0, so the getters return
	 * those values until an update sets them.
	 */
	private StringProperty code = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");
	private StringProperty type = new SimpleStringProperty("");
	private StringProperty subType = new SimpleStringProperty("");

	private StringProperty secCode = new SimpleStringProperty("");
	private StringProperty secName = new SimpleStringProperty("");
	private DoubleProperty multiplier = new SimpleDoubleProperty(0);
	private StringProperty stdCode = new SimpleStringProperty("");
	// 入库时间
	private StringProperty impTime = new SimpleStringProperty("");
	// 面值
	private DoubleProperty parValue = new SimpleDoubleProperty();

	@Override
	public void update(Object obj) {
		super.update(obj);
		// Both branches are tested only after super.update has run, so RefItem's own handling
		// applies to either input; any other object type gets nothing beyond that.
		if (obj instanceof PRefData.SecListItem) {
			PRefData.SecListItem refData = PRefData.SecListItem.class.cast(obj);
			Any any = refData.getObject();
			// A payload holding any other message type is skipped without logging, and the
			// properties keep their current values.
			if (any.is(PCcsRefdata.PledgeStyleRepoBond.class)) {
				// unpack can throw when the payload does not parse; the catch logs only the
				// message and skips changed(), so listeners get no notification from that call.
				try {
					PCcsRefdata.PledgeStyleRepoBond bond = any
							.unpack(PCcsRefdata.PledgeStyleRepoBond.class);
					updateBond(bond);
					this.changed();
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			}
		} else if (obj instanceof cms.tmx.http.security.dto.PledgeInfo) { // HTTP协议
			// The cast makes Java pick the private overload that takes the DTO rather than this
			// public method, so the call does not recurse.
			update(cms.tmx.http.security.dto.PledgeInfo.class.cast(obj));
		}
	}

	private void updateBond(PCcsRefdata.PledgeStyleRepoBond bond) {
		setParValue(bond.getFaceValue());
		setCode(bond.getSecurityId());
		setName(bond.getSecurityName());
		setMarket(bond.getMarket());
		setType(bond.getSecurityType());
		setSubType(bond.getSecuritySubType());

		// The secCode, secName, multiplier and stdCode fields are read from the bond's product and
		// standard-code fields, separate from the pledge's own id and name set above.
		setSecCode(bond.getProductSecId());
		setSecName(bond.getProductSecName());
		setMultiplier(bond.getContractMultiplier());
		setStdCode(bond.getStdSecCode());
		setImpTime(bond.getImpTime());
	}

	private void update(cms.tmx.http.security.dto.PledgeInfo info) {
		setCode(info.getInstrument().getSecurityId());
		setName(info.getInstrument().getSymbol());
		setMarket(info.getInstrument().getMarket());
		setType(info.getInstrument().getSecurityType());
		// This second setType overwrites the first, so after an HTTP update the type is always
		// PLEDGE, whatever the instrument reports.
		setType("PLEDGE");
		setSubType(info.getInstrument().getSecuritySubType());
		
		// With no underlying, secCode and secName keep whatever they held before, so an object
		// updated more than once can carry them over from an earlier input.
		if(info.getUnderlying() != null) {
			setSecCode(info.getUnderlying().getSecurityId());
			setSecName(info.getUnderlying().getSymbol());
		}

		// With no params, all four fields below keep their previous values; stdCode comes from the
		// regular-share field here, while the protobuf path uses the standard security code.
		if(info.getParams() != null) {
			setParValue(info.getParams().getFaceValue());
			setImpTime(info.getParams().getImpTime());
			setMultiplier(info.getParams().getContractMultiplier());
			setStdCode(info.getParams().getRegularShare());
		}
	}

	@Override
	public final StringProperty codeProperty() {
		return this.code;
	}

	@Override
	public final String getCode() {
		return this.codeProperty().get();
	}

	@Override
	public final void setCode(final String code) {
		this.codeProperty().set(code);
	}

	@Override
	public final StringProperty nameProperty() {
		return this.name;
	}

	@Override
	public final String getName() {
		return this.nameProperty().get();
	}

	@Override
	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	@Override
	public final String getMarket() {
		return this.marketProperty().get();
	}

	@Override
	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	public final StringProperty typeProperty() {
		return this.type;
	}

	@Override
	public final String getType() {
		return this.typeProperty().get();
	}

	@Override
	public final void setType(final String type) {
		this.typeProperty().set(type);
	}

	public final StringProperty subTypeProperty() {
		return this.subType;
	}

	public final String getSubType() {
		return this.subTypeProperty().get();
	}

	public final void setSubType(final String subType) {
		this.subTypeProperty().set(subType);
	}

	public final StringProperty secCodeProperty() {
		return this.secCode;
	}

	public final String getSecCode() {
		return this.secCodeProperty().get();
	}

	public final void setSecCode(final String secCode) {
		this.secCodeProperty().set(secCode);
	}

	public final StringProperty secNameProperty() {
		return this.secName;
	}

	public final String getSecName() {
		return this.secNameProperty().get();
	}

	public final void setSecName(final String secName) {
		this.secNameProperty().set(secName);
	}

	public final DoubleProperty multiplierProperty() {
		return this.multiplier;
	}

	public final double getMultiplier() {
		return this.multiplierProperty().get();
	}

	public final void setMultiplier(final double multiplier) {
		this.multiplierProperty().set(multiplier);
	}

	public final StringProperty stdCodeProperty() {
		return this.stdCode;
	}

	public final String getStdCode() {
		return this.stdCodeProperty().get();
	}

	public final void setStdCode(final String stdCode) {
		this.stdCodeProperty().set(stdCode);
	}

	public final StringProperty impTimeProperty() {
		return this.impTime;
	}

	public final String getImpTime() {
		return this.impTimeProperty().get();
	}

	public final void setImpTime(final String impTime) {
		this.impTimeProperty().set(impTime);
	}

	@Override
	public String toString() {
		// Returns the raw code: empty until an update sets it, and null if setCode was given null.
		return this.code.get();
	}

	public DoubleProperty parValueProperty() {
		return this.parValue;
	}

	public double getParValue() {
		return this.parValueProperty().get();
	}

	public void setParValue(final double parValue) {
		this.parValueProperty().set(parValue);
	}

}
