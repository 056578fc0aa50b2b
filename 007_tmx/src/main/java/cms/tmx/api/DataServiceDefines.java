/*
 * Groups three remote service definitions as nested static singletons; the outer class holds no
 * members itself. Each definition returns a constant server code and a constant server type
 * whatever method argument is passed, and CallApi joins the code with a method constant to form
 * the method code.
 */
package cms.tmx.api;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 数据服务
 *
 */
@Creatable @Singleton
public class DataServiceDefines {
	/**
	 * 行情服务
	 *
	 */
	@Creatable @Singleton
	public static class MarketServiceDefine  implements IServiceDefine {
		public static final String  SERVER_CODE = "112";
		public static final String SUB_MARKET="200";
		public static final String UNSUB_MARKET="201";
		public static final String QUERY_MARKET="202";
		public static final String PUSH_MARKET="203";
		public static final String HEARTBEAT = "206";
		public static final String SERVER_TYPE="market";
		
		@Override
		public String getServerType(String marketGroup) {
			return SERVER_TYPE;
		}
		@Override
		public String getServerCode() {
			return SERVER_CODE;
		}
	}
	
	/**
	 * 期货行情服务
	 *
	 */
	@Creatable @Singleton
	public static class FuturesMarketServiceDefine implements IServiceDefine {
		/**
		 * Same server code and method codes as the market definition, so both produce identical
		 * method codes, e.g. "112" + "200" = "112200"; only the server type sent alongside tells
		 * them apart.
		 */
		public static final String  SERVER_CODE = "112";
		public static final String SUB_MARKET="200";
		public static final String UNSUB_MARKET="201";
		public static final String QUERY_MARKET="202";
		public static final String PUSH_MARKET="203";
		public static final String HEARTBEAT = "206";
		public static final String SERVER_TYPE="future";
		
		@Override
		public String getServerType(String marketGroup) {
			return SERVER_TYPE;
		}
		@Override
		public String getServerCode() {
			return SERVER_CODE;
		}
	}
	
	
	/**
	 * 基础数据定义服务
	 *
	 */
	@Creatable @Singleton
	public static class RefServiceDefine implements IServiceDefine {
		/**
		 * Method codes here are joined the same way, e.g. "115" + "250" = "115250".
		 */
		public static final String  SERVER_CODE = "115";
		
		public static final String GET_SEC_LIST = "250";
		public static final String GET_REF_DATA_VERSION = "255";
		public static final String FUT_ACCNT_LOGIN = "256";
		public static final String SERVER_TYPE = "ref";
		
		@Override
		public String getServerType(String obj) {
			return SERVER_TYPE;
		}
		@Override
		public String getServerCode() {
			return SERVER_CODE;
		}
	}
}
