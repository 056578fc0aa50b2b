/*
 * Writes one file in two AppendObjWriter sessions, one object first and then the same object
 * twice, and reads it all back with one plain ObjectInputStream opened at the start of the file.
 * Such a stream fails on a second stream header, so three reads can only succeed if the second
 * session continues the first session's stream.
 */
package cms.tmx.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppendObjWriterTest {
	/**
	 * JUnit creates this directory for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;

	/** A second session appends an object twice; one reader reads both sessions back. */
	@Test
	void aSecondSessionIsReadBackByOneReader() throws Exception {
		File file = dir.resolve("objs.dat").toFile();
		try (AppendObjWriter w = AppendObjWriter.getInstance(file)) {
			w.writeObject("a");
		}
		String b = "b";
		try (AppendObjWriter w = AppendObjWriter.getInstance(file)) {
			w.writeObject(b);
			// Writing the same String instance twice checks that a repeated object within one
			// appended session is also read back equal.
			w.writeObject(b);
		}
		List<Object> read = new ArrayList<>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			for (int i = 0; i < 3; i++) {
				read.add(in.readObject());
			}
		}
		assertEquals(List.of("a", "b", "b"), read);
	}
}
