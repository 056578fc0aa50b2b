/*
 * Holds a context id and an integer status as JavaFX properties, so UI code can bind to them or
 * observe them. They are filled through update, either from a protobuf strategy message or from
 * another instance. The Object overload picks the typed overload by runtime type, and both typed
 * overloads copy the same two fields. equals and hashCode use only the context id, so two entries
 * with the same id but different statuses compare equal.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CtxStatus extends MxSelObj {

	/** contextId. */
	private StringProperty contextId = new SimpleStringProperty("");

	/** 状态. */
	private IntegerProperty status = new SimpleIntegerProperty();

	/**
	 * update {@link Object}.
	 * @param obj {@link Object}
	 */
	@Override
	public void update(final Object obj) {

		// Any argument that is neither of the two handled types, including null, falls through
		// both branches and leaves the fields unchanged.
		if (obj instanceof PStrategy.CtxStatus) {

			PStrategy.CtxStatus ctxStatus = PStrategy.CtxStatus.class.cast(obj);
			this.update(ctxStatus);

		} else if (obj instanceof CtxStatus) {

			CtxStatus ctxStatus = CtxStatus.class.cast(obj);
			this.update(ctxStatus);
		}
	}

	/**
	 * update {@link PStrategy.CtxStatus}.
	 * @param ctx {@link PStrategy.CtxStatus}
	 */
	public void update(final PStrategy.CtxStatus ctx) {
		this.setContextId(ctx.getContextId());
		this.setStatus(ctx.getStatus());
	}

	public void update(final CtxStatus ctx) {
		this.setContextId(ctx.getContextId());
		this.setStatus(ctx.getStatus());
	}

	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;

		// Status is left out so the hash agrees with equals. Changing contextId while the object
		// sits in a hash-based collection changes its hash and so its bucket.
		result = prime * result + (this.contextId.get() == null ? 0 : this.contextId.get().hashCode());

		return result;
	}

	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {

		if (this == obj) {
			return true;
		}
		if (null == obj) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}

		CtxStatus other = (CtxStatus) obj;

		if (this.contextId.get() == null) {
			if (other.contextId.get() != null) {
				return false;
			}
		} else if (!this.contextId.get().equals(other.contextId.get())) {
			return false;
		}

		return true;
	}

	/**
	 * contextId Property.
	 * @return StringProperty
	 */
	public final StringProperty contextIdProperty() {
		return this.contextId;
	}

	public final String getContextId() {
		return this.contextIdProperty().get();
	}

	public final void setContextId(final String contextId) {
		this.contextIdProperty().set(contextId);
	}

	/**
	 * 状态.
	 * @return IntegerProperty
	 */
	public final IntegerProperty statusProperty() {
		return this.status;
	}

	public final int getStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final int status) {
		this.statusProperty().set(status);
	}
}
