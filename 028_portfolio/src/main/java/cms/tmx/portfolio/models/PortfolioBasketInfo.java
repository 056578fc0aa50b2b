/*
 * Makes BasketInfo injectable as one shared instance for portfolio basket trading, adding no
 * members.
 */
package cms.tmx.portfolio.models;

import cms.tmx.trade.models.basket.BasketInfo;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class PortfolioBasketInfo extends BasketInfo {

}
