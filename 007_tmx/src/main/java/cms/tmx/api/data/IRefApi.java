package cms.tmx.api.data;

import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PRefData;

import java.util.List;

/***
 * 参考数据接口,用于获取参考数据.<br>
 *
 */
public interface IRefApi {
	/**
	 * Description 参考数据加载
	 * @param reqType 请求类型
	 * @param marketInstrumentId 市场证券id
	 * @param marketGrp 市场组
	 * @param market 市场
	 * @param symbolList 合约列表
	 * @return SecListItem 证券定义列表
	 */
	public List<PRefData.SecListItem> loadRefData(int reqType,String marketInstrumentId,String marketGrp,String market, List<PComponent.Instrument> symbolList)throws MException;
	
	/**
	 * Description 标的行情加载
	 * @param reqType 请求类型
	 * @param marketInstrumentId 市场证券id
	 * @param marketGrp 市场组
	 * @param market 市场
	 * @return SecurityList 当前证券定义
	 */
	public PRefData.SecurityList loadRefRate(int reqType,String marketInstrumentId,String marketGrp,String market)throws MException;
	
	/**
	 * 按代码和类型查询行情
	 * @param reqType			请求类型
	 * @param marketInstrumentId 市场证券id
	 * @param marketGrp			市场组
	 * @param market			市场
	 * @param code				代码
	 * @param type				证券类型
	 * @return					证券定义列表
	 * @throws MException
	 */
	public PRefData.SecurityList loadRefRate(int reqType,String marketInstrumentId,String marketGrp,String market,String code,String type) throws MException;
	
	/**
	 * 获取当前定义版本号
	 * @return
	 */
	public String getRefDataVersion()throws MException;

}
