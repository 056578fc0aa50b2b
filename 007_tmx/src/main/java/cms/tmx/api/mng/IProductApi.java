package cms.tmx.api.mng;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.product.PProduct;

import java.util.List;

/**
 * Product management. A product is created under a party, and its accounts are bound with
 * assignAccountToProduct, which takes an operation and a pm_type. getProductsByPartyId returns
 * full details, while getProductIdsByPartyId takes the same filters and returns only ids. The
 * PCommon.AssignType argument chooses the purpose the assignment is for.
 */
public interface IProductApi {

    /**
     * 添加产品
     *
     * @param product
     * @return product_id
     * @throws MException
     */
    String addProduct(PProduct.Product product, String party_id) throws MException;

    /**
     * 修改产品
     *
     * @param product
     */
    void updateProduct(PProduct.Product product) throws MException;

    /**
     * 删除产品
     *
     * @param product_id
     */
    void delProduct(String product_id) throws MException;


    /**
     * 获取产品列表
     *
     * @param partyId
     * @return List<ProductDetails>
     */
    List<PProduct.ProductDetails> getProducts(String partyId) throws MException;

    /**
     * 通过party_id 和 AssignType 和 GetProductIdsViaPartyReq
     * 获取产品列表
     */
    List<PProduct.ProductDetails> getProductsByPartyId(String party_id, PCommon.AssignType AT_TYPE, PHierarchy.GetProductIdsViaPartyReq.Option option) throws MException;

    /**
     * 获取对应产品ID
     *
     * @param party_id 对应机构ID
     * @param type     账户对应目的,PCommon.AssignType
     * @return List<String>  对应机构产品ID
     */
    List<String> getProductIdsByPartyId(String party_id, PCommon.AssignType type, PHierarchy.GetProductIdsViaPartyReq.Option option) throws MException;

    /**
     * 获取产品详情
     * @param product_id
     * @return
     * @throws MException
     */
    PProduct.ProductDetails getProductDetail(String product_id) throws MException;

    /**
     * 根据岗位ID获取产品ID列表
     *
     * @param postId
     * @return
     * @throws MException
     */
    List<String> getProductIdsByPostId(String postId) throws MException;

    /**
     * 分配账号给产品
     * @param account_ids 账号ID列表
     * @param product_id 产品ID
     * @param op 操作
     * @param pm_type PMType
     * @throws MException
     */
    void assignAccountToProduct(List<String> account_ids, String product_id, PCommon.Operation op, int pm_type) throws MException;
}
