/*
 * Caches standard bond forward delivery entries grouped by security class, rebuilding the cache
 * from "SBFWDDELIVER" reference data at construction and whenever the reference manager reports a
 * change. When RefDataMng.NEW_SECURITY is set, lookups take the deliveries attached to a
 * StdBondForward reference item first, and fall back to the grouped map otherwise.
 */
package cms.tmx.bond.models;

import cms.tmx.data.http.RefDataMng;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.data.StdBondForwardDeliver;
import cms.tmx.entity.trade.XSwapStrategy;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class StdBondForwarDeliverModel {
	@Inject
	protected IRefDataMng refMng;

	/**
	 * Keyed by security class; lookups use a security id or code as the key.
	 */
	public Map<String, List<StdBondForwardDeliver>>	map = new HashMap<>();

	public Map<String, StdBondForward>				mapStdBond = new HashMap<>();

	@PostConstruct
	public void init() {
		// The listener is registered before the first load, so later reference-data changes
		// rebuild the cache.
		refMng.changedProperty().addListener(observable -> {
			initSbfwdDeliver();
		});
		initSbfwdDeliver();
	}

	private void initSbfwdDeliver() {
		// Cleared first so entries gone from reference data do not linger.
		map.clear();

		Collection<RefItem> delivers = refMng.getItems("SBFWDDELIVER");
		for (RefItem item : delivers) {
			// Items of other types are skipped.
			if (item instanceof StdBondForwardDeliver) {
				StdBondForwardDeliver deliver = (StdBondForwardDeliver) item;
				List<StdBondForwardDeliver> list = map.get(deliver.getSecurityClass());
				if (list == null) {
					map.put(deliver.getSecurityClass(), list = new ArrayList<>());
				}
				list.add(deliver);
			}
		}
	}

	/**
	 * Falls back to the map when the flag is off or no StdBondForward matches, returning null if
	 * the id has no entry.
	 */
	public List<StdBondForwardDeliver> getDeliver(XSwapStrategy strategy) {
		// 新的格式的品种逻辑
		if (RefDataMng.NEW_SECURITY) {
			RefItem refItem = refMng.getItem("FORWARD", strategy.getMarket(), strategy.getSecurityId());
			if (refItem != null && refItem instanceof StdBondForward) {
				return StdBondForward.class.cast(refItem).getDelivers();
			}
		}
		return map.get(strategy.getSecurityId());
	}

	public List<StdBondForwardDeliver> getDeliver(RefItem refItem) {
		// 新的格式的品种逻辑
		if (RefDataMng.NEW_SECURITY && refItem != null && refItem instanceof StdBondForward) {
			return StdBondForward.class.cast(refItem).getDelivers();
		}
		return map.get(refItem.getCode());
	}
}
