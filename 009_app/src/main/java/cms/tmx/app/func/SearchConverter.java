/*
 * Turns function suggestions into display text, with the parent name first when there is one;
 * non-function items give null, and fromString always returns null.
 */
package cms.tmx.app.func;

import javafx.util.StringConverter;

public class SearchConverter extends StringConverter<SearchSuggest>{

	@Override
	public SearchSuggest fromString(String string) {
		return null;
	}

	@Override
	public String toString(SearchSuggest info) {
		if(info.isFunc()){
			if(info.getParentName().isEmpty()){
				return info.getName();
			}else{
				return info.getParentName() + " " + info.getName();
			}
		}else{
			return null;
		}
	}

}
