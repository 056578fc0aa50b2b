/*
 * Builds cancel request models for a fund account and securities account pair, each starting from
 * a copy of one shared side node made at startup.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MObjFactory;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CcsCancelFactory {
	@Inject
	private MObjFactory of;
	private MxNode sideNode;

	@PostConstruct
	public void init() {
		sideNode = MxNodeFactory.create("side", "");
	}

	public CcsCancelEntrust createCcsSingle(String acc, String secAcc) {
		CcsCancelEntrust entrust = of.create(CcsCancelEntrust.class);
		// Each entrust gets its own clone, so changing one request's side cannot affect the
		// template or any other request.
		entrust.setSide(sideNode.clone());
		entrust.setAcc(acc);
		entrust.setSecAcc(secAcc);
		return entrust;
	}

}
