/*
 * Extends the base fund account with its own currency, balance, frozen amount and trading day,
 * which are JavaFX properties. It fills them from a protobuf ExtFundAccnt whose packed payload is
 * either a CcsExtFundAccntExtra wrapping a CcsFundAccnt or a bare CcsFundAccnt, or by copying from
 * another CcsFundAccount. The base class's update always runs first on every input, and this class
 * then adds only its own fields.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PAccount.ExtFundAccnt;
import cms.tmx.datatype.message.PCcsExtra.CcsExtFundAccntExtra;
import cms.tmx.datatype.message.PCcsExtra.CcsFundAccnt;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.Positions;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.query.Sofp;
import cms.tmx.http.query.marginxt.XtSofp;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsFundAccount extends FundAccount {

    private StringProperty currency = new SimpleStringProperty("");
    private DoubleProperty preBalance = new SimpleDoubleProperty();
    private DoubleProperty balance = new SimpleDoubleProperty();
    private DoubleProperty frozenAmount = new SimpleDoubleProperty();
    private DoubleProperty unfrozenAmount = new SimpleDoubleProperty();
    private StringProperty tradingDay = new SimpleStringProperty("");
    
    private static final Logger logger = LogManager.getLogger(CcsFundAccount.class);
    
    /**
     * Passing the input to super.update first means the base class handles every type, including
     * the query and position DTOs that this class then skips.
     */
    @Override
    public void update(Object obj) {
        try {
        	super.update(obj);
            if (obj instanceof CcsFundAccount) {
                CcsFundAccount ccsFundAccnt = CcsFundAccount.class.cast(obj);
                update(ccsFundAccnt);
            } else if (obj instanceof Sofp || obj == null 
                    || obj instanceof Position || obj instanceof CashAccnt
                    || obj instanceof Positions || obj instanceof XtSofp) {
                // These inputs, and null, carry no fields of this class, so they return after only
                // the base class has handled them.
                return;
            } else {
                // Every input not matched above is treated as an ExtFundAccnt; any other type
                // raises a ClassCastException, which is not caught here and reaches the caller.
                ExtFundAccnt fundAccnt = ExtFundAccnt.class.cast(obj);
                Any any = fundAccnt.getObject();
                // The payload type is checked before unpacking; a payload of neither type leaves
                // this class's fields unchanged.
                if (any.is(CcsExtFundAccntExtra.class)) {
                    CcsExtFundAccntExtra ccsExFundAccnt = fundAccnt.getObject().unpack(CcsExtFundAccntExtra.class);
                    CcsFundAccnt ccsFundAccnt = CcsFundAccnt.class.cast(ccsExFundAccnt.getFundAccnt());
                    update(ccsFundAccnt);
                } else if (any.is(CcsFundAccnt.class)) {
                    update(any.unpack(CcsFundAccnt.class));
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Only the message is logged; anything the base class already set stays in place.
            logger.error(e.getMessage());
        }
    }

    /**
     * The available, HK available and withdraw quota setters are inherited from the base class.
     * Balance and unfrozenAmount are not set on this path.
     */
    private void update(CcsFundAccnt ccsFundAccnt) {
        this.setAvailable(ccsFundAccnt.getAvailable());
        this.setHkAvailable(ccsFundAccnt.getHkAvailable());
        this.setFrozenAmount(ccsFundAccnt.getFrozenAmount());
        this.setTradingDay(ccsFundAccnt.getTradingDay());
        this.setWithdrawQuota(ccsFundAccnt.getWithdrawQuota());
        this.setPreBalance(ccsFundAccnt.getPreBalance());
        this.setCurrency(ccsFundAccnt.getCurrency());
    }
    
    /**
     * Same fields as the protobuf path, plus posBuyAvl, which the protobuf message path does not
     * set.
     */
    private void update(CcsFundAccount ccsFundAccnt) {
        this.setAvailable(ccsFundAccnt.getAvailable());
        this.setHkAvailable(ccsFundAccnt.getHkAvailable());
        this.setFrozenAmount(ccsFundAccnt.getFrozenAmount());
        this.setTradingDay(ccsFundAccnt.getTradingDay());
        this.setWithdrawQuota(ccsFundAccnt.getWithdrawQuota());
        this.setPreBalance(ccsFundAccnt.getPreBalance());
        this.setCurrency(ccsFundAccnt.getCurrency());
        this.setPosBuyAvl(ccsFundAccnt.getPosBuyAvl());
    }
    
    public final StringProperty currencyProperty() {
        return this.currency;
    }
    

    public final java.lang.String getCurrency() {
        return this.currencyProperty().get();
    }
    

    public final void setCurrency(final java.lang.String currency) {
        this.currencyProperty().set(currency);
    }
    

    public final DoubleProperty preBalanceProperty() {
        return this.preBalance;
    }
    

    public final double getPreBalance() {
        return this.preBalanceProperty().get();
    }
    

    public final void setPreBalance(final double preBalance) {
        this.preBalanceProperty().set(preBalance);
    }
    

    /**
     * Neither update path writes balance, so it changes only through this setter.
     */
    public final DoubleProperty balanceProperty() {
        return this.balance;
    }
    

    public final double getBalance() {
        return this.balanceProperty().get();
    }
    

    public final void setBalance(final double balance) {
        this.balanceProperty().set(balance);
    }
    

    public final DoubleProperty frozenAmountProperty() {
        return this.frozenAmount;
    }
    

    public final double getFrozenAmount() {
        return this.frozenAmountProperty().get();
    }
    

    public final void setFrozenAmount(final double frozenAmount) {
        this.frozenAmountProperty().set(frozenAmount);
    }
    

    /**
     * Like balance, unfrozenAmount is written only through its setter.
     */
    public final DoubleProperty unfrozenAmountProperty() {
        return this.unfrozenAmount;
    }
    

    public final double getUnfrozenAmount() {
        return this.unfrozenAmountProperty().get();
    }
    

    public final void setUnfrozenAmount(final double unfrozenAmount) {
        this.unfrozenAmountProperty().set(unfrozenAmount);
    }
    

    public final StringProperty tradingDayProperty() {
        return this.tradingDay;
    }
    

    public final java.lang.String getTradingDay() {
        return this.tradingDayProperty().get();
    }
    

    public final void setTradingDay(final java.lang.String tradingDay) {
        this.tradingDayProperty().set(tradingDay);
    }

	/**
	 * Delegates to the base class, so only base-class state decides hashing and equality; the
	 * fields added here are ignored.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
}
