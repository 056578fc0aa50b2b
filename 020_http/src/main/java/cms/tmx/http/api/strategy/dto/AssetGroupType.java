/*
 * Maps asset group kinds to the integer codes 0 to 3 and back again.
 */
package cms.tmx.http.api.strategy.dto;

public enum AssetGroupType {
	kAssetGroupTypeUndefine (0),
	kAccount (1),
	kProdcuct (2),
	kPortfolio (3);
	
	private int value;
	
	private AssetGroupType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * The code lives on the shared enum constant, so setValue changes what get matches for every
	 * caller.
	 */
	public void setValue(int v) {
		this.value = v;
	}
	
	/**
	 * Scans all constants for a matching code and falls back to kAssetGroupTypeUndefine, never
	 * null; for example, get(7) returns kAssetGroupTypeUndefine.
	 */
	public static AssetGroupType get(int value) {
		for (AssetGroupType item : AssetGroupType.values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		return kAssetGroupTypeUndefine;
	}
}
