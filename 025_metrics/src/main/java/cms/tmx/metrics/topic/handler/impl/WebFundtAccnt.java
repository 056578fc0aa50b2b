/*
 * Flattens a CcsFundAccount and its SecAccount list into public fields, with one WebSecAccnt per
 * security account in list order.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;

import java.util.LinkedList;
import java.util.List;

class WebFundtAccnt {
	
	public String extAccntId = "";
	public String investorId = "";
	public String marketGrp = "";
	public String portfolioId = "";
	public String subAccntId = "";
	public String currency = "CNY";
	
	public List<WebSecAccnt> secAccnts;
	
	/**
	 * portfolioId and subAccntId keep their empty defaults; the "CNY" default is replaced by the
	 * fund's currency even when that is null.
	 */
	public WebFundtAccnt(CcsFundAccount fund,List<SecAccount> listSec) {
		this.extAccntId = fund.getExtAccntId();
		this.investorId = fund.getInvestId();
		this.marketGrp = fund.getMarketGrp();
		this.secAccnts = new LinkedList<>();
		this.currency = fund.getCurrency();
		listSec.forEach(sec ->{
			WebSecAccnt webSec = new WebSecAccnt(sec);
			this.secAccnts.add(webSec);
		});
	}
	
}
