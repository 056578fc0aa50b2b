package cms.tmx.manage;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Product;

import java.util.List;

/**
 * 产品业务逻辑接口
 */
public interface IProductService {

    /**
     * 产品分配
     *
     * @param products 产品列表
     * @param accountId 账户id
     * @param ops 分配、取消分配操作
     * @throws MException 异常
     */
    void assignAccountToProduct(List<String>products, String accountId, PCommon.Operation ops) throws MException;

    /**
     * 获取岗位下的产品列表
     *
     * @param postId      岗位id
     * @throws MException 异常
     * @return 产品id列表
     */
    List<String> getProductIdsByPostId(String postId)throws  MException;

    /**
     * 根据产品id获取产品对象详情
     *
     * @param productId   产品id
     * @throws MException 异常
     * @return 产品
     */
    Product getProductDetail(String productId)throws  MException;

    /**
     * 根据产品id获取产品对象详情
     *
     * @param productId   产品id
     * @throws MException 异常
     * @return 产品
     */
    Product getProductDetailFromCache(String productId)throws  MException;

    /**
     * 根据主体id获取产品id
     *
     * @param partyId     主体id
     * @throws MException 异常
     * @return 产品id列表
     */
    List<String> getProductIdsByPartyId(String partyId, PCommon.AssignType type, PHierarchy.GetProductIdsViaPartyReq.Option option)throws  MException;

    /**
     * 根据主体id，获取产品列表
     *
     * @param partyId     主体id
     * @throws MException 异常
     * @return 产品列表
     */
    List<Product> getProductsByPartyId(String partyId, PCommon.AssignType type, PHierarchy.GetProductIdsViaPartyReq.Option option) throws MException;

    /**
     * 根据主体ID获取产品列表
     * @param partyId 主体id
     * @return 产品列表
     * @throws MException 异常
     */
    List<Product> getProducts(String partyId)throws MException;

    /**
     * 删除产品
     *
     * @param productId   产品id
     * @throws MException 异常
     */
    void delProduct(String productId)throws MException;

    /**
     * 修改产品
     *
     * @param product     产品
     * @throws MException 异常
     */
     void updateProduct(Product product)throws MException;

     /**
      * Creates a product and returns the new product id.
      */
     String addProduct(Product product)throws MException;

    /**
     * Turns a product on when enable is true, and off otherwise.
     */
    void enableProduct(Product product, boolean enable) throws MException;
}
