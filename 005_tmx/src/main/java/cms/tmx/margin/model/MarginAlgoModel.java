/*
 * Holds the settings of a margin algorithm order and sends one order for each selected security
 * account. The class is an injected singleton, so its security fields and algorithm parameters are
 * shared by every user. They must be set through the setters, and baseModel assigned, before
 * submitMise runs. submitMise calls getEntrustList, which walks the account distribution tree of
 * baseModel. It then turns each entrust into one algo request holding a buy and a sell basket and
 * sends it through AlgoOrderServiceApi. timeLimit and complement fill start time fields with the
 * current hour and minute.
 */
package cms.tmx.margin.model;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.AlgoOrderServiceApi;
import cms.tmx.http.api.strategy.dto.BaseAlgoOrderReq;
import cms.tmx.http.api.strategy.dto.Basket;
import cms.tmx.http.api.strategy.dto.Detail;
import cms.tmx.http.api.strategy.dto.MarginAlgoParams;
import cms.tmx.http.api.strategy.dto.StockMargin;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.margin.factory.MarginSingleEntrustFactory;
import cms.tmx.utils.StringUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Margin algorithm entrust model
 * 
 *
 */
@Creatable
@Singleton
public class MarginAlgoModel extends MxModel {
    /**
     * Not injected: the caller must assign it before getEntrustList or submitMise, which read its
     * account distribution tree and use it to create each entrust.
     */
    public MarginTradeModel baseModel;

    @Inject
    private AlgoOrderServiceApi algoApi;
    @Inject
    protected IBaseApi baseApi;
    @Inject
    protected HttpBaseApi apiBase;

    private String code;
    private String market;
    /**
     * Set on each entrust and placed first in reserved2, where a null value is written as the text
     * null.
     */
    private String type;
    private int qty;
    private String name;
    /**
     * Copied into each entrust only; the algo request built in submitMise carries no price.
     */
    private double price;
    /**
     * buyStg and sellStg become the trade type of the buy basket and the sell basket.
     */
    private String buyStg;
    private String sellStg;
    /**
     * marketPer, maxPriceDiff, priceSlip, rollInterval and startTime go into MarginAlgoParams as
     * mktRatio, maxCost, slippage, rollInterval and startTime.
     */
    private double marketPer;
    private double maxPriceDiff;
    private double priceSlip;
    private int rollInterval;
    private String startTime;
    /**
     * Outcome of the latest algoNew call: blank after success, the exception message after a
     * failure, so after a batch it describes only the last entrust.
     */
    private String respMsg;

    @Inject
    protected MarginSingleEntrustFactory ef;

    private static final Logger logger = LogManager.getLogger(MarginAlgoModel.class);

    /**
     * Get a MarginSingleEntrust list for the selected accounts and security
     * accounts of the account distribution
     * 
     * @param isOrder
     *        true when placing an order
     * @return MarginSingleEntrust list
     */
    public List<MarginSingleEntrust> getEntrustList(boolean isOrder) {

        List<MarginSingleEntrust> enList = new LinkedList<>();
        
        // The root's children are fund accounts and their children are security accounts. An
        // entrust is built only where both levels are selected, so a selected security account
        // under an unselected account is skipped. Two selected accounts with one and two selected
        // security accounts give three entrusts, in tree order.
        for (TreeItem<MarginAccountDistribution> acc : baseModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
            for (TreeItem<MarginAccountDistribution> secAcc : acc.getChildren().filtered(ad -> ad.getValue().isSelected())) {
                // The per-account parts come from the tree: ids, account objects, investor ids,
                // and the count, sellable and returnable amounts of the security account.
                MarginSingleEntrust en = baseModel.createEntrust(acc.getValue().getAcc().getNewCashAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());

                en.setFundAccount(acc.getValue().getAcc());
                en.setSecAccount(secAcc.getValue().getSecAcc());

                en.setInvestorId(acc.getValue().getAcc().getInvestId());
                en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());

                en.setQuantity(secAcc.getValue().getCount());
                en.setCanSell(secAcc.getValue().getCanSell());
                en.setCanReturnCount(secAcc.getValue().getCanReturnCount());

                // Market, type, price, code and name are the same for every entrust and come from
                // this model's fields.
                en.setMarket(getMarket());
                en.setSecType(getType());

                en.setPrice(getPrice());
                en.setSec(getCode());
                en.setSecName(getName());

                enList.add(en);
            }
        }

        return enList;
    }

    /**
     * Submit an algo order for each entrust
     * 
     * @return one result per entrust, true if the order was accepted
     */
    public ObservableList<Boolean> submitMise() {
        // Results follow the order of getEntrustList, so index i tells whether entrust i was
        // accepted. An empty selection sends nothing and returns an empty list.
        ObservableList<Boolean> returnList = FxUtils.newList();
        
        for (MarginSingleEntrust en : getEntrustList(true)) {
            BaseAlgoOrderReq req = null;
            Detail detail = null;
            String investorId = en.getInvestorId();
            String secId = en.getInvestorSecId();
            String cashAccnt = en.getAcc();
            String secAccnt = en.getSecAcc();
            String platformId = en.getFundAccount().getCounterId();
            // Platform and parent ids come from the fund account object set in getEntrustList.
            // accountId goes into the detail and is also the second argument of algoNew.
            String accountId = en.getFundAccount().getParentId();
            String secType = en.getSecType();

            req = new BaseAlgoOrderReq();
            req.setAlgoName("MARSTAG");
            req.setEngineName("b");
            req.setReqId("");
            req.setOpUser(apiBase.getHttpOpUser());

            detail = new Detail();
            // The user id from IBaseApi serves as both user id and user data.
            detail.setUserId(baseApi.getUserId());
            detail.setAccount(accountId);
            detail.setUserData(baseApi.getUserId());
            detail.setCashAccnt(cashAccnt);
            detail.setSecAccnt(secAccnt);
            detail.setTradePlatformId(platformId);

            MarginAlgoParams algoParams = new MarginAlgoParams();
            algoParams.setMaxCost(getMaxPriceDiff());
            algoParams.setMktRatio(getMarketPer());
            algoParams.setRollInterval(getRollInterval());
            algoParams.setSlippage(getPriceSlip());
            algoParams.setStartTime(getStartTime());

            detail.setAlgoParams(algoParams);

            String branchNo = "";

            // Both baskets share reserved1 and reserved2. With code X1 and name N, reserved1 is
            // MARSTAG#X1#N. With type S, investor I1, cash account C1 and security account A1,
            // reserved2 is S#750#I1#C1#A1.
            String reserved1 = new StringBuilder("MARSTAG#").append(code).append("#").append(name).toString();
            String appID = "750";
            String reserved2 = new StringBuilder(String.valueOf(type)).append("#").append(appID).append("#").append(investorId).append("#").append(cashAccnt).append("#").append(secAccnt).toString();

            List<Basket> basketList = new LinkedList<>();

            // buy
            Basket buyBask = new Basket();
            buyBask.setMarket(getMarket());
            buyBask.setSecurity(getCode());
            buyBask.setSecAccntId(secId);
            // Buy leg: the whole count of the security account, narrowed to int by the cast, with
            // buyStg as trade type.
            buyBask.setQty((int) en.getQuantity());
            buyBask.setSide("01");
            buyBask.setTradeType(getBuyStg());
            buyBask.setReserved1(reserved1);
            buyBask.setReserved2(reserved2);
            buyBask.setSymbol(getName());
            buyBask.setSecType(secType);

            basketList.add(buyBask);

            // sell
            Basket sellBask = new Basket();
            // The sell leg mirrors the buy leg with the same quantity, investor security id and
            // reserved fields; it differs only in side and in using sellStg.
            sellBask.setMarket(market);
            sellBask.setSecurity(code.toString());
            sellBask.setSecAccntId(secId);
            sellBask.setQty((int) en.getQuantity());
            sellBask.setSide("02");
            sellBask.setTradeType(getSellStg());
            sellBask.setReserved1(reserved1);
            sellBask.setReserved2(reserved2);
            sellBask.setSymbol(getName());
            sellBask.setSecType(secType);

            basketList.add(sellBask);

            StockMargin stockMargin = new StockMargin();
            // Both legs travel in one StockMargin keyed by the investor id, with a fixed gateway
            // id and an empty branch number.
            stockMargin.setGatewayId("1");
            stockMargin.setBizAcct(investorId);
            stockMargin.setBranchNo(branchNo);
            stockMargin.setBasket(basketList);

            detail.setStockMargin(stockMargin);

            req.setDetail(detail);

            // Only IOException and MException are caught; each such failure is logged and recorded
            // as false while the loop moves on. Any other exception ends the loop, and earlier
            // requests have already been sent.
            try {
                respMsg = "";
                algoApi.algoNew(req, accountId);
                returnList.add(true);
            } catch (IOException | MException e) {
                logger.error("两融算法下单失败：" + e.getMessage());
                respMsg = e.getMessage();
                returnList.add(false);
            }

        }

        return returnList;
    }

    /**
     * Set default start time to current time
     * 
     * @param startHour
     * @param startMinute
     */
    public void timeLimit(TextField startHour, TextField startMinute) {
        // HOUR_OF_DAY gives 0 to 23 in the default time zone. Because it sets TextField text, call
        // this on the JavaFX application thread while the fields are showing.
        Calendar calender = Calendar.getInstance();
        startHour.setText(complement(calender.get(Calendar.HOUR_OF_DAY)));
        startMinute.setText(complement(calender.get(Calendar.MINUTE)));
    }

    public static String complement(Object obj) {
        // Prefixes "0" when StringUtils.patternCheck accepts the text for "[0-9]?", at most one
        // digit. With a whole-string match, 7 becomes "07" and 15 stays "15".
        String str = obj.toString();
        if (StringUtils.patternCheck("[0-9]?", str)) {
            str = "0" + str;
        }
        return str;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getBuyStg() {
        return buyStg;
    }

    public void setBuyStg(String buyStg) {
        this.buyStg = buyStg;
    }

    public String getSellStg() {
        return sellStg;
    }

    public void setSellStg(String sellStg) {
        this.sellStg = sellStg;
    }

    public double getMarketPer() {
        return marketPer;
    }

    public void setMarketPer(double marketPer) {
        this.marketPer = marketPer;
    }

    public double getPriceSlip() {
        return priceSlip;
    }

    public void setPriceSlip(double priceSlip) {
        this.priceSlip = priceSlip;
    }

    public int getRollInterval() {
        return rollInterval;
    }

    public void setRollInterval(int rollInterval) {
        this.rollInterval = rollInterval;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public double getMaxPriceDiff() {
        return maxPriceDiff;
    }

    public void setMaxPriceDiff(double maxPriceDiff) {
        this.maxPriceDiff = maxPriceDiff;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getRespMsg() {
        return respMsg;
    }

    public void setRespMsg(String respMsg) {
        this.respMsg = respMsg;
    }

}
