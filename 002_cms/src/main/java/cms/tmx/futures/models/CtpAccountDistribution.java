/*
 * Represents one futures fund account's row in an order-distribution table: whether it is chosen,
 * its weight, the lots assigned to it, how many lots it can open long or short, and how many it
 * can close. Observable JavaFX properties back the values a table can bind to, while the four
 * today/earlier close counts are plain fields. CtpAccountDistributionModel creates these rows,
 * fills every count and listens to selection and weight to recompute the assigned lots.
 */
package cms.tmx.futures.models;

import cms.tmx.entity.CtpFundAccount;
import cms.tmx.javafx.obj.MxSelDisObj;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 期货主账号分配对象
 */
@Creatable
public class CtpAccountDistribution extends MxSelDisObj {
	/**
	 * Selection and weight feed the model's allocation: only selected rows receive lots, and under
	 * the weighted strategy a row's share is proportional to its weight, which starts at 1 so
	 * equal weights split evenly.
	 */
	private BooleanProperty selected = new SimpleBooleanProperty(false);
	private IntegerProperty weight = new SimpleIntegerProperty(1);

	/**
	 * 分配数量
	 */
	private LongProperty count = new SimpleLongProperty();

	/**
	 * 是否特定账户
	 */
	private BooleanProperty isSecAcc = new SimpleBooleanProperty(false);

	/**
	 * Lots that can be opened long and short, written by the model from available funds, price and
	 * margin ratio, or reset to 0 when no figure can be computed.
	 */
	private LongProperty longCount = new SimpleLongProperty();

	private LongProperty shortCount = new SimpleLongProperty();

	/**
	 * Closable long and short lots taken from the matching position, or 0 after the model clears
	 * them.
	 */
	private LongProperty canCloseLong = new SimpleLongProperty();

	private LongProperty canCloseShort = new SimpleLongProperty();

	/**
	 * Closable lots split into earlier-day and today parts; these are plain longs rather than
	 * properties, so changes to them raise no notifications.
	 */
	private long canCloseYdLong;
	private long canCloseTdLong;
	private long canCloseYdShort;
	private long canCloseTdShort;

	/**
	 * Starts with an empty account object, so getCtpAcc returns non-null until setCtpAcc is given
	 * null.
	 */
	private ObjectProperty<CtpFundAccount> ctpAcc = new SimpleObjectProperty<CtpFundAccount>(new CtpFundAccount());

	/**
	 * Runs after injection and leaves the row disabled until other code enables it.
	 */
	@PostConstruct
	public void init() {
		setDisable(true);
	}

	/**
	 * Two rows are equal when their accounts share the same external account id; a null id on this
	 * side is treated as "", so it matches only an empty id on the other side.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof CtpAccountDistribution)) {
			return false;
		} else {
			CtpAccountDistribution acc = CtpAccountDistribution.class.cast(obj);
			String extid = getCtpAcc().getExtAccntId() == null ? "" : getCtpAcc().getExtAccntId();
			if (extid.equals(acc.getCtpAcc().getExtAccntId())) {
				return true;
			} else
				return false;
		}
	}

	/**
	 * Copies only the account reference from another row; selection, weight and counts stay as
	 * they are, and null or other types are ignored.
	 */
	public void update(Object obj) {
		if (obj == null || !(obj instanceof CtpAccountDistribution))
			return;
		CtpAccountDistribution acc = CtpAccountDistribution.class.cast(obj);
		setCtpAcc(acc.getCtpAcc());
	}

	public final BooleanProperty selectedProperty() {
		return this.selected;
	}

	public final boolean isSelected() {
		return this.selectedProperty().get();
	}

	public final void setSelected(final boolean selected) {
		this.selectedProperty().set(selected);
	}

	public final IntegerProperty weightProperty() {
		return this.weight;
	}

	public final int getWeight() {
		return this.weightProperty().get();
	}

	public final void setWeight(final int weight) {
		this.weightProperty().set(weight);
	}

	public final ObjectProperty<CtpFundAccount> ctpAccProperty() {
		return this.ctpAcc;
	}

	public final CtpFundAccount getCtpAcc() {
		return this.ctpAccProperty().get();
	}

	public final void setCtpAcc(final CtpFundAccount ctpAcc) {
		this.ctpAccProperty().set(ctpAcc);
	}

	public final BooleanProperty isSecAccProperty() {
		return this.isSecAcc;
	}

	public final boolean isIsSecAcc() {
		return this.isSecAccProperty().get();
	}

	public final void setIsSecAcc(final boolean isSecAcc) {
		this.isSecAccProperty().set(isSecAcc);
	}

	public final LongProperty countProperty() {
		return this.count;
	}

	public final long getCount() {
		return this.countProperty().get();
	}

	public final void setCount(final long count) {
		this.countProperty().set(count);
	}

	public final LongProperty longCountProperty() {
		return this.longCount;
	}

	public final long getLongCount() {
		return this.longCountProperty().get();
	}

	public final void setLongCount(final long longCount) {
		this.longCountProperty().set(longCount);
	}

	public final LongProperty shortCountProperty() {
		return this.shortCount;
	}

	public final long getShortCount() {
		return this.shortCountProperty().get();
	}

	public final void setShortCount(final long shortCount) {
		this.shortCountProperty().set(shortCount);
	}

	public final LongProperty canCloseLongProperty() {
		return this.canCloseLong;
	}

	public final long getCanCloseLong() {
		return this.canCloseLongProperty().get();
	}

	public final void setCanCloseLong(final long canCloseLong) {
		this.canCloseLongProperty().set(canCloseLong);
	}

	public final LongProperty canCloseShortProperty() {
		return this.canCloseShort;
	}

	public final long getCanCloseShort() {
		return this.canCloseShortProperty().get();
	}

	public final void setCanCloseShort(final long canCloseShort) {
		this.canCloseShortProperty().set(canCloseShort);
	}

	public long getCanCloseYdLong() {
		return canCloseYdLong;
	}

	public void setCanCloseYdLong(long canCloseYdLong) {
		this.canCloseYdLong = canCloseYdLong;
	}

	public long getCanCloseTdLong() {
		return canCloseTdLong;
	}

	public void setCanCloseTdLong(long canCloseTdLong) {
		this.canCloseTdLong = canCloseTdLong;
	}

	public long getCanCloseYdShort() {
		return canCloseYdShort;
	}

	public void setCanCloseYdShort(long canCloseYdShort) {
		this.canCloseYdShort = canCloseYdShort;
	}

	public long getCanCloseTdShort() {
		return canCloseTdShort;
	}

	public void setCanCloseTdShort(long canCloseTdShort) {
		this.canCloseTdShort = canCloseTdShort;
	}

}
