/*
 * Splits one CCS entrust into copies made by the factory whose quantities sum to the original.
 * Each copy holds at most the per-order size after MathUtils.calCount adjusts it with the
 * RefItem's buy unit, or 100 when setRefItem was never called.
 */
package cms.tmx.trade.models;

import cms.tmx.entity.data.RefItem;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.utils.MathUtils;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsEntrustSplitModel {

	@Inject
	protected CcsEntrustFactory ef;

	private RefItem refItem;

	public void setRefItem(RefItem item) {
		refItem = item;
	}

	public List<CcsSingleEntrust> split(CcsSingleEntrust en, long singleQuantiy) {

		List<CcsSingleEntrust> list = new LinkedList<>();
		singleQuantiy = MathUtils.calCount(singleQuantiy, refItem != null ? refItem.getBuyUnit() : 100);
		// For example, with quantity 250 and a size of 100 after calCount, the loop yields 100,
		// 100 and 50. A zero size, or a quantity not above it, returns the original entrust
		// unsplit.
		if (singleQuantiy == 0 || en.getQuantity() <= singleQuantiy) {
			// do not split
			list.add(en);
			return list;
		}

		long assinged = 0;
		CcsSingleEntrust subEn;
		while (assinged < en.getQuantity()) {
			subEn = ef.createCcsSingle(en.getAcc(), en.getSecAcc());
			subEn.update(en);
			subEn.setQuantity(en.getQuantity() - assinged < singleQuantiy ? en.getQuantity() - assinged : singleQuantiy);
			list.add(subEn);
			assinged += subEn.getQuantity();
		}

		return list;
	}
}
