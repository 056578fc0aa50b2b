/*
 * Holds two more IServiceDefine implementations, each injectable as a per-injector singleton. The
 * news service returns the literal server type "ref". The home-page service runs under server code
 * "110" with server type "trade". Both ignore the method argument when choosing the server type,
 * and each returns its own SERVER_CODE.
 */
package cms.tmx.api;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class NewsServiceDefines {
	
	@Creatable
    @Singleton
    public static class NewsServiceDefine implements IServiceDefine {

		 public static final String SERVER_CODE = "115";
		 public static final String GET_NEWS = "250";

	      @Override
	      public String getServerType(String method) {
	        return "ref";
	      }
	
	      @Override
	      public String getServerCode() {
	        return SERVER_CODE;
	      }
    }
	
    /**
     * Shares server code "110" and the "trade" type with the fund, securities and asset classes in
     * MngServiceDefines.
     */
    @Creatable
    @Singleton
    public static class HomeServiceDefine implements IServiceDefine {
        
        public static final String SERVER_CODE = "110";
        /**
         * 获取资产权重表
         */
        public static final String GET_ASSET_DISTRIBUTION = "281";
        
        /**
         * 获取资产区间分布表
         */
        public static final String GET_ASSET_INTERVAL_DISTRIBUTION = "282";

        /**
         *  获取资产配置柱图
         */
        public static final String GET_ASSET_CONFIGURATIONS = "283";
        
        
        /**
         * 获取成交汇总请求
         */
        public static final String GET_EXECUTIONS_COLLECT_REQ = "353";
        
        @Override
        public String getServerType(String method) {
            return "trade";
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    

}
