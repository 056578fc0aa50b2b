/*
 * Enumerates position status codes, each with a number and a Chinese description. getDes maps a
 * number to its description by scanning all constants, while toString fetches display text from
 * MxNode under the pos_status key instead of using des.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.MxNode;

public enum PosStatus {
	NORMAL(0,"无限售流通股"),	//	无限售流通股
	PERSONAL_RESTRICTED_SHARES_AFTER_LISTED(101,"挂牌后个人类限售股"),	//	挂牌后个人类限售股
	INCENTIVE_RESTRICTED(102,"股权激励限令股"),	//	股权激励限令股
	INSTITUTIONAL_RESTRICTED_SHARES_AFTER_LISTED(103,"挂牌后机构类限售股"),	//	挂牌后机构类限售股
	EXECUTIVE_LOCK(104,"高管锁定股"),	//	高管锁定股
	PERSONAL_RESTRICTED_SHARES_BEFORE_LISTED(105,"挂牌前个人类限售股"),	//	挂牌前个人类限售股
	INSTITUTIONAL_RESTRICTED_SHARES_BEFORE_LISTED(106,"挂牌前机构类限售股"),	//	挂牌前机构类限售股
	;
	
	private int value;
	private String des;
	
	/**
	 * Returns an empty string when no constant has the given number, so getDes(107) gives "".
	 */
	public static String getDes(int status)
	{
		 for(PosStatus posStatus : PosStatus.values()) {
			 if (posStatus.getValue() == status)
			 {
				 return posStatus.getDes();
			 }
		 }
		 return "";
	}
	
	private PosStatus(int value,String des) {
		this.value = value;
		this.des = des;
	}
	
	public int getValue() {
		return value;
	}
	/**
	 * The setters change the shared enum constant, so a new value affects getDes lookups
	 * everywhere in the program.
	 */
	public void setValue(int value) {
		this.value = value;
	}
	public String getDes() {
		return des;
	}
	public void setDes(String des) {
		this.des = des;
	}
	
	@Override
	public String toString() {
		MxNode node = new MxNode().load("pos_status", Integer.toString(this.getValue()));
		return node.getValue();
	}
}
