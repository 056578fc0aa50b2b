/*
 * Holds a file's name and bytes, read through its two getters.
 */
package cms.tmx.metrics.models;

/**
 * A file sent by a web page to be saved: its name and its bytes.
 */
public class FileResp {

	private String name;
	private byte[] value;

	public String getName() {
		return name;
	}

	public byte[] getValue() {
		return value;
	}
}
