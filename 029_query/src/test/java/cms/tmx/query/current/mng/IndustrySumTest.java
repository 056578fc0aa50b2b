/*
 * Checks that PositionCarriedForwardModel gives each position its security's industry. One order
 * is placed on 880072_CNY and the model is queried; once the new position shows up, every
 * position's industry is compared. The fixture is built once for the class over the seeded market
 * book and stopped afterwards.
 */
package cms.tmx.query.current.mng;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.instructions.WorkbenchFixture;
import cms.tmx.manage.ManageFixture;
import cms.tmx.query.current.models.PositionCarriedForwardModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.market.MarketUapBook;

/**
 * 行业持仓汇总 (its model, PositionCarriedForwardModel) on the seeded market: each position carries the
 * industry of its security, which the reference data answers, and a new position takes its security's.
 */
class IndustrySumTest {
	@TempDir
	static Path dir;

	private static ManageFixture fx;

	@BeforeAll
	static void start() throws Throwable {
		// Wired the same way as the other query tests, through QueryJobsTest.wired.
		fx = QueryJobsTest.wired(new ManageFixture(dir, new MarketUapBook()));
		fx.ctxt.get(IBaseApi.class).setPostId("POST0001"); // as sign-in does: the user's accounts are those of the post
	}

	@AfterAll
	static void stop() {
		fx.stop();
	}

	/**
	 * 688981 bought on 880072_CNY (at its up limit: it crosses the ask and fills) is under 电子, beside the
	 * seeded 600000 and 000001 (银行) and 510300 (基金) of 880005_CNY; its seeded bond 019666 has none.
	 */
	@Test
	void eachPositionTakesItsSecuritysIndustry() throws Throwable {
		QueryJobsTest.place(fx.make(CcsEntrustFactory.class), "880072_CNY", QueryJobsTest.shanghaiAccount(fx.book, "880072_CNY"), "688981", 49, 53.46, 200);
		PositionCarriedForwardModel model = fx.make(PositionCarriedForwardModel.class);
		model.query();
		// The new position is waited for rather than read straight after query(), and only then is
		// the list taken.
		WorkbenchFixture.waitFor(() -> model.getList().stream().anyMatch(p -> "688981".equals(p.getSecId())));
		Map<String, String> industries = new TreeMap<>();
		// A TreeMap orders the ids, so toString() has a fixed form; 019666 has no industry and
		// shows as null.
		model.getList().forEach(p -> industries.put(p.getSecId(), p.getIndustry()));
		assertEquals("{000001=银行, 019666=null, 510300=基金, 600000=银行, 688981=电子}", industries.toString());
	}
}
