/*
 * Loads the SGE cash accounts with their securities accounts once after login and keeps them in
 * sgeMapAccount, keyed by cash account. Loading runs only when the user's post id is in the
 * configured post filter, and only cash accounts whose investor id passes the cash id filter are
 * kept. Other components get the account id list by publishing SGE_ACCNT_GET, whose handler writes
 * the ids into the event. getCashAccnt and getCashAccntByAccntId search the loaded keys.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.http.accnt.SgeAccountServiceApi;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SgeAccountMap extends MxModel{
    private static final Logger logger = LogManager.getLogger(SgeAccountMap.class);
    @Inject private MEventService es;
    @Inject
	private SgeAccountServiceApi newAccntApi;
    @Inject private MConfService cs;
    @Inject private IBaseApi baseApi;

	private boolean initDone = false;

	/**
	 * Each key is a cash account tagged with market group SGE and market SGEX; its list holds the
	 * securities accounts with the same account id.
	 */
	private Map<CashAccnt, List<SecAccnt>> sgeMapAccount = FxUtils.newMap();
	
	private MEventHandler handler = event -> initAccount(event);
	
	private List<String> postIds = new ArrayList<String>();
	private List<String> cashIds = new ArrayList<String>();

	/*
	 * init
	 */
	@PostConstruct
	public void init(){
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN,handler);
		// sendAccnts is a field set at construction, so it is already assigned when this runs.
		es.subscribe(MxTopic.SGE_ACCNT_GET,sendAccnts);
		
		//change default postid list
        setPostIds();
        setCashIds();
	}
	
	//change default postid list. under this post, transaction is permitted 
    private void setPostIds() {
    	if(!this.postIds.isEmpty()) return;
    	String s = cs.getValue("sge.postid.filter", "");
        // Values are separated by '|', so "P1|P2" gives the two entries P1 and P2; the list is
        // filled only while empty, so repeat calls add nothing.
        String [] split = s.split("\\|");
        for (int i = 0; i < split.length; ++i){
        	this.postIds.add(split[i]);
        }
    }
    
    //change default cashid list. under this cashid, transaction is permitted 
    private void setCashIds() {
    	if(!this.cashIds.isEmpty()) return;
    	String s = cs.getValue("sge.cashid.filter", "");
        String [] split = s.split("\\|");
        for (int i = 0; i < split.length; ++i){
        	this.cashIds.add(split[i]);
        }
    }

	/**
	 * send accounts back through the event
	 */
	private MEventHandler sendAccnts = event -> {
		List<String> accnts = new ArrayList<String>();
		// getAccountMap may load the accounts now and may return null when loading fails, in which
		// case an empty list is sent.
		Map<CashAccnt, List<SecAccnt>> accntMap = this.getAccountMap();
		if (accntMap != null) {
			for (CashAccnt acc : accntMap.keySet()) {
				accnts.add(acc.getAccntId());
			}
		}
		try {
			event.setObj(accnts);
		} catch (Exception e) {
			logger.error("获取贵金属账号失败",e);
		}
	};
	
	@PreDestroy
	private void close(){
		es.unSubscribe(MxTopic.STAGE_AFTER_LOGIN, handler);
	}

	/*
	 * after login, init account
	 */
	private void initAccount(MEvent event){
		this.getAccountMap();
	}
	
	/*
	 * query sge accounts from server
	 */
	public synchronized Map<CashAccnt, List<SecAccnt>> getAccountMap(){
		// A post id outside the filter skips loading and returns the map as it is, empty unless an
		// earlier load filled it.
		if(!this.postIds.contains(baseApi.getPostId())) {
			logger.error("贵金属交易职位不匹配");
			return this.sgeMapAccount;
		}
        if (! initDone) {
            logger.info("create sge account map");

            try {
            	List<CashAccnt> extCashAccnts = newAccntApi.getSgeExtCashAccnts();

            	// A null result returns null and leaves initDone false, so the next call tries the
            	// load again.
            	if(extCashAccnts == null) {
            		logger.error("未查询到sge资金账号");
            		return null;
            	}
            	
            	List<SecAccnt> sgeExtSecAccnts = newAccntApi.getSgeExtSecAccnts();
            	if(sgeExtSecAccnts == null) {
            		logger.error("未查询到sge证券账号");
            		return null;
            	}
            	
            	//only return the mapped accounts
            	for (CashAccnt cashAccnt : extCashAccnts) {
            		// An empty cashIds list accepts every cash account.
            		if(this.cashIds.isEmpty() || this.cashIds.contains(cashAccnt.getInvestorId())) {
            			List<SecAccnt> secList = new ArrayList<SecAccnt>();
            			cashAccnt.setMarketGroup("SGE");
            			cashAccnt.setMarket("SGEX");
                        sgeMapAccount.put(cashAccnt, secList);
                        
                        for (SecAccnt secAccnt : sgeExtSecAccnts) {
                        	// Securities accounts are matched by equal account id; a cash account
                        	// with no match still gets an empty list.
                        	if( secAccnt.getAccntId().equals(cashAccnt.getAccntId())) {
                        		secList.add(secAccnt);
                        	}
                        }
            		}else {
            			logger.error("未匹配到sge资金账号");
            		}
            	} 
			} catch (MException | Exception e) {
				logger.error("查询sge账号失败",e);
				// On failure the partly filled map is returned with initDone still false.
				return sgeMapAccount;
			}
        }
        // After this point, later calls return the map without querying the server again.
        initDone = true;
        return this.sgeMapAccount;
    }
	
    /**
     * return cashaccnt according to extaccntid
     * @param extAccntId
     * @param market  maybe not useful(Sge will not use this one)
     * @return
     */
    public CashAccnt getCashAccnt(String extAccntId, String market) {
        // Returns null until accounts are loaded; the market argument is not consulted, and
        // matching is on the cash account id.
        if (this.sgeMapAccount.isEmpty()) {
            return null;
        }
        
        for (CashAccnt acc : this.sgeMapAccount.keySet()) {
            if (acc.getCashAccntId().equals(extAccntId)) {
                return acc;
            }
        }
        return null;
    }

    /**
     * return cashaccnt according to accntid
     * @param accntId
     * @return
     */
    public CashAccnt getCashAccntByAccntId(String accntId) {
        if (this.sgeMapAccount.isEmpty()) {
            return null;
        }
        
        for (CashAccnt acc : this.sgeMapAccount.keySet()) {
            // accntId must not be null, since equals is called on it.
            if (accntId.equals(acc.getAccntId())) {
                return acc;
            }
        }
        return null;
    }
}
