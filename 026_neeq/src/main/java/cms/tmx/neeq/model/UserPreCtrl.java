/*
 * Holds the NEEQ trade part's user preferences. setType and setPart are called first; doSet then
 * loads the saved settings for that panel type and menu id, keeps the unfinished-after-order flag,
 * and hands the part its spinner arrow-key steps and slicing setting.
 */
package cms.tmx.neeq.model;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.neeq.view.NeeqTradeBasePart;
import cms.tmx.web.service.IUserSettingsService;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 委托面板用户个性化设置控制类（新三板交易面板）.
 * Defaults apply until setType names the panel type and menu id whose saved settings doSet loads.
 */
@Creatable
public class UserPreCtrl {

	@Inject
	private IUserSettingsService usMng;

	/**
	 * If the panel type or the menu id is null, doSet loads nothing and the defaults apply.
	 */
	private String funcPanelType;
	private String menuId;
	private NeeqTradeBasePart part;

	/**
	 * The only value doSet takes from the saved settings; "1" means true.
	 */
	private boolean unfinishedAfterOrder = false;
	private boolean autoSlice = false;
	/**
	 * autoSlice and this limit keep their initial values in this class and are passed to
	 * part.setAutoSlice.
	 */
	private long sliceCountMax = 1000000L;

	/**
	 * Step sizes handed to the spinner arrow-key handlers: 0.01 and 0.05 for price, 1000 and 5000
	 * for quantity.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0.01d);
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0.05d);
	private LongProperty upDownQuantityFloat = new SimpleLongProperty(1000L);
	private LongProperty leftRightQuantityFloat = new SimpleLongProperty(5000L);

	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	public void setPart(NeeqTradeBasePart part) {
		this.part = part;
	}

	/** Loads the saved settings (if a panel type and menu id are set) and applies them to the part. */
	public void doSet() throws MException {
		try {
			if (funcPanelType != null && menuId != null) {
				BaseSettings rs = usMng.getSettingsDetail(funcPanelType, menuId);
				// Any other settings type is ignored and the flag keeps its current value.
				if (rs instanceof CcsTradeSettings) {
					CcsTradeSettings s = (CcsTradeSettings) rs;
					unfinishedAfterOrder = "1".equals(s.getUnfinishedAfterOrder());
				}
			}
		} finally {
			// Runs in finally, so the part gets its handlers and slicing even when loading throws;
			// the exception still propagates.
			if (part != null) {
				SpinnerUtils.addDoubleArrowKeyHandler(part.getPriceSpn(), upDownPriceFloat, leftRightPriceFloat);
				SpinnerUtils.addIntArrowKeyHandler(part.getQuantitySpn(), upDownQuantityFloat, leftRightQuantityFloat);
				part.setAutoSlice(autoSlice, sliceCountMax);
			}
		}
	}

	public boolean isUnfinishedAfterOrder() {
		return unfinishedAfterOrder;
	}
}
