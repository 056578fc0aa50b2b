/*
 * Holds one fee entry: an int type, a double amount and a currency string. The fields have package
 * access, so code in cms.tmx.http.query can read and write them without going through the
 * accessors.
 */
package cms.tmx.http.query;

/**
 * 费用信息
 */
public class MiscFee {
	/**
	 * 费用类型
	 */
	int miscFeeType;
	
	/**
	 * 费用金额
	 */
	double miscFeeAmt;
	
	/**
	 * 费用币种
	 */
	String miscFeeCurr;

	public int getMiscFeeType() {
		return miscFeeType;
	}

	public void setMiscFeeType(int miscFeeType) {
		this.miscFeeType = miscFeeType;
	}

	public double getMiscFeeAmt() {
		return miscFeeAmt;
	}

	public void setMiscFeeAmt(double miscFeeAmt) {
		this.miscFeeAmt = miscFeeAmt;
	}

	public String getMiscFeeCurr() {
		return miscFeeCurr;
	}

	public void setMiscFeeCurr(String miscFeeCurr) {
		this.miscFeeCurr = miscFeeCurr;
	}
	
	
}
