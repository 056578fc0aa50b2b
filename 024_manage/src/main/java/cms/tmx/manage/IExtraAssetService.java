package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.ExtraAsset;

import javafx.collections.ObservableList;

/**
 * 其他资产
 */
public interface IExtraAssetService {
    /**
     * 获取其他资产列表
     * @param userId
     * @return
     * @throws MException
     */
    ObservableList<ExtraAsset> getExtraAssetList(String userId) throws MException;

    /**
     * 添加其他资产
     * @param extraAsset
     */
    PBase.OpStatus addExtraAsset(ExtraAsset extraAsset) throws MException;

    /**
     * 删除其他资产
     * @param id
     */
    void deleteExtraAsset(String id) throws MException;
}
