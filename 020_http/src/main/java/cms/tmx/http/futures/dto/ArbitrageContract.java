/*
 * Describes one arbitrage contract: its ids, name, price formula, tick size, type, and the TBF and
 * trading-time settings. update refreshes an existing instance from another one. getContractId
 * hides the part of the stored id before the first underscore.
 */
package cms.tmx.http.futures.dto;

import cms.tmx.javafx.obj.MxSelObj;

public class ArbitrageContract extends MxSelObj{
    String conId; //組合合約ID
    String contractId;
    String contractName;
    String priceFormula;
    double contractTickSize;
    int contractType; //組合合約類型
    /**
     * update assigns these two by reference, so both contracts then share the same settings
     * objects.
     */
    TbfContractSetting tbfContractSettingObject ;
    TradeTimeSetting tradeTimeSetting;

    public void update(ArbitrageContract ob) {
    	setConId(ob.getConId());
    	// Reads the field directly rather than through getContractId, so the full stored id is
    	// copied, prefix included, and not the stripped form.
    	setContractId(ob.contractId);
		setContractName(ob.getContractName());
		setContractTickSize(ob.getContractTickSize());
		setContractType(ob.getContractType());
		setPriceFormula(ob.getPriceFormula());
		setTbfContractSettingObject(ob.getTbfContractSettingObject());
		setTradeTimeSetting(ob.getTradeTimeSetting());
	}
    
	@Override
	public String toString() {
		return "ArbitrageContract [contractName=" + contractName + "]";
	}

	// returns the id without the part before the first "_"
	public String getContractId() {
		// Only the first underscore counts. For "A_B_C", indexOf gives 1 and beforeId is "A", so
		// the substring from 2 gives "B_C". "X_" gives an empty string, and an id with no
		// underscore is returned unchanged. A null contractId throws NullPointerException at
		// contains.
		if(contractId.contains("_")) {
			String beforeId = contractId.substring(0, contractId.indexOf("_"));
			String realContractId = contractId.substring(beforeId.length()+1, contractId.length()); 
			return realContractId;
		} else 
			return contractId;
	}

	public String getConId() {
        return contractId;
    }

    public void setConId(String conId) {
        this.conId = conId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }
    public String getContractName() {
        return contractName;
    }
    
    public void setContractName(String contractName) {
        this.contractName = contractName;
    }
    public String getPriceFormula() {
        return priceFormula;
    }
    
    public void setPriceFormula(String priceFormula) {
        this.priceFormula = priceFormula;
    }
    public double getContractTickSize() {
        return contractTickSize;
    }
    
    public void setContractTickSize(double contractTickSize) {
        this.contractTickSize = contractTickSize;
    }
    public int getContractType() {
        return contractType;
    }
    
    public void setContractType(int contractType) {
        this.contractType = contractType;
    }
    
    public TbfContractSetting getTbfContractSettingObject() {
        return tbfContractSettingObject;
    }
    
    public void setTbfContractSettingObject(TbfContractSetting  tbfContractSettingObject) {
        this.tbfContractSettingObject = tbfContractSettingObject;
    }
    
    public TradeTimeSetting getTradeTimeSetting() {
        return tradeTimeSetting;
    }
    
    public void setTradeTimeSetting(TradeTimeSetting tradeTimeSetting) {
        this.tradeTimeSetting = tradeTimeSetting;
    }
}
