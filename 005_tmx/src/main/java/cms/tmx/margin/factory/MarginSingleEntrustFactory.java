/*
 * Injected singleton that creates MarginSingleEntrust objects through the shared MObjFactory and
 * fills in only the cash account and security account. Every other field keeps what the factory
 * gives.
 */
package cms.tmx.margin.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.MarginSingleEntrust;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Actual generator for <code>MarginSingleEntrust</code>
 * 
 *
 */
@Creatable
@Singleton
public class MarginSingleEntrustFactory {

    @Inject
    private MObjFactory of;

    public MarginSingleEntrust createCcsSingle(String acc, String secAcc) {

        MarginSingleEntrust entrust = of.create(MarginSingleEntrust.class);

        entrust.setAcc(acc);
        entrust.setSecAcc(secAcc);

        return entrust;
    }
}
