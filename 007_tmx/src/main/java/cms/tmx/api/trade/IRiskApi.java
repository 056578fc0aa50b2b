/*
 * Declares the lookup of risk-control classification lists for one account, filtered by stock or
 * pool codes and a classification type, paged, and failing with MException.
 */
package cms.tmx.api.trade;

import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.unify_risk.PRiskConstants;
import cms.tmx.datatype.proto.unify_risk.PUnifyRiskService;

import java.util.List;

public interface IRiskApi {
    /**
     * 获取风控分类名单
     * @param accountId 用户id
     * @param stockCodes 标的股票/股票池代码List
     */
    PUnifyRiskService.SecClassifyListResp getRiskSecClassList(String accountId, List<String> stockCodes,
                                                    PBase.Page page, PRiskConstants.ClassifyType classifyType)throws MException;
}
