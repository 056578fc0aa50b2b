/*
 * Builds per-engine menus of trading algorithms for several order kinds on first use, keeping only
 * entries whose id passes the injected rights check. Every public getter first calls
 * checkInitAlgo, which runs initAlgo once under a lock. initAlgo registers each id through
 * checkAdd or checkAddBasket. Both helpers share mapAlgo, a type-to-Algorithm cache that gets
 * every numeric type whether or not it is permitted, so each type has one Algorithm instance that
 * all engine lists reuse. Engine getters return a fresh sorted copy, dropping one Apama entry by
 * side, while basket and personal getters return the shared observable lists themselves.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.entity.trade.Algorithm;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.rights.IUiRightService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AlgoFuncControl {
    /**
     * 普通订单支持的算法引擎的列表
     *
     * key为算法引擎，value为该引擎下支持的算法（参见{@link Algorithm}）
     */
    private Map<String, List<Algorithm>> regularAlgo = new HashMap<>();

    /**
     * 普通订单支持的算法引擎的列表(zy接口)
     *
     * key为算法引擎，value为该引擎下支持的算法（参见{@link Algorithm}）
     */
    private Map<String, List<Algorithm>> regularZYAlgo = new HashMap<>();

    /**
     * 组合买入和组合卖出算法引擎的列表
     *
     * key为算法引擎，value为算法引擎下支持的算法（参见{@link Algorithm}）
     */
    private Map<String, List<Algorithm>> portfolioAlgo = new HashMap<>();

    /**
     * 组合回购算法引擎列表
     */
    private Map<String, List<Algorithm>> portfolioRepoAlgo = new HashMap<>();

    /**
     * 融资订单算法引擎的列表
     *
     * key为算法引擎，value为算法引擎下支持的算法（参见{@link Algorithm}）
     */
    private Map<String, List<Algorithm>> marginAlgo = new HashMap<>();
    /**
     * 香港本地普通算法引擎下的算法
     */
    private Map<String, List<Algorithm>> regularHkwolunAlgo = new HashMap<>();
    /**
     * 香港本地接口组合买入卖出相关的算法引擎下的算法
     */
    private Map<String, List<Algorithm>> portfolioHkwolunAlgo = new HashMap<>();
    /**
     * 算法篮子下的算法列表
     */
    private ObservableList<MxNode> regularBasketAlgo = FxUtils.newList();

    /**
     * 组合算法篮子下的算法列表
     */
    private ObservableList<MxNode> portfolioBasketAlgo = FxUtils.newList();

    /**
     * Filled by the string-typed checkAdd overload. Node values here are names such as
     * StarMarketTrade rather than numeric types, so these entries never reach mapAlgo.
     */
    private ObservableList<MxNode> personalAlgo = FxUtils.newList();

    /**
     * 算法类型到算法的映射
     */
    private Map<Integer, Algorithm> mapAlgo = new HashMap<>();

    /**
     * Set to true inside the lock before initAlgo runs, so registration happens once per instance,
     * and rights that change later are not reflected in the cached lists.
     */
    private volatile boolean init = false;

    /**
     * Must be injected before the first getter call, because initAlgo asks it about every id.
     */
    @Inject
    private IUiRightService right;

    /**
     * Call order decides each cached Algorithm: the first registration of a type creates it. So
     * type 15 is built from the regular Mise mtwap entry with raw value "150", and the later
     * basket and portfolio entries for 15 reuse that instance.
     */
    private void initAlgo() {
        //订单页的算法引擎
        // ==================apama引擎==================
        checkAdd("cms.tmx.instructions.part.regular_apama.twap", regularAlgo, 5, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular_apama.vwap", regularAlgo, 6, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular_apama.intertrade", regularAlgo, 7, "Apama引擎");
        // Types 10 and 11 are the two Apama entries that the getters remove depending on the isBuy
        // flag.
        checkAdd("cms.tmx.instructions.part.regular_apama.buy", regularAlgo, 10, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular_apama.sell", regularAlgo, 11, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular_apama.limittwap", regularAlgo, 12, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular_apama.limitvwap", regularAlgo, 13, "Apama引擎");
        // ==================其他算法==================
        checkAdd("cms.tmx.instructions.part.regular_other.smartlimit", regularAlgo, 18, "其他算法");
        // ==================mise引擎==================
        checkAdd("cms.tmx.instructions.part.regular_mise.mtwap", regularAlgo, 15, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular_mise.mvwap", regularAlgo, 16, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular_mise.limittwap", regularAlgo, 19, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular_mise.limitvwap", regularAlgo, 20, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular_mise.mpov", regularAlgo, 21, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular_mise.miceberg", regularAlgo, 22, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular_mise.limitpov", regularAlgo, 23, "Mise引擎");

        // Only types 15 and 19 go into this map, all under the Mise key, so its getter returns an
        // empty list for any other engine name.
        checkAdd("cms.tmx.instructions.part.hkwolun.regular_mise.mtwap",regularHkwolunAlgo,15,"Mise引擎");
        checkAdd("cms.tmx.instructions.part.hkwolun.regular_mise.limittwap",regularHkwolunAlgo,19,"Mise引擎");

        /**
         * zy
         */
        checkAdd("cms.tmx.instructions.part.regular.zy_apama.twap", regularZYAlgo, 5, "Apama引擎");
        // Mirrors the regular block, except that no limitpov (type 23) entry is registered, so the
        // zy Mise list never contains 23.
        checkAdd("cms.tmx.instructions.part.regular.zy_apama.vwap", regularZYAlgo, 6, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_apama.intertrade", regularZYAlgo, 7, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_apama.buy", regularZYAlgo, 10, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_apama.sell", regularZYAlgo, 11, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_apama.limittwap", regularZYAlgo, 12, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_apama.limitvwap", regularZYAlgo, 13, "Apama引擎");
        // ==================其他算法==================
        checkAdd("cms.tmx.instructions.part.regular.zy_other.smartlimit", regularZYAlgo, 18, "其他算法");
        // ==================mise引擎==================
        checkAdd("cms.tmx.instructions.part.regular.zy_mise.mtwap", regularZYAlgo, 15, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_mise.mvwap", regularZYAlgo, 16, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_mise.limittwap", regularZYAlgo, 19, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_mise.limitvwap", regularZYAlgo, 20, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_mise.mpov", regularZYAlgo, 21, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.regular.zy_mise.miceberg", regularZYAlgo, 22, "Mise引擎");
        //组合订单
        checkAdd("cms.tmx.instructions.part.portfolio_apama.twap", portfolioAlgo, 5, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_apama.vwap", portfolioAlgo, 6, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_apama.intertrade", portfolioAlgo, 7, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_apama.buy", portfolioAlgo, 10, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_apama.sell", portfolioAlgo, 11, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_apama.limittwap", portfolioAlgo, 12, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_apama.limitvwap", portfolioAlgo, 13, "Apama引擎");
        // ==================其他算法==================
        checkAdd("cms.tmx.instructions.part.portfolio_other.smartlimit", portfolioAlgo, 18, "其他算法");
        // ==================mise引擎==================
        checkAdd("cms.tmx.instructions.part.portfolio_mise.mtwap", portfolioAlgo, 15, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_mise.mvwap", portfolioAlgo, 16, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_mise.limittwap", portfolioAlgo, 19, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_mise.limitvwap", portfolioAlgo, 20, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_mise.mpov", portfolioAlgo, 21, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_mise.miceberg", portfolioAlgo, 22, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio_mise.limitpov", portfolioAlgo, 23, "Mise引擎");

        //港股本地接口引擎
        checkAdd("cms.tmx.instructions.part.portfolio.hkwolun_mise.mtwap",portfolioHkwolunAlgo,15,"Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.hkwolun_mise.limittwap",portfolioHkwolunAlgo,19,"Mise引擎");

        //组合订单（回购）
        checkAdd("cms.tmx.instructions.part.portfolio.repo_apama.twap", portfolioRepoAlgo, 5, "Apama引擎");
        // The repo block stops at type 20; the mpov, miceberg and limitpov types are not
        // registered for it.
        checkAdd("cms.tmx.instructions.part.portfolio.repo_apama.vwap", portfolioRepoAlgo, 6, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.repo_apama.intertrade", portfolioRepoAlgo, 7, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.repo_apama.buy", portfolioRepoAlgo, 10, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.repo_apama.sell", portfolioRepoAlgo, 11, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.repo_apama.limittwap", portfolioRepoAlgo, 12, "Apama引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.repo_apama.limitvwap", portfolioRepoAlgo, 13, "Apama引擎");
        // ==================其他算法=================
        checkAdd("cms.tmx.instructions.part.portfolio.repo_other.smartlimit", portfolioRepoAlgo, 18, "其他算法");
        // ==================mise引擎==================
        checkAdd("cms.tmx.instructions.part.portfolio.repo_mise.mtwap", portfolioRepoAlgo, 15, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.repo_mise.mvwap", portfolioRepoAlgo, 16, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.repo_mise.limittwap", portfolioRepoAlgo, 19, "Mise引擎");
        checkAdd("cms.tmx.instructions.part.portfolio.repo_mise.limitvwap", portfolioRepoAlgo, 20, "Mise引擎");
        // Basket entries put nodes valued with the plain type number, such as "14", straight into
        // the list, bypassing getRaw. Type 14 first appears here, so its cached Algorithm is built
        // from this node.
        checkAddBasket("cms.tmx.instructions.part.basket_mise.mdef", regularBasketAlgo, 14);
        checkAddBasket("cms.tmx.instructions.part.basket_mise.mtwap", regularBasketAlgo, 15);
        checkAddBasket("cms.tmx.instructions.part.basket_mise.mvwap", regularBasketAlgo, 16);
        checkAddBasket("cms.tmx.instructions.part.basket_mise.limittwap", regularBasketAlgo, 19);
        checkAddBasket("cms.tmx.instructions.part.basket_mise.limitvwap", regularBasketAlgo, 20);

        // Reuses the Algorithm objects already cached for 14, 15, 16, 19 and 20; only the node
        // list differs.
        checkAddBasket("cms.tmx.instructions.part.portfolio.basket_mise.mdef", portfolioBasketAlgo, 14);
        checkAddBasket("cms.tmx.instructions.part.portfolio.basket_mise.mtwap", portfolioBasketAlgo, 15);
        checkAddBasket("cms.tmx.instructions.part.portfolio.basket_mise.mvwap", portfolioBasketAlgo, 16);
        checkAddBasket("cms.tmx.instructions.part.portfolio.basket_mise.limittwap", portfolioBasketAlgo, 19);
        checkAddBasket("cms.tmx.instructions.part.portfolio.basket_mise.limitvwap", portfolioBasketAlgo, 20);

        //个性化的功能，在单独的列表中管理
        checkAdd("cms.tmx.metrics.algo_satib", personalAlgo,"StarMarketTrade");
        // Personal entries use the string overload and are kept only when permitted, so the list
        // holds zero to two nodes.
        checkAdd("cms.tmx.metrics.algo_grid", personalAlgo,"GridTrading");
        //融资订单算法引擎列表
        checkAdd("cms.tmx.margin.trade.regular_mise.marstag", marginAlgo, 24, "Mise引擎");
    }

    /**
     * Builds the node first and appends it only when the rights service accepts id. A denied id
     * leaves the list unchanged and nothing is cached.
     */
    private void checkAdd(String id, List<MxNode> list, String type) {
        MxNode node = MxNodeFactory.create("algo_name",type);

        boolean authority = right.registerCheck(id);
        if(authority){
            list.add(node);
        }
    }


    /**
     * Unlike the list overload, this caches the type in mapAlgo even when the id is denied, so
     * getAlgorithm can resolve types the user may not select. The engine bucket is created lazily,
     * so an engine with no permitted entry has no key at all.
     */
    private void checkAdd(String id, Map<String, List<Algorithm>> map, int type, String engine) {
        // getRaw multiplies 15, 16, 19 and 20 by ten, so type 19 yields "190"; any other type
        // passes through as its own number.
        MxNode node = MxNodeFactory.create("algo_name",getRaw(type));
        boolean authority = right.registerCheck(id);
        // Only the first registration of a type creates the Algorithm. A later call with the same
        // type ignores its own node and adds the cached instance, so all maps share one object per
        // type.
        Algorithm algo = mapAlgo.get(type);
        if (algo == null) {
            algo = new Algorithm(type, node.getValue());
            mapAlgo.put(type, algo);
        }
        if(authority){
            List<Algorithm> list = map.get(engine);
            if(list == null){
                list = new LinkedList<>();
                map.put(engine, list);
            }
            list.add(algo);
        }

    }

    /**
     * Caches the Algorithm the same way checkAdd does, but adds the MxNode itself, since basket
     * lists hold nodes rather than Algorithm objects.
     */
    private void checkAddBasket(String id, List<MxNode> list, int type) {
        MxNode node = MxNodeFactory.create("algo_name", String.valueOf(type));
        boolean authority = right.registerCheck(id);
        Algorithm algo = mapAlgo.get(type);
        if (algo == null) {
            algo = new Algorithm(type, node.getValue());
            mapAlgo.put(type, algo);
        }
        if (authority) {
            list.add(node);
        }
    }

    /**
     * 获取指定算法引擎支持的算法（普通）
     */
    public List<Algorithm> getRegularAlgo(String engine, Boolean isBuy) {
        // Copies the cached bucket into a new list, so callers can edit the result without
        // touching the cache. An unknown engine, or one whose entries were all denied, yields an
        // empty list.
        checkInitAlgo();
        List<Algorithm> list = new LinkedList<>();
        if (regularAlgo.get(engine) != null) {
            list.addAll(regularAlgo.get(engine));
        }
        if ("Apama引擎".equals(engine)) {
            // isBuy true drops type 11 and false drops type 10. null maps to -1, which no
            // registration uses, so mapAlgo returns null and the removal below finds nothing.
            int skipType = isBuy == null ? -1 : isBuy ? 11 : 10;
            Algorithm cancel = mapAlgo.get(skipType);
            // Works because the bucket holds the very instance cached in mapAlgo, which checkAdd
            // ensures.
            list.remove(cancel);
        }
        // Sorts ascending by type; the small type codes cannot overflow the subtraction. Example:
        // Apama with all rights and isBuy false gives 5, 6, 7, 11, 12, 13.
        list.sort((o1, o2) -> o1.getType() - o2.getType());

        return list;
    }

    /**
     * 获取指定算法引擎支持的算法（普通，zy接口）
     */
    public List<Algorithm> getRegularZYAlgo(String engine, Boolean isBuy) {
        // Same copy, side filter and sort as getRegularAlgo, applied to the zy map.
        checkInitAlgo();
        List<Algorithm> list = new LinkedList<>();
        if (regularZYAlgo.get(engine) != null) {
            list.addAll(regularZYAlgo.get(engine));
        }
        if ("Apama引擎".equals(engine)) {
            int skipType = isBuy == null ? -1 : isBuy ? 11 : 10;
            Algorithm cancel = mapAlgo.get(skipType);
            list.remove(cancel);
        }
        list.sort((o1, o2) -> o1.getType() - o2.getType());

        return list;
    }

    /**
     * 获取指定算法引擎支持的算法（组合）
     */
    public List<Algorithm> getPortfolioAlgo(String engine, Boolean isBuy) {
        // Same steps over the portfolio map. The Apama filter matters here because this map also
        // registers types 10 and 11.
        checkInitAlgo();
        List<Algorithm> list = new LinkedList<>();
        if (portfolioAlgo.get(engine) != null) {
            list.addAll(portfolioAlgo.get(engine));
        }
        if ("Apama引擎".equals(engine)) {
            int skipType = isBuy == null ? -1 : isBuy ? 11 : 10;
            Algorithm cancel = mapAlgo.get(skipType);
            list.remove(cancel);
        }
        list.sort((o1, o2) -> o1.getType() - o2.getType());

        return list;
    }

    /**
     * Same steps over the repo map. Its Mise list can hold at most 15, 16, 19 and 20.
     */
    public List<Algorithm> getPortfolioRepoAlgo(String engine, Boolean isBuy) {
        checkInitAlgo();
        List<Algorithm> list = new LinkedList<>();
        if (portfolioRepoAlgo.get(engine) != null) {
            list.addAll(portfolioRepoAlgo.get(engine));
        }
        if ("Apama引擎".equals(engine)) {
            int skipType = isBuy == null ? -1 : isBuy ? 11 : 10;
            Algorithm cancel = mapAlgo.get(skipType);
            list.remove(cancel);
        }
        list.sort((o1, o2) -> o1.getType() - o2.getType());

        return list;
    }
    /**
     * The Apama branch never matches here because this map only has a Mise bucket; the result is
     * at most types 15 and 19.
     */
    public List<Algorithm> getRegularHkwolunAlgo(String engine, Boolean isBuy) {
        checkInitAlgo();
        List<Algorithm> list = new LinkedList<>();
        if (regularHkwolunAlgo.get(engine) != null) {
            list.addAll(regularHkwolunAlgo.get(engine));
        }
        if ("Apama引擎".equals(engine)) {
            int skipType = isBuy == null ? -1 : isBuy ? 11 : 10;
            Algorithm cancel = mapAlgo.get(skipType);
            list.remove(cancel);
        }
        list.sort((o1, o2) -> o1.getType() - o2.getType());

        return list;
    }

    /**
     * Same as the regular Hkwolun getter, over the portfolio Hkwolun map; at most types 15 and 19
     * come back.
     */
    public List<Algorithm> getPortfolioHkwolunAlgo(String engine, Boolean isBuy) {
        checkInitAlgo();
        List<Algorithm> list = new LinkedList<>();
        if (portfolioHkwolunAlgo.get(engine) != null) {
            list.addAll(portfolioHkwolunAlgo.get(engine));
        }
        if ("Apama引擎".equals(engine)) {
            int skipType = isBuy == null ? -1 : isBuy ? 11 : 10;
            Algorithm cancel = mapAlgo.get(skipType);
            list.remove(cancel);
        }
        list.sort((o1, o2) -> o1.getType() - o2.getType());

        return list;
    }

    /**
     * Returns the shared observable list itself, not a copy, so any change a caller makes is
     * visible to every other user of this singleton.
     */
    public ObservableList<MxNode> getRegularBasketAlgo() {
        checkInitAlgo();
        return regularBasketAlgo;
    }

    public ObservableList<MxNode> getPortfolioBasketAlgo() {
        checkInitAlgo();
        return portfolioBasketAlgo;
    }

    /**
     * Also the live list, typed as List but holding the same ObservableList instance.
     */
    public List<MxNode> getPersonalAlgo() {
        checkInitAlgo();
        return personalAlgo;
    }

    /**
     * Returns null for a type never registered, such as 8. Denied types still resolve, because
     * registration caches them regardless of rights.
     */
    public Algorithm getAlgorithm(int type) {
        checkInitAlgo();
        return mapAlgo.get(type);
    }

    /**
     * The lock makes concurrent first callers wait until initAlgo has finished, so they never see
     * half-filled maps. Every later call still takes the lock briefly just to read the flag.
     */
    private void checkInitAlgo() {
        synchronized (this) {
            if (!init) {
                init = true;
                initAlgo();
            }
        }
    }

    /**
     * Used only by the numeric checkAdd overload; checkAddBasket builds its node from the plain
     * type instead.
     */
    private String getRaw(int type) {
        if (type == 15 || type == 16 || type == 19 || type == 20) {
            return String.valueOf(type * 10);
        }
        return String.valueOf(type);
    }
}
