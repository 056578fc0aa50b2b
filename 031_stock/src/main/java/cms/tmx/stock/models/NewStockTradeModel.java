package cms.tmx.stock.models;

import cms.tmx.trade.models.CcsTradeModel;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新股申购交易Model
 */
@Creatable
public class NewStockTradeModel extends CcsTradeModel {
	@Override
	@PostConstruct
	public void init() {
		// New-share subscription codes are the "OIS" items (as in InstructionNewStockModel).
		setTradeType("OIS");
		super.init();
	}
}
