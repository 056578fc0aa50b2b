/*
 * Holds one trade execution as JavaFX observable properties, plus a plain instrument object, an
 * attachment list and a parsed attachment. update(Object) is the entry point: it copies either
 * from a raw Execution, rounding amounts, price and fee and deriving the cash change and algorithm
 * name, or from another ObExecutionOtc, taking its values unchanged. Identity for equals and
 * hashCode rests only on orderId, execId and execDate. Both update paths change the instrument
 * created in the constructor in place, so it must stay non-null.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.ObInstrument;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.workflow.dto.WorkflowAttachment;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

// 成交信息
public class ObExecutionOtc extends MxObject {

	// 合约代码.
	private ObInstrument instrument;
	// 证券代码.
	private StringProperty securityId = new SimpleStringProperty("");
	// 合约代码.
	private StringProperty symbol = new SimpleStringProperty("");
	// 市场代码.
	private StringProperty market = new SimpleStringProperty("");
	/** 成交执行方式(买卖方向). */
	private ObjectProperty<Side> side = new SimpleObjectProperty<Side>();
	/** 最后数量. */
	private DoubleProperty lastQty = new SimpleDoubleProperty(0d);
	/** 最后价格. */
	private DoubleProperty lastPx = new SimpleDoubleProperty(0d);
	/** 最后金额. */
	private DoubleProperty lastAmount = new SimpleDoubleProperty(0d);
	/** 成交日期. */
	private StringProperty execDate = new SimpleStringProperty("");
	/** 委托编号. */
	private StringProperty orderId = new SimpleStringProperty("");
	/** 成交编号. */
	private StringProperty execId = new SimpleStringProperty("");
	/**
	 * Filled from the execution's investor id by update(Execution) and copied as-is by
	 * update(ObExecutionOtc).
	 */
	private StringProperty investorId = new SimpleStringProperty("");
	// 客户姓名
	private StringProperty accountName = new SimpleStringProperty("");
	// 投资者账号。
	private StringProperty investorSecId = new SimpleStringProperty("");
	/** 资金账户ID.*/
	private StringProperty extCashAccntId = new SimpleStringProperty("");
	// 证券账户id
	private StringProperty extSecAccntId = new SimpleStringProperty("");
	// 外部委托编号
	private StringProperty extOrderId = new SimpleStringProperty("");
	// 算法名称.
	private StringProperty source = new SimpleStringProperty("");
	// 利息
	private DoubleProperty interest = new SimpleDoubleProperty(0d);
	// 资金变化
	private DoubleProperty changeAmount = new SimpleDoubleProperty(0d);
	// 成交时间，事务请求时间戳.
	private StringProperty execTime = new SimpleStringProperty("");
	// 交易员
	private StringProperty userId = new SimpleStringProperty("");
	// 支付费用.
	private DoubleProperty execFee = new SimpleDoubleProperty(0d);
	// 投资指令编号.
	private StringProperty instructionId = new SimpleStringProperty("");
	// 所属投资组合.
	private StringProperty portfolioId = new SimpleStringProperty("");
	// 投资组合名称.
	private StringProperty portfolioName = new SimpleStringProperty("");

	// 成交回报报文中的客户信息
	private transient List<WorkflowAttachment> attachments = new ArrayList<WorkflowAttachment>();

	// 证券子类型
	private ObjectProperty<SecSubType> secSubType = new SimpleObjectProperty<SecSubType>();
	// 开平标识
	private ObjectProperty<MxNode> positionEffect = new SimpleObjectProperty<MxNode>(new MxNode());

	/**
	 * Neither update path writes this count, so it changes only through setDealTimes and otherwise
	 * stays 0.
	 */
	private IntegerProperty dealTimes = new SimpleIntegerProperty(0);
	// 算法执行属性
	private Attachment attachment;

	/**
	 * The instrument is created here because both update paths call instrument.update on it rather
	 * than replacing it. The position effect node from the field initializer is replaced by one
	 * loaded under the position_effect key with an empty value, which update(Execution) later
	 * changes through setRaw.
	 */
	public ObExecutionOtc() {
		instrument = new ObInstrument();
		setPositionEffect(new MxNode().load("position_effect", ""));
	}

	/**
	 * Mixes the three identity fields with the usual multiplier 31, with a null field adding 0.
	 * For example, all three null gives ((1·31)·31)·31 = 29791. Because these fields are mutable
	 * properties, an instance's hash changes when any of them is set, so keep them unchanged while
	 * the object sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (orderId.get() == null ? 0 : orderId.get().hashCode());
		result = prime * result + (execId.get() == null ? 0 : execId.get().hashCode());
		result = prime * result + (execDate.get() == null ? 0 : execDate.get().hashCode());
		return result;
	}

	/**
	 * The exact-class check means a subclass instance never equals an ObExecutionOtc. Only
	 * orderId, execId and execDate are compared, each null-safely. Two fills with the same ids and
	 * date but different price, quantity or amount are therefore equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObExecutionOtc other = (ObExecutionOtc) obj;
		if (orderId.get() == null) {
			if (other.orderId.get() != null)
				return false;
		} else if (!orderId.get().equals(other.orderId.get()))
			return false;
		if (execId.get() == null) {
			if (other.execId.get() != null)
				return false;
		} else if (!execId.get().equals(other.execId.get()))
			return false;
		if (execDate.get() == null) {
			if (other.execDate.get() != null)
				return false;
		} else if (!execDate.get().equals(other.execDate.get()))
			return false;
		return true;
	}

	/**
	 * Picks the private overload by runtime type. Null or any other type falls through both
	 * instanceof tests and leaves the object unchanged.
	 */
	public void update(Object obj) {
		if (obj instanceof ObExecutionOtc) {
			ObExecutionOtc exec = ObExecutionOtc.class.cast(obj);
			update(exec);
		} else if (obj instanceof Execution) {
			Execution exec = Execution.class.cast(obj);
			update(exec);
		}
	}

	/**
	 * Converts a raw execution into display values. Side is set first because the amount switch
	 * and the change-amount sign both read it. A null side makes the switch throw
	 * NullPointerException. The amount and fee must be set before changeAmount is derived from
	 * them further down.
	 */
	private void update(Execution execution) {
		setOrderId(execution.getOrderId());
		setExtOrderId(execution.getExtOrderId());
		setSide(execution.getSide());
		instrument.update(execution.getInstrument());
		setExecId(execution.getExecId());
		// Amounts are rounded to three decimals: 1234.56789 × 1000 = 1234567.89, which rounds to
		// 1234568 and gives 1234.568.
		switch (side.getValue()) {
		case SIDE_BUY:
		case SIDE_SELL:
		case SIDE_CASH_DIVIDEND:
			setLastAmount(Math.round(execution.getLastAmount() * 1000d) / 1000d);
			break;
		// For subscribe, redeem and creation, a reported amount that rounds to 0 is replaced by
		// price × quantity, using the unrounded execution price. For example, 1.2345 × 1000 gives
		// 1234.5.
		case SIDE_SUBSCRIBE:
		case SIDE_REDEEM:
		case SIDE_CREATION:
			setLastAmount(Math.round(execution.getLastAmount() * 1000d) / 1000d);
			if (getLastAmount() == 0d) {
				setLastAmount(Math.round(execution.getLastPx() * execution.getLastQty() * 1000d) / 1000d);
			}
			break;
		// A dividend reinvestment always carries a zero amount, whatever the execution reports.
		case SIDE_DIVIDEND_REINVEST:
			setLastAmount(0d);
			break;
		default:
			setLastAmount(Math.round(execution.getLastAmount() * 1000d) / 1000d);
			break;
		}
		// The price keeps four decimals: 10.123456 × 10000 = 101234.56, which rounds to 101235 and
		// gives 10.1235.
		setLastPx(Math.round(execution.getLastPx() * 10000d) / 10000d);
		// 如果不是现金分红.
		if (!Side.SIDE_CASH_DIVIDEND.equals(side.get())) {
			// For a cash dividend the quantity is not copied, so it keeps its earlier value, which
			// is 0 on a fresh object.
			setLastQty(execution.getLastQty());
		}
		setExecDate(execution.getExecDate());
		setExecTime(execution.getExecTime());
		setUserId(execution.getUserId());
		// The fee is rounded to three decimals like the amount. It has to be set before the change
		// amount below reads getExecFee.
		setExecFee(Math.round(execution.getExecFee() * 1000d) / 1000d);
		setInstructionId(execution.getInstructionId());
		setPortfolioId(execution.getPortfolioId());
		setPortfolioName(execution.getPortfolioName());

		setAttachments(execution.getAttachments());
		setSecSubType(execution.getSecSubType());

		// A redemption subtracts the fee from the amount, and every other side adds it. For an
		// amount of 1000 and a fee of 5, a redemption gives 995 and a buy gives 1005.
		if (side.getValue() == Side.SIDE_REDEEM) {
			setChangeAmount(Math.round((getLastAmount() - getExecFee()) * 1000d) / 1000d);
		} else {
			setChangeAmount(Math.round((getLastAmount() + getExecFee()) * 1000d) / 1000d);
		}
		// These identifiers are read from the execution's own instrument, not from this object's
		// instrument updated above.
		setSecurityId(execution.getInstrument().getSecurityId());
		setSymbol(execution.getInstrument().getSymbol());
		setMarket(execution.getInstrument().getMarket());
		setOrderId(execution.getOrderId());
		setExtOrderId(execution.getExtOrderId());
		setInvestorId(execution.getInvestorId());
		// The investor account is filled from the execution's cash account id, so it ends up equal
		// to extCashAccntId set a few lines later.
		setInvestorSecId(execution.getExtCashAccntId());
		setAccountName(execution.getAccountName());
		setExecId(execution.getExecId());
		setExtCashAccntId(execution.getExtCashAccntId());
		setExtSecAccntId(execution.getExtSecAccntId());
		setInterest(execution.getInterest());
		// Without an exec mode the source becomes empty, and the attachment is left as it was.
		// Otherwise the exec mode name is used, possibly remapped for XHKG below.
		if (execution.getExecMode() != null) {
			String source = execution.getExecMode().getEmName();
			// getMarket returns the value just set from the instrument, so the market assignment
			// above must run before this check.
			if ("XHKG".equals(getMarket())) {
				// The lookup key joins the order type value and the mode name with "#", for
				// example A#B for type A and mode B. If a node exists for that key under
				// hk_algo_name, its value replaces the mode name; otherwise the mode name stays.
				StringBuffer type = new StringBuffer(execution.getOrdType().getValue());
				type.append("#").append(source);
				MxNode node = MxNodeFactory.create("hk_algo_name", type.toString());
				if (node != null) {
					source = node.getValue();
				}
				// The attachment is parsed from JSON only for XHKG executions with a non-empty
				// attachment string. Malformed JSON makes Gson throw. In every other case the
				// previously held attachment is kept.
				if (execution.getAttachment() != null && !execution.getAttachment().isEmpty()) {
					setAttachment(new Gson().fromJson(execution.getAttachment(), Attachment.class));
				}
			}
			setSource(source);
		} else {
			setSource("");
		}
		// The existing node is changed through setRaw rather than replaced, and a null position
		// effect becomes an empty raw value. If update(ObExecutionOtc) earlier shared another
		// object's node, this call changes that object too.
		getPositionEffect().setRaw(execution.getPositionEffect() == null ? "" : String.valueOf(execution.getPositionEffect().getValue()));

	}

	/**
	 * Copies stored values without rounding or recomputing. The attachments list and the position
	 * effect node are shared by reference, not copied. The parsed attachment and dealTimes are not
	 * copied, and the instrument is updated in place.
	 */
	private void update(ObExecutionOtc other) {
		setOrderId(other.getOrderId());
		setExtOrderId(other.getExtOrderId());
		setSide(other.getSide());
		instrument.update(other.getInstrument());
		setExecId(other.getExecId());
		setLastAmount(other.getLastAmount());
		setLastPx(other.getLastPx());
		setLastQty(other.getLastQty());
		setExecDate(other.getExecDate());
		setExecTime(other.getExecTime());
		setUserId(other.getUserId());
		setExecFee(other.getExecFee());
		setInstructionId(other.getInstructionId());
		setPortfolioId(other.getPortfolioId());
		setPortfolioName(other.getPortfolioName());

		setAttachments(other.getAttachments());
		setSecSubType(other.getSecSubType());
		setChangeAmount(other.getChangeAmount());
		setSecurityId(other.getSecurityId());
		setSymbol(other.getSymbol());
		setMarket(other.getMarket());
		setOrderId(other.getOrderId());
		setExtOrderId(other.getExtOrderId());
		setInvestorId(other.getInvestorId());
		setInvestorSecId(other.getInvestorSecId());
		setAccountName(other.getAccountName());
		setSource(other.getSource());
		setExtCashAccntId(other.getExtCashAccntId());
		setExtSecAccntId(other.getExtSecAccntId());
		setInterest(other.getInterest());
		setPositionEffect(other.getPositionEffect());
	}

	public final ObjectProperty<Side> sideProperty() {
		return side;
	}

	public final Side getSide() {
		return sideProperty().get();
	}

	public final void setSide(Side side) {
		sideProperty().set(side);
	}

	public final DoubleProperty lastQtyProperty() {
		return lastQty;
	}

	public final double getLastQty() {
		return lastQtyProperty().get();
	}

	public final void setLastQty(double lastQty) {
		lastQtyProperty().set(lastQty);
	}

	public final DoubleProperty lastPxProperty() {
		return lastPx;
	}

	public final double getLastPx() {
		return lastPxProperty().get();
	}

	public final void setLastPx(double lastPx) {
		lastPxProperty().set(lastPx);
	}

	public final DoubleProperty lastAmountProperty() {
		return lastAmount;
	}

	public final double getLastAmount() {
		return lastAmountProperty().get();
	}

	public final void setLastAmount(double lastAmount) {
		lastAmountProperty().set(lastAmount);
	}

	public final StringProperty execDateProperty() {
		return execDate;
	}

	public final String getExecDate() {
		return execDateProperty().get();
	}

	public final void setExecDate(String execDate) {
		execDateProperty().set(execDate);
	}

	public final DoubleProperty execFeeProperty() {
		return execFee;
	}

	public final double getExecFee() {
		return execFeeProperty().get();
	}

	public final void setExecFee(double execFee) {
		execFeeProperty().set(execFee);
	}

	public final StringProperty instructionIdProperty() {
		return instructionId;
	}

	public final String getInstructionId() {
		return instructionIdProperty().get();
	}

	public final void setInstructionId(String instructionId) {
		instructionIdProperty().set(instructionId);
	}

	public final StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public final String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public final void setPortfolioId(String portfolioId) {
		portfolioIdProperty().set(portfolioId);
	}

	public final StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public final String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public final void setPortfolioName(String portfolioName) {
		portfolioNameProperty().set(portfolioName);
	}

	public final ObjectProperty<SecSubType> secSubTypeProperty() {
		return secSubType;
	}

	public final SecSubType getSecSubType() {
		return secSubTypeProperty().get();
	}

	public final void setSecSubType(SecSubType secSubType) {
		secSubTypeProperty().set(secSubType);
	}

	/**
	 * Returns the live instance that both update paths change in place.
	 */
	public ObInstrument getInstrument() {
		return instrument;
	}

	/**
	 * The update paths call instrument.update, so setting null here makes any later update call
	 * throw NullPointerException.
	 */
	public void setInstrument(ObInstrument instrument) {
		this.instrument = instrument;
	}

	/**
	 * @return the attachments
	 */
	public List<WorkflowAttachment> getAttachments() {
		// Returns the held list itself, which update(ObExecutionOtc) may share with another
		// instance.
		return attachments;
	}

	/**
	 * @param attachments
	 *            the attachments to set
	 */
	public void setAttachments(List<WorkflowAttachment> attachments) {
		// Stores the reference as given, including null, which both update paths pass through from
		// their source.
		this.attachments = attachments;
	}

	public final StringProperty execTimeProperty() {
		return execTime;
	}

	public final String getExecTime() {
		return execTimeProperty().get();
	}

	public final void setExecTime(String execTime) {
		execTimeProperty().set(execTime);
	}

	public final StringProperty userIdProperty() {
		return userId;
	}

	public final String getUserId() {
		return userIdProperty().get();
	}

	public final void setUserId(String userId) {
		userIdProperty().set(userId);
	}

	public final DoubleProperty changeAmountProperty() {
		return changeAmount;
	}

	public final double getChangeAmount() {
		return changeAmountProperty().get();
	}

	public final void setChangeAmount(double changeAmount) {
		changeAmountProperty().set(changeAmount);
	}

	public final StringProperty securityIdProperty() {
		return securityId;
	}

	public final String getSecurityId() {
		return securityIdProperty().get();
	}

	public final void setSecurityId(String securityId) {
		securityIdProperty().set(securityId);
	}

	public final StringProperty symbolProperty() {
		return symbol;
	}

	public final String getSymbol() {
		return symbolProperty().get();
	}

	public final void setSymbol(String symbol) {
		symbolProperty().set(symbol);
	}

	public final StringProperty marketProperty() {
		return market;
	}

	public final String getMarket() {
		return marketProperty().get();
	}

	public final void setMarket(String market) {
		marketProperty().set(market);
	}

	public final StringProperty orderIdProperty() {
		return orderId;
	}

	public final String getOrderId() {
		return orderIdProperty().get();
	}

	public final void setOrderId(String orderId) {
		orderIdProperty().set(orderId);
	}

	public final StringProperty execIdProperty() {
		return execId;
	}

	public final String getExecId() {
		return execIdProperty().get();
	}

	public final void setExecId(String execId) {
		execIdProperty().set(execId);
	}

	public final StringProperty investorIdProperty() {
		return investorId;
	}

	public final String getInvestorId() {
		return investorIdProperty().get();
	}

	public final void setInvestorId(String investorId) {
		investorIdProperty().set(investorId);
	}

	public final StringProperty accountNameProperty() {
		return accountName;
	}

	public final String getAccountName() {
		return accountNameProperty().get();
	}

	public final void setAccountName(String accountName) {
		accountNameProperty().set(accountName);
	}

	public final StringProperty investorSecIdProperty() {
		return investorSecId;
	}

	public final String getInvestorSecId() {
		return investorSecIdProperty().get();
	}

	public final void setInvestorSecId(String investorSecId) {
		investorSecIdProperty().set(investorSecId);
	}

	public final StringProperty extCashAccntIdProperty() {
		return extCashAccntId;
	}

	public final String getExtCashAccntId() {
		return extCashAccntIdProperty().get();
	}

	public final void setExtCashAccntId(String extCashAccntId) {
		extCashAccntIdProperty().set(extCashAccntId);
	}

	public final StringProperty extSecAccntIdProperty() {
		return extSecAccntId;
	}

	public final String getExtSecAccntId() {
		return extSecAccntIdProperty().get();
	}

	public final void setExtSecAccntId(String extSecAccntId) {
		extSecAccntIdProperty().set(extSecAccntId);
	}

	public final StringProperty extOrderIdProperty() {
		return extOrderId;
	}

	public final String getExtOrderId() {
		return extOrderIdProperty().get();
	}

	public final void setExtOrderId(String extOrderId) {
		extOrderIdProperty().set(extOrderId);
	}

	/**
	 * Exposes the deal count, which only setDealTimes changes.
	 */
	public final IntegerProperty dealTimesProperty() {
		return dealTimes;
	}

	public final int getDealTimes() {
		return dealTimesProperty().get();
	}

	public final void setDealTimes(int dealTimes) {
		dealTimesProperty().set(dealTimes);
	}

	public final DoubleProperty interestProperty() {
		return interest;
	}

	public final StringProperty sourceProperty() {
		return source;
	}

	public final String getSource() {
		return sourceProperty().get();
	}

	public final void setSource(String source) {
		sourceProperty().set(source);
	}

	/**
	 * @return the attachment
	 */
	public Attachment getAttachment() {
		// Set only by update(Execution) for XHKG executions or by setAttachment; it is null until
		// then.
		return attachment;
	}

	/**
	 * @param attachment
	 *            the attachment to set
	 */
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public final double getInterest() {
		return interestProperty().get();
	}

	public final void setInterest(double interest) {
		interestProperty().set(interest);
	}

	public final ObjectProperty<MxNode> positionEffectProperty() {
		return positionEffect;
	}

	/**
	 * Returns the live node, so calling setRaw on it changes this object's position effect
	 * directly.
	 */
	public final MxNode getPositionEffect() {
		return positionEffectProperty().get();
	}

	/**
	 * Stores the node reference; update(ObExecutionOtc) uses this to share the other object's
	 * node.
	 */
	public final void setPositionEffect(MxNode positionEffect) {
		positionEffectProperty().set(positionEffect);
	}

}
