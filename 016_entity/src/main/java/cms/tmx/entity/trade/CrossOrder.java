/*
 * Holds one cross order as a row of JavaFX properties, filled through update(Object) either from a
 * POrderService.CrossOrder message or by copying another CrossOrder. The message path splits the
 * integer order status into two leg codes. From them it derives a pending or finished leg status
 * and its sort number, and it writes each code into its MxNode to build a combined display text.
 * The copy path takes the same fields from the other row and recomputes the leg status, but reuses
 * the other row's MxNode objects instead of filling its own. Rows are ordered by sortNum alone,
 * while equality and hashing use id and ordDate.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CrossOrder extends MxChgSelObj implements Comparable<Object>{

	private StringProperty market = new SimpleStringProperty("");
	private StringProperty code = new SimpleStringProperty("");
	private StringProperty instName = new SimpleStringProperty("");
	private StringProperty type = new SimpleStringProperty("");
	
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty source = new SimpleStringProperty("");
	private StringProperty clCrossId = new SimpleStringProperty("");
	private IntegerProperty crossType = new SimpleIntegerProperty();
	private StringProperty accntId = new SimpleStringProperty("");
	private StringProperty secAccntId = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");
	private StringProperty inverstorSecId = new SimpleStringProperty("");
	/**
	 * Packs both leg codes into one integer: the value divided by 100 gives the first leg and the
	 * last two digits give the second, as split by getFirstLeg and getSecondLeg.
	 */
	private IntegerProperty ordStatus = new SimpleIntegerProperty();
	/**
	 * Both update paths set this from getLeg(ordStatus), so after an update it holds either
	 * "leg_pending" or "leg_over".
	 */
	private StringProperty legStatus = new SimpleStringProperty("");
	/**
	 * The message path sets this to the name of the matching execution mode constant; any other
	 * mode type leaves the earlier value in place.
	 */
	private StringProperty modeType = new SimpleStringProperty("");
	private IntegerProperty modeAutoId = new SimpleIntegerProperty();
	private StringProperty ordTime = new SimpleStringProperty("");
	private StringProperty ordDate = new SimpleStringProperty("");
	
	private IntegerProperty ordType = new SimpleIntegerProperty();
	/**
	 * The message path sets 1 for a pending row and 2 for a finished one. compareTo orders by this
	 * value alone, so an ascending sort puts pending rows first.
	 */
	private IntegerProperty sortNum = new SimpleIntegerProperty();
	private DoubleProperty price = new SimpleDoubleProperty();
	private StringProperty user = new SimpleStringProperty("");

	/**
	 * A plain String rather than a property, so bound views get no change notice when it is
	 * rewritten; it stays null until an update sets it.
	 */
	private String exLegStatus;
	
	private String exOrdStatus;
	
	/**
	 * Starts out holding null. The message path calls setRaw on this node, so an MxNode must be
	 * stored here before that path runs.
	 */
	private ObjectProperty<MxNode> firstOrdStatus = new SimpleObjectProperty<MxNode>();
	
	private ObjectProperty<MxNode> secondOrdStatus = new SimpleObjectProperty<MxNode>();
	
	/**
	 * Dispatches on the runtime type. Only the message path calls changed() afterwards. The copy
	 * path does not, and any other type, including null, does nothing.
	 */
	public void update(Object obj) {
		if (obj instanceof POrderService.CrossOrder) {
			POrderService.CrossOrder cOrder = POrderService.CrossOrder.class
					.cast(obj);
			update(cOrder);
			changed();
		} else if (obj instanceof CrossOrder) {
			CrossOrder order = CrossOrder.class.cast(obj);
			update(order);
		}
	}

	/**
	 * Investor ids are not read from the message, so they keep whatever value they had before.
	 */
	private void update(POrderService.CrossOrder order) {
		this.setMarket(order.getInstrument().getMarket());
		this.setCode(order.getInstrument().getSecurityId());
		this.setInstName(order.getInstrument().getSymbol());
		this.setType(order.getInstrument().getSecurityType());
		this.setId(order.getCrossId());
		this.setSource(order.getExecMode().getEmName());
		if (order.getExecMode().getEmType() == PField.ExecModeType.EXEC_MODE_TYPE_MANUAL) {
			this.setModeType("EXEC_MODE_TYPE_MANUAL");
		} else if (order.getExecMode().getEmType() == PField.ExecModeType.EXEC_MODE_TYPE_MARKETMAKING) {
			this.setModeType("EXEC_MODE_TYPE_MARKETMAKING");
		}
		// getLeg returns only "leg_pending" or "leg_over", so one of these branches always runs.
		// For example, status 5270 splits into legs 52 and 70, both cancelable, which gives
		// leg_over and sortNum 2.
		if (this.getLeg(order.getOrdStatus()).equals("leg_pending")) {
			this.setSortNum(1);
		} else if (this.getLeg(order.getOrdStatus()).equals("leg_over")) {
			this.setSortNum(2);
		}
		this.setLegStatus(this.getLeg(order.getOrdStatus()));
		this.setClCrossId(order.getClCrossId());
		this.setCrossType(order.getCrossType());
		this.setOrdTime(order.getOrdTime());
		this.setOrdDate(order.getOrdDate());
		this.setAccntId(order.getExtAccntId());
		this.setSecAccntId(order.getExtSecAccntId());
		this.setOrdStatus(order.getOrdStatus());
		this.setOrdType(order.getOrdType());
		this.setPrice(order.getPrice());
		this.setUser(order.getUserId());
		
		this.setModeAutoId(order.getExecMode().getEmId());
		
		// Reads the legStatus set above, so it must stay after setLegStatus; the two branches
		// cover every value getLeg can return.
		if (this.getLegStatus().equals("leg_pending")) {
			this.setExLegStatus("有效状态");
		} else if (this.getLegStatus().equals("leg_over")) {
			this.setExLegStatus("完结状态");
		}
		
		// Feeds each leg code as a string, e.g. status 5040 gives "50" and "40". Both nodes must
		// already be non-null here.
		this.getFirstOrdStatus().setRaw(String.valueOf(this.getFirstLeg(this.getOrdStatus())));
		this.getSecondOrdStatus().setRaw(String.valueOf(this.getSecondLeg(this.getOrdStatus())));
		// Built only after both setRaw calls so that the text reflects the new leg codes. The
		// first node's value follows the first fixed prefix and the second node's value follows
		// the second.
		this.setExOrdStatus(new StringBuilder("买单").append(this.getFirstOrdStatus().getValue()).
				append("，卖单").append(this.getSecondOrdStatus().getValue()).toString());
	}
	
	/**
	 * Copies another row field by field, including the investor ids that the message path never
	 * sets. legStatus is recomputed from the other row's ordStatus, while sortNum is copied
	 * unchanged.
	 */
	private void update(CrossOrder order) {
		this.setMarket(order.getMarket());
		this.setCode(order.getCode());
		this.setInstName(order.getInstName());
		this.setType(order.getType());
		this.setId(order.getId());
		this.setSource(order.getSource());
		this.setModeType(order.getModeType());
		this.setSortNum(order.getSortNum());
		this.setLegStatus(this.getLeg(order.getOrdStatus()));
		this.setClCrossId(order.getClCrossId());
		this.setCrossType(order.getCrossType());
		this.setOrdTime(order.getOrdTime());
		this.setOrdDate(order.getOrdDate());
		this.setAccntId(order.getAccntId());
		this.setSecAccntId(order.getSecAccntId());
		this.setInvestorId(order.getInvestorId());
		this.setInverstorSecId(order.getInverstorSecId());
		this.setOrdStatus(order.getOrdStatus());
		this.setOrdType(order.getOrdType());
		this.setPrice(order.getPrice());
		this.setUser(order.getUser());
		
		this.setModeAutoId(order.getModeAutoId());
		
		if (this.getLegStatus().equals("leg_pending")) {
			this.setExLegStatus("有效状态");
		} else if (this.getLegStatus().equals("leg_over")) {
			this.setExLegStatus("完结状态");
		}
		
		// Stores the other row's MxNode references, so both rows share the same nodes and a later
		// setRaw through either row changes both.
		this.setFirstOrdStatus(order.getFirstOrdStatus());
		this.setSecondOrdStatus(order.getSecondOrdStatus());
		this.setExOrdStatus(new StringBuilder("买单").append(order.getFirstOrdStatus().getValue()).
				append("，卖单").append(order.getSecondOrdStatus().getValue()).toString());
	}

	/**
	 * A cross order counts as finished only when both legs carry a cancelable code. For example,
	 * 5270 gives leg_over, while 5040 gives leg_pending because 40 is not in the cancelable set.
	 */
	private String getLeg(int crossOrderStatus) {
		boolean flag = this
				.legCanBeCancel(this.getFirstLeg(crossOrderStatus))
				&& this.legCanBeCancel(this.getSecondLeg(crossOrderStatus));
		if (flag) {
			return "leg_over";
		} else {
			return "leg_pending";
		}
	}

	/**
	 * Integer division drops the last two digits, so 5270 / 100 = 52; any status below 100 gives 0
	 * for the first leg.
	 */
	private int getFirstLeg(int crossOrderStatus) {
		int firstLegStatus = crossOrderStatus / 100;
		return firstLegStatus;
	}

	/**
	 * The remainder keeps the last two digits, so 5270 % 100 = 70.
	 */
	private int getSecondLeg(int crossOrderStatus) {
		int secondLegStatus = crossOrderStatus % 100;
		return secondLegStatus;
	}

	/**
	 * True only for the four listed codes. Each Integer.valueOf result is unboxed against the int
	 * argument, so == compares numbers, not references.
	 */
	private boolean legCanBeCancel(int legOrderStatus) {
		if (legOrderStatus == Integer.valueOf("50") 
				|| legOrderStatus == Integer.valueOf("56")
				|| legOrderStatus == Integer.valueOf("52") 
				|| legOrderStatus == Integer.valueOf("70")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns only the id text, which is the initial empty string until an update sets it.
	 */
	@Override
	public String toString() {
		return id.get();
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
	

	public final StringProperty typeProperty() {
		return this.type;
	}
	

	public final String getType() {
		return this.typeProperty().get();
	}
	

	public final void setType(final String type) {
		this.typeProperty().set(type);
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
	

	public final StringProperty clCrossIdProperty() {
		return this.clCrossId;
	}
	

	public final String getClCrossId() {
		return this.clCrossIdProperty().get();
	}
	

	public final void setClCrossId(final String clCrossId) {
		this.clCrossIdProperty().set(clCrossId);
	}
	

	public final IntegerProperty crossTypeProperty() {
		return this.crossType;
	}
	

	public final int getCrossType() {
		return this.crossTypeProperty().get();
	}
	

	public final void setCrossType(final int crossType) {
		this.crossTypeProperty().set(crossType);
	}
	

	public final StringProperty accntIdProperty() {
		return this.accntId;
	}
	

	public final String getAccntId() {
		return this.accntIdProperty().get();
	}
	

	public final void setAccntId(final String accntId) {
		this.accntIdProperty().set(accntId);
	}
	

	public final StringProperty secAccntIdProperty() {
		return this.secAccntId;
	}
	

	public final String getSecAccntId() {
		return this.secAccntIdProperty().get();
	}
	

	public final void setSecAccntId(final String secAccntId) {
		this.secAccntIdProperty().set(secAccntId);
	}
	

	public final IntegerProperty ordStatusProperty() {
		return this.ordStatus;
	}
	

	public final int getOrdStatus() {
		return this.ordStatusProperty().get();
	}
	

	public final void setOrdStatus(final int ordStatus) {
		this.ordStatusProperty().set(ordStatus);
	}
	

	public final IntegerProperty ordTypeProperty() {
		return this.ordType;
	}
	

	public final int getOrdType() {
		return this.ordTypeProperty().get();
	}
	

	public final void setOrdType(final int ordType) {
		this.ordTypeProperty().set(ordType);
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
	

	public final StringProperty userProperty() {
		return this.user;
	}
	

	public final String getUser() {
		return this.userProperty().get();
	}
	

	public final void setUser(final String user) {
		this.userProperty().set(user);
	}
	

	public final StringProperty ordTimeProperty() {
		return this.ordTime;
	}
	

	public final String getOrdTime() {
		return this.ordTimeProperty().get();
	}
	

	public final void setOrdTime(final String ordTime) {
		this.ordTimeProperty().set(ordTime);
	}
	

	public final StringProperty instNameProperty() {
		return this.instName;
	}
	

	public final String getInstName() {
		return this.instNameProperty().get();
	}
	

	public final void setInstName(final String instName) {
		this.instNameProperty().set(instName);
	}
	

	public final StringProperty ordDateProperty() {
		return this.ordDate;
	}
	

	public final String getOrdDate() {
		return this.ordDateProperty().get();
	}
	

	public final void setOrdDate(final String ordDate) {
		this.ordDateProperty().set(ordDate);
	}

	/**
	 * Hashes the same two fields that equals compares, id and ordDate, so equal rows get equal
	 * hashes; a null value contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id.get() == null) ? 0 : this.id.get().hashCode());
		result = prime * result + ((this.ordDate.get() == null) ? 0 : this.ordDate.get().hashCode());
		return result;
	}

	/**
	 * Compares only id and ordDate, with null checks because the setters can replace the initial
	 * empty strings with null. The getClass test means an instance of any subclass never equals a
	 * plain CrossOrder.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		CrossOrder other = (CrossOrder) obj;
		if (this.id.get() == null) {
			if (other.id.get() != null)
				return false;
		} else if (!this.id.get().equals(other.id.get()))
			return false;
		if (this.ordDate.get() == null) {
			if (other.ordDate.get() != null)
				return false;
		} else if (!this.ordDate.get().equals(other.ordDate.get()))
			return false;
		return true;
	}

	public final StringProperty sourceProperty() {
		return this.source;
	}
	

	public final String getSource() {
		return this.sourceProperty().get();
	}
	

	public final void setSource(final String source) {
		this.sourceProperty().set(source);
	}
	

	public final StringProperty modeTypeProperty() {
		return this.modeType;
	}
	

	public final String getModeType() {
		return this.modeTypeProperty().get();
	}
	

	public final void setModeType(final String modeType) {
		this.modeTypeProperty().set(modeType);
	}
	

	public final StringProperty legStatusProperty() {
		return this.legStatus;
	}
	

	public final String getLegStatus() {
		return this.legStatusProperty().get();
	}
	

	public final void setLegStatus(final String legStatus) {
		this.legStatusProperty().set(legStatus);
	}

	public final IntegerProperty sortNumProperty() {
		return this.sortNum;
	}
	

	public final int getSortNum() {
		return this.sortNumProperty().get();
	}
	

	public final void setSortNum(final int sortNum) {
		this.sortNumProperty().set(sortNum);
	}

	/**
	 * Only sortNum decides the order. A null or non-CrossOrder argument returns -1; rows with an
	 * equal sortNum compare as 0.
	 */
	@Override
	public int compareTo(Object o) {
		if (this == o) {
			return 0;
		}
		if (o != null && o instanceof CrossOrder) {
			CrossOrder other = (CrossOrder) o;
			// Integer.compare returns the sign directly, avoiding the overflow that subtracting
			// extreme sortNum values could cause.
			return Integer.compare(this.getSortNum(), other.getSortNum());
		}
		return -1;
	}

	public final IntegerProperty modeAutoIdProperty() {
		return this.modeAutoId;
	}
	

	public final int getModeAutoId() {
		return this.modeAutoIdProperty().get();
	}
	

	public final void setModeAutoId(final int modeAutoId) {
		this.modeAutoIdProperty().set(modeAutoId);
	}
	

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}
	

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}
	

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}
	

	public final StringProperty inverstorSecIdProperty() {
		return this.inverstorSecId;
	}
	

	public final String getInverstorSecId() {
		return this.inverstorSecIdProperty().get();
	}
	

	public final void setInverstorSecId(final String inverstorSecId) {
		this.inverstorSecIdProperty().set(inverstorSecId);
	}

	public String getExLegStatus() {
		return exLegStatus;
	}

	public void setExLegStatus(String exLegStatus) {
		this.exLegStatus = exLegStatus;
	}

	public String getExOrdStatus() {
		return exOrdStatus;
	}

	/**
	 * Like exLegStatus, this is a plain field write with no change notice to listeners.
	 */
	public void setExOrdStatus(String exOrdStatus) {
		this.exOrdStatus = exOrdStatus;
	}

	public final ObjectProperty<MxNode> firstOrdStatusProperty() {
		return this.firstOrdStatus;
	}
	

	public final MxNode getFirstOrdStatus() {
		return this.firstOrdStatusProperty().get();
	}
	

	public final void setFirstOrdStatus(final MxNode firstOrdStatus) {
		this.firstOrdStatusProperty().set(firstOrdStatus);
	}
	

	public final ObjectProperty<MxNode> secondOrdStatusProperty() {
		return this.secondOrdStatus;
	}
	

	public final MxNode getSecondOrdStatus() {
		return this.secondOrdStatusProperty().get();
	}
	

	public final void setSecondOrdStatus(final MxNode secondOrdStatus) {
		this.secondOrdStatusProperty().set(secondOrdStatus);
	}
}
