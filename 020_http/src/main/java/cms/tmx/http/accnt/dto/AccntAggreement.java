/*
 * Agreement record for an account, with account, cash account and securities account ids plus a
 * derived numeric type. initType maps the agreement id to a type group. equals and hashCode
 * compare only that type, so two agreements with different ids in the same group count as equal,
 * and one replaces the other in hash-based sets.
 */
package cms.tmx.http.accnt.dto;

public class AccntAggreement {

	private String aggreementId;
	private String aggreementType;
	private String aggreementName;
	private String expireDate;
	private String signedDate;
	/**
	 * Stays 0 until initType or setType runs; 0 is also what initType assigns to unrecognised ids.
	 */
	private int type = 0;// 默认
	private String accntId;
	private String cashAccntId;
	private String secAccntId;

	/**
	 * Uses only type, to match equals; for example, type 2 gives 31*1+2 = 33.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AccntAggreement other = (AccntAggreement) obj;
		if (type != other.type) {
			return false;
		}
		return true;
	}

	/**
	 * Groups ids in pairs: "1" or "2" gives 1, "3" or "4" gives 2, "5" or "6" gives 3, "B" or "C"
	 * gives 4, "D" or "E" gives 5, "Z" gives 6, and anything else gives 0. aggreementId must be
	 * set first, because switching on a null String throws NullPointerException.
	 */
	public void initType() {
		switch (this.getAggreementId()) {
		case "1":
		case "2":
			this.setType(1);
			break;
		case "3":
		case "4":
			this.setType(2);
			break;
		case "5":
		case "6":
			this.setType(3);
			break;
		case "B":
		case "C":
			this.setType(4);
			break;
		case "D":
		case "E":
			this.setType(5);
			break;
		case "Z":
			this.setType(6);
			break;
		default:
			this.setType(0);
		}
	}

	public String getAggreementId() {
		return aggreementId;
	}

	public void setAggreementId(String aggreementId) {
		this.aggreementId = aggreementId;
	}

	public String getAggreementType() {
		return aggreementType;
	}

	public void setAggreementType(String aggreementType) {
		this.aggreementType = aggreementType;
	}

	public String getAggreementName() {
		return aggreementName;
	}

	public void setAggreementName(String aggreementName) {
		this.aggreementName = aggreementName;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getSignedDate() {
		return signedDate;
	}

	public void setSignedDate(String signedDate) {
		this.signedDate = signedDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

}
