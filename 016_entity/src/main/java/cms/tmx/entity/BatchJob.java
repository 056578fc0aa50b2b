/*
 * A plain holder that pairs a batch job's ImportAccountData with its market, market group,
 * operating user and a numeric status. It has only getters and setters and neither checks nor
 * defaults anything, so unset references stay null and batchStatus starts at 0.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.PBase;
import proto.trade.BatchjobService;

public class BatchJob {
	private int batchStatus;
	private BatchjobService.ImportAccountData job;
	private String market;
	private String marketGrp;
	private PBase.OpUser opUser;

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public BatchjobService.ImportAccountData getJob() {
		return job;
	}

	public void setJob(BatchjobService.ImportAccountData job) {
		this.job = job;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMarketGrp() {
		return marketGrp;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}

	public PBase.OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(PBase.OpUser opUser) {
		this.opUser = opUser;
	}
}
