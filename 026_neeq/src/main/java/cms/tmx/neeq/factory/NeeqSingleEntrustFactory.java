/*
 * Singleton, injectable factory that creates a new single-entrust object through the object
 * factory and fills in its fund and securities account ids.
 */
package cms.tmx.neeq.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.trade.NewCcsSingleEntrust;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class NeeqSingleEntrustFactory {

  @Inject
  private MObjFactory of;

  public NewCcsSingleEntrust createNewCcsSingle(String acc, String secAcc) {
    NewCcsSingleEntrust entrust = of.create(NewCcsSingleEntrust.class);
    entrust.setAcc(acc);
    entrust.setSecAcc(secAcc);
    return entrust;
  }

}
