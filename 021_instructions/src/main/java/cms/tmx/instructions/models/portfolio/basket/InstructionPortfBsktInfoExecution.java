package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 执行单查询
 */
@Creatable
@Singleton
public class InstructionPortfBsktInfoExecution extends BasketInfo {

}
