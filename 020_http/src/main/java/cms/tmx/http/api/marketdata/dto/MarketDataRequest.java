/*
 * Body sent by MarketDataApi.queryMarketData: the @type label, the calling user and the list of
 * instrument requests. The list starts empty, so callers can add to getInstrmtMdReq() directly
 * without setting it first.
 */
package cms.tmx.http.api.marketdata.dto;

import cms.tmx.http.api.OpUser;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MarketDataRequest {
	@SerializedName("@type")
    private String type = "type.googleapis.com/proto.MarketDataRequest";
    private OpUser opUser;
    /**
     * setInstrmtMdReq(null) replaces the empty list with null.
     */
    private List<InstrmtMDReq> instrmtMdReq = new ArrayList<>();
    
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public List<InstrmtMDReq> getInstrmtMdReq() {
		return instrmtMdReq;
	}
	public void setInstrmtMdReq(List<InstrmtMDReq> instrmtMdReq) {
		this.instrmtMdReq = instrmtMdReq;
	}
}
