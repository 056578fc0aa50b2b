/*
 * Keeps one trading order as a set of JavaFX observable properties and refreshes them in place
 * from a SingleOrder, a strategy API Order, or another instance of this class. update(Object)
 * dispatches to the typed overload matching the source. Each typed overload copies fields, rounds
 * the price, derives the fill percentage, status text, cancel flag and a combined error text, and
 * picks the security identity from the instrument or its underlying. Nothing is reset between
 * calls, so any field a source skips (null blocks, missing branches) keeps the value from an
 * earlier update. Equality and hash code use only the order date and order id, so two snapshots of
 * the same order compare equal.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.Attachment;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The selection flag inherited from MxSelObj is fed through setSelected by the two typed updates.
 * All other state lives in the fields below.
 */
public class ObSingleOrderNeeq extends MxSelObj {

	/**
	 * For common-issue instruments this holds the underlying's id, while the instrument's own id
	 * goes to issueId.
	 */
	private StringProperty securityId = new SimpleStringProperty("");

	private StringProperty securityName = new SimpleStringProperty("");

	private StringProperty securityGroup = new SimpleStringProperty("");

	private StringProperty securitySubType = new SimpleStringProperty("");

	/**
	 * Plain String rather than a property, so changing it notifies no listener. Only the
	 * non-common-issue branches and the copy update write it.
	 */
	private String secType = "";

	/**
	 * The Order path stores the market name mapped by MarketUtils here, the SingleOrder path
	 * stores SingleOrder.getMarket() unchanged, and marketString always takes the source's
	 * getMarket() value.
	 */
	private StringProperty market = new SimpleStringProperty("");

	private StringProperty marketString = new SimpleStringProperty("");

	/**
	 * Starts as a bare MxNode that the constructor replaces right away. The same holds for
	 * positionEffect and ordType. The typed updates then change each node's raw value instead of
	 * swapping the node.
	 */
	private ObjectProperty<MxNode> side = new SimpleObjectProperty<MxNode>(new MxNode());

	private ObjectProperty<MxNode> positionEffect = new SimpleObjectProperty<MxNode>(new MxNode());

	private DoubleProperty price = new SimpleDoubleProperty();

	private ObjectProperty<MxNode> ordType = new SimpleObjectProperty<MxNode>(new MxNode());
	
	private StringProperty ordTypeDesc = new SimpleStringProperty("");

	private DoubleProperty orderQty = new SimpleDoubleProperty();

	private StringProperty unit = new SimpleStringProperty("");

	private DoubleProperty orderAmount = new SimpleDoubleProperty();

	private DoubleProperty frozenMargin = new SimpleDoubleProperty();

	private DoubleProperty cumQty = new SimpleDoubleProperty();

	/**
	 * Filled share of the order quantity in percent. The typed updates derive it and the copy
	 * update copies it as is.
	 */
	private DoubleProperty donePercent = new SimpleDoubleProperty();

	private DoubleProperty wthQty = new SimpleDoubleProperty();

	private DoubleProperty avgPx = new SimpleDoubleProperty();

	/**
	 * Backs both the cumAmount and the totalValue accessor pairs, so writing through either pair
	 * changes this one value.
	 */
	private DoubleProperty totalValue = new SimpleDoubleProperty();
	
	private StringProperty ordTime = new SimpleStringProperty("");

	/**
	 * Backs both the cancelTime and the wthTime accessor pairs. cxlTime is a separate property.
	 */
	private StringProperty wthTime = new SimpleStringProperty("");

	private StringProperty cxlTime = new SimpleStringProperty("");

	private StringProperty ordStatus = new SimpleStringProperty("");

	private StringProperty status = new SimpleStringProperty("");

	/**
	 * Recomputed only when the source carries a non-null status. Otherwise it keeps its last
	 * value, false for a new object.
	 */
	private BooleanProperty canCancel = new SimpleBooleanProperty(false);
	
	private StringProperty orderId = new SimpleStringProperty("");

	/**
	 * Not observable. It is filled only for XHKG orders in the Order path, by parsing JSON text,
	 * or by reference in the copy update.
	 */
	private Attachment attachment;
	
	private StringProperty investorId = new SimpleStringProperty("");
	
	private StringProperty investorName = new SimpleStringProperty("");

	private StringProperty investorSecId = new SimpleStringProperty("");

	private StringProperty ordDate = new SimpleStringProperty("");

	private StringProperty traderId = new SimpleStringProperty("");

	private StringProperty traderName = new SimpleStringProperty("");

	/**
	 * Holds the combined labelled text built by transferErrInfo, not the source's raw error field.
	 */
	private StringProperty errInfo = new SimpleStringProperty("");
	
	private StringProperty neeqErrInfo = new SimpleStringProperty("");

	private StringProperty extOrderId = new SimpleStringProperty("");

	private StringProperty wthErrInfo = new SimpleStringProperty("");

	private StringProperty matchType  = new SimpleStringProperty("");

	private StringProperty userId = new SimpleStringProperty("");

	private StringProperty userName = new SimpleStringProperty("");

	private DoubleProperty leavesQty = new SimpleDoubleProperty();

	private StringProperty source = new SimpleStringProperty("");

	private StringProperty reference = new SimpleStringProperty("");

	private StringProperty portfolioId = new SimpleStringProperty("");

	/**
	 * Written by the Order and copy updates only; the SingleOrder path leaves it unchanged.
	 */
	private StringProperty portfolioName = new SimpleStringProperty("");

	private StringProperty extCashAccntId = new SimpleStringProperty("");

	private StringProperty extSecAccntId = new SimpleStringProperty("");

	/**
	 * Taken as ready text from an Order, but derived from the numeric tif through setTifString for
	 * a SingleOrder.
	 */
	private StringProperty tifName = new SimpleStringProperty("");

	private StringProperty accntId = new SimpleStringProperty("");
	
	/**
	 * Only the Order path derives this value; the SingleOrder path never touches it.
	 */
	private DoubleProperty avalQty = new SimpleDoubleProperty();

	/**
	 * Market indicator value that routes the instrument's id and symbol into issueId and
	 * issueName, and takes the security id and name from the underlying instead.
	 */
	private static final String COMMON_ISSUE = "COMMON_ISSUE";

	private StringProperty issueId = new SimpleStringProperty("");

	private StringProperty issueName = new SimpleStringProperty("");
	
	/**
	 * Status values, compared with OrdStatus.getValue(), that set canCancel to true. Any value
	 * outside this list sets it to false.
	 */
	private static final List<String> CAN_CANCEL_STATUS = Arrays.asList("48", "49", "90", "54");

	/**
	 * Combines only the order date and order id, matching equals. Both are mutable properties, so
	 * changing either while the object is in a hash-based collection leaves it filed under the old
	 * hash. With both null the result is 31 * (31 * 1 + 0) + 0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ordDate.get() == null) ? 0 : ordDate.get().hashCode());
		result = prime * result + ((orderId.get() == null) ? 0 : orderId.get().hashCode());

		return result;
	}

	/**
	 * Compares the order date, then the order id, treating null as equal only to null. The
	 * getClass check means a subclass instance never equals an instance of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObSingleOrderNeeq other = (ObSingleOrderNeeq) obj;

		if (ordDate.get() == null) {
			if (other.ordDate.get() != null)
				return false;
		} else if (!ordDate.get().equals(other.ordDate.get()))
			return false;

		if (orderId.get() == null) {
			if (other.orderId.get() != null)
				return false;
		} else if (!orderId.get().equals(other.orderId.get()))
			return false;

		return true;
	}

	/**
	 * Gives side, position effect and order type their own MxNode, each loaded with a dictionary
	 * name and an empty value. The update methods can then call setRaw on them without a null
	 * check.
	 */
	public ObSingleOrderNeeq() {
		setSide(new MxNode().load("side", ""));
		setPositionEffect(new MxNode().load("oc_flag",""));
		setOrdType(new MxNode().load("order_type", ""));
	}

	/**
	 * Each branch casts first so that compile-time overload resolution picks the typed method;
	 * passing obj uncast would select this method again and recurse forever. Any other type,
	 * including null, is silently ignored.
	 */
	public void update(Object obj) {
		if (obj instanceof SingleOrder) {
			SingleOrder order = (SingleOrder) obj;
			this.update(order);
		} else if (obj instanceof ObSingleOrderNeeq) {
			ObSingleOrderNeeq order = (ObSingleOrderNeeq) obj;
			this.update(order);
		} else if (obj instanceof cms.tmx.http.api.strategy.dto.Order) {
			cms.tmx.http.api.strategy.dto.Order order = (cms.tmx.http.api.strategy.dto.Order) obj;
			this.update(order);

		}
	}

	/**
	 * order.getSide() must be non-null, because its value is read without a check. Later steps
	 * read values stored earlier in this method (cumQty for the status text, the order type's raw
	 * value for the algorithm lookup), so keep the order of the steps.
	 */
	public void update(cms.tmx.http.api.strategy.dto.Order order) {
		
		// The Order's cancelled quantity is what fills wthQty.
		setWthQty(order.getCxlQty());
		
		setCancelTime(order.getWthTime());
		
		getSide().setRaw(order.getSide().getValue());
		
		getPositionEffect().setRaw(order.getPositionEffect());
		
		// Rounds the price to four decimals: 12.345678 * 10000 = 123456.78, Math.round gives
		// 123457, and dividing by 10000.0 gives 12.3457.
		setPrice(Math.round(order.getPrice()*10000)/10000.0);
		
		setOrderQty(order.getOrderQty());
		
		setOrderAmount(order.getOrderAmount());
		
		setFrozenMargin(order.getFrozenMargin());
		
		setCumQty(order.getCumQty());
		
		// Uses the quantities just stored: cumQty 300 with orderQty 1000 gives 30.0. It stays 0
		// when either value is zero or negative, which also keeps the division away from zero.
		double per = 0.0;
		if (getCumQty() > 0 && getOrderQty() > 0) {
			per = getCumQty() * 100 / getOrderQty();
		}
		setCxlTime(order.getCxlTime());
		setDonePercent(per);
		
		setAvgPx(order.getAvgPx());
		
		setCumAmount(order.getTotalValue());
		
		setOrdTime(order.getOrdTime());
		// The status text, the Hong Kong override and canCancel are only touched when a status
		// exists.
		if (order.getOrdStatus() != null) {
			String ordStatus = order.getOrdStatus().getDes();
			// Reads the cumQty stored above. For market XHKG with the done-for-day status, any
			// filled quantity selects the partly-filled-partly-expired label, and none selects the
			// expired label.
			if ("XHKG".equals(order.getInstrument().getMarket())// 香港市场，部成部过期
					&& (OrdStatus.ORD_STATUS_DONE_FOR_DAY.equals(order.getOrdStatus()))) {
				ordStatus = getCumQty() > 0 ? "部成部过期" : "已过期";
			}
			setStatus(ordStatus);
			setOrdStatus(ordStatus);
			if (CAN_CANCEL_STATUS.contains(order.getOrdStatus().getValue())) {
				setCanCancel(true);
			} else {
				setCanCancel(false);
			}
		}
		setReference(order.getReference());
		
		setOrderId(order.getOrderId());
		
		setOrdDate(order.getOrdDate());
		
		setTraderId(order.getTraderId());
		
		setTraderName(order.getTraderId());
		
		setErrInfo(transferErrInfo(order));
		
		setNeeqErrInfo(order.getNeeqErrInfo());
		
		setWthErrInfo(order.getWthErrInfo());
		
		setExtOrderId(order.getExtOrderId());
		
		setInvestorSecId(order.getInvestorSecId());
		setInvestorId(order.getInvestorId());
		
		setLeavesQty(order.getLeavesQty());

		setUserId(order.getUserId());

		setUserName(order.getUserName());
		
		setPortfolioId(order.getPortfolioId());
		
		setPortfolioName(order.getPortfolioName());
		
		setUnit(order.getUnit());
		
		// Overwrites the raw value of the existing order-type node. The Hong Kong algorithm lookup
		// further down reads this raw value again.
		if (order.getOrdType() != null) {
			getOrdType().setRaw(order.getOrdType().getValue());
			setOrdTypeDesc(order.getOrdTypeDesc());
		}
		
		// For order type value "49" in market SGEX, "-" and the SGEX time-in-force label are
		// appended. It builds from order.getOrdTypeDesc(), not from the stored text, so repeated
		// updates do not append twice.
		if (order.getOrdType() != null && "49".equals(order.getOrdType().getValue()) && "SGEX".equals(order.getInstrument().getMarket())) {
			setOrdTypeDesc(order.getOrdTypeDesc() + "-" + setSgeTifString(order.getTif()));
		}
		
		if(order.getMatchType() != null){
			setMatchType(order.getMatchType().getDes());
		}
		
		// When the instrument is null this whole block is skipped and the previous security fields
		// stay in place.
		if(order.getInstrument() != null){
			if(COMMON_ISSUE.equals(order.getInstrument().getMarketIndicator())){
				setIssueId(order.getInstrument().getSecurityId());
				setIssueName(order.getInstrument().getSymbol());
				setSecurityGroup(order.getInstrument().getSecurityGroup());
				setSecuritySubType(order.getInstrument().getSecuritySubType());
				if(order.getUnderlying() != null){
					setSecurityId(order.getUnderlying().getSecurityId());
					setSecurityName(order.getUnderlying().getSymbol());
				}
			}else{
				// Only this branch maps the market id to a name, so a common-issue order keeps
				// whatever market an earlier update stored.
				setMarket(MarketUtils.getMarketNameById(order.getInstrument().getMarket()));
				setUnit(order.getUnit());
				setSecuritySubType(order.getInstrument().getSecuritySubType());
				setSecurityId(order.getInstrument().getSecurityId());
				setSecurityName(order.getInstrument().getSymbol());
				setSecurityGroup(order.getInstrument().getSecurityGroup());
				setSecType(order.getInstrument().getSecurityType());
			}
		}

		// Both account ids keep their previous values when the source has no external account.
		if(order.getExtAccntId() != null) {
			setExtCashAccntId(order.getExtAccntId().getCashAccntId());
			setExtSecAccntId(order.getExtAccntId().getSecAccntId());
		}

		setMarketString(order.getMarket());
		
		setSelected(order.isSelected());
		
		setTifName(order.getTifName());

		if(order.getExtAccntId() != null) {
			setAccntId(order.getExtAccntId().getAccntId());
		}
		
		// The source comes from the execution mode name. With no execution mode it is cleared to
		// an empty string.
		if(order.getExecMode()!=null) {
			String source = order.getExecMode().getEmName();
			/**港股算法单*/
			if ("XHKG".equals(order.getInstrument().getMarket())) {
				// Builds a key from the order type's raw value, "#", and the mode name, so raw X
				// and mode Y give "X#Y". When the hk_algo_name lookup returns a node, its value
				// replaces the mode name.
				StringBuffer type = new StringBuffer(getOrdType().getRaw());
				type.append("#").append(source);
				MxNode node = MxNodeFactory.create("hk_algo_name", type.toString());
				if (node != null) {
					source = node.getValue();
				}
				// The Order carries the attachment as JSON text, which Gson parses into an
				// Attachment. A null or empty string leaves the previous attachment untouched.
				if (order.getAttachment() != null && !order.getAttachment().isEmpty()) {
					setAttachment(new Gson().fromJson(order.getAttachment(), Attachment.class));
				}
			}
			setSource(source);
		} else {
			setSource("");
		}
		
		// Uses the unrounded source quantities: 1000 ordered, 300 filled and 200 cancelled give
		// 500. No step clamps a negative result.
		setAvalQty(order.getOrderQty()-order.getCumQty()-order.getCxlQty());
		
	}

	/**
	 * Like the Order path, this needs a non-null side. Unlike it, this path rounds the quantities,
	 * fixes the unit, derives the time-in-force text locally and copies the investor name.
	 */
	public void update(SingleOrder order) {
		setWthQty(order.getWthQty());
		
		setCancelTime(order.getWthTime());
		
		setMarket(order.getMarket());
		
		getSide().setRaw(order.getSide().getValue());
		
		getPositionEffect().setRaw(order.getPositionEffect());
		
		setPrice(Math.round(order.getPrice()*10000)/10000.0);
		
		// Rounds the quantity to three decimals: 100.00049 * 1000 = 100000.49, which rounds to
		// 100000, giving 100.0. cumQty below is rounded the same way.
		setOrderQty(Math.round(order.getOrderQty()*1000)/1000.0);
		
		setOrderAmount(order.getOrderAmount());
		
		setFrozenMargin(order.getFrozenMargin());
		
		
		setCumQty(Math.round(order.getCumQty()*1000)/1000.0);
		
		// The percentage is computed from the rounded quantities stored just above.
		double per = 0.0;
		if (getCumQty() > 0 && getOrderQty() > 0) {
			per = getCumQty() * 100 / getOrderQty();
		}

		setDonePercent(per);
		
		setAvgPx(order.getAvgPx());
		
		setCumAmount(order.getTotalValue());
		
		setOrdTime(order.getOrdTime());
		
		if (order.getOrdStatus() != null) {
			String ordStatus = order.getOrdStatus().getDes();
			// Same Hong Kong override as in the Order path, reading the rounded cumQty stored
			// earlier in this method.
			if ("XHKG".equals(order.getInstrument().getMarket())// 香港市场，部成部过期
					&& (OrdStatus.ORD_STATUS_DONE_FOR_DAY.equals(order.getOrdStatus()))) {
				ordStatus = getCumQty() > 0 ? "部成部过期" : "已过期";
			}

			setStatus(ordStatus);
			setOrdStatus(ordStatus);
			if (CAN_CANCEL_STATUS.contains(order.getOrdStatus().getValue())) {
				setCanCancel(true);
			} else {
				setCanCancel(false);
			}
		}
		
		setReference(order.getReference());
		
		setOrderId(order.getOrderId());
		
		setOrdDate(order.getOrdDate());
		
		setTraderId(order.getTraderId());
		
		setTraderName(order.getTraderId());
		
		setErrInfo(transferErrInfo(order));
		
		setNeeqErrInfo(order.getNeeqErrInfo());
		
		setWthErrInfo(order.getWthErrInfo());
		
		setExtOrderId(order.getExtOrderId());
		
		setInvestorSecId(order.getInvestorSecId());
		setInvestorId(order.getInvestorId());
		
		// The unit here is always the fixed share label, whatever the source holds.
		setUnit("股");
		
		setLeavesQty(order.getLeavesQty());

		setUserId(order.getUserId());

		setUserName(order.getUserName());
		
		setPortfolioId(order.getPortfolioId());
		
		
		if (order.getOrdType() != null) {
			getOrdType().setRaw(order.getOrdType().getValue());
			setOrdTypeDesc(order.getOrdTypeDesc());
		}
		
		if(order.getMatchType() != null){
			setMatchType(order.getMatchType().getDes());
		}
		
		if(order.getInstrument() != null){
			if(COMMON_ISSUE.equals(order.getInstrument().getMarketIndicator())){
				setIssueId(order.getInstrument().getSecurityId());
				setIssueName(order.getInstrument().getSymbol());
				setSecurityGroup(order.getInstrument().getSecurityGroup());
				setSecuritySubType(order.getInstrument().getSecuritySubType());
				if(order.getUnderlying() != null){
					setSecurityId(order.getUnderlying().getSecurityId());
					setSecurityName(order.getUnderlying().getSymbol());
				}
			}else{
				setSecuritySubType(order.getInstrument().getSecuritySubType());
				setSecurityId(order.getInstrument().getSecurityId());
				setSecurityName(order.getInstrument().getSymbol());
				setSecurityGroup(order.getInstrument().getSecurityGroup());
				setSecType(order.getInstrument().getSecurityType());
			}
		}
		
		// In this path both cancelTime and cxlTime come from the withdrawal time, whereas the
		// Order path fills cxlTime from its own getter.
		setCxlTime(order.getWthTime());

		setMarketString(order.getMarket());
		
		setSelected(order.isSelected());
		
		setTifName(setTifString(order.getTif()));
		
		// Runs after the ordType block, so this appended description replaces the plain one stored
		// there.
		if (order.getOrdType() != null && "49".equals(order.getOrdType().getValue())
				&& "SGEX".equals(order.getInstrument().getMarket())) {
			setOrdTypeDesc(order.getOrdTypeDesc() + "-" + setSgeTifString(order.getTif()));
		}
		
		setInvestorName(order.getInvestorName());
		setSource(order.getSource());
	}

	/**
	 * Concatenates labelled sections for the order error, the cancel error and the risk detail, in
	 * that order and with no separator. Any section that StringUtils.isEmpty reports empty is
	 * skipped. For example, order error E and risk detail R give the order-error label with E in
	 * brackets, followed directly by the risk label with R. When all three are empty the result is
	 * "".
	 */
	private String transferErrInfo(SingleOrder en) {

		String errorInfo = "";
		if (!StringUtils.isEmpty(en.getErrInfo())) {
			errorInfo += ("下单错误（" + en.getErrInfo() + "）");
		}
		if (!StringUtils.isEmpty(en.getWthErrInfo())) {
			errorInfo += ("撤单错误（" + en.getWthErrInfo() + "）");
		}
		if (!StringUtils.isEmpty(en.getRiskDetail())) {
			errorInfo += ("风控详情（" + en.getRiskDetail() + "）");
		}

		return errorInfo;
	}

	/**
	 * Same layout as the SingleOrder version, except the cancel error comes from getCxlErrInfo.
	 */
	private String transferErrInfo(cms.tmx.http.api.strategy.dto.Order en) {

		String errorInfo = "";
		if (!StringUtils.isEmpty(en.getErrInfo())) {
			errorInfo += ("下单错误（" + en.getErrInfo() + "）");
		}
		if (!StringUtils.isEmpty(en.getCxlErrInfo())) {
			errorInfo += ("撤单错误（" + en.getCxlErrInfo() + "）");
		}
		if (!StringUtils.isEmpty(en.getRiskDetail())) {
			errorInfo += ("风控详情（" + en.getRiskDetail() + "）");
		}

		return errorInfo;
	}

	/**
	 * Side, position effect, order type and attachment are shared by reference, so a later setRaw
	 * through either object changes both. ordTypeDesc, matchType, canCancel, accntId and the
	 * selection flag are not copied and keep this object's own values. donePercent is copied, not
	 * recomputed.
	 */
	public void update(ObSingleOrderNeeq order) {
		setSecurityId(order.getSecurityId());
		setSecurityName(order.getSecurityName());
		setSecuritySubType(order.getSecuritySubType());
		setSecType(order.getSecType());
		setMarket(order.getMarket());
		setSecurityGroup(order.getSecurityGroup());
		setSide(order.getSide());
		setPositionEffect(order.getPositionEffect());
		setPrice(order.getPrice());
		setOrdType(order.getOrdType());
		setOrderQty(order.getOrderQty());
		setUnit(order.getUnit());
		setOrderAmount(order.getOrderAmount());
		setFrozenMargin(order.getFrozenMargin());
		setCumQty(order.getCumQty());
		setDonePercent(order.getDonePercent());
		setWthQty(order.getWthQty());
		setAvgPx(order.getAvgPx());
		setReference(order.getReference());
		setCumAmount(order.getCumAmount());
		setOrdTime(order.getOrdTime());
		setCancelTime(order.getCancelTime());
		setOrdStatus(order.getOrdStatus());
		setStatus(order.getStatus());
		setOrderId(order.getOrderId());
		setInvestorId(order.getInvestorId());
		setInvestorSecId(order.getInvestorSecId());
		setOrdDate(order.getOrdDate());
		setTraderId(order.getTraderId());
		setTraderName(order.getTraderName());
		setErrInfo(order.getErrInfo());
		setExtOrderId(order.getExtOrderId());
		setCancelTime(order.getCancelTime());
		setIssueId(order.getIssueId());
		setIssueName(order.getIssueName());
		setPortfolioId(order.getPortfolioId());
		setPortfolioName(order.getPortfolioName());
		setCxlTime(order.getCxlTime());
		setMarketString(order.getMarketString());
		setExtCashAccntId(order.getExtCashAccntId());
		setExtSecAccntId(order.getExtSecAccntId());
		setSource(order.getSource());
		setAttachment(order.getAttachment());
		setLeavesQty(order.getLeavesQty());
		setUserId(order.getUserId());
		setErrInfo(order.getErrInfo());
		setNeeqErrInfo(order.getNeeqErrInfo());
		setWthErrInfo(order.getWthErrInfo());
		setUserName(order.getUserName());
		setSource(order.getSource());
		setTifName(order.getTifName());
		setAvalQty(order.getAvalQty());
		setInvestorName(order.getInvestorName());
	}

	/**
	 * Despite its name this only returns text. 48, 51 and 52 map to fixed labels, and any other
	 * value comes back as its decimal digits, so 49 gives "49".
	 */
	public String setTifString(int tif) {
		if (tif == 48) {
			return "当日有效";
		}
		if (tif == 51) {
			return "立即成交剩余撤单";
		}
		if (tif == 52) {
			return "全部成交否则撤单";
		}
		return tif + "";
	}

	/**
	 * Matches setTifString except for 48, which gets the SGEX-specific label. Both typed updates
	 * call it only for SGEX orders whose type value is "49".
	 */
	public String setSgeTifString(int tif) {
		if (tif == 48) {
			return "市价转限价";
		}
		if (tif == 51) {
			return "立即成交剩余撤单";
		}
		if (tif == 52) {
			return "全部成交否则撤单";
		}
		return tif + "";
	}

	/**
	 * Each property follows the JavaFX pattern: a final xxxProperty accessor plus get and set
	 * methods that delegate to it, so bindings and listeners see every set.
	 */
	public final StringProperty securityIdProperty() {
		return this.securityId;
	}

	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}

	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	public final StringProperty securityNameProperty() {
		return this.securityName;
	}

	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}

	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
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

	public final ObjectProperty<MxNode> sideProperty() {
		return this.side;
	}

	public final MxNode getSide() {
		return this.sideProperty().get();
	}

	public final void setSide(final MxNode side) {
		this.sideProperty().set(side);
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

	public final ObjectProperty<MxNode> ordTypeProperty() {
		return this.ordType;
	}

	public final MxNode getOrdType() {
		return this.ordTypeProperty().get();
	}

	public final void setOrdType(final MxNode ordType) {
		this.ordTypeProperty().set(ordType);
	}

	public final DoubleProperty orderQtyProperty() {
		return this.orderQty;
	}

	public final double getOrderQty() {
		return this.orderQtyProperty().get();
	}

	public final void setOrderQty(final double orderQty) {
		this.orderQtyProperty().set(orderQty);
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

	public final DoubleProperty orderAmountProperty() {
		return this.orderAmount;
	}

	public final double getOrderAmount() {
		return this.orderAmountProperty().get();
	}

	public final void setOrderAmount(final double orderAmount) {
		this.orderAmountProperty().set(orderAmount);
	}

	public final DoubleProperty frozenMarginProperty() {
		return this.frozenMargin;
	}

	public final double getFrozenMargin() {
		return this.frozenMarginProperty().get();
	}

	public final void setFrozenMargin(final double frozenMargin) {
		this.frozenMarginProperty().set(frozenMargin);
	}

	public final DoubleProperty cumQtyProperty() {
		return this.cumQty;
	}

	public final double getCumQty() {
		return this.cumQtyProperty().get();
	}

	public final void setCumQty(final double cumQty) {
		this.cumQtyProperty().set(cumQty);
	}

	public final DoubleProperty donePercentProperty() {
		return this.donePercent;
	}

	public final double getDonePercent() {
		return this.donePercentProperty().get();
	}

	public final void setDonePercent(final double donePercent) {
		this.donePercentProperty().set(donePercent);
	}

	/**
	 * Returns totalValue, the same object totalValueProperty returns. The typed updates write the
	 * traded amount through setCumAmount.
	 */
	public final DoubleProperty cumAmountProperty() {
		return this.totalValue;
	}

	public final double getCumAmount() {
		return this.cumAmountProperty().get();
	}

	public final void setCumAmount(final double cumAmount) {
		this.cumAmountProperty().set(cumAmount);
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

	/**
	 * Returns wthTime, so setCancelTime and setWthTime write the same property.
	 */
	public final StringProperty cancelTimeProperty() {
		return this.wthTime;
	}

	public final String getCancelTime() {
		return this.cancelTimeProperty().get();
	}

	public final void setCancelTime(final String cancelTime) {
		this.cancelTimeProperty().set(cancelTime);
	}

	public final StringProperty orderIdProperty() {
		return this.orderId;
	}

	public final String getOrderId() {
		return this.orderIdProperty().get();
	}

	public final void setOrderId(final String orderId) {
		this.orderIdProperty().set(orderId);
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

	public final StringProperty ordDateProperty() {
		return this.ordDate;
	}

	public final String getOrdDate() {
		return this.ordDateProperty().get();
	}

	public final void setOrdDate(final String ordDate) {
		this.ordDateProperty().set(ordDate);
	}

	public final StringProperty traderIdProperty() {
		return this.traderId;
	}

	public final String getTraderId() {
		return this.traderIdProperty().get();
	}

	public final void setTraderId(final String traderId) {
		this.traderIdProperty().set(traderId);
	}

	public final StringProperty traderNameProperty() {
		return this.traderName;
	}

	public final String getTraderName() {
		return this.traderNameProperty().get();
	}

	public final void setTraderName(final String traderName) {
		this.traderNameProperty().set(traderName);
	}

	public final StringProperty errInfoProperty() {
		return this.errInfo;
	}

	public final String getErrInfo() {
		return this.errInfoProperty().get();
	}

	public final void setErrInfo(final String errInfo) {
		this.errInfoProperty().set(errInfo);
	}

	public final StringProperty extOrderIdProperty() {
		return this.extOrderId;
	}

	public final String getExtOrderId() {
		return this.extOrderIdProperty().get();
	}

	public final void setExtOrderId(final String extOrderId) {
		this.extOrderIdProperty().set(extOrderId);
	}

	public final StringProperty wthErrInfoProperty() {
		return this.wthErrInfo;
	}

	public final String getWthErrInfo() {
		return this.wthErrInfoProperty().get();
	}

	public final void setWthErrInfo(final String wthErrInfo) {
		this.wthErrInfoProperty().set(wthErrInfo);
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

	public final StringProperty userNameProperty() {
		return this.userName;
	}

	public final String getUserName() {
		return this.userNameProperty().get();
	}

	public final void setUserName(final String userName) {
		this.userNameProperty().set(userName);
	}

	public final DoubleProperty leavesQtyProperty() {
		return this.leavesQty;
	}

	public final double getLeavesQty() {
		return this.leavesQtyProperty().get();
	}

	public final void setLeavesQty(final double leavesQty) {
		this.leavesQtyProperty().set(leavesQty);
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

	public final DoubleProperty avgPxProperty() {
		return this.avgPx;
	}

	public final double getAvgPx() {
		return this.avgPxProperty().get();
	}

	public final void setAvgPx(final double avgPx) {
		this.avgPxProperty().set(avgPx);
	}

	public final DoubleProperty wthQtyProperty() {
		return this.wthQty;
	}

	public final double getWthQty() {
		return this.wthQtyProperty().get();
	}

	public final void setWthQty(final double wthQty) {
		this.wthQtyProperty().set(wthQty);
	}

	public final StringProperty securityGroupProperty() {
		return this.securityGroup;
	}

	public final String getSecurityGroup() {
		return this.securityGroupProperty().get();
	}

	public final void setSecurityGroup(final String securityGroup) {
		this.securityGroupProperty().set(securityGroup);
	}

	/**
	 * Listeners attached here also fire on writes through setCumAmount.
	 */
	public final DoubleProperty totalValueProperty() {
		return this.totalValue;
	}

	public final double getTotalValue() {
		return this.totalValueProperty().get();
	}

	public final void setTotalValue(final double totalValue) {
		this.totalValueProperty().set(totalValue);
	}

	/**
	 * Listeners attached here also fire on setCancelTime, which the copy update calls twice.
	 */
	public final StringProperty wthTimeProperty() {
		return this.wthTime;
	}

	public final String getWthTime() {
		return this.wthTimeProperty().get();
	}

	public final void setWthTime(final String wthTime) {
		this.wthTimeProperty().set(wthTime);
	}

	public final StringProperty securitySubTypeProperty() {
		return this.securitySubType;
	}

	public final String getSecuritySubType() {
		return this.securitySubTypeProperty().get();
	}

	public final void setSecuritySubType(final String securitySubType) {
		this.securitySubTypeProperty().set(securitySubType);
	}

	public final StringProperty ordTypeDescProperty() {
		return this.ordTypeDesc;
	}

	public final String getOrdTypeDesc() {
		return this.ordTypeDescProperty().get();
	}

	public final void setOrdTypeDesc(final String ordTypeDesc) {
		this.ordTypeDescProperty().set(ordTypeDesc);
	}

	public final StringProperty ordStatusProperty() {
		return this.ordStatus;
	}

	/**
	 * Returns the status description text, not the numeric code. The typed updates store the same
	 * text in status as well.
	 */
	public final String getOrdStatus() {
		return this.ordStatusProperty().get();
	}

	public final void setOrdStatus(final String ordStatus) {
		this.ordStatusProperty().set(ordStatus);
	}

	public final StringProperty matchTypeProperty() {
		return this.matchType;
	}

	public final String getMatchType() {
		return this.matchTypeProperty().get();
	}

	public final void setMatchType(final String matchType) {
		this.matchTypeProperty().set(matchType);
	}

	public final StringProperty issueIdProperty() {
		return this.issueId;
	}

	public final String getIssueId() {
		return this.issueIdProperty().get();
	}

	public final void setIssueId(final String issueId) {
		this.issueIdProperty().set(issueId);
	}

	public final StringProperty issueNameProperty() {
		return this.issueName;
	}

	public final String getIssueName() {
		return this.issueNameProperty().get();
	}

	public final void setIssueName(final String issueName) {
		this.issueNameProperty().set(issueName);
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

	public final StringProperty neeqErrInfoProperty() {
		return neeqErrInfo;
	}

	public final String getNeeqErrInfo() {
		return neeqErrInfoProperty().get();
	}

	public final void setNeeqErrInfo(String neeqErrInfo) {
		neeqErrInfoProperty().set(neeqErrInfo);
	}

	public final StringProperty referenceProperty() {
		return this.reference;
	}

	public final String getReference() {
		return this.referenceProperty().get();
	}

	public final void setReference(final String reference) {
		this.referenceProperty().set(reference);
	}

	public String getSecType() {
		return secType;
	}

	public void setSecType(String secType) {
		this.secType = secType;
	}

	public final StringProperty portfolioIdProperty() {
		return this.portfolioId;
	}

	public final String getPortfolioId() {
		return this.portfolioIdProperty().get();
	}

	public final void setPortfolioId(final String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public final StringProperty portfolioNameProperty() {
		return this.portfolioName;
	}

	public final String getPortfolioName() {
		return this.portfolioNameProperty().get();
	}

	public final void setPortfolioName(final String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}

	public final StringProperty marketStringProperty() {
		return this.marketString;
	}

	public final String getMarketString() {
		return this.marketStringProperty().get();
	}

	public final void setMarketString(final String marketString) {
		this.marketStringProperty().set(marketString);
	}

	public final StringProperty extCashAccntIdProperty() {
		return this.extCashAccntId;
	}

	public final String getExtCashAccntId() {
		return this.extCashAccntIdProperty().get();
	}

	public final void setExtCashAccntId(final String extCashAccntId) {
		this.extCashAccntIdProperty().set(extCashAccntId);
	}

	public final StringProperty extSecAccntIdProperty() {
		return this.extSecAccntId;
	}

	public final String getExtSecAccntId() {
		return this.extSecAccntIdProperty().get();
	}

	public final void setExtSecAccntId(final String extSecAccntId) {
		this.extSecAccntIdProperty().set(extSecAccntId);
	}

	/**
	 * Separate from cancelTime. The Order path fills it from getCxlTime, the SingleOrder path from
	 * getWthTime.
	 */
	public final StringProperty cxlTimeProperty() {
		return this.cxlTime;
	}

	public final String getCxlTime() {
		return this.cxlTimeProperty().get();
	}

	public final void setCxlTime(final String cxlTime) {
		this.cxlTimeProperty().set(cxlTime);
	}

	public final StringProperty tifNameProperty() {
		return this.tifName;
	}

	public final String getTifName() {
		return this.tifNameProperty().get();
	}

	public final void setTifName(final String tifName) {
		this.tifNameProperty().set(tifName);
	}

	public final BooleanProperty canCancelProperty() {
		return this.canCancel;
	}

	/**
	 * True only after a typed update saw a status value listed in CAN_CANCEL_STATUS.
	 */
	public final boolean isCanCancel() {
		return this.canCancelProperty().get();
	}

	public final void setCanCancel(final boolean canCancel) {
		this.canCancelProperty().set(canCancel);
	}

	/**
	 * May be null, since it is set only from a non-empty attachment in the XHKG Order path, or by
	 * the copy update.
	 */
	public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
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
	
	public final DoubleProperty avalQtyProperty() {
		return this.avalQty;
	}
	
	/**
	 * Holds ordered minus filled minus cancelled quantity from the last Order update, or a copied
	 * value.
	 */
	public final double getAvalQty() {
		return this.avalQtyProperty().get();
	}
	
	public final void setAvalQty(final double avalQty) {
		this.avalQtyProperty().set(avalQty);
	}

	public final StringProperty statusProperty() {
		return this.status;
	}
	
	/**
	 * Holds the same text as ordStatus after a typed update. The copy update copies each of the
	 * two separately.
	 */
	public final String getStatus() {
		return this.statusProperty().get();
	}
	
	public final void setStatus(final String status) {
		this.statusProperty().set(status);
	}

	public final ObjectProperty<MxNode> positionEffectProperty() {
		return this.positionEffect;
	}

	/**
	 * Calling setRaw on the returned node changes it in place without going through this
	 * property's setter, so the property itself reports no change for it.
	 */
	public final MxNode getPositionEffect() {
		return this.positionEffectProperty().get();
	}

	public final void setPositionEffect(final MxNode positionEffect) {
		this.positionEffectProperty().set(positionEffect);
	}
	
	public final StringProperty investorNameProperty() {
		return this.investorName;
	}

	/**
	 * Filled only by the SingleOrder and copy updates; the Order path leaves it unchanged.
	 */
	public final String getInvestorName() {
		return this.investorNameProperty().get();
	}
	
	public final void setInvestorName(final String investorName) {
		this.investorNameProperty().set(investorName);
	}
	
}
