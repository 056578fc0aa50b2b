package stubs.uap;

import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.common.PCommon;

import com.google.protobuf.Message;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the account-group service's members behind the UAP gateway (not the real server):
 * AssignAccountsToGroupReq adds (OP_ADD) or removes (OP_DELETE) accounts of a group;
 * GetAccountGroupDetailsReq lists a group's accounts; GetAccountGroupsReq answers the kept groups
 * (AccountGroupDetails) of its ids, each with its number of accounts and the name of its party (of
 * the kept Party, UapBook.named), as 账户组管理 lists them.
 */
class AccountGroups {
	private final UapBook book;
	/** the accounts of each group, by group id */
	private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

	AccountGroups(UapBook book) {
		this.book = book;
	}

	/** The answer to a request of the group members, else null. */
	Message answer(Message req) {
		PBase.OpStatus ok = PBase.OpStatus.newBuilder().setStatus(UapBook.OK).build();
		if (req instanceof PExtAccnt.AssignAccountsToGroupReq) {
			PExtAccnt.AssignAccountsToGroupReq r = (PExtAccnt.AssignAccountsToGroupReq) req;
			Set<String> accounts = members.computeIfAbsent(r.getGroupId(), k -> new CopyOnWriteArraySet<>());
			for (PExtAccnt.AssignedAccountDetails d : r.getDetailsList()) {
				if (r.getOperation() == PCommon.Operation.OP_DELETE) {
					accounts.remove(d.getAccountId());
				} else {
					accounts.add(d.getAccountId());
				}
			}
			return ok;
		}
		if (req instanceof PExtAccnt.GetAccountGroupDetailsReq) {
			return PExtAccnt.GetAccountGroupDetailsResp.newBuilder().setStatus(ok)
					.addAllAccountId(members.getOrDefault(((PExtAccnt.GetAccountGroupDetailsReq) req).getGroupId(), Set.of())).build();
		}
		if (!(req instanceof PExtAccnt.GetAccountGroupsReq)) {
			return null;
		}
		PExtAccnt.GetAccountGroupsResp.Builder answer = PExtAccnt.GetAccountGroupsResp.newBuilder().setStatus(ok);
		for (Message m : book.list(PExtAccnt.AccountGroupDetails.getDescriptor().getFullName())) {
			PExtAccnt.AccountGroupDetails d = (PExtAccnt.AccountGroupDetails) m;
			if (((PExtAccnt.GetAccountGroupsReq) req).getGroupIdList().contains(d.getGroup().getId())) {
				answer.addDetails(((PExtAccnt.AccountGroupDetails) book.named(d)).toBuilder().setGroup(d.getGroup().toBuilder()
						.setAccountCount(members.getOrDefault(d.getGroup().getId(), Set.of()).size())));
			}
		}
		return answer.build();
	}
}
