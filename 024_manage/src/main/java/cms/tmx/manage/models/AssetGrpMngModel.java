/*
 * Injected singleton that holds the asset group and related party selected for asset-group
 * management; it only stores and returns the two references, without checks.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.Party;
import cms.tmx.entity.trade.AssetGrp;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AssetGrpMngModel {
	/**公共资产组*/
	private AssetGrp commonAssetGrp;
	/**关联主体*/
	private Party parentParty;
	public AssetGrp getCommonAssetGrp() {
		return commonAssetGrp;
	}
	public void setCommonAssetGrp(AssetGrp commonAssetGrp) {
		this.commonAssetGrp = commonAssetGrp;
	}
	public Party getParentParty() {
		return parentParty;
	}
	public void setParentParty(Party parentParty) {
		this.parentParty = parentParty;
	}
	
}
