/*
 * Singleton model that queries, adds, updates and enables personal accounts through the personal
 * account API. The query converts each returned detail into a PersonalAccount entity. Add and
 * update build an account message and a user message from one entity, then add the owning party id
 * and role ids before sending.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IPersonalAccountApi;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.account.PPersonalAccnt;
import cms.tmx.entity.PersonalAccount;
import cms.tmx.javafx.MxModel;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PersonalAccounMngModel extends MxModel{
	
	/** 个人账户服务 **/
    @Inject
    private IPersonalAccountApi accntApi;
	/**
	 * 查询个人账户
	 * @return 个人账户集合
	 * @throws MException 
	 */
	public List<PersonalAccount> query(String partyId ) throws MException {
		// 添加partyId筛选条件
		List<PPersonalAccnt.PersonalAccntDetail> listResp = accntApi.queryPersonalAccount(null,partyId, null, null);
		// Only partyId is passed as a filter; the three null arguments leave the other filters
		// unset. Each detail becomes a new entity, and the API's order is kept.
		List<PersonalAccount>list = new LinkedList<>();
		for (PPersonalAccnt.PersonalAccntDetail detail : listResp) {
			PersonalAccount white = new PersonalAccount();
			white.update(detail);
			list.add(white);
		}
		return list;

	}

	/**
	 * 添加个人账户
	 * @param white
	 * @return requestId 请求唯一标识id
	 * @throws MException
	 */
	public String addAccount(PersonalAccount white) throws MException {
		// The entity's roles are all added as owned role ids, so one account can be held by
		// several roles.
		PPersonalAccnt.NewPersonalAccnt.Builder builder = PPersonalAccnt.NewPersonalAccnt.newBuilder();
		PPersonalAccnt.PersonalAccnt.Builder account = PPersonalAccnt.PersonalAccnt.newBuilder();
		// The investor id is used both as the account name and as the user name.
		account.setAccntName(white.getInvestorId());
		account.setBrokerId(white.getBrokerId());
		account.setTradePlatformId(white.getTraPlatform());
		account.addAllSecExchange(white.getSecExc());
		account.addAllCurrency(white.getCurrency());
		builder.setAccnt(account);

		PPersonalAccnt.PersonalUser.Builder user = PPersonalAccnt.PersonalUser.newBuilder();
		user.setUserName(white.getInvestorId());
		user.setCreditName(white.getName());
		// The credit type is always sent as 1, whatever the entity holds.
		user.setCreditTypeValue(1);
		user.setCreditCode(white.getCode());
		user.setMobile(white.getPhone());
		user.setAddress(white.getAddress());
		user.setEmail(white.getEmail());
		builder.setUser(user);
		// 持有人Id
		builder.setOwnedPartyId(white.getPartyId());
		// 持有角色 多对多关系
		builder.addAllOwnedRoleIds(white.getRoles());
		return accntApi.addPersonalAccount(builder.build());
	}

	public String updateAccount(PersonalAccount white) throws MException {
		 
		// The update identifies the account and user by id and sends only exchanges, currencies,
		// name, phone, address, email, party and roles; broker, platform and credit code are not
		// sent.
		PPersonalAccnt.UpdatePersonalAccnt.Builder builder = PPersonalAccnt.UpdatePersonalAccnt.newBuilder();
		PPersonalAccnt.PersonalAccnt.Builder account = PPersonalAccnt.PersonalAccnt.newBuilder();
		account.setAccntId(white.getId());
		account.addAllSecExchange(white.getSecExc());
		account.addAllCurrency(white.getCurrency());
		builder.setAccnt(account);

		PPersonalAccnt.PersonalUser.Builder user = PPersonalAccnt.PersonalUser.newBuilder();
		user.setUserId(white.getUserId());
		user.setCreditName(white.getName());
		user.setMobile(white.getPhone());
		user.setAddress(white.getAddress());
		user.setEmail(white.getEmail());
		builder.setUser(user);
		builder.setOwnedPartyId(white.getPartyId());
		builder.addAllOwnedRoleIds(white.getRoles());
		return accntApi.updatePersonalAccount(builder.build());
	}

	/** 启用或禁用个人账户 **/
	public String enablePersonalAccnt(PersonalAccount white,boolean isEnable) throws MException {
		// Passes only the account id and the switch; no other field of the entity is sent.
		return accntApi.enablePersonalAccount(white.getId(),isEnable);
	}
}
