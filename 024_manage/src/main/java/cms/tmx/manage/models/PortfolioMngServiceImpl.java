/*
 * Converts portfolio entities from the UI into protobuf requests for the portfolio and sub-account
 * services, and wraps the replies in entities or JavaFX observable lists. addPortfolio and
 * updatePortfolio fill the same carry-over and external/non-tradable branches; the update also
 * sends the id, status, benchmarks and periods. The batch methods split their input into chunks of
 * 200 per backend call. The instance keeps three pieces of shared state: a portfolio cache, a map
 * from benchmark id to a name property, and a toggle property. getBenchmarkList refills the name
 * map as a side effect, and queryBenchmarkMap relies on that after resetting every name to its id.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IAccountApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.api.mng.ISecAccountApi;
import cms.tmx.api.mng.ISubAccntApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.proto.account.PSubAccnt;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.entity.Account;
import cms.tmx.entity.Benchmark;
import cms.tmx.entity.ExternalAsset;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.factory.PortfolioFactory;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IPortfolioService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Portfolio management eclipse service.
 *
 */
@Creatable
@Singleton
public class PortfolioMngServiceImpl implements IPortfolioService {

    /**
     * Backend for portfolio CRUD, account assignment and benchmark queries, used by most methods
     * below.
     */
    @Inject
    private IPortfolioApi              portfolioApi;
    @Inject
    private ISubAccntApi               subAccntApi;
    @Inject
    private ISecAccountApi             oldSecAccntApi;

    @Inject
    private MObjFactory                of;
    /**
     * Creates the Portfolio entities returned by getPortfoliosByParty.
     */
    @Inject
    private PortfolioFactory           pfac;

    @Inject
    private AccountServiceApi          accntApi;

    @Inject
    private MConfService               cs;
    /**
     * Used only by getExternalAccounts.
     */
    @Inject
    private IAccountApi                accApi;

    /**
     * Holds one shared StringProperty per benchmark id, so anything bound to a name sees later
     * refreshes in place instead of holding a stale copy.
     */
    private Map<String, StringProperty> benchmarkNameMap = new HashMap<>();

    /**
     * Read by getPortfolioFromCache and written there and in getPortfoliosByParty; no method here
     * removes entries.
     */
    private Map<String, Portfolio> cacheMap = new HashMap<String, Portfolio>();

    /**
     * Its value means nothing by itself; only its changes matter, as addExternalAssetChanged flips
     * it.
     */
    private BooleanProperty addExternalAssetChanged = new SimpleBooleanProperty();

    /**
     * add a portfolio
     */
    public String addPortfolio(Portfolio portfolio) throws MException {

        // The request carries no portfolio id; the method returns whatever string
        // portfolioApi.addPortfolio gives back.
        PPortfolio.Portfolio.Builder rBuilder = PPortfolio.Portfolio.newBuilder();

        rBuilder.setPortfolioName(portfolio.getName());

        // Leaves the type unset when its raw string is empty, because Integer.parseInt("") would
        // throw NumberFormatException.
        if (portfolio.getType() != null) {
            String type = portfolio.getType().getRaw();
            if (!type.isEmpty()) {
                rBuilder.setType(Integer.parseInt(type));
            }
        }

        rBuilder.setIsVerifyFund(portfolio.getIsVerifyFund());
        rBuilder.setIsVerifySecu(portfolio.getIsVerifySecu());
        rBuilder.setExportSettlementFlag(portfolio.getExportSettlement());
        rBuilder.setDescription(portfolio.getDes());

        PCommon.CarryOver.Builder cBuilder = PCommon.CarryOver.newBuilder();

        // The carry code goes out as its numeric enum value and also decides which optional fields
        // below are filled.
        cBuilder.setCarryTypeValue(portfolio.getCarryCode());

        // Only code 3 sends a year count, parsed with Double.valueOf, so "2.5" becomes 2.5 and
        // non-numeric text throws NumberFormatException.
        if (portfolio.getCarryCode() == 3) {
            cBuilder.setCarryYears(Double.valueOf(portfolio.getCarryYears()));
        }

        // Every code except 1 sends the first carry day.
        if (portfolio.getCarryCode() != 1) {
            cBuilder.setFirstCarryDay(portfolio.getCarryDay());
        }
        rBuilder.setCarryOver(cBuilder.build());

        // External portfolios get an ExternalPortfolio sub-message; the non-tradable asset is sent
        // only in the else branch.
        if (portfolio.isExternalAsset()) {
            rBuilder.setIsExternalPortfolio(true);

            PPortfolio.ExternalPortfolio.Builder externalPort = PPortfolio.ExternalPortfolio.newBuilder();

            String dataSource = portfolio.getDataSource().getRaw();
            // The raw data source must be an integer string; an empty value throws here.
            externalPort.setDataSourceValue(Integer.parseInt(dataSource));

            // Data source "1" is the only one that also turns on auto-sync from the data center.
            if (("1").equals(dataSource)) {
                externalPort.setAutoSyncConf(PPortfolio.ExternalPortfolio.AutoSyncConfig.AUTO_SYNC_DATA_CENTER);
            }

            externalPort.setExternalPortfolioId(portfolio.getExternalAccnt());
            externalPort.setManualPortfolioId(portfolio.getExternalId());
            externalPort.setManualPortfolioName(portfolio.getExternalName());
            rBuilder.setExtPortfolio(externalPort);
        } else {
            rBuilder.setIsExternalPortfolio(false);
            String nonTraAsset = portfolio.getNonTradableAsset().getRaw();

            // A raw value of "0" adds nothing; any other value is sent as the single non-tradable
            // asset entry.
            if (!("0").equals(nonTraAsset)) {
                rBuilder.addNonTradableAssets(nonTraAsset);
            }
        }

        return portfolioApi.addPortfolio(rBuilder.build(), portfolio.getPartyId());
    }

    /**
     * update a portfolio
     */
    public void updatePortfolio(Portfolio portfolio) throws MException {

        // Builds the same request as addPortfolio, but with the existing id, status, benchmarks
        // and period fields added.
        PPortfolio.Portfolio.Builder rBuilder = PPortfolio.Portfolio.newBuilder();

        rBuilder.setPortfolioId(portfolio.getId());
        rBuilder.setPortfolioName(portfolio.getName());

        if (portfolio.getType() != null) {
            String type = portfolio.getType().getRaw();
            if (!type.isEmpty()) {
                rBuilder.setType(Integer.parseInt(type));
            }
        }

        // Status gets the same empty-string guard as type before parsing.
        if (portfolio.getStatus() != null) {
            String status = portfolio.getStatus().getRaw();
            if (!status.isEmpty()) {
                rBuilder.setStatus(Integer.parseInt(status));
            }
        }

        rBuilder.setBenchmarkType(portfolio.getBenchmarkType());

        rBuilder.addAllBenchmark(portfolio.getBenchmarkList());

        // Empty total period sends 0 and leaves validity unset; "-1" sends -1 with validity 0;
        // otherwise both are parsed, e.g. "12" and "3" give 12 and 3, and an empty validity then
        // throws NumberFormatException.
        if (portfolio.getTotalPeriod().isEmpty()) {
            rBuilder.setTotalPeriod(0);
        } else if (portfolio.getTotalPeriod().equals("-1")) {
            rBuilder.setTotalPeriod(-1);
            rBuilder.setValidityPeriod(0);
        } else {
            rBuilder.setTotalPeriod(Integer.valueOf(portfolio.getTotalPeriod()));
            rBuilder.setValidityPeriod(Integer.valueOf(portfolio.getValPeriod()));
        }

        rBuilder.setIsVerifyFund(portfolio.getIsVerifyFund());
        rBuilder.setIsVerifySecu(portfolio.getIsVerifySecu());
        rBuilder.setExportSettlementFlag(portfolio.getExportSettlement());
        rBuilder.setDescription(portfolio.getDes());

        PCommon.CarryOver.Builder cBuilder = PCommon.CarryOver.newBuilder();

        cBuilder.setCarryTypeValue(portfolio.getCarryCode());

        if (portfolio.getCarryCode() == 3) {
            cBuilder.setCarryYears(Double.valueOf(portfolio.getCarryYears()));
        }

        if (portfolio.getCarryCode() != 1) {
            cBuilder.setFirstCarryDay(portfolio.getCarryDay());
        }
        rBuilder.setCarryOver(cBuilder.build());

        if (portfolio.isExternalAsset()) {
            rBuilder.setIsExternalPortfolio(true);

            PPortfolio.ExternalPortfolio.Builder externalPort = PPortfolio.ExternalPortfolio.newBuilder();

            String dataSource = portfolio.getDataSource().getRaw();
            externalPort.setDataSourceValue(Integer.parseInt(dataSource));

            if (("1").equals(dataSource)) {
                externalPort.setAutoSyncConf(PPortfolio.ExternalPortfolio.AutoSyncConfig.AUTO_SYNC_DATA_CENTER);
            }

            externalPort.setExternalPortfolioId(portfolio.getExternalAccnt());
            externalPort.setManualPortfolioId(portfolio.getExternalId());
            externalPort.setManualPortfolioName(portfolio.getExternalName());

            rBuilder.setExtPortfolio(externalPort);
        } else {

            rBuilder.setIsExternalPortfolio(false);
            String nonTraAsset = portfolio.getNonTradableAsset().getRaw();
            if (!("0").equals(nonTraAsset)) {
                rBuilder.addNonTradableAssets(nonTraAsset);
            }
        }

        portfolioApi.updatePortfolio(rBuilder.build(), portfolio.getPartyId());
    }

    /**
     * Only the portfolio id is sent; no other field of the entity is read.
     */
    public void enablePortfolio(boolean enable, Portfolio portfolio) throws MException {
        portfolioApi.enablePortfolio(portfolio.getId(), enable);
    }

    /**
     * Query all portfolios given an investor
     * @param id	investor id
     */
    @Override
    public List<Portfolio> getPortfoliosByParty(String id) throws MException {

        // An empty party id returns an empty list without calling the backend.
        List<Portfolio> portfolios = new LinkedList<>();
        if (id.isEmpty()) {
            return portfolios;
        }

        // Each reply item becomes a new entity from pfac filled through update, in reply order.
        portfolioApi.getPortfoliosByParty(id).forEach((item) -> {
            Portfolio portfolio = pfac.create();
            portfolio.update(item);

            cacheMap.put(id, portfolio);
            portfolios.add(portfolio);
        });
        return portfolios;
    }

    /**
     * On a miss, queries by a one-element id list and stores only an item whose id matches
     * exactly; if none matches, null is returned and the next call queries again.
     */
    public Portfolio getPortfolioFromCache(String portfId) throws MException {
        if (cacheMap.get(portfId) == null) {
            List<String> ids = new LinkedList<>();
            ids.add(portfId);
            portfolioApi.getPortfoliosByIds(ids).forEach((item) -> {
                if (item.getPortfolio().getPortfolioId().equals(portfId)) {
                    Portfolio portfolio = of.create(Portfolio.class);
                    portfolio.update(item);

                    cacheMap.put(portfId, portfolio);
                }
            });

        }
        return cacheMap.get(portfId);
    }

    /**
     * query a portfolio by its id
     */
    @Override
    public Portfolio getPortfolioById(String id) throws MException {

        // Always queries and skips the cache; if no reply item matches, the caller gets a freshly
        // created, unfilled portfolio rather than null.
        Portfolio portfolio = of.create(Portfolio.class);
        List<String> ids = new LinkedList<>();
        ids.add(id);

        portfolioApi.getPortfoliosByIds(ids).forEach((item) -> {
            if (item.getPortfolio().getPortfolioId().equals(id)) {
                portfolio.update(item);
            }
        });
        return portfolio;
    }

    /**
     * Get all account and subAccount given a portfolio id.
     * The return is PortAccntAssignDetails.
     */
    @Override
    public List<PPortfolio.PortAccntAssignDetails> getAccntIdoByPortfolio(String id) throws MException {

        // An empty id returns an empty list without a backend call.
        List<PPortfolio.PortAccntAssignDetails> assignDetails = new LinkedList<PPortfolio.PortAccntAssignDetails>();
        if (!id.isEmpty()) {
            assignDetails = portfolioApi.getAccntsByPortfolioIds(id);
        }
        return assignDetails;
    }

    /**
     * Assign an account to a portfolio
     * @param portfolioId unique id for portfolio
     * @param accnt account that is to be assigned to a
     *         portfolio
     * @param op {@code OP_ADD} for add
     */
    @Override
    public void AssignAccntToPortfolio(String portfolioId, Account accnt, PCommon.Operation op) throws MException {
        // Delegates to the four-argument form with no sub-account id.
        AssignAccntToPortfolio(portfolioId, accnt, null, op);
    }

    @Override
    public void AssignAccntToPortfolio(String portfolioId, Account accnt, String subAccntId, PCommon.Operation op) throws MException {
        // OP_ADD sends the sub-account id as the account, with type 2 and the account as parent;
        // every other operation sends the account itself with type 1 and no parent.
        if (PCommon.Operation.OP_ADD == op) {
            PPortfolio.AssignAccntToPortfolioReq.Builder abuild = PPortfolio.AssignAccntToPortfolioReq.newBuilder();
            abuild.setOperation(op);
            abuild.setAccountId(subAccntId);
            abuild.setAccntType(2);
            abuild.setParentId(accnt.getId());
            abuild.setPortfolioId(portfolioId);
            portfolioApi.AssignAccntToPortfolio(abuild);
        } else {
            PPortfolio.AssignAccntToPortfolioReq.Builder abuild = PPortfolio.AssignAccntToPortfolioReq.newBuilder();
            abuild.setOperation(op);
            abuild.setAccountId(accnt.getId());
            abuild.setAccntType(1);
            abuild.setPortfolioId(portfolioId);
            portfolioApi.AssignAccntToPortfolio(abuild);
        }
    }

    @Override
    public String addSubFundAccnt(String extFundId, String portfolioId, String extAccntId, String invId, String subAccntId, String cur, String marketGrp, int flag)
                    throws MException {
        // Note the field mapping: extFundId becomes the external account id, extAccntId becomes
        // the parent external account, and subAccntId becomes the parent sub-account.
        PAccount.SubFundAccnt.Builder newSub = PAccount.SubFundAccnt.newBuilder();
        newSub.setCurrencyId(cur);
        newSub.setPortfolioId(portfolioId);
        newSub.setExtAccntId(extFundId);
        newSub.setParentSubAccntId(subAccntId);
        newSub.setParentExtAccntId(extAccntId);
        newSub.setInvestorId(invId);
        newSub.setFlags(flag);
        return subAccntApi.newSubFundAccnt(newSub.build(), marketGrp);
    }

    @Override
    public void updateSubFundAccnt(PAccount.SubFundAccnt subFund, String marketGrp, int status, int flag) throws MException {
        // Copies only the listed identity fields from subFund and replaces flags and status; any
        // other field of subFund is not sent.
        PAccount.SubFundAccnt.Builder newSub = PAccount.SubFundAccnt.newBuilder();
        newSub.setSubAccntId(subFund.getSubAccntId());
        newSub.setCurrencyId(subFund.getCurrencyId());
        newSub.setPortfolioId(subFund.getPortfolioId());
        newSub.setExtAccntId(subFund.getExtAccntId());
        newSub.setParentSubAccntId(subFund.getParentSubAccntId());
        newSub.setParentExtAccntId(subFund.getParentExtAccntId());
        newSub.setInvestorId(subFund.getInvestorId());
        newSub.setFlags(flag);
        newSub.setStatus(status);
        subAccntApi.updateSubFundAccnt(newSub.build(), marketGrp);
    }

    @Override
    public String addSubAccnt(String extAccntId, int isZero) throws MException {
        // The new sub-account is identified only by its external account and the isZero value; the
        // backend returns its id.
        PSubAccnt.SubAccnt.Builder sub = PSubAccnt.SubAccnt.newBuilder();
        sub.setExtAccntId(extAccntId);
        sub.setIsZero(isZero);
        return subAccntApi.newSubAccnt(sub.build());
    }

    @Override
    public void addSubSecAccnt(Account accnt, List<PAccount.ExtSecAccnt> extSecList, String subAccntId, String subFundId, String portfolioId, int flag, int status)
                    throws MException {

        // An empty list returns without any backend call.
        if (extSecList.size() == 0) {
            return;
        }

        // Each batch sends the market group of its last entry, so all entries in one batch are
        // assumed to share a group.
        String marketGrp = "";

        // send in batches of 200
        int m = extSecList.size() / 200;
        // Example with 450 entries: m = 2 and n = 50, so passes 0 and 1 send entries 0–199 and
        // 200–399, and the final pass (i == m) sends entries 400–449.
        int n = extSecList.size() % 200;

        for (int i = 0; i < m + 1; i++) {
            List<PAccount.ExtSecAccnt> list = new LinkedList<>();
            if (i == m) {
                list = extSecList.subList(m * 200, m * 200 + n);
            } else {
                list = extSecList.subList(i * 200, (i + 1) * 200);
            }
            List<PAccount.SubSecAccnt> subList = new LinkedList<>();

            List<String> newExtSecAccntIds = new LinkedList<>();
            for (PAccount.ExtSecAccnt extSec : list) {
                PAccount.SubSecAccnt.Builder newSub = PAccount.SubSecAccnt.newBuilder();
                // Every new record takes subFundId as its sub-account id; the market and external
                // ids come from each source entry.
                newSub.setSubAccntId(subFundId);
                newSub.setExtSecAccntId(extSec.getExtSecAccntId());
                newSub.setMarket(extSec.getMarket());
                newExtSecAccntIds.add(extSec.getExtSecAccntId());
                newSub.setExtAccntId(extSec.getExtAccntId());
                newSub.setPortfolioId(portfolioId);
                newSub.setFlags(flag);
                newSub.setStatus(status);
                subList.add(newSub.build());
                marketGrp = extSec.getMarketGrp();
            }
            subAccntApi.newSubSecAccnt(subList, marketGrp);
        }
    }

    @Override
    public void updateSubSecAccnts(List<PAccount.SubSecAccnt> seclist, int flag, int status, String marketGrp) throws MException {

        // An empty list returns without any backend call.
        if (seclist.size() == 0) {
            return;
        }

        // send in batches of 200
        int m = seclist.size() / 200;
        // Same chunking as addSubSecAccnt: 450 entries go out as 200, 200 and 50.
        int n = seclist.size() % 200;

        for (int i = 0; i < m + 1; i++) {
            List<PAccount.SubSecAccnt> list = new LinkedList<>();
            List<PAccount.SubSecAccnt> updatedSubs = new LinkedList<>();
            if (i == m) {
                list = seclist.subList(m * 200, m * 200 + n);
            } else {
                list = seclist.subList(i * 200, (i + 1) * 200);
            }

            for (PAccount.SubSecAccnt subSec : list) {
                // toBuilder keeps every existing field, so only flags and status change.
                PAccount.SubSecAccnt.Builder newSub = subSec.toBuilder();
                newSub.setFlags(flag);
                // A status of -1 keeps each record's current status, while flags are always
                // overwritten.
                if (status != -1) {
                    newSub.setStatus(status);
                }

                updatedSubs.add(newSub.build());
            }

            // All batches use the single marketGrp passed by the caller.
            subAccntApi.updateSubSecAccnt(updatedSubs, marketGrp);
        }
    }

    @Override
    public ObservableList<Benchmark> getBenchmarkList(int type) throws MException {
        // Every fetched benchmark also refreshes benchmarkNameMap, so loading any type updates the
        // shared name properties.
        List<PPortfolio.Benchmark> listProto = portfolioApi.getBenchmarkList(type);
        ObservableList<Benchmark> list = FxUtils.newList();
        listProto.forEach((item) -> {
            Benchmark bench = new Benchmark();
            bench.update(item);
            list.add(bench);
            updateBenchmarkNameMap(bench);
        });

        return list;
    }

    private void updateBenchmarkNameMap(Benchmark benchmark) {

        // An existing property gets a new value instead of being replaced, so bindings made
        // earlier through getBenchmarkName keep working.
        if (benchmarkNameMap.get(benchmark.getId()) == null) {
            benchmarkNameMap.put(benchmark.getId(), new SimpleStringProperty(benchmark.getName()));
        } else {
            benchmarkNameMap.get(benchmark.getId()).setValue(benchmark.getName());
        }
    }

    public StringProperty getBenchmarkName(String benchmarkId) {

        // An unknown id gets a placeholder property that shows the id itself; it is stored so that
        // a later fetch overwrites its text in place.
        StringProperty benchmarkName = benchmarkNameMap.get(benchmarkId);
        if (benchmarkName == null) {
            benchmarkName = new SimpleStringProperty(benchmarkId);
            benchmarkNameMap.put(benchmarkId, benchmarkName);
        }
        return benchmarkName;

    }

    /**
     * Every existing name is reset to its id and then refilled from the type 0 benchmark list.
     */
    public void queryBenchmarkMap() throws MException {
        // Resets every name to its id first, so benchmarks missing from the type 0 list afterwards
        // show their id instead of an old name.
        benchmarkNameMap.forEach((id, name) -> name.setValue(id));
        // The returned list is discarded; the call is made only for its update of the name map.
        getBenchmarkList(0);

    }

    public ObservableList<ExternalAsset> getExternalAccounts() throws MException {
        // Requests only external assets of the portfolio kind and wraps each one in a new
        // ExternalAsset, keeping reply order.
        List<PHierarchy.ExternalAsset> listResp = accApi.getExternalAssets(PHierarchy.ExtAssetType.EXT_ASSET_PORTFOLIO);
        ObservableList<ExternalAsset> list = FxUtils.newList();
        listResp.forEach((asset) -> {
            ExternalAsset exter = new ExternalAsset();
            exter.update(asset);
            list.add(exter);
        });
        return list;
    }

    /**
     * Listeners attached here are notified on each call to addExternalAssetChanged.
     */
    public final BooleanProperty addExternalAssetChangedProperty() {
        return addExternalAssetChanged;
    }

    public void addExternalAssetChanged() {
        // Flips the value instead of setting true, because setting an equal value would fire no
        // change event; each call therefore notifies listeners.
        addExternalAssetChanged.set(!addExternalAssetChanged.get());
    }

}
