/*
 * Singleton BasketInfo subtype injected as the basket info of the execution trade model.
 */
package cms.tmx.margin.models.basket;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginBasketInfoExecution extends BasketInfo {

}
