/*
 * Holds one execution leg of a lighting instruction as JavaFX properties that a table can bind to,
 * and update refreshes them all from a LightingInsExecLeg. The order fields (client order id,
 * security, market, side, type, price and order quantity) come from the leg's Trade, and ratio is
 * derived from cumQty and orderQty after both are set. The accessors return the same property
 * objects that update writes into, so any cell bound to them follows every later update.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.trade.dto.Trade;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Table row of one execution leg of a lighting instruction: the leg, its order and the fill
 * ratio (filled quantity over order quantity, in percent).
 */
public class ObLightingInsExecLeg extends MxObject {

	/**
	 * String properties start as "" rather than null, so a row that has not been updated yet, or a
	 * leg without a trade, still shows blanks in a table.
	 */
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty listId = new SimpleStringProperty("");
	private StringProperty clOrdId = new SimpleStringProperty("");
	private StringProperty securityId = new SimpleStringProperty("");
	private StringProperty market = new SimpleStringProperty("");
	private StringProperty side = new SimpleStringProperty("");
	private StringProperty securityType = new SimpleStringProperty("");
	private StringProperty legStatus = new SimpleStringProperty("");
	private StringProperty ordStatus = new SimpleStringProperty("");
	/**
	 * Double properties start at 0, which is also the value that keeps ratio at 0 in update.
	 */
	private DoubleProperty price = new SimpleDoubleProperty();
	private DoubleProperty orderQty = new SimpleDoubleProperty();
	private DoubleProperty cumQty = new SimpleDoubleProperty();
	private DoubleProperty ratio = new SimpleDoubleProperty();

	/**
	 * Copies a leg; the order fields come from its trade, and the ratio is 0 while the order
	 * quantity is 0.
	 */
	public void update(LightingInsExecLeg leg) {
		if (leg == null) {
			return;
		}
		// The leg's own fields are copied first; a null status or order status is shown as ""
		// instead of calling getName or getDes on null.
		id.set(leg.getId());
		listId.set(leg.getListId());
		legStatus.set(leg.getStatus() == null ? "" : leg.getStatus().getName());
		ordStatus.set(leg.getOrdStatus() == null ? "" : leg.getOrdStatus().getDes());
		cumQty.set(leg.getCumQty());
		Trade trade = leg.getTrade();
		// Without a trade, the order fields keep whatever an earlier update set, so ratio below is
		// computed against the previous orderQty and not against 0.
		if (trade != null) {
			clOrdId.set(trade.getClOrdId());
			securityId.set(trade.getSecurityId());
			market.set(trade.getMarket());
			side.set(trade.getSide() == null ? "" : trade.getSide().getSideName());
			securityType.set(trade.getSecurityType());
			price.set(trade.getPrice());
			orderQty.set(trade.getOrderQty());
		}
		// Ratio is read back from the properties, so it uses this call's cumQty and the orderQty
		// that is now stored; for example, cumQty 300 and orderQty 1200 give 300 / 1200 * 100 =
		// 25, and an orderQty of 0 gives 0 instead of a division by zero.
		ratio.set(orderQty.get() == 0 ? 0 : cumQty.get() / orderQty.get() * 100);
	}

	public final StringProperty idProperty() {
		return id;
	}

	public final StringProperty listIdProperty() {
		return listId;
	}

	public final StringProperty clOrdIdProperty() {
		return clOrdId;
	}

	public final StringProperty securityIdProperty() {
		return securityId;
	}

	public final StringProperty marketProperty() {
		return market;
	}

	public final StringProperty sideProperty() {
		return side;
	}

	public final StringProperty securityTypeProperty() {
		return securityType;
	}

	public final StringProperty legStatusProperty() {
		return legStatus;
	}

	public final StringProperty ordStatusProperty() {
		return ordStatus;
	}

	public final DoubleProperty priceProperty() {
		return price;
	}

	public final DoubleProperty orderQtyProperty() {
		return orderQty;
	}

	public final DoubleProperty cumQtyProperty() {
		return cumQty;
	}

	public final DoubleProperty ratioProperty() {
		return ratio;
	}
}
