/*
 * Shows positions filtered by search text matched against the external account and security
 * account ids. It hides the manual-close and clear menu items and refreshes when the shared ETF
 * model changes.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.Position;
import cms.tmx.query.current.models.EtfRefreshModel;

import javafx.beans.WeakInvalidationListener;

import javax.inject.Inject;

public class EtfPositionPart extends CcsPositionPart
{
	
	@Inject private EtfRefreshModel 				etfMng;
	
	@Override
	public void initialize()
	{
		super.initialize();
		// 隐藏"手动平仓"与"归零"菜单
		miClose.setVisible(false);
		miClear.setVisible(false);
		// 监听ETF模型变化
		etfMng.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
	}
	
	/**
	 * 输入框过滤账户
	 */
	@Override
	public boolean extend(Position posi)
	{
		String text = searchText.getText().trim();
		if (posi.getExtAccId().contains(text)  || posi.getExtSecAccId().contains(text))
		{
			return true;
		}
		return false;
	}
	
	
}
