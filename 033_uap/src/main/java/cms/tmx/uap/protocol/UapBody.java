/*
 * Raw body bytes of a packet with their type, with no parsing of their content.
 */
package cms.tmx.uap.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Body of a UAP packet: BodyLen raw bytes of the type named by the header's BodyType. For
 * requests the bytes are the parser's event stream (its 40-byte head plus the payload).
 */
public class UapBody {
	public static final int DEFAULT_TYPE = 0;

	private int bodyType = DEFAULT_TYPE;
	private byte[] bytes;

	/**
	 * A body built this way always has type DEFAULT_TYPE.
	 */
	public UapBody(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Takes every readable byte of buf, which the caller sized to BodyLen.
	 */
	public UapBody(int bodyType, ByteBuf buf) {
		this.bodyType = bodyType;
		this.bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
	}

	public int getBodyType() {
		return bodyType;
	}

	public byte[] getBytes() {
		// Returns the held array itself, not a copy.
		return bytes;
	}

	public ByteBuf encode() {
		// Copies the bytes into a new buffer, so the pack can release it without affecting this
		// body.
		return Unpooled.copiedBuffer(bytes);
	}

	@Override
	public String toString() {
		return "UapBody [bodyType=" + bodyType + ", length=" + (bytes != null ? bytes.length : 0) + "]";
	}
}
