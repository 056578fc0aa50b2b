/*
 * Holds a CCS single-order entrust as JavaFX properties on top of SingleEntrust, adding a maximum
 * price level count, a unit and a parent id. buildMessage packs only the max-levels value into a
 * CcsNewOrderSingleExtra protobuf message. update copies another entrust's order fields onto this
 * instance, so anything bound to its properties sees the new values.
 */
package cms.tmx.trade.entrust;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsExtra;

import com.google.protobuf.Message;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class CcsSingleEntrust extends SingleEntrust {
    /**
     * Starts at 0. unit and parentId start as empty strings rather than null.
     */
    private IntegerProperty maxLevels = new SimpleIntegerProperty();
    private StringProperty unit = new SimpleStringProperty("");
    private StringProperty parentId = new SimpleStringProperty("");

    public CcsSingleEntrust() {
    }

    /**
     * Adds nothing to SingleEntrust.submit; the CCS close entrust reaches it through
     * super.submit() once its own checks pass.
     */
    public void submit() throws MException {
        super.submit();
    }

    /**
     * Unit and parentId are not placed in the message; only the current maxLevels value is.
     */
    protected Message buildMessage() {
        PCcsExtra.CcsNewOrderSingleExtra.Builder builder = PCcsExtra.CcsNewOrderSingleExtra.newBuilder();
        builder.setMaxPriceLevels(this.maxLevels.get());
        return builder.build();
    }

    /**
     * Copies field by field through the setters, and each set notifies that property's listeners.
     * en must be non-null. unit is not among the copied fields.
     */
    public void update(CcsSingleEntrust en) {
        this.setAcc(en.getAcc());
        this.setSecAcc(en.getSecAcc());
        this.setInvestorId(en.getInvestorId());
        this.setInvestorSecId(en.getInvestorSecId());
        this.setFundAccount(en.getFundAccount());
        this.setSecAccount(en.getSecAccount());
        this.setSide(en.getSide());
        this.setMarket(en.getMarket());
        this.setSecType(en.getSecType());
        this.setQuantity(en.getQuantity());
        this.setCanSell(en.getCanSell());
        this.setOrderType(en.getOrderType());
        this.setPrice(en.getPrice());
        this.setMaxLevels(en.getMaxLevels());
        this.setTif(en.getTif());
        this.setPortfolioId(en.getPortfolioId());
        this.setPortfolioName(en.getPortfolioName());
        this.setSubAccntId(en.getSubAccntId());
        this.setSubSecAccntId(en.getSubSecAccntId());
        this.setSec(en.getSec());
        this.setSecName(en.getSecName());
        this.setAppID(en.getAppID());
        this.setParentId(en.getParentId());
    }

    public final IntegerProperty maxLevelsProperty() {
        return this.maxLevels;
    }

    public final int getMaxLevels() {
        return this.maxLevelsProperty().get();
    }

    public final void setMaxLevels(int maxLevels) {
        this.maxLevelsProperty().set(maxLevels);
    }

    public final StringProperty unitProperty() {
        return this.unit;
    }

    public final String getUnit() {
        return this.unitProperty().get();
    }

    public final void setUnit(String unit) {
        this.unitProperty().set(unit);
    }

    public final StringProperty parentIdProperty() {
        return this.parentId;
    }

    public final String getParentId() {
        return this.parentIdProperty().get();
    }

    public final void setParentId(String parentId) {
        this.parentIdProperty().set(parentId);
    }
}
