/*
 * Wraps a fund's reference data: a FundInfo passed to update is first applied through the RefItem
 * base update, then kept whole as the info field that getInfo returns.
 */
package cms.tmx.entity.data;

import cms.tmx.http.data.FundInfo;

public class FundRefItem extends RefItem {

	private FundInfo info;

	@Override
	public void update(Object obj) {

		if (obj instanceof FundInfo) {
			super.update(FundInfo.class.cast(obj));
			update(FundInfo.class.cast(obj));
		} else if (obj instanceof FundRefItem) {
			update(FundRefItem.class.cast(obj));
		}
	}

	private void update(FundInfo info) {
		this.setInfo(info);
	}

	public void update(FundRefItem item) {

	}

	/**
	 * @return the info
	 */
	public FundInfo getInfo() {
		return info;
	}

	/**
	 * @param info
	 *            the info to set
	 */
	public void setInfo(FundInfo info) {
		this.info = info;
	}

}
