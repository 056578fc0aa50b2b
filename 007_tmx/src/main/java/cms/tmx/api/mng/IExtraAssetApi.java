package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.product.PProduct;

import java.util.List;

/**
 * @Desc： 附加资产接口
 */
public interface IExtraAssetApi {
    /**
     * 根据product_id获取对应附加资产列表
     * @param product_id
     * @return
     * @throws MException
     */
    List<PProduct.ExtraAsset> GetExtraAssetList(String product_id) throws MException;

    /**
     * 添加限定资产，包含多个附加资产
     * @param extra_asset
     * @throws MException
     */
    PBase.OpStatus addExtraAsset(PProduct.ExtraAsset extra_asset) throws MException;

    /**
     * 按照extra_asset_id删除
     * @param extra_asset_id
     * @throws MException
     */
    void deleteExtraAsset(String extra_asset_id) throws MException;
}
