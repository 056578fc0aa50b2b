/*
 * Snapshot of a RefItem's code, market and type, copied once in the constructor and read only
 * through getters, since there are no setters.
 */
package cms.tmx.entity.data;

/**
 * The part of a RefItem kept in the local store: enough to look the item up again.
 */
public class StoreRefItem {
	private String code;
	private String market;
	private String secType;

	/**
	 * Leaves all three fields null.
	 */
	public StoreRefItem() {
	}

	public StoreRefItem(RefItem ref) {
		this.code = ref.getCode();
		this.market = ref.getMarket();
		// RefItem's type is kept under the name secType.
		this.secType = ref.getType();
	}

	public String getCode() {
		return code;
	}

	public String getMarket() {
		return market;
	}

	public String getSecType() {
		return secType;
	}
}
