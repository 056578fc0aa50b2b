/*
 * Observable JavaFX row that sums deals for one contract, side and account. update seeds every
 * field from a CtpDeal, and each field follows the JavaFX pattern: xProperty returns the property
 * for binding, and getX or setX read or write through it. Writing through either path therefore
 * notifies listeners bound to the property. Text fields start as "" and numbers as 0, so a row
 * read before update shows empty values rather than null.
 */
package cms.tmx.entity.trade;

import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 期货成交汇总: deals of one contract, side and account summed.
 */
@Creatable
public class FutureDealSum extends MxObject {
	private StringProperty account = new SimpleStringProperty("");
	/**
	 * Count and amount are doubles even though quantities come from the deal.
	 */
	private DoubleProperty amount = new SimpleDoubleProperty();
	private StringProperty code = new SimpleStringProperty("");
	private DoubleProperty count = new SimpleDoubleProperty();
	private StringProperty market = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	private StringProperty ocFlag = new SimpleStringProperty("");
	private DoubleProperty price = new SimpleDoubleProperty();
	private StringProperty shFlag = new SimpleStringProperty("");
	private StringProperty side = new SimpleStringProperty("");
	private StringProperty source = new SimpleStringProperty("");
	private StringProperty type = new SimpleStringProperty("");

	/**
	 * Seeds the sum from its first deal: count is its quantity and amount its price times quantity.
	 */
	public void update(CtpDeal deal) {
		// Code, name, type, account and source are copied as given, so a null from the deal
		// replaces the "" default with null.
		setCode(deal.getSecId());
		setName(deal.getSecName());
		// Coded fields are stored as their raw strings, and a missing code becomes "" instead of
		// failing on getRaw.
		setMarket(deal.getMarket() == null ? "" : deal.getMarket().getRaw());
		setSide(deal.getSide() == null ? "" : deal.getSide().getRaw());
		setOcFlag(deal.getOcFlag() == null ? "" : deal.getOcFlag().getRaw());
		setShFlag(deal.getShFlag() == null ? "" : deal.getShFlag().getRaw());
		setType(deal.getType());
		setAccount(deal.getInvestorId());
		setSource(deal.getSource());
		// Count is set, not added, so calling update again resets the row to that single deal
		// instead of accumulating.
		setCount(deal.getLastQty());
		// No multiplier is applied: lastPx 3500.0 and lastQty 2 give amount 7000.0, count 2 and
		// price 3500.0.
		setAmount(deal.getLastPx() * deal.getLastQty());
		setPrice(deal.getLastPx());
	}

	/**
	 * accountProperty is the one place the value lives, so a binding made through it stays in step
	 * with setAccount.
	 */
	public StringProperty accountProperty() {
		return account;
	}

	public String getAccount() {
		return accountProperty().get();
	}

	public void setAccount(String account) {
		accountProperty().set(account);
	}

	public DoubleProperty amountProperty() {
		return amount;
	}

	public double getAmount() {
		return amountProperty().get();
	}

	public void setAmount(double amount) {
		amountProperty().set(amount);
	}

	public StringProperty codeProperty() {
		return code;
	}

	public String getCode() {
		return codeProperty().get();
	}

	public void setCode(String code) {
		codeProperty().set(code);
	}

	public DoubleProperty countProperty() {
		return count;
	}

	public double getCount() {
		return countProperty().get();
	}

	public void setCount(double count) {
		countProperty().set(count);
	}

	public StringProperty marketProperty() {
		return market;
	}

	public String getMarket() {
		return marketProperty().get();
	}

	public void setMarket(String market) {
		marketProperty().set(market);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return nameProperty().get();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}

	public StringProperty ocFlagProperty() {
		return ocFlag;
	}

	public String getOcFlag() {
		return ocFlagProperty().get();
	}

	public void setOcFlag(String ocFlag) {
		ocFlagProperty().set(ocFlag);
	}

	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	public StringProperty shFlagProperty() {
		return shFlag;
	}

	public String getShFlag() {
		return shFlagProperty().get();
	}

	public void setShFlag(String shFlag) {
		shFlagProperty().set(shFlag);
	}

	public StringProperty sideProperty() {
		return side;
	}

	public String getSide() {
		return sideProperty().get();
	}

	public void setSide(String side) {
		sideProperty().set(side);
	}

	public StringProperty sourceProperty() {
		return source;
	}

	public String getSource() {
		return sourceProperty().get();
	}

	public void setSource(String source) {
		sourceProperty().set(source);
	}

	public StringProperty typeProperty() {
		return type;
	}

	public String getType() {
		return typeProperty().get();
	}

	public void setType(String type) {
		typeProperty().set(type);
	}
}
