/*
 * Frames a complete UAP message as a 4-byte big-endian header length, the header bytes from
 * UapHeader, then BodyLen body bytes handled by UapBody. Decoding hands the header to UapHeader,
 * then copies exactly BodyLen bytes for UapBody. Encoding runs the other way: the body is encoded
 * first so its length and type are in the header before the header is serialized.
 */
package cms.tmx.uap.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;

public class UapPack implements Pack{
	private UapHeader header;
	private UapBody body;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private long lastTime;
	
	public UapPack(UapHeader header, UapBody body) {
		this.header = header;
		this.body = body;
	}

	public UapPack(UapHeader header) {
		this.header = header;
	}

	public UapPack(UapHeader header, byte[] bodyBytes) {
		this.header = header;
		this.body = new UapBody(bodyBytes);
	}

	public UapPack(byte[] bytes) {
		ByteBuf buf = Unpooled.wrappedBuffer(bytes);
		decode(buf);
		buf.release();
	}

	/**
	 * Reads from the buffer's reader index; the caller keeps ownership of buf.
	 */
	public UapPack(ByteBuf buf) {
		decode(buf);
	}

	private void decode(ByteBuf buf) {
		buf.order(ByteOrder.BIG_ENDIAN);
		// Counts header bytes only; the 4-byte prefix itself is not included.
		int hsize = buf.readInt();
		header = new UapHeader(buf, hsize);
		// A BodyLen of 0, including the 0 the header forces for a positive RetCode, leaves body
		// null.
		if (header.getBodyLen() > 0) {
			if (header.getBodyLen() > buf.readableBytes()) {
				throw new IllegalArgumentException("Illegal body length:" + header.getBodyLen());
			}
			ByteBuf buf2 = Unpooled.buffer(header.getBodyLen());
			buf.readBytes(buf2);
			body = new UapBody(header.getBodyType(), buf2);
			buf2.release();
		}
	}

	@Override
	public ByteBuf encode() {
		if(body == null){
			ByteBuf buf = header.encode();
			ByteBuf buf2 = Unpooled.buffer(4+buf.capacity());
			buf2.writeInt(buf.capacity());
			buf2.writeBytes(buf);
			buf.release();
			return buf2;
		}else{
			// Example: a 56-byte header with a 10-byte body gives a 4 + 56 + 10 = 70-byte frame.
			ByteBuf bodyBuf = body.encode();
			header.setBodyLen(bodyBuf.capacity());
			header.setBodyType(body.getBodyType());
			ByteBuf buf = header.encode();
			ByteBuf buf2 = Unpooled.buffer(4 + buf.capacity() + bodyBuf.capacity());

			buf2.writeInt(buf.capacity());
			buf2.writeBytes(buf);
			buf2.writeBytes(bodyBuf);
			
			buf.release();
			bodyBuf.release();
			
			return buf2;
		}
		
	}

	@Override
	public int getServerType() {
		return header.getServerType();
	}

	@Override
	public String getRequestID() {
		return header.getRequestID();
	}

	public UapHeader getHeader() {
		return header;
	}

	public UapBody getBody() {
		return body;
	}

	public boolean isSuccess() {

		return header.isSuccess();
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("Pack [header=").append(header)
				.append(", body=").append(body)
				.append("]")
				.toString();
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

}
