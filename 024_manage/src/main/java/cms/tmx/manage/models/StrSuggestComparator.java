/*
 * Orders strings by natural, case-sensitive String order for StrSuggest; the stored owner is not
 * used by compare.
 */
package cms.tmx.manage.models;

import java.util.Comparator;

class StrSuggestComparator implements Comparator<String> {
	final BenchSuggest.StrSuggest owner;
	StrSuggestComparator(BenchSuggest.StrSuggest suggest) {
		owner = suggest;
	}
	@Override
	public int compare(String o1, String o2) {
		return o1.toString().compareTo(o2.toString());
	}
	
}
