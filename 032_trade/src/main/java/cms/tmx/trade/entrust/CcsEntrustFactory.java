/*
 * Builds CCS single-order entrusts with only the fund and securities accounts filled in. Both
 * create methods follow the same steps: get an instance from the injected MObjFactory's create
 * with the class token, then set acc and secAcc on it.
 */
package cms.tmx.trade.entrust;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.NewCcsSingleEntrust;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CcsEntrustFactory {
    @Inject
    private MObjFactory of;

    /**
     * Every other order field keeps the entrust's own default until the caller sets it.
     */
    public CcsSingleEntrust createCcsSingle(String acc, String secAcc) {
        CcsSingleEntrust en = this.of.create(CcsSingleEntrust.class);
        en.setAcc(acc);
        en.setSecAcc(secAcc);
        return en;
    }

    public NewCcsSingleEntrust createNewCcsSingle(String acc, String secAcc) {
        NewCcsSingleEntrust en = this.of.create(NewCcsSingleEntrust.class);
        en.setAcc(acc);
        en.setSecAcc(secAcc);
        return en;
    }

    public BatchEntrust createBatch(FundAccount acc) {
        return null;
    }
}
