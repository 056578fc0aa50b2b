/*
 * Basket variant of the distribution model that, once injection finishes, passes two no-op
 * invalidation listeners to the parent's position and portfolio listener setters.
 */
package cms.tmx.portfolio.models;

import javafx.beans.InvalidationListener;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PortfolioBasketDistributionModel extends PortfolioDistributionModel {

    @PostConstruct
    private void init() {
        setLstPosition(lstPosition);
        setLstPotfolio(lstPotfolio);
    }

    private InvalidationListener lstPosition = ob -> {};

    private InvalidationListener lstPotfolio = ob -> {};

}
