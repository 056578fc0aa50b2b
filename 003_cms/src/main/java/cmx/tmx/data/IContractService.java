package cmx.tmx.data;

import cms.tmx.core.MException;
import cms.tmx.entity.data.CtpContract;

import java.util.List;

/**
 * Looks up contracts by exchange, asset, type and expiry; the three-argument query returns them,
 * the five-argument one returns nothing.
 */
public interface IContractService {

	/**
	 * 
	 * @param exchangeId 交易所id，NX - upex, TXN - tonxin, JZ - 至知, 小写为现券对应的期货
	 * @param assetId 大写SW/MP/ZM/ZJ 小写 zm/zj/nf
	 * @param type 期货:简称、期权:C/P; nf 01/02/03
	 * @param expireDate 到期月份 1901... ; nf 1M,2M,3M
	 * @param contractType 期货:空、期权:type nf:普通/夜盘 ns/nnf
	 */
	public void query(String exchangeId,
					   String assetId,
					   String type,
					   String expireDate,
					   String contractType) throws MException;
	
	/**
	 * 查询到期月份(从未过期开始)
	 * @param exchange
	 * @param assetId
	 * @param type
	 */
	public List<CtpContract> query(String exchange,
								   String assetId,
								   String type) throws MException;
	/**
	 * 
	 * @param exchange
	 * @param assetType
	 * @param type
	 * @param expiry
	 * @param exType
	 */
	public CtpContract getContract(String exchange,
					   String assetType,
					   String type,
					   String expiry,
					   String exType);
	
}
