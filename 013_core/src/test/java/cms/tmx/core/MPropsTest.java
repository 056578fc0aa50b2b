/*
 * Tests MProps in two ways. One test loads a file that does not exist yet in a temporary
 * directory, changes, adds and deletes keys, then loads the same file into a second instance to
 * check what was written. The other test checks that the typed getters return the caller's
 * default.
 */
package cms.tmx.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MPropsTest {

	@TempDir
	Path dir;

	@Test
	void changesAreWrittenBackToTheLoadedFile() {
		File file = dir.resolve("user.properties").toFile();
		MProps props = new MProps();
		props.load(file);
		props.setValue("app_theme", "white-theme");
		props.setValues("request.saved.dirs", List.of("a", "b"));
		props.setValue("gone", 1);
		// A key that is set and then deleted must leave nothing behind, and the reload reads it as
		// an empty string.
		props.deleteValue("gone");

		MProps again = new MProps();
		again.load(file);
		assertEquals("white-theme", again.get("app_theme"));
		assertEquals(List.of("a", "b"), again.getValues("request.saved.dirs"));
		assertEquals("", again.get("gone"));
	}

	@Test
	void unparsableValuesGiveTheDefault() {
		MProps props = new MProps();
		// No file is loaded here, and "x" is not a number, so both numeric getters fall back to
		// the default they are given.
		props.setValue("n", "x");
		assertEquals(3, props.getInt("n", 3));
		assertEquals(1.5, props.getDouble("n", 1.5));
		assertEquals(true, props.getBool("missing", true));
	}
}
