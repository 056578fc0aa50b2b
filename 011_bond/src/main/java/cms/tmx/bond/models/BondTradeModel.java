/*
 * Bond trade model that tags trades as BOND and creates bond entrusts. It keeps a total par value
 * in step with the order count and sets the account tree's unit conversion by market.
 */
package cms.tmx.bond.models;

import cms.tmx.bond.entrust.BondEntrustFactory;
import cms.tmx.bond.entrust.BondSingleEntrust;
import cms.tmx.trade.models.CcsTradeModel;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BondTradeModel extends CcsTradeModel {
    @Inject
    protected BondEntrustFactory ef;
    
    private DoubleProperty totalParValue = new SimpleDoubleProperty();
    
    private static double PAR_VALUE = 100.0;

    @PostConstruct
    @Override
    public void init() {
        // Set before super.init, so the trade type is already in place while the base class
        // initialises.
        setTradeType("BOND");
        super.init();

        // Each count change recomputes the total as count, truncated to a long, times the per-unit
        // par value. A value set directly through setTotalParValue is overwritten on the next
        // count change.
        countProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
        	totalParValueProperty().set(((Number)newValue).longValue() * getParValue());
        });
    }
    
    @Override
    public void onSecChange() {
    	super.onSecChange();
    	// Runs after the base handling, so the conversion follows the newly chosen security.
    	changeSHBondCvt();
    }
    
    protected void changeMarketPriceType() {
    }
    
    /**
     * XSHG securities get a factor of 10, and all other markets or an invalid reference get 1.
     */
    private void changeSHBondCvt() {
    	// 上证债券1手10张
    	accTreeModel.setUnitConvert(isSHbond() ? 10 : 1);
    }
    
    public boolean isSHbond() {
    	if (!isValidRef()) return false;
    	if (mktItem.getRefItem().getMarket().equals("XSHG")) {
    		return true;
    	}
    	return false;
	}
    
    @Override
    public BondSingleEntrust createEntrust(String acc, String secAcc) {
        return ef.createBondSingle(acc, secAcc);
    }
    
    /**
     * Scales PAR_VALUE by getCvt()/10000. For example, a getCvt() of 10000 gives 100.0, and a
     * count of 5 then gives a total of 500.0.
     */
    private double getParValue() {
    	return PAR_VALUE * getCvt() / 10000;
    }

    public DoubleProperty totalParValueProperty() {
    	return totalParValue;
    }

    public double getTotalParValue() {
    	return totalParValueProperty().get();
    }

    public void setTotalParValue(double totalParValue) {
    	totalParValueProperty().set(totalParValue);
    }
}
