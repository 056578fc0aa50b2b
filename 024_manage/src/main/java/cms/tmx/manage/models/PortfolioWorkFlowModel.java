/*
 * Loads the accounts attached to a portfolio as AccountAssignDetail objects. It collects the
 * parent ids of active type 2 assignments and fetches their account details in one call. It builds
 * each detail through the factory and sets on it the sub account id from the assignment.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IAccountApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.account.PExtAccnt.ExtAccntDetails;
import cms.tmx.datatype.proto.portfolio.PPortfolio.PortAccntAssignDetails;
import cms.tmx.entity.AccountAssignDetail;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.factory.AccountFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PortfolioWorkFlowModel {

	@Inject
	private PortfolioMngServiceImpl portfolioMng;

	@Inject
	private IAccountApi api;

	@Inject
	private AccountFactory af;

	/**
	 * Creates one AccountAssignDetail per returned detail, in the order the API returns them.
	 */
	private List<AccountAssignDetail> getAccountList(List<String> ids) throws MException {
		List<ExtAccntDetails> accntList = api.getAccountList(ids);
		List<AccountAssignDetail> list = new LinkedList<>();
		accntList.forEach(p -> {
			AccountAssignDetail a = af.createAccountAssignDetail();
			a.update(p);
			list.add(a);
		});
		return list;
	}

	public List<AccountAssignDetail> getAccountList(Portfolio selectPortfolio) throws MException {
		List<AccountAssignDetail> list = new LinkedList<>();
		List<String> listAccnts = new LinkedList<>();
		Map<String, PortAccntAssignDetails> assMap = new HashMap<>();
		List<PortAccntAssignDetails> accnts = portfolioMng.getAccntIdoByPortfolio(selectPortfolio.getId());
		for (PortAccntAssignDetails assignDetails : accnts) {
			if (assignDetails.getAccntType() == 2 && assignDetails.getAssignStatus() == 1) {
				listAccnts.add(assignDetails.getParentId());
			}
			// Every record is mapped by parent id, but only the active type 2 parents are fetched;
			// a later record for the same parent overwrites an earlier one.
			assMap.put(assignDetails.getParentId(), assignDetails);
		}

		List<AccountAssignDetail> listMaps = getAccountList(listAccnts);
		listMaps.forEach(p -> {
			// Each returned account id must be a parent id in assMap, since the lookup result is
			// dereferenced without a null check.
			p.setSubAccountId(assMap.get(p.getId()).getAccountId());
			list.add(p);
		});
		return list;
	}

}
