/*
 * Groups a batch of Sofp records with the market group they belong to; the list starts empty, so
 * records can be added through getSofps().
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.query.Sofp;

import java.util.ArrayList;
import java.util.List;

public class SOFPEvent {
	List<Sofp> sofps = new ArrayList<>();
	String marketGrp;
	
	public List<Sofp> getSofps() {
		return sofps;
	}
	public void setSofps(List<Sofp> sofps) {
		this.sofps = sofps;
	}
	public String getMarketGrp() {
		return marketGrp;
	}
	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}
	
}
