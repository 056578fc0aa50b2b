/*
 * Loads HKSTOCK rate and price-unit reference data and subscribes the quota items for it. At
 * construction it registers itself with RefDataMngImpl. init, which DataAddon calls after login,
 * subscribes to server notices and then runs the quota subscription and both loads in turn. Rates
 * go into RefItem's static state and price units into HkwolunPriceUnit's list; changed() follows
 * each rate update so listeners can refresh.
 */
package cms.tmx.data.impl;

import cms.tmx.api.data.IRefApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.datatype.message.PRefData;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.HkwolunPriceUnit;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.notice.HkwolunRateReport;
import cms.tmx.javafx.MxModel;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class HkwolunDataMng extends MxModel {

	/**
	 * Matches the code literal used for both quota items in subHkwolunQuota.
	 */
	public static final String HKWOLUN_QUOTA_CODE = "666666";
	private static final Logger logger = LogManager.getLogger(HkwolunDataMng.class);
	
	@Inject
	private MarketDataMngImpl mktMng;
	@Inject
	private RefDataMngImpl refMng;
	@Inject 
	private IRefApi refApi;
	@Inject 
	private MEventService es;

	@PostConstruct
	private void initialize() {
		refMng.setHkwolunDataMng(this);
	}

	public void init() {
		// Subscribed before the loads, so rate notices that arrive while they run are still
		// applied.
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> autoReLoadHkwolunRate(event));
		
		subHkwolunQuota();
		loadRefRate();
		loadPirceUnit();
	}
	
	/**
	 * Requests type 10 for market CCS and security type HKSTOCK and returns false when the call or
	 * decoding fails; the symbol, for example "10,CCS,HKSTOCK,", serves only for logging.
	 */
	public boolean loadRefRate() {
		final int reqType = 10;
		String market = "CCS";
		String secType = "HKSTOCK";
		String subType = "";
		String symbol = String.format("%d,%s,%s,%s", reqType, market, secType, subType);
		logger.info("--------load ref rate start: " + symbol);
		try {
			PRefData.SecurityList list = refApi.loadRefRate(reqType, market, secType, subType);			
			RefItem.updateRate(list);
			
			// changed() runs only after the rates are stored, so listeners read the new values.
			changed();
			logger.info("--------load hkwolun rate done: " + symbol);
			return true;

		} catch (MException|InvalidProtocolBufferException e) {
			logger.error("--------load hkwolun rate failed: " + symbol, e);
			return false;
		}
		
	}
	
	/**
	 * Same request narrowed by date and hkmarket; it returns null both on failure and when the
	 * payload is not an HKStockRefRate, so callers must handle null.
	 */
	public PCcsRefdata.HKStockRefRate loadRefRate(String date, String hkmarket) {
		final int reqType = 10;
		String market = "CCS";
		String secType = "HKSTOCK";
		String subType = "";
		String symbol = String.format("%d,%s,%s,%s,%s,%s", reqType, market, secType, subType, date, hkmarket);
		logger.info("--------load his hkwolun rate start: " + symbol);
		try {
			PRefData.SecurityList list = refApi.loadRefRate(reqType, market, secType, subType, date, hkmarket);
			Any any = list.getObject();
			if(!any.is(PCcsRefdata.HKStockRefRate.class))
				return null;
			
			PCcsRefdata.HKStockRefRate rate = any.unpack(PCcsRefdata.HKStockRefRate.class);
			logger.info("--------load his hkwolun rate done: " + symbol + rate);
			return rate;

		} catch (MException|InvalidProtocolBufferException e) {
			logger.error("--------load his hkwolun rate failed: " + symbol, e);
			return null;
		}
	}
	
	public boolean loadPirceUnit() {
		final int reqType = 11;
		String market = "CCS";
		String secType = "HKSTOCK";
		String subType = "";
		String symbol = String.format("%d,%s,%s,%s", reqType, market, secType, subType);
		logger.info("--------load hkwolun unit start: " + symbol);
		try {
			PRefData.SecurityList list = refApi.loadRefRate(reqType, market, secType, subType);
			Any any = list.getObject();
			List<HkwolunPriceUnit> listUnit = new LinkedList<>();
			// A payload of another type leaves the list empty; that empty list is still stored
			// below and the method returns true.
			if(any.is(PCcsRefdata.HKStockPriceUnit.class)) {
				PCcsRefdata.HKStockPriceUnit hkSpu = any.unpack(PCcsRefdata.HKStockPriceUnit.class);
				for(PCcsRefdata.HKStockPriceUnitGroup group : hkSpu.getGroupsList()) {
					HkwolunPriceUnit hkUnit = new HkwolunPriceUnit();
					hkUnit.update(group);
					listUnit.add(hkUnit);
				}
			}
			
			// Subtraction orders the groups by ascending sequence; for example, sequences 3, 1, 2
			// become 1, 2, 3.
			listUnit.sort((o1, o2) -> o1.getGroupSeq() - o2.getGroupSeq());
			HkwolunPriceUnit.setList(listUnit);
			logger.info("--------load hkwolun unit done: " + symbol);
			return true;
		} catch (MException|InvalidProtocolBufferException e) {
			logger.error("--------load hkwolun unit failed: " + symbol, e);
			return false;
		}
	}
	
	public void subHkwolunQuota() {
		List<RefItem> list = new LinkedList<>();
		RefItem refShsc = createIndex("666666", "SHSC");
		list.add(refShsc);
		RefItem refSzsc = createIndex("666666", "SZSC");
		list.add(refSzsc);
		// Requests market data for both items together, then removes the same RefItem objects from
		// the manager's map.
		mktMng.getItems(list);
		
		//从原来的market中移除掉
		mktMng.getMap().remove(refShsc);
		mktMng.getMap().remove(refSzsc);
	}
	
	private RefItem createIndex(String code, String market) {
		RefItem refItem = new RefItem();
		refItem.setCode(code);
		refItem.setMarket(market);
		// A MarketItem is created with argument 0 and linked to the RefItem through setRefItem;
		// only the RefItem is returned.
		MarketItem item = mktMng.createItem(0);
		item.setRefItem(refItem);
		return refItem;
	}
	
	private void autoReLoadHkwolunRate(MEvent event) {
		Object obj = event.getObj();
		if(obj instanceof HkwolunRateReport) {
			HkwolunRateReport report = HkwolunRateReport.class.cast(obj);
			PCcsRefdata.HKStockRefRate rate = report.getReport();
			// Applies the rate carried in the notice directly, without a new server request.
			RefItem.updateRate(rate);
			changed();
		}
	}
}
