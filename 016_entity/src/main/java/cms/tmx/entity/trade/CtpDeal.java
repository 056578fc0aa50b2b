/*
 * Extends the base deal with CTP fields, filled by update(Object) from one of three sources. The
 * first is an order execution message whose packed payload is unpacked as a CTP execution, the
 * second is another CtpDeal to copy, and the third is an execution summary that supplies only the
 * two flags. Each source goes through the base class update first, and the matching private update
 * then fills this class's fields. The three MxNode fields start out null and must be set before a
 * message arrives, because both message paths call setRaw on them.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.javafx.MxNode;

import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CtpDeal extends Deal {

	private MxNode ocFlag;

	private MxNode shFlag;

	private String portfolioId = "";

	private String ordDate = "";
	
	private String summary = "";
	
	private String ordTime = "";
	
	private MxNode dealType;
	
	private String exOcFlag = "";
	
	private String exShFlag = "";
	
	private static final Logger logger = LogManager.getLogger(CtpDeal.class);
	
	/**
	 * The base fields are updated before unpacking. If the payload is not a CTP execution, the
	 * exception is logged, the base data stays updated and the CTP fields keep their old values.
	 * Any other argument type is ignored.
	 */
	@Override
	public void update(Object obj) {
		try {
			if (obj instanceof POrderService.Execution) {
				super.update(obj);
				POrderService.Execution execution = POrderService.Execution.class.cast(obj);
				PCtpExtra.CTPExecution deal = execution.getObject().unpack(PCtpExtra.CTPExecution.class);
				update(deal);
			} else if (obj instanceof CtpDeal) {
				super.update(obj);
				update(CtpDeal.class.cast(obj));
			}
			else if (obj instanceof PAssetService.ExecutionsCollect) {
				PAssetService.ExecutionsCollect deal = 
						PAssetService.ExecutionsCollect.class.cast(obj);
				super.update(deal);
				update(deal);
			}
		} catch (InvalidProtocolBufferException e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void update(PCtpExtra.CTPExecution deal) {
		this.getOcFlag().setRaw(String.valueOf(deal.getOcFlag()));
		this.getShFlag().setRaw(String.valueOf(deal.getShFlag()));
		this.setPortfolioId(deal.getPortfolioId());
		this.setOrdDate(deal.getOrdDate());
		this.setSummary(deal.getSummary());
		this.setOrdTime(deal.getOrdTime());
		String ordDateTime = this.getOrdDateTime();
		// Appends the fractional seconds part of ordTime to the current ordDateTime, e.g.
		// "09:30:01.250" adds ".250"; a time without a dot leaves ordDateTime as it was.
		if (deal.getOrdTime().contains(".")) {
			ordDateTime += deal.getOrdTime().substring(deal.getOrdTime().indexOf("."));
		}
		this.setOrdDateTime(ordDateTime);
		// A difference over 1000 ms gives raw "2"; exactly 1000 ms or less gives "1".
		if (deal.getDiffTimeMs() > 1000) {
			this.getDealType().setRaw("2");
		} else {
			this.getDealType().setRaw("1");
		}
		this.setExOcFlag(this.getOcFlag().getValue());
		this.setExShFlag(this.getShFlag().getValue());
	}
	
	/**
	 * Stores the other deal's MxNode objects rather than copies, so both deals then share those
	 * nodes.
	 */
	private void update(CtpDeal deal) {
		this.setOcFlag(deal.getOcFlag());
		this.setShFlag(deal.getShFlag());
		this.setPortfolioId(deal.getPortfolioId());
		this.setOrdDate(deal.getOrdDate());
		this.setSummary(deal.getSummary());
		this.setOrdTime(deal.getOrdTime());
		this.setDealType(deal.getDealType());
		this.setExOcFlag(deal.getExOcFlag());
		this.setExShFlag(deal.getExShFlag());
	}
	
	/**
	 * A summary supplies only the two flags; portfolio, dates, summary text and deal type keep
	 * their previous values.
	 */
	private void update(PAssetService.ExecutionsCollect deal) {
		this.getOcFlag().setRaw(String.valueOf(deal.getOcFlag()));
		this.getShFlag().setRaw(String.valueOf(deal.getShFlag()));
		this.setExOcFlag(this.getOcFlag().getValue());
		this.setExShFlag(this.getShFlag().getValue());
	}
	
	public String getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getOrdDate() {
		return ordDate;
	}

	public void setOrdDate(String orderDate) {
		this.ordDate = orderDate;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getExOcFlag() {
		return exOcFlag;
	}

	public void setExOcFlag(String exOcFlag) {
		this.exOcFlag = exOcFlag;
	}

	public String getExShFlag() {
		return exShFlag;
	}

	public void setExShFlag(String exShFlag) {
		this.exShFlag = exShFlag;
	}

	public MxNode getOcFlag() {
		return ocFlag;
	}

	public void setOcFlag(MxNode ocFlag) {
		this.ocFlag = ocFlag;
	}

	public MxNode getShFlag() {
		return shFlag;
	}

	public void setShFlag(MxNode shFlag) {
		this.shFlag = shFlag;
	}
	
	public String getOrdTime() {
		return ordTime;
	}

	public void setOrdTime(String ordTime) {
		this.ordTime = ordTime;
	}

	public MxNode getDealType() {
		return dealType;
	}

	public void setDealType(MxNode dealType) {
		this.dealType = dealType;
	}

}
