/*
 * Converts SubFundAccount entities to PAccount.SubFundAccnt messages for create, update and query
 * calls. Create and update go through ISubAccntApi; queries go through IFundAccountApi and wrap
 * each result in a new entity from MObjFactory. The caller supplies marketGrp, which is passed
 * through unchanged.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.mng.ISubAccntApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.entity.SubFundAccount;
import cms.tmx.manage.ISubFundAccountMngSerivce;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SubFundAccountMngSerivceImpl implements ISubFundAccountMngSerivce {

	@Inject
	private ISubAccntApi subApi;

	@Inject
	private IFundAccountApi fundApi;

	@Inject
	private MObjFactory of;

	@Override
	public String newSubFundAccnt(SubFundAccount subFundAccnt, String marketGrp) throws MException {
		// The create message has no status field and uses the entity's external account id. The id
		// the API returns is handed back.
		PAccount.SubFundAccnt.Builder newSub = PAccount.SubFundAccnt.newBuilder();
		newSub.setCurrencyId(subFundAccnt.getCurrencyId());
		newSub.setExtAccntId(subFundAccnt.getExtAccntId());
		newSub.setParentSubAccntId(subFundAccnt.getParentSubAccntId());
		newSub.setParentExtAccntId(subFundAccnt.getParentAccntId());
		newSub.setIsZeroAccnt(subFundAccnt.getIsZeroAccnt());
		newSub.setInvestorId(subFundAccnt.getInvestorId());
		return subApi.newSubFundAccnt(newSub.build(), marketGrp);
	}

	@Override
	public void updateSubFundAccnt(SubFundAccount subFundAccnt, String marketGrp) throws MException {
		PAccount.SubFundAccnt.Builder newSub = PAccount.SubFundAccnt.newBuilder();
		newSub.setCurrencyId(subFundAccnt.getCurrencyId());
		// Unlike create, update puts the entity's sub-account id into the message's external
		// account id field, and it adds the sub-status.
		newSub.setExtAccntId(subFundAccnt.getSubAccntId());
		newSub.setParentSubAccntId(subFundAccnt.getParentSubAccntId());
		newSub.setParentExtAccntId(subFundAccnt.getParentAccntId());
		newSub.setInvestorId(subFundAccnt.getInvestorId());
		newSub.setStatus(subFundAccnt.getSubStatus());
		newSub.setIsZeroAccnt(subFundAccnt.getIsZeroAccnt());
		subApi.updateSubFundAccnt(newSub.build(), marketGrp);
	}

	@Override
	public List<SubFundAccount> getSubFundAccountList(String marketGrp, SubFundAccount subFundAccnt) throws MException {
		List<SubFundAccount> list = new ArrayList<SubFundAccount>();
		// The entity works as a query template: zero flag, ids, currency and parents are sent, but
		// investor id and status are not.
		PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
		newBuilder.setIsZeroAccnt(subFundAccnt.getIsZeroAccnt());
		newBuilder.setExtAccntId(subFundAccnt.getExtAccntId());
		newBuilder.setCurrencyId(subFundAccnt.getCurrencyId());
		newBuilder.setParentExtAccntId(subFundAccnt.getParentAccntId());
		newBuilder.setParentSubAccntId(subFundAccnt.getParentSubAccntId());
		List<PAccount.SubFundAccnt> subList = fundApi.getSubFundAccountList(marketGrp, newBuilder.build());
		// Each result is copied into its own new entity. An empty result gives an empty list.
		subList.forEach(item -> {
			SubFundAccount sub = of.create(SubFundAccount.class);
			sub.update(item);
			list.add(sub);
		});
		return list;
	}

}
