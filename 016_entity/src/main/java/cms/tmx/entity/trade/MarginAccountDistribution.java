/*
 * Observable JavaFX row of the margin order distribution tree, built on MxChgSelObj. It holds a
 * fund account and a securities account reference, an isSecAcc flag, quantities and amounts, and a
 * weight and show flag. It has no update method. Callers set each field, and the class does not
 * itself keep the flag consistent with which reference is filled. Every field is exposed the
 * JavaFX way, so a setter and a binding on the property see the same value.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.javafx.obj.MxChgSelObj;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 融资融券账户分配: one fund or securities account row of the order distribution tree.
 */
@Creatable
public class MarginAccountDistribution extends MxChgSelObj {
	/**
	 * Both account references start null until setAcc or setSecAcc runs.
	 */
	private ObjectProperty<CcsFundAccount> acc = new SimpleObjectProperty<>();
	/**
	 * Quantities are longs defaulting to 0, and the setters store any value, negatives included.
	 */
	private LongProperty canBuy = new SimpleLongProperty();
	private LongProperty canMeltableCount = new SimpleLongProperty();
	private LongProperty canReturnCount = new SimpleLongProperty();
	private LongProperty canSell = new SimpleLongProperty();
	/**
	 * Count is held separately and is not derived from canBuy or canSell here.
	 */
	private LongProperty count = new SimpleLongProperty();
	/**
	 * Debt contracts and the price of unreturned amounts are doubles, while counts are longs.
	 */
	private DoubleProperty debtContracts = new SimpleDoubleProperty();
	private LongProperty notReturnCount = new SimpleLongProperty();
	private DoubleProperty notReturnPrice = new SimpleDoubleProperty();
	private ObjectProperty<SecAccount> secAcc = new SimpleObjectProperty<>();
	/**
	 * Weight is an int defaulting to 0, and nothing here checks its range.
	 */
	private IntegerProperty weight = new SimpleIntegerProperty();
	/**
	 * Defaults to false.
	 */
	private BooleanProperty isSecAcc = new SimpleBooleanProperty();
	/**
	 * Defaults to false, and only setShow changes it.
	 */
	private BooleanProperty show = new SimpleBooleanProperty();

	public ObjectProperty<CcsFundAccount> accProperty() {
		return acc;
	}

	public CcsFundAccount getAcc() {
		return accProperty().get();
	}

	public void setAcc(CcsFundAccount acc) {
		accProperty().set(acc);
	}

	public LongProperty canBuyProperty() {
		return canBuy;
	}

	public long getCanBuy() {
		return canBuyProperty().get();
	}

	public void setCanBuy(long canBuy) {
		canBuyProperty().set(canBuy);
	}

	public LongProperty canMeltableCountProperty() {
		return canMeltableCount;
	}

	public long getCanMeltableCount() {
		return canMeltableCountProperty().get();
	}

	public void setCanMeltableCount(long canMeltableCount) {
		canMeltableCountProperty().set(canMeltableCount);
	}

	public LongProperty canReturnCountProperty() {
		return canReturnCount;
	}

	public long getCanReturnCount() {
		return canReturnCountProperty().get();
	}

	public void setCanReturnCount(long canReturnCount) {
		canReturnCountProperty().set(canReturnCount);
	}

	public LongProperty canSellProperty() {
		return canSell;
	}

	public long getCanSell() {
		return canSellProperty().get();
	}

	public void setCanSell(long canSell) {
		canSellProperty().set(canSell);
	}

	public LongProperty countProperty() {
		return count;
	}

	public long getCount() {
		return countProperty().get();
	}

	public void setCount(long count) {
		countProperty().set(count);
	}

	public DoubleProperty debtContractsProperty() {
		return debtContracts;
	}

	public double getDebtContracts() {
		return debtContractsProperty().get();
	}

	public void setDebtContracts(double debtContracts) {
		debtContractsProperty().set(debtContracts);
	}

	public LongProperty notReturnCountProperty() {
		return notReturnCount;
	}

	public long getNotReturnCount() {
		return notReturnCountProperty().get();
	}

	public void setNotReturnCount(long notReturnCount) {
		notReturnCountProperty().set(notReturnCount);
	}

	public DoubleProperty notReturnPriceProperty() {
		return notReturnPrice;
	}

	public double getNotReturnPrice() {
		return notReturnPriceProperty().get();
	}

	public void setNotReturnPrice(double notReturnPrice) {
		notReturnPriceProperty().set(notReturnPrice);
	}

	public ObjectProperty<SecAccount> secAccProperty() {
		return secAcc;
	}

	public SecAccount getSecAcc() {
		return secAccProperty().get();
	}

	public void setSecAcc(SecAccount secAcc) {
		secAccProperty().set(secAcc);
	}

	public IntegerProperty weightProperty() {
		return weight;
	}

	public int getWeight() {
		return weightProperty().get();
	}

	public void setWeight(int weight) {
		weightProperty().set(weight);
	}

	public BooleanProperty isSecAccProperty() {
		return isSecAcc;
	}

	/**
	 * The getter name follows the JavaBeans boolean pattern, so the property's name for binding by
	 * name is isSecAcc.
	 */
	public boolean isIsSecAcc() {
		return isSecAccProperty().get();
	}

	public void setIsSecAcc(boolean isSecAcc) {
		isSecAccProperty().set(isSecAcc);
	}

	public BooleanProperty showProperty() {
		return show;
	}

	public boolean isShow() {
		return showProperty().get();
	}

	public void setShow(boolean show) {
		showProperty().set(show);
	}
}
