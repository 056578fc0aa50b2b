/*
 * Holds the JavaFX property state behind a CCS buy/sell dialog: security, name, price and count
 * for each side, plus the fund account, the position and a derived canBuy. init must run after
 * injection. It creates the market item and wires listeners so that a change to the buy price, to
 * the current account's available amount, or to the account itself recomputes canBuy. canBuy is
 * the affordable quantity, rounded down to a multiple of 100. The market item is dyed by mktMng on
 * a security change, and its RefItem drives the validity and bond checks.
 */
package cms.tmx.trade.models;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;

import cmx.tmx.data.IMarketDataMng;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsTradeDialogMng {

	private static final Logger logger = LogManager.getLogger(CcsTradeDialogMng.class);

	private BooleanProperty buy = new SimpleBooleanProperty(true);

	private StringProperty securityBuy = new SimpleStringProperty("");
	private StringProperty nameBuy = new SimpleStringProperty("");
	private DoubleProperty priceBuy = new SimpleDoubleProperty();
	private LongProperty countBuy = new SimpleLongProperty();

	/**
	 * Written by onMoneyChange and onPriceChange; setCanBuy can overwrite it until the next
	 * recompute.
	 */
	private LongProperty canBuy = new SimpleLongProperty();

	private StringProperty securitySell = new SimpleStringProperty("");
	private StringProperty nameSell = new SimpleStringProperty("");
	private DoubleProperty priceSell = new SimpleDoubleProperty();
	private LongProperty countSell = new SimpleLongProperty();

	/**
	 * Starts with a real account, not null, so init can attach moneyListener to it at once.
	 */
	private ObjectProperty<CcsFundAccount> fundAcct = new SimpleObjectProperty<>(new CcsFundAccount());
	private ObjectProperty<CcsPosition> position = new SimpleObjectProperty<>(new CcsPosition());

	protected MarketItem mktItem;

	/**
	 * Held in a field so that the very same listener instance can be removed from an account that
	 * is replaced.
	 */
	private final InvalidationListener moneyListener = ob -> onMoneyChange();

	@Inject
	private IMarketDataMng mktMng;

	@PostConstruct
	public void init() {

		// Must run before onSecChange, isValidRef, isBond or getMI, which all dereference mktItem.
		mktItem = mktMng.createItem(10);

		priceBuy.addListener(ob -> onPriceChange());
		fundAcct.getValue().availableProperty().addListener(moneyListener);
		// The listener moves from the old account to the new one, so only the current account's
		// available amount drives canBuy.
		fundAcct.addListener((obs, oldAcct, newAcct) -> {
			if (oldAcct != null) {
				oldAcct.availableProperty().removeListener(moneyListener);
			}
			if (newAcct != null) {
				newAcct.availableProperty().addListener(moneyListener);
			}
			// Recomputes at once, because the new account may hold a different available amount.
			onMoneyChange();
		});
	}

	/**
	 * Worked example: available 10000 at price 3.3 gives 3030.3, then 30.3 after dividing by 100,
	 * then 30 after the cast, then 3000. A null account gives 0, and a zero price leaves canBuy
	 * unchanged.
	 */
	private void onMoneyChange() {

		if (fundAcct.getValue() == null) {

			setCanBuy(0);
			return;
		}

		if (getPriceBuy() != 0) {

			setCanBuy((int) (fundAcct.getValue().getAvailable() / getPriceBuy() / 100) * 100);
		}
	}

	/**
	 * Uses the same formula as onMoneyChange; it is public so callers can force a recompute.
	 */
	public void onPriceChange() {
		if (fundAcct.getValue() == null) {

			setCanBuy(0);
			return;
		}

		if (getPriceBuy() != 0) {

			setCanBuy((long) (fundAcct.getValue().getAvailable() / getPriceBuy() / 100) * 100);
		}
	}

	/**
	 * Refreshes mktItem through mktMng so its RefItem reflects the current security.
	 */
	public void onSecChange() {
		mktMng.dye(mktItem);
	}

	/**
	 * The check is false when the RefItem is missing or its type string is empty.
	 */
	public boolean isValidRef() {
		if (mktItem.getRefItem() == null) {
			return false;
		}

		if (mktItem.getRefItem().getType().isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * The match is true only for the exact, case-sensitive types BOND or REPO; an invalid
	 * reference always gives false.
	 */
	public boolean isBond() {
		if (!isValidRef()) {
			return false;
		}
		if (!getValidRef().getType().equals("BOND") && !getValidRef().getType().equals("REPO")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the RefItem as is, which is null when none is set, so callers should check
	 * isValidRef first.
	 */
	public RefItem getValidRef() {

		RefItem item = mktItem.getRefItem();

		if (item != null) {
			return item;
		}
		return null;
	}

	final public MarketItem getMI() {

		return mktItem;
	}

	/**
	 * The label comes from the buy flag, which defaults to true.
	 */
	public String getDirection() {
		return isBuy() ? "买入" : "卖出";
	}

	public final StringProperty securityBuyProperty() {
		return this.securityBuy;
	}

	public final String getSecurityBuy() {
		return this.securityBuyProperty().get();
	}

	public final void setSecurityBuy(final String securityBuy) {
		this.securityBuyProperty().set(securityBuy);
	}

	public final StringProperty nameBuyProperty() {
		return this.nameBuy;
	}

	public final String getNameBuy() {
		return this.nameBuyProperty().get();
	}

	public final void setNameBuy(final String nameBuy) {
		this.nameBuyProperty().set(nameBuy);
	}

	public final DoubleProperty priceBuyProperty() {
		return this.priceBuy;
	}

	public final double getPriceBuy() {
		return this.priceBuyProperty().get();
	}

	public final void setPriceBuy(final double priceBuy) {
		this.priceBuyProperty().set(priceBuy);
	}

	public final LongProperty countBuyProperty() {
		return this.countBuy;
	}

	public final long getCountBuy() {
		return this.countBuyProperty().get();
	}

	public final void setCountBuy(final long countBuy) {
		this.countBuyProperty().set(countBuy);
	}

	public final StringProperty securitySellProperty() {
		return this.securitySell;
	}

	public final String getSecuritySell() {
		return this.securitySellProperty().get();
	}

	public final void setSecuritySell(final String securitySell) {
		this.securitySellProperty().set(securitySell);
	}

	public final StringProperty nameSellProperty() {
		return this.nameSell;
	}

	public final String getNameSell() {
		return this.nameSellProperty().get();
	}

	public final void setNameSell(final String nameSell) {
		this.nameSellProperty().set(nameSell);
	}

	public final DoubleProperty priceSellProperty() {
		return this.priceSell;
	}

	public final double getPriceSell() {
		return this.priceSellProperty().get();
	}

	public final void setPriceSell(final double priceSell) {
		this.priceSellProperty().set(priceSell);
	}

	public final LongProperty countSellProperty() {
		return this.countSell;
	}

	public final long getCountSell() {
		return this.countSellProperty().get();
	}

	public final void setCountSell(final long countSell) {
		this.countSellProperty().set(countSell);
	}

	public final LongProperty canBuyProperty() {
		return this.canBuy;
	}

	public final long getCanBuy() {
		return this.canBuyProperty().get();
	}

	public final void setCanBuy(final long canBuy) {
		this.canBuyProperty().set(canBuy);
	}

	public final BooleanProperty buyProperty() {
		return this.buy;
	}

	public final boolean isBuy() {
		return this.buyProperty().get();
	}

	public final void setBuy(final boolean buy) {
		this.buyProperty().set(buy);
	}

	public final ObjectProperty<CcsFundAccount> fundAcctProperty() {
		return this.fundAcct;
	}

	public final CcsFundAccount getFundAcct() {
		return this.fundAcctProperty().get();
	}

	/**
	 * Setting the account fires the fundAcct listener from init; null makes canBuy 0.
	 */
	public final void setFundAcct(final CcsFundAccount fundAcct) {
		this.fundAcctProperty().set(fundAcct);
	}

	public final ObjectProperty<CcsPosition> positionProperty() {
		return this.position;
	}

	public final CcsPosition getPosition() {
		return this.positionProperty().get();
	}

	public final void setPosition(final CcsPosition position) {
		this.positionProperty().set(position);
	}
}
