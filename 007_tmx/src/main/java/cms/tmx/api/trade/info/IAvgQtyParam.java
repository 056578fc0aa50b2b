package cms.tmx.api.trade.info;

import cms.tmx.api.data.IRefItem;

import java.util.List;

/**
 * Read-only parameter set: market group, day count, weight type, weight value and a list of
 * IRefItem entries.
 */
public interface IAvgQtyParam {

	public String getMarketGrp();

	public int getDayNum();

	public int getWeightType();

	public int getWeight();

	public List<IRefItem> getItems();

}
