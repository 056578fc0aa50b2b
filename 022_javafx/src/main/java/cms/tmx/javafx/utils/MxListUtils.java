/*
 * Finds list elements by equals: get returns the stored match, or null for a null list or no
 * match, and has tests that result.
 */
package cms.tmx.javafx.utils;

import java.util.List;

public class MxListUtils {
	public static <T> boolean has(List<T> list, T obj) {
		if (get(list, obj) != null) { return true; }
		return false;
	}

	public static <T> T get(List<T> list, T obj) {
		if (list == null) { return null; }
		for (T t : list) {
			if (t.equals(obj)) { return t; }
		}
		return null;
	}

	public static <T> void lastToFirst(List<T> list) {
		if (list.isEmpty()) { return; }
		// Rotates by one, so [a, b, c] becomes [c, a, b].
		T t = list.remove(list.size() - 1);
		list.add(0, t);
	}
}
