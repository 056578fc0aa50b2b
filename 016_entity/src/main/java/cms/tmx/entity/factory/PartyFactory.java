package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Party;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Each Party receives independent clones of three prototype nodes.
 */
@Singleton
@Creatable
public class PartyFactory {
	private MxNode nodeCreType;
	private MxNode nodeStatus;
	private MxNode nodeType;
	@Inject
	private MObjFactory of;
	@PostConstruct
	public void init() {
		nodeCreType = MxNodeFactory.create("credit_type", "");
		nodeStatus = MxNodeFactory.create("post_status", "");
		nodeType = MxNodeFactory.create("party_type", "");
	}
	/**
	 * Must run after init, or the prototype fields are null.
	 */
	public Party create() {
		Party party = new Party();
		party.setCreditType(nodeCreType.clone());
		party.setStatus(nodeStatus.clone());
		party.setType(nodeType.clone());
		return party;
	}

}
