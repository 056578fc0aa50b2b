/*
 * Represents a stock in a rights issue as a RefItem, copying type, market, code, name and
 * subscription price from a RightsIssues record. It also keeps a market-code node and a map from
 * account IDs to this item's code.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.data.RefItem;
import cms.tmx.http.data.RightsIssues;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.util.HashMap;
import java.util.Map;

public class RationedStock extends RefItem{
	private MxNode nodeMarket = null;
	private double subPrice;
	
	/**
	 * addAccntId maps each account ID to getCode() as of that call, so an ID added before update()
	 * keeps the earlier code; a repeated ID just overwrites its entry.
	 */
	private Map<String,String> map = new HashMap<String,String>();
	public RationedStock()
	{
		MxNode node = MxNodeFactory.create("market_code", "");
		setNodeMarket(node);
	}
	public void update(RightsIssues rIssues){
		setType(rIssues.getInstrument().getSecurityType());
		setMarket(rIssues.getInstrument().getMarket());
		setCode(rIssues.getInstrument().getSecurityId());
		setName(rIssues.getInstrument().getSymbol());
		getNodeMarket().setRaw(rIssues.getInstrument().getMarket());
		
		//保存该代码的配股价格
		setSubPrice(rIssues.getSubscriptionPrice());
		
		//精度处理
		setScale(3);
	}
	
	public void addAccntId(String accntId)
	{
		map.put(accntId, this.getCode());
	}
	
	public MxNode getNodeMarket() {
		return nodeMarket;
	}
	public void setNodeMarket(MxNode nodeMarket) {
		this.nodeMarket = nodeMarket;
	}
	public Map<String, String> getMap() {
		return map;
	}
	public void setMap(Map<String, String> map) {
		this.map = map;
	}
	public double getSubPrice() {
		return subPrice;
	}
	public void setSubPrice(double subPrice) {
		this.subPrice = subPrice;
	}
	
}
