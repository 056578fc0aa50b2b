package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.assetgroup.PAssetgroupService;

import java.util.List;

/**
 * Asset group management. Groups are listed per party and can be filtered by their enabled flag,
 * and they are tied to posts by id. addAssets reuses the AssetGroup message to carry the assets to
 * add to an existing group. assignAssetGrpToPost takes the group ids first and the post id second.
 */
public interface IAssetGrpApi {
    /**
     * 添加资产组
     * @param assetGrps
     * @return
     */
    String addAssetGrp(PAssetgroupService.AssetGroup assetGrps) throws MException;

    /**
     * 获取资产组
     * @param party_id
     * @param enable
     * @return
     */
    List<PAssetgroupService.AssetGroup> getAssetGrps(String party_id, Boolean enable) throws MException;

    /**
     * 修改资产组
     * @param existingGrpDetails 资产组
     */
    void updateAssetGrp(PAssetgroupService.AssetGroup existingGrpDetails) throws MException;

    /**
     * 向资产组添加资产
     * @param assetGrps
     * @throws MException
     */
    void addAssets(PAssetgroupService.AssetGroup assetGrps) throws MException;

    /**
     * 删除资产组
     * @param ag_id
     * @throws MException
     */
    void delAssetGrp(String ag_id) throws MException;

    /**
     * 启停资产组
     * @param ag_id
     * @param enable
     * @throws MException
     */
    void enableAssetGrp(String ag_id, boolean enable) throws MException;

    /**
     * 获取资产组详情
     * @param ag_id
     * @return
     */
    PAssetgroupService.AssetGroup getAssetGrpDetail(String ag_id) throws MException;

    /**
     * 根据岗位ID查询资产组
     * @return 资产组ID列表
     * @throws MException
     */
    List<String> getAssetGrpIdsByPost(String postId) throws MException;

    /**
     * 配置岗位对应的资产组
     * @throws MException
     */
    void assignAssetGrpToPost(List<String> asset_group_ids, String post_id) throws MException;
}
