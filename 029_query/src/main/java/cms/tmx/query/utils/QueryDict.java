/*
 * Query-module constants on top of MxDict: FXML names, unit symbols, a price-adjust unit key with
 * its percent code, side codes and the texts of order actions.
 */
package cms.tmx.query.utils;

import cms.tmx.define.MxDict;

public class QueryDict extends MxDict {
	
	public static final String CCS_POSITION_PART_FXML = "CcsPositionPart.fxml";
	public static final String CCS_PORTF_POSITION_PART_FXML = "CcsPortfPositionPart.fxml";
	
	public static final String PERCENT = "%";
	
	public static final String YUAN = "元";
	
	public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";
	
	public static final String PRICE_ADJUST_UNIT_PERCENT = "1";
	
	/**
	 * The same code 49 that ObSideCell styles as rising.
	 */
	public static final String BUY = "49";
	
	public static final String SELL = "50";
	
	public static final String CANCEL_ORDER = "撤单"; 

	public static final String CANCEL_AND_ORDER = "撤单重下";
	
	public static final String CLOSE_POSITION = "平仓";
	
	public static final String ORDER = "下单";
	
	

}
