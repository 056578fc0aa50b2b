/*
 * Singleton BasketInfo subtype that adds nothing; the container shares one instance.
 */
package cms.tmx.margin.models.basket;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginBasketInfo extends BasketInfo {

}
