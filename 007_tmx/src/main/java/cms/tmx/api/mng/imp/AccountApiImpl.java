/*
 * Wraps account, login, commission and hierarchy lookups as request/response calls. Each method
 * builds a protobuf request and places it in a fresh MEvent. Most methods stamp the operator from
 * bmi.getOpUser() into the request. The event goes to the inherited action with a service field
 * and a request code, and the reply is read back out of the same event. Most methods then pass the
 * reply's status to checkStatus. List lookups either page with a pager nextId until a reply
 * reports no more, or split ids into batches of 200, and no state is kept between calls apart from
 * the injected collaborators.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.DataServiceDefines;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IAccountApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PMarketService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.product.PProduct;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AccountApiImpl extends CallApi implements IAccountApi {

	private static final Logger logger = LogManager.getLogger(AccountApiImpl.class);
	/**
	 * bmi supplies the operator value that most requests below carry, while the service-define
	 * fields are only used as the first argument of action.
	 */
	@Inject
	private BaseApiImpl bmi;
	@Inject
	private MngServiceDefines.AccntServiceDefine accnt;
	@Inject
	private MngServiceDefines.AccntLoginServiceDefine accntLog;
	@Inject
	private DataServiceDefines.RefServiceDefine refDef;
	@Inject
	private MngServiceDefines.HierachyServiceDefine hs;
	@Inject
	private MngServiceDefines.ProductServiceDefine psd;
	@Inject
	private MngServiceDefines.CommissionDefine msd;

	/**
	 * Collects the party's external account ids by paging. The loop repeats the request, each time
	 * carrying the nextId from the previous reply, until a reply reports hasMore false.
	 */
	@Override
	public List<String> getAccountIdListByPartyId(String party, PCommon.AssignType assignType,
			PHierarchy.GetExtAccntIdsViaPartyReq.Option option) throws MException {
		List<String> list = new LinkedList<>();
		boolean hasMore = false;
		String nextId = "";
		// A do-while is used so the first request is always sent, and only later passes attach a
		// pager.
		do {
			MEvent event = new MEvent();
			PHierarchy.GetExtAccntIdsViaPartyReq.Builder builder = PHierarchy.GetExtAccntIdsViaPartyReq.newBuilder();
			builder.setOpUser(bmi.getOpUser());
			builder.setPartyId(party);
			builder.setOption(option);
			builder.setAssignType(assignType);
			// The first pass sends no pager because nextId starts empty. For example, if page one
			// returns hasMore true and nextId "A", pass two sends a pager holding "A".
			if (!nextId.isEmpty()) {
				PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
				pBuilder.setNextId(nextId);
				builder.setPager(pBuilder.build());
			}
			event.setObj(builder.build());
			this.action(hs, "642", event);
			PHierarchy.GetExtAccntIdsViaPartyResp resp = event.getObj(PHierarchy.GetExtAccntIdsViaPartyResp.class);
			// Here a page's ids are appended before its status is checked, while the post-id
			// lookup below checks first. If checkStatus throws, the list is not returned in either
			// case.
			list.addAll(resp.getExtAccntIdList());
			this.checkStatus(resp.getStatus());
			hasMore = resp.getPagination().getHasMore();
			nextId = resp.getPagination().getNextId();
		} while (hasMore);
		return list;
	}

	/**
	 * Splits the ids into consecutive slices of at most 200 and concatenates the details fetched
	 * for each slice in input order. m counts full slices and n the remainder, and the loop runs
	 * m+1 times so that the last pass takes the remainder.
	 */
	@Override
	public List<PExtAccnt.ExtAccntDetails> getAccountList(List<String> list) throws MException {
		List<PExtAccnt.ExtAccntDetails> liste = new ArrayList<>();
		int m = list.size() / 200;
		int n = list.size() % 200;
		for (int i = 0; i < m + 1; i++) {
			List<String> batch = new LinkedList<>();
			// Worked example: 450 ids give m=2 and n=50, so the slices are [0,200), [200,400) and
			// [400,450). With 400 ids n=0 and the last slice is empty, and with no ids the only
			// slice is empty. An empty slice returns nothing and sends no request.
			if (i == m) {
				// subList returns views over the caller's list, so the caller must not
				// structurally change that list while this runs. The LinkedList assigned above is
				// always replaced.
				batch = list.subList(m * 200, m * 200 + n);
			} else {
				batch = list.subList(i * 200, (i + 1) * 200);
			}

			liste.addAll(getTwoHundredAccount(batch));
		}
		return liste;
	}

	/**
	 * Fetches the details of one batch of accounts.
	 */
	private List<PExtAccnt.ExtAccntDetails> getTwoHundredAccount(List<String> list) throws MException {
		MEvent event = new MEvent();

		List<PExtAccnt.ExtAccntDetails> liste = new ArrayList<>();
		// Empty batches skip the service call and yield an empty list, which absorbs the empty
		// final slice that getAccountList can produce.
		if (list.size() > 0) {
			PExtAccnt.GetExtAccntsReq.Builder builder = PExtAccnt.GetExtAccntsReq.newBuilder();
			builder.setOpUser(bmi.getOpUser());
			builder.addAllExtAccntId(list);
			event.setObj(builder.build());
			// The reply is read back from the same event after action returns.
			this.action(accnt, "105", event);
			PExtAccnt.GetExtAccntsResp resp = event.getObj(PExtAccnt.GetExtAccntsResp.class);
			this.checkStatus(resp.getStatus());
			liste.addAll(resp.getDetailsList());
		}
		return liste;
	}

	/**
	 * Uses the same paging scheme as getAccountIdListByPartyId, but each page's status is checked
	 * before its ids are appended. The finished list is logged at error level together with the
	 * post id.
	 */
	@Override
	public List<String> getAccountIdListByPostId(String postId) throws MException {
		List<String> list = new LinkedList<>();
		boolean hasMore = false;
		String nextId = "";
		do {
			MEvent event = new MEvent();
			PHierarchy.GetExtAccntIdsViaPostReq.Builder hBuilder = PHierarchy.GetExtAccntIdsViaPostReq.newBuilder();
			hBuilder.setOpUser(bmi.getOpUser());
			hBuilder.setPostId(postId);
			if (!nextId.isEmpty()) {
				PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
				pBuilder.setNextId(nextId);
				hBuilder.setPager(pBuilder.build());
			}
			event.setObj(hBuilder.build());
			this.action(hs, "691", event);
			PHierarchy.GetExtAccntIdsViaPostResp resp = event.getObj(PHierarchy.GetExtAccntIdsViaPostResp.class);
			this.checkStatus(resp.getStatus());
			hasMore = resp.getPagination().getHasMore();
			nextId = resp.getPagination().getNextId();
			list.addAll(resp.getExtAccntIdList());
		} while (hasMore);
		logger.error("根据职位ID查一级账户   postID: " + postId + " , extAccntIdList: " + list);
		return list;
	}

	/**
	 * Sends one unpaged request for all product ids. Of the returned details, only those whose
	 * type value equals 1 are kept, and their account ids are returned in reply order.
	 */
	@Override
	public List<String> getAccountIdListByProductId(List<String> productId) throws MException {
		List<String> list = new LinkedList<>();
		MEvent event = new MEvent();
		PProduct.GetAccntIdsViaProductReq.Builder hBuilder = PProduct.GetAccntIdsViaProductReq.newBuilder();
		hBuilder.setOpUser(bmi.getOpUser());
		hBuilder.addAllProductId(productId);
		event.setObj(hBuilder.build());
		this.action(psd, "737", event);
		PProduct.GetAccntIdsViaProductResp resp = event.getObj(PProduct.GetAccntIdsViaProductResp.class);
		this.checkStatus(resp.getStatus());
		resp.getDetailsList().forEach(item -> {
			if (item.getTypeValue() == 1) {
				list.add(item.getAccntId());
			}
		});
		return list;
	}

	/**
	 * Creates an account owned by the party. The reply in the event is itself treated as an
	 * OpStatus: it goes to checkStatus, is then cast, and its data string is returned. A reply of
	 * any other type would make the cast throw ClassCastException.
	 */
	@Override
	public String addAccount(PExtAccnt.ExtAccnt account, String partyID) throws MException {
		MEvent event = new MEvent();
		PExtAccnt.NewExtAccntReq.Builder accountBuilder = PExtAccnt.NewExtAccntReq.newBuilder();
		accountBuilder.setOpUser(bmi.getOpUser());
		accountBuilder.setExtAccnt(account);
		accountBuilder.setOwnedPartyId(partyID);
		PExtAccnt.NewExtAccntReq obj = accountBuilder.build();
		event.setObj(obj);
		this.action(accnt, "101", event);
		this.checkStatus(event.getObj());
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status.getData();
	}

	/**
	 * Same request shape as addAccount, using the update request and another code; the reply is
	 * only passed to checkStatus.
	 */
	@Override
	public void updateAccount(PExtAccnt.ExtAccnt account, String partyID) throws MException {
		MEvent event = new MEvent();
		PExtAccnt.UpdateExtAccntReq.Builder builderReq = PExtAccnt.UpdateExtAccntReq.newBuilder();
		builderReq.setOpUser(bmi.getOpUser());
		builderReq.setExtAccnt(account);
		builderReq.setOwnedPartyId(partyID);
		PExtAccnt.UpdateExtAccntReq req = builderReq.build();
		event.setObj(req);
		this.action(accnt, "104", event);
		this.checkStatus(event.getObj());

	}

	/**
	 * Asks the service to verify the account's password and returns the numeric status of the
	 * OpStatus reply after checkStatus has seen it.
	 */
	@Override
	public int checkAccontPwd(String pwd, String accountId) throws MException {
		MEvent event = new MEvent();
		PExtAccnt.VerifyExtAccntPasswordReq.Builder builder2 = PExtAccnt.VerifyExtAccntPasswordReq.newBuilder();
		builder2.setExtAccntId(accountId);
		builder2.setPassword(pwd);
		builder2.setOpUser(bmi.getOpUser());
		event.setObj(builder2.build());
		this.action(accnt, "108", event);
		this.checkStatus(event.getObj());
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status.getStatus();
	}

	/**
	 * setEnabled takes a primitive boolean, so a null Boolean throws NullPointerException while
	 * unboxing, before any request is sent. Like checkAccontPwd, this returns the reply's status
	 * number.
	 */
	@Override
	public int enableAccount(Boolean enabled, String accountId) throws MException {
		MEvent event = new MEvent();
		PExtAccnt.EnableExtAccntReq.Builder builder2 = PExtAccnt.EnableExtAccntReq.newBuilder();
		builder2.setEnabled(enabled);
		builder2.setExtAccntId(accountId);
		builder2.setOpUser(bmi.getOpUser());
		event.setObj(builder2.build());
		this.action(accnt, "107", event);
		this.checkStatus(event.getObj());
		PBase.OpStatus status = PBase.OpStatus.class.cast(event.getObj());
		return status.getStatus();
	}

	/**
	 * Sends a login with the account's investor id, broker id and password under the market group.
	 * loginAccntRefDataReq builds the identical request but sends it through refDef with another
	 * code.
	 */
	@Override
	public void loginAccntReq(PExtAccnt.ExtAccnt account, String marketGroup) throws MException {
		MEvent event = new MEvent();
		PMainTenance.LoginRequest.Builder builder = PMainTenance.LoginRequest.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setAccount(account.getInvestorId());
		builder.setBrokerId(account.getBrokerId());
		builder.setPassword(account.getPassword());
		builder.setMarketGrp(marketGroup);
		event.setObj(builder.build());
		this.action(accntLog, "223", event);
		this.checkStatus(event.getObj());
	}

	@Override
	public void loginAccntRefDataReq(PExtAccnt.ExtAccnt account, String marketGroup) throws MException {
		MEvent event = new MEvent();
		PMainTenance.LoginRequest.Builder builder = PMainTenance.LoginRequest.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setAccount(account.getInvestorId());
		builder.setBrokerId(account.getBrokerId());
		builder.setPassword(account.getPassword());
		builder.setMarketGrp(marketGroup);
		event.setObj(builder.build());
		this.action(refDef, "256", event);
		this.checkStatus(event.getObj());
	}

	/**
	 * A logout needs only the investor id, broker id and market group, and unlike the login
	 * requests it carries no password.
	 */
	@Override
	public void logoutAccntReq(PExtAccnt.ExtAccnt account, String marketGroup) throws MException {
		MEvent event = new MEvent();
		PMainTenance.LogoutRequest.Builder builder = PMainTenance.LogoutRequest.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setInvestorId(account.getInvestorId());
		builder.setBrokerId(account.getBrokerId());
		builder.setMarketGrp(marketGroup);
		event.setObj(builder.build());
		this.action(accntLog, "226", event);
		this.checkStatus(event.getObj());
	}

	/**
	 * Queries login status for many investor ids in one request. The reply's status list is copied
	 * into a new LinkedList, so the caller gets a list it can modify.
	 */
	@Override
	public List<PMainTenance.AccntStatus> getLoginStatus(String marketGroup, List<String> accountId) throws MException {
		List<PMainTenance.AccntStatus> list = new LinkedList<>();
		MEvent event = new MEvent();
		PMainTenance.GetLoginStatusReq.Builder builder = PMainTenance.GetLoginStatusReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setMarketGrp(marketGroup);
		builder.addAllInvestorId(accountId);
		event.setObj(builder.build());
		this.action(accntLog, "228", event);
		PMainTenance.GetLoginStatusRsp resp = event.getObj(PMainTenance.GetLoginStatusRsp.class);
		this.checkStatus(resp.getStatus());
		list.addAll(resp.getAccntStatusList());
		return list;
	}

	/**
	 * Sends the caller's Commissions message unchanged, with no operator stamped in, and reads the
	 * reply as a Commissions message. Unlike the other calls here, no status is checked.
	 */
	@Override
	public List<PMarketService.Commission> getCommissions(PMarketService.Commissions comm) throws MException {
		MEvent event = new MEvent();
		event.setObj(comm);
		this.action(msd, "412", event);
		PMarketService.Commissions com = event.getObj(PMarketService.Commissions.class);
		return com.getCommissionList();
	}

	/**
	 * delCommissions below has the same shape: the caller's message is sent unchanged and only the
	 * reply status is checked, each with its own request code.
	 */
	@Override
	public void addCommissions(PMarketService.Commissions comm) throws MException {
		MEvent event = new MEvent();
		event.setObj(comm);
		this.action(msd, "410", event);
		this.checkStatus(event.getObj());
	}

	@Override
	public void delCommissions(PMarketService.Commissions comm) throws MException {
		MEvent event = new MEvent();
		event.setObj(comm);
		this.action(msd, "411", event);
		this.checkStatus(event.getObj());

	}

	/**
	 * Stamps the operator into the caller's builder, so the builder passed in is changed as a side
	 * effect, then builds and sends it.
	 */
	@Override
	public void resetAccontPwd(PMainTenance.ModifyPasswdRequest.Builder builder) throws MException {
		MEvent event = new MEvent();
		builder.setOpUser(bmi.getOpUser());
		event.setObj(builder.build());
		this.action(accntLog, "258", event);
		this.checkStatus(event.getObj());
	}

	/**
	 * Lists the external assets of one type and returns the reply's list directly rather than a
	 * copy, and generated message lists are unmodifiable.
	 */
	@Override
	public List<PHierarchy.ExternalAsset> getExternalAssets(PHierarchy.ExtAssetType eat) throws MException {
		MEvent event = new MEvent();
		PHierarchy.GetExternalAssetsReq.Builder builder = PHierarchy.GetExternalAssetsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setExtAssetTyep(eat);
		event.setObj(builder.build());
		this.action(hs, "719", event);
		PHierarchy.GetExternalAssetsResp resp = event.getObj(PHierarchy.GetExternalAssetsResp.class);
		this.checkStatus(resp.getStatus());
		return resp.getExtAssetList();
	}

	/**
	 * Like resetAccontPwd, this sets the operator on the caller's builder before sending, and only
	 * the reply status is checked.
	 */
	@Override
	public void alertAccount(PExtAccnt.AlterAccntTradeElementsReq.Builder req) throws MException {
		MEvent event = new MEvent();
		req.setOpUser(bmi.getOpUser());
		event.setObj(req.build());
		this.action(accnt, "182", event);
		this.checkStatus(event.getObj());
	}

	/**
	 * Unlike most replies here, the status sits in the opStatus field. After that status is
	 * checked, the whole reply is returned so callers can read its other fields.
	 */
	@Override
	public PExtAccnt.GetAlterAccntTradeElementsResp getAlterRecord(PExtAccnt.GetAlterAccntTradeElementsReq.Builder req)
			throws MException {
		MEvent event = new MEvent();
		req.setOpUser(bmi.getOpUser());
		event.setObj(req.build());
		this.action(accnt, "183", event);
		PExtAccnt.GetAlterAccntTradeElementsResp resp = event.getObj(PExtAccnt.GetAlterAccntTradeElementsResp.class);
		this.checkStatus(resp.getOpStatus());
		return resp;
	}

}
