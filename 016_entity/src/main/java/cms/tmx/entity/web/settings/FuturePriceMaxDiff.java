/*
 * Holds two double values, one for the dominant contract and one for non-prime contracts, plus an
 * int enable switch and a type string.
 */
package cms.tmx.entity.web.settings;


public class FuturePriceMaxDiff {
	private double dominantContract;
	/**
	 * An int rather than a boolean, so its meaning rests on the numbers callers store; it reads 0
	 * until set.
	 */
	private int enable;
	private double nonPrimeContract;
	private String type;

	public double getDominantContract() {
		return dominantContract;
	}

	public void setDominantContract(double dominantContract) {
		this.dominantContract = dominantContract;
	}

	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public double getNonPrimeContract() {
		return nonPrimeContract;
	}

	public void setNonPrimeContract(double nonPrimeContract) {
		this.nonPrimeContract = nonPrimeContract;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
