/*
 * Extends CcsAccountDistribution with a portfolio, a portDist flag and an investor security id,
 * all kept as JavaFX properties. Both equals and hashCode build on the parent's versions and then
 * mix in the portfolio, so two entries the parent considers equal still differ when their
 * portfolios differ. update copies only the portfolio beyond the parent's fields, while updateThis
 * carries over the account, counts and buy and sell limits as well.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.Portfolio;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PortfolioAccountDistribution extends CcsAccountDistribution {
	private ObjectProperty<Portfolio> portfolio = new SimpleObjectProperty<Portfolio>();
	private BooleanProperty portDist = new SimpleBooleanProperty(false);
	private StringProperty investorSecId = new SimpleStringProperty("");

	@Override
	public void update(Object obj) {
		// Null or any other type is ignored; the parent's update runs first, and only the
		// portfolio is copied here, so portDist and investorSecId keep their current values.
		if (obj == null || !(obj instanceof PortfolioAccountDistribution)) {
			return;
		}
		super.update(obj);
		PortfolioAccountDistribution item = PortfolioAccountDistribution.class.cast(obj);
		this.setPortfolio(item.getPortfolio());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null portfolio hashes as 0, matching the null-safe comparison in equals so equal
		// objects keep equal hashes.
		result = prime * result + (this.portfolio.get() == null ? 0 : this.portfolio.get().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// An exact class match rather than instanceof, so an instance of a subclass never equals a
		// plain PortfolioAccountDistribution, even with matching fields.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final PortfolioAccountDistribution other = (PortfolioAccountDistribution) obj;
		if (this.portfolio.get() == null) {
			if (other.portfolio.get() != null) {
				return false;
			}
		} else if (!this.portfolio.get().equals(other.portfolio.get())) {
			return false;
		}
		return true;
	}

	/**
	 * Copies fields directly instead of going through update, so no type or null check is made and
	 * p must not be null; portDist is not copied.
	 */
	public void updateThis(final PortfolioAccountDistribution p) {
		this.setPortfolio(p.getPortfolio());
		this.setAcc(p.getAcc());
		this.setInvestorSecId(p.getInvestorSecId());
		this.setCount(p.getCount());
		this.setCanBuy(p.getCanBuy());
		this.setCanSell(p.getCanSell());
		this.setCanSellDouble(p.getCanSellDouble());
		this.setCountDouble(p.getCountDouble());
	}

	/**
	 * @return the portfolio
	 */
	public ObjectProperty<Portfolio> portfolioProperty() {
		return this.portfolio;
	};

	/**
	 * @return the portfolio
	 */
	public Portfolio getPortfolio() {
		return this.portfolioProperty().get();
	}

	/**
	 * @param portfolio the portfolio to set
	 */
	public void setPortfolio(final Portfolio portfolio) {
		this.portfolioProperty().set(portfolio);
	}

	/**
	 * @return the portDist
	 */
	public BooleanProperty portDistProperty() {
		return this.portDist;
	}

	/**
	 * @return the portDist
	 */
	public boolean isPortDist() {
		return this.portDistProperty().get();
	}

	/**
	 * @param portDist the portDist to set
	 */
	public void setPortDist(final boolean portDist) {
		this.portDistProperty().set(portDist);
	}

	/**
	 * @return the investorSecId
	 */
	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}

	/**
	 * @return the investorSecId
	 */
	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}

	/**
	 * @param investorSecId the investorSecId to set
	 */
	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}

}
