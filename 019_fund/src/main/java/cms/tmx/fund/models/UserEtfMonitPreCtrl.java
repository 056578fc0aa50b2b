/*
 * Holds one user's ETF monitor preferences (confirm before placing an order, confirm before
 * cancelling, the price range choice and the fund account) and loads them from the user settings
 * service. After injection, init subscribes the reload handler to the settings-refresh event and
 * resets the flags to true, and close unsubscribes that same handler. setType must supply the
 * panel type and menu id first, because reload and doSet do nothing while either one is null. Both
 * fetch the settings detail and apply it through getUserSetting only when it is an
 * EtfTradeSettings; reload logs a failure, while doSet passes it to its caller.
 */
package cms.tmx.fund.models;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.EtfTradeSettings;
import cms.tmx.web.service.IUserSettingsService;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @Description: 用户偏好设置
 */
@Creatable
public class UserEtfMonitPreCtrl {

	/* 触发事件更新用户偏好 */
	@Inject
	protected MEventService es;

	@Inject
	protected IUserSettingsService usMng;

	// 标识用户自定义页面类型与标识
	protected String funcPanelType;
	/**
	 * Together with funcPanelType, this is the key passed to getSettingsDetail.
	 */
	protected String menuId;

	// 用户偏好设置
	// 下单前确认（1.弹出2.不弹出）
	private boolean popBeforeOrder = true;
	// 撤单前确认（1.弹出2.不弹出）
	private boolean popBeforeCancel = true;
	// 选价格区间（1.全部 2.现价）
	private boolean priceChooseAll;

	private static final Logger logger = LogManager.getLogger(UserEtfMonitPreCtrl.class);

	@PostConstruct
	public void init() {
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);
		initSet();
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
	}

	private MEventHandler reload = (event) -> {
		if (funcPanelType == null || menuId == null)
			return;
		else {
			try {
				BaseSettings baseSettings = usMng.getSettingsDetail(funcPanelType, menuId);
				// A null result or any other settings type fails instanceof, so the current values
				// are kept.
				if (baseSettings instanceof EtfTradeSettings) {
					getUserSetting(EtfTradeSettings.class.cast(baseSettings));
				}
			} catch (MException e) {
				// The error is swallowed here because this runs inside an event callback, so the
				// preferences keep their previous values.
				logger.error("加载用户设置数据失败");
			}
		}
	};

	/**
	 * 
	* @Description 获取配置
	 */
	public void doSet() throws MException {
		if ((funcPanelType == null) || menuId == null)
			return;
		else {
			try {
				// 获取详情
				BaseSettings baseSettings = usMng.getSettingsDetail(funcPanelType, menuId);
				if (baseSettings instanceof EtfTradeSettings) {
					getUserSetting(EtfTradeSettings.class.cast(baseSettings));
				}
			} catch (MException e) {
				throw e;
			}
		}
	}

	/**
	 * 初始化
	 */
	private void initSet() {
		// All three flags start as true, which overrides the field default of false for
		// priceChooseAll.
		setPopBeforeOrder(true);
		setPopBeforeCancel(true);
		setPriceChooseAll(true);
	}

	/**
	 * 获取用户配置信息
	 * 
	* @param setting
	 */
	public void getUserSetting(EtfTradeSettings setting) {
		// Only the string "1" maps to true, so for example "2" turns the confirmation off;
		// priceChooseAll is not touched by a reload.
		setPopBeforeOrder(setting.getPopBeforeOrder().equals("1"));
		setPopBeforeCancel(setting.getPopBeforeCancel().equals("1"));
		// Setting the property notifies any JavaFX bindings that are attached to
		// fundAccntProperty.
		setFundAccnt(setting.getDefFundAccount().getInvestorId());
	}

	public void setType(String funcType, String menudId) {
		this.funcPanelType = funcType;
		this.menuId = menudId;
	}

	public boolean isPopBeforeOrder() {
		return popBeforeOrder;
	}

	public void setPopBeforeOrder(boolean chooseBeforeOrder) {
		this.popBeforeOrder = chooseBeforeOrder;
	}

	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}

	public void setPopBeforeCancel(boolean chooseBeforeCancel) {
		this.popBeforeCancel = chooseBeforeCancel;
	}

	public boolean isPriceChooseAll() {
		return priceChooseAll;
	}

	public void setPriceChooseAll(boolean priceChooseAll) {
		this.priceChooseAll = priceChooseAll;
	}

	// 资金账号属性
	private StringProperty fundAccnt = new SimpleStringProperty("");

	/**
	 * This property starts as an empty string until a settings load supplies the default account's
	 * investor id.
	 */
	public final StringProperty fundAccntProperty() {
		return fundAccnt;
	}

	public final String getFundAccnt() {
		return fundAccntProperty().get();
	}

	public final void setFundAccnt(String fundAccnt) {
		fundAccntProperty().set(fundAccnt);
	}

}
