/*
 * Stand-in data for the quote server that 035_wtrade's QuoteAdapt talks to (the real server can't be
 * had): reads the seeded securities and their daily bars from /quote-seed.txt and derives from them
 * what the stand-in QuoteServer answers: the day's quote and order book, the 241-point minute line,
 * day, week, month and minute K lines, and the ranking keys.
 */
package stubs.quote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

public class QuoteSeed {

	/** Minutes of a trading day: 9:30 to 11:30 and 13:01 to 15:00, as QuoteAdapt numbers them. */
	public static final int MINUTES = 241;

	/** One K-line bar. */
	public static class Bar {
		public int date;
		public double open, high, low, close;
		public long vol, sum;
	}

	/** One seeded security with its day quote and what is derived from it. */
	public static class Security {
		public short market;
		public String code, name, pinyin;
		public int decNum, style;
		public Set<Integer> boards = new HashSet<>();
		public long shares;
		public double open, high, low, cur, pre;
		public long vol, sum;
		/** Buy (bid) volumes of levels 1-5; the protocol calls the buy side "ask". */
		public long[] buyVols = new long[5];
		/** Sell (offer) volumes of levels 1-5; the protocol calls the sell side "bid". */
		public long[] sellVols = new long[5];
		/** Earlier daily bars, oldest first. */
		public List<Bar> bars = new ArrayList<>();
		public double[] minPri = new double[MINUTES];
		public long[] minVol = new long[MINUTES];
		public long[] minSum = new long[MINUTES];
		public long inside, outside;
		public Bar today;

		public double tick() {
			return Math.pow(10, -decNum);
		}

		public double round(double price) {
			return Math.round(price / tick()) * tick();
		}

		/** Buy price of level 1-5: the last price, then one tick lower each level; none for an index. */
		public double buyPrice(int level) {
			return style == 1 ? 0 : round(cur - (level - 1) * tick());
		}

		/** Sell price of level 1-5: one tick above the last price, then one tick higher each level. */
		public double sellPrice(int level) {
			return style == 1 ? 0 : round(cur + level * tick());
		}

		/** Change against the previous close as a ratio, the key of the "zf" ranking. */
		public double change() {
			return pre == 0 ? 0 : (cur - pre) / pre;
		}

		public double amplitude() {
			return pre == 0 ? 0 : (high - low) / pre;
		}

		/** Turnover in percent of the float shares. */
		public double swap(long volume) {
			return shares == 0 ? 0 : volume * 100.0 / shares;
		}

		/** Volume ratio: the day's volume against the mean of the last five days. */
		public double volRate() {
			int n = Math.min(5, bars.size());
			long total = 0;
			for (int i = bars.size() - n; i < bars.size(); i++)
				total += bars.get(i).vol;
			return total == 0 ? 0 : vol / (total / (double) n);
		}

		/** Speed: change in percent over the last five minutes. */
		public double velo() {
			double before = minPri[MINUTES - 6];
			return before == 0 ? 0 : (cur - before) / before * 100;
		}

		/** Order imbalance in percent: (buy - sell) / (buy + sell). */
		public double weibi() {
			long buy = 0, sell = 0;
			for (int i = 0; i < 5; i++) {
				buy += buyVols[i];
				sell += sellVols[i];
			}
			return buy + sell == 0 ? 0 : (buy - sell) * 100.0 / (buy + sell);
		}

		public double limitUp() {
			return round(pre * 1.1);
		}

		public double limitDown() {
			return round(pre * 0.9);
		}

		/**
		 * The minute line runs open, low, high, last for a rising day and open, high, low, last for a
		 * falling one, straight between those points; the volume is spread evenly over the minutes.
		 */
		void derive(int day) {
			pre = bars.isEmpty() ? open : bars.get(bars.size() - 1).close;
			double first = cur >= open ? low : high;
			double second = cur >= open ? high : low;
			double[] at = { open, first, second, cur };
			int seg = (MINUTES - 1) / 3;
			sum = 0;
			for (int i = 0; i < MINUTES; i++) {
				int s = Math.min(i / seg, 2);
				minPri[i] = round(at[s] + (at[s + 1] - at[s]) * (i - s * seg) / seg);
				minVol[i] = vol / MINUTES + (i < vol % MINUTES ? 1 : 0);
				minSum[i] = Math.round(minVol[i] * minPri[i]);
				sum += minSum[i];
				// a rise on the minute counts as buyers' volume (outside), a fall or none as sellers'
				if (minPri[i] > (i == 0 ? pre : minPri[i - 1]))
					outside += minVol[i];
				else
					inside += minVol[i];
			}
			for (Bar b : bars)
				b.sum = Math.round(b.vol * (b.open + b.high + b.low + b.close) / 4);
			today = new Bar();
			today.date = day;
			today.open = open;
			today.high = high;
			today.low = low;
			today.close = cur;
			today.vol = vol;
			today.sum = sum;
		}

		/** Bars of a K-line period (QuoteAdapt's numbering: 0 day, 1 month, 2 week, 3-7 1/5/15/30/60 minutes), oldest first. */
		public List<Bar> kBars(int period) {
			List<Bar> days = new ArrayList<>(bars);
			days.add(today);
			switch (period) {
			case 1:
				return group(days, false);
			case 2:
				return group(days, true);
			case 3:
				return minuteBars(1);
			case 4:
				return minuteBars(5);
			case 5:
				return minuteBars(15);
			case 6:
				return minuteBars(30);
			case 7:
				return minuteBars(60);
			default:
				return days;
			}
		}

		private List<Bar> group(List<Bar> days, boolean week) {
			List<Bar> out = new ArrayList<>();
			String key = null;
			Bar cur = null;
			for (Bar d : days) {
				LocalDate date = LocalDate.parse(String.valueOf(d.date), DateTimeFormatter.BASIC_ISO_DATE);
				String k = week ? date.get(IsoFields.WEEK_BASED_YEAR) + "-" + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
						: date.getYear() + "-" + date.getMonthValue();
				if (!k.equals(key)) {
					key = k;
					cur = new Bar();
					cur.open = d.open;
					cur.high = d.high;
					cur.low = d.low;
					out.add(cur);
				}
				cur.date = d.date;
				cur.close = d.close;
				cur.high = Math.max(cur.high, d.high);
				cur.low = Math.min(cur.low, d.low);
				cur.vol += d.vol;
				cur.sum += d.sum;
			}
			return out;
		}

		/** Minute bars dated MMddHHmm of their last minute. */
		private List<Bar> minuteBars(int n) {
			List<Bar> out = new ArrayList<>();
			for (int start = 0; start < MINUTES; start += n) {
				Bar b = new Bar();
				int end = Math.min(start + n, MINUTES) - 1;
				b.open = minPri[start];
				b.close = minPri[end];
				b.high = b.low = b.open;
				for (int i = start; i <= end; i++) {
					b.high = Math.max(b.high, minPri[i]);
					b.low = Math.min(b.low, minPri[i]);
					b.vol += minVol[i];
					b.sum += minSum[i];
				}
				int t = end <= 120 ? 570 + end : 780 + end - 120;
				b.date = (today.date % 10000) * 10000 + (t / 60) * 100 + t % 60;
				out.add(b);
			}
			return out;
		}
	}

	public final List<Security> securities = new ArrayList<>();
	public int day;
	/** CRC32 of the seed text: the code table's version. */
	public final long crc;

	public QuoteSeed(InputStream in) throws IOException {
		CRC32 crc32 = new CRC32();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			crc32.update(line.getBytes(StandardCharsets.UTF_8));
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			if (f[0].equals("day")) {
				day = Integer.parseInt(f[1]);
			} else if (f[0].equals("stock")) {
				Security s = new Security();
				s.market = (short) (f[1].equals("sz") ? 2 : f[1].equals("hk") ? 8 : 1);
				s.code = f[2];
				s.name = f[3];
				s.pinyin = f[4];
				s.decNum = Integer.parseInt(f[5]);
				s.style = Integer.parseInt(f[6]);
				if (!f[7].equals("-"))
					for (String b : f[7].split(","))
						s.boards.add(Integer.valueOf(b));
				s.shares = Long.parseLong(f[8]);
				s.open = Double.parseDouble(f[9]);
				s.high = Double.parseDouble(f[10]);
				s.low = Double.parseDouble(f[11]);
				s.cur = Double.parseDouble(f[12]);
				s.vol = Long.parseLong(f[13]);
				String[] buy = f[14].split(","), sell = f[15].split(",");
				for (int i = 0; i < 5; i++) {
					s.buyVols[i] = Long.parseLong(buy[i]);
					s.sellVols[i] = Long.parseLong(sell[i]);
				}
				securities.add(s);
			} else if (f[0].equals("bar")) {
				Security s = find(f[1].startsWith("sz") ? (short) 2 : f[1].startsWith("hk") ? (short) 8 : (short) 1,
						f[1].substring(2));
				Bar b = new Bar();
				b.date = Integer.parseInt(f[2]);
				b.open = Double.parseDouble(f[3]);
				b.high = Double.parseDouble(f[4]);
				b.low = Double.parseDouble(f[5]);
				b.close = Double.parseDouble(f[6]);
				b.vol = Long.parseLong(f[7]);
				s.bars.add(b);
			}
		}
		crc = crc32.getValue();
		for (Security s : securities)
			s.derive(day);
	}

	/** Loads /quote-seed.txt from the classpath. */
	public static QuoteSeed load() throws IOException {
		try (InputStream in = QuoteSeed.class.getResourceAsStream("/quote-seed.txt")) {
			if (in == null)
				throw new IOException("quote-seed.txt not on the classpath");
			return new QuoteSeed(in);
		}
	}

	public Security find(short market, String code) {
		for (Security s : securities)
			if (s.market == market && s.code.equalsIgnoreCase(code))
				return s;
		return null;
	}
}
