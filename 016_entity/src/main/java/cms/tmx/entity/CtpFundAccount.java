/*
 * Holds a futures fund account's figures as JavaFX properties that views can bind to, and
 * refreshes them either from another instance or from a protobuf ExtFundAccnt message. The public
 * update runs the parent's update first and then routes by type. An instance is copied field by
 * field. A message has its packed payload unpacked to CTPExtFundAccnt, and its extra is cast to
 * CTPFundAccntExtra. The message path derives total profit, opening, static and dynamic benefit
 * and margin ratio from the raw fields, while the copy path takes static, dynamic and ratio as the
 * source already holds them.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PCtpExtra;

import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CtpFundAccount extends FundAccount {	
	/**
	 * Every figure starts at 0 and the trading day starts at the empty string, so getters return a
	 * number or the empty string before the first update.
	 */
	private DoubleProperty deposit = new SimpleDoubleProperty(0);//入金金额
	private DoubleProperty withDraw = new SimpleDoubleProperty(0);//出金金额
	private DoubleProperty frozenMargin = new SimpleDoubleProperty(0);//冻结的保证金    
	private DoubleProperty frozenCash = new SimpleDoubleProperty(0);//冻结的资金 
	private DoubleProperty frozenCommission = new SimpleDoubleProperty(0);//冻结的手续费 
	private DoubleProperty currentMargin = new SimpleDoubleProperty(0);//当前保证金总额
	private DoubleProperty cashIn = new SimpleDoubleProperty(0);//资金差额
	private DoubleProperty commission = new SimpleDoubleProperty(0);//手续费
	private DoubleProperty closeProfit = new SimpleDoubleProperty(0);//平仓盈亏  	
	private DoubleProperty balance = new SimpleDoubleProperty(0);//账户金额  
	private DoubleProperty reserve = new SimpleDoubleProperty(0);//基本准备金
	private DoubleProperty credit = new SimpleDoubleProperty(0);//信用额度
	private DoubleProperty mortgage = new SimpleDoubleProperty(0);//质押金额
	private DoubleProperty exchangeMargin = new SimpleDoubleProperty(0);//交易所保证金
	private DoubleProperty deliveryMargin = new SimpleDoubleProperty(0);//投资者交割保证金
	private DoubleProperty exchangeDeliveryMargin = new SimpleDoubleProperty(0);//交易所交割保证金
	private DoubleProperty reserveBalance = new SimpleDoubleProperty(0);//保底期货结算准备金
	/**
	 * Neither update path here writes the trading day, so it keeps what setTradingDay last stored.
	 */
	private StringProperty tradingDay = new SimpleStringProperty("");  //TThostFtdcDateType 类型,交易日  
	private DoubleProperty positionProfit = new SimpleDoubleProperty(0);//持仓盈亏
	private DoubleProperty preMortgage = new SimpleDoubleProperty(0);//上次质押金额
	private DoubleProperty preCredit = new SimpleDoubleProperty(0);//上次信用额度
	private DoubleProperty preDeposit = new SimpleDoubleProperty(0);//上次存款额
	private DoubleProperty preBalance = new SimpleDoubleProperty(0);//上次结算准备金
	private DoubleProperty preMargin = new SimpleDoubleProperty(0);//上次占用的保证金
	private DoubleProperty totalProfit = new SimpleDoubleProperty(0);//总盈亏
	private DoubleProperty firstBenefit = new SimpleDoubleProperty(0);  //期初权益
	private DoubleProperty staticBenefit = new SimpleDoubleProperty(0); //静态权益
	private DoubleProperty dynamicBenefit = new SimpleDoubleProperty(0);//动态权益
	private DoubleProperty marginRatio = new SimpleDoubleProperty(0);//保证金比例
	private static final Logger logger = LogManager.getLogger(CtpFundAccount.class);
	
	/**
	 * If the payload is not a CTPExtFundAccnt, unpack throws InvalidProtocolBufferException, which
	 * is only logged, and whatever super.update already changed stays in place. An object that is
	 * neither a CtpFundAccount nor an ExtFundAccnt fails the cast with a ClassCastException that
	 * is not caught here, also after super.update has run.
	 */
	@Override
	public void update(Object obj) {
		try {
			super.update(obj);
			// The early return keeps an instance from reaching the message casts below.
			if(obj instanceof CtpFundAccount){
				CtpFundAccount ctpFundAccnt = CtpFundAccount.class.cast(obj);
				update(ctpFundAccnt);
				return;
			}
			PAccount.ExtFundAccnt fundAccnt = PAccount.ExtFundAccnt.class.cast(obj);
			PCtpExtra.CTPExtFundAccnt ctp = fundAccnt.getObject().unpack(PCtpExtra.CTPExtFundAccnt.class);
			// The cast throws ClassCastException if the extra holds a different message type.
			PCtpExtra.CTPFundAccntExtra ctpFund = PCtpExtra.CTPFundAccntExtra.class.cast(ctp.getExtra());
			update(ctpFund);
		} catch (InvalidProtocolBufferException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Only the fields set here change: deposit, withdrawal, commission, mortgage and credit feed
	 * the formulas but are not stored on this object. Close and position profit must be set before
	 * total profit, and static benefit before dynamic benefit, because those lines read them back
	 * through the getters. Example: preBalance 100000, deposit 20000, withdraw 5000 and no credit
	 * or mortgage give static 115000; close profit 3000, position profit -1000 and commission 200
	 * give dynamic 116800; current margin 29200 gives a ratio of 0.25. A dynamic benefit of 0
	 * makes the double division yield Infinity or NaN rather than throw.
	 */
	private void update(PCtpExtra.CTPFundAccntExtra ctp){
		//今平仓盈亏
		this.setCloseProfit(ctp.getCloseProfit());
		//持仓盈亏
		this.setPositionProfit(ctp.getPositionProfit());
		//可用资金
		this.setAvailable(ctp.getAvailable());
		//总盈亏
		this.setTotalProfit(this.getCloseProfit() + this.getPositionProfit());
		//交易所保证金
		this.setExchangeMargin(ctp.getExchangeMargin());
		//上次结算准备金
		this.setPreBalance(ctp.getPreBalance());
		//上次占用的保证金
		this.setPreMargin(ctp.getPreMargin());
		//当前保证金
		this.setCurrentMargin(ctp.getCurrentMargin());
		//期初权益 = 上次结算准备金+上次占用保证金
		this.setFirstBenefit(ctp.getPreBalance() + ctp.getPreMargin());
		//静态权益 = 上次结算准备金-上次信用额度-上次质押金额+质押金额+入金金额-出金金额;
		this.setStaticBenefit(ctp.getPreBalance() - ctp.getPreCredit() - ctp.getPreMortgage() + 
				ctp.getMortgage() + ctp.getDeposit() - ctp.getWithDraw());
		//动态权益 = 静态权益+平仓盈亏+持仓盈亏-手续费
		this.setDynamicBenefit(this.getStaticBenefit() + ctp.getCloseProfit() 
			+ ctp.getPositionProfit() - ctp.getCommission());
		//保证金比例 = 当前保证金/动态权益
		this.setMarginRatio(ctp.getCurrentMargin() / this.getDynamicBenefit());
	}

	/**
	 * Total profit and first benefit are rebuilt from the copied inputs, but static benefit,
	 * dynamic benefit and margin ratio are copied as the source holds them. They are only
	 * meaningful if the source was filled by the message path. Deposit, the frozen amounts,
	 * balance and trading day are not copied.
	 */
	private void update(CtpFundAccount ctp){
		//今平仓盈亏
		this.setCloseProfit(ctp.getCloseProfit());
		//持仓盈亏
		this.setPositionProfit(ctp.getPositionProfit());
		//可用资金
		this.setAvailable(ctp.getAvailable());
		//总盈亏
		this.setTotalProfit(this.getCloseProfit() + this.getPositionProfit());
		//交易所保证金
		this.setExchangeMargin(ctp.getExchangeMargin());
		//上次结算准备金
		this.setPreBalance(ctp.getPreBalance());
		//上次占用的保证金
		this.setPreMargin(ctp.getPreMargin());
		//当前保证金
		this.setCurrentMargin(ctp.getCurrentMargin());
		//期初权益 = 上次结算准备金+上次占用保证金
		this.setFirstBenefit(ctp.getPreBalance() + ctp.getPreMargin());
		//静态权益
		this.setStaticBenefit(ctp.getStaticBenefit());
		//动态权益
		this.setDynamicBenefit(ctp.getDynamicBenefit());
		//保证金比例
		this.setMarginRatio(ctp.getMarginRatio());
	}
	
	/**
	 * Each figure has the usual JavaFX trio: a property accessor for binding, plus a getter and
	 * setter that delegate to it, so every set notifies bound listeners.
	 */
	public DoubleProperty depositProperty() {
		return deposit;
	}
	public double getDeposit() {
		return depositProperty().get();
	}
	public void setDeposit(double deposit) {
		depositProperty().set(deposit);
	}
	public DoubleProperty withDrawProperty() {
		return withDraw;
	}
	public double getWithDraw() {
		return withDrawProperty().get();
	}
	public void setWithDraw(double withDraw) {
		withDrawProperty().set(withDraw);
	}
	public DoubleProperty frozenMarginProperty() {
		return frozenMargin;
	}
	public double getFrozenMargin() {
		return frozenMarginProperty().get();
	}
	public void setFrozenMargin(double frozenMargin) {
		frozenMarginProperty().set(frozenMargin);
	}
	public DoubleProperty frozenCashProperty() {
		return frozenCash;
	}
	public double getFrozenCash() {
		return frozenCashProperty().get();
	}
	public void setFrozenCash(double frozenCash) {
		frozenCashProperty().set(frozenCash);
	}
	public DoubleProperty frozenCommissionProperty() {
		return frozenCommission;
	}
	public double getFrozenCommission() {
		return frozenCommissionProperty().get();
	}
	public void setFrozenCommission(double frozenCommission) {
		frozenCommissionProperty().set(frozenCommission);
	}
	public DoubleProperty currentMarginProperty() {
		return currentMargin;
	}
	public double getCurrentMargin() {
		return currentMarginProperty().get();
	}
	public void setCurrentMargin(double currentMargin) {
		currentMarginProperty().set(currentMargin);
	}
	public DoubleProperty cashInProperty() {
		return cashIn;
	}
	public double getCashIn() {
		return cashInProperty().get();
	}
	public void setCashIn(double cashIn) {
		cashInProperty().set(cashIn);
	}
	public DoubleProperty commissionProperty() {
		return commission;
	}
	public double getCommission() {
		return commissionProperty().get();
	}
	public void setCommission(double commission) {
		commissionProperty().set(commission);
	}
	public DoubleProperty closeProfitProperty() {
		return closeProfit;
	}
	public double getCloseProfit() {
		return closeProfitProperty().get();
	}
	public void setCloseProfit(double closeProfit) {
		closeProfitProperty().set(closeProfit);
	}
	public DoubleProperty balanceProperty() {
		return balance;
	}
	public double getBalance() {
		return balanceProperty().get();
	}
	public void setBalance(double balance) {
		balanceProperty().set(balance);
	}
	public DoubleProperty reserveProperty() {
		return reserve;
	}
	public double getReserve() {
		return reserveProperty().get();
	}
	public void setReserve(double reserve) {
		reserveProperty().set(reserve);
	}
	public DoubleProperty creditProperty() {
		return credit;
	}
	public double getCredit() {
		return creditProperty().get();
	}
	public void setCredit(double credit) {
		creditProperty().set(credit);
	}
	public DoubleProperty mortgageProperty() {
		return mortgage;
	}
	public double getMortgage() {
		return mortgageProperty().get();
	}
	public void setMortgage(double mortgage) {
		mortgageProperty().set(mortgage);
	}
	public DoubleProperty exchangeMarginProperty() {
		return exchangeMargin;
	}
	public double getExchangeMargin() {
		return exchangeMarginProperty().get();
	}
	public void setExchangeMargin(double exchangeMargin) {
		exchangeMarginProperty().set(exchangeMargin);
	}
	public DoubleProperty deliveryMarginProperty() {
		return deliveryMargin;
	}
	public double getDeliveryMargin() {
		return deliveryMarginProperty().get();
	}
	public void setDeliveryMargin(double deliveryMargin) {
		deliveryMarginProperty().set(deliveryMargin);
	}
	public DoubleProperty exchangeDeliveryMarginProperty() {
		return exchangeDeliveryMargin;
	}
	public double getExchangeDeliveryMargin() {
		return exchangeDeliveryMarginProperty().get();
	}
	public void setExchangeDeliveryMargin(double exchangeDeliveryMargin) {
		exchangeDeliveryMarginProperty().set(exchangeDeliveryMargin);
	}
	public DoubleProperty reserveBalanceProperty() {
		return reserveBalance;
	}
	public double getReserveBalance() {
		return reserveBalanceProperty().get();
	}
	public void setReserveBalance(double reserveBalance) {
		reserveBalanceProperty().set(reserveBalance);
	}
	public StringProperty tradingDayProperty() {
		return tradingDay;
	}
	public String getTradingDay() {
		return tradingDayProperty().get();
	}
	public void setTradingDay(String tradingDay) {
		tradingDayProperty().set(tradingDay);
	}
	public DoubleProperty positionProfitProperty() {
		return positionProfit;
	}
	public double getPositionProfit() {
		return positionProfitProperty().get();
	}
	public void setPositionProfit(double positionProfit) {
		positionProfitProperty().set(positionProfit);
	}
	public DoubleProperty preMortgageProperty() {
		return preMortgage;
	}
	public double getPreMortgage() {
		return preMortgageProperty().get();
	}
	public void setPreMortgage(double preMortgage) {
		preMortgageProperty().set(preMortgage);
	}
	public DoubleProperty preCreditProperty() {
		return preCredit;
	}
	public double getPreCredit() {
		return preCreditProperty().get();
	}
	public void setPreCredit(double preCredit) {
		preCreditProperty().set(preCredit);
	}
	public DoubleProperty preDepositProperty() {
		return preDeposit;
	}
	public double getPreDeposit() {
		return preDepositProperty().get();
	}
	public void setPreDeposit(double preDeposit) {
		preDepositProperty().set(preDeposit);
	}
	public DoubleProperty preBalanceProperty() {
		return preBalance;
	}
	public double getPreBalance() {
		return preBalanceProperty().get();
	}
	public void setPreBalance(double preBalance) {
		preBalanceProperty().set(preBalance);
	}
	public DoubleProperty preMarginProperty() {
		return preMargin;
	}
	public double getPreMargin() {
		return preMarginProperty().get();
	}
	public void setPreMargin(double preMargin) {
		preMarginProperty().set(preMargin);
	}
	public DoubleProperty totalProfitProperty() {
		return totalProfit;
	}
	public double getTotalProfit() {
		return totalProfitProperty().get();
	}
	public void setTotalProfit(double totalProfit) {
		this.totalProfitProperty().set(totalProfit);
	}
	public DoubleProperty firstBenefitProperty() {
		return firstBenefit;
	}
	public double getFirstBenefit() {
		return firstBenefitProperty().get();
	}
	public void setFirstBenefit(double firstBenefit) {
		firstBenefitProperty().set(firstBenefit);
	}
	/**
	 * Equality and hashing come from the parent, so none of the properties added in this class
	 * take part in them.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	/**
	 * The static benefit, dynamic benefit and margin-ratio accessors are final, so a subclass
	 * cannot change how update reads them back.
	 */
	public final DoubleProperty dynamicBenefitProperty() {
		return dynamicBenefit;
	}
	public final double getDynamicBenefit() {
		return dynamicBenefitProperty().get();
	}
	public final void setDynamicBenefit(double dynamicBenefit) {
		dynamicBenefitProperty().set(dynamicBenefit);
	}

	public final DoubleProperty staticBenefitProperty() {
		return staticBenefit;
	}
	public final double getStaticBenefit() {
		return staticBenefitProperty().get();
	}
	public final void setStaticBenefit(double staticBenefit) {
		staticBenefitProperty().set(staticBenefit);
	}

	public final DoubleProperty marginRatioProperty() {
		return marginRatio;
	}

	public final double getMarginRatio() {
		return marginRatioProperty().get();
	}

	public final void setMarginRatio(double marginRatio) {
		marginRatioProperty().set(marginRatio);
	}

}
