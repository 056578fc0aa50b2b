/*
 * Singleton holder that shares one portfolio and one parent party between parts of the management
 * UI; both stay null until a setter is called.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.Party;
import cms.tmx.entity.Portfolio;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PortfolioMngModel {

	private Portfolio commonPortfolio;
	private Party parentParty;

	public Portfolio getCommonPortfolio() {
		return commonPortfolio;
	}

	public void setCommonPortfolio(Portfolio commonPortfolio) {
		this.commonPortfolio = commonPortfolio;
	}

	public Party getParentParty() {
		return parentParty;
	}

	public void setParentParty(Party parentParty) {
		this.parentParty = parentParty;
	}
}
