/*
 * Buffers pushed SGE storage notifications and re-queries the matching storage records when they
 * are drained. addQuery and clearQuery change a set of pending entries under a lock. queryDirty
 * takes a snapshot of the set, clears it, and releases the lock before issuing any HTTP calls.
 * Each snapshot entry whose security account appears in the shared request's account list is
 * marked dirty and queried page by page through the injected storage service. The shared request
 * must be set before queryDirty runs, since each query rewrites its filter, page and user fields.
 */
package cms.tmx.query.current.mng.sge;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.Condition;
import cms.tmx.http.query.QueryFilter;
import cms.tmx.http.query.sge.GetSgeStorageReq;
import cms.tmx.http.query.sge.GetSgeStorageResp;
import cms.tmx.http.query.sge.ObSgeStorage;
import cms.tmx.http.query.sge.SgeStorage;
import cms.tmx.http.query.sge.api.SgeStorageServiceApi;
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
public class SgeStorageMng extends MxModel {

	@Inject 
	private HttpBaseApi httpBase;
	
	@Inject
	private SgeStorageServiceApi sgeStorageServiceApi;
	
	/**
	 * Pending storage notifications, kept in a set so that equal entries pushed repeatedly between
	 * drains produce a single query.
	 */
	private Set<ObSgeStorage> setQuery = new HashSet<ObSgeStorage>();
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Shared request template; its account list decides which notifications are acted on, and its
	 * fields are overwritten on every query.
	 */
	private GetSgeStorageReq getSgeStorageReq;

	public SgeStorageMng() {
	}

	/**
	 * 增加查询缓存
	 * 
	 * @param pos
	 */
	public void addQuery(ObSgeStorage pos) {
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
	 * 
	 * @param dirty
	 */
	private void markDirty(ObSgeStorage dirty) {
		if (dirty != null) {
			dirty.setDirty(true);
		}
	}

	/**
	 * 查询带有脏标记的库存
	 * 
	 * @return list of storage
	 */
	public List<SgeStorage> queryDirty() {
		List<ObSgeStorage> listSrc;
		// The copy-and-clear happens under the lock, so entries added while the queries below run
		// go into the emptied set for the next drain.
		this.lock.lock();
		try {
			listSrc = new LinkedList<>();
			listSrc.addAll(setQuery);

			this.setQuery.clear();
		} finally {
			this.lock.unlock();
		}
		List<SgeStorage> listResults = new LinkedList<>();

		// Entries whose security account is not in the request's account list are ignored; the set
		// is already empty, so they are not retried.
		for (ObSgeStorage po : listSrc) {

			 //只关心查询当前模块的资金账户request
            if(getSgeStorageReq.getAccntId().contains(po.getSecAccntId())){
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
						getSgeStorageReq.setFilter(filter);
					}
	            	// Without a security id the request goes out unfiltered and returns all
	            	// storage of the request's accounts.
	            	List<SgeStorage> set = queryByPage(getSgeStorageReq);
	            	if(set != null) {
	            		listResults.addAll(set);
	            	}
				} catch (MException e) {
					// One failing query only logs; the other entries continue and their results
					// stay in the returned list.
					logger.error("推送查询贵金属库存query sge storage failed", e);
				} finally {
					getSgeStorageReq.setFilter(null);
				}
            }
		}
		
		return listResults;
	}
	
	/**
	 * Unlike positions, zero balances are included here, and no market group or account fields are
	 * set on the request. The loop fetches pages until the response says it is the last.
	 */
	private List<SgeStorage> queryByPage(GetSgeStorageReq req) throws MException {
		List<SgeStorage> list = new LinkedList<>();
		Page pageReq = this.httpBase.getHttpDefPage();

		req.setOpUser(this.httpBase.getHttpOpUser());
		req.setPage(pageReq);
		req.setBeginDate("");
		req.setEndDate("");
		req.setIncludeZero(true);
		
		GetSgeStorageResp resp = this.sgeStorageServiceApi.getSgeStorageReq(req);
		list.clear();
		list.addAll(resp.getData());

		//查询所有页数
		while (!resp.isLast()) {
			// The next start row is the previous response's offset plus its size; for example,
			// offset 100 and size 50 continue from row 150.
			pageReq.setStartRow(resp.getOffset() + resp.getSize());
			req.setPage(pageReq);
			resp = this.sgeStorageServiceApi.getSgeStorageReq(req);
			list.addAll(resp.getData());
		}
		return list;
	}

	public SgeStorageServiceApi getSgeStorageServiceApi() {
		return sgeStorageServiceApi;
	}

	/**
	 * Allows the injected service to be replaced, for example with a different implementation.
	 */
	public void setSgeStorageServiceApi(SgeStorageServiceApi sgeStorageServiceApi) {
		this.sgeStorageServiceApi = sgeStorageServiceApi;
	}

	public GetSgeStorageReq getGetSgeStorageReq() {
		return getSgeStorageReq;
	}

	public void setGetSgeStorageReq(GetSgeStorageReq getSgeStorageReq) {
		this.getSgeStorageReq = getSgeStorageReq;
	}
}
