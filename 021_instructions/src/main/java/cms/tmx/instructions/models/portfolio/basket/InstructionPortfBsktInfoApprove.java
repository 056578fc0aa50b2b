package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 复核单查询
 */
@Creatable
@Singleton
public class InstructionPortfBsktInfoApprove extends BasketInfo {


}
