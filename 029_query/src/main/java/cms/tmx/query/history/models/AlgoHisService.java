/*
 * Loads historical algorithm orders, turning each remote record into an AlgoBaseOrder and
 * enriching it before it reaches a page or list. query fetches one page through the algorithm
 * trade API and writes the converted rows back into the page object. getAllCcsData calls query
 * twice to pull every row onto one page. queryHisBskAlgo runs on the injected query pool and
 * starts one task per account. It waits for all of them, keeps the orders whose name contains the
 * basket name in bskList, and signals listeners with changed().
 */
package cms.tmx.query.history.models;

import cms.tmx.api.trade.IAlgorithmTradeApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.utils.QueryModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AlgoHisService extends MxModel {
	
	private static final Logger logger = LogManager.getLogger(AlgoHisService.class);
	
	@Inject
	private IAlgorithmTradeApi algoApi;
	
	@Inject
	private QueryModel queryModel;
	
	@Inject
	private AlgoMiseMng miseMng;
	
	@Inject
	@Named(MxDict.FIXED_QUERY_POOL)
	private ExecutorService exe;
	
	
	
	/**
	 * 查询
	 * @param pageInfo
	 * @throws MException
	 */
	public void query(HisQueryPage<AlgoBaseOrder> pageInfo) throws MException{
		// The API reads the paging and filter fields of pageInfo, and the converted rows go back
		// into that same object through updateData, so callers read results from pageInfo rather
		// than from a return value.
		List<PAlgorithmTrade.BaseOrderInfomation> listInfo = algoApi.queryHisAlgo(pageInfo);
		List<AlgoBaseOrder> list = new LinkedList<AlgoBaseOrder>();
		listInfo.forEach(info->{
			AlgoBaseOrder algo = new AlgoBaseOrder();
			algo.update(info);
			queryModel.afterUpdate(algo);
			list.add(algo);
		});

		pageInfo.updateData(list);
	}
	
	   /**
	    * Each basket query replaces this with a new filtered list at its end; the code here never
	    * adds to it in place.
	    */
	   public List<AlgoBaseOrder> bskList = new ArrayList<>(); // 篮子查询的数据集合

	   /**
	    * Starts on the query pool and returns at once; callers learn of the result only
	    * through changed(), after bskList is replaced.
	    */
	   public   void queryHisBskAlgo(HisQueryPage<AlgoBaseOrder> param,String bskName) {
				exe.execute(()->{
				int size = 0;
				// Dimension "1" selects external account ids and any other value selects
				// sub-account ids. The same test below picks the list to iterate, so the latch
				// count equals the number of tasks started.
				if(param.getDimension().equals("1")) {
					size = param.getExtAccntIdList().size();
				}else {
					size = param.getSubAccntIdList().size();
				}
				CountDownLatch latch = new CountDownLatch(size);
				List<MEvent> listEvent = new CopyOnWriteArrayList<MEvent>();
				if(param.getDimension().equals("1")) {
					for(String item:param.getExtAccntIdList()) {
						CompletableFuture.runAsync(()->{
							try {
								// Only the part before the first underscore is sent as the
								// account, e.g. "A01_SH" queries "A01". The finally counts down
								// even if this call or the substring throws, so the await below
								// still ends.
								List<MEvent> re = miseMng.queryAlgoMevent(item.substring(0, item.indexOf("_")),param.getBeginDate(), param.getEndDate());
								listEvent.addAll(re);
							} catch (MException e1) {
								logger.error(e1, e1);
							}finally {
								latch.countDown();
							}
						});
					}	
				}else {
					for(String item:param.getSubAccntIdList()) {
						CompletableFuture.runAsync(()->{
							try {
								List<MEvent> re = miseMng.queryAlgoMevent(item,param.getBeginDate(), param.getEndDate());
								listEvent.addAll(re);
							} catch (MException e1) {
								logger.error(e1, e1);
							}finally {
								latch.countDown();
							}
						});
					}
				}
				try {
					// Inner tasks run outside the query pool, so this wait never holds back a
					// pool thread that they need to be scheduled.
					latch.await();
				} catch (InterruptedException e) {
					logger.error(e, e);
				}
				List<AlgoBaseOrder> tempList = new ArrayList<>();
				tempList.clear();
				for(MEvent event:listEvent) {
					AlgoBaseOrder baseOrder = new AlgoBaseOrder();
					try {
						baseOrder.update(event);
					} catch (Exception e) {

					}
					// Only orders whose type carries a non-empty raw value are kept and enriched.
					if(!baseOrder.getType().getRaw().isEmpty()) {
						tempList.add(baseOrder);
						miseMng.afterUpdate(baseOrder);
					}
				}
				Stream<AlgoBaseOrder> filter = tempList.stream().filter(item -> item.getName().contains(bskName));
				bskList = filter.collect(Collectors.toList());
				changed();
	    	});
		
	}
	
	
	/**
	 * The first query asks for one row only, to learn the totals. When more than one page is
	 * reported, the page size becomes the total count and page one is read again; e.g. 350 rows
	 * give a second query with page size 350. The rows of the last query are returned.
	 */
	public List<AlgoBaseOrder> getAllCcsData(HisQueryPage<AlgoBaseOrder> pageCcs) throws MException {
		HisQueryPage<AlgoBaseOrder> page = new HisQueryPage<AlgoBaseOrder>() ;
		page.setCurrentPage(1);
		page.setPageSize(1);
		page.setBeginDate(pageCcs.getBeginDate());
    	page.setEndDate(pageCcs.getEndDate());
    	page.setExtAccntIdList(pageCcs.getExtAccntIdList());
    	page.setMarketGrp(pageCcs.getMarketGrp());
    	page.setDimension(pageCcs.getDimension());
    	page.setSubAccntIdList(pageCcs.getSubAccntIdList());
		page.setSecurityId(pageCcs.getSecurityId());
		this.query(page);
		int pageCount = page.getPageCount();
		if(pageCount > 1) {
			page.setPageSize(page.getTotalCount());
			page.setDefaultQuerySize(200);
			page.setCurrentPage(1);
			this.query(page);
		}
		return page.getDataList();
	}
}
