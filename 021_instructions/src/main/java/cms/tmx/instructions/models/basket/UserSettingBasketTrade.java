/*
 * Holds the basket-trade algorithm defaults (begin time, end time, enabled flag) and the
 * unfinished-after-order flag, read from the user settings service for one panel type and menu id.
 * The values load once on init and again on every settings-refresh event. That subscription is
 * removed on destroy.
 */
package cms.tmx.instructions.models.basket;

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
	 * Default lookup key. setType replaces both parts but does not reload, so new values appear
	 * only at the next doSet call or refresh event.
	 */
	private String funcPanelType = "5";

	private String menuId = "200065002";

	private String algoBeginTime;

	private String algoEndTime;

	private boolean algoEnable;

	private boolean unfinishedAfterOrder = false;

	private static final Logger logger = LogManager.getLogger(UserSettingBasketTrade.class);

	@PostConstruct
	public void init() {
		// The reload field is set at construction, before this post-construct call, so the handler
		// being subscribed is never null here.
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);

		doSet();
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
	}

	public void setType(String type, String menuId) {
		this.funcPanelType = type;
		this.menuId = menuId;
	}

	private MEventHandler reload = e -> {
		doSet();
	};

	public void doSet() {
		BaseSettings settings;
		try {
			settings = usMng.getSettingsDetail(funcPanelType, menuId);
			// Any other settings type leaves the current values untouched.
			if (settings instanceof BasketTradeSettings) {
				BasketTradeSettings basket = BasketTradeSettings.class.cast(settings);
				this.setAlgoBeginTime(basket.getArithDefBeginTime());
				this.setAlgoEndTime(basket.getArithDefEndTime());
				this.setAlgoEnable(basket.isEnabled());
				// True only for the exact string "1"; null or any other value gives false.
				this.setUnfinishedAfterOrder("1".equals(basket.getUnfinishedAfterOrder()));
			}
		} catch (MException e) {
			// On failure the error is logged and the previous values stay.
			logger.error("加载用户设置数据失败", e);
		}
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
