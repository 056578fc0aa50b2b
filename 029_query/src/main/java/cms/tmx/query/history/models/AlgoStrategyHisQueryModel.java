/*
 * Holds the history view of basket algorithm strategies. query fills a shared page model from
 * per-account lookups, and setHisBase selects one strategy and moves the order and deal begin
 * dates to it. queryDeatail loads that strategy's details in the background. initPageModel must
 * run before query, and a non-null strategy must be set before queryDeatail. Detail updates are
 * announced by flipping changedDetails.
 */
package cms.tmx.query.history.models;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.models.PortfolioAccountModel;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable @Singleton
public class AlgoStrategyHisQueryModel extends AlgoHisQueryModel {
	
	private PageModel<BasketAlgoStrategy> pageModel ;
	
	private ObservableList<AlgoStrategyDetails> listDetails = FxUtils.newList();

	public BooleanProperty changedDetails = new SimpleBooleanProperty();
	
	private BasketAlgoStrategy strategy;
	
	@Inject
	private AlgoMiseMng miseMng ;
	
	@Inject
	protected ExecutorService exe;
	
	@Inject
	private PortfolioAccountModel portfMng;
	/**
	 * 并行查询各账户的算法策略，按编号倒序填充列表
	 * @param list
	 * @param start
	 * @param end
	 */
	public void query(List<String> list,String start,String end) {
		 // Blocks the calling thread until every account task on exe has counted down, whether its
		 // lookup succeeded or failed.
		 CountDownLatch latch = new CountDownLatch(list.size()) ;
		 List<BasketAlgoStrategy> buffer = Collections.synchronizedList(new LinkedList<BasketAlgoStrategy>());
		for (String id : list) {
			
			exe.execute(()->{
				try {
					List<BasketAlgoStrategy> resp = miseMng.queryAlgo(id,start,end);
					buffer.addAll(resp);
						
				} catch (MException e1) {
					logger.error(e1);
				}finally {
					latch.countDown();
				}
				
			});
		}
		
		try {
			latch.await();
		} catch (InterruptedException e) {
			logger.error(e);
		}
		
		// Sorts by id in descending string order, so ids "9", "10" and "2" end up as "9", "2",
		// "10".
		buffer.sort((o1,o2)->o2.getId().compareTo(o1.getId()));
		
		for(BasketAlgoStrategy data:buffer){
			// Accounts starting with "SF" show the portfolio name of their "CCS" fund account; all
			// other accounts show the business account itself.
			if(data.getBizAcct().startsWith("SF")){
				String name = portfMng.getFundAccount(data.getBizAcct(), "CCS").getPortfolioName();
				data.setBeLong(name);
			}else{
				data.setBeLong(data.bizAcctProperty().get());
			}
		}
		
		pageModel.getList().setAll(buffer);
		changed();
	}

	public void setHisBase(BasketAlgoStrategy hisBase) {
		strategy = hisBase;
		String date = "";
		String id = "";
		// A null strategy passes an empty date and id to both begin-date updates.
		if(hisBase!=null) {
			date = hisBase.getOrderDate();
			id =  hisBase.getId();
		}
		this.setBeginDate(this.hisOrder, date, id);
		this.setBeginDate(this.hisDeal, date, id);
	}
	
	public BasketAlgoStrategy getHisBase( ) {
		return strategy;
	}
	
	/**
	 * Left empty, so a plain base order changes neither the selected strategy nor the begin dates.
	 */
	@Override
	public void setHisBase(AlgoBaseOrder hisBase) {
		
	}
	
	public void queryDeatail() {
		exe.execute(()->{
			try {
				String accnt = strategy.getBizAcct();
				String data = strategy.getOrderDate();
				String id = strategy.getId();
				// The order date serves as both begin and end date, which limits the detail query
				// to that single day.
				List<AlgoStrategyDetails> list = miseMng.queryAlgoDetail(accnt, data, data, id);
				synchronized (listDetails) {
					listDetails.setAll(list);
					changedDetails();
				}
			} catch (MException e) {
				logger.error(e,e);
			}
		});
	}
	
	
		
	public  PageModel<BasketAlgoStrategy> initPageModel(  ) {
		pageModel = new PageModel<BasketAlgoStrategy>(  );
		return pageModel;
	}
	
	

	public ObservableList<AlgoStrategyDetails> getListDeatils() {
		return listDetails;
	}

	public BooleanProperty changedDetailsProperty() {
		return changedDetails;
	}

	public void changedDetails() {
		// Flipping the value guarantees a change on every call, so listeners fire even when the
		// detail list looks the same.
		changedDetails.set(!changedDetails.get());
	}
	

}
