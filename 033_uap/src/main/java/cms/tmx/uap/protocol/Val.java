/*
 * Encodes one typed value as a 4-byte size, a 1-byte type code and then size bytes of payload.
 * Strings are UTF-8, ints take the smallest of 1, 2, 4 or 8 bytes, floats are written as decimal
 * text and byte arrays are written as-is. decode and encode both record byteLength as 5 + size,
 * which ValList subtracts to find where the next value starts.
 */
package cms.tmx.uap.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.nio.ByteOrder;

public class Val {
	public static final int STRING = 1;
	public static final int INT = 2;
	public static final int FLOAT = 3;
	public static final int BYTES = 4;

	private int type;
	private String valStr;
	/**
	 * Held as a long so that 8-byte ints fit.
	 */
	private long valInt;
	private float valFloat;
	private byte[] valBytes;
	/**
	 * Stays 0 until decode or encode has run.
	 */
	private int byteLength;

	public int getByteLength() {
		return byteLength;
	}
	
	/**
	 * When isDecode is true the array is parsed as an encoded Val; when false it is stored by
	 * reference as a raw BYTES value.
	 */
	public Val(byte[] bytes,boolean isDecode) {
		if(isDecode){
			ByteBuf buf = Unpooled.wrappedBuffer(bytes);
			buf.order(ByteOrder.BIG_ENDIAN);
			decode(buf);
			buf.release();
		}else{
			type = BYTES;
			valBytes = bytes;
		}
	}

	/**
	 * Advances the reader index past this value's 5 + size bytes.
	 */
	public Val(ByteBuf buf) {
		buf.order(ByteOrder.BIG_ENDIAN);
		decode(buf);
	}

	public Val(String val) {
		this.type = STRING;
		this.valStr = val;
	}

	public Val(int val) {
		this.type = INT;
		this.valInt = val;
	}

	public Val(float val) {
		this.type = FLOAT;
		this.valFloat = val;
	}

	public int getType() {
		return type;
	}

	public String getValStr() {
		return valStr;
	}

	public long getValLong() {
		return valInt;
	}

	/**
	 * The cast keeps only the low 32 bits of an 8-byte value.
	 */
	public int getValInt() {
		return (int) valInt;
	}

	public float getValFloat() {
		return valFloat;
	}

	public byte[] getValBytes() {
		return valBytes;
	}
	
	/**
	 * Uses the default charset, whereas STRING values are decoded as UTF-8.
	 */
	public String getValBytesAsStr() {
		return new String(valBytes);
	}

	private void decode(ByteBuf buf) {

		// byteLength counts the 4-byte size and the 1-byte type as well as the payload. The bounds
		// check follows the type read, so size is compared with what is left after that 5-byte
		// prefix.
		int size = buf.readInt();
		byteLength = 5 + size;
		type = buf.readByte();
		if (size < 0 || size > buf.readableBytes()) {
			throw new IllegalArgumentException("Illegal val size, size=" + size);
		}
		switch (type) {
		case STRING:			
			byte[] bytes = new byte[size];			
			buf.readBytes(bytes);
			valStr = new String(bytes, CharsetUtil.UTF_8);
			break;
		case INT:
			// Only the exact sizes 1, 2, 4 and 8 are accepted. The signed reads sign-extend into
			// the long, so a byte 0xFF becomes -1.
			if (1 == size) {
				valInt = buf.readByte();
			} else if (2 == size) {
				valInt = buf.readShort();
			} else if (4 == size) {
				valInt = buf.readInt();
			} else if (8 == size) {
				valInt = buf.readLong();
			} else {
				throw new IllegalArgumentException("Illegal int size, size=" + size);
			}
			break;
		case FLOAT:
			byte[] bytes2 = new byte[size];
			buf.readBytes(bytes2);
			// Throws NumberFormatException if the text is not a number.
			valFloat = Float.parseFloat(new String(bytes2, CharsetUtil.UTF_8));
			break;
		case BYTES:
			valBytes = new byte[size];
			buf.readBytes(valBytes);
			break;

		default:
			throw new IllegalArgumentException("Illegal type:" + type);
		}
	}
	
	public ByteBuf encode(){
		ByteBuf buf=null;
		switch (type) {
		case STRING:
			byte[] bytes = valStr.getBytes(CharsetUtil.UTF_8);
			buf = Unpooled.buffer(5+bytes.length);
			buf.writeInt(bytes.length);
			buf.writeByte(Val.STRING);
			buf.writeBytes(bytes);
			byteLength = buf.capacity();
			return buf;
			
		case INT:
			// Example: 200 is outside byte range but fits a short, so it gets size 2 in a 7-byte
			// buffer (4 + 1 + 2).
			if (valInt>=-128 && valInt<=127) {
				buf = Unpooled.buffer(6);
				buf.order(ByteOrder.BIG_ENDIAN);
				buf.writeInt(1);
				buf.writeByte(Val.INT);
				buf.writeByte((int)valInt);
			} else if (valInt>=-32768 && valInt<=32767) {
				buf = Unpooled.buffer(7);
				buf.order(ByteOrder.BIG_ENDIAN);
				buf.writeInt(2);
				buf.writeByte(Val.INT);
				buf.writeShort((int)valInt);
			} else if (valInt>=Integer.MIN_VALUE && valInt<=Integer.MAX_VALUE) {
				buf = Unpooled.buffer(9);
				buf.order(ByteOrder.BIG_ENDIAN);
				buf.writeInt(4);
				buf.writeByte(Val.INT);
				buf.writeInt((int)valInt);
			} else if (valInt>=Long.MIN_VALUE && valInt<=Long.MAX_VALUE) {
				buf = Unpooled.buffer(13);
				buf.order(ByteOrder.BIG_ENDIAN);
				buf.writeInt(8);
				buf.writeByte(Val.INT);
				buf.writeLong(valInt);
			}
			byteLength = buf.capacity();
			return buf;
			
		case FLOAT:
			// Example: 1.5f becomes the text "1.5", 3 bytes, in an 8-byte buffer.
			byte[] bytes3 = String.valueOf(valFloat).getBytes();
			buf =  Unpooled.buffer(5+bytes3.length);
			buf.writeInt(bytes3.length);
			buf.writeByte(Val.FLOAT);
			buf.writeBytes(bytes3);
			byteLength = buf.capacity();
			return buf;
		case BYTES:
			buf = Unpooled.buffer(5+valBytes.length);
			buf.writeInt(valBytes.length);
			buf.writeByte(Val.BYTES);
			buf.writeBytes(valBytes);
			byteLength = buf.capacity();
			return buf;
		default:
			throw new IllegalArgumentException("Illegal type:" + type);
		}
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
		.append("Val").append(" [type=")
		.append(type).append(", valStr=")
		.append(valStr).append(", valInt=")
		.append(valInt).append(", valFloat=")
		.append(valFloat).append(", valBytes=")
		.append(valBytes!=null?new String(valBytes):null).append(", byteLength=")
		.append(byteLength)
		.append("]")
		.toString();
	}	

}
