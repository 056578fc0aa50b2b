/*
 * Looks up an investor id's account name and counter name in maps held by the injected account
 * service, falling back to the portfolio account model for counter names; a null or empty id gives
 * an empty string.
 */
package cms.tmx.query.utils;

import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.PortfolioAccountModel;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class FundAccName {
	
	@Inject
	private FundAccountMngServiceImpl accountMngServiceImpl;
	
	@Inject
	private PortfolioAccountModel portfolioAccModel;
	
	public String getFundName(String investorId) {
		Map<String, String> accNameMap = accountMngServiceImpl.accNameMap;
		return ("".equals(investorId) || investorId == null) ? "" : accNameMap.get(investorId);
	}
	
	/**
	 * The service map wins, the portfolio map is read only when the service has no entry, and an
	 * id found in neither gives "".
	 */
	public String getCounterName(String investorId) {
		Map<String, String> accCounterMap = accountMngServiceImpl.investorIdCounterMap;
		if ("".equals(investorId) || investorId == null) {
			return "";
		}else {
			if (accCounterMap.get(investorId) == null && portfolioAccModel.getInvestorIdCounterMap().get(investorId) != null) {
				return portfolioAccModel.getInvestorIdCounterMap().get(investorId);
			}
			return accCounterMap.get(investorId) == null ? "" : accCounterMap.get(investorId);
		}
	}
}
