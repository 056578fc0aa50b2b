/*
 * Plain bean pairing an extAccntId string with the int isZero, which starts at 0.
 */
package cms.tmx.entity;


public class SubAccount {
	private String extAccntId;
	private int isZero;

	public String getExtAccntId() {
		return extAccntId;
	}

	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}

	public int getIsZero() {
		return isZero;
	}

	public void setIsZero(int isZero) {
		this.isZero = isZero;
	}
}
