/*
 * Holds one transfer record as JavaFX properties that bindings and listeners can observe, filled
 * by update(Object), which picks a private overload by the runtime type of its argument: cash
 * transfer, position transfer or OTC transfer record. Each overload copies and reshapes its
 * source's fields into the properties, but only the ones that source feeds, so any property it
 * leaves alone keeps its earlier value when an instance is reused. A single static currency node
 * is created in init and shared by every instance; the cash overload reads through it, so init
 * must run before that overload.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.http.trans.record.OtcTransRecords;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@SuppressWarnings("restriction")
@Creatable
public class TransRecord extends MxObject {

	private StringProperty id = new SimpleStringProperty("");

	private StringProperty fundAccId = new SimpleStringProperty("");

	private StringProperty masterPortId = new SimpleStringProperty("");

	private StringProperty masterPortName = new SimpleStringProperty("");

	private StringProperty slavePortId = new SimpleStringProperty("");

	private StringProperty slavePortName = new SimpleStringProperty("");

	private StringProperty masterPartyId = new SimpleStringProperty("");

	private StringProperty userId = new SimpleStringProperty("");

	private StringProperty partyId = new SimpleStringProperty("");

	private StringProperty operDate = new SimpleStringProperty("");

	private StringProperty operTime = new SimpleStringProperty("");

	/**
	 * The amount as text, already rounded to two decimal places by the cash overload, while the
	 * four balance amounts below stay doubles.
	 */
	private StringProperty transAmt = new SimpleStringProperty("");

	private StringProperty currency = new SimpleStringProperty("");

	private DoubleProperty srcPreAmt = new SimpleDoubleProperty();

	private DoubleProperty dstPreAmt = new SimpleDoubleProperty();

	private DoubleProperty srcPostAmt = new SimpleDoubleProperty();

	private DoubleProperty dstPostAmt = new SimpleDoubleProperty();

	private StringProperty SecAccId = new SimpleStringProperty("");

	private StringProperty market = new SimpleStringProperty("");

	private StringProperty code = new SimpleStringProperty("");

	private StringProperty name = new SimpleStringProperty("");

	/**
	 * Filled only by the position overload, with any fraction of the quantity dropped; OTC
	 * quantities go to countDouble instead.
	 */
	private IntegerProperty count = new SimpleIntegerProperty();

	private DoubleProperty countDouble = new SimpleDoubleProperty();

	private DoubleProperty price = new SimpleDoubleProperty();

	/**
	 * Shared by all instances and built once, so the lookup node is not recreated for each record.
	 */
	private static MxNode nodeCurr;

	@PostConstruct
	public void init() {
		// The null check makes only the first init create the node; later instances reuse it.
		if (nodeCurr == null) {
			nodeCurr = MxNodeFactory.create("currency_type", "人民币");
		}
	}

	/**
	 * Anything that matches none of the three types, null included since instanceof is false for
	 * null, is ignored and leaves every property unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof PCashService.CashTransRecord) {
			update(PCashService.CashTransRecord.class.cast(obj));
		} else if (obj instanceof PCashService.PosTransRecord) {
			update(PCashService.PosTransRecord.class.cast(obj));
		} else if (obj instanceof OtcTransRecords) {
			update(OtcTransRecords.class.cast(obj));
		}
	}

	/**
	 * Leaves id, currency, amounts and party ids untouched, since the OTC record does not feed
	 * them.
	 */
	private void update(OtcTransRecords record) {
		setFundAccId(record.getInvestorId());
		setSecAccId(record.getInvestorSecId());
		// Trans type 1 takes the investor as master and the destination portfolio as slave, 2
		// takes the source portfolio as master and the investor as slave, and 3 uses both
		// portfolios; any other value leaves both port ids as they were.
		if (record.getTransType() == 1) {
			setMasterPortId(record.getInvestorId());
			setSlavePortId(record.getDstPortfolioId());
		} else if (record.getTransType() == 2) {
			setMasterPortId(record.getSrcPortfolioId());
			setSlavePortId(record.getInvestorId());
		} else if (record.getTransType() == 3) {
			setMasterPortId(record.getSrcPortfolioId());
			setSlavePortId(record.getDstPortfolioId());
		}
		// With no instrument, code and name keep their previous values rather than being cleared.
		if (record.getInstrument() != null) {
			setCode(record.getInstrument().getSecurityId());
			setName(record.getInstrument().getSymbol());
		}
		// Stored as a double so a fractional OTC quantity survives, unlike count in the position
		// overload.
		setCountDouble(record.getTransQty());
		setPrice(record.getTransPrice());
		setOperDate(record.getTransDate());
		setOperTime(record.getTransTime());
		setUserId(record.getUserId());
	}

	/**
	 * Fills the cash-side fields; market, code, name, count and price are not touched here.
	 */
	private void update(PCashService.CashTransRecord record) {
		setId(record.getTransBatchId());
		// The pattern removes a trailing run of '_' and 'A'-'Z' characters, e.g. "880005_CNY"
		// becomes "880005".
		setFundAccId(record.getExtAccntId().replaceAll("[_A-Z]*$", ""));
		String srcProtf = record.getSrcPortfolioId();
		String dstProtf = record.getDstPortfolioId();
		// This must follow setFundAccId, because an empty portfolio id falls back to the already
		// stripped fund account id, e.g. an empty source with "880005_CNY" gives master port
		// "880005".
		setMasterPortId(srcProtf.isEmpty() ? getFundAccId() : srcProtf);
		setSlavePortId(dstProtf.isEmpty() ? getFundAccId() : dstProtf);
		setMasterPartyId(record.getSrcPartyId());
		BigDecimal big = new BigDecimal(record.getTransAmt());
		// Rounds half up to two places and keeps trailing zeros, e.g. 1234.5 becomes "1234.50" and
		// 10.005 becomes "10.01".
		String amt = big.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		setTransAmt(amt);
		
		// Sets the raw currency on the shared node and then reads back its display value; these
		// two calls need to stay together, since every instance uses the same node.
		nodeCurr.setRaw(record.getCurrency());
		setCurrency(nodeCurr.getValue());
		
		setSrcPreAmt(record.getSrcPreAmt());
		setDstPreAmt(record.getDstPreAmt());
		setSrcPostAmt(record.getSrcPostAmt());
		setDstPostAmt(record.getDstPostAmt());
		setUserId(record.getUserId());
		setPartyId(record.getUserPartyId());
		setOperDate(record.getOperDate());
		setOperTime(record.getOperTime());
	}

	private void update(PCashService.PosTransRecord record) {
		setId(record.getTransBatchId());
		// With no end anchor this strips every '_' and uppercase letter anywhere in the id, not
		// only a suffix, e.g. "A12_CNY" becomes "12".
		setFundAccId(record.getExtAccntId().replaceAll("[_A-Z]*", ""));
		String srcProtf = record.getSrcPortfolioId();
		String dstProtf = record.getDstPortfolioId();
		setMasterPortId(srcProtf.isEmpty() ? getFundAccId() : srcProtf);
		setSlavePortId(dstProtf.isEmpty() ? getFundAccId() : dstProtf);
		setMasterPartyId(record.getSrcPartyId());
		setUserId(record.getUserId());
		setPartyId(record.getUserPartyId());
		setOperDate(record.getOperDate());
		setOperTime(record.getOperTime());
		PCashService.TransPositionElem elem = record.getElem();
		// Keeps the part before the first '_', e.g. "S001_X" gives "S001"; an id without '_' makes
		// indexOf return -1 and substring throw StringIndexOutOfBoundsException.
		String SecAccnt = elem.getSecAccntId().substring(0, elem.getSecAccntId().indexOf("_"));
		setSecAccId(SecAccnt);
		setMarket(elem.getMic());
		setCode(elem.getSecurityId());
		setName(elem.getSymbol());
		// The cast truncates toward zero, so a quantity of 150.9 is stored as 150.
		setCount((int) elem.getQuantity());
		// BigDecimal.valueOf goes through the double's decimal string, so a cost price of 10.125
		// rounds half up to 10.13 rather than being skewed by binary representation.
		setPrice(BigDecimal.valueOf(elem.getCostPrice()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
	}

	public final StringProperty idProperty() {
		return this.id;
	}

	public final String getId() {
		return this.idProperty().get();
	}

	public final void setId(final String id) {
		this.idProperty().set(id);
	}

	public final StringProperty fundAccIdProperty() {
		return this.fundAccId;
	}

	public final String getFundAccId() {
		return this.fundAccIdProperty().get();
	}

	public final void setFundAccId(final String fundAccId) {
		this.fundAccIdProperty().set(fundAccId);
	}

	public final StringProperty masterPortIdProperty() {
		return this.masterPortId;
	}

	public final String getMasterPortId() {
		return this.masterPortIdProperty().get();
	}

	public final void setMasterPortId(final String masterPortId) {
		this.masterPortIdProperty().set(masterPortId);
	}

	public final StringProperty slavePortIdProperty() {
		return this.slavePortId;
	}

	public final String getSlavePortId() {
		return this.slavePortIdProperty().get();
	}

	public final void setSlavePortId(final String slavePortId) {
		this.slavePortIdProperty().set(slavePortId);
	}

	public final StringProperty masterPartyIdProperty() {
		return this.masterPartyId;
	}

	public final String getMasterPartyId() {
		return this.masterPartyIdProperty().get();
	}

	public final void setMasterPartyId(final String masterPartyId) {
		this.masterPartyIdProperty().set(masterPartyId);
	}

	public final StringProperty userIdProperty() {
		return this.userId;
	}

	public final String getUserId() {
		return this.userIdProperty().get();
	}

	public final void setUserId(final String userId) {
		this.userIdProperty().set(userId);
	}

	public final StringProperty partyIdProperty() {
		return this.partyId;
	}

	public final String getPartyId() {
		return this.partyIdProperty().get();
	}

	public final void setPartyId(final String partyId) {
		this.partyIdProperty().set(partyId);
	}

	public final StringProperty operDateProperty() {
		return this.operDate;
	}

	public final String getOperDate() {
		return this.operDateProperty().get();
	}

	public final void setOperDate(final String operDate) {
		this.operDateProperty().set(operDate);
	}

	public final StringProperty operTimeProperty() {
		return this.operTime;
	}

	public final String getOperTime() {
		return this.operTimeProperty().get();
	}

	public final void setOperTime(final String operTime) {
		this.operTimeProperty().set(operTime);
	}

	public final DoubleProperty srcPreAmtProperty() {
		return this.srcPreAmt;
	}

	public final double getSrcPreAmt() {
		return this.srcPreAmtProperty().get();
	}

	public final void setSrcPreAmt(final double srcPreAmt) {
		this.srcPreAmtProperty().set(srcPreAmt);
	}

	public final DoubleProperty dstPreAmtProperty() {
		return this.dstPreAmt;
	}

	public final double getDstPreAmt() {
		return this.dstPreAmtProperty().get();
	}

	public final void setDstPreAmt(final double dstPreAmt) {
		this.dstPreAmtProperty().set(dstPreAmt);
	}

	public final DoubleProperty srcPostAmtProperty() {
		return this.srcPostAmt;
	}

	public final double getSrcPostAmt() {
		return this.srcPostAmtProperty().get();
	}

	public final void setSrcPostAmt(final double srcPostAmt) {
		this.srcPostAmtProperty().set(srcPostAmt);
	}

	public final DoubleProperty dstPostAmtProperty() {
		return this.dstPostAmt;
	}

	public final double getDstPostAmt() {
		return this.dstPostAmtProperty().get();
	}

	public final void setDstPostAmt(final double dstPostAmt) {
		this.dstPostAmtProperty().set(dstPostAmt);
	}

	public final StringProperty SecAccIdProperty() {
		return this.SecAccId;
	}

	public final String getSecAccId() {
		return this.SecAccIdProperty().get();
	}

	public final void setSecAccId(final String SecAccId) {
		this.SecAccIdProperty().set(SecAccId);
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	public final String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	public final StringProperty codeProperty() {
		return this.code;
	}

	public final String getCode() {
		return this.codeProperty().get();
	}

	public final void setCode(final String code) {
		this.codeProperty().set(code);
	}

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final IntegerProperty countProperty() {
		return this.count;
	}

	public final int getCount() {
		return this.countProperty().get();
	}

	public final void setCount(final int count) {
		this.countProperty().set(count);
	}

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final StringProperty currencyProperty() {
		return this.currency;
	}

	public final String getCurrency() {
		return this.currencyProperty().get();
	}

	public final void setCurrency(final String currency) {
		this.currencyProperty().set(currency);
	}

	/**
	 * Holds text rather than a number, so anything bound here gets the two-decimal string built in
	 * the cash overload.
	 */
	public final StringProperty transAmtProperty() {
		return this.transAmt;
	}

	public final String getTransAmt() {
		return this.transAmtProperty().get();
	}

	public final void setTransAmt(final String transAmt) {
		this.transAmtProperty().set(transAmt);
	}

	/**
	 * The double quantity from OTC records; position records use countProperty instead.
	 */
	public final DoubleProperty countDoubleProperty() {
		return this.countDouble;
	}

	public final double getCountDouble() {
		return this.countDoubleProperty().get();
	}

	public final void setCountDouble(final double countDouble) {
		this.countDoubleProperty().set(countDouble);
	}

	public final StringProperty masterPortNameProperty() {
		return this.masterPortName;
	}

	public final String getMasterPortName() {
		return this.masterPortNameProperty().get();
	}

	public final void setMasterPortName(final String masterPortName) {
		this.masterPortNameProperty().set(masterPortName);
	}

	public final StringProperty slavePortNameProperty() {
		return this.slavePortName;
	}

	public final String getSlavePortName() {
		return this.slavePortNameProperty().get();
	}

	public final void setSlavePortName(final String slavePortName) {
		this.slavePortNameProperty().set(slavePortName);
	}

}
