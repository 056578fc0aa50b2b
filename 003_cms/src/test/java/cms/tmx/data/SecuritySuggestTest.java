/*
 * Loads CCS reference data through RefDataMngImpl over the local gateway and feeds the stocks and
 * funds into a SecSuggest. It then checks what the suggestion returns for a full code, a code
 * fragment and a spell code. suggest wraps the text in a request that is never cancelled and
 * copies the result into a list.
 */
package cms.tmx.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.control.search.BaseAutoCompletion;
import cms.tmx.data.impl.RefDataMngImpl;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.entity.data.RefItem;

import cmx.tmx.data.IRefDataMng;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reference data as the program loads it (RefDataMngImpl over the UAP gateway), then a security
 * found through the trade screens' code suggestion.
 */
class SecuritySuggestTest {
	@TempDir
	Path dir;
	private DataFixture f;

	@BeforeEach
	void start() throws Exception {
		f = new DataFixture(dir);
	}

	@AfterEach
	void stop() {
		f.stop();
	}

	private static List<RefItem> suggest(SecSuggest sp, String text) {
		return new ArrayList<>(sp.call(new BaseAutoCompletion.ISuggestionRequest() {
			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public String getUserText() {
				return text;
			}
		}));
	}

	@Test
	void securityIsFoundByCodeAndSpellCode() {
		RefDataMngImpl refMng = f.make(RefDataMngImpl.class);
		assertTrue(refMng.loadRefData(IRefDataMng.REQ_TYPE_ALL, "CCS", "", ""));

		SecSuggest sp = new SecSuggest();
		// Only items of type STOCK and FUND are offered, so other seeded types never appear as
		// suggestions.
		sp.addPossibleSuggestions(refMng.getItems("STOCK", "FUND"));
		// A full six-digit code matches exactly one security.
		List<RefItem> found = suggest(sp, "600000");
		assertEquals(1, found.size());
		RefItem item = found.get(0);
		assertEquals("XSHG", item.getMarket());
		assertEquals("浦发银行", item.getName());
		assertEquals(100, item.getBuyUnit());
		assertEquals(0.01, item.getPriceUnit());
		assertEquals(item, refMng.getItem("XSHG", "600000"));

		// codes holding the input earlier come first, then the smaller code (the NEEQ stocks are CCS ones too)
		List<String> codes = new ArrayList<>();
		// 000 starts at position 0 in 000001 and 000002, at position 1 in 600000 and at position 2
		// in 430001 and 830002, and ties go to the smaller code, which gives the order asserted
		// below.
		suggest(sp, "000").forEach(r -> codes.add(r.getCode()));
		assertEquals(List.of("000001", "000002", "600000", "430001", "830002"), codes);

		// Letters are matched against the spell code, and only one security matches this input.
		found = suggest(sp, "wk");
		assertEquals(1, found.size());
		assertEquals("000002", found.get(0).getCode());
	}

}
