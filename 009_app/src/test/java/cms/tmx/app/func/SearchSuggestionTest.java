/*
 * Reads a fixed JSON function list through Gson, hands it to SearchSuggestion, runs a search with
 * a request that is never cancelled, and turns each hit into a string with SearchConverter. The
 * tests then compare those strings in the order the search returned them. They expect that an
 * entry whose func flag is false never appears.
 */
package cms.tmx.app.func;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.control.search.BaseAutoCompletion;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The function search box: the user's function list (as the rights service writes it) is read
 * the way TopPart reads it, and typed text finds the functions by name or by parent name.
 */
class SearchSuggestionTest {

	/**
	 * There are four entries: two top-level functions, one child whose parentName names the first,
	 * and one entry with func false. The first test's expected string shows that the child is
	 * rendered with its parent's name in front.
	 */
	private static final String FUNCS = "[{\"name\":\"普通交易\",\"partId\":\"p.trade\",\"type\":\"part\",\"controlId\":\"\",\"func\":true,\"parentName\":\"\"},"
			+ "{\"name\":\"撤单\",\"partId\":\"p.trade\",\"type\":\"part\",\"controlId\":\"cms.x\",\"func\":true,\"parentName\":\"普通交易\"},"
			+ "{\"name\":\"用户管理\",\"partId\":\"p.user\",\"type\":\"part\",\"controlId\":\"\",\"func\":true,\"parentName\":\"\"},"
			+ "{\"name\":\"交易日志\",\"partId\":\"p.log\",\"type\":\"part\",\"controlId\":\"\",\"func\":false,\"parentName\":\"\"}]";

	/**
	 * The suggestion source is built anew on every call, so no state carries over from one search
	 * to the next.
	 */
	private static List<String> search(String text) {
		List<SearchSuggest> list = new Gson().fromJson(FUNCS, new TypeToken<List<SearchSuggest>>() {
		}.getType());
		SearchSuggestion s = new SearchSuggestion();
		s.addPossibleSuggestions(list);
		SearchConverter cvt = new SearchConverter();
		List<String> found = new ArrayList<>();
		for (SearchSuggest f : s.call(new BaseAutoCompletion.ISuggestionRequest() {
			public boolean isCancelled() {
				return false;
			}

			public String getUserText() {
				return text;
			}
		})) {
			found.add(cvt.toString(f));
		}
		return found;
	}

	@Test
	void typedTextFindsFunctionsByNameOrParentInTheirOrder() {
		// Padding the text with spaces does not change the hits. The child is found together with
		// its parent, and both come back in list order.
		assertEquals(List.of("普通交易", "普通交易 撤单"), search(" 交易 "));
		assertEquals(List.of("用户管理"), search("用户"));
	}

	@Test
	void entriesThatAreNoFunctionsAreNeverFound() {
		// Only the func-false entry contains this text, so the search must find nothing.
		assertEquals(List.of(), search("日志"));
	}
}
