/*
 * Holds the basket-trade user settings: algorithm begin and end time, whether the algorithm is
 * enabled, and whether unfinished orders are kept. The values are loaded from the user settings
 * service under one panel type and menu id. After injection, init subscribes to the settings
 * refresh event and then loads once. Each later refresh event reruns doSet, which overwrites the
 * fields with the stored settings.
 */
package cms.tmx.margin.models.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.BasketTradeSettings;
import cms.tmx.web.service.IUserSettingsService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserSettingBasketTrade {
	@Inject
	protected MEventService es;
	@Inject
	private IUserSettingsService usMng;
	/**
	 * These are the default lookup keys. init loads with them, so a later setType only takes
	 * effect at the next doSet call or refresh event.
	 */
	private String funcPanelType = "5";
	private String menuId = "200065002";

	private String algoBeginTime;

	private String algoEndTime;

	private boolean algoEnable;

	private boolean unfinishedAfterOrder = false;//篮子交易篮子委托时是否保留非全成委托

	private static final Logger logger = LogManager.getLogger(UserSettingBasketTrade.class);

	@PostConstruct
	public void init() {
		// reload is a field initialised before @PostConstruct runs, so it is non-null here.
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);
		doSet();
	}

	@PreDestroy
	private void close() {
		// This must be the same handler instance that init subscribed, or the subscription would
		// not be removed.
		es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
	}

	/**
	 * Only the keys change here; nothing reloads until doSet is called or a refresh event arrives.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	/**
	 * The handler is kept in one field so subscribe and unSubscribe receive the identical object.
	 */
	private MEventHandler reload = (MEvent e) -> doSet();

	public void doSet() {
		try {
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
			// Any other settings type, including null, skips the update and leaves the previous
			// values in place.
			if (settings instanceof BasketTradeSettings) {
				BasketTradeSettings basket = BasketTradeSettings.class.cast(settings);
				setAlgoBeginTime(basket.getArithDefBeginTime());
				setAlgoEndTime(basket.getArithDefEndTime());
				setAlgoEnable(basket.isEnabled());
				// Only the exact string "1" sets this to true; null or any other value sets it to
				// false.
				setUnfinishedAfterOrder("1".equals(basket.getUnfinishedAfterOrder()));
			}
		} catch (MException e) {
			// On failure the fields keep their earlier values, which are null and false before the
			// first successful load.
			logger.error("加载用户设置数据失败", e);
		}
	}

	public UserSettingBasketTrade() {
		super();
	}

	public String getAlgoBeginTime() {
		return algoBeginTime;
	}

	public void setAlgoBeginTime(String algoBeginTime) {
		this.algoBeginTime = algoBeginTime;
	}

	public String getAlgoEndTime() {
		return algoEndTime;
	}

	public void setAlgoEndTime(String algoEndTime) {
		this.algoEndTime = algoEndTime;
	}

	public boolean isAlgoEnable() {
		return algoEnable;
	}

	public void setAlgoEnable(boolean algoEnable) {
		this.algoEnable = algoEnable;
	}

	public boolean isUnfinishedAfterOrder() {
		return unfinishedAfterOrder;
	}

	public void setUnfinishedAfterOrder(boolean unfinishedAfterOrder) {
		this.unfinishedAfterOrder = unfinishedAfterOrder;
	}
}
