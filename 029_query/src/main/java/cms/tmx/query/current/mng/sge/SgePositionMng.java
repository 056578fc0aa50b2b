/*
 * Buffers pushed SGE position notifications and re-queries the matching positions from the server
 * when they are drained. addQuery and clearQuery change a set under a lock. queryDirty takes a
 * snapshot of the set and empties it, then works outside the lock. For each entry whose security
 * account is in the shared request's account list, it marks the entry dirty and fetches every page
 * of positions through queryByPage. The shared request must be set through setGetSgePositionsReq
 * before queryDirty runs, because every query changes fields on that one request object.
 */
package cms.tmx.query.current.mng.sge;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.Condition;
import cms.tmx.http.query.QueryFilter;
import cms.tmx.http.query.sge.GetSgePositionsReq;
import cms.tmx.http.query.sge.GetSgePositionsResp;
import cms.tmx.http.query.sge.ObSgePosition;
import cms.tmx.http.query.sge.SgePosition;
import cms.tmx.http.query.sge.api.SgePositionServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SgePositionMng extends MxModel {

	@Inject
	private HttpBaseApi httpBase;
	/**
	 * Pending notifications. Entries that are equal by the element's equals collapse into one
	 * entry, so a security pushed several times before a drain is queried once.
	 */
	private Set<ObSgePosition> setQuery = new HashSet<ObSgePosition>();
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * A single request object reused for every query; queryByPage and queryDirty overwrite its
	 * page, user, filter and market fields on each call.
	 */
	private GetSgePositionsReq getSgePositionsReq;
	
	@Inject
	private SgePositionServiceApi posApi;


	public SgePositionMng() {
	}

	/**
	 * 增加查询缓存
	 * @param pos
	 */
	public void addQuery(ObSgePosition pos) {
		this.lock.lock();
		try {
			this.setQuery.add(pos);
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * 清除缓存query
	 */
	public void clearQuery() {
		this.lock.lock();
		try {
			this.setQuery.clear();
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * 标记修改状态
	 * @param dirty
	 */
	private void markDirty(ObSgePosition dirty) {
		if (dirty != null) {
			dirty.setDirty(true);
		}
	}

	/**
	 * 查询带有脏标记的持仓
	 * @return list of position
	 */
	public List<SgePosition> queryDirty() {
		List<ObSgePosition> listSrc;
		// The set is copied and cleared under the lock, so a push that arrives during the slow
		// HTTP queries lands in the now-empty set and is picked up by the next drain rather than
		// being lost.
		this.lock.lock();
		try {
			listSrc = new LinkedList<>();
			listSrc.addAll(setQuery);

			this.setQuery.clear();
		} finally {
			this.lock.unlock();
		}
		List<SgePosition> listResults = new LinkedList<>();

		// Entries for accounts outside the request's account list are skipped, and because the set
		// was already cleared they are dropped for good.
		for (ObSgePosition po : listSrc) {

			 //只关心查询当前模块的资金账户request
            if(getSgePositionsReq.getAccntId().contains(po.getSecAccntId())){
	            try {
	            	markDirty(po);
					// The security filter is set on the shared request for this query only and is
					// cleared afterwards.
					if (!StringUtils.isEmpty(po.getInstrument().getSecId())) {
						QueryFilter filter = new QueryFilter();
						Map<String, Condition> arg = new HashMap<>();
						Condition securityId = new Condition();
						securityId.setStringVal(po.getInstrument().getSecId());
						securityId.setOp(Condition.OP.EQ);
						arg.put("security_id", securityId);
						filter.setArg(arg);
						getSgePositionsReq.setFilter(filter);
					}
	            	// When the entry has no security id, no filter is set and the query returns
	            	// every position of the request's accounts.
	            	List<SgePosition> set = queryByPage(getSgePositionsReq);
	            	if(set != null) {
	            		listResults.addAll(set);
	            	}
				} catch (MException e) {
					// A failed query is logged and the loop moves on, so results already gathered
					// for other entries are still returned.
					logger.error("推送查询贵金属持仓query sge position failed", e);
				} finally {
					getSgePositionsReq.setFilter(null);
				}
            }
		}
		
		return listResults;
	}
	
	/**
	 * Fills in the fixed query fields each time: empty date range, zero positions excluded, SGE
	 * market group, external account level, securities account type. It then follows pages until
	 * the server reports the last one.
	 */
	private List<SgePosition> queryByPage(GetSgePositionsReq req) throws MException {
		List<SgePosition> list = new LinkedList<>();
		Page pageReq = this.httpBase.getHttpDefPage();

		req.setOpUser(this.httpBase.getHttpOpUser());
		req.setPage(pageReq);
		req.setBeginDate("");
		req.setEndDate("");
		req.setIncludeZero(false);
		
		req.setMarketGroup("SGE");
		req.setAccntLevel("ACCNT_LEVEL_EXT");
		req.setAccntType("ACCNT_TYPE_SEC");
        
		GetSgePositionsResp resp = posApi.getSgePositionsReq(req);
		list.clear();
		list.addAll(resp.getData());

		while (!resp.isLast()) {
			// The next page starts at the previous response's offset plus its size; for example,
			// offset 0 and size 50 give start row 50.
			pageReq.setStartRow(resp.getOffset() + resp.getSize());
			req.setPage(pageReq);
			resp = posApi.getSgePositionsReq(req);
			list.addAll(resp.getData());
		}
		return list;
	}

	public GetSgePositionsReq getGetSgePositionsReq() {
		return getSgePositionsReq;
	}

	public void setGetSgePositionsReq(GetSgePositionsReq getSgePositionsReq) {
		this.getSgePositionsReq = getSgePositionsReq;
	}


}
