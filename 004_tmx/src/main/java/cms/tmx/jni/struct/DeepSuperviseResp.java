/*
 * Fixed 4096-slot char and byte buffers that a native call fills, with usedLength giving how much
 * of them holds output.
 */
package cms.tmx.jni.struct;

/**
 * 穿透式监管本地库的输出缓冲：本地方法写入chars或bytes，并在usedLength中给出写入的长度。
 */
public class DeepSuperviseResp {
	private static final int SIZE = 4096;

	private char[] chars = new char[SIZE];
	private byte[] bytes = new byte[SIZE];
	private int usedLength;

	public char[] getChars() {
		return chars;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public int getUsedLength() {
		return usedLength;
	}
}
