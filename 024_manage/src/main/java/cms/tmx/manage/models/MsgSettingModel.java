/*
 * Singleton holder for one MsgSetting, shared by whatever is injected with it; it stays null until
 * set.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.MsgSetting;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MsgSettingModel {
	private MsgSetting setting;

	public MsgSetting getSetting() {
		return setting;
	}

	public void setSetting(MsgSetting setting) {
		this.setting = setting;
	}

}
