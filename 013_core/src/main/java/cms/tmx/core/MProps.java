/*
 * Keeps a properties file and its in-memory copy in step. load remembers the file even when it
 * does not exist, so the first setValue creates it. Each setter rewrites the whole file through
 * save under the same lock. The typed getters parse the text and fall back to a default on absent
 * or malformed values.
 */
package cms.tmx.core;

import cms.tmx.core.utils.DesEncrypt;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A properties file (UTF-8): load reads it, and every change made through setValue, setValues or
 * deleteValue is written back to it at once. A missing key reads as "" (or the given default); a
 * list is kept as one value joined by "|".
 */
public class MProps extends Properties {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(MProps.class);
	private static final String LIST_SEP = "|";

	/**
	 * transient, so a deserialized copy has no file and its save writes nothing.
	 */
	private transient File file;

	/** Reads the file; a missing or unreadable file is logged and leaves the props empty. */
	public synchronized void load(File file) {
		this.file = file;
		if (file == null || !file.exists()) {
			logger.warn("props file not found: " + file);
			return;
		}
		// Read through a UTF-8 reader, unlike Properties.load(InputStream), which reads
		// ISO-8859-1.
		try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			load(in);
		} catch (IOException e) {
			logger.error("load props file failed: " + file, e);
		}
	}

	/** Writes all values to the file that was loaded; without one, nothing is written. */
	public synchronized void save() {
		if (file == null) {
			return;
		}
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
			// Properties.store still writes a date comment line before the entries.
			store(out, null);
		} catch (IOException e) {
			logger.error("save props file failed: " + file, e);
		}
	}

	public String get(String key) {
		return getProperty(key, "");
	}

	public String get(String key, String def) {
		return getProperty(key, def);
	}

	/** The value decrypted with DesEncrypt's default key; "" when absent or not decryptable. */
	public String getDesValue(String key) {
		// Any failure, bad Base64 text or a wrong key included, is logged and gives "".
		String v = get(key);
		if (v.isEmpty()) {
			return v;
		}
		try {
			return DesEncrypt.decrypt(v, DesEncrypt.DEFAULT_KEY);
		} catch (Exception e) {
			logger.error("decrypt props value failed: " + key, e);
			return "";
		}
	}

	public synchronized void setValue(String key, Object value) {
		if (value == null) {
			remove(key);
		} else {
			setProperty(key, String.valueOf(value));
		}
		save();
	}

	public synchronized void deleteValue(String key) {
		remove(key);
		save();
	}

	/** The "|"-separated parts of the value, empty parts left out. */
	public List<String> getValues(String key) {
		List<String> list = new ArrayList<String>();
		// split takes a regex, hence the escaped "|". "a||b" gives [a, b], and an absent key gives
		// an empty list.
		for (String s : get(key).split("\\" + LIST_SEP)) {
			if (!s.isEmpty()) {
				list.add(s);
			}
		}
		return list;
	}

	public void setValues(String key, List<String> values) {
		// A null list removes the key rather than storing "".
		setValue(key, values == null ? null : String.join(LIST_SEP, values));
	}

	public int getInt(String key, int def) {
		try {
			// " 7 " gives 7; an absent key reads "", which fails to parse and gives def.
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double getDouble(String key, double def) {
		try {
			return Double.parseDouble(get(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getBool(String key, boolean def) {
		String v = get(key).trim();
		// "" gives def; any text other than "true" in any case gives false.
		return v.isEmpty() ? def : Boolean.parseBoolean(v);
	}
}
