/*
 * Client-side account service that turns Account entities into protobuf or HTTP requests and sends
 * them to the business server through several injected APIs. Reads go through getAccountList,
 * which converts server details into Account objects and fills two in-memory maps keyed by account
 * id and by investor id. Login status is gathered per market group and platform from up to five
 * sources, then matched back onto each Account's flags by queryLoginStatus. Commissions,
 * passwords, trade-element changes and external assets are forwarded as request builders. A
 * scheduled task calls the inherited changed() every 20 seconds, and queryAfterOpt adds a one-off
 * run two seconds after an operation.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IAccountApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PMarketService;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.entity.Account;
import cms.tmx.entity.AccountChangeRecord;
import cms.tmx.entity.AccountStatus;
import cms.tmx.entity.CcsCommission;
import cms.tmx.entity.ExternalAsset;
import cms.tmx.entity.factory.AccountFactory;
import cms.tmx.entity.factory.AccountStatusFactory;
import cms.tmx.http.accnt.AccntLoginReq;
import cms.tmx.http.accnt.AccntLogoutReq;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.http.accnt.MarketServiceApi;
import cms.tmx.http.accnt.dto.GetAccntSessionResp;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.query.marginxt.XtAccLoginResp;
import cms.tmx.http.query.marginxt.api.XtAccLoginServiceApi;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IAccountService;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 账户接口实现类
 */
@Creatable
@Singleton
public class AccountMngServiceImpl extends MxModel implements IAccountService {

    /** 业务接口实现类 */
    @Inject
    private IAccountApi api;

    /**
     * HTTP account API, injected with the others; not called in the methods shown here.
     */
    @Inject
    private AccountServiceApi newAccApi;

    /**
     * Source of login status for accounts on the "99999-02-01" platform, queried by investor id in
     * getXtLoginStatusByIds.
     */
    @Inject
    private XtAccLoginServiceApi xtAccApi;
    
    /**
     * HTTP market API used for the new-framework, NEEQ and OTC login and logout paths and their
     * status queries.
     */
    @Inject
    private MarketServiceApi newMarketApi;

    /** 业务工厂类 */
    @Inject
    private MObjFactory of;

    /**
     * Creates the Account instances that server details are copied into; every fetched record gets
     * a fresh instance.
     */
    @Inject
    private AccountFactory af;
    
    /**
     * Creates AccountStatus instances for each login-status row, whichever source it came from.
     */
    @Inject
    private AccountStatusFactory asf;

    /**
     * Event service injected for this model; the methods shown do not use it.
     */
    @Inject
    protected MEventService es;

    /**
     * Supplies the operating user that is stamped on every HTTP login and logout request.
     */
    @Inject
    private HttpBaseApi baseApi;

    /** 业务对象列表 */
    private ObservableList<Account> listAccnt = FxUtils.newList();
    
    /** 账户数据查询缓存Map(根据账户Id查询) */
    private Map<String, Account> cacheMap = new HashMap<>();
    
    /** 账户名称查询缓存Map(根据投资人Id查询) */
    private Map<String, String> cacheNameMap = new HashMap<String, String>();
    
    /**
     * Shared scheduler that runs both the periodic refresh and the delayed refresh after an
     * operation.
     */
    @Inject
    private ScheduledExecutorService sdExecutor;

    /**
     * Configuration lookup; the boolean "newframe" key, default false, switches login, logout and
     * status queries onto the new-framework HTTP paths.
     */
    @Inject
    private MConfService cs;

    /** 账户信息定时查询间隔(毫秒) */
    private static final int FULL_QUERY_INTERVAL = 20000;

    /** 账户操作后状态查询时间 */
    private static final int OPT_QUERY_TIME = 2000;

    /** 账户登录状态查询分页大小 */
    private static final int PAGESIZE = 100;
    
    /**
     * Runs once after injection, so the periodic refresh starts as soon as the singleton exists.
     */
    @PostConstruct
    private void init() {
        // Must run after injection because it needs sdExecutor; calling it again would schedule a
        // second periodic task.
        initQuery();
    }

    /**
     * 刷新
     */
    private void initQuery() {
        // Initial delay 0 means changed() fires at once and then every FULL_QUERY_INTERVAL (20000
        // ms). The task runs on the executor's thread, not the caller's.
        sdExecutor.scheduleAtFixedRate(() -> changed(), 0, FULL_QUERY_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /*
     * <p>
     * 根据账户代码，同步方式从业务服务器获取账户的数据，然后存放在内存中
     * </p>
     */
    @Override
    public Account getAccountById(String accountId) throws MException {

        // The server API takes a list of ids, so the single id is wrapped in a one-element list.
        List<String> accountIdList = new ArrayList<String>();
        accountIdList.add(accountId);
        
        // 同步方式通过API访问业务服务器获取账户的详细信息
        List<PExtAccnt.ExtAccntDetails> accountList = this.api.getAccountList(accountIdList);
        
        // A null or empty reply gives null and leaves both caches as they were. An unknown id is
        // therefore never cached and goes back to the server on each call.
        if(accountList != null && accountList.size() > 0) {
        
            // 创建账户类的实例
            Account accnt = af.create();
            // When the server returns several details, only the first is used.
            accnt.update(accountList.get(0));

            // 缓存账户数据、账户名称
            this.cacheMap.put(accountId, accnt);
            // Unlike getAccountList, this overwrites any existing cache entries, so a direct fetch
            // always refreshes the cached instance and name.
            this.cacheNameMap.put(accnt.getInvestorId(), accnt.getName());
            
            // The returned object is the same instance now held in cacheMap, so changes made by
            // the caller are visible to later cache reads.
            return accnt;
        }
        
        return null;
        
    }
    
    @Override
    public Account getAccountFromCache(String accountId) throws MException {
        
        // A cache miss, including an id the server previously did not know, triggers a synchronous
        // server call. A hit returns the stored instance without checking how old it is.
        if(this.cacheMap.get(accountId) == null) {

            // Single-id request built the same way as in getAccountById.
            List<String> accountIdList = new ArrayList<String>();
            accountIdList.add(accountId);
            
            // 同步方式通过API访问业务服务器获取账户的详细信息
            List<PExtAccnt.ExtAccntDetails> accountList = this.api.getAccountList(accountIdList);
            // An empty reply stores nothing, so the final lookup returns null.
            if(accountList != null && accountList.size() > 0) {
            
                // 创建账户类的实例
                Account accnt = af.create();
                // Only cacheMap is filled on this path; cacheNameMap is not, so
                // getAccountNameFromCache can still return "" for this investor.
                accnt.update(accountList.get(0));
                // Keyed by the requested id, not by accnt.getId().
                this.cacheMap.put(accountId, accnt);
                
            }
            
        }
        
        // Second lookup instead of a local variable, so one return covers both the hit and the
        // freshly fetched case.
        return this.cacheMap.get(accountId);
    }
    
    /*
     * <p>
     * 获取账户名称<br>
     * 从内存中获取账户名称，如果没有，返回空字符串
     * </p>
     */
    public String getAccountNameFromCache(String investorId) throws MException {
        
        // The map is filled only as a side effect of getAccountById or getAccountList, so a name
        // is known only after one of those has loaded the account.
        if(this.cacheNameMap.get(investorId) == null) {
            
            // An empty string, never null, is the result for an unknown investor.
            return "";
        }
        
        // Looked up a second time rather than saving the first result.
        return this.cacheNameMap.get(investorId);
        
    }
    
    /**
     * Resolves the party's account ids on the server, then loads the full details through
     * getAccountList, which also fills both caches.
     */
    @Override
    public ObservableList<Account> getAccountListByParty(String partyId, PCommon.AssignType type,
                                                         PHierarchy.GetExtAccntIdsViaPartyReq.Option option)
                                                                                                         throws MException {
        // A fresh list is built because getAccountList already returns a new list; the copy adds
        // no filtering.
        ObservableList<Account> returnList = FxUtils.newList();
        // type and option are passed through unchanged to the server query.
        List<String> list = api.getAccountIdListByPartyId(partyId, type, option);
        // An empty id list yields an empty result without a detail request.
        returnList.addAll(getAccountList(list));
        return returnList;
    }

    /**
     * Builds the creation request from the Account and returns the new account id assigned by the
     * server.
     */
    @Override
    public String addAccount(Account account) throws MException {
        // The account id is not set, because the server assigns it on creation.
        PExtAccnt.ExtAccnt.Builder pBuilder = PExtAccnt.ExtAccnt.newBuilder();
        pBuilder.setInvestorId(account.getInvestorId());
        pBuilder.setBrokerId(account.getBrokerId());
        pBuilder.setTradePlatformId(account.getTradePlatformId());
        pBuilder.setAccntName(account.getName());
        // 结转信息
        PCommon.CarryOver.Builder cBuilder = PCommon.CarryOver.newBuilder();
        // The carry code is sent as a raw enum number. Years are added only for code 3 and the
        // first carry day for every code except 1. Example: code 2 sends type 2 plus the first
        // day; code 3 sends type, years and first day.
        cBuilder.setCarryTypeValue(account.getCarryCode());
        // getCarryYears is converted with Double.valueOf, so it must hold a numeric value when the
        // code is 3.
        if (account.getCarryCode() == 3) {
            cBuilder.setCarryYears(Double.valueOf(account.getCarryYears()));
        }
        // Code 1 sends the type alone.
        if (account.getCarryCode() != 1) {
            cBuilder.setFirstCarryDay(account.getCarryDay());
        }
        // The carry block is always set, even when only its type is filled.
        pBuilder.setCarryOver(cBuilder.build());
        // 新三板
        pBuilder.setNeeqEnable(account.isNeeqEnable() ? 1 : -1);
        // otc标志位
        pBuilder.setOtcEnable(account.isOtcEnable() ? 1 : -1);
        // 是否多场所
        pBuilder.setMultiCenterEnable(account.isMultiCenter() ? 1 : 0);
        // 是否人工确认
        pBuilder.setFileorderManualConfirmEnable(account.isFileOrderManualConfirmation() ? 0 : -1);

        // 外部资产账户字段处理
        if (account.isExternalAsset()) {
            // Marks the account as external. The nested ExternalAccnt below is then required, and
            // non-tradable assets are not sent.
            pBuilder.setIsExternalAccnt(true);
            // Nested builder; it is attached to the parent builder only after all its fields are
            // set.
            PExtAccnt.ExternalAccnt.Builder externalAcc = PExtAccnt.ExternalAccnt.newBuilder();

            // 设置数据来源
            String dataSource = account.getDataSource().getRaw();

            // The raw data source must be a numeric string; anything else throws
            // NumberFormatException before any server call.
            externalAcc.setDataSourceValue(Integer.parseInt(dataSource));

            // 数据来源是外部资产数据中心时设置自动同步
            if ("1".equals(dataSource)) {
                // 设置自动同步配置
                externalAcc.setAutoSyncConf(PExtAccnt.ExternalAccnt.AutoSyncConfig.AUTO_SYNC_DATA_CENTER);
            }

            // 设置关联账户pid
            externalAcc.setRelatedAccntId(account.getExternalAccnt());

            // The builder, not a built message, is passed; protobuf builds it as part of the
            // parent.
            pBuilder.setExternalAccnt(externalAcc);

        } else {
            // For an internal account, no ExternalAccnt block is sent at all.
            pBuilder.setIsExternalAccnt(false);
            // 不可交易资产
            String nonTraAsset = account.getNonTradableAsset().getRaw();

            // A raw value of "0" means no non-tradable asset; any other value is sent as the
            // single entry.
            if (!"0".equals(nonTraAsset)) {
                // At most one entry is ever added here, even though the field is repeated.
                pBuilder.addNonTradableAssets(nonTraAsset);
            }
        }
        // Stays empty when the account has no password, so an empty string is sent in that case.
        String decrypt = "";
        // The password is encrypted with DesEncrypt before it leaves the client. The variable is
        // named decrypt but holds the encrypted value.
        try {
            // The empty check skips encryption when no password is given.
            if(!StringUtils.isEmpty(account.getPwd())){
                decrypt = DesEncrypt.encrypt(account.getPwd(), "changeme");
            }
        } catch (Exception e) {
            // Any encryption failure is logged and rethrown as MException with code -1, so nothing
            // is sent to the server.
            logger.error("密码加密失败", e);
            throw new MException(-1, "密码加密失败");
        }
        // Always set, with either the encrypted password or "".
        pBuilder.setPassword(decrypt);
        // Exchanges and currencies are appended as whole lists.
        pBuilder.addAllSecExchange(account.getSecExc());
        pBuilder.addAllCurrency(account.getCurrency());
        // The party id travels separately from the account message, which links the new account to
        // that party on the server.
        String accountId = api.addAccount(pBuilder.build(), account.getPartyId());
        // The cache is not updated here; the new account appears only after a later fetch.
        return accountId;
    }

    /**
     * Sends the full account state, including its id, as a replacement. The carry-over and
     * external-asset handling match addAccount.
     */
    @Override
    public void updateAccount(Account account) throws MException {
        // Unlike addAccount, the account id is set because the server has to find the existing
        // record.
        PExtAccnt.ExtAccnt.Builder builderAcc = PExtAccnt.ExtAccnt.newBuilder();
        builderAcc.setBrokerId(account.getBrokerId());
        builderAcc.setTradePlatformId(account.getTradePlatformId());
        builderAcc.setAccntId(account.getId());
        builderAcc.setInvestorId(account.getInvestorId());
        builderAcc.setAccntName(account.getName());
        // The password is passed exactly as held by the account, with no encryption step in this
        // method.
        builderAcc.setPassword(account.getPwd());
        builderAcc.addAllCurrency(account.getCurrency());
        builderAcc.addAllSecExchange(account.getSecExc());

        // Same 1 / -1 encoding as addAccount. The multi-center flag is not part of the update
        // request.
        builderAcc.setNeeqEnable(account.isNeeqEnable() ? 1 : -1);
        
        // otc标志位
        builderAcc.setOtcEnable(account.isOtcEnable() ? 1 : -1);
        // 是否人工确认
        builderAcc.setFileorderManualConfirmEnable(account.isFileOrderManualConfirmation() ? 0 : -1);

        // 结转信息
        PCommon.CarryOver.Builder cBuilder = PCommon.CarryOver.newBuilder();
        // Same carry-code rules as in addAccount: years only for code 3, first day for every code
        // except 1.
        cBuilder.setCarryTypeValue(account.getCarryCode());
        // Carry years must be numeric when the code is 3, or Double.valueOf throws.
        if (account.getCarryCode() == 3) {
            cBuilder.setCarryYears(Double.valueOf(account.getCarryYears()));
        }
        // Code 1 leaves the first carry day unset.
        if (account.getCarryCode() != 1) {
            cBuilder.setFirstCarryDay(account.getCarryDay());
        }

        // The carry block is always replaced on update.
        builderAcc.setCarryOver(cBuilder.build());
        
        // 外部资产账户字段处理
        if (account.isExternalAsset()) {
            // External account branch, built the same way as at creation.
            builderAcc.setIsExternalAccnt(true);
            // Nested external-account builder, attached after its fields are set.
            PExtAccnt.ExternalAccnt.Builder externalAcc = PExtAccnt.ExternalAccnt.newBuilder();

            // 设置数据来源
            String dataSource = account.getDataSource().getRaw();

            // A non-numeric raw data source aborts the update with NumberFormatException.
            externalAcc.setDataSourceValue(Integer.parseInt(dataSource));

            // 数据来源是外部资产数据中心时设置自动同步
            if ("1".equals(dataSource)) {
                // 设置自动同步配置
                externalAcc.setAutoSyncConf(PExtAccnt.ExternalAccnt.AutoSyncConfig.AUTO_SYNC_DATA_CENTER);
            }

            // 设置关联账户pid
            externalAcc.setRelatedAccntId(account.getExternalAccnt());

            // Attached as a builder; protobuf builds it as part of the parent message.
            builderAcc.setExternalAccnt(externalAcc);
        } else {
            // An internal account sends no ExternalAccnt block.
            builderAcc.setIsExternalAccnt(false);
            // 不可交易资产
            String nonTraAsset = account.getNonTradableAsset().getRaw();

            // "0" means none, as in addAccount.
            if (!"0".equals(nonTraAsset)) {
                // A single non-tradable asset entry.
                builderAcc.addNonTradableAssets(nonTraAsset);
            }
        }
        // Only update sets this flag: 0 when enabled, -1 otherwise.
        builderAcc.setExternalOrderFlags(account.isExternalOrderFlags() ? 0 : -1);

        // The cached copies in cacheMap are not refreshed after the update.
        api.updateAccount(builderAcc.build(), account.getPartyId());
    }

    /**
     * Verifies a password on the server by encrypting it the same way as addAccount and comparing
     * it there. The server's integer result is returned as is.
     */
    @Override
    public int checkAccontPwd(String pwd, Account account) throws MException {
        // Holds the encrypted form despite its name.
        String decrypt = "";
        try {
            // There is no empty check here, unlike addAccount, so an empty password is encrypted
            // too.
            decrypt = DesEncrypt.encrypt(pwd, "changeme");
        } catch (Exception e) {
            logger.error("密码加密失败", e);
            // An encryption failure becomes MException -1 and no server call is made.
            throw new MException(-1, "密码加密失败");
        }
        // The check uses the account id only; other fields of the Account are ignored.
        return api.checkAccontPwd(decrypt, account.getId());
    }

    /**
     * Thin pass-through; the boolean selects enable or disable on the server and its integer
     * result is returned.
     */
    @Override
    public int enableAccount(Boolean isEnable, String id) throws MException {
        // The cache is not touched, so cached Account objects keep their previous state.
        return api.enableAccount(isEnable, id);
    }

    /**
     * Lists the accounts assigned to a post, loading full details and filling the caches through
     * getAccountList.
     */
    @Override
    public ObservableList<Account> getAccountListByPost(String postId) throws MException {
        // Starts empty so a blank postId gives an empty list without any server call.
        List<String> list = new LinkedList<>();
        if (!StringUtils.isEmpty(postId)) {
            // Replaces the empty default with the server's id list.
            list = api.getAccountIdListByPostId(postId);
        }
        // An empty id list returns an empty list without a detail request.
        return getAccountList(list);
    }

    /**
     * Same as getAccountListByPost, but the returned accounts also get their login flags filled
     * before return.
     */
    @Override
    public ObservableList<Account> getAccountListByPostWithLoginStatus(String postId) throws MException {
        // Empty default, so a blank post id skips the server.
        List<String> list = new LinkedList<>();
        if (!StringUtils.isEmpty(postId)) {
            // Post-to-account ids from the server.
            list = api.getAccountIdListByPostId(postId);
        }
        // The accounts passed to queryLoginStatus are new instances, and the status flags are
        // written onto them.
        ObservableList<Account> accountList = getAccountList(list);
        // Synchronous; several status servers may be called before this returns.
        queryLoginStatus(accountList);
        // The list returned is the one whose flags were just set.
        return accountList;
    }

    /**
     * Lists accounts for a set of products; productIds must not be null because size() is called
     * on it.
     */
    @Override
    public ObservableList<Account> getAccountListByProduct(List<String> productIds) throws MException {
        // Empty default so an empty product list skips the server.
        List<String> list = new LinkedList<>();
        // Only a non-empty product list is sent.
        if (productIds.size() > 0) {
            // The server returns the matching account ids in one call.
            list = api.getAccountIdListByProductId(productIds);
        }
        // Details and caching are handled in getAccountList.
        return getAccountList(list);
    }

    /**
     * 根据账户id协议获得账户列表
     */
    private ObservableList<Account> getAccountList(List<String> ids) throws MException {
        // Always a new list, so callers never share it with listAccnt.
        ObservableList<Account> list = FxUtils.newList();
        // An empty id list returns at once; a null list would throw.
        if (ids.size() > 0) {
            // One server round trip for all ids. The result is iterated directly, so a null reply
            // would throw here.
            List<PExtAccnt.ExtAccntDetails> accntList = api.getAccountList(ids);
            // Each detail becomes a new Account in server order.
            accntList.forEach(item -> {
                // Fresh entity for each detail.
                Account accnt = af.create();
                accnt.update(item);
                // The list keeps every account, including ones already cached.
                list.add(accnt);
                // The cache keeps the first instance it saw for an id; later loads do not replace
                // it. Only getAccountById overwrites entries.
                if (this.cacheMap.get(accnt.getId()) == null) {
                    this.cacheMap.put(accnt.getId(), accnt);
                }
                // Same first-wins rule for names keyed by investor id. If two accounts share an
                // investor id, the first name stays.
                if (this.cacheNameMap.get(accnt.getInvestorId()) == null) {
                    this.cacheNameMap.put(accnt.getInvestorId(), accnt.getName());
                }
            });
        }
        // May be empty but never null.
        return list;
    }

    /**
     * Logs an account into the market services. Accounts on two excluded platforms are skipped,
     * and new-framework accounts use only the HTTP path. All other accounts get best-effort NEEQ
     * and OTC logins followed by the required legacy login.
     */
    @Override
    public void loginAccntReq(Account account, String marketGrp) throws MException {
        // 当账户类型不为场内又不为场外或者给的是空的时执行if下的
        if (("99999-04-01").equals(account.getTradePlatformId())
                || "55555-04-01".equals(account.getTradePlatformId())) {
            // For either of these two platform ids, nothing is sent and no error is raised.
            return;
        }
        // Both the "newframe" config flag and Account.isNewFrame must be true for this branch. Any
        // non-1 status becomes MException 404, and the legacy login is then skipped.
        if(cs.getValueAsBool("newframe",false)&&Account.isNewFrame(account)){
            // New-framework login carries the operating user, ids and password, with no trade
            // platform.
            AccntLoginReq req=new AccntLoginReq();
            // The operating user comes from the shared HTTP base API.
            req.setOpUser(baseApi.getHttpOpUser());
            // Both the account id and the investor id are sent.
            req.setAccntId(account.getId());
            // Investor id as held by the account.
            req.setInvestorId(account.getInvestorId());
            // The password is sent as held by the Account.
            req.setPassword(account.getPwd());
            // A synchronous HTTP call whose status decides success.
            OpStatus status=newMarketApi.loginAccnt(req);
            // Only status 1 counts as success.
            if (status.getStatus()!=1){
                // Code 404 is used for every failed login status.
                throw new MException(404,"登录失败");
            }
            // The return is needed so new-framework accounts are not also logged in through the
            // NEEQ, OTC and legacy paths below.
            return;
        }
        // NEEQ login is attempted before the legacy login. A failure is only logged and does not
        // stop the rest of the method.
        if (account.isNeeqEnable()) {
            // Same request fields as the new-framework login.
            AccntLoginReq req = new AccntLoginReq();
            // Operating user for the HTTP call.
            req.setOpUser(baseApi.getHttpOpUser());
            // Account id.
            req.setAccntId(account.getId());
            // Investor id.
            req.setInvestorId(account.getInvestorId());
            // Password as held by the Account.
            req.setPassword(account.getPwd());
            // The returned status is ignored; only exceptions are caught.
            try {
                // The same endpoint as the new-framework branch.
                newMarketApi.loginAccnt(req);
            } catch (MException | Exception e) {
                // The legacy login still runs after this.
                logger.error("新三板账号登录新框架出错", e);
            }

        }
        //OTC
        if (account.isOtcEnable()) {
            // The OTC request also carries the trade platform id, unlike the NEEQ one.
            AccntLoginReq req = new AccntLoginReq();
            // Operating user.
            req.setOpUser(baseApi.getHttpOpUser());
            // Account id.
            req.setAccntId(account.getId());
            // Investor id.
            req.setInvestorId(account.getInvestorId());
            // Password as held.
            req.setPassword(account.getPwd());
            // Only the OTC request sets the trade platform.
            req.setTradePlatformId(account.getTradePlatformId());
            // Best-effort; its result is ignored.
            try {
                // A separate OTC endpoint on the same API.
                newMarketApi.otcLoginAccnt(req);
            } catch (MException | Exception e) {
                // The failure is logged and the legacy login continues.
                logger.error("新三板账号登录新框架出错", e);
            }

        }


        // The legacy login message mirrors the account's identity, password, platform, status,
        // currencies and exchanges.
        PExtAccnt.ExtAccnt.Builder builderAcc = PExtAccnt.ExtAccnt.newBuilder();
        // Broker id.
        builderAcc.setBrokerId(account.getBrokerId());
        // Account id.
        builderAcc.setAccntId(account.getId());
        // Investor id.
        builderAcc.setInvestorId(account.getInvestorId());
        // Account name.
        builderAcc.setAccntName(account.getName());
        // The password is sent as held, without encryption.
        builderAcc.setPassword(account.getPwd());
        // Trade platform id.
        builderAcc.setTradePlatformId(account.getTradePlatformId());
        // An empty raw status leaves the field unset; otherwise it must parse as an integer.
        if (!account.getStatus().getRaw().isEmpty()) {
            // A non-numeric raw status throws NumberFormatException before the login is sent.
            builderAcc.setStatus(Integer.parseInt(account.getStatus().getRaw()));
        }

        // Currencies and exchanges are appended in full.
        builderAcc.addAllCurrency(account.getCurrency());
        // Exchanges.
        builderAcc.addAllSecExchange(account.getSecExc());
        // Built once so the same message can be reused for the reference-data login.
        PExtAccnt.ExtAccnt extAccnt = builderAcc.build();

        // This is the only step whose failure propagates to the caller on this path.
        api.loginAccntReq(extAccnt, marketGrp);

        // 期货账号静态行情登录
        if ("FUTURES".equals(marketGrp)) {
            // Its failure is logged and swallowed, so the trading login stays in effect.
            try {
                // Reuses the message built above.
                api.loginAccntRefDataReq(extAccnt, marketGrp);
            } catch (MException e) {
                // The error is logged only.
                logger.error("期货账号静态行情登录失败：", e);
            }
        }

    }

    /**
     * Logs an account out. The routing mirrors loginAccntReq: excluded platforms are skipped,
     * new-framework accounts use HTTP only, and all others try NEEQ and OTC logouts before the
     * legacy logout.
     */
    @Override
    public void logOutAccntReq(Account account, String marketGrp) throws MException {
        // The same two platform ids as login are skipped silently.
        if (("99999-04-01").equals(account.getTradePlatformId())||"55555-04-01".equals(account.getTradePlatformId())) {
            // Nothing is sent for them.
            return;
        }

        // One request object is shared by all the HTTP branches below; each branch sets the fields
        // it needs, and the OTC branch adds the platform id.
        AccntLogoutReq req = new AccntLogoutReq();
        // Both the config flag and Account.isNewFrame select the new-framework logout.
        if (cs.getValueAsBool("newframe",false)&&Account.isNewFrame(account)) {
            // Operating user.
            req.setOpUser(baseApi.getHttpOpUser());
            // Account id.
            req.setAccntId(account.getId());
            // No password is needed for logout.
            req.setInvestorId(account.getInvestorId());
            // Synchronous status call.
            OpStatus status=newMarketApi.logoutAccnt(req);
            // Any status other than 1 is a failure.
            if (status.getStatus()!=1){
                // Thrown as code 404, so the legacy logout is never reached.
                throw new MException(404,"调用新框架登出失败");
            }
            // New-framework accounts stop here.
            return;
        }

        // NEEQ logout is best-effort.
        if (account.isNeeqEnable()) {
            // Exceptions are logged, not thrown.
            try {
                // Operating user.
                req.setOpUser(baseApi.getHttpOpUser());
                // Account id.
                req.setAccntId(account.getId());
                // Investor id.
                req.setInvestorId(account.getInvestorId());
                // Its status is ignored.
                newMarketApi.logoutAccnt(req);
            } catch (Exception | MException e) {
                // The legacy logout still runs.
                logger.error("调用新框架登出失败", e);
            }

        }
        //OTC
        if (account.isOtcEnable()) {
            // OTC logout is best-effort too.
            try {
                // Operating user.
                req.setOpUser(baseApi.getHttpOpUser());
                // Account id.
                req.setAccntId(account.getId());
                // Investor id.
                req.setInvestorId(account.getInvestorId());
                // Adds the platform id to the shared request object.
                req.setTradePlatformId(account.getTradePlatformId());
                // Separate OTC logout endpoint.
                newMarketApi.otcLogoutAccnt(req);
            } catch (Exception | MException e) {
                // Logged, then execution continues.
                logger.error("调用新框架登出失败", e);
            }

        }

        // The legacy logout message is built with the same fields as login.
        PExtAccnt.ExtAccnt.Builder builderAcc = PExtAccnt.ExtAccnt.newBuilder();
        // Broker id.
        builderAcc.setBrokerId(account.getBrokerId());
        // Account id.
        builderAcc.setAccntId(account.getId());
        // Investor id.
        builderAcc.setInvestorId(account.getInvestorId());
        // Account name.
        builderAcc.setAccntName(account.getName());
        // Password as held.
        builderAcc.setPassword(account.getPwd());
        // Trade platform id.
        builderAcc.setTradePlatformId(account.getTradePlatformId());
        // Unlike login, the status is parsed with no emptiness check, so the raw status must be
        // numeric here or NumberFormatException is thrown.
        builderAcc.setStatus(Integer.parseInt(account.getStatus().getRaw()));

        // Currencies.
        builderAcc.addAllCurrency(account.getCurrency());
        // Exchanges.
        builderAcc.addAllSecExchange(account.getSecExc());

        // Built once.
        PExtAccnt.ExtAccnt extAccnt = builderAcc.build();
        // A failure here propagates to the caller.
        api.logoutAccntReq(extAccnt, marketGrp);

    }

    /**
     * Returns the shared observable list itself, not a copy, so callers see and change the same
     * instance.
     */
    @Override
    public ObservableList<Account> getAccountList() {
        // Nothing in the methods shown adds to this list; setAccountList only clears it.
        return this.listAccnt;
    }
    
    /**
     * 清空账户列表
     */
    public void setAccountList() {
        // Clears in place, so existing observers of the list see the removal.
        this.listAccnt.clear();
    }
    
    /**
     * Queries legacy login status in pages of PAGESIZE (100) ids. Example: 250 ids gives 3 rounds
     * of 100, 100 and 50. Exactly 200 gives 2 rounds. An empty list returns null, not an empty
     * list.
     */
    public ObservableList<AccountStatus> getLoginStatusByIds(List<String> accntList, String marketGrp) throws MException{
        
        // The page count is worked out from the size at entry, before the list is consumed.
        int size = accntList.size();
        // Reused buffer for each full page.
        List<String> listSub = new ArrayList<String>();
        // Collects the status rows from all pages.
        ObservableList<AccountStatus> listStatus = FxUtils.newList();
        
        if(size > 0 && size <= PAGESIZE) {
            // 执行查询
            return getLoginStatus(marketGrp, accntList);
        }else if(size > PAGESIZE){
            // 分批查询，如果整除，直接计算，如果不能整除，则加1，最后一批不足的进入另一个分支
            if((size % PAGESIZE) > 0)
                size = size / PAGESIZE + 1;
            else
                size = size / PAGESIZE;
            
            // Each round sends either a full page or the remainder. The page count guarantees the
            // remainder is handled in the last round.
            for(int y=0;y<size;y++) {
                // Fewer than PAGESIZE ids left means this is the final partial page.
                if(accntList.size() < PAGESIZE) {

                    // The remainder is sent as is and is not removed from accntList.
                    listStatus.addAll(getLoginStatus(marketGrp, accntList));
                }else {

                    // Cleared so the same buffer holds only this page.
                    listSub.clear();
                    // The first PAGESIZE ids go into a copy, so the sublist view is not used after
                    // accntList changes.
                    listSub.addAll(accntList.subList(0, PAGESIZE));
                    // One server call per page.
                    listStatus.addAll(getLoginStatus(marketGrp, listSub));
                    // Removes the processed ids from the caller's list, so the next round starts
                    // at the next page. Callers should pass a list they do not need afterward.
                    accntList.removeAll(listSub);
                }
                
            }
            // Rows from all pages, in page order.
            return listStatus;
        }
        // Reached only when the list is empty; queryLoginStatus treats null as no rows.
        return null;
    }
    
    /**
     * New-framework login status, keyed by account id. An empty input returns an empty list
     * without a call, and a null session list gives an empty result.
     */
    public ObservableList<AccountStatus> getNewFrameLoginStatusByIds(List<String> accntIds) throws MException{
        // Always non-null.
        ObservableList<AccountStatus> list = FxUtils.newList();
        // Skips the HTTP call.
        if (accntIds.isEmpty()) {
            // Empty result.
            return list;
        }
        // One call covers all the ids.
        GetAccntSessionResp accountLoginStatus = newMarketApi.getAccountLoginStatus(accntIds);
        // The response object itself is assumed non-null here.
        if (accountLoginStatus.getAccntSession()!=null) {
            // Each session row becomes one AccountStatus.
            accountLoginStatus.getAccntSession().stream().forEach(item -> {
                // Fresh status entity.
                AccountStatus accnt = asf.create();
                // Copied from the session row.
                accnt.update(item);
                // Added in response order.
                list.add(accnt);
            });
        }
        // Possibly empty.
        return list;
    }

    /**
     * Status for "99999-02-01" accounts, keyed by investor id. Both a null response and a null row
     * list give an empty list.
     */
    public ObservableList<AccountStatus> getXtLoginStatusByIds(List<String> accntIds) throws MException {
        // Always non-null.
        ObservableList<AccountStatus> list = FxUtils.newList();
        // Empty input skips the call.
        if (accntIds.isEmpty()) {
            // Empty result.
            return list;
        }
        // A single call for all the ids.
        XtAccLoginResp accountLoginStatus = xtAccApi.getAccLoginStatus(accntIds);
        // Both the response and its list are null-checked.
        if (accountLoginStatus!=null && accountLoginStatus.getResp()!=null) {
            // Converts each row.
            accountLoginStatus.getResp().stream().forEach(item -> {
                // New status entity.
                AccountStatus accnt = asf.create();
                // Copied from the xt row.
                accnt.update(item);
                // Response order is kept.
                list.add(accnt);
            });
        }
        // Possibly empty.
        return list;
    }

    /**
     * otc账号登录状态查询
     */
    public ObservableList<AccountStatus> getOtcLoginStatusByIds(List<String> accntIds) throws MException {
        // Always non-null.
        ObservableList<AccountStatus> list = FxUtils.newList();
        // Empty input skips the HTTP call.
        if (accntIds.isEmpty()) {
            // Empty result.
            return list;
        }
        // OTC session status, by account id.
        GetAccntSessionResp accountLoginStatus = newMarketApi.getOtcAccountLoginStatus(accntIds);
        // The response itself is assumed non-null.
        if (accountLoginStatus.getAccntSession()!=null) {
            // Converts each session.
            accountLoginStatus.getAccntSession().stream().forEach(item -> {
                // New entity.
                AccountStatus accnt = asf.create();
                // Copied from the session.
                accnt.update(item);
                // Added in order.
                list.add(accnt);
            });
        }
        // Possibly empty.
        return list;
    }



    /**
     * Legacy login status for one market group, in a single call with no paging. An empty input
     * returns an empty list at once.
     */
    @Override
    public ObservableList<AccountStatus> getLoginStatus(String marketGrp, List<String> investorIds) throws MException {
        // Always non-null.
        ObservableList<AccountStatus> list = FxUtils.newList();
        // No server call for an empty input.
        if (investorIds.isEmpty()) {
            // Empty result.
            return list;
        }
        // The ids sent are investor ids, as produced by getFilterList.
        List<PMainTenance.AccntStatus> accntList = api.getLoginStatus(marketGrp, investorIds);
        // A null reply would throw here.
        accntList.forEach(item -> {
            // New status entity.
            AccountStatus accnt = asf.create();
            // Copied from the maintenance row.
            accnt.update(item);
            // Server order.
            list.add(accnt);
        });
        // Possibly empty.
        return list;
    }

    // 把CcsCommission对象封装到Commission对象中（包括账号以及对应市场的代码）
    // 再调用api将封装的Commission集合传递到服务端，返回的集合对象封装到CcsCommission对象集合中（包括账号id）
    @Override
    public List<CcsCommission> getCommissions(List<CcsCommission> list, String market_grp) throws MException {
        // Each request entry carries only the account id and market group.
        List<PMarketService.Commission> linkedList = new LinkedList<>();
        // Only the last built entry is left in this variable after the loop.
        PMarketService.Commission build = null;

        // One request entry per input commission.
        for (CcsCommission ccs : list) {
            // Fresh builder per entry.
            PMarketService.Commission.Builder buider   = PMarketService.Commission.newBuilder();
            // Account id.
            buider.setExtAccntId(ccs.getExt_accnt_id());
            // The group is set both per entry and on the wrapper below.
            buider.setMarketGrp(market_grp);
            // Built entry.
            build = buider.build();
            // Request order matches the input.
            linkedList.add(build);
        }

        // Wraps all entries into one request.
        PMarketService.Commissions.Builder b = PMarketService.Commissions.newBuilder();
        // All entries.
        b.addAllCommission(linkedList);
        // Market group on the wrapper.
        b.setMarketGrp(market_grp);

        // A single server call for the whole batch.
        List<PMarketService.Commission> commissions = api.getCommissions(b.build());

        // Filled back to front.
        LinkedList<CcsCommission> l = new LinkedList<>();
        // Converts each returned commission.
        for (PMarketService.Commission com : commissions) {
            // Created through the generic factory.
            CcsCommission c = of.create(CcsCommission.class);
            // Copied from the server row.
            c.update(com);

            // Inserting at index 0 reverses the server order, and the stable sort below keeps that
            // reversed order for entries with equal times.
            l.add(0, c);
        }

        // Sorts ascending by time in "yyyyMMdd HH:mm:ss" form. Example: "20230101 09:00:00" sorts
        // before "20230101 10:00:00". A time that fails to parse makes the pair compare as equal,
        // and the error is only printed.
        Collections.sort(l,(o1,o2)->{
            // Parse errors are caught per comparison.
            try {
                // A new formatter per comparison, so no formatter is shared between threads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                // Each time is parsed twice per comparison.
                if(sdf.parse(o1.getTime()).getTime() > sdf.parse(o2.getTime()).getTime()){
                    // Later times go after earlier ones.
                    return 1;
                }else if(sdf.parse(o1.getTime()).getTime() < sdf.parse(o2.getTime()).getTime()){
                    // Earlier first.
                    return -1;
                }
            } catch (Exception e) {
                // Printed to standard error instead of the logger.
                e.printStackTrace();
            }
            // Equal or unparseable times count as equal.
            return 0;
        });
        // Sorted result.
        return l;
    }

    // 把CcsCommission对象封装到Commission对象中
    // 再调用api将封装的Commission集合传递到服务端
    @Override
    public void addCommissions(List<CcsCommission> list, String market_grp) throws MException {
        // Collects one request entry per commission.
        List<PMarketService.Commission> linkedList = new LinkedList<>();


        // Every entry carries the account, group and type, plus a packed extra message with rates
        // and minimums.
        for (CcsCommission ccs : list) {
            // Fresh builder.
            PMarketService.Commission.Builder buider   = PMarketService.Commission.newBuilder();
            // Account id.
            buider.setExtAccntId(ccs.getExt_accnt_id());
            // Market group.
            buider.setMarketGrp(market_grp);
            // The type is sent here; getCommissions does not send it.
            buider.setType(ccs.getType());
            // Holds the extra message once it is built.
            Message message=null;
            // Extra fee fields, copied from the CcsCommission getters.
            PCcsExtra.CcsCommissionExtra.Builder buider1 = PCcsExtra.CcsCommissionExtra.newBuilder();
            // Currency.
            buider1.setCurrency(ccs.getCurrency());
            // Buy commission rate.
            buider1.setBuyCommissionRate(ccs.getBuy_commission_rate());
            // Sell commission rate.
            buider1.setSellCommissionRate(ccs.getSell_commission_rate());
            // Minimum commission fields.
            buider1.setMinBuyCommission(ccs.getMin_buy_commission());
            buider1.setMinSellCommission(ccs.getMin_buy_commission());
            // Transfer fee fields.
            buider1.setBuyTransferFeeRate(ccs.getBuy_transfer_fee_rate());
            buider1.setSellTransferFeeRate(ccs.getBuy_transfer_fee_rate());
            // Minimum transfer fee fields.
            buider1.setMinBuyTransferFee(ccs.getMin_buy_transfer_fee());
            buider1.setMinSellTransferFee(ccs.getMin_buy_transfer_fee());
            // Stamp tax rates.
            buider1.setBuyStampTaxRate(ccs.getBuy_stamp_tax_rate());
            buider1.setSellStampTaxRate(ccs.getSell_stamp_tax_rate());
            // The built extra message is what gets packed below.
            message=buider1.build();

            // Any.pack embeds the message together with its type URL, so the server can unpack it
            // as CcsCommissionExtra.
            buider.setObject(Any.pack(message));
            // Built entry.
            PMarketService.Commission build = buider.build();
            // Added in input order.
            linkedList.add(build);


        }


        // Wraps all entries into one request.
        PMarketService.Commissions.Builder b = PMarketService.Commissions.newBuilder();
        // All entries.
        b.addAllCommission(linkedList);
        // Market group on the wrapper.
        b.setMarketGrp(market_grp);

        // The whole batch is sent in one call and nothing is returned.
        api.addCommissions(b.build());


    }

    // 把CcsCommission对象封装到Commission对象中
    // 再调用api将封装的Commission集合传递到服务端，删除
    @Override
    public void delCommissions(List<CcsCommission> list, String market_grp) throws MException {
        // Deletion sends only the identity fields: account, group and type.
        LinkedList<PMarketService.Commission> linkedList = new LinkedList<>();
        // Only the last built entry is left here after the loop.
        PMarketService.Commission build = null;
        // One entry per input.
        for (CcsCommission ccs : list) {
            // Fresh builder.
            PMarketService.Commission.Builder buider   = PMarketService.Commission.newBuilder();
            // Account id.
            buider.setExtAccntId(ccs.getExt_accnt_id());
            // Market group.
            buider.setMarketGrp(market_grp);
            // The type is included so the server can tell which commission entry to delete.
            buider.setType(ccs.getType());
            // Built entry.
            build = buider.build();
            // Added in input order.
            linkedList.add(build);


        }


        // Wrapper for the batch.
        PMarketService.Commissions.Builder b = PMarketService.Commissions.newBuilder();
        // All entries.
        b.addAllCommission(linkedList);
        // Market group.
        b.setMarketGrp(market_grp);

        // A single delete call.
        api.delCommissions(b.build());

    }

    /**
     * 账户登录状态查询
     * @param filterList 账户列表
     * @throws MException
     */
    public void queryLoginStatus(ObservableList<Account> filterList) throws MException {
        // Holds the legacy CCS and FUTURES rows, which are matched by getOneStatus for accounts on
        // other platforms.
        ArrayList<AccountStatus> logStatusList = new ArrayList<AccountStatus>();

        // May stay null, because getLoginStatusByIds returns null for an empty id list.
        ObservableList<AccountStatus> ccsList = null;
        // Same null rule as ccsList.
        ObservableList<AccountStatus> ctpList = null;
        // Starts empty so the matching code has a list even when new-framework queries are off or
        // fail.
        ObservableList<AccountStatus> marginList = FxUtils.newList();
        // Same, for OTC.
        ObservableList<AccountStatus> otcList = FxUtils.newList();

        // Same, for the xt source.
        ObservableList<AccountStatus> xtMarginList = FxUtils.newList();

        // CCS status is queried for accounts whose exchanges resolve to the CCS market group.
        // getFilterList builds a new list, so the paging never changes filterList.
        ccsList = getLoginStatusByIds(getFilterList(filterList, "CCS"), "CCS");

        // Same for FUTURES.
        ctpList = getLoginStatusByIds(getFilterList(filterList, "FUTURES"), "FUTURES");

        // The three extra sources are queried only when the "newframe" config flag is on.
        if (cs.getValueAsBool("newframe",false)) {
            // A failure in the new-framework or OTC query is logged, and the lists that were not
            // filled keep their empty defaults.
            try {
                // Account ids of new-framework platforms and NEEQ-enabled accounts.
                marginList = getNewFrameLoginStatusByIds(getNewFrameFilterList(filterList));
                // OTC ids; this is skipped if the line above throws.
                otcList = getOtcLoginStatusByIds(getOtcFilterList(filterList));
            } catch (Exception | MException e) {
                // The status pass still continues.
                logger.error("新框架查询资金账号登录状态失败",e);
            }
            // The xt query runs whether or not the one above failed.
            try {
                // Investor ids of "99999-02-01" accounts.
                xtMarginList = getXtLoginStatusByIds(getXtFilterList(filterList));
            } catch (Exception | MException e) {
                // Logged; the xt list stays empty.
                logger.error("xt查询资金账号登录状态失败",e);
            }
        }


        // Null means no CCS ids were sent.
        if (ccsList != null) {
            // Adds the CCS rows.
            logStatusList.addAll(ccsList);
        }
        // Null means no FUTURES ids were sent.
        if (ctpList != null) {
            // Adds the FUTURES rows.
            logStatusList.addAll(ctpList);
        }
        // With no legacy rows at all, the method returns before touching any account, so
        // new-framework, xt, NEEQ and OTC results are not applied either.
        if (logStatusList.isEmpty()) {
            // All flags are left unchanged.
            return;
        }
        // Each account picks its status from the source that matches its platform.
        for (Account accnt : filterList) {
            // getOneStatus chooses the list by trade platform id.
            AccountStatus status = getOneStatus(accnt, logStatusList,marginList,xtMarginList);
            // With no match the flag becomes "", which clears a previous value.
            accnt.getFlag().setRaw(status == null ? "" : status.getStatus().getRaw());
            // Error text is set only when a status was found.
            if(status != null) {
                // A null message is stored as "".
                accnt.setLoginErrorInfo(status.getLoginErrorInfo() == null ? "" : status.getLoginErrorInfo());
                // For these two platforms, the new-framework error text replaces the value just
                // set.
                if ("99999-02-02".equals(accnt.getTradePlatformId()) || "99999-02-03".equals(accnt.getTradePlatformId())) {
                    // A null message is stored as "".
                    accnt.setLoginErrorInfo( status.getNewLoginErrorInfo()==null?"":status.getNewLoginErrorInfo());
                }
            }
            //新三板
            if(accnt.isNeeqEnable()){
                // NEEQ accounts are matched against the new-framework list by investor and broker.
                AccountStatus neeqStatus = getNeeqStatus(accnt, marginList);
                // No NEEQ match moves on to the next account at once.
                if (neeqStatus==null) {
                    // Skips the rest of this account.
                    continue;
                }
                // Reached only with a match, so the null branch here never applies.
                accnt.getNeeqFlag().setRaw(neeqStatus == null ? "": neeqStatus.getStatus().getRaw());
                // Always true at this point.
                if (neeqStatus != null) {
                    // Copies the new-framework error text.
                    accnt.setNewLoginErrorInfo( neeqStatus.getNewLoginErrorInfo() == null ? "" : neeqStatus.getNewLoginErrorInfo());
                }
            }

            //otc
            if(accnt.isOtcEnable()){
                // The OTC list is matched with the same investor-and-broker rule.
                AccountStatus otcStatus = getNeeqStatus(accnt, otcList);
                // No OTC match moves on to the next account.
                if (otcStatus==null) {
                    // Skips the rest.
                    continue;
                }
                // Reached only with a match.
                accnt.getOtcFlag().setRaw(otcStatus == null ? "": otcStatus.getStatus().getRaw());
                // Always true here.
                if (otcStatus != null) {
                    // A null message is stored as "".
                    accnt.setOtcLoginErrorInfo( otcStatus.getNewLoginErrorInfo() == null ? "" : otcStatus.getNewLoginErrorInfo());
                }
            }

        }

    }

    /**
     * Returns the first row with the same investor id whose broker id is empty or equal to the
     * account's. An empty broker id on the row matches any broker. Used for both the NEEQ and the
     * OTC lists.
     */
    private AccountStatus getNeeqStatus(Account accnt, List<AccountStatus> marginList) {
        // Stops at the first match, so list order decides between duplicates.
        for (AccountStatus accntStatus:marginList) {
            // Rows without an investor id are skipped.
            if (accntStatus.getInvestorId() != null &&
                    accntStatus.getInvestorId().equals(accnt.getInvestorId())) {
                // 如果经纪机构编号为空,则直接返回
                if (StringUtils.isEmpty(accntStatus.getBrokerId())) {
                    // An empty broker id on the row matches any account broker.
                    return accntStatus;
                }
                // 如果经纪机构编号不为空,比较经纪机构编号是否匹配
                else if (accnt.getBrokerId().equals(accntStatus.getBrokerId())) {
                    // Matched on broker id.
                    return accntStatus;
                }
            }
        }
        // No match.
        return null;
    }

    /**
     * Chooses the status source by trade platform id. "99999-02-01" uses xt rows, "99999-02-02"
     * and "99999-02-03" use new-framework rows, and every other platform uses the legacy
     * CCS/FUTURES rows. The first matching row wins.
     */
    private AccountStatus getOneStatus(Account accnt, List<AccountStatus> logStatusList,List<AccountStatus> marginList,List<AccountStatus> xtMarginList){
        //xt账户
        if ("99999-02-01".equals(accnt.getTradePlatformId())) {
            // First match wins.
            for (AccountStatus accntStatus:xtMarginList) {
                // Rows without an investor id are skipped.
                if (accntStatus.getInvestorId() != null && accntStatus.getInvestorId().equals(accnt.getInvestorId())) {
                    // Found.
                    return accntStatus;
                }
            }
            // No xt match, and the other lists are not searched.
            return null;
        }else if ("99999-02-02".equals(accnt.getTradePlatformId())) {
            // New-framework rows.
            for (AccountStatus accntStatus:marginList) {
                // Rows without an investor id are skipped.
                if (accntStatus.getInvestorId() != null && accntStatus.getInvestorId().equals(accnt.getInvestorId())) {
                    // 如果经纪机构编号为空,则直接返回
                    if (StringUtils.isEmpty(accntStatus.getBrokerId())) {
                        // An empty broker id on the row matches any broker.
                        return accntStatus;
                    }
                    // 如果经纪机构编号不为空,比较经纪机构编号是否匹配
                    else if (accnt.getBrokerId().equals(accntStatus.getBrokerId())) {
                        // Matched on broker id.
                        return accntStatus;
                    }
                }
            }
            // No match.
            return null;
        }else if ("99999-02-03".equals(accnt.getTradePlatformId())) {
            // New-framework rows.
            for (AccountStatus accntStatus:marginList) {
                // The first row with the same investor id wins.
                if (accntStatus.getInvestorId() != null && accntStatus.getInvestorId().equals(accnt.getInvestorId())) {
                    // Found.
                    return accntStatus;
                }
            }
            // No match.
            return null;
        }else{
            // Legacy CCS/FUTURES rows for all other platforms.
            for (AccountStatus accntStatus : logStatusList) {
                // Unlike the branches above, the row's investor id is not null-checked here.
                if (accntStatus.getInvestorId().equals(accnt.getInvestorId())) { // 判断登录状态列表中投资人Id是否在账户列表中

                    // 如果经纪机构编号为空,则直接返回
                    if (StringUtils.isEmpty(accntStatus.getBrokerId())) {
                        // An empty broker id matches any broker.
                        return accntStatus;
                    }
                    // 如果经纪机构编号不为空,比较经纪机构编号是否匹配
                    else if (accnt.getBrokerId().equals(accntStatus.getBrokerId())) {
                        // Matched on broker id.
                        return accntStatus;
                    }
                }
            }
        }
        // Reached only from the legacy branch when nothing matched.
        return null;
    }

    /**
     * 按市场类型过滤账户，返回投资人Id列表
     * @param filterList
     * @param marketGrp
     * @return
     */
    private List<String> getFilterList(ObservableList<Account> filterList, String marketGrp) {
        // Investor ids are collected because the legacy status API is keyed by investor.
        List<String> strList = new ArrayList<>();
        // Accounts whose market group matches.
        List<Account> list = new ArrayList<>();
        // MarketUtils.findMarketGrp maps an account's exchange list to one group name; only exact
        // matches are kept.
        list.addAll(filterList.stream()
                .filter(each -> MarketUtils.findMarketGrp(each.getSecExc())
                        .equals(marketGrp)).collect(Collectors.toList()));

        // The order follows filterList.
        for (Account accnt : list) {
            // Duplicate investor ids are kept.
            strList.add(accnt.getInvestorId());
        }
        // A new list, so the paging in getLoginStatusByIds cannot change the caller's accounts.
        return strList;
    }
    /**
     * 过滤需查询新框架登录状态的账号
     * @param filterList
     * @return
     */
    private List<String> getNewFrameFilterList(ObservableList<Account> filterList) {

        // Account ids, not investor ids, because the new-framework status API is keyed by account.
        List<String> strList = new ArrayList<>();
        // Matching accounts.
        List<Account> list = new ArrayList<>();
        //按交易平台筛选，以及开通新三板的账户
        list.addAll(filterList.stream()
            .filter(each ->
                    "99999-04-01".equals(each.getTradePlatformId())
                            || "66668-01-01".equals(each.getTradePlatformId())
                            || "99988-01-01".equals(each.getTradePlatformId())
                            || "99999-02-02".equals(each.getTradePlatformId())
                            || "99999-02-03".equals(each.getTradePlatformId())
                            ||"55555-04-01".equals(each.getTradePlatformId())
                    //新三板
                            || each.isNeeqEnable()
            ).collect(Collectors.toList()));

        // Maps each match to its account id.
        for (Account accnt : list) {
            // Account id.
            strList.add(accnt.getId());
        }
        // A new list.
        return strList;
    }

    /**
     * Selects accounts on the "99999-02-01" platform and returns their investor ids for the xt
     * query.
     */
    private List<String> getXtFilterList(ObservableList<Account> filterList) {
        // Investor ids.
        List<String> strList = new ArrayList<>();
        // Matching accounts.
        List<Account> list = new ArrayList<>();
        // Exact platform match.
        list.addAll(filterList.stream()
                .filter(each -> "99999-02-01".equals(each.getTradePlatformId())
                       ).collect(Collectors.toList()));

        // Maps each match to its investor id.
        for (Account accnt : list) {
            // Investor id.
            strList.add(accnt.getInvestorId());
        }
        // A new list.
        return strList;
    }

    /**
     * otc账号查询的过滤条件
     * @param filterList
     * @return
     */
    private List<String> getOtcFilterList(ObservableList<Account> filterList) {
        // Account ids for the OTC status call.
        List<String> strList = new ArrayList<>();
        // Matching accounts.
        List<Account> list = new ArrayList<>();
        // Both conditions are needed: the "99999-01-01" platform and OTC enabled.
        list.addAll(filterList.stream()
                .filter(each -> ("99999-01-01".equals(each.getTradePlatformId())) && each.isOtcEnable())
                .collect(Collectors.toList()));

        // Maps each match to its account id.
        for (Account accnt : list) {
            // Account id.
            strList.add(accnt.getId());
        }
        // A new list.
        return strList;
    }

    /**
     * 账户登录状态查询(一次操作后调用异步查询)
     */
    public void queryAfterOpt() {
        // A one-shot task 2000 ms later, on top of the periodic one. Several quick operations each
        // schedule their own extra run.
        sdExecutor.schedule(() -> {
            // Same refresh call as the periodic task.
            changed();
        }, OPT_QUERY_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * Changes an account password on the server for one market group. Both passwords are encrypted
     * first, and if either fails nothing is sent.
     */
    public void resetAccontPwd(Account account, String marketGrp, String oldPwd, String newPwd) throws MException {
        // The request identifies the account by investor id, market group and broker.
        PMainTenance.ModifyPasswdRequest.Builder accBuilder = PMainTenance.ModifyPasswdRequest.newBuilder();
        // Investor id.
        accBuilder.setInvestorId(account.getInvestorId());
        // Market group.
        accBuilder.setMarketGrp(marketGrp);
        // Broker id.
        accBuilder.setBrokerId(account.getBrokerId());

        // Holds the encrypted old password, despite its name.
        String decryptOld = "";
        // Holds the encrypted new password.
        String decryptNew = "";
        // Both encryptions happen before any server call.
        try {
            // The old password is encrypted the same way as in addAccount.
            decryptOld = DesEncrypt.encrypt(oldPwd, "changeme");
            // The new password, same encryption.
            decryptNew = DesEncrypt.encrypt(newPwd, "changeme");
        } catch (Exception e) {
            logger.error("密码加密失败", e);
            // Code -1, as in the other encryption failures.
            throw new MException(-1, "密码加密失败");
        }
        // The encrypted old password is what the server compares.
        accBuilder.setOldPassword(decryptOld);
        // Encrypted new password.
        accBuilder.setNewPassword(decryptNew);

        // The builder itself is passed, not a built message. The cached Account password is not
        // updated here.
        api.resetAccontPwd(accBuilder);
    }

    /**
     * Loads the external assets of account type and returns them ordered by numeric id.
     */
    public ObservableList<ExternalAsset> getExternalAccounts() throws MException {

        // Only EXT_ASSET_ACCOUNT entries are requested.
        List<PHierarchy.ExternalAsset> listResp = api.getExternalAssets(PHierarchy.ExtAssetType.EXT_ASSET_ACCOUNT);
        // New list.
        ObservableList<ExternalAsset> list = FxUtils.newList();
        // A null reply would throw here.
        listResp.forEach(asset -> {
            // Created directly with new, not through a factory.
            ExternalAsset exter = new ExternalAsset();
            // Copied from the proto.
            exter.update(asset);
            // Server order before the sort.
            list.add(exter);
        });
        // Ids are compared as integers, so "10" follows "9". A non-numeric id throws
        // NumberFormatException.
        list.sort((e1,e2)->Integer.parseInt(e1.getId())-Integer.parseInt(e2.getId()));
        // Sorted list.
        return list;
    }

    /**
     * Sends an account's trade elements change with only platform, id and exchanges set. The other
     * account fields are left empty in the request.
     */
    @Override
    public void alertAccountTradeElement(Account account) throws MException {
        // Partial account message.
        PExtAccnt.ExtAccnt.Builder builderAcc = PExtAccnt.ExtAccnt.newBuilder();
        // Platform id.
        builderAcc.setTradePlatformId(account.getTradePlatformId());
        // Account id.
        builderAcc.setAccntId(account.getId());
        // Exchanges.
        builderAcc.addAllSecExchange(account.getSecExc());
        // The request wraps the partial account.
        PExtAccnt.AlterAccntTradeElementsReq.Builder builder3 = PExtAccnt.AlterAccntTradeElementsReq.newBuilder();
        // The built account message is nested inside the request.
        builder3.setExtAccnt(builderAcc.build());
        // The builder is passed to the API.
        api.alertAccount(builder3);
    }

    /**
     * Returns one account's trade-element change records in server order, or an empty list when
     * there are none.
     */
    @Override
    public ObservableList<AccountChangeRecord> getAccountChangeHistory(String accntId) throws MException {
        // Requests one account id.
        PExtAccnt.GetAlterAccntTradeElementsReq.Builder builder = PExtAccnt.GetAlterAccntTradeElementsReq.newBuilder();
        // A single id.
        builder.addAccntId(accntId);
        // The response is assumed non-null.
        PExtAccnt.GetAlterAccntTradeElementsResp resp = api.getAlterRecord(builder);
        // Always returned, even when empty.
        ObservableList<AccountChangeRecord> list = FxUtils.newList();
        // No record groups means an empty list.
        if (resp.getAlterRecordsList().isEmpty()) {
            // Empty result.
            return list;
        }
        // Only one id was requested, so only the first group is read.
        PExtAccnt.AlterRecords alterRecords = resp.getAlterRecordsList().get(0);
        // Each record becomes one AccountChangeRecord.
        for (PExtAccnt.OneAlterRecord accountChangeRecord : alterRecords.getRecordList()) {
            // Created directly.
            AccountChangeRecord record = new AccountChangeRecord();
            // Copied from the proto record.
            record.update(accountChangeRecord);
            // Server order.
            list.add(record);
        }
        // The list of records.
        return list;
    }
}
