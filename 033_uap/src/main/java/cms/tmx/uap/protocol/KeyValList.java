/*
 * An ordered list of KeyVal entries. It is decoded by reading entries until the declared size is
 * used up, and encoded by encoding each entry first so their summed capacities give the size
 * prefix.
 */
package cms.tmx.uap.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The header's trailing key/value list: a 2-byte size of the entries that follow, then the
 * entries. An empty list is the 2-byte size 0.
 */
public class KeyValList {
	private List<KeyVal> list = new ArrayList<KeyVal>();

	public KeyValList(KeyVal... kvs) {
		list.addAll(Arrays.asList(kvs));
	}

	/**
	 * The entries must fill the declared size exactly.
	 */
	public KeyValList(ByteBuf buf) {
		buf.order(ByteOrder.BIG_ENDIAN);
		// The size is an unsigned 16-bit count of entry bytes, not of entries.
		int size = buf.readUnsignedShort();
		if (size > buf.readableBytes()) {
			throw new IllegalArgumentException("Illegal KeyValList size:" + size);
		}
		while (size > 0) {
			KeyVal kv = new KeyVal(buf);
			// If entries overrun the declared size, the count goes negative and the check below
			// throws. For example, a size of 10 with two 6-byte entries ends at -2.
			size -= kv.getByteLength();
			list.add(kv);
		}
		if (size != 0) {
			throw new IllegalArgumentException("Illegal KeyValList size:" + size);
		}
	}

	/**
	 * Returns the first entry with this key, or null.
	 */
	public KeyVal getKeyVal(String key) {
		// With duplicate keys, only the earliest one is ever returned.
		for (KeyVal kv : list) {
			if (kv.getKey().equals(key)) {
				return kv;
			}
		}
		return null;
	}

	public ByteBuf encode() {
		List<ByteBuf> bufs = new ArrayList<ByteBuf>();
		int size = 0;
		for (KeyVal kv : list) {
			ByteBuf b = kv.encode();
			// Each entry buffer's capacity is its exact encoded length, so the sum is the size
			// written ahead of the entries.
			size += b.capacity();
			bufs.add(b);
		}
		ByteBuf buf = Unpooled.buffer(2 + size);
		buf.writeShort(size);
		for (ByteBuf b : bufs) {
			buf.writeBytes(b);
			// Every entry buffer is released once copied, leaving the caller owning only the
			// returned buffer.
			b.release();
		}
		return buf;
	}

	@Override
	public String toString() {
		return "KeyValList " + list;
	}
}
