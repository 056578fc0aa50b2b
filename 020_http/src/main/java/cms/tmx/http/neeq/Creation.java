/*
 * Record of one NEEQ creation as listed in GetCreationsResp: instrument, underlying, RfqStatus,
 * execId, price, minQty, trade date and time, investor ids and text. securityId and securityName
 * are transient, so Java serialization and Gson's default settings leave them out. They are filled
 * only when setExtraFields copies them from the loaded instruments.
 */
package cms.tmx.http.neeq;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.obj.MxObject;

/**
 * NEEQ creation (subscription) record.
 */
public class Creation extends MxObject {
	private Instrument instrument;
	private Instrument underlying;
	private RfqStatus status;
	private String execId;
	private double price;
	private double minQty;
	private String tradeDate;
	private String tradeTime;
	private String investorId;
	/**
	 * The field name inverstorSecId is the key that name-based mappers such as Gson use, so
	 * renaming the field changes which key fills it.
	 */
	private String inverstorSecId;
	private String text;
	private transient String securityId;
	private transient String securityName;

	/**
	 * Fills the display fields: the security id of the underlying and the name of the instrument.
	 */
	public void setExtraFields() {
		// Each check runs on its own, so a record that has an instrument but no underlying gets a
		// name while keeping its earlier or null securityId.
		if (getInstrument() != null) {
			setSecurityName(getInstrument().getSymbol());
		}
		if (getUnderlying() != null) {
			setSecurityId(getUnderlying().getSecurityId());
		}
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public Instrument getUnderlying() {
		return underlying;
	}

	public void setUnderlying(Instrument underlying) {
		this.underlying = underlying;
	}

	public RfqStatus getStatus() {
		return status;
	}

	public void setStatus(RfqStatus status) {
		this.status = status;
	}

	public String getExecId() {
		return execId;
	}

	public void setExecId(String execId) {
		this.execId = execId;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getMinQty() {
		return minQty;
	}

	public void setMinQty(double minQty) {
		this.minQty = minQty;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInverstorSecId() {
		return inverstorSecId;
	}

	public void setInverstorSecId(String inverstorSecId) {
		this.inverstorSecId = inverstorSecId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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
}
