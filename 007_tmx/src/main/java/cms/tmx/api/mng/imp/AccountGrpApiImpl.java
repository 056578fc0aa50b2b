/*
 * Manages account groups using the same event-based calls as the account API. It pages through a
 * party's group ids, fetches group details in batches of 200, and creates, updates, deletes and
 * assigns accounts to groups. Each method builds a request stamped with the operator from
 * bmi.getOpUser(), sends it in a fresh MEvent through action with a request code, and reads the
 * reply back from that event for checkStatus.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IAccountGrpApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AccountGrpApiImpl extends CallApi implements IAccountGrpApi {

	@Inject
	private BaseApiImpl bmi;
	@Inject
	private MngServiceDefines.HierachyServiceDefine hs;
	@Inject
	private MngServiceDefines.AccntGrpServiceDefine accntGrp;

	/**
	 * Pages through the party's group ids. The first request has no pager, each later one carries
	 * the previous reply's nextId, and the loop stops once a reply has hasMore false. A page's ids
	 * are appended before its status is checked.
	 */
	@Override
	public List<String> getAccountGrpByPartyId(String partyId) throws MException {
		List<String> list = new LinkedList<>();
		boolean hasMore = false;
		String nextId = "";
		do {
			MEvent event = new MEvent();
			PHierarchy.GetAccntGroupIdsViaPartyReq.Builder builder = PHierarchy.GetAccntGroupIdsViaPartyReq.newBuilder();
			builder.setOpUser(bmi.getOpUser());
			builder.setPartyId(partyId);
			if (!nextId.isEmpty()) {
				PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
				pBuilder.setNextId(nextId);
				builder.setPager(pBuilder.build());
			}
			event.setObj(builder.build());
			this.action(hs, "742", event);
			PHierarchy.GetAccntGroupIdsViaPartyResp resp = event.getObj(PHierarchy.GetAccntGroupIdsViaPartyResp.class);
			list.addAll(resp.getGroupIdList());
			this.checkStatus(resp.getStatus());
			hasMore = resp.getPagination().getHasMore();
			nextId = resp.getPagination().getNextId();
		} while (hasMore);
		return list;
	}

	/**
	 * Batches ids in slices of 200 exactly as getAccountList does. For example, 201 ids give m=1
	 * and n=1, so the slices are [0,200) and [200,201). An exact multiple of 200, or an empty
	 * list, ends with an empty slice, which the helper skips.
	 */
	@Override
	public List<PExtAccnt.AccountGroupDetails> getAccountGrpList(List<String> list) throws MException {
		List<PExtAccnt.AccountGroupDetails> liste = new ArrayList<>();
		int m = list.size() / 200;
		int n = list.size() % 200;
		for (int i = 0; i < m + 1; i++) {
			List<String> batch = new LinkedList<>();
			if (i == m) {
				batch = list.subList(m * 200, m * 200 + n);
			} else {
				batch = list.subList(i * 200, (i + 1) * 200);
			}

			liste.addAll(getTwoHundredAccountGrp(batch));
		}
		return liste;
	}

	/**
	 * Fetches the details of one batch of account groups.
	 */
	private List<PExtAccnt.AccountGroupDetails> getTwoHundredAccountGrp(List<String> list) throws MException {
		MEvent event = new MEvent();
		List<PExtAccnt.AccountGroupDetails> details = new ArrayList<>();
		// This guard handles the empty slice: no request is sent and an empty list is returned.
		if (list.size() > 0) {
			PExtAccnt.GetAccountGroupsReq.Builder builder = PExtAccnt.GetAccountGroupsReq.newBuilder();
			builder.setOpUser(bmi.getOpUser());
			builder.addAllGroupId(list);
			event.setObj(builder.build());
			this.action(accntGrp, "163", event);
			PExtAccnt.GetAccountGroupsResp resp = event.getObj(PExtAccnt.GetAccountGroupsResp.class);
			this.checkStatus(resp.getStatus());
			details.addAll(resp.getDetailsList());
		}

		return details;
	}

	/**
	 * Creates a group under the party. The reply is treated as an OpStatus, and its data string is
	 * returned after the status check.
	 */
	@Override
	public String addAccountGrp(PExtAccnt.AccountGroup accountGroup, String partyID) throws MException {
		MEvent event = new MEvent();
		PExtAccnt.NewAccountGroupReq.Builder builder = PExtAccnt.NewAccountGroupReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setGroup(accountGroup);
		builder.setPartyId(partyID);
		PExtAccnt.NewAccountGroupReq obj = builder.build();
		event.setObj(obj);
		this.action(accntGrp, "160", event);
		this.checkStatus(event.getObj());
		return PBase.OpStatus.class.cast(event.getObj()).getData();
	}

	@Override
	public void updateAccountGrp(PExtAccnt.AccountGroup grp) throws MException {
		MEvent event = new MEvent();
		PExtAccnt.UpdateAccountGroupReq.Builder builderReq = PExtAccnt.UpdateAccountGroupReq.newBuilder();
		builderReq.setOpUser(bmi.getOpUser());
		builderReq.setGroup(grp);
		PExtAccnt.UpdateAccountGroupReq req = builderReq.build();
		event.setObj(req);
		this.action(accntGrp, "162", event);
		this.checkStatus(event.getObj());
	}

	@Override
	public void deleteAccountGrp(String grpId) throws MException {
		MEvent event = new MEvent();
		PExtAccnt.DeleteAccountGroupReq.Builder builder = PExtAccnt.DeleteAccountGroupReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setId(grpId);
		PExtAccnt.DeleteAccountGroupReq req = builder.build();
		event.setObj(req);
		this.action(accntGrp, "161", event);
		this.checkStatus(event.getObj());
	}

	/**
	 * Returns the account ids assigned to the group, copied into a new ArrayList.
	 */
	@Override
	public List<String> GetAccountGroupDetails(String grpId) throws MException {
		MEvent event = new MEvent();
		List<String> list = new ArrayList<String>();
		PExtAccnt.GetAccountGroupDetailsReq.Builder builder = PExtAccnt.GetAccountGroupDetailsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setGroupId(grpId);
		PExtAccnt.GetAccountGroupDetailsReq req = builder.build();
		event.setObj(req);
		this.action(accntGrp, "164", event);
		PExtAccnt.GetAccountGroupDetailsResp resp = event.getObj(PExtAccnt.GetAccountGroupDetailsResp.class);
		this.checkStatus(resp.getStatus());
		list.addAll(resp.getAccountIdList());
		return list;

	}

	/**
	 * Sends every detail, in the collection's iteration order, in one request together with the
	 * group type and operation. An empty collection still sends a request, just with no details.
	 */
	@Override
	public void AssignAccountsToGroup(String grpId, int grpType, Collection<PExtAccnt.AssignedAccountDetails> account,
			PCommon.Operation action) throws MException {
		MEvent event = new MEvent();
		PExtAccnt.AssignAccountsToGroupReq.Builder builder = PExtAccnt.AssignAccountsToGroupReq.newBuilder();
		builder.setOpUser(this.bmi.getOpUser());
		builder.setGroupId(grpId);
		builder.setGroupType(grpType);
		builder.setOperation(action);
		for (PExtAccnt.AssignedAccountDetails detail : account) {
			builder.addDetails(detail);
		}
		PExtAccnt.AssignAccountsToGroupReq req = builder.build();
		event.setObj(req);
		this.action(accntGrp, "165", event);
		this.checkStatus(event.getObj());
	}
}
