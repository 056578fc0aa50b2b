/*
 * Bridges account-group management to remote account-group, account and risk APIs, turning
 * protobuf messages into entity objects and back. Reads create one entity per message and fill it
 * with update. Writes build an AccountGroup message from entity fields, adding one class-details
 * entry only for classify-type groups. Securities classifications are fetched in pages of 150
 * rows, starting at row 1, and every page is appended to one shared list until the reported total
 * is covered. As an injected singleton, one instance and its APIs serve all callers.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IAccountApi;
import cms.tmx.api.mng.IAccountGrpApi;
import cms.tmx.api.trade.IRiskApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.unify_risk.PRiskConstants;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;
import cms.tmx.entity.Account;
import cms.tmx.entity.AccountGroup;
import cms.tmx.entity.SecClassify;
import cms.tmx.entity.factory.AccountFactory;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IAccountGrpService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AccountGrpMngServiceImpl implements IAccountGrpService {
	
	@Inject
	private IAccountGrpApi api;
	@Inject
	private IAccountApi ai;
	@Inject
	private MObjFactory of;
	@Inject
	private AccountFactory af;
	@Inject
	private IRiskApi riskApi;
	public AccountGrpMngServiceImpl() {
		
	}

	@Override
	public List<AccountGroup> getAccountGrpListByParty(String partyId) throws MException {
		List<AccountGroup> listAccntGrp = new LinkedList<>();
	    // Two calls are made: the party's group ids are fetched first, then the details for those
	    // ids. The result keeps the order the API returns.
	    List<PExtAccnt.AccountGroupDetails> accntGrpDetails = api.getAccountGrpList(api.getAccountGrpByPartyId(partyId));
		for (PExtAccnt.AccountGroupDetails a : accntGrpDetails)
		{
			// Each entity comes from the object factory rather than from new, and is then filled
			// from its protobuf details.
			AccountGroup accntGrp = of.create(AccountGroup.class);
			accntGrp.update(a);
			listAccntGrp.add(accntGrp);
		}
		return listAccntGrp;	
	}


	@Override
	public String addAccountGrp(AccountGroup accntGrp) throws MException {
		PExtAccnt.AccountGroup.Builder builder = PExtAccnt.AccountGroup.newBuilder();
		builder.setName(accntGrp.getName());
		// The group type's raw string must parse as an integer, or Integer.valueOf throws
		// NumberFormatException.
		builder.setGroupType(Integer.valueOf(accntGrp.getGrpType().getRaw()));
		PExtAccnt.ClassDetails.Builder b = PExtAccnt.ClassDetails.newBuilder();
		// Classify-type groups are sent with classify type 2 and a single class-details entry
		// holding the classify id. Every other group is sent with classify type 0 and no class
		// details.
		if (accntGrp.isClassifyType()) {
			builder.setClassifyType(2);
			b.setClassifyId(accntGrp.getClassifyId());
			builder.addClassDetails(b.build());
		} else {
			builder.setClassifyType(0);
		}
		// Returns the id string the API reports for the new group, with the entity's party passed
		// as the owner.
		return api.addAccountGrp(builder.build(), accntGrp.getPartyId());
	}

	@Override
	public int deleteAccountGrp(String accntGrpId) throws MException {
		//删除成功返回1，否则抛出异常
		api.deleteAccountGrp(accntGrpId);
		return 1;
	}

	@Override
	public int updateAccountGrp(AccountGroup accntGrp) throws MException {
		PExtAccnt.AccountGroup.Builder builder = PExtAccnt.AccountGroup.newBuilder();
		// Unlike add, the message carries the existing group id so the API can locate the group,
		// and no party id is sent.
		builder.setId(accntGrp.getId());
		builder.setName(accntGrp.getName());
		builder.setGroupType(Integer.valueOf(accntGrp.getGrpType().getRaw()));
		PExtAccnt.ClassDetails.Builder b = PExtAccnt.ClassDetails.newBuilder();
		if (accntGrp.isClassifyType()) {
			builder.setClassifyType(2);
			b.setClassifyId(accntGrp.getClassifyId());
			builder.addClassDetails(b.build());
		} else {
			builder.setClassifyType(0);
		}
		api.updateAccountGrp(builder.build());
		// Returns 1 whenever the API call does not throw; a failure reaches the caller as
		// MException.
		return 1;
	}
	
	@Override
	public List<Account> GetAccountGroupDetails(String grpId) throws MException {
		// The group call yields account references, which the account API then resolves into full
		// account details.
		List<PExtAccnt.ExtAccntDetails> accntList = ai.getAccountList(api.GetAccountGroupDetails(grpId));
		// The result is built as a JavaFX ObservableList but returned as a plain List.
		ObservableList<Account> list= FxUtils.newList();
		accntList.forEach(item -> {
			Account accnt = af.create();
			accnt.update(item);
			list.add(accnt);
		});
		return list;
	}

	@Override
	public void AssignAccountsToGroup(String grpId,String grpType,Collection<Account> account,PCommon.Operation action)
			throws MException {
		// Only the account id and the investor id of each account are sent.
		List<PExtAccnt.AssignedAccountDetails> details=new LinkedList<>();
		account.forEach(item -> {
			PExtAccnt.AssignedAccountDetails.Builder b = PExtAccnt.AssignedAccountDetails.newBuilder();
			b.setAccountId(item.getId());
			b.setInvestorId(item.getInvestorId());
			details.add(b.build());
		});
		// An empty group type string defaults to type 1. A non-empty one must be numeric, or
		// Integer.valueOf throws NumberFormatException.
		int type=1;
		if (!grpType.isEmpty()) {
			type=Integer.valueOf(grpType);
		}
		api.AssignAccountsToGroup(grpId,type, details,action);
	}
	
	/**
	 * 查询主体下的证券分类
	 * @param partyIds
	 * @param type
	 * @return
	 * @throws MException
	 */
	public List<SecClassify> getSecClassifyList(List<String> partyIds, PRiskConstants.ClassifyType type) throws MException {
		// An empty party list returns a new empty list without calling the risk API.
		if (partyIds.isEmpty()) {
			return new LinkedList<>();
		}
		List<SecClassify> list = new LinkedList<>();
		PBase.Page.Builder builder = PBase.Page.newBuilder();
		// Paging is 1-based: the first request asks for 150 rows from row 1, and
		// querySecClassifyByPage fetches any later pages.
		builder.setPageSize(150);
		builder.setStartRow(1);
		querySecClassifyByPage(partyIds,list, builder.build(), type);
		return list;
	}
	public List<SecClassify> getSecClassifyList(List<String> partyIds) throws MException {
		if (partyIds.isEmpty()) {
			return new LinkedList<>();
		}
		List<SecClassify> list = new LinkedList<>();
		PBase.Page.Builder builder = PBase.Page.newBuilder();
		builder.setPageSize(150);
		builder.setStartRow(1);
		// Same as the typed overload, except that null is passed to the risk API as the classify
		// type.
		querySecClassifyByPage(partyIds,list, builder.build(), null);
		return list;
	}

	/**
	 * Each call appends one page to the caller's list and then recurses for the next page, so the
	 * recursion depth equals the number of pages.
	 */
	private void querySecClassifyByPage(List<String> partyIds,List<SecClassify> list, PBase.Page defPage, PRiskConstants.ClassifyType type) throws MException {
		PUnifyRiskService.SecClassifyListResp resp = riskApi.getRiskSecClassList("", partyIds, defPage, type);
		for (PUnifyRiskService.SecClassify item : resp.getSecClassifyList()) {
			SecClassify obj = new SecClassify();
			obj.update(item);
			list.add(obj);
		}
		// A page size of zero in the response stops paging; otherwise the next start row would
		// never advance.
		if(resp.getPage().getPageSize() == 0){
			return;
		}
		// Example: with totalRow 320 and startRow 1 at page size 150, 320 > 150, so the next start
		// row is 151. Then 320 > 300 gives start row 301. Then 320 > 450 is false, so paging stops
		// after three pages.
		if (resp.getPage().getTotalRow() > (defPage.getStartRow() + resp.getPage().getPageSize() - 1)) {
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			pageBuilder.setStartRow(defPage.getStartRow() + resp.getPage().getPageSize());
			querySecClassifyByPage(partyIds, list, pageBuilder.build(), type);
		}
	}


	

}
