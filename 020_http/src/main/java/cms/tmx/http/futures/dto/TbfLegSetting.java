/*
 * Settings for one leg of a TBF contract: its instrument, side, quantity, purpose and active or
 * passive parameters, plus client-side account choices. UI code can observe the two public JavaFX
 * properties, purpChanged and secChanged. gson skips the transient fields, and the three String
 * ones start as empty strings. update copies a whole leg into this instance.
 */
package cms.tmx.http.futures.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.utils.FxUtils;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class TbfLegSetting {
	int index;
	Instrument instrument;
	String  legSide;
	int qty ;
	boolean active;
	int purpose; // TbfLegPurpose
	TbfActiveLegSetting activeLeg;
	TbfPassiveLegSetting passiveLeg;

	/**
	 * Listeners attach to these property objects. update never replaces the objects; it only sets
	 * their values.
	 */
	public IntegerProperty purpChanged = new SimpleIntegerProperty();
	public StringProperty secChanged = new SimpleStringProperty();

	/**
	 * Marked transient, so gson neither writes nor reads these, and they keep their initial values
	 * unless a setter changes them.
	 */
	private transient String extCashAccntId = new String(""); //eg stdAcc001 
	private transient String extSecAccntId = new String(""); //eg Sec001 
	private transient ObservableList<String> listSecAccnt = FxUtils.newList(); //eg [Sec001,Sec002]
	private transient String positionEffect =  new String(""); 

	/**
	 * Copies values from tls with no null check. instrument, the active and passive leg objects
	 * and listSecAccnt are shared by reference. purpChanged and secChanged are set after purpose
	 * and the legs, so their listeners already read those new values. They are set before the
	 * account fields and position effect, so those listeners still see the old values there. A
	 * JavaFX property fires only when its value changes, so copying an equal value notifies
	 * nobody.
	 */
	public void update(TbfLegSetting tls) {
		setIndex(tls.getIndex());
		setInstrument(tls.getInstrument());
		setLegSide(tls.getLegSide());
		setQty(tls.getQty());
		setActive(tls.isActive());
		setPurpose(tls.getPurpose());
		setActiveLeg(tls.getActiveLeg());
		setPassiveLeg(tls.getPassiveLeg());
		setPurpChanged(tls.getPurpChanged());
		setSecChanged(tls.getSecChanged());
		setExtCashAccntId(tls.getExtCashAccntId());
		setExtSecAccntId(tls.getExtSecAccntId());
		setListSecAccnt(tls.getListSecAccnt());
		setPositionEffect(tls.getPositionEffect());
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public ObservableList<String> getListSecAccnt() {
		return listSecAccnt;
	}

	public void setListSecAccnt(ObservableList<String> listSecAccnt) {
		this.listSecAccnt = listSecAccnt;
	}

	public String getPositionEffect() {
		return positionEffect;
	}

	public void setPositionEffect(String positionEffect) {
		this.positionEffect = positionEffect;
	}

	/**
	 * setPurpose fires no event; only purpChanged is observable, and it is not touched here.
	 */
	public int getPurpose() {
		return purpose;
	}

	public void setPurpose(int purpose) {
		this.purpose = purpose;
	}
	
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    public Instrument getInstrument() {
        return instrument;
    }
    
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }
    
    public String getLegSide() {
        return legSide;
    }
    
    public void setLegSide(String legSide) {
        this.legSide = legSide;
    }
    
    public int getQty() {
        return qty;
    }
    
    public void setQty(int qty) {
        this.qty = qty;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public TbfActiveLegSetting getActiveLeg() {
        return activeLeg;
    }
    
    public void setActiveLeg(TbfActiveLegSetting activeLeg) {
        this.activeLeg = activeLeg;
    }
    
    public TbfPassiveLegSetting getPassiveLeg() {
        return passiveLeg;
    }
    
    public void setPassiveLeg(TbfPassiveLegSetting passiveLeg) {
        this.passiveLeg = passiveLeg;
    }

    
    /**
     * Final accessors keep getSecChanged and setSecChanged tied to the same property object that
     * listeners observe.
     */
    public final StringProperty secChangedProperty() {
        return this.secChanged;
    }
    

    public final String getSecChanged() {
        return this.secChangedProperty().get();
    }
    

    public final void setSecChanged(final String secChanged) {
        this.secChangedProperty().set(secChanged);
    }
    

    public final IntegerProperty purpChangedProperty() {
        return this.purpChanged;
    }
    

    public final int getPurpChanged() {
        return this.purpChangedProperty().get();
    }
    

    public final void setPurpChanged(final int purpChanged) {
        this.purpChangedProperty().set(purpChanged);
    }
    
}
