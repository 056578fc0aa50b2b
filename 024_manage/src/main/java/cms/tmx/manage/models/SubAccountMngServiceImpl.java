/*
 * Creates a sub-account by copying only the entity's external account id and zero flag into a
 * PSubAccnt message, and returns the string ISubAccntApi gives back.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.ISubAccntApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.account.PSubAccnt;
import cms.tmx.entity.SubAccount;
import cms.tmx.manage.ISubAccountService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SubAccountMngServiceImpl implements ISubAccountService {
	@Inject
	private ISubAccntApi subApi;

	@Override
	public String newSubAccount(SubAccount subAccount) throws MException {
		PSubAccnt.SubAccnt.Builder builder = PSubAccnt.SubAccnt.newBuilder();
		builder.setExtAccntId(subAccount.getExtAccntId());
		builder.setIsZero(subAccount.getIsZero());
		return subApi.newSubAccnt(builder.build());
	}

}
