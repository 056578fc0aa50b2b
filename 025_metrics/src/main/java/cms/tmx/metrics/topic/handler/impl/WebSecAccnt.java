/*
 * Copies a SecAccount's external id, investor security id and exchange raw value into public
 * strings; subSecAccntId stays empty.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.entity.SecAccount;

class WebSecAccnt {
	public String secAccntId = "";
	public String subSecAccntId = "";
	public String investorSecId = "";
	public String market = "";
	
	public WebSecAccnt(SecAccount sec){
		this.secAccntId = sec.getExtSecAccntId();
		this.investorSecId = sec.getInverstorSecId();
		this.market = sec.getExchange().getRaw();
	}
}
