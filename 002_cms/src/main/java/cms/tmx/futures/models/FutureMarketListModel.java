/*
 * Builds and keeps an observable list of FutureMarket rows, one for each reference item that
 * FuturesUtils.getNationalDebtCode picks from the "FUT" reference items. Each row pairs its
 * reference item with market items from two market-data managers. init hooks a listener on the
 * reference manager's changed property, so each change rebuilds the list and then calls changed();
 * close removes that listener. getYtmPrarms merges the stored YTM calculation settings with future
 * info fetched for the instruments now in the list, and setFutureYmts sends edited parameters back
 * through the same YTM API.
 */
package cms.tmx.futures.models;

import cms.tmx.core.MException;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.ConversionParam;
import cms.tmx.entity.trade.FutureMarket;
import cms.tmx.futures.FuturesUtils;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.pricingit.SecurityServiceApi;
import cms.tmx.http.futures.api.FutureYtmApi;
import cms.tmx.http.futures.dto.DoFutureYtmCalcSettingReq;
import cms.tmx.http.futures.dto.FutureYtmCalcSetting;
import cms.tmx.http.futures.dto.GetFutureYtmCalcSettingReq;
import cms.tmx.http.futures.dto.GetFutureYtmCalcSettingResp;
import cms.tmx.http.security.dto.FutureInfo;
import cms.tmx.http.security.dto.GetFuturesReq;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class FutureMarketListModel extends MxModel{
	@Inject
	private IRefDataMng refMng;
	
	@Inject
	private IMarketDataMng mktMng;
	
	@Inject
	private MarketDataModel newMktMng;
	
	@Inject
	private SecurityServiceApi secApi;
	
	@Inject
	private FutureYtmApi ytmApi;
	
	/**
	 * Cached reference items. resetList reloads them only while this is null or empty, so later
	 * reference-data changes rebuild rows from the same cached items.
	 */
	private List<RefItem> nationalRefList = null;
	
	/**
	 * Shared row list. resetList locks on it while it clears and refills it, and getYtmPrarms
	 * reads it to build its instrument request.
	 */
	private ObservableList<FutureMarket> list = FxUtils.newList();
	
	@PostConstruct
	public void init(){
		refMng.changedProperty().addListener(listenerRefMng);
		resetList();
	}
	
	/**
	 * Fires on any invalidation of the reference manager's changed property. It rebuilds the rows
	 * first and notifies listeners afterwards, so they see the new list.
	 */
	private InvalidationListener listenerRefMng = ob -> {
		resetList();
		changed();
	};
	
	@PreDestroy
	private void close(){
		refMng.changedProperty().removeListener(listenerRefMng);
	}
	
	private void resetList(){
		// The cache is queried only when nothing has been loaded yet, or when the last load
		// returned no items.
		if (nationalRefList == null || nationalRefList.size() == 0){
			nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems(new String[]{"FUT"}));
		}
		synchronized (list){
			list.clear();
			
			// All cached items are subscribed under the "FutureYtm" key before the loop asks
			// newMktMng for each item's market item.
			newMktMng.subMarketItems(nationalRefList,"FutureYtm");
			
			for (RefItem item : nationalRefList){
				FutureMarket future = new FutureMarket();
				// Only CtpRefItem instances are stored as the row's reference item.
				if (item instanceof CtpRefItem){
					CtpRefItem ctp = (CtpRefItem)item;
					future.setRefItem(ctp);
				}
				MarketItem market = mktMng.getItem(item);
				MarketItem mktNew = newMktMng.getItem(item);
				
				future.setMarketItem(market);
				future.setMktItemNew(mktNew);
				
				list.add(future);
			}
			
			// Rows are sorted by plain string order of the reference code, so for example "T10"
			// sorts before "T9".
			list.sort((o1, o2) -> o1.getRefItem().getCode().compareTo(o2.getRefItem().getCode()));
		}
	}
	
	/**
	 * Makes two remote calls: stored YTM settings first, keyed by security id, then future info
	 * for every current row. The result follows the order of the future-info response, and each
	 * entry is the stored parameter for that id updated with the info, or a fresh one.
	 */
	public List<ConversionParam> getYtmPrarms() throws MException,IOException{
		Map<String,ConversionParam> map = new HashMap<>();
		GetFutureYtmCalcSettingReq req = new GetFutureYtmCalcSettingReq();
		GetFutureYtmCalcSettingResp resp = ytmApi.getFutureYmts(req);
		List<FutureYtmCalcSetting> listYtm = resp.getFutureYtmSetting();
		if (listYtm != null){
			listYtm.forEach(ytm -> {
				ConversionParam param = new ConversionParam();
				param.update(ytm);
				// If two stored settings share a security id, the later one replaces the earlier
				// one in the map.
				map.put(ytm.getInstrument().getSecurityId(), param);
			});
		}
		
		GetFuturesReq newReq = new GetFuturesReq();
		List<Instrument> listInst = new LinkedList<>();
		list.forEach(futMkt -> {
			Instrument inst = new Instrument();
			inst.setSecurityId(futMkt.getRefItem().getCode());
			inst.setMarket(futMkt.getRefItem().getMarket());
			inst.setSecurityType(futMkt.getRefItem().getType());
			listInst.add(inst);
		});
		newReq.setInstrument(listInst);
		List<FutureInfo> listInfo = secApi.getFutures(newReq);
		
		List<ConversionParam> listParam = new LinkedList<>();
		listInfo.forEach(info -> {
			// Security ids with no stored setting get a new ConversionParam that carries only the
			// future info.
			ConversionParam param = map.get(info.getSecurity().getInstrument().getSecurityId());
			if (param == null){
				param = new ConversionParam();
			}
			param.update(info);
			listParam.add(param);
		});
		return listParam;
	}
	
	/**
	 * Turns each parameter into one setting (instrument, CTD security, capital cost) and sends
	 * them all in a single request; an empty input sends an empty setting list.
	 */
	public void setFutureYmts(List<ConversionParam> listParam) throws IOException,MException{
		DoFutureYtmCalcSettingReq request = new DoFutureYtmCalcSettingReq();
		List<FutureYtmCalcSetting> listYtm = new LinkedList<>();
		listParam.forEach(param -> {
			FutureYtmCalcSetting ytm = new FutureYtmCalcSetting();
			ytm.setInstrument(param.getConSec());
			ytm.setCtd(param.getCtdSec());
			ytm.setCapitalCost(param.getCostCapital());
			listYtm.add(ytm);
		});
		request.setFutureYtmSetting(listYtm);
		ytmApi.setFutureYmts(request);
	}
	
	public ObservableList<FutureMarket> getList(){
		return  list;
	}
}
