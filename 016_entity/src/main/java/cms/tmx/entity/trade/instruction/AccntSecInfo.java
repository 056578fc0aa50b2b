/*
 * Holds one account's part of an instruction as JavaFX properties: the fund account, the investor,
 * the securities account, the quantities, the market, and the ids that link it to its instruction
 * and parent orders. update(Object) fills it from an instruction message, another instance, or
 * fund and security account settings. The two setting types each fill only part of the fields, so
 * applying both builds a fuller row. getBuilder writes the values back into an instruction
 * message. equals and hashCode use the fund account, info id and securities account, while sorting
 * uses the fund account and then the securities account.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.message.PInstruction;
import cms.tmx.datatype.proto.strategy.PFollowUp;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AccntSecInfo extends MxObject implements Comparable<AccntSecInfo>{
	private StringProperty accntId = new SimpleStringProperty("");//基金账号
	private StringProperty investorId = new SimpleStringProperty("");//简称,投资者编号
	private LongProperty orderQty = new SimpleLongProperty();//委托数量
	private LongProperty orderAvailableQuantity = new SimpleLongProperty();//可用委托数量
	/**
	 * Defaults to 1. No update path and not getBuilder touch it, so only its setter changes it.
	 */
	private IntegerProperty orderWeight = new SimpleIntegerProperty(1);//委托权重
	private StringProperty secAccntId = new SimpleStringProperty("");//证券账户号
	/**
	 * Unlike the other strings, this one starts as null, and getBuilder checks for null before
	 * writing the market id.
	 */
	private StringProperty market  = new SimpleStringProperty();//证券下单的交易所
	private StringProperty instructionId = new SimpleStringProperty("");//订单id
	private StringProperty infoId = new SimpleStringProperty("");//委托ID
	private StringProperty parentId = new SimpleStringProperty("");//父ID
	private StringProperty subParentId = new SimpleStringProperty("");//一级母单下单
	
	/**
	 * Dispatches on the runtime type. Unmatched objects and null leave the row unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof PInstruction.AccntSecInfo) {
			PInstruction.AccntSecInfo secInfo = PInstruction.AccntSecInfo.class.cast(obj);
			update(secInfo);
		} else if (obj instanceof AccntSecInfo) {
			update(AccntSecInfo.class.cast(obj));
		} else if (obj instanceof PFollowUp.FundAccountSetting) {
			update(PFollowUp.FundAccountSetting.class.cast(obj));
		} else if (obj instanceof PFollowUp.SecAccountSetting) {
			update(PFollowUp.SecAccountSetting.class.cast(obj));
		}
	}
	
	/**
	 * The account id keeps the full external text. The investor id drops every "_CNY" occurrence,
	 * so "F001_CNY" becomes "F001". replaceAll treats its argument as a regex, but this pattern
	 * contains no special characters.
	 */
	private void update(PFollowUp.FundAccountSetting accSecInfo) {
		setAccntId(accSecInfo.getExtFundAccntId());
		setInvestorId(accSecInfo.getExtFundAccntId().replaceAll("_CNY", ""));
	}
	
	/**
	 * Sets only the quantity and the securities account id, with "_CNY" removed the same way. The
	 * fund-side fields come from the fund account setting path.
	 */
	private void update(PFollowUp.SecAccountSetting accSecInfo) {
		setOrderQty(accSecInfo.getQty());
		setSecAccntId(accSecInfo.getExtSecAccntId().replaceAll("_CNY", ""));
	}
	
	/**
	 * Copies every property except orderWeight.
	 */
	private void update(AccntSecInfo accSecInfo) {
		setAccntId(accSecInfo.getAccntId());
		setInvestorId(accSecInfo.getInvestorId());
		setOrderQty(accSecInfo.getOrderQty());
		setSecAccntId(accSecInfo.getSecAccntId());
		setMarket(accSecInfo.getMarket());
		setInstructionId(accSecInfo.getInstructionId());
		setInfoId(accSecInfo.getInfoId());
		setParentId(accSecInfo.getParentId());
		setSubParentId(accSecInfo.getSubParentId());
		setOrderAvailableQuantity(accSecInfo.getOrderAvailableQuantity());
	}
	
	/**
	 * The message quantity is converted through a double and longValue, which truncates toward
	 * zero, so 150.9 becomes 150. Available quantity and order weight are not set here.
	 */
	private void update(PInstruction.AccntSecInfo accSecInfo) {
		setAccntId(accSecInfo.getAccntId());
		setInvestorId(accSecInfo.getInvestorId());
		setOrderQty(Double.valueOf(accSecInfo.getOrderQty()).longValue());
		setSecAccntId(accSecInfo.getSecAccntId());
		setMarket(accSecInfo.getMarketId());
		setInstructionId(accSecInfo.getInstructionId());
		setInfoId(accSecInfo.getInfoId());
		setParentId(accSecInfo.getParentId());
		setSubParentId(accSecInfo.getSubParentId());
	}

	
	/**
	 * Hashes the same three fields that equals compares, so equal rows share a hash code. Changing
	 * any of them while the row is in a hash set, or is a map key, changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accntId.get() == null) ? 0 : accntId.get().hashCode());
		result = prime * result + ((infoId.get() == null) ? 0 : infoId.get().hashCode());
		result = prime * result + ((secAccntId.get() == null) ? 0 : secAccntId.get().hashCode());
		return result;
	}

	/**
	 * Rows match only when fund account, info id and securities account are all equal, with null
	 * matching only null. Quantities, market and the other ids play no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AccntSecInfo other = (AccntSecInfo) obj;
		if (accntId.get() == null) {
			if (other.accntId.get() != null)
				return false;
		} else if (!accntId.get().equals(other.accntId.get()))
			return false;
		if (infoId.get() == null) {
			if (other.infoId.get() != null)
				return false;
		} else if (!infoId.get().equals(other.infoId.get()))
			return false;
		if (secAccntId.get() == null) {
			if (other.secAccntId.get() != null)
				return false;
		} else if (!secAccntId.get().equals(other.secAccntId.get()))
			return false;
		return true;
	}

	/**
	 * Returns a new builder for the caller to complete or build. Available quantity and order
	 * weight are not written, and the market id is set only when it is non-null.
	 */
	public PInstruction.AccntSecInfo.Builder getBuilder() {
		PInstruction.AccntSecInfo.Builder accSecB = PInstruction.AccntSecInfo.newBuilder();
		accSecB.setAccntId(getAccntId());
		accSecB.setInvestorId(getInvestorId());
		accSecB.setOrderQty(this.getOrderQty());
		accSecB.setParentId(this.getParentId());
		accSecB.setSubParentId(this.getSubParentId());
		accSecB.setSecAccntId(getSecAccntId());
		if (getMarket() != null) accSecB.setMarketId(getMarket());
		accSecB.setInstructionId(getInstructionId());
		accSecB.setInfoId(getInfoId());
		return accSecB;
	}
	
	public StringProperty accntIdProperty() { return accntId; }
	public String getAccntId() { return accntIdProperty().get(); }
	public void setAccntId(String accntId) {
		accntIdProperty().set(accntId);
	}
	
	public StringProperty investorIdProperty() { return investorId; }
	public String getInvestorId() { return investorIdProperty().get(); }
	public void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}
	
	public LongProperty orderQtyProperty() { return orderQty; }
	public long getOrderQty() { return orderQtyProperty().get(); }
	public void setOrderQty(long orderQty) {
		orderQtyProperty().set(orderQty);
	}
	/**
	 * Orders by fund account id and breaks ties with the securities account id. Info id plays no
	 * part here, so rows that differ only in info id sort as equal.
	 */
	@Override
	public int compareTo(AccntSecInfo o) {
		
		return getAccntId().compareTo(o.getAccntId())==0?getSecAccntId().compareTo(o.getSecAccntId()):getAccntId().compareTo(o.getAccntId());
	}
	public StringProperty secAccntIdProperty() { return secAccntId; }
	public String getSecAccntId() { return secAccntIdProperty().get(); }
	public void setSecAccntId(String secAccntId) {
		secAccntIdProperty().set(secAccntId);
	}
	public StringProperty marketProperty() { return market; }
	public String getMarket() { return marketProperty().get(); }
	public void setMarket(String market) {
		marketProperty().set(market);
	}
	public StringProperty instructionIdProperty() { return instructionId; }
	public String getInstructionId() { return instructionIdProperty().get(); }
	public void setInstructionId(String instructionId) {
		instructionIdProperty().set(instructionId);
	}
	public StringProperty infoIdProperty() { return infoId; }
	public String getInfoId() { return infoIdProperty().get(); }
	public void setInfoId(String infoId) {
		infoIdProperty().set(infoId);
	}
	public IntegerProperty orderWeightProperty() { return orderWeight; }
	public int getOrderWeight() { return orderWeightProperty().get(); }
	public void setOrderWeight(int orderWeight) {
		orderWeightProperty().set(orderWeight);
	}
	public StringProperty parentIdProperty() { return parentId; }
	public String getParentId() { return parentIdProperty().get(); }
	public void setParentId(String parentId) {
		parentIdProperty().set(parentId);
	}

	public final LongProperty orderAvailableQuantityProperty() {
		return this.orderAvailableQuantity;
	}
	

	public final long getOrderAvailableQuantity() {
		return this.orderAvailableQuantityProperty().get();
	}
	

	public final void setOrderAvailableQuantity(final long orderAvailableQuantity) {
		this.orderAvailableQuantityProperty().set(orderAvailableQuantity);
	}


	public StringProperty subParentIdProperty() {
		return subParentId;
	}


	public String getSubParentId() {
		return subParentIdProperty().get() ;
	}


	public void setSubParentId(String subParentId) {
		subParentIdProperty().set(subParentId);
	}


}
