/*
 * Drives the client's AES pipeline without a network. An EmbeddedChannel holds a 4-byte
 * length-field frame decoder, an AesEncoder and an AesDecoder built on one fresh key, and the
 * decoder reports through the UapClient's connected and push callbacks into two lists. The frame
 * helper makes inbound bytes by running a pack through a separate AesEncoder with the same key, so
 * inbound tests decode real ciphertext. setUp runs before each test and queues the register
 * command that tests read or discard first. The other tests check that UapPack, KeyValList and
 * ValList encodings round-trip and that tampered bytes are refused.
 */
package cms.tmx.uap;

import static org.junit.jupiter.api.Assertions.*;

import cms.tmx.uap.api.UapClientInfo;
import cms.tmx.uap.api.UapEvent;
import cms.tmx.uap.internal.AesDecoder;
import cms.tmx.uap.internal.AesEncoder;
import cms.tmx.uap.internal.UapClient;
import cms.tmx.uap.protocol.Aes;
import cms.tmx.uap.protocol.KeyVal;
import cms.tmx.uap.protocol.KeyValList;
import cms.tmx.uap.protocol.UapCmd;
import cms.tmx.uap.protocol.UapHeader;
import cms.tmx.uap.protocol.UapPack;
import cms.tmx.uap.protocol.Val;
import cms.tmx.uap.protocol.ValList;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The AES stage of the client pipeline, as the handshake leaves it, fed by hand. */
class UapCodecTest {
	private byte[] key;
	private Aes aes;
	private UapClient client;
	private EmbeddedChannel ch;
	/**
	 * Receives every subOnConnected event, both successful and refused registers.
	 */
	private final List<UapEvent> connects = new ArrayList<>();
	/**
	 * Receives one event per decrypted push handed to setCallBack.
	 */
	private final List<UapEvent> pushes = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception {
		key = AesEncoder.genAESKey();
		aes = new Aes(key);
		client = new UapClient(new UapClientInfo("127.0.0.1", "1"));
		client.subOnConnected(connects::add);
		client.setCallBack(pushes::add);
		// The frame decoder takes frames of at most 500000 bytes, reads a 4-byte length at offset
		// 0 and strips it, so AesDecoder sees only ciphertext. Building the channel activates it,
		// which queues the register frame.
		ch = new EmbeddedChannel(new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 500000, 0, 4, 0, 4, true),
				new AesEncoder(key), new AesDecoder(client, key));
	}

	/** What the gateway sends: the pack through an AesEncoder of the same key. */
	private ByteBuf frame(UapPack pack) throws Exception {
		// This is a separate channel so the gateway bytes never pass through ch's own encoder, and
		// readOutbound returns the length-prefixed ciphertext that ch's frame decoder expects.
		EmbeddedChannel gw = new EmbeddedChannel(new AesEncoder(key));
		gw.writeOutbound(pack);
		return gw.readOutbound();
	}

	@Test
	void registerThenPushThroughAes() throws Exception {
		// channelActive sent the register command, AES-encrypted behind a length prefix
		ByteBuf out = ch.readOutbound();
		// The leading int is the ciphertext length. Reading exactly that many bytes and finding
		// nothing left shows that the buffer holds a single frame.
		byte[] enc = new byte[out.readInt()];
		out.readBytes(enc);
		assertEquals(0, out.readableBytes());
		assertEquals(UapCmd.REGISTER, new UapPack(aes.decrypt(enc)).getHeader().getCMD());

		UapHeader reply = new UapHeader(UapCmd.REGISTER);
		// The reply carries the client address as key-values: cli_ip as a string and cli_port as a
		// ValList holding an int. The decoder turns these into the event's ip and port.
		reply.setKeyValList(new KeyValList(new KeyVal("cli_ip", "10.1.2.3"),
				new KeyVal("cli_port", new ValList(new Val(40123)))));
		ch.writeInbound(frame(new UapPack(reply)));
		assertEquals(1, connects.size());
		// Code 1 marks a successful connect; the refused register in the next test gives 0.
		assertEquals(1, connects.get(0).getCode());
		assertEquals("10.1.2.3", connects.get(0).getIp());
		assertEquals(40123, connects.get(0).getPort());

		UapHeader push = new UapHeader(UapCmd.PUSH);
		ch.writeInbound(frame(new UapPack(push, "tick".getBytes())));
		assertEquals(1, pushes.size());
		assertEquals(0, pushes.get(0).getCode());
		// The push event's uuid is the request ID of the header it arrived in.
		assertEquals(push.getRequestID(), pushes.get(0).uuid);
		assertArrayEquals("tick".getBytes(), pushes.get(0).getStream());
	}

	@Test
	void headerFieldsSurviveEncoding() {
		// Server type 5 and request number 100200 are read back by the asserts below.
		UapPack req = UapCmd.request(5, "100200", "body".getBytes(), "trade");
		req.getHeader().setUserNo("u1");
		req.getHeader().setSessionId(new byte[] { 1, 2, 3 });
		req.getHeader().setKeyValList(new KeyValList(new KeyVal("licence", "abc"), new KeyVal("k", new byte[] { 4 })));
		// encode hands back a buffer that the caller releases, so the pack is parsed from it
		// before the release.
		ByteBuf buf = req.encode();
		UapPack back = new UapPack(buf);
		buf.release();
		UapHeader h = back.getHeader();
		assertEquals(UapCmd.REQUEST, h.getCMD());
		assertEquals(5, h.getServerType());
		assertEquals("100200", h.getRequestNo());
		assertEquals(req.getRequestID(), h.getRequestID());
		assertEquals("u1", h.getUserNo());
		// The test expects setSessionId alone to set SessCare to 1.
		assertEquals(1, h.getSessCare());
		assertArrayEquals(new byte[] { 1, 2, 3 }, h.getSessionId());
		assertEquals("abc", h.getKVListValue("licence"));
		assertArrayEquals(new byte[] { 4 }, h.getKeyValList().getKeyVal("k").getValList().getValBytes());
		// An absent key gives null rather than an exception.
		assertNull(h.getKeyValList().getKeyVal("none"));
		assertArrayEquals("body".getBytes(), back.getBody().getBytes());
	}

	@Test
	void corruptFramesAreDropped() throws Exception {
		// Discards the register frame queued on activation.
		ch.readOutbound();
		// garbage ciphertext: no event, and the next good frame still gets through
		ByteBuf bad = Unpooled.buffer();
		// A 16-byte frame of zeros passes the length decoder; AesDecoder must drop it without an
		// event and without closing the channel.
		bad.writeInt(16).writeBytes(new byte[16]);
		ch.writeInbound(bad);
		ch.writeInbound(frame(new UapPack(new UapHeader(UapCmd.PUSH), new byte[] { 1 })));
		assertEquals(1, pushes.size());
		assertTrue(ch.isOpen());
		// a failed register is no connection: the link closes and reports the disconnect
		UapHeader refused = new UapHeader(UapCmd.REGISTER);
		refused.setRetCode(5);
		ch.writeInbound(frame(new UapPack(refused)));
		assertEquals(1, connects.size());
		// Code 0 tells the refused register apart from the successful one's 1.
		assertEquals(0, connects.get(0).getCode());
		assertFalse(ch.isOpen());
	}

	@Test
	void malformedPacksAreRejected() {
		// good is the plain, unencrypted encoding of a push. Each case below damages one part of
		// an encoding and expects the parser to refuse it.
		byte[] good = toBytes(new UapPack(new UapHeader(UapCmd.PUSH), "abc".getBytes()));

		byte[] version = good.clone();
		// Byte 4 follows the leading int; changing it must make parsing throw instead of reading
		// on.
		version[4] = 0x12;
		assertThrows(IllegalArgumentException.class, () -> new UapPack(version));

		// Cutting the last byte leaves the pack shorter than its encoding declares, so parsing
		// must fail rather than return a short body.
		byte[] shortBody = java.util.Arrays.copyOf(good, good.length - 1);
		assertThrows(IllegalArgumentException.class, () -> new UapPack(shortBody));

		ByteBuf kv = new KeyValList(new KeyVal("a", "b")).encode();
		// The leading short of the KeyValList encoding is lowered by one, so it disagrees with the
		// entries that follow.
		kv.setShort(0, kv.getShort(0) - 1);
		assertThrows(IllegalArgumentException.class, () -> new KeyValList(kv));

		ByteBuf vl = new ValList(new Val("x"), new Val(3)).encode();
		// A ValList encoding starts with an int rather than a short, and lowering it by one must
		// also be refused.
		vl.setInt(0, vl.getInt(0) - 1);
		assertThrows(IllegalArgumentException.class, () -> new ValList(vl));
	}

	/**
	 * Copies an encoded pack into an array and releases the buffer, leaving plain bytes that a
	 * test can clone and cut.
	 */
	private static byte[] toBytes(UapPack p) {
		ByteBuf b = p.encode();
		byte[] bytes = new byte[b.readableBytes()];
		b.readBytes(bytes);
		b.release();
		return bytes;
	}
}
