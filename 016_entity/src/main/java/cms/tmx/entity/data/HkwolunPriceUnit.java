/*
 * Looks up the minimum price step for a price from a list of price bands, each with a sequence
 * number, an exclusive floor, an inclusive ceiling and a unit, filled from reference-data groups
 * through update. The list and a scale cache keyed by price are static, so every caller shares
 * them. getScale reads the cache first and fills it from getPriceUnit on a miss; setList replaces
 * the bands and empties the cache.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PCcsRefdata;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.utils.DecimalUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 港股通股票投资个股价格最小变动单位分组
 */
public class HkwolunPriceUnit extends MxObject{
	/**
	 * 价格最小变动单位分组集合
	 */
	public static List<HkwolunPriceUnit> listUnit = new LinkedList<>();
	/**
	 * 最小变动单位小数位集合
	 */
	public static Map<Double, Integer> mapScale = new HashMap<Double, Integer>();
	/**
	 * 分组序号
	 */
	int groupSeq =1;
	/**
	 * 下限价格
	 */
	private double priceFloor =2.0;
	/**
	 * 上限价格
	 */
	private double priceCeiling =3.0;
	/**
	 * 最小变动单位
	 */
	private double priceUnit =4.0;
	
	
	/**
	 * Copies one reference-data group into this band; putting it into listUnit is done through
	 * setList.
	 */
	public void update(PCcsRefdata.HKStockPriceUnitGroup group) {
		setGroupSeq(group.getGroupSeq());
		setPriceFloor(group.getPriceFloor());
		setPriceCeiling(group.getPriceCeiling());
		setPriceUnit(group.getPriceUnit());
	}
	/**
	 * 获取个股最小变动单位
	 */
	public static double getPriceUnit(double price){
		Iterator<HkwolunPriceUnit> iterator = listUnit.iterator();
		while (iterator.hasNext()) {
			HkwolunPriceUnit hkwolunPriceUnit = iterator.next();
			// The floor is exclusive and the ceiling inclusive, so a price equal to a floor falls
			// into the band below it. When bands overlap, the first match in list order wins.
			if (hkwolunPriceUnit.getPriceFloor()<price && price<=hkwolunPriceUnit.getPriceCeiling()) {
				return hkwolunPriceUnit.getPriceUnit();
			}
		}
		// A price outside every band, or an empty list, gives a unit of 0.
		return 0.00;
	}
	/**
	 * 获取个股最小变动单位小数位，用于格式化价格
	 */
	public static int getScale(double price){
		// The key is the exact double price, so each distinct price queried adds one cache entry.
		Integer scale = mapScale.get(price);
		if (scale ==null) {
			// A price with no band is cached too, based on the unit of 0.
			scale =DecimalUtils.getScale(getPriceUnit(price));
			mapScale.put(price, scale);
		}
		return scale;
	}
	/**
	 * Replaces the groups and clears mapScale, so scales are computed again from the new
	 * groups.
	 */
	public static void setList(List<HkwolunPriceUnit> list) {
		listUnit = list;
		mapScale.clear();
	}

	public int getGroupSeq() {
		return groupSeq;
	}
	public void setGroupSeq(int groupSeq) {
		this.groupSeq = groupSeq;
	}

	public double getPriceFloor() {
		return priceFloor;
	}
	public void setPriceFloor(double priceFloor) {
		this.priceFloor = priceFloor;
	}

	public double getPriceCeiling() {
		return priceCeiling;
	}

	public void setPriceCeiling(double priceCeiling) {
		this.priceCeiling = priceCeiling;
	}

	public double getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(double priceUnit) {
		this.priceUnit = priceUnit;
	}
}
