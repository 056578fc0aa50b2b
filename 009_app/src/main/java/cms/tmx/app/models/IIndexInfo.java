package cms.tmx.app.models;

import javafx.beans.property.StringProperty;

/**
 * 基本指数项目
 * 
 */
public interface IIndexInfo {

	/**
	 * 股票代码 {@link String}
	 * 
	 * @return 股票代码
	 */
	String getCode();

	StringProperty codeProperty();

	void setCode(String code);

	/**
	 * 当前价格 {@link double}
	 * 
	 * @return 当前价格
	 */
	double getPrice();

	/**
	 * 涨幅 {@link double} 浮点数,5.4%上涨返回0.054，下跌是负数
	 * 
	 * @return 涨幅
	 */
	double getRise();

	/**
	 * 当前成交额(手) {@link double}
	 * 
	 * @return 当前成交额
	 */
	double getDeal();

}
