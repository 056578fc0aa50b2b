/*
 * Gives IPartyApi callers a lazily created PartyApiImpl. The implementation is built through the
 * injected MObjFactory on the first call that needs it, and each method then forwards its
 * arguments and result unchanged. checkApi must run before any use of partyApi, which stays null
 * until then.
 */
package cms.tmx.api.mng.proxy;

import cms.tmx.api.mng.IPartyApi;
import cms.tmx.api.mng.imp.PartyApiImpl;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PartyApiProxy implements IPartyApi {
	/**
	 * Null until checkApi first runs; after that it holds the one implementation shared by all
	 * calls.
	 */
	private PartyApiImpl partyApi;

	@Inject
	private MObjFactory of;

	@Override
	public List<PHierarchy.Party> getPartyList(String id) throws MException {
		checkApi();
		// The one-argument form fixes the hierarchy option to GET_CHILDREN and otherwise behaves
		// like the two-argument overload.
		return partyApi.getPartyList(id, PHierarchy.GetHierarchyReq.Option.GET_CHILDREN);
	}

	/**
	 * Synchronized so that two threads making their first call at once create only one
	 * PartyApiImpl. Later calls find the field already set and return at once.
	 */
	private synchronized void checkApi() {
		if (partyApi == null) {
			partyApi = of.create(PartyApiImpl.class);
		}
	}

	@Override
	public List<PHierarchy.Party> getPartyList(String id, PHierarchy.GetHierarchyReq.Option option) throws MException {
		checkApi();
		return partyApi.getPartyList(id, option);
	}

	@Override
	public boolean checkParty(String id) throws MException {
		checkApi();
		return partyApi.checkParty(id);
	}

	@Override
	public PHierarchy.Party getParty(String id) throws MException {
		checkApi();
		return partyApi.getParty(id);
	}

	@Override
	public PHierarchy.Party getUserParty() throws MException {
		checkApi();
		return partyApi.getUserParty();
	}

	@Override
	public String addParty(PHierarchy.Party party) throws MException {
		checkApi();
		return partyApi.addParty(party);
	}

	@Override
	public void updateParty(PHierarchy.Party party) throws MException {
		checkApi();
		partyApi.updateParty(party);
	}

	@Override
	public PHierarchy.Party getPartyDetails(PBase.OpUser user) throws MException {
		checkApi();
		return partyApi.getPartyDetails(user);
	}

	@Override
	public List<PHierarchy.Party> getPartyListContainOwn(String id) throws MException {
		checkApi();
		return partyApi.getPartyListContainOwn(id);
	}

	@Override
	public void checkParyIpAndMac(String postId, String userId, String partyId) throws MException {
		checkApi();
		partyApi.checkParyIpAndMac(postId, userId, partyId);
	}

	@Override
	public List<PHierarchy.PartyControl> getPartyControl(String partyId) throws MException {
		checkApi();
		return partyApi.getPartyControl(partyId);
	}

	@Override
	public void updatePartyControl(List<PHierarchy.PartyControl> partycontrols, int type, String partyId, boolean macFlag,
			boolean ipFlag) throws MException {
		checkApi();
		// The type and both flags are passed through exactly as given.
		partyApi.updatePartyControl(partycontrols, type, partyId, macFlag, ipFlag);
	}

	@Override
	public void operatePartyControl(PHierarchy.PartyControl pControl, int operationId, String partyId) throws MException {
		checkApi();
		partyApi.operatePartyControl(pControl, operationId, partyId);
	}

}
