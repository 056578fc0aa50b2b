package cms.tmx.api.data;

/**
 * getType decides the market feed; "FUT" means futures.
 */
public interface IRefItem {

	/**
	 * 代码
	 * @return
	 */
	String getCode();

	/**
	 * 名称
	 * @return
	 */
	String getName();

	/**
	 * 市场
	 * @return
	 */
	String getMarket();

	/**
	 * 类型
	 * @return
	 */
	String getType();
}
