/*
 * Runs the real UapClient against a Netty gateway stub on a loopback port. Each test gets a fresh
 * server and client. The gateway records the header values it receives in seen for the test to
 * check, and scripts its replies by command and request number. Pushes the client receives are
 * collected in pushes.
 */
package cms.tmx.uap;

import static org.junit.jupiter.api.Assertions.*;

import cms.tmx.core.MException;
import cms.tmx.uap.api.UapClientInfo;
import cms.tmx.uap.api.UapEvent;
import cms.tmx.uap.api.UapUtils;
import cms.tmx.uap.internal.UapClient;
import cms.tmx.uap.protocol.Aes;
import cms.tmx.uap.protocol.KeyVal;
import cms.tmx.uap.protocol.KeyValList;
import cms.tmx.uap.protocol.Rsa;
import cms.tmx.uap.protocol.UapCmd;
import cms.tmx.uap.protocol.UapHeader;
import cms.tmx.uap.protocol.UapPack;
import cms.tmx.uap.protocol.Val;
import cms.tmx.uap.protocol.ValList;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client against a loopback gateway written here from the client's side of the protocol: RSA
 * handshake with the configured key, the gateway's own key sent in two parts, the AES switch,
 * register, then calls.
 */
class UapClientTest {
	/**
	 * Two RSA pairs. The first is the configured key, with its public half given to the client.
	 * The gateway's pair is sent by the gateway in the middle of the handshake.
	 */
	private static String firstPub, firstPriv, gwPub, gwPriv;
	private EventLoopGroup group;
	private Channel server;
	/**
	 * Concurrent because the gateway writes it on the event-loop thread while the test thread
	 * reads it.
	 */
	private final Map<String, Object> seen = new ConcurrentHashMap<>();
	private final List<UapEvent> pushes = new CopyOnWriteArrayList<>();
	private UapClient client;
	/**
	 * Volatile because it is set on the test thread and read on the event-loop thread.
	 */
	private volatile boolean dropAtRegister;

	@BeforeAll
	static void keys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair a = g.generateKeyPair(), b = g.generateKeyPair();
		Base64.Encoder e = Base64.getEncoder();
		firstPub = e.encodeToString(a.getPublic().getEncoded());
		firstPriv = e.encodeToString(a.getPrivate().getEncoded());
		gwPub = e.encodeToString(b.getPublic().getEncoded());
		gwPriv = e.encodeToString(b.getPrivate().getEncoded());
	}

	@BeforeEach
	void start() throws Exception {
		group = new NioEventLoopGroup(1);
		server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						// Frames carry a 4-byte big-endian length at offset 0 that is stripped
						// before the handler sees them, with frames capped at 500000 bytes; send
						// below writes the same framing.
						ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 500000, 0, 4, 0, 4, true),
								new Gateway());
					}
				}).bind("127.0.0.1", 0).sync().channel();
		client = new UapClient(info(((InetSocketAddress) server.localAddress()).getPort()));
		client.setCallBack(pushes::add);
	}

	@AfterEach
	void stop() {
		// Close only after a successful init; the error tests never connect.
		if (client.isConnected()) {
			client.close();
		}
		group.shutdownGracefully();
	}

	private static UapClientInfo info(int port) {
		UapClientInfo info = new UapClientInfo("127.0.0.1", String.valueOf(port));
		info.setRsaKey(firstPub);
		info.setMD5("client-md5");
		info.setProxyData("", "", "", "", "");
		info.setTimeOut(5);
		return info;
	}

	private static UapEvent call(String function, String name, String body) {
		UapEvent e = new UapEvent();
		// Every call targets server type 3, and the stub does not look at it.
		e.setServerType(3);
		e.setFunction(function);
		e.SetName(name);
		e.setStream(body.getBytes());
		return e;
	}

	@Test
	void handshakeThenCall() throws Throwable {
		client.init();
		assertTrue(client.isConnected());
		// The configured MD5 travels as the licence, and the MAC address as client_uuid.
		assertEquals("client-md5", seen.get("licence"));
		assertEquals(UapUtils.getMAC(), seen.get("client_uuid"));

		UapEvent res = client.synCall(call("100", "trade", "hello"));
		assertEquals(0, res.getCode());
		assertNotNull(res.uuid);
		assertArrayEquals("echo:hello".getBytes(), res.getStream());
		assertEquals("100", seen.get("request_no"));
	}

	@Test
	void loginSessionGoesOnLaterCalls() throws Throwable {
		client.init();
		UapEvent login = call("101", null, "pwd");
		login.setUserID("u1");
		assertEquals(0, client.login(login).getCode());
		client.synCall(call("100", "trade", "x"));
		// The session id from the login reply, and the login's user id as user_no, ride on the
		// later request.
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) seen.get("session"));
		assertEquals("u1", seen.get("user_no"));
	}

	@Test
	void subscribeThenPush() throws Throwable {
		client.init();
		assertEquals(0, client.subscribe(call("192", null, "sub")).getCode());
		// Subscribe carries the client's own ID as device_id.
		assertEquals(client.getInfo().getID(), seen.get("device_id"));
		// The push arrives asynchronously; the loop polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && pushes.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, pushes.size());
		assertArrayEquals("tick".getBytes(), pushes.get(0).getStream());
	}

	@Test
	void callErrors() throws Throwable {
		// Before init, a call returns the not-connected code instead of throwing.
		assertEquals(UapClient.ERROR_NOT_CONNECTED, client.synCall(call("100", "trade", "x")).getCode());
		client.init();
		assertEquals(UapClient.ERROR_INPUT, client.synCall(call("", null, "x")).getCode());
		// The same gateway code maps differently by name: "default" gives UAP_DISCONNECTED and
		// "trade" gives NOT_CONNECTED.
		assertEquals(UapClient.ERROR_UAP_DISCONNECTED, client.synCall(call("expired", "default", "x")).getCode());
		assertEquals(UapClient.ERROR_NOT_CONNECTED, client.synCall(call("expired", "trade", "x")).getCode());
		// A gateway failure keeps the gateway's own code, and its error_msg becomes the message.
		UapEvent failed = client.synCall(call("failed", "trade", "x"));
		assertEquals(77, failed.getCode());
		assertEquals("no such method", failed.getMessage());
		// A 1-second timeout makes the unanswered "silent" call end quickly with ERROR_TIME_OUT.
		client.getInfo().setTimeOut(1);
		assertEquals(UapClient.ERROR_TIME_OUT, client.synCall(call("silent", "trade", "x")).getCode());
	}

	@Test
	void initFailsWithoutGateway() throws Exception {
		int port = ((InetSocketAddress) server.localAddress()).getPort();
		// The server is closed before the client tries to connect, so init fails and reports the
		// port in failed_port.
		server.close().sync();
		UapClient c = new UapClient(info(port));
		MException e = assertThrows(MException.class, c::init);
		assertEquals(UapClient.ERROR_GENERAL, e.getCode());
		assertEquals(port, e.getEvent().getInt("failed_port"));
		assertFalse(c.isConnected());
	}

	@Test
	void initFailsWhenTheGatewayDropsTheLinkAtRegister() {
		// The gateway closes the link instead of answering REGISTER, so init throws and the client
		// stays disconnected.
		dropAtRegister = true;
		assertThrows(MException.class, client::init);
		assertFalse(client.isConnected());
	}

	/** The gateway side of one connection. */
	private class Gateway extends SimpleChannelInboundHandler<ByteBuf> {
		/**
		 * The cipher state follows the handshake. It starts with the first private key and
		 * switches to the gateway's private key once the key parts are sent. Once aes is set,
		 * every frame in both directions uses AES.
		 */
		private Rsa rsa = new Rsa(firstPriv.getBytes());
		private Aes aes;

		Gateway() throws Exception {
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
			byte[] bytes = ByteBufUtil.getBytes(frame);
			UapPack req = new UapPack(aes != null ? aes.decrypt(bytes) : rsa.decrypt(bytes));
			UapHeader h = req.getHeader();
			switch (h.getCMD()) {
			case UapCmd.AUTH_DATA:
				seen.put("licence", h.getKVListValue("licence"));
				seen.put("client_uuid", h.getKVListValue("client_uuid"));
				send(ctx, reply(req, 0));
				break;
			case UapCmd.GET_RSA_KEY:
				// The gateway's public key text is split into halves sent with n = 2, then n = 1.
				// A 2048-bit X.509 key is 294 bytes, which is 392 Base64 characters, so each part
				// is 196 characters.
				int half = gwPub.length() / 2;
				send(ctx, keyPart(req, gwPub.substring(0, half), 2));
				send(ctx, keyPart(req, gwPub.substring(half), 1));
				// The switch comes after both sends, so the key parts still go out under the first
				// key, and the next frame from the client is read with the gateway's key.
				rsa = new Rsa(gwPriv.getBytes());
				break;
			case UapCmd.SEND_AES_KEY:
				byte[] key = h.getKeyValList().getKeyVal("crypto_key").getValList().getValBytes();
				// The ack goes out before aes is set, so it is still RSA-encrypted; everything
				// after it uses AES.
				send(ctx, reply(new UapPack(new UapHeader(UapCmd.REPLY_ACK)), 0));
				aes = new Aes(key);
				break;
			case UapCmd.REGISTER:
				if (dropAtRegister) {
					ctx.close();
					break;
				}
				UapPack r = reply(req, 0);
				// The register reply carries the address the gateway saw, as a string and an
				// integer value.
				r.getHeader().setKeyValList(new KeyValList(new KeyVal("cli_ip", "127.0.0.1"),
						new KeyVal("cli_port", new ValList(new Val(4321)))));
				send(ctx, r);
				break;
			case UapCmd.LOGIN:
				UapPack l = reply(req, 0);
				l.getHeader().setSessionId(new byte[] { 1, 2, 3 });
				send(ctx, l);
				break;
			case UapCmd.SUBSCRIBE:
				seen.put("device_id", h.getKVListValue("device_id"));
				send(ctx, reply(req, 0));
				// The push follows the subscribe reply at once and carries no request id.
				send(ctx, new UapPack(new UapHeader(UapCmd.PUSH), "tick".getBytes()));
				break;
			case UapCmd.REQUEST:
				seen.put("request_no", h.getRequestNo());
				if (h.getSessionId() != null) {
					seen.put("session", h.getSessionId());
					seen.put("user_no", h.getUserNo());
				}
				// "silent" gets no reply, which drives the timeout case.
				if ("silent".equals(h.getRequestNo())) {
					break;
				} else if ("expired".equals(h.getRequestNo())) {
					send(ctx, reply(req, 690020014));
				} else if ("failed".equals(h.getRequestNo())) {
					UapPack f = reply(req, 77);
					f.getHeader().setKeyValList(new KeyValList(new KeyVal("error_msg", "no such method")));
					send(ctx, f);
				} else {
					// The reply reuses the success header and echoes the request body with a
					// prefix.
					send(ctx, new UapPack(reply(req, 0).getHeader(), ("echo:" + new String(req.getBody().getBytes())).getBytes()));
				}
				break;
			default:
				break;
			}
		}

		/**
		 * A reply keeps the request's command and request ID, so the client can match it to the
		 * waiting call.
		 */
		private UapPack reply(UapPack req, int code) {
			UapHeader h = new UapHeader(req.getHeader().getCMD());
			h.setRequestID(req.getRequestID());
			h.setRetCode(code);
			return new UapPack(h);
		}

		private UapPack keyPart(UapPack req, String part, int n) {
			UapPack p = reply(req, 0);
			p.getHeader().setKeyValList(new KeyValList(new KeyVal("key", part.getBytes()),
					new KeyVal("n", new ValList(new Val(n)))));
			return p;
		}

		/**
		 * The buffer is released once copied. The bytes are then encrypted with whichever cipher
		 * is current and sent with a 4-byte length prefix.
		 */
		private void send(ChannelHandlerContext ctx, UapPack p) throws Exception {
			ByteBuf b = p.encode();
			byte[] plain = ByteBufUtil.getBytes(b);
			b.release();
			byte[] enc = aes != null ? aes.encrypt(plain) : rsa.encrypt(plain);
			ctx.writeAndFlush(ctx.alloc().buffer().writeInt(enc.length).writeBytes(enc));
		}
	}
}
