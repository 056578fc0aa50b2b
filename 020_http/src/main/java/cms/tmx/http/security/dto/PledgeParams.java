/*
 * Holds pledge parameters as package-private fields with plain accessors and no validation.
 */
package cms.tmx.http.security.dto;

public class PledgeParams {
	double contractMultiplier;
	String regularShare;
	/**
	 * Read through isQualificationFlag, and false when never set.
	 */
	boolean qualificationFlag;
	/**
	 * An int that is not range-checked here and reads 0 when never set.
	 */
	int qualificationClass;
	/**
	 * Starts at 5 instead of 0, so an object whose face value is never set reports 5 until
	 * setFaceValue replaces it.
	 */
	double faceValue = 5;
	String impTime;
	public double getContractMultiplier() {
		return contractMultiplier;
	}
	public void setContractMultiplier(double contractMultiplier) {
		this.contractMultiplier = contractMultiplier;
	}
	public String getRegularShare() {
		return regularShare;
	}
	public void setRegularShare(String regularShare) {
		this.regularShare = regularShare;
	}
	public boolean isQualificationFlag() {
		return qualificationFlag;
	}
	public void setQualificationFlag(boolean qualificationFlag) {
		this.qualificationFlag = qualificationFlag;
	}
	public int getQualificationClass() {
		return qualificationClass;
	}
	public void setQualificationClass(int qualificationClass) {
		this.qualificationClass = qualificationClass;
	}
	public String getImpTime() {
		return impTime;
	}
	public void setImpTime(String impTime) {
		this.impTime = impTime;
	}
	public double getFaceValue() {
		return faceValue;
	}
	public void setFaceValue(double faceValue) {
		this.faceValue = faceValue;
	}
}
