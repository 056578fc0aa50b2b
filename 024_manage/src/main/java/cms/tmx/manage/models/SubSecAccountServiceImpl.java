/*
 * Creates one sub securities account by copying every SubSecAccount field into a
 * PAccount.SubSecAccnt message and sending it in a one-element list through ISubAccntApi. The
 * caller supplies the market and the routing group.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.ISubAccntApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.entity.SubSecAccount;
import cms.tmx.manage.ISubSecAccountService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @see ISubSecAccountService
 */
@Creatable
@Singleton
public class SubSecAccountServiceImpl implements ISubSecAccountService {

	@Inject
	private ISubAccntApi subApi;

	@Override
	public void newSubSecAccnt(SubSecAccount subSecAccnt, String marketGrp, String market) throws MException {
		PAccount.SubSecAccnt.Builder newSub = PAccount.SubSecAccnt.newBuilder();
		newSub.setSubSecAccntId(subSecAccnt.getSubSecAccntId());
		newSub.setSubSecAccntName(subSecAccnt.getSubSecAccntName());
		newSub.setSubAccntId(subSecAccnt.getSubAccntId());
		newSub.setExtSecAccntId(subSecAccnt.getExtSecAccntId());
		newSub.setExtAccntId(subSecAccnt.getExtAccntId());
		newSub.setPortfolioId(subSecAccnt.getPortfolioId());
		newSub.setFlags(subSecAccnt.getFlags());
		newSub.setStatus(subSecAccnt.getStatus());
		newSub.setIsZeroAccnt(subSecAccnt.getIsZeroAccnt());
		newSub.setUpdateTime(subSecAccnt.getUpdateTime());
		newSub.setUpdateUserId(subSecAccnt.getUpdateUserId());
		newSub.setMainFlag(subSecAccnt.getMainFlag());
		// The market comes from the parameter, not from the entity.
		newSub.setMarket(market);
		// The message's group is read from the entity, while the marketGrp parameter only goes to
		// the API call below, so the two can differ.
		newSub.setMarketGrp(subSecAccnt.getMarketGrp());
		newSub.setInvestorSecId(subSecAccnt.getInvestorSecId());
		// The API takes a list, so the single message is wrapped in a one-element list.
		List<PAccount.SubSecAccnt> list = new LinkedList<PAccount.SubSecAccnt>();
		list.add(newSub.build());
		subApi.newSubSecAccnt(list, marketGrp);
	}
}
