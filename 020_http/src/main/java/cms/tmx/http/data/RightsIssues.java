/*
 * Holds one rights-issue row that can be selected in a list: the instrument, its underlying,
 * account ids, subscription price, and upper limits for quantity and price. It also keeps three
 * display fields, securityId, symbol and unit, that are filled from the instrument rather than set
 * directly. Each update path copies the core fields and then rebuilds those display fields from
 * the instrument. The unit comes from getUnit, which maps a security type and market pair to a
 * unit label.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.obj.MxSelObj;

public class RightsIssues extends MxSelObj {
	private Instrument instrument;
	private Underlying underlying;
	/**
	 * These string fields start as "" rather than null, so reading them before any update gives an
	 * empty string. accnt and secAccnt are copied by neither update method, so they keep whatever
	 * their own setters last stored.
	 */
	private String accntId="";
	private Double subscriptionPrice;
	private Double qtyUpperLimit;
	private Double priceUpperLimit;
	private String secAccntId="";
	private String accnt="";
	private String secAccnt="";
	private String securityId="";
	private String symbol="";
	private String unit="";
	public RightsIssues() {
	}
	
	/**
	 * Copies only when obj is a RightsIssues. Any other type is ignored, and so is null, because
	 * instanceof is false for null.
	 */
	public void update(Object obj) {
		if(obj instanceof RightsIssues) {
			update(RightsIssues.class.cast(obj));
		}
	}

	/**
	 * Each core field is set again to its own value, so the real effect is to rebuild securityId,
	 * symbol and unit from the current instrument. The instrument must be non-null, or the
	 * getInstrument() calls below throw NullPointerException.
	 */
	public void update() {
		setInstrument(getInstrument());
		setUnderlying(getUnderlying());
		setAccntId(getAccntId());
		setSecAccntId(getSecAccntId());
		setSubscriptionPrice(getSubscriptionPrice());
		setQtyUpperLimit(getQtyUpperLimit());
		setPriceUpperLimit(getPriceUpperLimit());
		setSecurityId(getInstrument().getSecurityId());
		setSymbol(getInstrument().getSymbol());
		setUnit(getUnit(getInstrument().getSecurityType(), getInstrument().getMarket()));
		
	}
	
	/**
	 * ri and ri's instrument must both be non-null. The instrument is shared by reference, and the
	 * display fields are read from it after it is stored.
	 */
	private void update(RightsIssues ri) {
		setInstrument(ri.getInstrument());
		setUnderlying(ri.getUnderlying());
		setAccntId(ri.getAccntId());
		setSecAccntId(ri.getSecAccntId());
		setSubscriptionPrice(ri.getSubscriptionPrice());
		setQtyUpperLimit(ri.getQtyUpperLimit());
		setPriceUpperLimit(ri.getPriceUpperLimit());
		setSecurityId(ri.getInstrument().getSecurityId());
		setSymbol(ri.getInstrument().getSymbol());
		setUnit(getUnit(ri.getInstrument().getSecurityType(), ri.getInstrument().getMarket()));
	}
	
	/**
	 * Each comparison calls equals on the literal, so a null secType or market fails every test
	 * and the method returns "" without throwing. Worked cases: ("BOND","XSHG") gives "手",
	 * ("BOND","XSHE") gives "张", ("FUND", any market) gives "份", and ("BOND","XHKG") gives "".
	 */
	public static String getUnit(String secType, String market) {
        // STOCK and OIS are tested first and ignore the market, so ("STOCK","XSHE") gives "股"
        // before any bond branch is reached.
        if ("STOCK".equals(secType) || "OIS".equals(secType)) return "股";
        else if (("BOND".equals(secType) && "XSHG".equals(market))
                || ("STD_BOND".equals(secType) && "XSHG".equals(market))
                || ("REPO".equals(secType) && "XSHG".equals(market))
                || ("PLEDGE".equals(secType) && "XSHG".equals(market)))
            return "手";
        else if (("BOND".equals(secType) && "XSHE".equals(market))
                || ("STD_BOND".equals(secType) && "XSHE".equals(market))
                || ("REPO".equals(secType) && "XSHE".equals(market))
                || ("PLEDGE".equals(secType) && "XSHE".equals(market)))

            return "张";
        else if ("FUND".equals(secType)) return "份";
        else return "";
    }

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Underlying getUnderlying() {
		return underlying;
	}

	public void setUnderlying(Underlying underlying) {
		this.underlying = underlying;
	}

	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public Double getSubscriptionPrice() {
		return subscriptionPrice;
	}

	public void setSubscriptionPrice(Double subscriptionPrice) {
		this.subscriptionPrice = subscriptionPrice;
	}

	public Double getQtyUpperLimit() {
		return qtyUpperLimit;
	}

	public void setQtyUpperLimit(Double qtyUpperLimit) {
		this.qtyUpperLimit = qtyUpperLimit;
	}

	public Double getPriceUpperLimit() {
		return priceUpperLimit;
	}

	public void setPriceUpperLimit(Double priceUpperLimit) {
		this.priceUpperLimit = priceUpperLimit;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getAccnt() {
		return accnt;
	}

	public void setAccnt(String accnt) {
		this.accnt = accnt;
	}

	public String getSecAccnt() {
		return secAccnt;
	}

	public void setSecAccnt(String secAccnt) {
		this.secAccnt = secAccnt;
	}

	
}
