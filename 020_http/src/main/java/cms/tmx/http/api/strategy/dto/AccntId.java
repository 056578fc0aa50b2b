/*
 * Plain carrier of three account identifiers (a base id plus securities and cash account ids),
 * with getters and setters; each field stays null until set and no value is checked.
 */
package cms.tmx.http.api.strategy.dto;

public class AccntId {

	String accntId;
	String secAccntId;
	String cashAccntId;
	
	public String getAccntId() {
		return accntId;
	}
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	public String getSecAccntId() {
		return secAccntId;
	}
	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}
	public String getCashAccntId() {
		return cashAccntId;
	}
	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}
	
	
}
