/*
 * Stand-in for the quote server that 035_wtrade's QuoteAdapt asks through CMSOper (the real server
 * can't be had). It listens on loopback and speaks the protocol of com.elrotro.wtrade.quoteadapt.oper:
 * an HTTP POST to /v2cnservice carrying [int length][byte index][byte encryption][22-byte head][body],
 * answered by [int length][byte index][gzip of (7-byte head + body)], numbers big-endian, prices times
 * 10000. It answers the code table, prices, indexes, rankings, minute lines and K lines from the
 * securities seeded in /quote-seed.txt (see QuoteSeed). Start: main [port], else quote.port of
 * wtrade.properties.
 */
package stubs.quote;

import com.elrotro.wtrade.config.ConfigReader;
import com.elrotro.wtrade.quoteadapt.oper.quote.pack.PackDefine;
import com.elrotro.wtrade.quoteadapt.oper.quote.pack.PackTool;
import com.elrotro.wtrade.quoteadapt.oper.quote.pack.QuoteReader;
import com.elrotro.wtrade.quoteadapt.oper.quote.pack.QuoteWriter;
import com.elrotro.wtrade.quoteadapt.system.tool.CmsBaseTools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

import stubs.quote.QuoteSeed.Bar;
import stubs.quote.QuoteSeed.Security;

public class QuoteServer {

	public static final String PATH = "/v2cnservice";

	private final HttpServer http;
	private final QuoteSeed seed;
	/** Code-table version: the seed's checksum and this server's start, so a restarted server hands out its whole table again. */
	private final byte[] version;

	private QuoteServer(int port, QuoteSeed seed) throws IOException {
		this.seed = seed;
		this.version = String.format("%08x%x", seed.crc, System.nanoTime()).getBytes(StandardCharsets.US_ASCII);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(PATH, this::handle);
		http.start();
	}

	/** Starts a server on the loopback port (0: a free one) with the seed from the classpath. */
	public static QuoteServer start(int port) throws IOException {
		return new QuoteServer(port, QuoteSeed.load());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : ConfigReader.getString("quote.port"));
		QuoteServer server = start(port);
		System.out.println("quote server stand-in on 127.0.0.1:" + server.getPort() + PATH);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] request;
		try (InputStream in = ex.getRequestBody()) {
			request = in.readAllBytes();
		}
		byte[] answer = answer(request);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	byte[] answer(byte[] request) throws IOException {
		QuoteReader in = new QuoteReader(new ByteArrayInputStream(request));
		in.readInt(); // length of what follows
		in.read(); // byte index
		in.read(); // encryption sequence: the client sends plain bytes
		byte type = (byte) in.read();
		in.readBytes(16); // session id
		short seq = in.readShort();
		byte ver = (byte) in.read();
		byte funct = (byte) in.read();
		byte lang = (byte) in.read();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		QuoteWriter out = new QuoteWriter(bos);
		// 7-byte head, which the client skips: type, sequence, version, function, language, result
		out.write(type);
		out.write(seq);
		out.write(ver);
		out.write(funct);
		out.write(lang);
		out.write((byte) 0);
		switch (funct) {
		case PackDefine.RQS_INIT:
			codeTable(in, out);
			break;
		case PackDefine.RQS_SEL:
			prices(in, out);
			break;
		case PackDefine.RQS_INDEX_HS:
		case PackDefine.RQS_INDEX_HK:
			indexes(funct == PackDefine.RQS_INDEX_HK ? PackDefine.MARKET_HK : -1, out);
			break;
		case PackDefine.RQS_TAXIS:
			ranking(in, out);
			break;
		case PackDefine.RQS_MIN_PRICE:
			minuteLine(in, out);
			break;
		case PackDefine.RQS_CYC_DAY:
		case PackDefine.RQS_CYC_MON:
		case PackDefine.RQS_CYC_WEK:
		case PackDefine.RQS_CYC_1M:
		case PackDefine.RQS_CYC_5M:
		case PackDefine.RQS_CYC_15M:
		case PackDefine.RQS_CYC_30M:
		case PackDefine.RQS_CYC_60M:
			kLine(funct, in, out);
			break;
		default: // unknown function: the head alone
		}
		byte[] zipped = CmsBaseTools.gzipCompress(bos.toByteArray());
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		QuoteWriter f = new QuoteWriter(frame);
		f.write(zipped.length);
		f.write((byte) 1);
		f.write(zipped);
		return frame.toByteArray();
	}

	private Security readStock(QuoteReader in) throws IOException {
		String code = in.readString(6);
		return seed.find(PackTool.market_NToL((byte) in.read()), code);
	}

	/** The whole table as additions, or no rows when the client already holds this version. */
	private void codeTable(QuoteReader in, QuoteWriter out) throws IOException {
		byte[] held = in.readBytes(in.readShort());
		out.write((short) version.length);
		out.write(version);
		List<Security> rows = Arrays.equals(held, version) ? Collections.<Security>emptyList() : seed.securities;
		out.write((short) rows.size());
		for (Security s : rows) {
			out.write((byte) 1); // add
			out.write(PackTool.market_LToN(s.market));
			out.write((byte) s.style);
			out.write(s.code, 6);
			out.write(s.name, 24);
			out.write(s.pinyin, 6);
		}
	}

	/** The asked securities that are known, in the asked order. */
	private void prices(QuoteReader in, QuoteWriter out) throws IOException {
		short count = in.readShort();
		List<Security> found = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Security s = readStock(in);
			if (s != null)
				found.add(s);
		}
		writeSubPrices(found, out);
	}

	private void indexes(int market, QuoteWriter out) {
		List<Security> found = new ArrayList<>();
		for (Security s : seed.securities)
			if (s.style == 1 && (market < 0 ? s.market != PackDefine.MARKET_HK : s.market == market))
				found.add(s);
		writeSubPrices(found, out);
	}

	/** Securities of a board sorted by a key, ascending or (mtype 1) descending, one page of them. */
	private void ranking(QuoteReader in, QuoteWriter out) throws IOException {
		int board = in.read();
		int sort = in.read();
		boolean desc = in.read() == 1;
		int page = Math.max(0, in.readShort());
		int size = Math.max(0, in.readShort());
		List<Security> rows = new ArrayList<>();
		for (Security s : seed.securities)
			if (s.boards.contains(board))
				rows.add(s);
		Comparator<Security> order = Comparator.comparingDouble(sortKey(sort));
		if (desc)
			order = order.reversed();
		rows.sort(order.thenComparing(s -> s.code));
		int from = Math.min(page * size, rows.size());
		writeSubPrices(rows.subList(from, Math.min(from + size, rows.size())), out);
		out.write(from);
		out.write(rows.size());
	}

	private static ToDoubleFunction<Security> sortKey(int sort) {
		switch (sort) {
		case PackDefine.RQS_TAXIS_S_SCALE_AS:
		case PackDefine.RQS_TAXIS_S_SCALE_DES:
			return Security::change;
		case PackDefine.RQS_TAXIS_S_VOL_AS:
			return s -> s.vol;
		case PackDefine.RQS_TAXIS_S_SUM_AS:
			return s -> s.sum;
		case PackDefine.RQS_TAXIS_S_VR_AS:
			return Security::volRate;
		case PackDefine.RQS_TAXIS_S_ENT_AS:
			return Security::weibi;
		case PackDefine.RQS_TAXIS_S_NV_AS:
			return s -> s.minVol[QuoteSeed.MINUTES - 1];
		case PackDefine.RQS_TAXIS_S_EP_AS:
			return s -> 0; // no earnings in the seed
		case PackDefine.RQS_TAXIS_S_SWAP_AS:
			return s -> s.swap(s.vol);
		case PackDefine.RQS_TAXIS_S_VELO_AS:
			return Security::velo;
		case PackDefine.RQS_TAXIS_S_SW_AS:
			return Security::amplitude;
		default: // RQS_TAXIS_S_NP_AS: the price
			return s -> s.cur;
		}
	}

	private void minuteLine(QuoteReader in, QuoteWriter out) throws IOException {
		Security s = readStock(in);
		if (s == null)
			return;
		writeCodeInfo(s, out);
		writePrice(s, out);
		out.write((short) QuoteSeed.MINUTES);
		long vol = 0, sum = 0;
		for (int i = 0; i < QuoteSeed.MINUTES; i++) {
			vol += s.minVol[i];
			sum += s.minSum[i];
			out.write(price(s.minPri[i]));
			out.write(s.minSum[i]);
			out.write(s.minVol[i]);
			out.write(price(vol == 0 ? s.minPri[i] : (double) sum / vol));
			out.write(price(s.limitUp()));
			out.write(price(s.limitDown()));
		}
	}

	/** A page of num bars (all when num is 0), page 0 ending with the newest, sent oldest first. */
	private void kLine(byte funct, QuoteReader in, QuoteWriter out) throws IOException {
		Security s = readStock(in);
		int page = Math.max(0, in.readShort());
		int num = in.readShort();
		if (s == null)
			return;
		int period = funct == PackDefine.RQS_CYC_MON ? 1 : funct == PackDefine.RQS_CYC_WEK ? 2
				: funct >= PackDefine.RQS_CYC_1M && funct <= PackDefine.RQS_CYC_60M ? funct - PackDefine.RQS_CYC_1M + 3 : 0;
		List<Bar> bars = s.kBars(period);
		if (num <= 0)
			num = bars.size();
		int end = Math.max(0, bars.size() - page * num);
		int start = Math.max(0, end - num);
		writeCodeInfo(s, out);
		out.write((short) (end - start));
		for (int i = start; i < end; i++) {
			Bar b = bars.get(i);
			out.write(b.date);
			out.write(price(b.open));
			out.write(price(b.high));
			out.write(price(b.low));
			out.write(price(b.close));
			out.write(b.sum);
			out.write(b.vol);
			out.write(Math.round(meanVol(bars, i, 5)));
			out.write(Math.round(meanVol(bars, i, 10)));
			for (int n : new int[] { 5, 10, 20, 60, 120, 240 })
				out.write(price(meanClose(bars, i, n)));
			out.write((int) Math.round(s.swap(b.vol) * 100));
		}
	}

	private static double meanClose(List<Bar> bars, int at, int n) {
		int from = Math.max(0, at - n + 1);
		double total = 0;
		for (int i = from; i <= at; i++)
			total += bars.get(i).close;
		return total / (at - from + 1);
	}

	private static double meanVol(List<Bar> bars, int at, int n) {
		int from = Math.max(0, at - n + 1);
		double total = 0;
		for (int i = from; i <= at; i++)
			total += bars.get(i).vol;
		return total / (at - from + 1);
	}

	private static int price(double p) {
		return (int) Math.round(p * 10000);
	}

	private static void writeCodeInfo(Security s, QuoteWriter out) {
		out.write(s.code, 6);
		out.write(s.name, 24);
		out.write((byte) s.decNum);
		out.write(PackTool.market_LToN(s.market));
		out.write((byte) s.style);
	}

	private static void writeSubPrices(List<Security> list, QuoteWriter out) {
		out.write((short) list.size());
		for (Security s : list) {
			writeCodeInfo(s, out);
			out.write(price(s.pre));
			out.write(price(s.open));
			out.write(s.sum);
			out.write(price(s.high));
			out.write(price(s.low));
			out.write(price(s.cur));
			out.write(price(s.buyPrice(1)));
			out.write(price(s.sellPrice(1)));
			out.write(s.vol);
			out.write(0); // exercise price: none for these securities
			out.write((int) Math.round(s.swap(s.vol) * 100));
			out.write(price(s.volRate()));
			out.write((int) Math.round(s.velo() * 100));
			out.write(s.minVol[QuoteSeed.MINUTES - 1]);
			out.write(s.inside);
			out.write(s.outside);
			out.write((int) Math.round(s.weibi() * 100));
		}
	}

	/** The full quote with five levels, in the order PackTool.readPrice reads it. */
	private static void writePrice(Security s, QuoteWriter out) {
		out.write(price(s.pre));
		out.write(price(s.open));
		out.write(s.sum);
		out.write(price(s.high));
		out.write(price(s.low));
		out.write(price(s.cur));
		out.write(price(s.buyPrice(1)));
		out.write(price(s.sellPrice(1)));
		out.write(s.vol);
		out.write(0); // exercise price
		out.write((int) Math.round(s.swap(s.vol) * 100));
		out.write(s.buyVols[0]);
		out.write(s.sellVols[0]);
		for (int level = 2; level <= 5; level++) {
			out.write(price(s.buyPrice(level)));
			out.write(s.buyVols[level - 1]);
			out.write(price(s.sellPrice(level)));
			out.write(s.sellVols[level - 1]);
		}
		out.write(price(s.volRate()));
		out.write((int) Math.round(s.velo() * 100));
		out.write(s.minVol[QuoteSeed.MINUTES - 1]);
		out.write(s.inside);
		out.write(s.outside);
	}
}
