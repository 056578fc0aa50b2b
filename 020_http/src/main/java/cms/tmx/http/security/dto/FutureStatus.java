/*
 * Records a futures contract's status: a base price, a main-contract flag and a delayed-delivery
 * int, each set independently.
 */
package cms.tmx.http.security.dto;

public class FutureStatus {
	double listedBasePrice;
	/**
	 * A boxed Boolean, so it stays null until set, where a primitive flag would default to false.
	 */
	Boolean isMainContract;
	private int isDelayedDelivery;

	public double getListedBasePrice() {
		return listedBasePrice;
	}

	public void setListedBasePrice(double listedBasePrice) {
		this.listedBasePrice = listedBasePrice;
	}

	public Boolean getIsMainContract() {
		return isMainContract;
	}

	public void setIsMainContract(Boolean isMainContract) {
		this.isMainContract = isMainContract;
	}

	public int getIsDelayedDelivery() {
		return isDelayedDelivery;
	}

	public void setIsDelayedDelivery(int isDelayedDelivery) {
		this.isDelayedDelivery = isDelayedDelivery;
	}
}
