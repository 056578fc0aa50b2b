/*
 * Checks the paged query helper, built by context injection with a two-thread pool placed under
 * the fixed query pool key. In each test, the page callback reports a total row count and records
 * each page's start row. It also throws on one chosen start row. The recorded set shows which
 * pages ran. The starts 1, 151 and 301 imply pages of 150 rows.
 */
package cms.tmx.query.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The paged query that the margin contract and position managers run: the first page on the
 * caller's thread, the following pages on the fixed query pool, returning when all are done.
 */
class QueryByPageTest {
	/**
	 * Two threads let later pages run side by side, and the pool is shut down after each test so
	 * no worker outlives it.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(2);

	@AfterEach
	void stop() {
		pool.shutdownNow();
	}

	@SuppressWarnings("unchecked")
	private QueryByPage<String, String, String> make() {
		IEclipseContext ctxt = EclipseContextFactory.create();
		ctxt.set(MxDict.FIXED_QUERY_POOL, pool);
		return ContextInjectionFactory.make(QueryByPage.class, ctxt);
	}

	/**
	 * Start rows begin at 1, so a failingStart of 0 matches no page and every page succeeds.
	 */
	private Set<Integer> startRows(int total, int failingStart) throws MException {
		// A concurrent set, because pages add from pool threads and the caller's thread at once;
		// it is sorted, so it can equal a TreeSet.
		Set<Integer> starts = new ConcurrentSkipListSet<>();
		make().queryByPage(page -> {
			page.setTotalRow(total);
			if (page.getStartRow() == failingStart) {
				throw new MException(-1, "page failed");
			}
			starts.add(page.getStartRow());
		});
		return starts;
	}

	@Test
	void everyPageIsQueriedBeforeItReturns() throws MException {
		assertEquals(new TreeSet<>(Arrays.asList(1, 151, 301)), startRows(400, 0));
	}

	@Test
	void pageBoundaries() throws MException {
		List<Integer> one = Arrays.asList(1);
		// 150 rows fill exactly one page, so no second page is queried.
		assertEquals(new TreeSet<>(one), startRows(150, 0));
		assertEquals(new TreeSet<>(Arrays.asList(1, 151)), startRows(300, 0));
		// One row past 300 needs a third page, starting at 301 and holding that single row.
		assertEquals(new TreeSet<>(Arrays.asList(1, 151, 301)), startRows(301, 0));
	}

	@Test
	void aFailingLaterPageLeavesTheOthers() throws MException {
		// The page at 151 throws, yet the pages at 1 and 301 are still recorded, and the query
		// returns without an exception.
		assertEquals(new TreeSet<>(Arrays.asList(1, 301)), startRows(400, 151));
	}

	@Test
	void aFailingFirstPageFailsTheQuery() {
		assertThrows(MException.class, () -> startRows(400, 1));
	}
}
