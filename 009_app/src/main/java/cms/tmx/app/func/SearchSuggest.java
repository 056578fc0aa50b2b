/*
 * A search box entry that sorts and prints by its shown text: the parent name, a space, then the
 * name, or the name alone when there is no parent name.
 */
package cms.tmx.app.func;

/**
 * One entry of the function search box: a function module of the signed-in user, as the rights
 * service lists it in the core event's "user_func_list"; entries sort by the text they show.
 */
public class SearchSuggest extends cms.tmx.entity.SearchSuggest implements Comparable<SearchSuggest> {

	/**
	 * A null parent name counts as empty; a null name prints as "null" through String.valueOf
	 * rather than failing.
	 */
	private String text() {
		String parent = getParentName() == null ? "" : getParentName();
		return parent.isEmpty() ? String.valueOf(getName()) : parent + " " + getName();
	}

	@Override
	public int compareTo(SearchSuggest o) {
		// Sorting by the shown text puts the entries of one parent next to each other, with
		// entries that have no parent sorted by their own names.
		return text().compareTo(o.text());
	}

	@Override
	public String toString() {
		return text();
	}
}
