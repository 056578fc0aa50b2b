/*
 * Keeps the current user's arbitrage contracts in memory and derives two parallel views from them,
 * one RefItem and one FutureContract per contract, in list order. On creation it loads one page of
 * contracts from the arbitrage service, builds the views, and subscribes to push topics for added
 * or updated contracts and for deleted contracts. A push edits list, then clears both view lists
 * and rebuilds them, because transferToRefItem only appends; changed() then notifies listeners.
 * delConId, updConId and updConName record the last pushed deletion or update; a deletion clears
 * updConId and an addition clears delConId.
 */
package futures.arbitrage.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.futures.dto.ArbitrageContract;
import cms.tmx.http.futures.dto.FutureContract;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.history.IArbitrageService;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class ArbitrageContractsModel extends MxModel {
	private List<ArbitrageContract> list = new ArrayList<>();
	private List<RefItem> listRefItem = new ArrayList<>();
	private List<FutureContract> contList = new ArrayList<>();
	@Inject
	private IArbitrageService arbitrageServcie;
	@Inject
	private HttpBaseApi httpBaseApi;

	protected Gson gson = new Gson();
	@Inject
	private MEventService es;

	private MEventHandler handler = event -> onPush(event);
	private MEventHandler delHandler = event -> delOnPush(event);
	private String delConId = "";
	private String updConId = "";
	private String updConName = "";

	@PostConstruct
	private void init() {
		// Order matters here: the views are built from list, so the query must fill it first. Both
		// view lists start empty, so no clear is needed before this first build.
		queryContract();
		transferToRefItem();
		es.subscribe("uap.push.ArbitrageEvent", handler);
		es.subscribe("uap.push.DeleteArbitrageEvent", delHandler);

	}

	private void delOnPush(MEvent event) {
		if (event.isEmpty()) {
			return;
		}
		// The payload is a JSON string primitive, and only the text after the first underscore is
		// used as the contract id. For example, "x_y_z" gives beforeId "x" and delConId "y_z".
		// Without an underscore, delConId keeps its previous value.
		JsonPrimitive obj = (JsonPrimitive) event.getObj();
		String delId = obj.getAsString();
		if (delId.contains("_")) {
			String beforeId = delId.substring(0, delId.indexOf("_"));
			delConId = delId.substring(beforeId.length() + 1, delId.length());
		}
		updConId = "";
		// Removing while iterating works here only because the loop breaks right after the
		// removal. If no contract matches, nothing changes and no change is signalled.
		for (ArbitrageContract arbitrage : list) {
			if (delConId.equals(arbitrage.getContractId())) {
				list.remove(arbitrage);
				listRefItem.clear();
				contList.clear();
				transferToRefItem();
				break;
			}
		}
		return;
	}

	private void onPush(MEvent event) {
		if (event.isEmpty()) {
			return;
		}
		JsonPrimitive obj = (JsonPrimitive) event.getObj();
		// The string is itself JSON for one ArbitrageContract. One with an empty contract id is
		// ignored before any state is touched.
		ArbitrageContract newArbitrage = gson.fromJson(obj.getAsString(), ArbitrageContract.class);
		if (newArbitrage.getContractId().isEmpty()) {
			return;
		}
		// Both views are cleared before the search so that either branch below can rebuild them
		// with transferToRefItem.
		listRefItem.clear();
		contList.clear();
		// A contract whose id is already present is updated in place and recorded in updConId and
		// updConName; otherwise it is appended as new.
		for (ArbitrageContract arbitrage : list) {
			if (arbitrage.getContractId().equals(newArbitrage.getContractId())) {
				updConId = newArbitrage.getContractId();
				updConName = newArbitrage.getContractName();
				arbitrage.update(newArbitrage);
				logger.error("更新合约：" + arbitrage.getContractId());
				transferToRefItem();
				return;
			}
		}
		delConId = "";
		list.add(newArbitrage);
		logger.error("新增合约:" + newArbitrage.getContractId());
		transferToRefItem();
		return;
	}

	/**
	 * Query contract.
	 */
	public void queryContract() {
		// Only the first page, of up to 200 contracts, is requested. If the call throws,
		// arbitrageContracts stays the empty list created above, so list becomes empty; only a
		// null result leaves the current list in place.
		String userId = httpBaseApi.getHttpOpUser().getUserId();
		String pageNum = "1";
		String pageSize = "200";
		List<ArbitrageContract> arbitrageContracts = new LinkedList<>();
		try {
			arbitrageContracts = arbitrageServcie.getArbitrageContracts(userId, pageNum, pageSize);
		} catch (Exception | MException e) {
			logger.error(e, e);
			e.printStackTrace();
		}
		if (arbitrageContracts == null) {
			return;
		}
		this.setList(arbitrageContracts);

	}

	/**
	 * transfer contract.
	 */
	public void transferToRefItem() {
		// Appends to both view lists without clearing them, so callers must clear them first or
		// entries are duplicated. Each RefItem gets the same fixed price unit and scale.
		for (ArbitrageContract contract : list) {
			RefItem item = new RefItem();
			item.setCode(contract.getContractId());
			item.setConId(contract.getConId());
			item.setName(contract.getContractName());
			item.setPriceUnit(0.005);
			item.setScale(3);
			listRefItem.add(item);

			FutureContract cont = new FutureContract();
			cont.setCode(contract.getContractId());
			cont.setName(contract.getContractName());
			cont.setPriceFormula(contract.getPriceFormula());
			cont.setContractTickSize(contract.getContractTickSize());
			contList.add(cont);

		}
		// Listeners are signalled once, after both views are complete.
		this.changed();
	}

	public List<ArbitrageContract> getList() {
		return list;
	}

	/**
	 * Replaces the reference only; the views are not rebuilt until transferToRefItem runs.
	 */
	public void setList(List<ArbitrageContract> list) {
		this.list = list;
	}

	public List<RefItem> getListRefItem() {
		return listRefItem;
	}

	public void setListRefItem(List<RefItem> listRefItem) {
		this.listRefItem = listRefItem;
	}

	public String getDelConId() {
		return delConId;
	}

	public void setDelConId(String delConId) {
		this.delConId = delConId;
	}

	public String getUpdConId() {
		return updConId;
	}

	public void setUpdConId(String updConId) {
		this.updConId = updConId;
	}

	public String getUpdConName() {
		return updConName;
	}

	public void setUpdConName(String updConName) {
		this.updConName = updConName;
	}

	public List<FutureContract> getContList() {
		return contList;
	}

	public void setContList(List<FutureContract> contList) {
		this.contList = contList;
	}

}
