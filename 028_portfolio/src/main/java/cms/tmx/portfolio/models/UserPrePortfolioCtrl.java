package cms.tmx.portfolio.models;

import cms.tmx.trade.models.UserPreCtrl;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 投资组合交易面板的用户个性化设置控制类: the settings of the ordinary trade panel (UserPreCtrl),
 * applied to a PortfolioTradePart.
 */
@Creatable
public class UserPrePortfolioCtrl extends UserPreCtrl {
}
