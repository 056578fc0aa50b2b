/*
 * Gives fixed lookup tables that turn numeric code strings into market names, security type names,
 * sub-type labels, tier labels and transfer-method letters. SecItem itself holds one security's
 * int codes, id, name, flags and its price, quantity and price-limit definitions. update copies
 * another item into this one field by field.
 */
package cms.tmx.http.data;

import cms.tmx.http.security.dto.PriceDefs;
import cms.tmx.http.security.dto.QuantityDefs;
import java.util.HashMap;
import java.util.Map;

public class SecItem {
	/**
	 * Each table is an anonymous HashMap subclass filled in an instance initializer. The
	 * serialVersionUID is declared because HashMap is Serializable. The field is final, but the
	 * map itself can still be changed at run time. Keys are decimal strings, so an int code must
	 * be converted first: String.valueOf(2) is "2", which maps to "XSHG".
	 */
	public final static Map<String, String> MARKET_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("0", "UNDEFINED");
			put("1", "XCFE");
			put("2", "XSHG");
			put("3", "XSHE");
			put("4", "NEEQ");
			put("5", "XHKG");
		}
	};

	/**
	 * Codes "0" to "7" give type names. BOND, FUND, STOCK and REPO match names that
	 * RightsIssues.getUnit tests. A code with no entry makes get return null, not "UNDEFINED".
	 */
	public final static Map<String, String> SEC_TYPE_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("0", "UNDEFINED");
			put("1", "BOND");
			put("2", "FUND");
			put("3", "STOCK");
			put("4", "REPO");
			put("5", "IRS");

			put("6", "FUTURE");
			put("7", "OPTION");

		}
	};

	/**
	 * The keys here are single digits, while STOCK_SEC_SUB_TYPE_MAP below uses two-digit
	 * zero-padded keys for the same labels. Each map must be queried with its own key width: "01"
	 * returns null here, and "1" returns null there.
	 */
	public static final Map<String, String> SEC_SUB_TYPE_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("0", "");
			put("1", "两网及退市A");
			put("2", "两网及退市B");
			put("3", "挂牌公司股票");
			put("4", "优先股");
			put("5", "要约收购");
			put("6", "要约回购");
			put("7", "股权激励期权");
			put("8", "发行业务");
			put("9", "指数");
		}
	};

	public static final Map<String, String> STOCK_SEC_SUB_TYPE_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("00", "");
			put("01", "两网及退市A");
			put("02", "两网及退市B");
			put("03", "挂牌公司股票");
			put("04", "优先股");
			put("05", "要约收购");
			put("06", "要约回购");
			put("07", "股权激励期权");
			put("08", "发行业务");
			put("09", "指数");
		}
	};

	/**
	 * Code "0" maps to "", so an unset tier shows as blank instead of failing the lookup.
	 */
	public static final Map<String, String> LEVEL_INFO_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("0", "");
			put("1", "基础层");
			put("2", "创新层");
			put("3", "精选层");
		}
	};

	/**
	 * Codes "1" to "7" map to single-letter codes, and "0" maps to "".
	 */
	public static final Map<String, String> TRANSFER_METHOD_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("0", "");
			put("1", "T");
			put("2", "M");
			put("3", "B");
			put("4", "C");
			put("5", "J");
			put("6", "O");
			put("7", "P");
		}
	};

	/**
	 * The codes are stored as ints, but the static tables above take String keys.
	 */
	private int mic;
	private int secType;
	private int secSubType;
	private String securityId;
	private String securityName;
	private long flags;

	private PriceDefs pxDefs;
	private QuantityDefs qtyDefs;
	private PriceLimits pxLimits;

	/**
	 * item must be non-null. pxDefs, qtyDefs and pxLimits are assigned by reference through the
	 * setters below, so after this call both items share those three objects.
	 */
	public void update(SecItem item) {
		setMic(item.getMic());
		setSecType(item.getSecType());
		setSecSubType(item.getSecSubType());
		setSecurityId(item.getSecurityId());
		setSecurityName(item.getSecurityName());
		setFlags(item.getFlags());

		setPxDefs(item.getPxDefs());
		setQtyDefs(item.getQtyDefs());
		setPxLimits(item.getPxLimits());
	}

	public int getMic() {
		return mic;
	}

	public void setMic(int mic) {
		this.mic = mic;
	}

	public int getSecType() {
		return secType;
	}

	public void setSecType(int secType) {
		this.secType = secType;
	}

	public int getSecSubType() {
		return secSubType;
	}

	public void setSecSubType(int secSubType) {
		this.secSubType = secSubType;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public PriceDefs getPxDefs() {
		return pxDefs;
	}

	public void setPxDefs(PriceDefs pxDefs) {
		this.pxDefs = pxDefs;
	}

	public QuantityDefs getQtyDefs() {
		return qtyDefs;
	}

	public void setQtyDefs(QuantityDefs qtyDefs) {
		this.qtyDefs = qtyDefs;
	}

	public PriceLimits getPxLimits() {
		return pxLimits;
	}

	public void setPxLimits(PriceLimits pxLimits) {
		this.pxLimits = pxLimits;
	}

}
