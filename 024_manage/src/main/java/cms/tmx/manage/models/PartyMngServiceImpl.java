package cms.tmx.manage.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPartyApi;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Party;
import cms.tmx.entity.PartyControl;
import cms.tmx.entity.factory.PartyFactory;
import cms.tmx.manage.IPartyService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/** 商户业务.
 */
@Creatable
@Singleton
public class PartyMngServiceImpl implements IPartyService {

	@Inject
    private IPartyApi ipa;
	
	@Inject
    private IBaseApi iba;
	
    @Inject
    private MObjFactory of;
    
    /**
     * Party type value written on every add, enable and update request.
     */
    private final static int TYPE = 1;
    
    @Inject
    private Party userParty;
    
    @Inject
    private PartyFactory pf;
    
    /** 获取当前用户的组织机构信息.
     * @param opUser 操作员信息
     * @return Party
     * @throws MException 
     */
	public Party  getPartyDetails(PBase.OpUser opUser) throws MException {
		// The API result may be null; in that case this method returns null instead of an empty
		// Party.
		PHierarchy.Party pParty = ipa.getPartyDetails(opUser);
		if (pParty != null) {
			Party party = pf.create();
			party.update(pParty);
			return party;
		}
		return null;
	}

    /**
     * 根据ID获取商户.
     *
     * @param partyID
     * @return Party
     * @throws MException 
     */
    public Party getParty(String partyID) throws MException {
        // Returns null when the single-party lookup yields nothing; otherwise only the first
        // element is used.
        List<Party> list = getPartyList(partyID, PHierarchy.GetHierarchyReq.Option.GET_SINGEL_PARTY);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }
    
	@Override
    public Party  getUserParty() throws MException {
    	// The injected userParty is reused while its id matches the session's party id; otherwise
    	// it is refilled in place, so every holder of it sees the new data.
    	if(iba.getPartyId().equals(userParty.getId())){
    		return userParty;
    	}else{
    		PHierarchy.Party pParty = ipa.getUserParty();
    		userParty.update(pParty);
    		return userParty;
    	}
    }

	/**
	 * Sends a full party record, not only the status, so every field must be filled on the entity
	 * passed in.
	 */
	public void enableParty(Party party,boolean enable) throws MException{
		PHierarchy.Party.Builder pBuilder = PHierarchy.Party.newBuilder();
		pBuilder.setPartyId(party.getId());
		pBuilder.setParentId(party.getParentId());
		pBuilder.setRootId(party.getRootId());
		pBuilder.setName(party.getFullName());
		pBuilder.setEnName(party.getName());
		pBuilder.setDescription(party.getDesc());
		pBuilder.setAddress(party.getAddress());
		pBuilder.setEmail(party.getEmail());
		pBuilder.setContact(party.getContactor());
		pBuilder.setContactNumber(party.getPhone());
		pBuilder.setCertificateCode(party.getCode());
		pBuilder.setPartyTypeValue(TYPE);
		// Status 1 enables and 3 disables.
		pBuilder.setStatus(enable?1:3);
		// Certificate type is set only when its raw value is non-empty; a non-numeric value still
		// throws NumberFormatException.
		if (!party.getCreditType().getRaw().isEmpty()) {
			pBuilder.setCertificateTypeValue(Integer.parseInt(party.getCreditType().getRaw()));
		}
		PHierarchy.Party data = pBuilder.build();
        ipa.updateParty(data);
	}
	
	/** 新建Party.
	 *
	 * @throws MException 
	 */
	public String addParty(Party party) throws MException {
		PHierarchy.Party.Builder pBuilder = PHierarchy.Party.newBuilder();
		pBuilder.setPartyId(party.getId());
		pBuilder.setParentId(party.getParentId());
		pBuilder.setRootId(party.getRootId());
		pBuilder.setName(party.getFullName());
		pBuilder.setEnName(party.getName());
		pBuilder.setDescription(party.getDesc());
		pBuilder.setAddress(party.getAddress());
		pBuilder.setEmail(party.getEmail());
		pBuilder.setContact(party.getContactor());
		pBuilder.setContactNumber(party.getPhone());
		pBuilder.setCertificateCode(party.getCode());
		pBuilder.setPartyTypeValue(TYPE);
		if (!party.getCreditType().getRaw().isEmpty()) {
			pBuilder.setCertificateTypeValue(Integer.parseInt(party.getCreditType().getRaw()));
		}
		return ipa.addParty(pBuilder.build());
	}
	
	/** 赋值并调用API层的方法更新商户信息.
	 *
	 */
	public void updateParty(Party party) throws MException {
		PHierarchy.Party.Builder pBuilder = PHierarchy.Party.newBuilder();
		pBuilder.setPartyId(party.getId());
		pBuilder.setParentId(party.getParentId());
		pBuilder.setRootId(party.getRootId());
		pBuilder.setName(party.getFullName());
		pBuilder.setEnName(party.getName());
		pBuilder.setDescription(party.getDesc());
		pBuilder.setAddress(party.getAddress());
		pBuilder.setEmail(party.getEmail());
		pBuilder.setContact(party.getContactor());
		pBuilder.setContactNumber(party.getPhone());
		pBuilder.setCertificateCode(party.getCode());
		pBuilder.setPartyTypeValue(TYPE);
		if (!party.getCreditType().getRaw().isEmpty()) {
			pBuilder.setCertificateTypeValue(Integer.parseInt(party.getCreditType().getRaw()));
		}
		// Status is sent only when present, so an empty raw status leaves the status field unset
		// on the request.
		if (!party.getStatus().getRaw().isEmpty()) {
			pBuilder.setStatus(Integer.parseInt(party.getStatus().getRaw()));
		}
		PHierarchy.Party data = pBuilder.build();
        ipa.updateParty(data);
		
	}
	
	/**
	 * 按查询选项获取机构列表
	 *
	 * @param partyId 负责单位ID
	 */
	@Override
	public List<Party> getPartyList(String partyId, PHierarchy.GetHierarchyReq.Option option) throws MException {
		List<PHierarchy.Party> list = ipa.getPartyList(partyId, option);
		List<Party> parties = new LinkedList<>();
		list.forEach(item->{
			Party party = pf.create();
			party.update(item);
			parties.add(party);
		});
		return parties;
	}
	
	/** 获取当前机构的下级机构 **/
	@Override
	public List<Party>  getPartyList(String partyId)throws MException{
		return getPartyList(partyId,PHierarchy.GetHierarchyReq.Option.GET_CHILDREN);
	}
	
	/** 获取包含自身在内的机构列表 **/
	@Override
	public List<Party>  getPartyListContainsOwner(String partyId)throws MException{
		List<PHierarchy.Party> list = ipa.getPartyListContainOwn(partyId);
		List<Party> parties = new LinkedList<>();
		list.forEach(item->{
			Party party = pf.create();
			party.update(item);
			parties.add(party);
		});
		return parties;
	}
	
	/** 将受控信息逐条转换后提交API层更新 **/
	public void  updatePartyControl(List<PartyControl> partycontrols, int type, String partyId, boolean macFlag, boolean ipFlag) throws MException{
		List<PHierarchy.PartyControl> list = new LinkedList<>();
		for(PartyControl userControl:partycontrols){
			PHierarchy.PartyControl.Builder control = PHierarchy.PartyControl.newBuilder();
			control.setOptionValue(userControl.getType() );
			control.setValue(userControl.getValue());
			control.setControlId(userControl.getControlId());
			// Type 1 entries take the mac flag and all other types take the ip flag.
			control.setFlag(userControl.getType() == 1 ? macFlag : ipFlag);
			list.add(control.build());
		}
		ipa.updatePartyControl(list, type, partyId, macFlag, ipFlag);
	}
	/**
	 * 获取某个Party的受控ip Mac地址.
	 *
	 * @param partyId
	 * @throws MException 
	 */
	public List<PartyControl> getPartyControl(String partyId) throws MException {
		List<PartyControl> partyControls = new LinkedList<>();
		// An empty partyId skips the API call and returns an empty list; a null partyId throws.
		if (!partyId.isEmpty()) {
			ipa.getPartyControl(partyId).forEach(item->{
				PartyControl partyControl = new PartyControl();
				partyControl.update(item);
				partyControls.add(partyControl);
			});
		}
		return partyControls;
	}
	public void  operatePartyControl(PartyControl control,int type,String partyId,boolean macFlag,boolean ipFlag) throws MException{
		PHierarchy.PartyControl.Builder pControl = PHierarchy.PartyControl.newBuilder();
		pControl.setOptionValue(control.getType() );
		pControl.setValue(control.getValue());
		pControl.setControlId(control.getControlId());
		pControl.setFlag(control.getType() == 1 ? macFlag : ipFlag);
		ipa.operatePartyControl(pControl.build(),type,partyId);
	}


}
