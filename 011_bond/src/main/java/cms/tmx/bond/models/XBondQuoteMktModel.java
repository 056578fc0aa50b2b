/*
 * Tracks the XBond contracts the user subscribes to and the bond ids of a chosen classification.
 * querySubscribedContract fetches the subscribed contracts on the executor and subscribes their
 * market items through marketDataModel. Then, on the FX thread, it splits the matching items into
 * a continuous list and a central list. resetPreferList fetches a bond classification over HTTP
 * and replaces preferList with its security ids. A re-query event repeats the subscription fetch.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.web.resp.Bond;
import cms.tmx.entity.web.resp.BondClassify;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.ContractServiceApi;
import cms.tmx.http.api.strategy.dto.GetXbondSubContractsReq;
import cms.tmx.http.api.strategy.dto.GetXbondSubContractsResp;
import cms.tmx.http.api.strategy.dto.XbondSubContractSetting;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.web.api.core.HttpClientService;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XBondQuoteMktModel extends MxModel {
	
	private ObservableList<MarketItem> marketContinueList = FxUtils.newList();
	private ObservableList<MarketItem> marketCentralList = FxUtils.newList();

	@Inject
	private MarketDataModel marketMng;
	
	@Inject
	private ExecutorService exe;
	
	@Inject
	private HttpClientService httpClient;
	
	@Inject
	private MarketDataModel marketDataModel;
	
	@Inject
	protected IRefDataMng ref;
	
	@Inject
	private ContractServiceApi contractApi;
	
	@Inject
	private HttpBaseApi baseApi;
	
	private Gson gson=new Gson();
	
	@Inject
	private MEventService es;
	
	@PostConstruct
	public void init() {
		es.subscribe(MxTopic.REQUERY_DATA, (e) -> querySubscribedContract());
	}
	
	public void querySubscribedContract() {
		// Runs on the executor. A failed request is logged and leaves both lists as they were.
		exe.execute(() -> {
			GetXbondSubContractsReq request = new GetXbondSubContractsReq();
			request.setOpUser(baseApi.getHttpOpUser());
			GetXbondSubContractsResp xbondSubContracts = null;
			try {
				xbondSubContracts = contractApi.getXbondSubContracts(request);
			} catch (IOException | MException e) {
				logger.error("Get Xbond Sub Contracts faild:", e.getMessage());
			}
			if (xbondSubContracts==null) {
				return;
			}
			Set<RefItem> list=new HashSet<>();
			// Each refresh keys its own map, as two refreshes may run at once.
			Map<String, String> map=new HashMap<>();
			for (XbondSubContractSetting bond : xbondSubContracts.getSetting()) {
				if (bond.getInstrument()==null) {
					continue;
				}
				// The key pairs security id and settlement type, so security "200001" with
				// settlement type "1" gives "200001_1". Later, only market items with a matching
				// pair are shown.
				String key=bond.getInstrument().getSecurityId() + "_" + bond.getSettlType();
				map.put(key, key);
				// The items go into a HashSet, so a bond subscribed for several settlement types
				// is subscribed and listed once.
				RefItem item = ref.getItem("BONDXcfeXBond", "XCFE", bond.getInstrument().getSecurityId());
				if (item != null) {
					list.add(item);
				}
			}
			marketDataModel.subMarketItems(new ArrayList<RefItem>(list));
			// The lists back the screen's tables, so they are refilled on the FX thread.
			Platform.runLater(() -> {
				marketContinueList.clear();
				marketCentralList.clear();
				for (RefItem item: list) {
					Map<String, MarketItem> itemList=marketMng.getMapInfo().get(item);
					// Each item's market entries are checked against the subscribed pairs. Book
					// type 2 goes to the continuous list and every other type goes to the central
					// list.
					for (MarketItem mktItem : itemList.values()) {
						if (map.get(item.getCode() + "_" + mktItem.getSettlType())==null) {
							continue;
						}
						if (mktItem.getMdBookType()==2) {
							marketContinueList.add(mktItem);
						} else {
							marketCentralList.add(mktItem);
						}
					}
				}
				changed();
			});
		});
	}
	
	//bondId
	private List<String> preferList=new ArrayList<>();
	public List<String> getPreferList() {
		return preferList;
	}
	/**
	 * The list is emptied at once, so it stays empty while the request runs. For a null
	 * classification it stays empty and no request is made.
	 */
	public void resetPreferList(BondClassify bondClassify) {
		preferList.clear();
		if (bondClassify==null) {
			return;
		}
		exe.execute(() -> {
			HashMap<String, String> paramMap2 = new HashMap<>();
			paramMap2.put("id", bondClassify.getId());
			paramMap2.put("needBondList", "true");
			try {
				// Asks for the classification together with its bond list, and a missing bond list
				// yields no ids. An MException is only printed, which leaves the list empty.
				String json = httpClient.doGet("/bond-classify/query", paramMap2, true);
				ResponseData<BondClassify> resp=gson.fromJson(json, new TypeToken<ResponseData<BondClassify>>() {}.getType());
				List<Bond> bondList = resp.getRes().getBondList();
				List<String> ids=new ArrayList<>();
				if (bondList!=null) {
					for (Bond bond : bondList) {
						ids.add(bond.getSecurityId());
					}
				}
				// The screen's filter reads the list on the FX thread, so it is replaced there:
				// the ids of each answer replace, not join, those of an earlier reset.
				Platform.runLater(() -> {
					preferList.clear();
					preferList.addAll(ids);
					changed();
				});
			} catch (MException e) {
				e.printStackTrace();
			}
		});
	}
	
	public ObservableList<MarketItem> getContinueList() {
		return marketContinueList;
	}
	public ObservableList<MarketItem> getCentralList() {
		return marketCentralList;
	}
}
