package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 代理建议单查询
 */
@Creatable
@Singleton
public class InstructionPortfBsktInfoAdvice extends BasketInfo {

}
