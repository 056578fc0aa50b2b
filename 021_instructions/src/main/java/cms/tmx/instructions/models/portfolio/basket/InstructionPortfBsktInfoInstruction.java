package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 组合指令单查询
 */
@Creatable
@Singleton
public class InstructionPortfBsktInfoInstruction extends BasketInfo {

}
