/*
 * Holds one MiseParam in the PARA field, with no checks.
 */
package cms.tmx.api.trade.info;

public class MiseRequset {
	private MiseParam PARA;

	public MiseParam getPARA() {
		return PARA;
	}

	public void setPARA(MiseParam pARA) {
		this.PARA = pARA;
	}
	
	
}
