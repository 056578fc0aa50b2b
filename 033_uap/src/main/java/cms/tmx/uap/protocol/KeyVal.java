/*
 * One entry of the header's key/value list, built either from a key and value for sending or by
 * reading one from a buffer. byteLength links the two paths: KeyValList uses it to count down its
 * declared size while decoding.
 */
package cms.tmx.uap.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.nio.ByteOrder;

/**
 * One named entry of a header's key/value list, encoded as a 1-byte key length, the UTF-8 key and
 * then its ValList.
 */
public class KeyVal {
	private String key;
	private ValList valList;
	/**
	 * Stays 0 for an entry built from values until encode runs.
	 */
	private int byteLength;

	public KeyVal(String key, ValList valList) {
		this.key = key;
		this.valList = valList;
	}

	public KeyVal(String key, String value) {
		this(key, new ValList(new Val(value)));
	}

	public KeyVal(String key, byte[] value) {
		this(key, new ValList(new Val(value, false)));
	}

	public KeyVal(ByteBuf buf) {
		buf.order(ByteOrder.BIG_ENDIAN);
		// The length is one unsigned byte, so a key can take 0 to 255 bytes.
		int len = buf.readUnsignedByte();
		if (len > buf.readableBytes()) {
			throw new IllegalArgumentException("Illegal key length:" + len);
		}
		byte[] bytes = new byte[len];
		buf.readBytes(bytes);
		key = new String(bytes, CharsetUtil.UTF_8);
		valList = new ValList(buf);
		// For example, key "n" followed by a 5-byte value list takes 1 + 1 + 5 = 7 bytes.
		byteLength = 1 + len + valList.getByteLength();
	}

	public String getKey() {
		return key;
	}

	public ValList getValList() {
		return valList;
	}

	/**
	 * Bytes taken on the wire; set by decoding or encoding.
	 */
	public int getByteLength() {
		return byteLength;
	}

	public ByteBuf encode() {
		byte[] bytes = key.getBytes(CharsetUtil.UTF_8);
		ByteBuf vals = valList.encode();
		// The buffer is sized exactly, so capacity equals the encoded length that callers sum.
		ByteBuf buf = Unpooled.buffer(1 + bytes.length + vals.capacity());
		buf.writeByte(bytes.length);
		buf.writeBytes(bytes);
		buf.writeBytes(vals);
		// vals is copied into buf and then released; this buffer owns nothing else.
		vals.release();
		byteLength = buf.capacity();
		return buf;
	}

	@Override
	public String toString() {
		return "KeyVal [key=" + key + ", valList=" + valList + "]";
	}
}
