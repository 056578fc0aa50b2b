/*
 * A singleton manager that fetches real-time strategy indicators for a market, account and
 * security from the strategy monitor API and holds them in one observable list, which every
 * component injecting it shares.
 */
package cms.tmx.fund.models;

import cms.tmx.api.trade.IStrategyMonitorApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor;
import cms.tmx.entity.trade.Indicator;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;

import java.util.List;

import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class StrategyMonitorMng extends MxModel{
	@Inject
	private IStrategyMonitorApi api;
	@Inject
	private MObjFactory of;
	
	private ObservableList<Indicator> list =FxUtils.newList();
	
	public void GetRealTimeMonitior(String market,String accountId,String securityId) throws MException {
		// Cleared before the call, so if the API throws MException the list stays empty rather
		// than keeping the previous query's indicators.
		list.clear();
		List<PStrategyMonitor.Indicator> result = api.GetRealTimeMonitior(market,accountId,securityId);
		result.forEach(item->{
			// Each proto indicator is wrapped in an entity made by the object factory and filled
			// from the proto, in the order the API returned them.
			Indicator indicator = of.create(Indicator.class);
			indicator.update(item);
			list.add(indicator);
		});
	}
	
	public ObservableList<Indicator> getList(){
		return this.list;
	}

}
