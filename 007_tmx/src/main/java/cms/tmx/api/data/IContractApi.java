package cms.tmx.api.data;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PContractService;

import java.util.List;

/**
 * 独立于TradeApi的合约查询
 */
public interface IContractApi {
	/**
	 * 合约信息查询请求
	 * @param marketGrp    市场组代码
	 * @param market    市场代码
	 * @param ContractId  合约唯一编号
	 * @param brokerId  经纪商id
	 * @param investorId 投资者id
	 * @return
	 * @throws MException
	 */
	List<PContractService.Contract> query(String marketGrp
			, String market
			, String ContractId
			, String brokerId
			, String investorId)throws MException;
}
