/*
 * Gives subclasses one BondFixture, built in a JUnit temporary directory before all their tests
 * and stopped after them. ref sets the three reference fields on any RefItem and returns that same
 * item.
 */
package cms.tmx.bond;

import cms.tmx.entity.data.RefItem;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** A test class of the bond screens: one fixture (BondFixture) for all its tests. */
public abstract class BondTest {
	@TempDir
	protected static Path dir;

	protected static BondFixture fx;

	@BeforeAll
	static void startFixture() throws Exception {
		fx = new BondFixture(dir);
	}

	@AfterAll
	static void stopFixture() {
		fx.stop();
	}

	/** The item as the reference data give it: code, market and type. */
	protected static <T extends RefItem> T ref(T item, String code, String market, String type) {
		item.setCode(code);
		item.setMarket(market);
		item.setType(type);
		return item;
	}
}
