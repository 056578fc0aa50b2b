/*
 * Groups the identifiers used to address requests to back-end services. Each nested class
 * implements IServiceDefine for one area, such as products, users, organisations, accounts or
 * instructions. It holds its SERVER_CODE, string constants for that area's method codes, and
 * answers getServerCode and getServerType(method). getServerCode always returns the class's own
 * SERVER_CODE. getServerType returns the outer SERVER_TYPE or a fixed literal, and only
 * UserServiceDefine makes the result depend on the method code. Every class is marked @Creatable
 * and @Singleton, so an Eclipse e4 injector can build one shared instance per injector on demand;
 * all fields are static final strings, so no state changes and call order does not matter.
 */
package cms.tmx.api;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 服务方法类
 * 
 */
@Creatable
@Singleton
public class MngServiceDefines {

    /**
     * Default server type returned by getServerType in most nested classes. Classes that route
     * elsewhere return a literal such as "trade" instead, and UserServiceDefine falls back to this
     * value for every method other than GET_USER_ID.
     */
    public static final String SERVER_TYPE = "default";// 默认服务端

    /**
     * Product service under server code "103". ExtraAssetDefine uses the same server code, so the
     * server code alone does not tell the two areas apart; their method codes (730 to 737 here,
     * 760 to 763 there) do not overlap.
     */
    @Creatable
    @Singleton
    public static class ProductServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "103";

        /**
         * 新增产品
         */
        public static final String ADD_PRODUCT = "730";

        /**
         * 删除产品
         */
        public static final String DELETE_PRODUCT = "731";

        /**
         * 修改产品
         */
        public static final String UPDATE_PRODUCT = "732";

        /**
         * 根据产品ID获取产品详细信息
         */
        public static final String GET_PRODUCTS_BY_IDS = "733";
        
        /**
         * 根据分组ID获取产品信息
         */
        public static final String GET_PRODUCT_BY_ID = "734";
        
        /**
         * 分配产品与账户间的关系
         */
        public static final String ASSIGN_ACCNT_TO_PRODUCT = "736";
        /**
         * 获取产品与账户间的关系
         */
        public static final String GET_ACCOUNT_BY_PRODUCT = "737";
        
        /**
         * The method argument is not consulted; every product method maps to the default server
         * type.
         */
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        /**
         * Returns this class's own code, never the outer class or a neighbour's, so each nested
         * class answers for itself.
         */
        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }

    }
    
    /**
     * User service under server code "150", which UserOprtServiceDefine shares with its codes 149
     * and 150, none of which appear here. This is the only class whose server type depends on
     * which method is called.
     */
    @Creatable
    @Singleton
    public static class UserServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "150";

        /**
         * 新增用户
         */
        public static final String ADD_USER = "140";
        
        /**
         * 修改用户
         */
        public static final String UPDATE_USER = "143";
        
        /**
         * 获取指定条件用户列表
         */
        public static final String GET_USER_LIST = "146";
        
        /**
         * 用户登录
         */
        public static final String USER_LOGIN = "147";
        
        /**
         * 用户登出
         */
        public static final String USER_LOGOUT = "152";
        
        /**
         * 获取用户详细信息
         */
        public static final String GET_USER = "153";
        
        /**
         * 启用用户
         */
        public static final String ENABLE_USER = "154";
        
        /**
         * 重置密码
         */
        public static final String RESET_PWD = "155";
        
        
        /**
         * 验证密码
         */
        public static final String VERIFY_PWD = "141";
        
        /**
         * 更新用户聚合信息
         */
        public static final String UPDATE_USERCONTROL = "157";
        
        /**
         * 获取用户聚合信息
         */
        public static final String GET_USERCONTROL = "158";
        
        /**
         * 获取用户锁状态
         */
        public static final String GET_USERLOCK = "145";
        
        /**
         * 设置用户锁
         */
        public static final String SET_USERLOCK = "151";
        
        /**
         * 获取密码控制权重
         */
        public static final String GET_PWD_CONTRL = "159";
        
        /**
         * 更新密码控制权重
         */
        public static final String UPDATE_PWD_CONTRL = "168";
        
        /**
         * 用户注册
         */
        public static final String USER_REGISTER = "179";
        
        /**
         * 获取用户ID
         */
        public static final String GET_USER_ID = "156";
        
        /**
         * 查询用户是否在黑名单列表
         */
        public static final String SERVICE_BLACKLIST = "180";

        /**
         * 查询服务端
         */
        public static final String SERVER_TYPE_QUERY = "query";

        /**
         * Chooses the server type by comparing the method code with GET_USER_ID. Example:
         * getServerType("156") returns "query", while getServerType("147") (USER_LOGIN) returns
         * "default". Because equals is called on the constant rather than on the argument, a null
         * method compares false and yields "default" instead of throwing.
         */
        @Override
        public String getServerType(String method) {
            // Starts as null, but both branches below assign it, so null is never returned.
            String type = null;
            if(GET_USER_ID.equals(method)) {
                type = SERVER_TYPE_QUERY;
            } else {
                type = SERVER_TYPE;
            }
            // Every other user method, including login, logout and password calls, takes the
            // default branch above.
            return type;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    /**
     * Personal user login and logout under server code "161", shared with PersonalAccountDefine.
     * USER_LOGIN and USER_LOGOUT repeat the names used in UserServiceDefine but carry different
     * strings ("174"/"175" versus "147"/"152") under a different server code. Referencing them
     * through the class name keeps the right pair.
     */
    @Creatable
    @Singleton
    public static class PersonalUserServiceDefine implements IServiceDefine {
    	
    	public static final String SERVER_CODE = "161";
    	/**
    	 * 用户登录
    	 */
    	public static final String USER_LOGIN = "174";
    	/**
    	 * 用户登出
    	 */
    	public static final String USER_LOGOUT = "175";
    	
    	/**
    	 * Returns SERVER_TYPE whatever the method; the null assigned first is replaced on the next
    	 * line.
    	 */
    	@Override
    	public String getServerType(String method) {
    		String type = null;
    		type = SERVER_TYPE;
    		return type;
    	}
    	
    	@Override
    	public String getServerCode() {
    		return SERVER_CODE;
    	}
    	
    }
    
    /**
     * Organisation, role, function, post and assignment service under server code "151", shared
     * with PersonalFuncDefine, whose codes 610 to 615 do not appear here. Method codes are only
     * meaningful together with the server code: UPDATE_ROLE here is "174", the same string as
     * PersonalUserServiceDefine.USER_LOGIN under "161". Constants are grouped by subject rather
     * than by value, so "691" sits next to the 64x codes.
     */
    @Creatable
    @Singleton
    public static class HierachyServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "151";
        
        /**
         * 新增机构
         */
        public static final String ADD_PARTY = "120";
        
        /**
         * 修改机构
         */
        public static final String UPDATE_PARTY = "122";
        
        /**
         * 聚合机构信息
         */
        public static final String UPDATE_PARTY_CONTROL = "128";
        
        /**
         * 获取机构聚合信息
         */
        public static final String GET_PARTY_CONTROL = "129";
        
        /**
         * 查找机构MAC,IP是否正确
         */
        public static final String CHECK_PARTY_MAC_IP = "130";
        
        /**
         * 查找机构状态
         */
        public static final String CHECK_PARTY = "124";

        /**
         * 启用/禁用机构
         */
        public static final String ENABLE_PARTY = "125";
        
        /**
         * 新增角色
         */
        public static final String ADD_ROLE = "171";

        /**
         * 修改角色
         */
        public static final String UPDATE_ROLE = "174";
        
        /**
         * 获取根据机构Id机构角色明细列表
         */
        public static final String GET_ROLES = "177";
        
        /**
         * 禁用角色
         */
        public static final String ENABLE_ROLE = "179";
        
        /**
         * 新增模块功能
         */
        public static final String ADD_FUNC = "601";
        
        /**
         * 删除模块功能
         */
        public static final String DELETE_FUNC = "602";
        
        /**
         * 更新模块功能
         */
        public static final String UPDATE_FUNC = "603";
        
        /**
         * 获取模块详细
         */
        public static final String GET_FUNC_DETAILS = "605";
        
        /**
         * 禁用模块
         */
        public static final String ENABLE_FUNC = "606";
        
        /**
         * 获取所有接口模块
         */
        public static final String GET_ALL_INTERFACE = "607";
        
        /**
         * 获取所有模块
         */
        public static final String GET_ALL_FUNC = "608";
        
        /**
         * 获取多个模块详细
         */
        public static final String GET_FUNC_LIST_BY_IDS = "609";
        
        /**
         * 获取单个机构详细信息
         */
        public static final String GET_PARTY = "640";
        
        /**
         * 获取机构下组合权限
         */
        public static final String GET_PORTFOLIO_IDS_BY_PARTY = "641";
        
        /**
         * 获取机构下角色
         */
        public static final String GET_ROLE_LIST_BY_PARTY = "645";
        
        /**
         * 获取机构下产品权限
         */
        public static final String GET_PRODUCT_IDS_BY_PARTY = "646";
        
        /**
         * 获取机构账户
         */
        public static final String GET_ACCOUNTBYPARTY = "642";
        
        /**
         * 获取岗位下账户
         */
        public static final String GET_ACCOUNTBYPOST = "691";
        
        /**
         * 授权功能即菜单到角色
         */
        public static final String ASSIGN_FUNC_TO_ROLE = "672";

        /**
         * 查询角色功能即菜单
         */
        public static final String GET_FUNC_BY_ROLE = "673";
        
        /**
         * 获取机构账户组
         */
        public static final String GET_ACCOUNTGRPBYPARTY = "742";
        
        /**
         * 授权角色到岗位
         */
        public static final String ASSIGN_ROLE_TO_POST = "696";

        /**
         * 查询岗位对应角色
         */
        public static final String GET_ROLE_IDS_BY_POST = "697";
        
        /**
        * 授权岗位账户API
        */
       public static final String ASSIGN_ACCNT_TOPOST = "690";
       
       /**
       * 授权岗位组合权限API
       */
      public static final String ASSIGN_PORTFOLIO_TO_POST = "694";

      /**
       * 查询岗位组合权限
       */
      public static final String GET_PORTFOLIO_IDS_BY_POST = "695";
      
      /**
       * 授权用户到多个岗位
       */
      public static final String ASSIGN_USER_TO_POST = "698";
      
      /**
       * 查询角色下岗位
       */
      public static final String GET_ROLE_BY_POST = "700";
      
      /**
       * 查询岗位ID(通过用户ID)
       */
      public static final String GET_POSTID_BY_USER = "714";
      
      /**
       * 查询岗位ID(通过组合ID)
       */
      public static final String GET_POSTID_BY_PORTFOLIO = "712";
      
      /**
       * 查询岗位ID(通过外部账户ID)
       */
      public static final String GET_POSTID_BY_EXTACCNT = "713";
      
      /**
       * 获取外部账户ID
       */
      public static final String GET_EXTERNAL_ASSETS = "719";
      
      /**
       * 新增岗位
       */
      public static final String ADD_POST = "720";
      
      /**
       * 修改岗位
       */
      public static final String UPDATE_POST = "722";
      
      /**
       * 查询岗位详情
       */
      public static final String GET_POST_DETAIL = "723";

      
      /**
       * 启用岗位
       */
      public static final String ENABLE_POST = "724";
      
      /**
       * 获取机构下新岗位
       */
      public static final String GET_POSTS_NEW = "725";
      
      /**
       * 根据条件获取岗位模糊条件
       */
      public static final String GET_ASSIGN_POSTS = "726";
      
      
      /**
       * 授权用户到机构（批量）
       */
      public static final String ASSIGN_USER_TO_PARTY = "740";

      /**
       * 获取机构下用户Id（包括子机构）
       */
      public static final String GET_USER_IDS = "741";
      
      /**
       * 获取岗位明细
       */
      public static final String GET_POSTS = "750";
      
      /**
       * 分配产品与岗位的关系
       */
      public static final String ASSIGN_PRODUCT_TO_POST = "751";
      
      /**
       * 获取岗位下的产品
       */
      public static final String GET_PRODUCT_IDS_BY_POST = "752";
      
      /**
       * 获取组合下账户
       */
      public static final String GET_ACCOUNT_IDS_BY_PORTFOLIO = "";
      
      /**
       * 聚合岗位信息
       */
      public static final String OPERATE_POST_CONTROL = "727";
      
      /**
       * 获取岗位聚合信息
       */
      public static final String GET_POST_CONTROL = "728";
      
      /**
       * 查找岗位MAC,IP是否正确
       */
      public static final String CHECK_POST_MAC_IP = "729";
      
      /**
       * 添加用户菜单收藏
       */
      public static final String USER_COLLECT_MENUS = "716";
      
      /**
       * 移除用户菜单收藏
       */
      public static final String USER_UNCOLLECT_MENUS = "717";
      
      /**
       * 获取用户菜单收藏列表
       */
      public static final String GET_USER_COLLECTION_MENUS = "718";
      /**
       * 获取某岗位对应的用户
       */
      public static final String GET_USERIDS_VIA_POST = "699";

        /**
         * Every organisation, role and post method uses the default server type regardless of the
         * argument.
         */
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Portfolio service, the only class in this file using server code "152"; all its methods go
     * to the default server type.
     */
    @Creatable
    @Singleton
    public static class PortfolioServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "152";
        
        /**
         * 获取组合详细信息
         */
        public static final String GET_PORTFOLIOS_BY_IDS = "113";
        
        /**
         * 新建组合
         */
        public static final String ADD_PORTFOLIO = "110";
        
        /**
         * 修改组合
         */
        public static final String UPDATE_PORTFOLIO = "112";
        
        /**
         * 启用/禁用组合
         */
        public static final String ENABLE_PORTFOLIO = "115";
        
        /**
         * 分配账户与关系
         */
        public static final String ASS_ACCNT_PORTFOLIO = "670";
        
        /**
         * 获取账户与组合间的关系
         */
        public static final String GET_ACCNT_BY_PORTFOLIO = "671";
        
        /**
         * 判断账户和组合（多个组合）是否有关联
         */
        public static final String GET_PORTFOLIO_IDS_BY_ACCOUNT = "674";
        
        /**
         * 获取基准
         */
        public static final String GET_BENCHMARK = "675";
        
        /**
         * The method argument is ignored; portfolio methods always use SERVER_TYPE.
         */
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Account service under server code "101", shared with SubAccntServiceDefine and
     * AccntGrpServiceDefine. Their method codes (105 to 108, 182 and 183 here; 131; 160 to 165)
     * are disjoint. ADD_ACCOUNT equals SERVER_CODE as a string ("101"); one is a method code and
     * the other is the value getServerCode returns.
     */
    @Creatable
    @Singleton
    public static class AccntServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "101";

        /**
         * 获取账户详细信息
         */
        public static final String GET_ACCOUNT_DETAIL = "105";
        
        /**
         * 新增账户
         */
        public static final String ADD_ACCOUNT = "101";
        
        /**
         * 修改账户
         */
        public static final String UPDATE_ACCOUNT = "104";
        
        /**
         * 启用/禁用账户
         */
        public static final String ENABLE_ACCOUNT = "107";
        
        /**
         * 验证密码接口
         */
        public static final String CHECK_PWD = "108";
        
        /**
         * 查询所有电话预警账号
         */
        public static final String ALERT_ACCOUNT = "182";
        
        /**
         * 根据账号查询电话预警账号历史
         */
        public static final String ALERT_HIS = "183";
        
        /**
         * Returns the default type for every account method, unlike the login class below, which
         * uses "trade".
         */
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Trading-account login service under server code "111". BankStockTransferDefine shares this
     * server code but returns the default server type. The server type therefore comes from the
     * class chosen, not from the server code.
     */
    @Creatable
    @Singleton
    public static class AccntLoginServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "111";
        
        /**
         * 投资账户(交易)登录
         */
        public static final String ACCNT_LOGIN = "223";
        
        /**
         * 投资账户(交易)登出
         */
        public static final String ACCNT_LOGOUT = "226";
        
        /**
         * 开始接收账户信息
         */
        public static final String LOGIN_REQ = "228";
        
        /**
         * 修改密码
         */
        public static final String MODIFY_PWD = "258";
        
                
        /**
         * Returns the literal "trade" rather than SERVER_TYPE for every method, including password
         * changes.
         */
        @Override
        public String getServerType(String method) {
            return "trade";
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Sub-account service under server code "101", holding a single method code, "131", distinct
     * from the other "101" classes' codes; it uses the default server type.
     */
    @Creatable
    @Singleton
    public static class SubAccntServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "101";

        
        /**
         * 新增子账户
         */
        public static final String ADD_SUB_ACCNT = "131";
                
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Fund account service under server code "110" with server type "trade". The securities, asset
     * and home-page classes share this server code. The codes here (236 to 239, 246 to 249)
     * interleave with SecAccntServiceDefine's without repeating any.
     */
    @Creatable
    @Singleton
    public static class FundAccntServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "110";

        
        /**
         * 新增资金账户
         */
        public static final String ADD_EXTFUNDACCOUNT = "236";
                
        /**
         * 修改资金账户
         */
        public static final String UPDATE_EXTFUNDACCOUNT = "238";

        /**
         * 获取权益账户
         */
        public static final String GET_EXTFUNDACCOUNT = "239";
        
        /**
         * 新建内部资金账户
         */
        public static final String NEW_SUB_FUND_ACCNT = "246";
        
        /**
         * 修改内部资金账户
         */
        public static final String UPDATE_SUB_FUND_ACCNT = "248";
        
        /**
         * 删除内部资金账户
         */
        public static final String DELETE_SUB_FUND_ACCNT = "247";
        
        /**
         * 获取内部资金账户
         */
        public static final String GET_SUB_FUND_ACCOUNT = "249";

        /**
         * The "trade" literal applies to every fund account method, whatever the argument.
         */
        @Override
        public String getServerType(String method) {
            return "trade";
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Securities account service, also under "110" and "trade". Its codes 241 to 245 and 251 to
     * 254 fill the gaps between FundAccntServiceDefine's codes, so no pair of server code and
     * method code is repeated between the two.
     */
    @Creatable
    @Singleton
    public static class SecAccntServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "110";
        
        /**
         * 新增证券账户
         */
        public static final String NEW_EXTSECACCNT = "241";
        
        /**
         * 删除证券账户
         */
        public static final String DELETE_EXTSECACCNT = "242";
        
        /**
         * 修改证券账户
         */
        public static final String UPDATE_EXTSECACCNT = "243";
        
        /**
         * 获取证券账户详细信息
         */
        public static final String GET_EXTSECACCOUNT = "244";
        
        /**
         * 获取内部证券账户列表
         */
        public static final String GET_SUB_SEC_ACCOUNT = "254";
                
        /**
         * 新建内部证券账户
         */
        public static final String NEW_SUBSECACCNT = "251";
        
        /**
         * 删除内部证券账户
         */
        public static final String DELETE_SUBSECACCNT = "252";
        
        /**
         * 修改内部证券账户
         */
        public static final String UPDATE_SUBSECACCNT = "253";
        
       
        /**
         * 同步证券账户(银证转账)
         */
        public static final String SYNC_EXT_SEC_ACCNTS = "245";
                
        /**
         * As with the fund accounts, every securities method maps to "trade".
         */
        @Override
        public String getServerType(String method) {
            return "trade";
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Broker settings service, the only class using server code "153"; all three methods use the
     * default server type.
     */
    @Creatable
    @Singleton
    public static class BrokerServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "153";
        
        /**
         * 获取券商设定详细
         */
        public static final String GET_BROKERLIST = "313";
        
        /**
         * 新建券商设定
         */
        public static final String NEW_BROKER = "310";
        
        
        /**
         * 修改券商设定
         */
        public static final String UPDATE_BROKER = "312";
        
    
                
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Client log tracing under server code "109", shared with OpinionServiceDefine and
     * MsgSettingServiceDefine. The three classes split codes 193 to 199 between them without
     * overlap.
     */
    @Creatable
    @Singleton
    public static class LoggerMessageServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "109";
        
        /**
         * 客户端日志跟踪
         */
        public static final String LOGGERMSG = "193";
        
                
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }

	/**
	 * Feedback service under "109"; its codes 194 and 199 sit on either side of
	 * MsgSettingServiceDefine's 195 to 198.
	 */
	@Creatable
	@Singleton
	public static class OpinionServiceDefine implements IServiceDefine {

		public static final String SERVER_CODE = "109";

		/**
		 * 意见反馈
		 */
		public static final String OPINION = "194";
		/**
		 * 获得意见反馈关联配置
		 */
		public static final String GET_OPINION = "199";

		@Override
		public String getServerType(String method) {
			return SERVER_TYPE;
		}

		@Override
		public String getServerCode() {
			return SERVER_CODE;
		}

	}

	/**
	 * Message settings under "109". The constants are named generically (ADD, UPDATE, DELETE,
	 * QUERY), so code outside this class should reference them with the class name, e.g.
	 * MsgSettingServiceDefine.ADD, to avoid confusion with other add or update codes.
	 */
	@Creatable
	@Singleton
	public static class MsgSettingServiceDefine implements IServiceDefine {

		public static final String SERVER_CODE = "109";

		/**
		 * 新增消息设定
		 */
		public static final String ADD = "195";
		/**
		 * 修改消息设定
		 */
		public static final String UPDATE = "196";

		/**
		 * 删除消息设定
		 */
		public static final String DELETE = "197";

		/**
		 * 获取消息设定
		 */
		public static final String QUERY = "198";

		@Override
		public String getServerType(String method) {
			return SERVER_TYPE;
		}

		@Override
		public String getServerCode() {
			return SERVER_CODE;
		}
	}
	
    /**
     * Heartbeat service, the only class using server code "132", with one method code, "100", on
     * the default server type.
     */
    @Creatable
    @Singleton
    public static class HeartbeatServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "132";
        
        /**
         * 心跳
         */
        public static final String HEARTBEAT = "100";
        
                
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Account group service, the third class under server code "101"; its codes 160 to 165 cover
     * create, read, update, delete and assignment of groups.
     */
    @Creatable
    @Singleton
    public static class AccntGrpServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "101";
        
        /**
         * 获取账户组详细信息（个数不限）
         */
        public static final String GET_ACCOUNTGRPS_BY_IDS = "163";
        
        /**
         * 新增账户组(包括向组中添加账户)
         */
        public static final String ADD_ACCOUNTGRP = "160";
        
        
        /**
         * 修改账户组（向组中添加或移除账户）
         */
        public static final String UPDATE_ACCOUNTGRP = "162";
        
        /**
         * 删除账户组
         */
        public static final String DELETE_ACCOUNTGRP = "161";
        
        /**
         * 根据账户组获取账户
         */
        public static final String GET_ACCOUNTIDS_BY_GRPID = "164";
        
        /**
         * 为账户选择账户组(只能向组中添加账户)
         */
        public static final String ASSI_ACCOUNTIDS_TO_GRP = "165";
                        
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Second class under server code "150" beside UserServiceDefine. SET_GLOBAL_STATISTICS has the
     * same string as SERVER_CODE, which is possible because method codes and server codes are held
     * in separate constants.
     */
    @Creatable
    @Singleton
    public static class UserOprtServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "150";
  
        /**
         * 获取用户全套统计
         */
        public static final String GET_GLOBAL_STATISTICS = "149";
        
        /**
         * 维护交易用户信息事件名
         */
        public static final String SET_GLOBAL_STATISTICS = "150";

                        
        /**
         * Unlike UserServiceDefine, this class never routes to "query"; both methods use the
         * default type.
         */
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Asset service under server code "110", returning "trade" like the fund and securities
     * classes sharing that code.
     */
    @Creatable
    @Singleton
    public static class AssetServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "110";
  
        /**
         * 获取用户总资产日线
         */
        public static final String GET_TOTAL_ASSE = "281";
        
                        
        @Override
        public String getServerType(String method) {
            return "trade";
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    
    /**
     * Extra asset service under "103", the same server code as ProductServiceDefine; its codes
     * 760, 761 and 763 are disjoint from the product codes.
     */
    @Creatable
    @Singleton
    public static class ExtraAssetDefine implements IServiceDefine {

        public static final String SERVER_CODE = "103";
  
        /**
         * 添加外部资产
         */
        public static final String ADD_EXTRAASSET = "760";
        
        /**
         * 删除外部资产ID
         */
        public static final String DEL_EXTRAASSET = "761";
        
        /**
         * 获取外部资产ID
         */
        public static final String GET_EXTRAASSET = "763";
        
                        
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Trade counter service, the only class using server code "319", with server type "trade". Its
     * method codes carry leading zeros; because they are strings, "001" stays distinct from "1"
     * and keeps its width.
     */
    @Creatable
    @Singleton
    public static class TradeCounterDefine implements IServiceDefine {

        public static final String SERVER_CODE = "319";
  
        /**
         * 获取柜台前置列表
         */
        public static final String GET_TRADECOUNTER = "001";
        
        /**
         * 新增交易方式
         */
        public static final String ADD_BUSINESS_REF = "009";
        
        /**
         * 删除交易方式
         */
        public static final String DEL_BUSINESS_REF = "010";
        
        /**
         * 更新交易方式
         */
        public static final String UPDATE_BUSINESS_REF = "011";
        
        /**
         * 获取交易方式
         */
        public static final String GET_BUSINESS_REF = "012";
        
                        
        /**
         * Every trade counter and business-reference method goes to "trade".
         */
        @Override
        public String getServerType(String method) {
            return "trade";
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Workflow service under server code "220", shared with InstructionServiceDefine. The codes
     * here (770 to 775, 784, 786) interleave with the instruction codes without repeating any.
     */
    @Creatable
    @Singleton
    public static class WorkFlowServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "220";
        
        /**
         * 分配账户到流程
         */
        public static final String ASSIGN_ACCNT_TO_FLOW = "771";
        
        /**
         * 获取流程通过账户
         */
        public static final String GET_FLOW_BY_ACCNT = "772";
        
        /**
         * 更新账户与流程的关系
         */
        public static final String UPDATE_FLOW = "773";
        
        
        /**
         * 删除模板
         */
        public static final String DELETE_FLOW = "774";
        
        /**
         * 获取流程描述
         */
        public static final String GET_FLOW_DESC = "770";
        
                
        
        /**
         * 计算流程控制
         */
        public static final String DO_ACTION = "784";

        /**
         * 检查指令子流程状态是否改变
         */
        public static final String CHECK_INS_STATUS = "775";
        
        /**
         * 获取指令日志
         */
        public static final String GET_INSTRUCTION_LOG = "786";
        
        /**
         * Workflow methods ignore the argument and use the default server type, like the
         * instruction methods under the same server code.
         */
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    
    /**
     * Instruction service, the second class under "220"; its codes 780 to 782, 785, 787 to 791 and
     * 793 to 795 sit between and after the workflow codes.
     */
    @Creatable
    @Singleton
    public static class InstructionServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "220";
        
        /**
         * 新建指令
         */
        public static final String NEW_INSTRUCTION = "780";
        
        /**
         * 查找指令列表
         */
        public static final String GET_INSTRUCTIONS = "782";
        
        /**
         * 修改指令
         */
        public static final String UPDATE_INSTRUCTION = "781";
        
        
        /**
         * 执行指令
         */
        public static final String SUBMIT_INSTRUCTION = "785";
        
        
        /**
         * 获取篮子行情及买卖档
         */
        public static final String GET_INS_BASKET_ADVICE = "787";
        
        
        /**
         * 录入快速交易
         */
        public static final String NEW_FAST_INSTRUCTION = "788";
        
        
        /**
         * 取消快速交易
         */
        public static final String CANCEL_FAST_INSTRUCTION = "789";
        
        /**
         * 交易
         */
        public static final String EXECUTE_ACTION = "790";
        
        /**
         * 获取快速交易
         */
        public static final String GET_FAST_INSTRUCTION = "791";
        
        /**
         * 验证指令可买入数量
         */
        public static final String CHECK_AVALID_POSITION = "793";
        /**
         * 获取证券可用持仓
         */
        public static final String GET_SECURITY_AVALID_POSITION = "794";

        /**
         * 获取内部证券账户可用持仓
         */
        public static final String GET_SUBSECACCNT_AVALID_POSITION = "795";
        
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    
    /**
     * Personal account service under server code "161", shared with PersonalUserServiceDefine,
     * whose codes 174 and 175 follow directly on the 169 to 173 here. ADD_ACCOUNT and
     * UPDATE_ACCOUNT repeat names from AccntServiceDefine with different values.
     */
    @Creatable
    @Singleton
    public static class PersonalAccountDefine implements IServiceDefine {
    	
    	public static final String SERVER_CODE = "161";
    	
    	/**
    	 * 新增感兴趣帐号
    	 */
    	public static final String ADD_ACCOUNT = "169";
    	
    	/**
    	 * 更新感兴趣帐号
    	 */
    	public static final String UPDATE_ACCOUNT = "170";
    	
    	/**
    	 * 删除感兴趣帐号
    	 */
    	public static final String DELETE_ACCOUNT = "171";
    	
    	/**
    	 * 启用感兴趣帐号
    	 */
    	public static final String ENABLE_ACCOUNT = "172";
    	
    	/**
    	 * 查询个人帐号对应的券商账户
    	 */
    	public static final String QUERY_ACCOUNT = "173";
    	
    	
    	
    	
    	@Override
    	public String getServerType(String method) {
    		return SERVER_TYPE;
    	}
    	
    	@Override
    	public String getServerCode() {
    		return SERVER_CODE;
    	}
    	
    }
    
    /**
     * Commission service, the only class using server code "205", with three method codes on the
     * default server type.
     */
    @Creatable
    @Singleton
    public static class CommissionDefine implements IServiceDefine {
    	
    	public static final String SERVER_CODE = "205";
    	
    	/**
    	 * 录入费用
    	 */
    	public static final String ADD_COMMISSION = "410";
    	
    	/**
    	 * 删除费用
    	 */
    	public static final String DELETE_COMMISSION = "411";
    	
    	/**
    	 * 查询费用
    	 */
    	public static final String QUERY_COMMISSION = "412";
    	
    	@Override
    	public String getServerType(String method) {
    		return SERVER_TYPE;
    	}
    	
    	@Override
    	public String getServerCode() {
    		return SERVER_CODE;
    	}
    	
    }
    
    /**
     * Bank-to-securities transfer service under server code "111", which it shares with
     * AccntLoginServiceDefine. Unlike that class, it returns the default server type rather than
     * "trade".
     */
    @Creatable
    @Singleton
    public static class BankStockTransferDefine implements IServiceDefine {
    	
    	public static final String SERVER_CODE = "111";
    	
    	/**
    	 * 获取银行账户列表
    	 */
    	public static final String GET_BANK_ACCOUNTS = "282";
    	
    	/**
    	 * 获取银行账户余额
    	 */
    	public static final String GET_BANKACCOUNT_FUND = "284";
    	
    	/**
    	 * 银证转账
    	 */
    	public static final String TRANSFER_BANK_ACCOUNT_FUND = "286";
    	
    	/**
    	 * 查询银证转账信息
    	 */
    	public static final String GET_TRANSFER_BANK_ACCOUNT_FUND = "291";

    	@Override
    	public String getServerType(String method) {
    		return SERVER_TYPE;
    	}
    	
    	@Override
    	public String getServerCode() {
    		return SERVER_CODE;
    	}
    	
    }
    
    
    /**
     * Personal menu and permission service under server code "151", shared with
     * HierachyServiceDefine, whose codes avoid 610 to 615.
     */
    @Creatable
    @Singleton
    public static class PersonalFuncDefine implements IServiceDefine {

        public static final String SERVER_CODE = "151";
        
        /**
         * 添加收藏菜单
         */
        public static final String ADD_STATISTIC_MENU = "610";
        
        /**
         * 获取收藏
         */
        public static final String GET_STATISTIC_MENU = "611";
        
        /**
         * 获取菜单权限
         */
        public static final String GET_MENU_PERMISION = "612";
        
        /**
         * 授权用户菜单权限
         */
        public static final String ASSIGN_MENU_VIA_ROLES = "613";
        
        /**
         * 取消授权用户菜单权限
         */
        public static final String UNASSIGN_MENU_VIA_ROLES = "614";
        
        /**
         * 获取授权用户列表
         */
        public static final String GET_AFFECTED_USERS = "615";
        
        
                
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    /**
     * Asset group service, the only class using server code "221". Its method codes 100 to 108
     * repeat strings used elsewhere, such as HeartbeatServiceDefine.HEARTBEAT "100". They are told
     * apart only by the different server code.
     */
    @Creatable
    @Singleton
    public static class AssetGrpServiceDefine implements IServiceDefine {

        public static final String SERVER_CODE = "221";
        
        
        /**
         * 新建资产组
         */
        public static final String NEW_ASSETGROUP = "100";
        
        /**
         * 添加资产
         */
        public static final String ADD_ASSETS = "101";
        
        /**
         * 更新资产组
         */
        public static final String UPDATE_ASSETGROUP = "102";
        
        /**
         * 删除资产组
         */
        public static final String DELETE_ASSETGROUP = "103";
        
        /**
         * 查询机构下所有资产组
         */
        public static final String GET_ASSETGROUP_VIA_PARTY_ID = "104";
        
        /**
         * 查询岗位关联的资产组ID
         */
        public static final String GET_ASSETGROUP_IDS_VIA_POST_ID = "105";
        
        /**
         * 查询资产组详细信息
         */
        public static final String GET_ASSETGROUP_DETAIL = "106";
        
        /**
         * 启用资产组
         */
        public static final String ENABLE_ASSETGROUP = "107";
        
        /**
         * 授权岗位对应资产组
         */
        public static final String ASSIGN_ASSETGROUP_POST = "108";
        
        /**
         * All asset group methods use the default server type.
         */
        @Override
        public String getServerType(String method) {
            return SERVER_TYPE;
        }

        @Override
        public String getServerCode() {
            return SERVER_CODE;
        }
        
    }
    
    
    

}
