/*
 * Builds a bond-market deal view from an Execution message whose Any payload carries
 * CfetsExecutionExtra, storing each field in a JavaFX property for binding. Injection supplies the
 * factories, and then init() gives the deal clones of four shared code nodes. update must come
 * after init, because it writes raw codes into those nodes. update(Object) lets the parent fill
 * the common deal fields and then unpacks the extra. It rounds or formats the numbers, creates the
 * stipulation and delivery option lazily, collects the parties, picks out the opposite party's
 * short names and finally calls changed().
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.factory.DeliveryTypeOptionFactory;
import cms.tmx.entity.factory.StipulationFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.protobuf.Any;

import java.text.NumberFormat;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import message.CfetsExtra;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

// 对应(report_msg)Execution + extra.CfetsExecutionExtra
@Creatable
public class CfetsBondMarketDeal extends Deal {
	private static final Logger logger = LogManager.getLogger(CfetsBondMarketDeal.class);

	/**
	 * Code-valued fields are MxNode objects whose raw code is written on update. They stay null
	 * until init() assigns clones.
	 */
	private ObjectProperty<MxNode> tradeMethod = new SimpleObjectProperty<MxNode>();
	private DoubleProperty price = new SimpleDoubleProperty(0);
	private DoubleProperty yield = new SimpleDoubleProperty(0);
	/**
	 * The gross, accrued-total and settlement amounts are kept as formatted strings, while price,
	 * yield, dirty price and accrued interest are doubles.
	 */
	private StringProperty grossTradeAmt = new SimpleStringProperty("");
	private ObjectProperty<MxNode> settlType = new SimpleObjectProperty<MxNode>();
	private DoubleProperty accruedInterestAmt = new SimpleDoubleProperty(0);
	private DoubleProperty dirtyPrice = new SimpleDoubleProperty(0);
	private StringProperty accruedInterestTotalAmt = new SimpleStringProperty("");
	private StringProperty settlCurrAmt = new SimpleStringProperty("");
	private StringProperty settlDate = new SimpleStringProperty("");
	private StringProperty partySubId = new SimpleStringProperty("");
	private ObjectProperty<MxNode> execType = new SimpleObjectProperty<MxNode>();
	private StringProperty text = new SimpleStringProperty("");
	private ObjectProperty<MxNode> clearingMethod = new SimpleObjectProperty<MxNode>();
	/**
	 * Stipulation and delivery option start null. They are created through the injected factories
	 * on the first extra update and updated in place afterwards.
	 */
	private ObjectProperty<Stipulation> stipulation  = new SimpleObjectProperty<Stipulation>();
	private ObjectProperty<DeliveryTypeOption> deliveryTypeOption  = new SimpleObjectProperty<DeliveryTypeOption>();
	
	/**
	 * One CfetsParty is appended here for each party in every processed extra.
	 */
	private ObservableList<CfetsParty> cfetsPartyList = FxUtils.newList();
	
	// 卖券方简称
	private StringProperty sellPsd = new SimpleStringProperty("");
	// 卖券方简称
	private StringProperty sellPsdName = new SimpleStringProperty("");
	// 机构简称
	private StringProperty sellPsdInsName = new SimpleStringProperty("");
	
	/**
	 * Role and sub-ID type tags and raw side codes that the party loop compares against: buy is
	 * "49" and sell is "50".
	 */
	private String tradeName = "TRADE_NAME";
	private String slcnof = "SHORT_LEGAL_CHINESE_NAME_OF_FIRM";
	private String buy = "49";
	private String sell = "50";
	private String buyer = "BUYER";
	private String seller = "SELLER";
	
	@Inject
	private MObjFactory of;
	/**
	 * sf and dtof build the stipulation and delivery option the first time an extra is applied.
	 */
	@Inject
	private StipulationFactory sf;
	@Inject
	private DeliveryTypeOptionFactory dtof;
	
	/**
	 * Templates shared by every instance, built lazily on the first init call. Each deal stores
	 * the result of clone() rather than the template itself.
	 */
	private static MxNode tradeMethodNode;
	private static MxNode settlTypeNode;
	private static MxNode execTypeNode;
	private static MxNode clearingMethodNode;

	/**
	 * Runs after injection. Without it the four code properties stay null, and the extra update
	 * then fails at getTradeMethod().setRaw, a failure that update only logs.
	 */
	@PostConstruct
	public void init() {
		// 静态参考节点只创建一次，每个实例使用其副本
		if (tradeMethodNode == null) {
			tradeMethodNode = MxNodeFactory.create("trade_method", "");
		}
		setTradeMethod(tradeMethodNode.clone());
		
		if (settlTypeNode == null) {
			settlTypeNode = MxNodeFactory.create("settl_type", "");
		}
		setSettlType(settlTypeNode.clone());
		
		if (execTypeNode == null) {
			execTypeNode = MxNodeFactory.create("exec_type", "");
		}
		setExecType(execTypeNode.clone());
		
		if (clearingMethodNode == null) {
			clearingMethodNode = MxNodeFactory.create("clearing_method", "");
		}
		setClearingMethod(clearingMethodNode.clone());	// 清算方式
	}

	/**
	 * Only Execution is handled; other arguments are ignored. The parent update runs before the
	 * extra is read, and the extra later reads lastQty and side back from the parent. If the
	 * payload is not a CfetsExecutionExtra, only the parent's fields change and changed() is not
	 * called. Any exception, including a failed unpack or a null node, is logged by message and
	 * swallowed, so fields written before the failure keep their new values.
	 */
	@Override
	public void update(Object obj) {
		try {
			if (obj instanceof POrderService.Execution) {
				POrderService.Execution execution = POrderService.Execution.class.cast(obj);
				super.update(obj);
				Any any = execution.getObject();
				if(any.is(CfetsExtra.CfetsExecutionExtra.class)){
					CfetsExtra.CfetsExecutionExtra cfetsExecutionExtra = any.unpack(CfetsExtra.CfetsExecutionExtra.class);
					update(cfetsExecutionExtra);
					changed();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	private void update(CfetsExtra.CfetsExecutionExtra cee) {
		// Formatter uses the default locale, no grouping separators and at most four fraction
		// digits. For example, 101.234567 formats as "101.2346", and 1234567.5 as "1234567.5"
		// rather than "1,234,567.5".
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(4);
		
		getTradeMethod().setRaw(cee.getTradeMethod());
		// Price, yield and dirty price are rounded by formatting and parsing back, so 99.87654 is
		// stored as 99.8765.
		setPrice(Double.valueOf(nf.format(cee.getPrice())));
		setYield(Double.valueOf(nf.format(cee.getYieldData().getYield())));
		// Reads the lastQty the parent just set, divides it by 10000 and rounds to four places; a
		// lastQty of 50000000 is stored as 5000.
		setLastQty(Double.valueOf(nf.format(getLastQty()/10000)));
		setGrossTradeAmt(nf.format(cee.getGrossTradeamt()));	// 净价成交金额
		// Settlement type, and clearing method below, store the enum's number as decimal text, so
		// number 2 becomes "2".
		getSettlType().setRaw(Integer.toString(cee.getSettlType().getNumber()));
		// Accrued interest is stored as received, without the four-digit rounding applied to the
		// other doubles.
		setAccruedInterestAmt(cee.getAccruedInterestAmt());
		setDirtyPrice(Double.valueOf(nf.format(cee.getDirtyPrice())));
		setAccruedInterestTotalAmt(nf.format(cee.getAccruedInterestTotalAmt()));
		setSettlCurrAmt(nf.format(cee.getSettlCurrAmt()));
		setSettlDate(cee.getSettlDate());
		PComponent.DeliveryTypeOption deliveryTypeOption = cee.getDeliveryTypeOption();
		// Created only when absent, so later updates reuse and refresh the same DeliveryTypeOption
		// object.
		if(getDeliveryTypeOption() == null){
			setDeliveryTypeOption(dtof.create());
		}
		getDeliveryTypeOption().update(deliveryTypeOption); 
		// Exec type is stored as the single character whose code is the enum number, so 48 becomes
		// "0" and 70 becomes "F", unlike the decimal text used for settlement type.
		getExecType().setRaw(Character.valueOf((char)cee.getExecType().getNumber()).toString());
		setText(cee.getText());
		getClearingMethod().setRaw(Integer.toString(cee.getClearingMethod().getNumber()));
		PComponent.Stipulation stipulation = cee.getStipulation();
		if(getStipulation() == null){
			setStipulation(sf.create());
		}
		getStipulation().update(stipulation);
		
		// Each party becomes a new CfetsParty that is filled from the message and appended to
		// cfetsPartyList.
		for(PComponent.Party party : cee.getPartyList()){
			CfetsParty cp = new CfetsParty();
			cp.update(party);
			
			// 目前只有券卖出方记录简称，其余不记录untradeName
			String side = super.getSide().getRaw();
			
			// Short names come from the opposite party: with side "50" from the BUYER party, with
			// side "49" from the SELLER party. The BUYER role test ignores case but the SELLER
			// test does not. Any other side value records nothing.
			if(sell.equals(side) && buyer.equalsIgnoreCase(cp.getPartyRole())){
				for(PartySub partySub : cp.getPartySubList()){
					// A TRADE_NAME sub-ID, matched ignoring case, goes to sellPsdName. The firm
					// short-name type, matched exactly, goes to both sellPsdInsName and sellPsd.
					// When several sub-IDs match, the last one wins.
					if(tradeName.equalsIgnoreCase(partySub.getPartySubIDType())){
						sellPsdName.set(partySub.getPartySubID());
					}
					if(slcnof.equals(partySub.getPartySubIDType())){
						sellPsdInsName.set(partySub.getPartySubID());
						sellPsd.set(partySub.getPartySubID());
					}
				}
			} else if(buy.equals(side) && seller.equals(cp.getPartyRole())){
				// Same extraction as in the branch above, applied to the SELLER party when the
				// side is buy.
				for(PartySub partySub : cp.getPartySubList()){
					if(tradeName.equalsIgnoreCase(partySub.getPartySubIDType())){
						sellPsdName.set(partySub.getPartySubID());
					}
					if(slcnof.equals(partySub.getPartySubIDType())){
						sellPsdInsName.set(partySub.getPartySubID());
						sellPsd.set(partySub.getPartySubID());
					}
				}
			}
			cfetsPartyList.add(cp);
		}
	}

	/**
	 * @return the tradeMethod
	 */
	final public ObjectProperty<MxNode> tradeMethodProperty() {
		// Holds the clone assigned in init(); it is null before init runs.
		return this.tradeMethod;
	}

	/**
	 * @return the tradeMethod
	 */
	final public MxNode getTradeMethod() {
		return this.tradeMethodProperty().get();
	}
	
	/**
	 * @param tradeMethod
	 *            the tradeMethod to set
	 */
	final public void setTradeMethod(MxNode tradeMethod) {
		this.tradeMethodProperty().set(tradeMethod);
	}

	/**
	 * @return the price
	 */
	final public DoubleProperty priceProperty() {
		return this.price;
	}

	/**
	 * @return the price
	 */
	final public double getPrice() {
		return this.priceProperty().get();
	}

	/**
	 * @param price
	 *            the price to set
	 */
	final public void setPrice(double price) {
		this.priceProperty().set(price);
	}

	/**
	 * @return the yield
	 */
	final public DoubleProperty yieldProperty() {
		return this.yield;
	}

	/**
	 * @return the yield
	 */
	final public double getYield() {
		return this.yieldProperty().get();
	}

	/**
	 * @param yield
	 *            the yield to set
	 */
	final public void setYield(double yield) {
		this.yieldProperty().set(yield);
	}

	/**
	 * @return the grossTradeAmt
	 */
	final public StringProperty grossTradeAmtProperty() {
		return this.grossTradeAmt;
	}

	/**
	 * @return the grossTradeAmt
	 */
	final public String getGrossTradeAmt() {
		// Returns the default-locale text produced in update, not a number, so parse it before
		// doing arithmetic.
		return this.grossTradeAmtProperty().get();
	}

	/**
	 * @param grossTradeAmt
	 *            the grossTradeAmt to set
	 */
	final public void setGrossTradeAmt(String grossTradeAmt) {
		this.grossTradeAmtProperty().set(grossTradeAmt);
	}
	
	/**
	 * @return the settlType
	 */
	final public ObjectProperty<MxNode> settlTypeProperty() {
		return this.settlType;
	}

	/**
	 * @return the settlType
	 */
	final public MxNode getSettlType() {
		return this.settlTypeProperty().get();
	}

	/**
	 * @param settlType
	 *            the settlType to set
	 */
	final public void setSettlType(MxNode settlType) {
		this.settlTypeProperty().set(settlType);
	}

	/**
	 * @return the accruedInterestAmt
	 */
	final public DoubleProperty accruedInterestAmtProperty() {
		return this.accruedInterestAmt;
	}

	/**
	 * @return the accruedInterestAmt
	 */
	final public double getAccruedInterestAmt() {
		return this.accruedInterestAmtProperty().get();
	}

	/**
	 * @param accruedInterestAmt
	 *            the accruedInterestAmt to set
	 */
	final public void setAccruedInterestAmt(double accruedInterestAmt) {
		this.accruedInterestAmtProperty().set(accruedInterestAmt);
	}

	/**
	 * @return the dirtyPrice
	 */
	final public DoubleProperty dirtyPriceProperty() {
		return this.dirtyPrice;
	}

	/**
	 * @return the dirtyPrice
	 */
	final public double getDirtyPrice() {
		return this.dirtyPriceProperty().get();
	}

	/**
	 * @param dirtyPrice
	 *            the dirtyPrice to set
	 */
	final public void setDirtyPrice(double dirtyPrice) {
		this.dirtyPriceProperty().set(dirtyPrice);
	}

	/**
	 * @return the accruedInterestTotalAmt
	 */
	final public StringProperty accruedInterestTotalAmtProperty() {
		return this.accruedInterestTotalAmt;
	}

	/**
	 * @return the accruedInterestTotalAmt
	 */
	final public String getAccruedInterestTotalAmt() {
		return this.accruedInterestTotalAmtProperty().get();
	}

	/**
	 * @param accruedInterestTotalAmt
	 *            the accruedInterestTotalAmt to set
	 */
	final public void setAccruedInterestTotalAmt(String accruedInterestTotalAmt) {
		this.accruedInterestTotalAmtProperty().set(accruedInterestTotalAmt);
	}

	/**
	 * @return the settlCurrAmt
	 */
	final public StringProperty settlCurrAmtProperty() {
		return this.settlCurrAmt;
	}

	/**
	 * @return the settlCurrAmt
	 */
	final public String getSettlCurrAmt() {
		return this.settlCurrAmtProperty().get();
	}

	/**
	 * @param settlCurrAmt
	 *            the settlCurrAmt to set
	 */
	final public void setSettlCurrAmt(String settlCurrAmt) {
		this.settlCurrAmtProperty().set(settlCurrAmt);
	}

	/**
	 * @return the settlDate
	 */
	final public StringProperty settlDateProperty() {
		return this.settlDate;
	}

	/**
	 * @return the settlDate
	 */
	final public String getSettlDate() {
		return this.settlDateProperty().get();
	}

	/**
	 * @param settlDate
	 *            the settlDate to set
	 */
	final public void setSettlDate(String settlDate) {
		this.settlDateProperty().set(settlDate);
	}
	
	/**
	 * @return the partySubId
	 */
	final public StringProperty partySubIdProperty() {
		// update never writes partySubId; it changes only through this property or its setter.
		return this.partySubId;
	}

	/**
	 * @return the partySubId
	 */
	final public String getPartySubId() {
		return this.partySubIdProperty().get();
	}

	/**
	 * @param partySubId
	 *            the partySubId to set
	 */
	final public void setPartySubId(String partySubId) {
		this.partySubIdProperty().set(partySubId);
	}
	
	/**
	 * @return the text
	 */
	final public StringProperty textProperty() {
		return this.text;
	}

	/**
	 * @return the text
	 */
	final public String getText() {
		return this.textProperty().get();
	}

	/**
	 * @param text
	 *            the text to set
	 */
	final public void setText(String text) {
		this.textProperty().set(text);
	}
	
	/**
	 * @return the clearingMethod
	 */
	final public ObjectProperty<MxNode> clearingMethodProperty() {
		return this.clearingMethod;
	}

	/**
	 * @return the clearingMethod
	 */
	final public MxNode getClearingMethod() {
		return this.clearingMethodProperty().get();
	}

	/**
	 * @param clearingMethod
	 *            the clearingMethod to set
	 */
	final public void setClearingMethod(MxNode clearingMethod) {
		this.clearingMethodProperty().set(clearingMethod);
	}
	
	/**
	 * @return the stipulation
	 */
	final public ObjectProperty<Stipulation> stipulationProperty() {
		return this.stipulation;
	}

	/**
	 * @return the stipulation
	 */
	final public Stipulation getStipulation() {
		// Null until the first extra update creates it through sf.
		return this.stipulationProperty().get();
	}

	/**
	 * @param stipulation
	 *            the stipulation to set
	 */
	final public void setStipulation(Stipulation stipulation) {
		this.stipulationProperty().set(stipulation);
	}
	
	/**
	 * @return the sellPsd
	 */
	final public StringProperty sellPsdProperty() {
		// Stays "" unless an opposite-side party carried the firm short-name sub-ID.
		return this.sellPsd;
	}

	/**
	 * @return the sellPsd
	 */
	final public String getSellPsd() {
		return this.sellPsdProperty().get();
	}
	
	/**
	 * @param sellPsd
	 *            the sellPsd to set
	 */
	final public void setSellPsd(String sellPsd) {
		this.sellPsdProperty().set(sellPsd);
	}
	
	/**
	 * @return the sellPsdName
	 */
	final public StringProperty sellPsdNameProperty() {
		return this.sellPsdName;
	}

	/**
	 * @return the sellPsdName
	 */
	final public String getSellPsdName() {
		// Stays "" unless an opposite-side party carried a TRADE_NAME sub-ID.
		return this.sellPsdNameProperty().get();
	}

	/**
	 * @param sellPsdName
	 *            the sellPsdName to set
	 */
	final public void setSellPsdName(String sellPsdName) {
		this.sellPsdNameProperty().set(sellPsdName);
	}
	
	/**
	 * @return the sellPsdInsName
	 */
	final public StringProperty sellPsdInsNameProperty() {
		return this.sellPsdInsName;
	}

	/**
	 * @return the sellPsdInsName
	 */
	final public String getSellPsdInsName() {
		return this.sellPsdInsNameProperty().get();
	}

	/**
	 * @param sellPsdInsName
	 *            the sellPsdInsName to set
	 */
	final public void setSellPsdInsName(String sellPsdInsName) {
		this.sellPsdInsNameProperty().set(sellPsdInsName);
	}

	/**
	 * @return the execType
	 */
	final public ObjectProperty<MxNode> execTypeProperty() {
		return this.execType;
	}

	/**
	 * @return the execType
	 */
	final public MxNode getExecType() {
		// Holds the clone assigned in init(), whose raw value is the one-character code set by
		// update.
		return this.execTypeProperty().get();
	}
	
	/**
	 * @param execType
	 *            the execType to set
	 */
	final public void setExecType(MxNode execType) {
		this.execTypeProperty().set(execType);
	}
	
	/**
	 * @return the deliveryTypeOption
	 */
	final public ObjectProperty<DeliveryTypeOption> deliveryTypeOptionProperty() {
		return this.deliveryTypeOption;
	}

	/**
	 * @return the deliveryTypeOption
	 */
	final public DeliveryTypeOption getDeliveryTypeOption() {
		// Null until the first extra update creates it through dtof.
		return this.deliveryTypeOptionProperty().get();
	}

	/**
	 * @param deliveryTypeOption
	 *            the deliveryTypeOption to set
	 */
	final public void setDeliveryTypeOption(DeliveryTypeOption deliveryTypeOption) {
		this.deliveryTypeOptionProperty().set(deliveryTypeOption);
	}
}
