/*
 * Keeps CtpDeal's data but makes each instance equal only to itself.
 */
package cms.tmx.entity.trade;

public class CtpDealSum extends CtpDeal {

	@Override
	public int hashCode() {
		return hashCodeObj();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return false;
	}
}
