package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.List;

/**
 * @description 证券资产历史查询接口封装
 */
public interface ISecuritySummaryHisQueryApi<T> {

    /**
     * 查询资产汇总变化历史
     * **/
    List<PCashService.ExtAccntSecuritySummary> queryHisSummary(IHisQueryPageInfo<T> page, Integer userId)throws MException;

    /**
     * 查询子账户资产汇总变化历史函数
     * **/
    List<PCashService.SubAccntSecuritySummary> querySubHisSummary(IHisQueryPageInfo<T> page, Integer userId)throws MException;
}
