package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;

import java.util.List;

/**
 * Party (organisation) hierarchy. If the id given to getPartyList is a managing party, it returns
 * every party, without the base attributes that getParty includes. IP control entries go through
 * updatePartyControl, where type 3 means ip and the replace flag is passed along, or through
 * operatePartyControl, which applies a single entry with an int op code.
 */
public interface IPartyApi {
    /**
     * 根据party_id获取机构信息
     * @param partyID
     * @return
     * @throws MException
     */
    PHierarchy.Party getParty(String partyID) throws MException;

    /**
     * 根据登录机构获取机构信息
     * @return
     * @throws MException
     */
    PHierarchy.Party getUserParty() throws MException;

    /**
     * 根据 party_id 获取partyList，如果partyID是管理机构，则返回所有的机构信息， 与getParty 差异是不带base属性的机构信息
     * @param partyID
     * @return
     * @throws MException
     */
    List<PHierarchy.Party> getPartyList(String partyID) throws MException;
    /**
     * Same as getPartyList but also includes the party passed in.
     */
    List<PHierarchy.Party> getPartyListContainOwn(String partyId) throws MException;
    List<PHierarchy.Party> getPartyList(String partyID, PHierarchy.GetHierarchyReq.Option option) throws MException;

    /**
     * 添加子机构
     * @param addParty
     * @return
     * @throws MException
     */
    String addParty(PHierarchy.Party addParty) throws MException;

    /**
     * 更新机构信息
     * @param party
     * @throws MException
     */
    void updateParty(PHierarchy.Party party) throws MException;
    /**
     * 根据操作用户获取机构信息
     * @param params
     * @return
     * @throws MException
     */
    PHierarchy.Party getPartyDetails(PBase.OpUser params) throws MException;

    /**
     * 检查机构有效性
     * @param sparty
     * @return
     * @throws MException
     */
    boolean checkParty(String sparty) throws MException;

    /**
     * 机构ip和机构Mac验证
     * @param sparty
     * @param ip
     * @param mac
     * @throws MException
     */
    void checkParyIpAndMac(String sparty, String ip, String mac) throws MException;

    /**
     *  更新机构操作控制，include IP
     *  参数 ip type(3--ip) params(多个ip)
     * @param config
     * @param type
     * @param partyid
     * @param enable
     * @param replace
     * @throws MException
     */
    void updatePartyControl(List<PHierarchy.PartyControl> config, int type, String partyid, boolean enable, boolean replace) throws MException;

    /**
     * 获取机构 ip
     * @param partyID
     * @return
     * @throws MException
     */
    List<PHierarchy.PartyControl> getPartyControl(String partyID) throws MException;

    /**
     * 操作party ip
     * @param ipControl
     * @param op
     * @param partyid
     * @throws MException
     */
    void operatePartyControl(PHierarchy.PartyControl ipControl, int op, String partyid) throws MException;
}
