/*
 * Singleton factory that builds FutureSingleEntrust objects through the injected object factory
 * and fills in the account ids and an offset-flag node. The template node is built once in init,
 * and each entrust receives ocFlag.clone() instead of the template itself.
 */
package cms.tmx.futures.entrust;

import cms.tmx.core.MObjFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.entrust.FutureSingleEntrust;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class EntrustFactory {

	private MxNode ocFlag;
	@Inject
	private MObjFactory of;

	@PostConstruct
	public void init() {
		ocFlag = MxNodeFactory.create("oc_flag", "");
	}

	public FutureSingleEntrust createSingle(String acc, String secAcc) {
		FutureSingleEntrust entrust = of.create(FutureSingleEntrust.class);
		entrust.setAcc(acc);
		entrust.setSecAcc(secAcc);
		entrust.setOffsetFlag(ocFlag.clone());

		return entrust;
	}
}
