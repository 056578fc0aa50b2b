/*
 * Gives each margin test a new MarginFixture in its own temporary directory, and stops the fixture
 * after the test.
 */
package cms.tmx.margin;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A test of a margin job: a fresh MarginFixture in a temporary working directory per test. */
public abstract class MarginJobTest {
	@TempDir
	Path dir;

	protected MarginFixture fx;

	@BeforeEach
	void start() throws Exception {
		// JUnit injects dir before BeforeEach methods run, so it is already set here.
		fx = new MarginFixture(dir);
	}

	@AfterEach
	void stop() {
		fx.stop();
	}
}
