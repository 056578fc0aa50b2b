/*
 * Declares paged history queries of trade records for one user.
 */
package cms.tmx.api.trade;

import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;

import java.util.List;

/**
 * @description 交易流水历史查询接口封装
 */
public interface ITradeRecordHisQueryApi<T> {

    /**
     * The page info is typed by the interface's own parameter T.
     */
    List<PComponent.TradeRecord> queryHisRecords(IHisQueryPageInfo<T> page, Integer userId)throws MException;
}
