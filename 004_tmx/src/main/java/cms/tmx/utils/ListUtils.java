/*
 * Splits a list into fixed-size pages and tests whether two lists hold the same elements
 * regardless of order.
 */
package cms.tmx.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

	/** 按size分页，如65条按30分为30、30、5 */
	public static <T> List<List<T>> split(List<T> list, int size) {
		List<List<T>> pages = new ArrayList<>();
		// size must be positive: with 0 the index never advances and the loop does not end.
		for (int i = 0; i < list.size(); i += size) {
			// Each page is copied out of subList, so a page does not change when the source list
			// does.
			pages.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return pages;
	}

	/** 两个列表元素相同（不计顺序）时为true，此时无需更新 */
	public static <T> boolean checkDiffrent(List<T> a, List<T> b) {
		// Two nulls give true; exactly one null gives false.
		if (a == null || b == null) {
			return a == b;
		}
		// How often an element repeats is not compared, so [1,1,2] and [1,2,2] give true.
		return a.size() == b.size() && a.containsAll(b) && b.containsAll(a);
	}
}
