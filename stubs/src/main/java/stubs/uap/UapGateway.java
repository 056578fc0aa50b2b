/*
 * Serves a loopback, length-prefixed protocol in which each connection gets its own Connection
 * handler that decrypts every frame with RSA (first the configured key, then the gateway's fresh
 * key once both halves of its public key have gone out) and, after the client's AES key arrives,
 * with AES. Replies are encrypted with whichever cipher is current when they are sent, so the AES
 * acknowledgement still goes out under RSA. Sign-ins, requests and subscriptions are decoded by
 * UapParser, answered through UapBook, and followed by any pushes the book has queued, which go to
 * every connection that has subscribed and not yet closed.
 */
package stubs.uap;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxDict;
import cms.tmx.uap.parser.HeadItem;
import cms.tmx.uap.parser.UapParser;
import cms.tmx.uap.protocol.Aes;
import cms.tmx.uap.protocol.KeyVal;
import cms.tmx.uap.protocol.KeyValList;
import cms.tmx.uap.protocol.Rsa;
import cms.tmx.uap.protocol.UapCmd;
import cms.tmx.uap.protocol.UapHeader;
import cms.tmx.uap.protocol.UapPack;
import cms.tmx.uap.protocol.Val;
import cms.tmx.uap.protocol.ValList;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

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

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Stand-in for the UAP gateway (the access platform in front of the trade, reference and
 * management servers), on loopback: the same framing and handshake as the client's encoders and
 * decoders (RSA with the key pair whose public half is the uap.server.rsa_key setting, then the
 * gateway's own RSA key, then the client's AES key), then each request, sign-in and subscription
 * decoded by the project's UapParser and answered by UapBook. The handshake's licence value is
 * only recorded. Start: java -cp ... stubs.uap.UapGateway [port] (default: uap.server.port of
 * conf/client.properties).
 */
public class UapGateway {
	private final UapBook book;
	private final UapParser parser;
	private final String firstKey;
	private final String ownPub;
	private final String ownPriv;
	private EventLoopGroup group;
	private Channel server;
	/** the licence values the clients sent */
	public final List<String> licences = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ChannelHandlerContext> subscribers = new CopyOnWriteArrayList<>();

	public UapGateway(UapBook book) throws Exception {
		this.book = book;
		this.firstKey = book.get("rsa_private_key");
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair own = g.generateKeyPair();
		ownPub = Base64.getEncoder().encodeToString(own.getPublic().getEncoded());
		ownPriv = Base64.getEncoder().encodeToString(own.getPrivate().getEncoded());
		IEclipseContext ctx = EclipseContextFactory.create();
		ExecutorService exe = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "uap-gateway-load");
			t.setDaemon(true);
			return t;
		});
		ctx.set(ExecutorService.class, exe);
		parser = ContextInjectionFactory.make(UapParser.class, ctx);
		// the parser's message classes are loaded on this executor: wait for them
		exe.submit(() -> null).get();
	}

	/** Message files of requests that the client's parser does not load, because the client only sends them. */
	private static final Class<?>[] SENT_ONLY = { cms.tmx.datatype.message.PPostTrade.class };

	/** A request of SENT_ONLY: the 40-byte head, the type name's length and name, then the message. */
	private static Message sentOnly(byte[] stream) throws Exception {
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(stream));
		in.skipBytes(40);
		byte[] name = new byte[in.readInt()];
		in.readFully(name);
		String type = new String(name, java.nio.charset.StandardCharsets.US_ASCII).trim();
		type = type.substring(type.lastIndexOf('.') + 1);
		for (Class<?> outer : SENT_ONLY) {
			for (Class<?> c : outer.getClasses()) {
				if (c.getSimpleName().equals(type) && Message.class.isAssignableFrom(c)) {
					return (Message) c.getMethod("parseFrom", byte[].class).invoke(null, in.readAllBytes());
				}
			}
		}
		throw new IllegalArgumentException("unknown pb class: " + type);
	}

	public int start(int port) throws InterruptedException {
		group = new NioEventLoopGroup(2);
		server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 500000, 0, 4, 0, 4, true),
								new Connection());
					}
				}).bind("127.0.0.1", port).sync().channel();
		return ((InetSocketAddress) server.localAddress()).getPort();
	}

	public void stop() {
		if (server != null) {
			server.close();
			group.shutdownGracefully();
		}
	}

	public UapBook getBook() {
		return book;
	}

	/** Sends one message to every subscribed client as a push under the method code. */
	public void push(int methodCode, Message m) {
		MEvent e = new MEvent();
		e.put("parse.type", "pb");
		e.put(MxDict.METHOD_CODE, methodCode);
		e.setObj(m);
		try {
			parser.pack(e);
		} catch (MException ex) {
			throw new IllegalArgumentException(ex.getDesc());
		}
		for (ChannelHandlerContext ctx : subscribers) {
			ctx.channel().eventLoop().execute(() -> {
				try {
					((Connection) ctx.handler()).send(ctx, new UapPack(new UapHeader(UapCmd.PUSH), e.getBytes(MxDict.EVENT_STREAM)));
				} catch (Exception ex) {
					ctx.close();
				}
			});
		}
	}

	/** One line a request: its method code and message, and the answer's status (its OpStatus's, or the field of that type). */
	private static void log(String request, Message answer) {
		Object status = answer;
		for (FieldDescriptor f : answer.getDescriptorForType().getFields()) {
			status = f.getJavaType() == FieldDescriptor.JavaType.MESSAGE && !f.isRepeated()
					&& f.getMessageType().getFullName().equals("proto.OpStatus") ? answer.getField(f) : status;
		}
		System.out.println("[uap] " + request + " -> " + (status instanceof PBase.OpStatus
				? ((PBase.OpStatus) status).getStatus() + " " + ((PBase.OpStatus) status).getReason() : answer.getClass().getSimpleName()));
	}

	/** The gateway side of one connection. */
	private class Connection extends SimpleChannelInboundHandler<ByteBuf> {
		private Rsa rsa;
		private Aes aes;

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
			byte[] bytes = ByteBufUtil.getBytes(frame);
			if (rsa == null) {
				rsa = new Rsa(firstKey.getBytes());
			}
			UapPack req = new UapPack(aes != null ? aes.decrypt(bytes) : rsa.decrypt(bytes));
			UapHeader h = req.getHeader();
			switch (h.getCMD()) {
			case UapCmd.AUTH_DATA:
				licences.add(String.valueOf(h.getKVListValue("licence")));
				send(ctx, reply(req, 0));
				break;
			case UapCmd.GET_RSA_KEY:
				int half = ownPub.length() / 2;
				send(ctx, keyPart(req, ownPub.substring(0, half), 2));
				send(ctx, keyPart(req, ownPub.substring(half), 1));
				rsa = new Rsa(ownPriv.getBytes());
				break;
			case UapCmd.SEND_AES_KEY:
				byte[] key = h.getKeyValList().getKeyVal("crypto_key").getValList().getValBytes();
				send(ctx, reply(new UapPack(new UapHeader(UapCmd.REPLY_ACK)), 0));
				aes = new Aes(key);
				break;
			case UapCmd.REGISTER:
				UapPack r = reply(req, 0);
				InetSocketAddress peer = (InetSocketAddress) ctx.channel().remoteAddress();
				r.getHeader().setKeyValList(new KeyValList(new KeyVal("cli_ip", peer.getAddress().getHostAddress()),
						new KeyVal("cli_port", new ValList(new Val(peer.getPort())))));
				send(ctx, r);
				break;
			case UapCmd.LOGIN:
			case UapCmd.REQUEST:
			case UapCmd.SUBSCRIBE:
				UapPack res = answer(req);
				if (h.getCMD() == UapCmd.LOGIN) {
					res.getHeader().setSessionId(UUID.randomUUID().toString().getBytes());
					res.getHeader().setUserNo(h.getUserNo());
				} else if (h.getCMD() == UapCmd.SUBSCRIBE) {
					subscribers.addIfAbsent(ctx);
				}
				send(ctx, res);
				for (Map.Entry<Integer, Message> p : book.takePushes()) {
					push(p.getKey(), p.getValue());
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			subscribers.remove(ctx);
		}

		/** Decodes the body by its method code (the request number) and packs the answer. */
		private UapPack answer(UapPack req) throws Exception {
			MEvent e = new MEvent();
			e.put("parse.type", "pb");
			byte[] body = req.getBody().getBytes();
			if (body[3] == HeadItem.MsgBodyType.JSON) { // JSON
				return mise(req, body);
			}
			e.put(MxDict.EVENT_STREAM, body);
			String code = req.getHeader().getRequestNo();
			try {
				try {
					parser.parse(e);
				} catch (MException unknown) {
					e.setObj(sentOnly(body));
				}
				code += " " + e.getObj().getClass().getSimpleName();
				Message answer = book.answer((Message) e.getObj(), req.getHeader().getRequestNo());
				log(code, answer);
				e.setObj(answer);
				e.put(MxDict.METHOD_CODE, Integer.parseInt(req.getHeader().getRequestNo()));
				parser.pack(e);
			} catch (Throwable ex) {
				System.out.println("[uap] " + code + " -> 999 " + ex);
				UapPack f = reply(req, 999);
				f.getHeader().setKeyValList(new KeyValList(new KeyVal("error_msg", String.valueOf(ex.getMessage()))));
				return f;
			}
			return new UapPack(reply(req, 0).getHeader(), e.getBytes(MxDict.EVENT_STREAM));
		}

		/**
		 * A JSON request: of the Mise algorithm service, answered as JSON by AlgoBook, else of the
		 * clearing service, answered by Clearing.
		 */
		private UapPack mise(UapPack req, byte[] body) throws Exception {
			int code = Integer.parseInt(req.getHeader().getRequestNo());
			MEvent e = new MEvent();
			e.put("parse.type", AlgoBook.isMise(body) ? "mise.json" : "json");
			e.put(MxDict.METHOD_CODE, code);
			synchronized (book) { // one request at a time, as UapBook.answer
				e.setObj(AlgoBook.isMise(body) ? book.algos.mise(code, new String(body, 40, body.length - 40, "GBK"))
						: book.clearing.answer(code, new String(body, 40, body.length - 40)));
			}
			String answer = String.valueOf(e.getObj());
			System.out.println("[uap] " + code + (AlgoBook.isMise(body) ? " mise -> " : " json -> ") + answer.substring(0, Math.min(answer.length(), 120)));
			try {
				parser.pack(e);
			} catch (MException ex) {
				throw new IllegalArgumentException(ex.getDesc());
			}
			return new UapPack(reply(req, 0).getHeader(), e.getBytes(MxDict.EVENT_STREAM));
		}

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

		void send(ChannelHandlerContext ctx, UapPack p) throws Exception {
			ByteBuf b = p.encode();
			byte[] plain = ByteBufUtil.getBytes(b);
			b.release();
			byte[] enc = aes != null ? aes.encrypt(plain) : rsa.encrypt(plain);
			ctx.writeAndFlush(ctx.alloc().buffer().writeInt(enc.length).writeBytes(enc));
		}
	}

	public static void main(String[] args) throws Exception {
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		} else {
			Properties p = new Properties();
			try (InputStream in = UapGateway.class.getResourceAsStream("/conf/client.properties")) {
				p.load(in);
			}
			port = Integer.parseInt(p.getProperty("uap.server.port").trim());
		}
		UapGateway gw = new UapGateway(new UapBook());
		System.out.println("UAP gateway stand-in on 127.0.0.1:" + gw.start(port));
	}
}
