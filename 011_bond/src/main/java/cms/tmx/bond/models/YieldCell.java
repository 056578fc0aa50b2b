/*
 * Shows a yield in a market table cell with four decimals and colours it, either by a fixed
 * direction flag or by comparing it with the market item's close price; an empty, zero or cleared
 * row leaves the text blank.
 */
package cms.tmx.bond.models;

import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.javafx.utils.CssUtils;

import javafx.scene.control.TableCell;

/**
 * 行情表数据单元格，包含自定义单元格格式处理过程。
 */
public class YieldCell<E extends HandicapInfo> extends TableCell<HandicapInfo, Number> {

	private MarketItem info;
	private Boolean bs;
	
	/**
	 * 创建一个单元格
	 */
	public YieldCell(MarketItem info) {
		super();
		CssUtils.priceTag(this);
		this.info = info;
	}
	
	public YieldCell(MarketItem info, Boolean bs) {
		this(info);
		this.bs = bs;
	}
	
	@Override
	public void updateItem(Number item, boolean empty) {
		if (empty || item.doubleValue() == 0) {
			setText(null);
			return;
		}
		HandicapInfo handiInfo = this.getTableRow().getItem();
		if (handiInfo == null || handiInfo.isClear() || info.isClear()) {
			setText(null);
			return;
		}
		double price = item.doubleValue();

		// The flag wins when set: true styles the cell as a fall, false as a rise, and null falls
		// back to the close-price check.
		if (bs != null && bs) {
			CssUtils.makeFall(this);
		} else if (bs != null && !bs) {
			CssUtils.makeRise(this);
		} else {
			CssUtils.checkPrice(this, info.getClosePrice(), price);
		}

		// Example: 2.85 is shown as 2.8500, while a negative value leaves the cell blank.
		if (price > 0) {
			String txt = String.format("%.4f", price);
			this.setText(txt);
		} else {
			setText(null);
		}
	}

}
