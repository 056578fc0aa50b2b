/*
 * Gathers a futures contract id, its instrument, a list of delivery bonds, a chosen delivery bond
 * and a capital cost as JavaFX properties, filled through update(Object) from either a FutureInfo
 * or a FutureYtmCalcSetting. FutureInfo sets the contract and conSec and appends underlyings from
 * the "XCFE" market to listCtd. FutureYtmCalcSetting sets both conSec and ctdSec to its ctd
 * instrument and sets the capital cost. Both paths write conSec, so whichever runs last decides
 * it.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.futures.dto.FutureYtmCalcSetting;
import cms.tmx.http.security.dto.FutureInfo;
import cms.tmx.http.security.dto.Underlying;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConversionParam {

	private StringProperty contract = new SimpleStringProperty("");// 转换合约
	private ObjectProperty<Instrument> conSec = new SimpleObjectProperty<>();// 转股标的
	
	private ObjectProperty<Instrument> ctdSec = new SimpleObjectProperty<>();// 交割债券
	/**
	 * Starts as an empty LinkedList that update(FutureInfo) mutates in place; adding elements does
	 * not fire the property's listeners because the list reference stays the same.
	 */
	private ObjectProperty<List<Instrument>> listCtd = new SimpleObjectProperty<>(new LinkedList<>());// 交割债列表
	private DoubleProperty costCapital = new SimpleDoubleProperty(0);// 资金成本

	/**
	 * Any other type, and null, is ignored.
	 */
	public void update(Object obj) {
		if (obj instanceof FutureInfo) {
			update(FutureInfo.class.cast(obj));
		} else if (obj instanceof FutureYtmCalcSetting ) {
			update(FutureYtmCalcSetting.class.cast(obj));
		}
		
	}
	public void update(FutureInfo fut){
		setContract(fut.getSecurity().getInstrument().getSecurityId());
		setConSec(fut.getSecurity().getInstrument());
		List<Underlying> listUly = fut.getParams().getUnderlying();
		
		// Appends without clearing, so calling this twice with the same FutureInfo lists each
		// matching bond twice; a null underlying list leaves listCtd unchanged.
		if(listUly!=null){
			listUly.forEach(underly->{
				if("XCFE".equals(underly.getInstrument().getMarket())){
					this.getListCtd().add(underly.getInstrument());
				}
			});
		}
	}
	/**
	 * Overwrites the conSec set by update(FutureInfo) with the ctd instrument, so conSec and
	 * ctdSec end up holding the same object.
	 */
	public void update(FutureYtmCalcSetting ytm){
		this.setConSec(ytm.getCtd());
		this.setCtdSec(ytm.getCtd());
		this.setCostCapital(ytm.getCapitalCost());
	}
	
	public final ObjectProperty<Instrument> ctdSecProperty() {
		return this.ctdSec;
	}
	
	public final Instrument getCtdSec() {
		return this.ctdSecProperty().get();
	}
	
	public final void setCtdSec(final Instrument ctdSec) {
		this.ctdSecProperty().set(ctdSec);
	}
	
	public final ObjectProperty<List<Instrument>> listCtdProperty() {
		return this.listCtd;
	}
	
	public final List<Instrument> getListCtd() {
		return this.listCtdProperty().get();
	}
	
	/**
	 * Replaces the list object; later update(FutureInfo) calls append to the new list.
	 */
	public final void setListCtd(final List<Instrument> listCtd) {
		this.listCtdProperty().set(listCtd);
	}
	
	public final DoubleProperty costCapitalProperty() {
		return this.costCapital;
	}
	
	public final double getCostCapital() {
		return this.costCapitalProperty().get();
	}
	
	public final void setCostCapital(final double costCapital) {
		this.costCapitalProperty().set(costCapital);
	}

	public final StringProperty contractProperty() {
		return this.contract;
	}

	public final String getContract() {
		return this.contractProperty().get();
	}

	public final void setContract(final String contract) {
		this.contractProperty().set(contract);
	}

	public final ObjectProperty<Instrument> conSecProperty() {
		return this.conSec;
	}

	public final Instrument getConSec() {
		return this.conSecProperty().get();
	}

	public final void setConSec(final Instrument conSec) {
		this.conSecProperty().set(conSec);
	}

}
