package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.AssetGrp;

import java.util.List;

/**
 * Account group service; every write below can fail with MException.
 */
public interface IAssetGrpService {

    /**
     * 添加账户组
     * @param assetGrp 账户组
     */
    String addAssetGrp(AssetGrp assetGrp)throws MException;

    /**
     * 根据主体id查询账户组列表
     * @param partyId 主体id
     * @param enable 是否启禁用
     * @return 账户组列表
     */
    List<AssetGrp> getAssetGrpsByPartyId(String partyId, Boolean enable)throws MException;

    /**
     * 修改账户组信息
     * @param assetGrp 账户组
     */
    void updateAssetGrp(AssetGrp assetGrp)throws MException;

    /**
     * 根据账户组id获取账户组
     * @param assetGrpId 账户组id
     * @return 账户组
     */
    AssetGrp getAssetGrpById(String assetGrpId)throws MException;

    /**
     * 根据账户组id删除账户组
     * @param assetGrpId 账户组id
     */
    void delAssetGrp(String assetGrpId)throws MException;

    /**
     * 激活或冻结账户组
     * @param assetGrpId 账户组id
     * @param enable 是否可用
     */
    void enableAssetGrp(String assetGrpId, boolean enable)throws MException;

    /**
     * 账户分配
     * @param assetGrp 账户组
     * @param assetIds 账户id列表
     * @throws MException 异常
     */
    void assignAccntToAssetGrp(AssetGrp assetGrp, List<String> assetIds)throws MException;

    /**
     * 产品分配
     * @param assetGrp 账户组
     * @param assetIds 产品id列表
     * @throws MException 异常
     */
    void assignProductToAssetGrp(AssetGrp assetGrp, List<String> assetIds)throws MException;

    /**
     * 组合分配
     * @param assetGrp 账户组
     * @param assetIds 组合id列表
     * @throws MException 异常
     */
    void assignPortfolioToAssetGrp(AssetGrp assetGrp, List<String> assetIds)throws MException;
}
