package cms.tmx.instructions.models.basket;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 篮子交易
 */
@Creatable
@Singleton
public class InstructionBasketInfoApprove extends BasketInfo {
}
