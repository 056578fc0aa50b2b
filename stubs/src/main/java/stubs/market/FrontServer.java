/*
 * Stand-in plumbing (not a real server): the client posts its REST requests and opens its
 * websockets (/ws/data, /ws/mdcalc, /ws/event) on the one address of bond.forward.url, while the
 * REST stand-in (stubs.http.RestServer, the JDK's HTTP server) can't take a websocket upgrade. This
 * plain TCP front on that port reads each connection's request head and hands the connection to
 * MarketServer when the head asks for a websocket upgrade, else to RestServer; both listen on free
 * loopback ports. Start: java -cp ... stubs.market.FrontServer [port] [tick ms] (default: the port
 * of bond.forward.url in conf/client.properties); it starts all three. It logs each websocket
 * request on standard output, one line: its method, route and answer status.
 */
package stubs.market;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubs.http.RestServer;

public class FrontServer {
	private final ServerSocket server;
	private final int wsPort;
	private final int restPort;

	private FrontServer(int port, int wsPort, int restPort) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.wsPort = wsPort;
		this.restPort = restPort;
		daemon(this::accept, "front-accept");
	}

	/** Starts a front on the loopback port (0: a free one) for the websocket and REST ports. */
	public static FrontServer start(int port, int wsPort, int restPort) throws IOException {
		return new FrontServer(port, wsPort, restPort);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket c = server.accept();
				daemon(() -> route(c), "front-conn");
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void route(Socket c) {
		try (c) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b;
			int ends = 0; // how much of "\r\n\r\n" has been read
			while (ends < 4 && (b = in.read()) >= 0) {
				head.write(b);
				ends = b == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : b == '\r' ? 1 : 0;
			}
			boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase().contains("upgrade: websocket");
			try (Socket t = new Socket(InetAddress.getLoopbackAddress(), upgrade ? wsPort : restPort)) {
				t.getOutputStream().write(head.toByteArray());
				daemon(() -> pipe(in, t), "front-up");
				InputStream back = t.getInputStream();
				if (upgrade) {
					// a websocket's request is logged here (the REST stand-in logs its own): route and answer status
					ByteArrayOutputStream status = new ByteArrayOutputStream();
					for (int x; (x = back.read()) >= 0 && x != '\n';) {
						status.write(x);
					}
					String request = head.toString(StandardCharsets.ISO_8859_1);
					System.out.println(request.substring(0, Math.max(0, request.indexOf(" HTTP/"))).replaceAll("\\?.*", "") + " "
							+ status.toString(StandardCharsets.ISO_8859_1).replaceAll("^\\S+ (\\d+).*$", "$1").trim());
					c.getOutputStream().write((status.toString(StandardCharsets.ISO_8859_1) + "\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				pipe(back, c);
			}
		} catch (IOException e) {
			// the peer went away
		}
	}

	private static void pipe(InputStream in, Socket to) {
		try {
			in.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : MarketServer.settingsPort();
		long tickMs = args.length > 1 ? Long.parseLong(args[1]) : 3000;
		MarketServer ws = MarketServer.start(new MarketBook(), 0, tickMs);
		RestServer rest = RestServer.start(0, ws.getBook());
		rest.getBook().pushed = ws::event; // the REST stand-in's trade pushes go out on the /ws/event connections
		rest.getBook().gateway = MarketUapBook.settingsPort() + 1; // its fills' cash moves go to the gateway stand-in's cash route
		FrontServer front = start(port, ws.getPort(), rest.getPort());
		System.out.println("REST and market-data websocket stand-ins on 127.0.0.1:" + front.getPort());
	}
}
