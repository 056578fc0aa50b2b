/*
 * Holds a bond strategy built from two legs: an active (start) bond and an inactive (end) bond.
 * Each leg has a security id, a market, bid/offer yields, yield sources and fixed-yield prices;
 * the strategy also keeps reference bid/offer prices, irr and spread. Values that views observe
 * are JavaFX properties, and their getters and setters go through the property, so bound controls
 * and listeners see every change. Yields, sources and the project strings are plain fields that
 * notify nobody. The end leg carries two parallel price sets, suffixed A and B, where the start
 * leg has one.
 */
package cms.tmx.entity.strategy;

import cms.tmx.javafx.MxNode;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

/**
 * status, which init writes, is inherited rather than declared here.
 */
public class BondStrategy extends Strategy {

	private DoubleProperty refBidPx = new SimpleDoubleProperty();		// 参考报价bid
	private DoubleProperty refOfferPx = new SimpleDoubleProperty();		// 参考报价ask
	/**
	 * Plain strings that start empty; unlike the properties around them, setting them fires no
	 * change event.
	 */
	private String projectBid = "";
	private String projectOffer = "";
	private DoubleProperty irr = new SimpleDoubleProperty();
	/**
	 * Starts null, as instMarket does, so getBs and getInstMarket can return null until a node is
	 * set.
	 */
	private ObjectProperty<MxNode> bs = new SimpleObjectProperty<>();			// 标准券
	private StringProperty instSecId = new SimpleStringProperty("");			// 从择券界面选中的债券的SecId
	private ObjectProperty<MxNode> instMarket = new SimpleObjectProperty<>();		// 交易市场
	/**
	 * Unlike instMarket, which holds a node, this keeps the market group as text, defaulting to
	 * "".
	 */
	private StringProperty instMarketGrp = new SimpleStringProperty("");		// 交易市场
	
	private StringProperty activeSecId = new SimpleStringProperty("");			// 起点bond secId
	/**
	 * Built without an initial value, so getActiveMarket returns null until set, while
	 * inactiveMarket and the other string properties start as "".
	 */
	private StringProperty activeMarket = new SimpleStringProperty();		// 交易市场
	/**
	 * Yields start at 0, so an unset yield and a real 0 cannot be told apart by value alone.
	 */
	private double activeBidYield = 0;					// 发送给服务器用于构造json
	private double activeOfferYield = 0;				// 发送给服务器用于构造json
	private double activeBidYieldCalc = 0;					// 显示在界面中，广播收到时有默认值的定盘收益率
	private double activeOfferYieldCalc = 0;				// 显示在界面中，广播收到时有默认值的定盘收益率
	/**
	 * Sources start empty; compare them with equals, since each is its own String object.
	 */
	private String activeBidSource = new String("");
	private String activeOfferSource = new String("");
	private DoubleProperty activeBidCleanPx = new SimpleDoubleProperty();			// 定盘收益率起点bond clean price
	private DoubleProperty activeBidDirtyPx = new SimpleDoubleProperty();			// 定盘收益率起点dirty price
	private DoubleProperty activeOfferCleanPx = new SimpleDoubleProperty();			// 定盘收益率起点bond clean price
	private DoubleProperty activeOfferDirtyPx = new SimpleDoubleProperty();			// 定盘收益率起点dirty price
	private DoubleProperty activeInterest = new SimpleDoubleProperty();			// 定盘收益率
	
	private StringProperty inactiveSecId = new SimpleStringProperty("");			// 终点bond secId
	private StringProperty inactiveMarket = new SimpleStringProperty("");			// 终点交易市场
	private double inactiveBidYield = 0;				// 发送给服务器用于构造json
	private double inactiveOfferYield = 0;				// 发送给服务器用于构造json
	private String inactiveBidSource = new String("");
	private String inactiveOfferSource = new String("");
	private double inactiveBidYieldCalc = 0;				// 显示在界面中，广播收到时有默认值的定盘收益率
	private double inactiveOfferYieldCalc = 0;				// 显示在界面中，广播收到时有默认值的定盘收益率
	/**
	 * The end leg keeps two price sets, A here and B below, each with bid and offer clean and
	 * dirty prices, against the start leg's single set; all start at 0.0.
	 */
	private DoubleProperty inactiveBidCleanPxA = new SimpleDoubleProperty();		// 定盘收益率终点bond clean price
	private DoubleProperty inactiveBidDirtyPxA = new SimpleDoubleProperty();		// 定盘收益率终点dirty price
	private DoubleProperty inactiveOfferCleanPxA = new SimpleDoubleProperty();	// 定盘收益率终点bond clean price
	private DoubleProperty inactiveOfferDirtyPxA = new SimpleDoubleProperty();	// 定盘收益率终点dirty price
	private DoubleProperty inactiveBidCleanPxB = new SimpleDoubleProperty();		// 定盘收益率终点bond clean price
	private DoubleProperty inactiveBidDirtyPxB = new SimpleDoubleProperty();		// 定盘收益率终点dirty price
	private DoubleProperty inactiveOfferCleanPxB = new SimpleDoubleProperty();	// 定盘收益率终点bond clean price
	private DoubleProperty inactiveOfferDirtyPxB = new SimpleDoubleProperty();	// 定盘收益率终点dirty price
	private DoubleProperty inactiveInterest = new SimpleDoubleProperty();			// 定盘收益率
	/**
	 * Starts at 0.0 and changes only through setSpread or the property itself; nothing in this
	 * class derives it from the legs.
	 */
	private DoubleProperty spread = new SimpleDoubleProperty();

	@PostConstruct
	private void init() {
		MxNode node = new MxNode();
		node.load("status_pricingit", "0");
		status.set(node);
	}

	/**
	 * projectBid and projectOffer are stored and returned as given, null included, with no change
	 * notification.
	 */
	public String getProjectBid() {
		return projectBid;
	}
	public void setProjectBid(String projectBid) {
		this.projectBid = projectBid;
	}
	public String getProjectOffer() {
		return projectOffer;
	}
	public void setProjectOffer(String projectOffer) {
		this.projectOffer = projectOffer;
	}
	/**
	 * Each xxxProperty() returns the live property so callers can bind or add listeners, and the
	 * matching get/set delegate to it. setRefBidPx(99.5) therefore fires listeners on
	 * refBidPxProperty() just as property.set(99.5) would. These accessors are final, so
	 * subclasses cannot point them at another property.
	 */
	public final DoubleProperty refBidPxProperty() {
		return this.refBidPx;
	}
	

	public final double getRefBidPx() {
		return this.refBidPxProperty().get();
	}
	

	public final void setRefBidPx(final double refBidPx) {
		this.refBidPxProperty().set(refBidPx);
	}
	

	public final DoubleProperty refOfferPxProperty() {
		return this.refOfferPx;
	}
	

	public final double getRefOfferPx() {
		return this.refOfferPxProperty().get();
	}
	

	public final void setRefOfferPx(final double refOfferPx) {
		this.refOfferPxProperty().set(refOfferPx);
	}
	/**
	 * getBs may return null, since bs starts without a node.
	 */
	public final ObjectProperty<MxNode> bsProperty() {
		return this.bs;
	}
	

	public final MxNode getBs() {
		return this.bsProperty().get();
	}
	

	public final void setBs(final MxNode bs) {
		this.bsProperty().set(bs);
	}

	/**
	 * instSecId starts as "", but setInstSecId(null) is accepted, after which getInstSecId returns
	 * null.
	 */
	public final StringProperty instSecIdProperty() {
		return this.instSecId;
	}
	
	public final String getInstSecId() {
		return this.instSecIdProperty().get();
	}
	
	public final void setInstSecId(final String instSecId) {
		this.instSecIdProperty().set(instSecId);
	}
	
	/**
	 * Returns null until a market node is set.
	 */
	public final ObjectProperty<MxNode> instMarketProperty() {
		return this.instMarket;
	}
	

	public final MxNode getInstMarket() {
		return this.instMarketProperty().get();
	}
	

	public final void setInstMarket(final MxNode instMarket) {
		this.instMarketProperty().set(instMarket);
	}

	public final StringProperty instMarketGrpProperty() {
		return this.instMarketGrp;
	}
	

	public final String getInstMarketGrp() {
		return this.instMarketGrpProperty().get();
	}
	

	public final void setInstMarketGrp(final String instMarketGrp) {
		this.instMarketGrpProperty().set(instMarketGrp);
	}
	

	/**
	 * Start-leg id and market; setting either leaves the start leg's prices and yields as they
	 * were, since those are set separately.
	 */
	public final StringProperty activeSecIdProperty() {
		return this.activeSecId;
	}
	

	public final String getActiveSecId() {
		return this.activeSecIdProperty().get();
	}
	

	public final void setActiveSecId(final String activeSecId) {
		this.activeSecIdProperty().set(activeSecId);
	}
	public final StringProperty activeMarketProperty() {
		return this.activeMarket;
	}
	

	public final String getActiveMarket() {
		return this.activeMarketProperty().get();
	}
	

	public final void setActiveMarket(final String activeMarket) {
		this.activeMarketProperty().set(activeMarket);
	}
	/**
	 * End-leg counterparts of activeSecId and activeMarket, both starting as "".
	 */
	public final StringProperty inactiveSecIdProperty() {
		return this.inactiveSecId;
	}
	

	public final String getInactiveSecId() {
		return this.inactiveSecIdProperty().get();
	}
	

	public final void setInactiveSecId(final String inactiveSecId) {
		this.inactiveSecIdProperty().set(inactiveSecId);
	}
	public final StringProperty inactiveMarketProperty() {
		return this.inactiveMarket;
	}
	

	public final String getInactiveMarket() {
		return this.inactiveMarketProperty().get();
	}
	

	public final void setInactiveMarket(final String inactiveMarket) {
		this.inactiveMarketProperty().set(inactiveMarket);
	}
	/**
	 * setSpread(0.15) followed by getSpread() returns 0.15; the value is stored as given, with no
	 * rounding or range check.
	 */
	public final DoubleProperty spreadProperty() {
		return this.spread;
	}
	public final double getSpread() {
		return this.spreadProperty().get();
	}
	

	public final void setSpread(final double spread) {
		this.spreadProperty().set(spread);
	}
	/**
	 * activeInterest and inactiveInterest are observable, unlike the yields further down, so a
	 * view bound to them updates on every set.
	 */
	public final DoubleProperty activeInterestProperty() {
		return this.activeInterest;
	}
	

	public final double getActiveInterest() {
		return this.activeInterestProperty().get();
	}
	

	public final void setActiveInterest(final double activeInterest) {
		this.activeInterestProperty().set(activeInterest);
	}
	public final DoubleProperty inactiveInterestProperty() {
		return this.inactiveInterest;
	}
	

	public final double getInactiveInterest() {
		return this.inactiveInterestProperty().get();
	}
	

	public final void setInactiveInterest(final double inactiveInterest) {
		this.inactiveInterestProperty().set(inactiveInterest);
	}

	/**
	 * The yield and source accessors below read and write plain fields. setActiveBidYield(2.5)
	 * changes what the next getActiveBidYield() returns but notifies no listener.
	 */
	public double getActiveBidYield() {
		return activeBidYield;
	}

	public void setActiveBidYield(double activeBidYield) {
		this.activeBidYield = activeBidYield;
	}

	public String getActiveBidSource() {
		return activeBidSource;
	}

	public void setActiveBidSource(String activeBidSource) {
		this.activeBidSource = activeBidSource;
	}

	public double getInactiveBidYield() {
		return inactiveBidYield;
	}

	public void setInactiveBidYield(double inactiveBidYield) {
		this.inactiveBidYield = inactiveBidYield;
	}

	public String getInactiveBidSource() {
		return inactiveBidSource;
	}

	public void setInactiveBidSource(String inactiveBidSource) {
		this.inactiveBidSource = inactiveBidSource;
	}

	/**
	 * irrProperty sits apart from getIrr and setIrr further down, but all three act on the same
	 * irr property.
	 */
	public final DoubleProperty irrProperty() {
		return this.irr;
	}

	public double getActiveOfferYield() {
		return activeOfferYield;
	}

	public void setActiveOfferYield(double activeOfferYield) {
		this.activeOfferYield = activeOfferYield;
	}

	public String getActiveOfferSource() {
		return activeOfferSource;
	}

	public void setActiveOfferSource(String activeOfferSource) {
		this.activeOfferSource = activeOfferSource;
	}

	public double getInactiveOfferYield() {
		return inactiveOfferYield;
	}

	public void setInactiveOfferYield(double inactiveOfferYield) {
		this.inactiveOfferYield = inactiveOfferYield;
	}

	public String getInactiveOfferSource() {
		return inactiveOfferSource;
	}

	public void setInactiveOfferSource(String inactiveOfferSource) {
		this.inactiveOfferSource = inactiveOfferSource;
	}

	/**
	 * Reads the same property that irrProperty() returns, so setIrr fires that property's
	 * listeners.
	 */
	public final double getIrr() {
		return this.irrProperty().get();
	}
	

	public final void setIrr(final double irr) {
		this.irrProperty().set(irr);
	}
	/**
	 * Start leg's clean and dirty prices for bid and offer. Each is set independently, and nothing
	 * here derives one from another.
	 */
	public final DoubleProperty activeBidCleanPxProperty() {
		return this.activeBidCleanPx;
	}
	

	public final double getActiveBidCleanPx() {
		return this.activeBidCleanPxProperty().get();
	}
	

	public final void setActiveBidCleanPx(final double activeBidCleanPx) {
		this.activeBidCleanPxProperty().set(activeBidCleanPx);
	}
	public final DoubleProperty activeBidDirtyPxProperty() {
		return this.activeBidDirtyPx;
	}
	

	public final double getActiveBidDirtyPx() {
		return this.activeBidDirtyPxProperty().get();
	}
	

	public final void setActiveBidDirtyPx(final double activeBidDirtyPx) {
		this.activeBidDirtyPxProperty().set(activeBidDirtyPx);
	}
	public final DoubleProperty activeOfferCleanPxProperty() {
		return this.activeOfferCleanPx;
	}
	

	public final double getActiveOfferCleanPx() {
		return this.activeOfferCleanPxProperty().get();
	}
	

	public final void setActiveOfferCleanPx(final double activeOfferCleanPx) {
		this.activeOfferCleanPxProperty().set(activeOfferCleanPx);
	}
	public final DoubleProperty activeOfferDirtyPxProperty() {
		return this.activeOfferDirtyPx;
	}
	

	public final double getActiveOfferDirtyPx() {
		return this.activeOfferDirtyPxProperty().get();
	}
	

	public final void setActiveOfferDirtyPx(final double activeOfferDirtyPx) {
		this.activeOfferDirtyPxProperty().set(activeOfferDirtyPx);
	}
	/**
	 * End-leg set A; set B below mirrors it property for property, so changing an A value leaves
	 * its B twin untouched.
	 */
	public final DoubleProperty inactiveBidCleanPxAProperty() {
		return this.inactiveBidCleanPxA;
	}
	

	public final double getInactiveBidCleanPxA() {
		return this.inactiveBidCleanPxAProperty().get();
	}
	

	public final void setInactiveBidCleanPxA(final double inactiveBidCleanPxA) {
		this.inactiveBidCleanPxAProperty().set(inactiveBidCleanPxA);
	}
	public final DoubleProperty inactiveBidDirtyPxAProperty() {
		return this.inactiveBidDirtyPxA;
	}
	

	public final double getInactiveBidDirtyPxA() {
		return this.inactiveBidDirtyPxAProperty().get();
	}
	

	public final void setInactiveBidDirtyPxA(final double inactiveBidDirtyPxA) {
		this.inactiveBidDirtyPxAProperty().set(inactiveBidDirtyPxA);
	}
	public final DoubleProperty inactiveOfferCleanPxAProperty() {
		return this.inactiveOfferCleanPxA;
	}
	

	public final double getInactiveOfferCleanPxA() {
		return this.inactiveOfferCleanPxAProperty().get();
	}
	

	public final void setInactiveOfferCleanPxA(final double inactiveOfferCleanPxA) {
		this.inactiveOfferCleanPxAProperty().set(inactiveOfferCleanPxA);
	}
	public final DoubleProperty inactiveOfferDirtyPxAProperty() {
		return this.inactiveOfferDirtyPxA;
	}
	

	public final double getInactiveOfferDirtyPxA() {
		return this.inactiveOfferDirtyPxAProperty().get();
	}
	

	public final void setInactiveOfferDirtyPxA(final double inactiveOfferDirtyPxA) {
		this.inactiveOfferDirtyPxAProperty().set(inactiveOfferDirtyPxA);
	}
	/**
	 * End-leg set B, kept apart from set A; it starts at 0.0 until set.
	 */
	public final DoubleProperty inactiveBidCleanPxBProperty() {
		return this.inactiveBidCleanPxB;
	}
	

	public final double getInactiveBidCleanPxB() {
		return this.inactiveBidCleanPxBProperty().get();
	}
	

	public final void setInactiveBidCleanPxB(final double inactiveBidCleanPxB) {
		this.inactiveBidCleanPxBProperty().set(inactiveBidCleanPxB);
	}
	public final DoubleProperty inactiveBidDirtyPxBProperty() {
		return this.inactiveBidDirtyPxB;
	}
	

	public final double getInactiveBidDirtyPxB() {
		return this.inactiveBidDirtyPxBProperty().get();
	}
	

	public final void setInactiveBidDirtyPxB(final double inactiveBidDirtyPxB) {
		this.inactiveBidDirtyPxBProperty().set(inactiveBidDirtyPxB);
	}
	public final DoubleProperty inactiveOfferCleanPxBProperty() {
		return this.inactiveOfferCleanPxB;
	}
	

	public final double getInactiveOfferCleanPxB() {
		return this.inactiveOfferCleanPxBProperty().get();
	}
	

	public final void setInactiveOfferCleanPxB(final double inactiveOfferCleanPxB) {
		this.inactiveOfferCleanPxBProperty().set(inactiveOfferCleanPxB);
	}
	public final DoubleProperty inactiveOfferDirtyPxBProperty() {
		return this.inactiveOfferDirtyPxB;
	}
	

	public final double getInactiveOfferDirtyPxB() {
		return this.inactiveOfferDirtyPxBProperty().get();
	}
	

	public final void setInactiveOfferDirtyPxB(final double inactiveOfferDirtyPxB) {
		this.inactiveOfferDirtyPxBProperty().set(inactiveOfferDirtyPxB);
	}

	/**
	 * The Calc yields are separate from the yields above, so setting activeBidYieldCalc leaves
	 * activeBidYield unchanged and the two can differ.
	 */
	public double getActiveBidYieldCalc() {
		return activeBidYieldCalc;
	}

	public void setActiveBidYieldCalc(double activeBidYieldCalc) {
		this.activeBidYieldCalc = activeBidYieldCalc;
	}

	public double getActiveOfferYieldCalc() {
		return activeOfferYieldCalc;
	}

	public void setActiveOfferYieldCalc(double activeOfferYieldCalc) {
		this.activeOfferYieldCalc = activeOfferYieldCalc;
	}

	public double getInactiveBidYieldCalc() {
		return inactiveBidYieldCalc;
	}

	public void setInactiveBidYieldCalc(double inactiveBidYieldCalc) {
		this.inactiveBidYieldCalc = inactiveBidYieldCalc;
	}

	/**
	 * Last of the four Calc pairs; all start at 0 and, like the other plain yields, fire no change
	 * event.
	 */
	public double getInactiveOfferYieldCalc() {
		return inactiveOfferYieldCalc;
	}

	public void setInactiveOfferYieldCalc(double inactiveOfferYieldCalc) {
		this.inactiveOfferYieldCalc = inactiveOfferYieldCalc;
	}
	
}
