/*
 * Holds one algorithmic order row as JavaFX properties on top of CtpOrder, refreshed in place by
 * update(Object). That method first lets the parent update itself, then branches on the source's
 * runtime type. A Data payload fills the row from the algorithm's parameters, status and execution
 * stats. Another AlgoCtpOrder copies only the algorithm fields, and a plain CtpOrder copies only
 * the order id. Whether the order can be cancelled is derived from its raw status code, and
 * equality and hashing add algoId, ordDate, sysOrderId, orderId and source to the parent's.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.futures.arbitrage.Data;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public class AlgoCtpOrder extends CtpOrder {
	private SimpleStringProperty algoId = new SimpleStringProperty("");
	private SimpleStringProperty algoName = new SimpleStringProperty("");
	private SimpleStringProperty errInfo = new SimpleStringProperty("");
	private SimpleStringProperty statusValue = new SimpleStringProperty("");
	private MxNode algoStatus = MxNodeFactory.create("algo_status", "");
	/**
	 * Raw status codes that make the order cancellable; update compares the algoStatus node's raw
	 * value against this list.
	 */
	private static final List<String> CAN_CANCEL_STATUS = Arrays.asList(new String[] { "0", "1", "6", "7", "8" });
	private BooleanProperty canCancel = new SimpleBooleanProperty(false);

	@Override
	public void update(Object obj) {
		// The parent update runs first, so every field set in the branches below overrides what
		// the parent wrote.
		super.update(obj);
		if (obj instanceof Data) {
			Data data = Data.class.cast(obj);
			this.setAlgoId(data.getAlgo_order_id());
			this.setSecId(data.getAlgo_info().getAlgo_params().getCode());
			this.setSecName(data.getAlgo_info().getAlgo_params().getName());
			this.setOrdDate(data.getEntrust_date());
			this.setOrdTime(data.getEntrust_time());
			// The raw code has to be set before statusValue is read from the node, so statusValue
			// holds the node's display value for this code.
			this.getAlgoStatus().setRaw(data.getAlgo_status());
			this.setStatusValue(getAlgoStatus().getValue());

			// Only a bs of exactly "01" takes the first side code; any other value, null included,
			// falls to the second.
			if ("01".equals(data.getAlgo_info().getAlgo_params().getBs())) {
				this.getSide().setRaw("49");
			} else {
				this.getSide().setRaw("50");
			}

			this.setOrderQty(data.getAlgo_info().getAlgo_params().getQuantity());
			this.setPrice(data.getAlgo_info().getAlgo_params().getPrice());
			this.setUserId(data.getFutures().getUser_id());
			this.setErrInfo(data.getRemark());

			// An empty raw status leaves canCancel at its previous value; otherwise raw "6" gives
			// true and a code outside the list gives false.
			if (!this.getAlgoStatus().getRaw().isEmpty()) {
				if (CAN_CANCEL_STATUS.contains(this.getAlgoStatus().getRaw())) {
					this.setCanCancel(true);
				} else {
					this.setCanCancel(false);
				}
			}

			// Without stats the fill count keeps its earlier value; the double is cut to an int,
			// so 150.7 becomes 150.
			if (data.getAlgo_info().getAlgo_stat() != null) {
				if ("01".equals(data.getAlgo_info().getAlgo_params().getBs())) {
					this.setCumQty((int) data.getAlgo_info().getAlgo_stat().getBuy_executed_qty());
				} else {
					this.setCumQty((int) data.getAlgo_info().getAlgo_stat().getSale_executed_qty());
				}
			}
			// The percentage stays 0 unless both counts are positive, which also keeps a zero
			// order quantity out of the division; e.g. 150 filled of 400 gives 37.5.
			double per = 0;
			if (this.getCumQty() > 0 && this.getOrderQty() > 0) {
				per = this.getCumQty() * 100.0 / this.getOrderQty();
			}

			this.setDonePercent(per);
		} else if (obj instanceof AlgoCtpOrder) {
			AlgoCtpOrder order = AlgoCtpOrder.class.cast(obj);
			this.setOrderId(order.getOrderId());
			this.setAlgoId(order.getAlgoId());
			this.setAlgoName(order.getAlgoName());
			this.setErrInfo(order.getErrInfo());
			this.setCanCancel(order.isCanCancel());
			// The source's MxNode instance itself is stored, so both orders share one status node
			// and a later setRaw on either changes both.
			this.setAlgoStatus(order.getAlgoStatus());
			this.setStatusValue(order.getStatusValue());
		} else if (obj instanceof CtpOrder) {
			CtpOrder order = CtpOrder.class.cast(obj);
			this.setOrderId(order.getOrderId());
		}
	}

	public MxNode getAlgoStatus() {
		return algoStatus;
	}

	public void setAlgoStatus(MxNode algoStatus) {
		this.algoStatus = algoStatus;
	}

	public final BooleanProperty canCancelProperty() {
		return canCancel;
	}

	@Override
	public final boolean isCanCancel() {
		return canCancelProperty().get();
	}

	@Override
	public final void setCanCancel(boolean canCancel) {
		canCancelProperty().set(canCancel);
	}

	public final SimpleStringProperty algoIdProperty() {
		return algoId;
	}

	public final String getAlgoId() {
		return algoIdProperty().get();
	}

	public final void setAlgoId(String algoId) {
		algoIdProperty().set(algoId);
	}

	public final SimpleStringProperty algoNameProperty() {
		return algoName;
	}

	public final String getAlgoName() {
		return algoNameProperty().get();
	}

	public final void setAlgoName(String algoName) {
		algoNameProperty().set(algoName);
	}

	public final SimpleStringProperty errInfoProperty() {
		return errInfo;
	}

	@Override
	public final String getErrInfo() {
		return errInfoProperty().get();
	}

	@Override
	public final void setErrInfo(String errInfo) {
		errInfoProperty().set(errInfo);
	}

	public final SimpleStringProperty statusValueProperty() {
		return statusValue;
	}

	public final String getStatusValue() {
		return statusValueProperty().get();
	}

	public final void setStatusValue(String statusValue) {
		statusValueProperty().set(statusValue);
	}

	@Override
	public String toString() {
		// Yields algoId, "---", then orderId, e.g. "A1---42".
		return new StringBuilder(String.valueOf(algoId.get())).append("---").append(orderId)
				.toString();
	}

	@Override
	public int hashCode() {
		// Mixes the parent's hash with the same five fields that equals compares, so equal objects
		// get equal hashes.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((algoId.get() == null) ? 0 : algoId.get().hashCode());
		result = prime * result + ((ordDate == null) ? 0 : ordDate.hashCode());
		result = prime * result + ((sysOrderId == null) ? 0 : sysOrderId.hashCode());
		result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent's equality must hold first, and the class check then rejects subclasses, so
		// only exact AlgoCtpOrder instances can compare equal.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AlgoCtpOrder other = (AlgoCtpOrder) obj;
		if (algoId.get() == null) {
			if (other.algoId.get() != null)
				return false;
		} else if (!algoId.get().equals(other.algoId.get()))
			return false;
		if (ordDate == null) {
			if (other.ordDate != null)
				return false;
		} else if (!ordDate.equals(other.ordDate))
			return false;
		if (sysOrderId == null) {
			if (other.sysOrderId != null)
				return false;
		} else if (!sysOrderId.equals(other.sysOrderId))
			return false;
		if (orderId == null) {
			if (other.orderId != null)
				return false;
		} else if (!orderId.equals(other.orderId))
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		return true;
	}
}
