/*
 * One leg of an order list: the instrument, the client order id, the original client order id, the
 * order id, external securities and cash account ids, quantity, price and order type. Orders keeps
 * a list of these legs, and both the new-list and cancel-list requests carry them.
 */
package cms.tmx.http.api.trade.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.OrdType;

public class OrdLeg {
	private Instrument instrument;
	private String clOrdId;
	private String origClOrdId;
	private String orderId;
	private String extSecAccntId;
	private String extCashAccntId;
	/**
	 * Quantity and price are primitive doubles, so an unset value reads as 0, not null, and looks
	 * the same as an explicit zero.
	 */
	private double orderQty;
	private double price;
	private OrdType ordType;

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public double getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType ordType) {
		this.ordType = ordType;
	}

	public String getOrigClOrdId() {
		return origClOrdId;
	}

	public void setOrigClOrdId(String origClOrdId) {
		this.origClOrdId = origClOrdId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

}
