/*
 * Client-side portfolio management calls. Each public method builds a protobuf request and stamps
 * it with the operating user from the injected BaseApiImpl. It sends the request through the
 * inherited action call to one of four injected service definitions, reads the reply back out of
 * the same MEvent and passes the returned status to checkStatus. Single calls create, update or
 * enable portfolios, assign accounts and transfer cash or positions. List queries fetch in pages,
 * either by following a hasMore flag or by advancing a start row against the reported total row
 * count, and detail lookups split id lists into batches of at most 200.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Built by the Eclipse 4 injector as one shared instance, so every consumer goes through the same
 * injected collaborators and no per-call state is kept in fields.
 */
@Creatable
@Singleton
public class PortfolioApiImpl extends CallApi implements IPortfolioApi {

	/**
	 * Source of the operating user written into every request this class builds.
	 */
	@Inject
	private BaseApiImpl bmi;

	/**
	 * Portfolio service target for create, update, enable, detail, account-assignment and
	 * benchmark requests.
	 */
	@Inject
	private MngServiceDefines.PortfolioServiceDefine ps;

	/**
	 * Hierarchy service target for the party-to-portfolio and post-to-portfolio id lookups.
	 */
	@Inject
	private MngServiceDefines.HierachyServiceDefine hs;

	/**
	 * Cash transfer service target, used both to transfer cash and to page through cash transfer
	 * records.
	 */
	@Inject
	private TradeServiceDefines.TransCashServiceDefine tcs;

	/**
	 * Position transfer service target, used both to transfer positions and to page through
	 * position transfer records.
	 */
	@Inject
	private TradeServiceDefines.TransPosiServiceDefine tps;
	
	/**
	 * Returns the data string of the reply's OpStatus, read after checkStatus has run on that same
	 * status.
	 */
	@Override
	public String addPortfolio(PPortfolio.Portfolio portfolio, String ownedPartyId) throws MException {
		MEvent event = new MEvent();
		PPortfolio.NewPortfolioReq.Builder obj = PPortfolio.NewPortfolioReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setPortfolio(portfolio);
		obj.setOwnedPartyId(ownedPartyId);
		event.setObj(obj.build());
		// action sends the object stored in the event, and the reply is then read back out of that
		// same event.
		action(ps, "110", event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
		return opStatus.getData();
	}

	/**
	 * Same request and status flow as addPortfolio, but the status data is not returned.
	 */
	@Override
	public void updatePortfolio(PPortfolio.Portfolio portfolio, String ownedPartyId) throws MException {
		MEvent event = new MEvent();
		PPortfolio.UpdatePortfolioReq.Builder obj = PPortfolio.UpdatePortfolioReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setPortfolio(portfolio);
		obj.setOwnedPartyId(ownedPartyId);
		event.setObj(obj.build());
		action(ps, "112", event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
	}

	@Override
	public void enablePortfolio(String portfolioId, boolean enabled) throws MException {
		MEvent event = new MEvent();
		PPortfolio.EnablePortfolioReq.Builder obj = PPortfolio.EnablePortfolioReq.newBuilder();
		obj.setOpUser(bmi.getOpUser());
		obj.setPortfolioId(portfolioId);
		obj.setEnabled(enabled);
		event.setObj(obj.build());
		action(ps, "115", event);
		PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
		checkStatus(opStatus);
	}

	/**
	 * Runs two hierarchy lookups, GET_ONE first and GET_OFFSPRING second, and concatenates their
	 * results in that order. An id returned by both lookups appears twice because nothing removes
	 * duplicates.
	 */
	@Override
	public List<String> getPortfolioIdsByParty(String id) throws MException {
		List<String> list = new  ArrayList<String>();
		list.addAll(getPortfolioIdsByParty(id, PHierarchy.GetPortfolioIdsViaPartyReq.Option.GET_ONE));
		list.addAll(getPortfolioIdsByParty(id, PHierarchy.GetPortfolioIdsViaPartyReq.Option.GET_OFFSPRING));
		return list;
	}

	/**
	 * One hierarchy lookup for the given option; the reply's id list is returned as is after the
	 * status check.
	 */
	private List<String> getPortfolioIdsByParty(String id, PHierarchy.GetPortfolioIdsViaPartyReq.Option option) throws MException {
	    MEvent event = new MEvent();
		PHierarchy.GetPortfolioIdsViaPartyReq.Builder rBuilder = PHierarchy.GetPortfolioIdsViaPartyReq.newBuilder();
		rBuilder.setOpUser(bmi.getOpUser());
		rBuilder.setPartyId(id);
		rBuilder.setOption(option);
		event.setObj(rBuilder.build());
		this.action(hs, "641", event);
		PHierarchy.GetPortfolioIdsViaPartyResp resp = event.getObj(PHierarchy.GetPortfolioIdsViaPartyResp.class);
		this.checkStatus(resp.getStatus());
		return resp.getPortfolioIdList();
	}

	/**
	 * Splits ids into consecutive batches and fetches each one. For example, 450 ids give m = 2
	 * and n = 50, so the batches cover 0–200, 200–400 and 400–450, and the details come back in
	 * batch order.
	 */
	@Override
	public List<PPortfolio.PortfolioDetails> getPortfoliosByIds(List<String> ids) throws MException {
	    List<PPortfolio.PortfolioDetails> liste = new ArrayList<PPortfolio.PortfolioDetails>();
		final int threshold = 200;
	    final int m = ids.size() / threshold;
	    final int n = ids.size() % threshold;
	    // The loop runs m + 1 times so the remainder batch is the last one. When the size is an
	    // exact multiple of 200 (or zero), that last batch is empty and produces no request.
	    for(int i = 0; i < m + 1; i++){
	    	List<String> list = new LinkedList<String>();
	        if(i == m){
	            // subList returns views backed by ids, so ids must not be structurally modified
	            // while the batches are being fetched.
	            list = ids.subList(m * threshold, m * threshold + n);
	        }
	        else{
	            list = ids.subList(i * threshold, (i + 1) * threshold);
	        }
		    liste.addAll(getTwoHundredPortfolio(list));
	    }
		return liste;
	}

	/**
	 * Fetches details for one batch. Callers keep the batch at 200 ids or fewer.
	 */
	private List<PPortfolio.PortfolioDetails> getTwoHundredPortfolio(List<String> ids) throws MException {
	    MEvent event = new MEvent();
	    List<PPortfolio.PortfolioDetails> liste = new ArrayList<PPortfolio.PortfolioDetails>();
	    // An empty batch returns an empty list without calling the service.
	    if (ids.size() > 0) {
	    	PPortfolio.GetPortfoliosReq.Builder rBuilder = PPortfolio.GetPortfoliosReq.newBuilder();
		    rBuilder.setOpUser(bmi.getOpUser());
		    rBuilder.addAllPortfolioId(ids);
		    event.setObj(rBuilder.build());
		    this.action(ps, "113", event);
		    PPortfolio.GetPortfoliosResp resp = event.getObj(PPortfolio.GetPortfoliosResp.class);
		    this.checkStatus(resp.getStatus());
		    liste.addAll(resp.getDetailsList());
	    }
	    return liste;
	}

	/**
	 * A single hierarchy lookup with no paging; the reply's id list is returned directly.
	 */
	@Override
	public List<String> getPortfolioIdsByPost(String postId) throws MException {
	    MEvent event = new MEvent();
		PHierarchy.GetPortfolioIdsViaPostReq.Builder rBuilder = PHierarchy.GetPortfolioIdsViaPostReq.newBuilder();
		rBuilder.setOpUser(bmi.getOpUser());
		rBuilder.setPostId(postId);
		event.setObj(rBuilder.build());
		this.action(hs, "695", event);
		PHierarchy.GetPortfolioIdsViaPostResp resp = event.getObj(PHierarchy.GetPortfolioIdsViaPostResp.class);
		this.checkStatus(resp.getStatus());
		return resp.getPortfolioIdList();
	}

	/**
	 * Resolves ids for the party and its offspring, then fetches their details in batches of 200.
	 */
	@Override
	public List<PPortfolio.PortfolioDetails> getPortfoliosByParty(String id) throws MException {
		return getPortfoliosByIds(getPortfolioIdsByParty(id));
	}

	@Override
	public List<PPortfolio.PortfolioDetails> getPortfoliosByPost(String postId) throws MException {
		return getPortfoliosByIds(getPortfolioIdsByPost(postId));
	}

	/**
	 * Follows the server's hasMore flag with 150 rows per page, sending start rows 1, 151, 301 and
	 * so on. As a do-while loop, it always sends at least one request even when the portfolio has
	 * no accounts.
	 */
	@Override
	public List<PPortfolio.PortAccntAssignDetails> getAccntsByPortfolioIds(String portfolioId) throws MException {
		List<PPortfolio.PortAccntAssignDetails> list = new LinkedList<PPortfolio.PortAccntAssignDetails>();
		boolean hasMore = false;
		int startRow = 1;
		do {
		    MEvent event = new MEvent();
			PPortfolio.GetAccntIdsViaPortfolioReq.Builder rBuilder = PPortfolio.GetAccntIdsViaPortfolioReq.newBuilder();
			rBuilder.setOpUser(bmi.getOpUser());
			rBuilder.setPortfolioId(portfolioId);
			PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
			pBuilder.setPageSize(150);
			pBuilder.setStartRow(startRow);
			// startRow is advanced right after it is copied into the pager, so the request carries
			// the current page while the variable already points at the next one.
			startRow += 150;
			rBuilder.setPager(pBuilder.build());
			event.setObj(rBuilder.build());
			this.action(ps, "671", event);
			PPortfolio.GetAccntIdsViaPortfolioResp resp = event.getObj(PPortfolio.GetAccntIdsViaPortfolioResp.class);
			list.addAll(resp.getDetailsList());
			this.checkStatus(resp.getStatus());
			hasMore = resp.getPagination().getHasMore();
		} while (hasMore);
		return list;
	}

	/**
	 * Same hasMore paging as getAccntsByPortfolioIds, but it looks up the assignments of one
	 * account.
	 */
	@Override
	public List<PPortfolio.PortAccntAssignDetails> getPortfolioIdsByAccntId(String accntId) throws MException {
		List<PPortfolio.PortAccntAssignDetails> list = new LinkedList<PPortfolio.PortAccntAssignDetails>();
		boolean hasMore = false;
		int startRow = 1;
		do {
		    MEvent event = new MEvent();
		    PPortfolio.GetPortfolioIdsViaAccntReq.Builder pBuilder = PPortfolio.GetPortfolioIdsViaAccntReq.newBuilder();
		    pBuilder.setOpUser(bmi.getOpUser());
		    pBuilder.setAccountId(accntId);
		    // 账户类型写死
		    pBuilder.setAccntType(1);
		    PBase.Pager.Builder rBuilder = PBase.Pager.newBuilder();
		    rBuilder.setPageSize(150);
		    rBuilder.setStartRow(startRow);
		    startRow += 150;
		    pBuilder.setPager(rBuilder.build());
		    event.setObj(pBuilder.build());
		    this.action(ps, "674", event);
		    PPortfolio.GetPortfolioIdsViaAccntResp resp = event.getObj(PPortfolio.GetPortfolioIdsViaAccntResp.class);
		    list.addAll(resp.getDetailsList());
		    this.checkStatus(resp.getStatus());
		    hasMore = resp.getPagination().getHasMore();
		} while (hasMore);
		return list;
	}

	/**
	 * Modifies the caller's builder by overwriting its operating user before building it, so the
	 * value set on that builder is replaced.
	 */
	@Override
	public void AssignAccntToPortfolio(PPortfolio.AssignAccntToPortfolioReq.Builder req) throws MException {
	    MEvent event = new MEvent();
        req.setOpUser(bmi.getOpUser());
		event.setObj(req.build());
        this.action(ps, "670", event);
        PBase.OpStatus opStatus = event.getObj(PBase.OpStatus.class);
        checkStatus(opStatus);
	}

	/**
	 * type is written as the numeric enum value through setTransTypeValue rather than as an enum
	 * constant.
	 */
	@Override
	public void TransferCash(int type, String srcSubFund, String srcParty, String dstSubFund, String dstParty,
			double amount) throws MException {
        MEvent event = new MEvent();
		PCashService.TransferCashReq.Builder builder = PCashService.TransferCashReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setTransTypeValue(type);
		builder.setSrcPartyId(srcParty);
		builder.setDstPartyId(dstParty);
		builder.setSrcSubAccntId(srcSubFund);
		builder.setDstSubAccntId(dstSubFund);
		builder.setTransAmount(amount);
		event.setObj(builder.build());
		this.action(this.tcs, "026", event);
		PCashService.TransferCashResp resp = event.getObj(PCashService.TransferCashResp.class);
		this.checkStatus(resp.getStatus());
	}

	/**
	 * Builds one position transfer of elem between portfolios and parties, and sends it to the
	 * position transfer service.
	 */
	@Override
	public void TransferPosition(int type, String extFundAccnt, String srcPortfolio, String srcParty,
			String dstPortfolio, String dstParty, PCashService.TransPositionElem elem) throws MException {
        MEvent event = new MEvent();
		PCashService.TransferPositionReq.Builder builder = PCashService.TransferPositionReq.newBuilder();
		builder.setTransTypeValue(type);
		builder.setOpUser(bmi.getOpUser());
		builder.setSrcPartyId(srcParty);
		builder.setDstPartyId(dstParty);
		builder.setSrcPortfolioId(srcPortfolio);
		builder.setExtAccntId(extFundAccnt);
		builder.setDstPortfolioId(dstPortfolio);
		builder.setElem(elem);
		event.setObj(builder.build());
		this.action(this.tps, "022", event);
		PCashService.TransferPositionResp resp = event.getObj(PCashService.TransferPositionResp.class);
		this.checkStatus(resp.getStatus());
	}

	/**
	 * Pages by total row count instead of a hasMore flag. With 200 rows per page and a reported
	 * total of 450, requests start at rows 1, 201 and 401, and the next start of 601 ends the
	 * loop. A total of 0 still costs one request.
	 */
	@Override
	public List<PCashService.CashTransRecord> getCashTransfer(String start, String end, List<String> partys) throws MException {
		PCashService.GetCashTransRecordsReq.Builder builder = PCashService.GetCashTransRecordsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setBeginTime(start);
		builder.setEndTime(end);
		builder.addAllPartyIdArray(partys);
		PBase.Page.Builder page = PBase.Page.newBuilder();
		page.setStartRow(1);
		page.setPageSize(200);
		List<PCashService.CashTransRecord> list = new LinkedList<PCashService.CashTransRecord>();
		PCashService.GetCashTransRecordsResp resp = null;
		do {
			// setPage is called on every pass because a protobuf builder setter copies the page at
			// that moment, and a later change to the page builder would otherwise not reach the
			// request.
			builder.setPage(page);
	        MEvent event = new MEvent();
			event.setObj(builder.build());
			this.action(tcs, "027", event);
			resp = event.takeObj(PCashService.GetCashTransRecordsResp.class);
			this.checkStatus(resp.getStatus());
			list.addAll(resp.getRecordList());
			// The loop condition compares the next start row with the total row count from the
			// latest reply.
			page.setStartRow(page.getStartRow() + page.getPageSize());
		} while(page.getStartRow() <= resp.getPage().getTotalRow());
		return list;
	}

	/**
	 * Same total-driven paging as getCashTransfer, but with 10 rows per page. A total of 25 gives
	 * start rows 1, 11 and 21, and the loop ends at 31.
	 */
	@Override
	public List<PCashService.PosTransRecord> getPosTransfer(String start, String end, List<String> partys) throws MException {
		PCashService.GetPosTransRecordsReq.Builder builder = PCashService.GetPosTransRecordsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setBeginTime(start);
		builder.setEndTime(end);
		builder.addAllPartyIdArray(partys);
		PBase.Page.Builder page = PBase.Page.newBuilder();
		page.setStartRow(1);
		page.setPageSize(10);
		List<PCashService.PosTransRecord> list = new LinkedList<PCashService.PosTransRecord>();
		PCashService.GetPosTransRecordsResp resp = null;
		do {
			builder.setPage(page);
	        MEvent event = new MEvent();
			event.setObj(builder.build());
			this.action(tps, "023", event);
			resp = event.takeObj(PCashService.GetPosTransRecordsResp.class);
			this.checkStatus(resp.getStatus());
			list.addAll(resp.getRecordList());
			page.setStartRow(page.getStartRow() + page.getPageSize());
		} while(page.getStartRow() <= resp.getPage().getTotalRow());
		return list;
	}

	/**
	 * Follows the hasMore flag with 150 rows per page, like getAccntsByPortfolioIds, collecting
	 * the benchmarks of the given type.
	 */
	@Override
	public List<PPortfolio.Benchmark> getBenchmarkList(int type) throws MException {
		List<PPortfolio.Benchmark> list = new LinkedList<PPortfolio.Benchmark>();
		boolean hasMore = false;
		int startRow = 1;
		do {
		    MEvent event = new MEvent();
			PPortfolio.GetBenchmarksReq.Builder rBuilder = PPortfolio.GetBenchmarksReq.newBuilder();
			rBuilder.setOpUser(bmi.getOpUser());
			rBuilder.setType(type);
			PBase.Pager.Builder pBuilder = PBase.Pager.newBuilder();
			pBuilder.setPageSize(150);
			pBuilder.setStartRow(startRow);
			startRow += 150;
			rBuilder.setPager(pBuilder.build());
			event.setObj(rBuilder.build());
			this.action(ps, "675", event);
			PPortfolio.GetBenchmarksResp resp = event.getObj(PPortfolio.GetBenchmarksResp.class);
			list.addAll(resp.getBenchmarkList());
			this.checkStatus(resp.getStatus());
			hasMore = resp.getPagination().getHasMore();
		} while (hasMore);
		return list;		
	}

	/**
	 * Same paging and service call as getCashTransfer, but the records are filtered by portfolio
	 * ids instead of party ids.
	 */
	@Override
	public List<PCashService.CashTransRecord> getExtTransfer(String start, String end, List<String> ports) throws MException {
		PCashService.GetCashTransRecordsReq.Builder builder = PCashService.GetCashTransRecordsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setBeginTime(start);
		builder.setEndTime(end);
		builder.addAllPortfolioIdArray(ports);
		PBase.Page.Builder page = PBase.Page.newBuilder();
		page.setStartRow(1);
		page.setPageSize(200);
		List<PCashService.CashTransRecord> list = new LinkedList<PCashService.CashTransRecord>();
		PCashService.GetCashTransRecordsResp resp = null;
		do {
			builder.setPage(page);
	        MEvent event = new MEvent();
			event.setObj(builder.build());
			this.action(tcs, "027", event);
			resp = event.takeObj(PCashService.GetCashTransRecordsResp.class);
			this.checkStatus(resp.getStatus());
			list.addAll(resp.getRecordList());
			page.setStartRow(page.getStartRow() + page.getPageSize());
		} while(page.getStartRow() <= resp.getPage().getTotalRow());
		return list;
	}

	/**
	 * Same paging and 10-row pages as getPosTransfer, but the records are filtered by portfolio
	 * ids instead of party ids.
	 */
	@Override
	public List<PCashService.PosTransRecord> getSecTransfer(String start, String end, List<String> ports) throws MException {
		PCashService.GetPosTransRecordsReq.Builder builder = PCashService.GetPosTransRecordsReq.newBuilder();
		builder.setOpUser(bmi.getOpUser());
		builder.setBeginTime(start);
		builder.setEndTime(end);
		builder.addAllPortfolioIdArray(ports);
		PBase.Page.Builder page = PBase.Page.newBuilder();
		page.setStartRow(1);
		page.setPageSize(10);
		List<PCashService.PosTransRecord> list = new LinkedList<PCashService.PosTransRecord>();
		PCashService.GetPosTransRecordsResp resp = null;
		do {
			builder.setPage(page);
	        MEvent event = new MEvent();
			event.setObj(builder.build());
			this.action(tps, "023", event);
			resp = event.takeObj(PCashService.GetPosTransRecordsResp.class);
			this.checkStatus(resp.getStatus());
			list.addAll(resp.getRecordList());
			page.setStartRow(page.getStartRow() + page.getPageSize());
		} while(page.getStartRow() <= resp.getPage().getTotalRow());
		return list;
	}
}
