/*
 * Caches counterparty accounts for the own party and its sub-parties. The cache is loaded on
 * demand and then kept current from push events. getCounterBanks queries the server only while the
 * cache is empty. After that, CounterPartyEvent pushes add, update in place or remove entries,
 * forwarding the account on COUNTERPARTY_CREATE or COUNTERPARTY_DELETE. An update to an existing
 * entry publishes no event; the cached object is changed in place.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPartyApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.define.MxTopic;
import cms.tmx.http.manage.api.CounterPartyServiceApi;
import cms.tmx.http.manage.dto.CounterPartyEvent;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.http.workflow.dto.CounterPartyAccount;
import cms.tmx.http.workflow.dto.GetCounterPartyAcountReq;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CounterPartyMngService {
	private final static Logger logger = LogManager.getLogger(CounterPartyMngService.class);
	@Inject
	private CounterPartyServiceApi cpApi;
	@Inject
	private IPartyApi partyApi;
	@Inject
	private IBaseApi baseApi;
	
	private List<CounterPartyAccount> counterPartyies = new ArrayList<>();
	
	@Inject
	private MEventService es;
	@PostConstruct
	private void init() {
		es.subscribe(MxTopic.UAP_PUSH + CounterPartyEvent.class.getSimpleName(), event -> onPush(event));
	}
	private void onPush(MEvent event) {
		JsonObject pushMsg = event.getObj(JsonObject.class);
		CounterPartyEvent se = GsonFactory.getInstance().fromJson(pushMsg.toString(), CounterPartyEvent.class);
		CounterPartyAccount newCounterParty = se.getCounterPartyAccount();
		if(newCounterParty == null)
			return ;
		CounterPartyAccount old = null;
		// Matches by counterparty id; if several cached entries share an id, the last one wins. An
		// account without a counterparty never matches, so an update for it is treated as new.
		if (se.getCounterPartyAccount().getCounterParty() != null) {
			
		
		for (CounterPartyAccount counterPartyAccount : counterPartyies) {
			if (counterPartyAccount.getCounterParty().getId().equals(se.getCounterPartyAccount().getCounterParty().getId())) {
				old = counterPartyAccount;
			}
		}
		}
		// The event's object is replaced with the account before forwarding, so subscribers
		// receive the account rather than raw JSON.
		event.setObj(newCounterParty);
		if("kEventCreate".equals(se.getEvent())) {
			// A create for an id already cached is ignored without any event.
			if( old == null) {
				counterPartyies.add(newCounterParty);
				es.sendEvent(MxTopic.COUNTERPARTY_CREATE,event);
			}
		}else if("kEventUpdate".equals(se.getEvent())) {
			if( old != null) {
				old.update(newCounterParty);
			}else {
				counterPartyies.add(newCounterParty);
				es.sendEvent(MxTopic.COUNTERPARTY_CREATE,event);
			}
			
		}else if("kEventDelete".equals(se.getEvent())) {
			if( old != null) {
				// The cached instance is forwarded, not the pushed copy, so subscribers can find
				// it by identity.
				event.setObj(old);
				counterPartyies.remove(old);
				es.sendEvent(MxTopic.COUNTERPARTY_DELETE,event);
			}
		
		}
		
	}
	
	public synchronized List<CounterPartyAccount> getCounterBanks() {
		// Returns the live cached list, not a copy. A load that finds nothing leaves the cache
		// empty, so the next call queries again.
		if(!counterPartyies.isEmpty())
			return counterPartyies;
		GetCounterPartyAcountReq req = new GetCounterPartyAcountReq();
		List<CounterPartyAccount> counterBanks = null;
		List<PHierarchy.Party> parties = new ArrayList<>();
		try {
			parties = partyApi.getPartyListContainOwn(baseApi.getPartyId());
		} catch (MException e) {
			// On failure the party list stays empty, and the request falls back to the own party
			// id alone.
			logger.error("交易对手方查询子机构出错");
		}
		for(PHierarchy.Party party : parties) {
			req.getSysPartyId().add(party.getPartyId());
		}

		if(req.getSysPartyId().isEmpty())
			req.getSysPartyId().add(
					baseApi.getPartyId());
		try {
			counterBanks = cpApi.getCounterPartyAcount(req);
		}catch (Exception | MException e) {
			logger.error("查询交易对手方出错",e);
		}
		if (counterBanks != null) {
			counterPartyies.addAll(counterBanks);
		}
		return counterPartyies;
	}
}
