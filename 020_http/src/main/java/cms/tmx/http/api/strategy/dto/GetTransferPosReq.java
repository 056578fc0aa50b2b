/*
 * Mutable request bean for a position-transfer query. It bundles the operator, market group, a
 * delta, and the source and destination position accounts, and its accessors pass the references
 * through unchanged.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

public class GetTransferPosReq {
	/**
	 * Fields are package-private, so classes in this package can read or write them without the
	 * accessors.
	 */
	OpUser opUser;
	String marketGroup;
	Delta delta;
	SrcPosAccnt srcPosAccnt;
	DstPosAccnt dstPosAccnt;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public Delta getDelta() {
		return delta;
	}

	public void setDelta(Delta delta) {
		this.delta = delta;
	}

	public SrcPosAccnt getSrcPosAccnt() {
		return srcPosAccnt;
	}

	public void setSrcPosAccnt(SrcPosAccnt srcPosAccnt) {
		this.srcPosAccnt = srcPosAccnt;
	}

	public DstPosAccnt getDstPosAccnt() {
		return dstPosAccnt;
	}

	public void setDstPosAccnt(DstPosAccnt dstPosAccnt) {
		this.dstPosAccnt = dstPosAccnt;
	}

}
