package cms.tmx.entity.trade;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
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

@Creatable
public class PledgeAcctDist extends MxSelDisObj {

	private BooleanProperty selected = new SimpleBooleanProperty(false);
	private IntegerProperty weight = new SimpleIntegerProperty();
	private LongProperty count = new SimpleLongProperty();
	private BooleanProperty isSecAcc = new SimpleBooleanProperty(false);
	private BooleanProperty show = new SimpleBooleanProperty(true);
	private LongProperty total = new SimpleLongProperty();
	private LongProperty canIn = new SimpleLongProperty();
	private LongProperty canOut = new SimpleLongProperty();
	/**
	 * Both account holders start with empty objects rather than null, so equals can call getAcc()
	 * and getSecAcc() on a new row; setAcc(null) or setSecAcc(null) would break that.
	 */
	private ObjectProperty<CcsFundAccount> acc = new SimpleObjectProperty<>(new CcsFundAccount());
	private ObjectProperty<SecAccount> secAcc = new SimpleObjectProperty<>(new SecAccount());

	@PostConstruct
	public void init() {
		// Runs after injection, so every injected row starts disabled until code elsewhere enables
		// it.
		this.setDisable(true);
	}

	/**
	 * Identity is the pair of external account ids; equals is overridden without hashCode, so
	 * hashed collections will not match equal rows.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof PledgeAcctDist)) {
			return false;
		}
		PledgeAcctDist item = PledgeAcctDist.class.cast(obj);
		// A null id on either side counts as empty.
		String thisAcc = this.getAcc().getExtAccntId() == null ? "" : this.getAcc().getExtAccntId();
		String thisSecAcc = this.getSecAcc().getExtSecAccntId() == null ? "" : this.getSecAcc().getExtSecAccntId();
		String itemAcc = item.getAcc().getExtAccntId() == null ? "" : item.getAcc().getExtAccntId();
		String itemSecAcc = item.getSecAcc().getExtSecAccntId() == null ? "" : item.getSecAcc().getExtSecAccntId();
		return thisAcc.equals(itemAcc)
				&& thisSecAcc.equals(itemSecAcc);
	}

	/**
	 * Copies only the two account objects, by reference; selection, weight, counts and flags stay
	 * as they were, and anything that is not a PledgeAcctDist is ignored.
	 */
	public void update(Object obj) {
		if (obj == null || !(obj instanceof PledgeAcctDist)) {
			return;
		}
		PledgeAcctDist item = PledgeAcctDist.class.cast(obj);
		this.setAcc(item.getAcc());
		this.setSecAcc(item.getSecAcc());
	}

	/**
	 * @return the selected
	 */
	public final BooleanProperty selectedProperty() {
		return this.selected;
	}

	/**
	 * @return the selected
	 */
	public final boolean isSelected() {
		return this.selectedProperty().get();
	}

	/**
	 * @param selected the selected to set
	 */
	public final void setSelected(final boolean selected) {
		this.selectedProperty().set(selected);
	}

	/**
	 * @return the weight
	 */
	public final IntegerProperty weightProperty() {
		return this.weight;
	}

	/**
	 * @return the weight
	 */
	public final int getWeight() {
		return this.weightProperty().get();
	}

	/**
	 * @param weight the weight to set
	 */
	public final void setWeight(final int weight) {
		this.weightProperty().set(weight);
	}

	/**
	 * @return the acc
	 */
	public final ObjectProperty<CcsFundAccount> accProperty() {
		return this.acc;
	}

	/**
	 * @return the acc
	 */
	public final CcsFundAccount getAcc() {
		return this.accProperty().get();
	}

	/**
	 * @param acc the acc to set
	 */
	public final void setAcc(final CcsFundAccount acc) {
		this.accProperty().set(acc);
	}

	/**
	 * @return the secAcc
	 */
	public final ObjectProperty<SecAccount> secAccProperty() {
		return this.secAcc;
	}

	/**
	 * @return the secAcc
	 */
	public final SecAccount getSecAcc() {
		return this.secAccProperty().get();
	}

	/**
	 * @param secAcc the secAcc to set
	 */
	public final void setSecAcc(final SecAccount secAcc) {
		this.secAccProperty().set(secAcc);
	}

	/**
	 * @return the isSecAcc
	 */
	public final BooleanProperty isSecAccProperty() {
		return this.isSecAcc;
	}

	/**
	 * @return the isSecAcc
	 */
	public final boolean isIsSecAcc() {
		return this.isSecAccProperty().get();
	}

	/**
	 * @param isSecAcc the isSecAcc to set
	 */
	public final void setIsSecAcc(final boolean isSecAcc) {
		this.isSecAccProperty().set(isSecAcc);
	}

	/**
	 * @return the show
	 */
	public final BooleanProperty showProperty() {
		return this.show;
	}

	/**
	 * @return the show
	 */
	public final boolean isShow() {
		return this.showProperty().get();
	}

	/**
	 * @param show the show to set
	 */
	public final void setShow(final boolean show) {
		this.showProperty().set(show);
	}

	/**
	 * @return the count
	 */
	public final LongProperty countProperty() {
		return this.count;
	}

	/**
	 * @return the count
	 */
	public final long getCount() {
		return this.countProperty().get();
	}

	/**
	 * @param count the count to set
	 */
	public final void setCount(final long count) {
		this.countProperty().set(count);
	}

	/**
	 * @return the canIn
	 */
	public final LongProperty canInProperty() {
		return this.canIn;
	}

	/**
	 * @return the canIn
	 */
	public final long getCanIn() {
		return this.canInProperty().get();
	}

	/**
	 * @param canIn the canIn to set
	 */
	public final void setCanIn(final long canIn) {
		this.canInProperty().set(canIn);
	}

	/**
	 * @return the canOut
	 */
	public final LongProperty canOutProperty() {
		return this.canOut;
	}

	/**
	 * @return the canOut
	 */
	public final long getCanOut() {
		return this.canOutProperty().get();
	}

	/**
	 * @param canOut the canOut to set
	 */
	public final void setCanOut(final long canOut) {
		this.canOutProperty().set(canOut);
	}

	/**
	 * @return the total
	 */
	public final LongProperty totalProperty() {
		return this.total;
	}

	/**
	 * @return the total
	 */
	public final long getTotal() {
		return this.totalProperty().get();
	}

	/**
	 * @param total the total to set
	 */
	public final void setTotal(final long total) {
		this.totalProperty().set(total);
	}

}
