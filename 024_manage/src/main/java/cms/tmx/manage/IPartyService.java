package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Party;

import java.util.List;

/**
 * 主体业务逻辑接口
 */
public interface IPartyService {
    /**
     * 获取主体列表
     *
     * @param partyId     主体id
     * @param filterOp    列表过滤类型
     * @throws MException 异常
     * @return 主体列表
     */
    List<Party> getPartyList(String partyId, PHierarchy.GetHierarchyReq.Option filterOp) throws MException;

    /**
     * 获取主体列表
     *
     * @param partyId     主体id
     * @throws MException 异常
     * @return 主体列表
     */
    List<Party> getPartyList(String partyId) throws MException;

    /**
     * 获取主体列表，包含用户主体list
     *
     * @param partyId     主体id
     * @return 主体列表
     */
    List<Party> getPartyListContainsOwner(String partyId) throws MException;


    /**
     * 获取用户的主体
     *
     * @throws MException 异常
     * @return 用户主体
     */
    Party getUserParty() throws MException;
}
