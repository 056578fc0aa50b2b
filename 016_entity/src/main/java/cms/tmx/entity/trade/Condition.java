/*
 * Holds one conditional order as JavaFX properties for display and fills them through
 * update(Object) from one of three sources: another Condition, a CondOrderWithAccnt snapshot, or a
 * ConditionalOrderEvent that patches trigger results. The constructor builds the type, status and
 * side nodes and three helper nodes once, and updates only change their raw codes, so the node
 * objects are never replaced. The snapshot path builds the readable trigger text in
 * parseTriggerCond, using the type code it has just set and the decimal scale taken from refItem.
 * canOperation then gates actions on the current status code.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.data.RefItem;
import cms.tmx.http.condition.dto.CondOrderWithAccnt;
import cms.tmx.http.condition.dto.ConditionalOrder;
import cms.tmx.http.condition.dto.ConditionalOrderEvent;
import cms.tmx.http.condition.dto.PriceCondition;
import cms.tmx.http.condition.dto.PriceLevel;
import cms.tmx.http.condition.dto.TimeCondition;
import cms.tmx.http.condition.dto.TriggerLeg;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Condition extends MxObject {
	private BooleanProperty selected = new SimpleBooleanProperty(false);//是否选中
	private StringProperty condOrdId = new SimpleStringProperty("");//条件单号
	private StringProperty entrustId = new SimpleStringProperty("");//委托流水号
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<>();//条件类型
	private StringProperty triggerCond = new SimpleStringProperty("");//触发条件
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();//条件单状态
	private StringProperty secId = new SimpleStringProperty("");//标得ID
	private StringProperty secName = new SimpleStringProperty("");//标得
	/**
	 * Plain String rather than a property, so changes to it are not observable; it is set only
	 * from a CondOrderWithAccnt.
	 */
	private String secType = "";// 证券类别
	private String market = ""; // 市场
	
	private ObjectProperty<MxNode> side = new SimpleObjectProperty<>();//委托方向
	private StringProperty expireDate = new SimpleStringProperty("");//到期日期
	private StringProperty commitDate = new SimpleStringProperty("");//提交日期
	private StringProperty execDate = new SimpleStringProperty("");//执行日期
	private StringProperty ordPrice = new SimpleStringProperty("");//委托价格
	private StringProperty ordCount = new SimpleStringProperty("");//委托数量
	/**
	 * Filled only when copying from another Condition; neither server update path sets it.
	 */
	private StringProperty unit = new SimpleStringProperty("");
	private StringProperty investorId = new SimpleStringProperty("");//投资者ID
	private StringProperty investorSecId = new SimpleStringProperty("");//投资者证券ID
	private StringProperty remark = new SimpleStringProperty("");//备注
	/**
	 * Both ext account ids are set only from a CondOrderWithAccnt and are not copied by
	 * update(Condition).
	 */
	private String extAccntId = "";//扩展账户信息
	private String extSecAccntId = "";//扩展账户信息
	/**
	 * condJudge and condTrigger are scratch nodes: parseTriggerCond sets a raw code on each and
	 * reads back getValue() to build text, overwriting their state on every call.
	 */
	private MxNode condJudge;
	private MxNode condTrigger;
	/**
	 * Also used as scratch by parseTriggerCond, but exposed through getPriceStg, so after an
	 * update it holds the strategy code of the last parsed order.
	 */
	private MxNode priceStg;
	/**
	 * Supplies the decimal scale for price formatting; while it is null getScale falls back to 3.
	 */
	private RefItem refItem;

	/**
	 * Builds every MxNode up front, because the update paths call setRaw on them and would fail on
	 * null nodes; priceStg starts with raw "11", the same code parseTriggerCond uses when the
	 * price level is 0.
	 */
	public Condition() {
		// 初始化附加属性
		MxNode nd = MxNodeFactory.create("condition_type");
		this.setType(nd);

		nd = MxNodeFactory.create("condition_status");
		this.setStatus(nd);

		nd = MxNodeFactory.create("condition_side");
		this.setSide(nd);

		nd = MxNodeFactory.create("trigger_condition");
		this.condTrigger = nd;
		
		nd = MxNodeFactory.create("condition_judge");
		this.condJudge = nd;
		
		nd = MxNodeFactory.create("condition_price", "11");
		this.setPriceStg(nd);
	}
	
	/**
	 * Dispatches on the runtime type; any other type, and null (for which instanceof is false), is
	 * ignored.
	 */
	@Override
	public void update(Object info) {
		if(info instanceof Condition){
			update(Condition.class.cast(info));
		} else if (info instanceof CondOrderWithAccnt) {
			update(CondOrderWithAccnt.class.cast(info));
		} else if (info instanceof ConditionalOrderEvent) {
			update(ConditionalOrderEvent.class.cast(info));
		} 
	}
	
	/**
	 * Copies raw codes into this instance's own type, status and side nodes instead of sharing the
	 * other object's nodes; secType, market, remark, the ext account ids and the investor ids are
	 * not copied.
	 */
	private void update(Condition con){
		setSelected(con.isSelected());
		setCondOrdId(con.getCondOrdId());
		setEntrustId(con.getEntrustId());
		getType().setRaw(con.getType().getRaw());
		setTriggerCond(con.getTriggerCond());
		getStatus().setRaw(con.getStatus().getRaw());
		setSecId(con.getSecId());
		setSecName(con.getSecName());
		getSide().setRaw(con.getSide().getRaw());
		setExpireDate(con.getExpireDate());
		setCommitDate(con.getCommitDate());
		setExecDate(con.getExecDate());
		setOrdPrice(con.getOrdPrice());
		setOrdCount(con.getOrdCount());
		setUnit(con.getUnit());
	}
	
	private void update(CondOrderWithAccnt acc){
		setExtAccntId(acc.getExtCashAccntId());
		setExtSecAccntId(acc.getExtSecAccntId());
		ConditionalOrder order = acc.getOrder();
		setCondOrdId(order.getCondOrdId());
		// The type code must be set before parseTriggerCond on the next line, because that method
		// branches on getType().getRaw().
		getType().setRaw(String.valueOf(order.getCondType().getValue()));
		setTriggerCond(parseTriggerCond(order));
		getStatus().setRaw(String.valueOf(order.getStatus().getValue()));
		setSecId(order.getInstrument().getSecurityId());
		setSecName(order.getInstrument().getSymbol());
		setSecType(order.getInstrument().getSecurityType());
		setMarket(order.getInstrument().getMarket());
		// A null side leaves the previous side code in place.
		if (order.getSide() != null) {
			getSide().setRaw(String.valueOf(order.getSide().getValue()));
		}
		setExpireDate(order.getExpireDate());
		// Joined with a space; a null date or time part appears as the text "null" through string
		// concatenation.
		setCommitDate(order.getCommitDate() + " " + order.getCommitTime());	
		// Only the first leg is read; with a null or empty leg list the entrust id, price, count,
		// exec date and remark keep their previous values.
		if (order.getLeg() != null && order.getLeg().size() > 0) {
			TriggerLeg lag = order.getLeg().get(0);
			setEntrustId(lag.getLegId());
			// The price uses getScale, so setRefItem must run before this update for the
			// instrument's scale to apply.
			setOrdPrice(StringUtils.toStr(lag.getPrice(), getScale()));
			setOrdCount(StringUtils.toThousands(lag.getQty()));
			setExecDate(lag.getTriggerDate() + " " + lag.getTriggerTime());
			setRemark(lag.getErrInfo());
		}
	}
	
	/**
	 * Example: with no refItem a price of 101.5 is formatted with 3 decimals; with a refItem the
	 * scale comes from it.
	 */
	private int getScale(){
		return refItem == null ? 3 : refItem.getScale();
	}
	
	/**
	 * Patches an existing row from a trigger event; it does not touch the type, side, security or
	 * trigger text.
	 */
	private void update(ConditionalOrderEvent accnt){
		TriggerLeg leg=accnt.getLeg();
		setEntrustId(leg.getLegId());
		// A zero price or quantity leaves the previous value in place.
		if(leg.getPrice()!=0)
			setOrdPrice(String.valueOf(leg.getPrice()));
		if (leg.getQty()!=0)
			setOrdCount(StringUtils.toThousands(leg.getQty()));
		getStatus().setRaw(String.valueOf(accnt.getStatus().getValue()));
		// The exec date changes only when both date and time are present.
		if(leg.getTriggerDate()!=null&&leg.getTriggerTime()!=null)
			setExecDate(leg.getTriggerDate() + " " + leg.getTriggerTime());
		// The remark is always replaced, even when the new error info is null.
		setRemark(leg.getErrInfo());
	}

	/**
	 * Builds text of the form condition，strategy，price part，quantity with full-width commas. For
	 * type "2" the condition is trigger label + judge label + scaled trigger price, for example op
	 * GE sets judge raw "2"; otherwise it is the time condition's exec time. A non-zero price
	 * level such as PRICE_BUY_1 gives raw "1", then "，浮动" plus the float ratio and "%"; level 0
	 * gives raw "11" and the fixed price at getScale. The quantity is cast to int, so 1500.7
	 * becomes 1500.
	 */
	private String parseTriggerCond(ConditionalOrder order) {
		StringBuffer sb = new StringBuffer();
		if ("2".equals(getType().getRaw())) {
			PriceCondition cond = order.getPriceCond();
			condTrigger.setRaw(String.valueOf(cond.getType().getValue()));
			String trigger = condTrigger.getValue();

			condJudge.setRaw(this.getJudge(cond.getCond().getOp()));
			String judge = condJudge.getValue();

			String price = StringUtils.toThousands(cond.getCond().getDoubleVal(), getScale());

			sb.append(trigger).append(judge).append(price);

		} else {
			TimeCondition cond = order.getTimeCond();
			sb.append(cond.getExecTime());
		}

		sb.append("，");
		if (order.getPriceLevel() != 0) {
			priceStg.setRaw(parsePriceLevel(order.getPriceLevel()));
			sb.append(priceStg.getValue()).append("，浮动").append(order.getFloatRatio()).append("%");
		} else {
			priceStg.setRaw("11");
			sb.append(priceStg.getValue()).append("，").append(StringUtils.toStr(order.getPrice(), getScale()));
		}
		sb.append("，").append((int) order.getOrderQty());

		return sb.toString();
	}

	/**
	 * Maps the comparison operator to the judge node's raw code: GT "1", GE "2", LT "3", LE "4",
	 * EQ "6"; any other operator yields null, which is then set as the raw code.
	 */
	private String getJudge(cms.tmx.http.query.Condition.OP op) {
		switch (op) {
		case GT: return "1";
		case GE: return "2";
		case LT: return "3";
		case LE: return "4";
		case EQ: return "6";
		default: return null;
		}
	}

	/**
	 * Maps a PriceLevel value to the strategy code: last price "0", max "100", min "99", buy
	 * levels 1 to 5 to "1" to "5", sell levels 1 to 5 to "-1" to "-5"; an unmatched value returns
	 * an empty string.
	 */
	private String parsePriceLevel(int priceLevel) {
		if (PriceLevel.PRICE_LAST_PRICE.getValue() == priceLevel) {
			return "0";
		} else if (PriceLevel.PRICE_MAX.getValue() == priceLevel) {
			return "100";
		} else if (PriceLevel.PRICE_MIN.getValue() == priceLevel) {
			return "99";
		} else if (PriceLevel.PRICE_BUY_1.getValue() == priceLevel) {
			return "1";
		} else if (PriceLevel.PRICE_BUY_2.getValue() == priceLevel) {
			return "2";
		} else if (PriceLevel.PRICE_BUY_3.getValue() == priceLevel) {
			return "3";
		} else if (PriceLevel.PRICE_BUY_4.getValue() == priceLevel) {
			return "4";
		} else if (PriceLevel.PRICE_BUY_5.getValue() == priceLevel) {
			return "5";
		} else if (PriceLevel.PRICE_SELL_1.getValue() == priceLevel) {
			return "-1";
		} else if (PriceLevel.PRICE_SELL_2.getValue() == priceLevel) {
			return "-2";
		} else if (PriceLevel.PRICE_SELL_3.getValue() == priceLevel) {
			return "-3";
		} else if (PriceLevel.PRICE_SELL_4.getValue() == priceLevel) {
			return "-4";
		} else if (PriceLevel.PRICE_SELL_5.getValue() == priceLevel) {
			return "-5";
		}
		return "";
	}
	
	/**
	 * Returns false for raw status "3", "4" or "5" and true otherwise; getRaw() must not be null
	 * here, because switching on a null String throws NullPointerException.
	 */
	public boolean canOperation(){
		switch (getStatus().getRaw()) {
		case "3": return false;
		case "4": return false;
		case "5": return false;
		default: return true;
		}
	}

	public final ObjectProperty<MxNode> typeProperty() {
		return this.type;
	}

	public final MxNode getType() {
		return this.typeProperty().get();
	}

	public final void setType(final MxNode type) {
		this.typeProperty().set(type);
	}

	public final StringProperty secIdProperty() {
		return this.secId;
	}

	public final String getSecId() {
		return this.secIdProperty().get();
	}

	public final void setSecId(final String secId) {
		this.secIdProperty().set(secId);
	}

	public final StringProperty secNameProperty() {
		return this.secName;
	}

	public final String getSecName() {
		return this.secNameProperty().get();
	}

	public final void setSecName(final String secName) {
		this.secNameProperty().set(secName);
	}

	public final StringProperty expireDateProperty() {
		return this.expireDate;
	}

	public final String getExpireDate() {
		return this.expireDateProperty().get();
	}

	public final void setExpireDate(final String expireDate) {
		this.expireDateProperty().set(expireDate);
	}

	public final StringProperty commitDateProperty() {
		return this.commitDate;
	}

	public final String getCommitDate() {
		return this.commitDateProperty().get();
	}

	public final void setCommitDate(final String commitDate) {
		this.commitDateProperty().set(commitDate);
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

	public final StringProperty investorSecIdProperty() {
		return this.investorSecId;
	}

	public final String getInvestorSecId() {
		return this.investorSecIdProperty().get();
	}

	public final void setInvestorSecId(final String investorSecId) {
		this.investorSecIdProperty().set(investorSecId);
	}

	public final StringProperty ordPriceProperty() {
		return this.ordPrice;
	}

	public final String getOrdPrice() {
		return this.ordPriceProperty().get();
	}

	public final void setOrdPrice(final String ordPrice) {
		this.ordPriceProperty().set(ordPrice);
	}

	public final StringProperty ordCountProperty() {
		return this.ordCount;
	}

	public final String getOrdCount() {
		return this.ordCountProperty().get();
	}

	public final void setOrdCount(final String ordCount) {
		this.ordCountProperty().set(ordCount);
	}

	public final ObjectProperty<MxNode> sideProperty() {
		return this.side;
	}

	public final MxNode getSide() {
		return this.sideProperty().get();
	}

	public final void setSide(final MxNode side) {
		this.sideProperty().set(side);
	}

	public final BooleanProperty selectedProperty() {
		return this.selected;
	}

	public final boolean isSelected() {
		return this.selectedProperty().get();
	}

	public final void setSelected(final boolean selected) {
		this.selectedProperty().set(selected);
	}

	public final StringProperty triggerCondProperty() {
		return this.triggerCond;
	}

	public final String getTriggerCond() {
		return this.triggerCondProperty().get();
	}

	public final void setTriggerCond(final String triggerCond) {
		this.triggerCondProperty().set(triggerCond);
	}

	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	public final MxNode getStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public MxNode getPriceStg() {
		return priceStg;
	}

	/**
	 * Replacing the node changes which node later parseTriggerCond calls write the strategy code
	 * into.
	 */
	public void setPriceStg(MxNode priceStg) {
		this.priceStg = priceStg;
	}

	public final StringProperty execDateProperty() {
		return this.execDate;
	}
	

	public final String getExecDate() {
		return this.execDateProperty().get();
	}
	

	public final void setExecDate(final String execData) {
		this.execDateProperty().set(execData);
	}

	public final StringProperty condOrdIdProperty() {
		return this.condOrdId;
	}
	

	public final String getCondOrdId() {
		return this.condOrdIdProperty().get();
	}
	

	public final void setCondOrdId(final String condOrdId) {
		this.condOrdIdProperty().set(condOrdId);
	}
	

	public final StringProperty entrustIdProperty() {
		return this.entrustId;
	}
	

	public final String getEntrustId() {
		return this.entrustIdProperty().get();
	}
	

	public final void setEntrustId(final String entrustId) {
		this.entrustIdProperty().set(entrustId);
	}
	

	public final StringProperty remarkProperty() {
		return this.remark;
	}
	

	public final String getRemark() {
		return this.remarkProperty().get();
	}
	

	public final void setRemark(final String remark) {
		this.remarkProperty().set(remark);
	}

	/**
	 * Affects only later formatting; text already built by an update is not reformatted.
	 */
	public void setRefItem(RefItem refItem) {
		this.refItem = refItem;
	}

	public final StringProperty unitProperty() {
		return this.unit;
	}
	

	public final String getUnit() {
		return this.unitProperty().get();
	}
	

	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}

	public String getSecType() {
		return secType;
	}

	public void setSecType(String secType) {
		this.secType = secType;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}
	
}
