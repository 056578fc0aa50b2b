/*
 * Turns a calculator's average-trade-quantity protobuf message into observable JavaFX fields:
 * security code, name, market, security type and an integer average quantity. The public update
 * accepts Object and forwards only that message type to the private overload. That overload reads
 * the nested instrument component for the four text fields and the trade quantity for the number.
 * Each field has a property accessor, getter and setter, and toString builds a one-line summary of
 * all five.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.proto.calc.PCalculator;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class DailyAvgQty extends MxObject {

	/** 代码. */
	private StringProperty code = new SimpleStringProperty("");

	/** 名称. */
	private StringProperty name = new SimpleStringProperty("");

	/** 交易市场. */
	private StringProperty market = new SimpleStringProperty("");

	/** 证券类型. */
	private StringProperty type = new SimpleStringProperty("");

	/** 日均成交数量. */
	private IntegerProperty avgQty = new SimpleIntegerProperty();

	/**
	 * update {@link Object}.
	 * @param obj {@link Object}
	 */
	@Override
	public void update(final Object obj) {

		// Every other argument, including null and another DailyAvgQty, is silently ignored, so
		// one instance cannot be copied into another through this method.
		if (obj instanceof PCalculator.AvgTradeQty) {
			this.update(PCalculator.AvgTradeQty.class.cast(obj));
		}
	}

	/**
	 * update {@link PCalculator.AvgTradeQty}.
	 * @param avgQty {@link PCalculator.AvgTradeQty}
	 */
	private void update(final PCalculator.AvgTradeQty avgQty) {

		// All four text fields come from this one instrument component: code from its security id,
		// name from its symbol, market and type from their matching fields.
		PComponent.Instrument inst = avgQty.getInstrument();
		this.setCode(inst.getSecurityId());
		this.setName(inst.getSymbol());
		this.setMarket(inst.getMarket());
		this.setType(inst.getSecurityType());

		// The cast narrows the message's trade quantity to int, so any fractional part is dropped
		// and a value beyond int range is not preserved.
		this.setAvgQty((int) avgQty.getTradeQty());
	}

	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		// The property objects themselves are appended, not their values, so each field appears in
		// its property's own toString form rather than as a bare string or number.
		builder.append("DailyAvgQty [code=").append(this.code).append(", name=") //$NON-NLS-1$
				.append(this.name).append(", market=").append(this.market) //$NON-NLS-1$
				.append(", type=").append(this.type).append(", avgQty=") //$NON-NLS-1$ //$NON-NLS-2$
				.append(this.avgQty).append("]"); //$NON-NLS-1$

		return builder.toString();
	}

	/**
	 * 交易市场.
	 * @return market
	 */
	public final StringProperty marketProperty() {
		return this.market;
	}

	public final String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	/**
	 * 代码.
	 * @return code
	 */
	public final StringProperty codeProperty() {
		return this.code;
	}

	public final String getCode() {
		return this.codeProperty().get();
	}

	public final void setCode(final String code) {
		this.codeProperty().set(code);
	}

	/**
	 * 名称.
	 * @return name
	 */
	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	/**
	 * 品种类型.
	 * @return type
	 */
	public final StringProperty typeProperty() {
		return this.type;
	}

	public final String getType() {
		return this.typeProperty().get();
	}

	public final void setType(final String type) {
		this.typeProperty().set(type);
	}

	/**
	 * 日均成交数量.
	 * @return avgQty
	 */
	public final IntegerProperty avgQtyProperty() {
		return this.avgQty;
	}

	public final int getAvgQty() {
		return this.avgQtyProperty().get();
	}

	public final void setAvgQty(final int avgQty) {
		this.avgQtyProperty().set(avgQty);
	}

}
