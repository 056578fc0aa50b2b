/*
 * Deal view reusing CcsDealPart.fxml that also refreshes on EtfRefreshModel changes and filters by
 * external account ids.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.query.current.models.EtfRefreshModel;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * etf成交情况
 *
 */
@Creatable
public class EtfDealPart extends CcsDealPart
{
	@Inject
	private EtfRefreshModel etfMng;
	
	public EtfDealPart()
	{
		super();
		this.path="CcsDealPart.fxml";
	}
	
	@Override
	public void initialize()
	{
		super.initialize();
		// Listener added after super.initialize() and removed in close.
		etfMng.changedProperty().addListener(lstnModel);
	}
	
	@Override
	@PreDestroy
	protected void close()
	{
		super.close();
		etfMng.changedProperty().removeListener(lstnModel);
	}
	
	@Override
	public boolean extend(CcsDeal en)
	{
		// Trimmed, case-sensitive match; a row passes when either external account id contains the
		// text.
		String text=searchText.getText().trim();
		if(!en.getExtAccntId().contains(text)&&!en.getExtSecAccntId().contains(text))
		{
			return false;
		}
		return true;
	}
}
