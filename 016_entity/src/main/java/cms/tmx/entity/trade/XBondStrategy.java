/*
 * Holds one XBond trading strategy as JavaFX properties and plain fields, so the values can be
 * shown and edited. update(Object) fills it from one of three sources: a server ContextSettings,
 * another XBondStrategy, or an XBondStrategySerialize. For ContextSettings, Gson re-reads the
 * details object and routes it by its "@type" text to xbondParamParse or customParamParse. Those
 * parsers split price formulas into a base price and a spread, and rescale quantities and ratios.
 * Both parsers read getType().getRaw(), so the type must be set before they run. Equality and
 * hashing rest on the context id alone.
 */
package cms.tmx.entity.trade;

import cms.tmx.entity.data.XBond;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.CustomContextSettings;
import cms.tmx.http.api.strategy.dto.CustomSecuritySettings;
import cms.tmx.http.api.strategy.dto.StrategyCondition;
import cms.tmx.http.api.strategy.dto.XbondContextSettings;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Two instances compare equal when their context id strings match, whatever their other values
 * are.
 */
public class XBondStrategy extends MxSelObj implements Serializable{
    private static final Logger logger = LogManager.getLogger(XBondStrategy.class);
    private static final long serialVersionUID = -5343627064063654418L;

    /**
     * Each property starts with its own object, so a listener bound to one strategy never sees
     * changes made to another.
     */
    private StringProperty name = new SimpleStringProperty("");
    protected StringProperty contextId = new SimpleStringProperty("");
    /**
     * The node's raw text holds the status code. update(ContextSettings) writes either an enum
     * ordinal or "2" into it.
     */
    private ObjectProperty<MxNode> status = new SimpleObjectProperty<>(new MxNode());
    private StringProperty errorMsg = new SimpleStringProperty("");

    /**
     * The account ids start empty and are filled from the account section of the context details.
     */
    private String extFundAccntId = new String("");
    private String extSecAccntId = new String("");

    private String parentExtAccntId=new String("");

    private String market = new String("");
    private StringProperty securityId = new SimpleStringProperty("");
    private String securityType = new String("");
    private StringProperty securityName = new SimpleStringProperty("");
    private ObjectProperty<MxNode> type = new SimpleObjectProperty<>(new MxNode());

    /**
     * These hold book conditions from XBond strategy conditions. The two gaps keep the reference
     * value as received; the three quantities hold it divided by 10,000,000.
     */
    private double ask1MinusBid1;
    private double ask2MinusBid2;
    private double askQty1;
    private double bidQty1;
    private double askQty1PlusAskQty2;

    /**
     * The raw text holds a price term cut out of a formula, such as "BID_1". The hedge node is
     * filled with the bid/ask-swapped term of the hedge formula.
     */
    private ObjectProperty<MxNode> basePrice = new SimpleObjectProperty<>(new MxNode());
    private ObjectProperty<MxNode> basePriceHedge = new SimpleObjectProperty<>(new MxNode());
    
    /**
     * For XBond contexts, qty is the source quantity integer-divided by 10,000,000, so any
     * remainder is dropped.
     */
    private IntegerProperty qty = new SimpleIntegerProperty();
    private DoubleProperty dealLimit = new SimpleDoubleProperty();
    private DoubleProperty spread = new SimpleDoubleProperty();
    private DoubleProperty spreadHedge = new SimpleDoubleProperty();
    /**
     * This is set to true by update(ContextSettings) only when the status raw value is "2".
     */
    public BooleanProperty showUpdateBtn = new SimpleBooleanProperty(false);
    private IntegerProperty filledQty = new SimpleIntegerProperty();

    /**
     * update(XBondStrategySerialize) always sets this to true. The other two update paths copy it
     * from their source.
     */
    boolean template=false;
    /**
     * Of the update paths, only update(XBondStrategy) writes these four display strings; neither
     * parser sets them.
     */
    private StringProperty yieldBid=new SimpleStringProperty("");
    private StringProperty yieldOffer=new SimpleStringProperty("");
    private StringProperty priceBid=new SimpleStringProperty("");
    private StringProperty priceOffer=new SimpleStringProperty("");
    
    //Custom Data
    private String customBs="";
    /**
     * customParamParse writes String.valueOf(isFullFilledCancel()) into this node's raw text, so
     * it holds "true" or "false".
     */
    private ObjectProperty<MxNode> cancelType = new SimpleObjectProperty<>(new MxNode());
    /**
     * Both flags start true. customParamParse overwrites each one only when the matching custom
     * formula is non-null.
     */
    private boolean attackBuy = true;
    private boolean attackSell = true;
    /**
     * These hold the part of the custom formula before its last "+" or "-"; the number after the
     * sign goes into the spread.
     */
    private String bidRefPriceFormula="";
    private String offerRefPriceFormula="";
    /**
     * The spreads and price slips are stored as the source value times 100.
     */
    private double bidSpread;
    private double askSpread;
    private double bidPriceSlip;
    private double offerPriceSlip;
    /**
     * maxDeal, bidQty and askQty are the source quantities divided by 1E7 as doubles, so fractions
     * are kept.
     */
    private double maxDeal;
    private double bidQty;
    private double askQty;
    /**
     * The limits are kept as text. A null from the source leaves the current value, which starts
     * as "".
     */
    private String bidUpLimit="";
    private String bidFloorLimit="";
    private String offerUpLimit="";
    private String offerFloorLimit="";
    
    //Custom Hedge Data
    protected XBond hedgeContract;
    private String bidHedgePriceFormula = "";
    private String offerHedgePriceFormula = "";
    /**
     * Only customParamParse sets these, and only when a hedge formula exists. timeoutFill is the
     * source value integer-divided by 1000; stoplossFill is the source times 100.
     */
    private int marketMakingCount;
    private int hedgeCount;
    private int timeoutFill;
    private double stoplossFill;

    /**
     * Each node-valued property gets its own freshly loaded MxNode. The parsers change nodes in
     * place through setRaw, and separate nodes keep those changes from leaking between properties.
     */
    public XBondStrategy()
    {
        MxNode node = new MxNode().load("status_strategy", "");
        setStatus(node);
        node = new MxNode().load("xbond_strategy_type", "");
        setType(node);
        node = new MxNode().load("xbond_price", "");
        setBasePrice(node);
        // The hedge base price loads a second node with the same key, so setRaw on one base price
        // does not alter the other.
        node = new MxNode().load("xbond_price", "");
        setBasePriceHedge(node);
        
        // The cancel type is built through MxNodeFactory with "false", the same text
        // String.valueOf(boolean) later writes into it.
        node = MxNodeFactory.create("strategy_cancel_type", "false");
        setCancelType(node);
    }

    /**
     * The casts pick the matching private overload at compile time. An argument of any other type,
     * or null, is ignored and leaves the object unchanged.
     */
    public void update(Object obj){
        if(obj instanceof ContextSettings){
            ContextSettings contextSettings = ContextSettings.class.cast(obj);
            update(contextSettings);
        }else if(obj instanceof XBondStrategy){
            XBondStrategy strategy = XBondStrategy.class.cast(obj);
            update(strategy);
        }else if(obj instanceof XBondStrategySerialize){
            update(XBondStrategySerialize.class.cast(obj));
        }
    }

    /**
     * Copies a stored template into this object. Status, error text, filled quantity, yields and
     * prices are not read from it and keep their current values.
     */
    private void update(XBondStrategySerialize strategy){
        this.setName(strategy.getName());
        this.setContextId(strategy.getContextId());
        // Node-valued fields are filled through setRaw on the nodes already held, so listeners
        // bound to those nodes stay attached.
        this.getType().setRaw(strategy.getType());
        this.setParentExtAccntId(strategy.getParentExtAccntId());
        this.setExtFundAccntId(strategy.getExtFundAccntId());
        this.setExtSecAccntId(strategy.getExtSecAccntId());
        this.setMarket(strategy.getMarket());
        this.setSecurityId(strategy.getSecurityId());
        this.setSecurityName(strategy.getSecurityName());
        this.setSecurityType(strategy.getSecurityType());
        this.setDealLimit(strategy.getDealLimit());
        // Anything loaded from this source is marked as a template, whatever it held before.
        this.setTemplate(true);
        this.getBasePrice().setRaw(strategy.getBasePrice());
        this.getBasePriceHedge().setRaw(strategy.getBasePriceHedge());
        this.setQty(strategy.getQty());
        this.setSpread(strategy.getSpread());
        this.setSpreadHedge(strategy.getSpreadHedge());
        this.setAsk1MinusBid1(strategy.getAsk1MinusBid1());
        this.setAsk2MinusBid2(strategy.getAsk2MinusBid2());
        this.setAskQty1(strategy.getAskQty1());
        this.setBidQty1(strategy.getBidQty1());
        this.setAskQty1PlusAskQty2(strategy.getAskQty1PlusAskQty2());
        
        this.setCustomBs(strategy.getCustomBs());
        this.getCancelType().setRaw(strategy.getCancelType());
        this.setAttackBuy(strategy.isAttackBuy());
        this.setAttackSell(strategy.isAttackSell());
        this.setBidRefPriceFormula(strategy.getBidRefPriceFormula());
        this.setOfferRefPriceFormula(strategy.getOfferRefPriceFormula());
        this.setBidSpread(strategy.getBidSpread());
        this.setAskSpread(strategy.getAskSpread());
        this.setBidPriceSlip(strategy.getBidPriceSlip());
        this.setOfferPriceSlip(strategy.getOfferPriceSlip());
        this.setMaxDeal(strategy.getMaxDeal());
        this.setBidQty(strategy.getBidQty());
        this.setAskQty(strategy.getAskQty());
        this.setBidUpLimit(strategy.getBidUpLimit());
        this.setBidFloorLimit(strategy.getBidFloorLimit());
        this.setOfferUpLimit(strategy.getOfferUpLimit());
        this.setOfferFloorLimit(strategy.getOfferFloorLimit());
        
        // A new XBond is built from the stored hedge contract rather than reusing the stored
        // object.
        XBond xbond = new XBond();
        xbond.update(strategy.getHedgeContract());
        this.setHedgeContract(xbond);
        this.setMarketMakingCount(strategy.getMarketMakingCount());
        this.setHedgeCount(strategy.getHedgeCount());
        this.setBidHedgePriceFormula(strategy.getBidHedgePriceFormula());
        this.setOfferHedgePriceFormula(strategy.getOfferHedgePriceFormula());
        this.setTimeoutFill(strategy.getTimeoutFill());
        this.setStoplossFill(strategy.getStoplossFill());
        
    }
    
    /**
     * Copies every field from another strategy. type, status and cancelType share the other
     * strategy's MxNode objects, while the two base prices copy only the raw text into this
     * object's own nodes.
     */
    private void update(XBondStrategy strategy){
        setName(strategy.getName());
        setContextId(strategy.getContextId());
        this.setType(strategy.getType());
        this.setStatus(strategy.getStatus());
        this.setErrorMsg(strategy.getErrorMsg());
        this.setParentExtAccntId(strategy.getParentExtAccntId());
        
        setExtFundAccntId(strategy.getExtFundAccntId());
        setExtSecAccntId(strategy.getExtSecAccntId());
        setMarket(strategy.getMarket());
        setSecurityId(strategy.getSecurityId());
        this.setSecurityType(strategy.getSecurityType());
        this.setSecurityName(strategy.getSecurityName());
        this.setDealLimit(strategy.getDealLimit());
        this.setFilledQty(strategy.getFilledQty());
        this.setTemplate(strategy.isTemplate());
        this.setShowUpdateBtn(strategy.isShowUpdateBtn());
        
        this.getBasePrice().setRaw(strategy.getBasePrice().getRaw());
        this.getBasePriceHedge().setRaw(strategy.getBasePriceHedge().getRaw());
        this.setQty(strategy.getQty());
        this.setSpread(strategy.getSpread());
        this.setSpreadHedge(strategy.getSpreadHedge());
        this.setAsk1MinusBid1(strategy.getAsk1MinusBid1());
        this.setAsk2MinusBid2(strategy.getAsk2MinusBid2());
        this.setAskQty1(strategy.getAskQty1());
        this.setBidQty1(strategy.getBidQty1());
        this.setAskQty1PlusAskQty2(strategy.getAskQty1PlusAskQty2());
        
        this.setCancelType(strategy.getCancelType());
        // customBs is taken from the source's type raw value, not from its customBs field.
        this.setCustomBs(strategy.getType().getRaw());
        this.setAttackBuy(strategy.isAttackBuy());
        this.setAttackSell(strategy.isAttackSell());
        this.setBidRefPriceFormula(strategy.getBidRefPriceFormula());
        this.setOfferRefPriceFormula(strategy.getOfferRefPriceFormula());
        this.setBidSpread(strategy.getBidSpread());
        this.setAskSpread(strategy.getAskSpread());
        this.setBidPriceSlip(strategy.getBidPriceSlip());
        this.setOfferPriceSlip(strategy.getOfferPriceSlip());
        this.setMaxDeal(strategy.getMaxDeal());
        this.setBidQty(strategy.getBidQty());
        this.setAskQty(strategy.getAskQty());
        this.setBidUpLimit(strategy.getBidUpLimit());
        this.setBidFloorLimit(strategy.getBidFloorLimit());
        this.setOfferUpLimit(strategy.getOfferUpLimit());
        this.setOfferFloorLimit(strategy.getOfferFloorLimit());
        
        // The hedge contract is shared with the source, so changes to it show in both strategies.
        this.setHedgeContract(strategy.getHedgeContract());
        this.setMarketMakingCount(strategy.getMarketMakingCount());
        this.setHedgeCount(strategy.getHedgeCount());
        this.setBidHedgePriceFormula(strategy.getBidHedgePriceFormula());
        this.setOfferHedgePriceFormula(strategy.getOfferHedgePriceFormula());
        this.setTimeoutFill(strategy.getTimeoutFill());
        this.setStoplossFill(strategy.getStoplossFill());
        
        this.setYieldBid(strategy.getYieldBid());
        this.setYieldOffer(strategy.getYieldOffer());
        this.setPriceBid(strategy.getPriceBid());
        this.setPriceOffer(strategy.getPriceOffer());

    }
    /**
     * Applies server context settings: header fields first, then the type-specific details through
     * one of the two parsers.
     */
    private void update(ContextSettings context){

        setName(context.getName());
        // When the algo id is null, the existing context id is kept, so equality and hash stay as
        // they were.
        if(context.getAlgoId()!=null)
        {
            setContextId(context.getAlgoId());
        }
        if(context.getAlgoStatus()!=null)
        {
            // The raw status becomes the enum ordinal as text. For example, ordinal 3 gives "3".
            getStatus().setRaw(String.valueOf(context.getAlgoStatus().ordinal()));

        }else
        {
            getStatus().setRaw("2");

        }

        // The update button is shown only for raw status "2". That includes the case where the
        // context carried no status.
        if(getStatus().getRaw().equals("2"))
        {
            setShowUpdateBtn(true);
        }else
        {
            setShowUpdateBtn(false);
        }
        // The type must be set before parsing. customParamParse copies it into customBs, and
        // xbondParamParse compares it with "13".
        getType().setRaw(String.valueOf(context.getExecModeType()));
        // A null text keeps the previous error message instead of clearing it.
        if(context.getText() != null){
            setErrorMsg(context.getText());
        }
        this.setTemplate(context.isTemplate());
        // The details object is serialized and read back as a JsonObject so its "@type" field can
        // be inspected before choosing the concrete settings class.
        Gson gson = new Gson();
        String json = gson.toJson(context.getDetails());
        JsonObject jo = gson.fromJson(json, JsonObject.class);
        // The check uses contains rather than equals, so a fully qualified type name also matches.
        // Details of any other type update only the header fields above.
        if(jo.get("@type").getAsString().contains("XbondContextSettings"))
        {
            XbondContextSettings xbond = gson.fromJson(jo, XbondContextSettings.class);
            xbondParamParse(xbond);

        }else if(jo.get("@type").getAsString().contains("CustomContextSettings")){
            CustomContextSettings custom = gson.fromJson(jo, CustomContextSettings.class);
            customParamParse(custom);
        }
        
    }

    /**
     * Parses custom market-making settings. Each side's formula is split at its last sign into a
     * base formula and a spread. Quantities are divided by 1E7, and the optional hedge section is
     * read last.
     */
    private void customParamParse(CustomContextSettings custom) {
        // A double divisor makes these quantity fields fractional, unlike the integer division in
        // xbondParamParse.
        double base = 1E7;
        
        setExtFundAccntId(custom.getAccount().getExtFundAccntId());
        setExtSecAccntId(custom.getAccount().getExtSecAccntId());
        setParentExtAccntId(custom.getAccount().getParentExtAccntId());

        CustomSecuritySettings security = custom.getSecurity();
        setMarket(security.getInstrument().getMarket());
        setSecurityId(security.getInstrument().getSecurityId());
        setSecurityType(security.getInstrument().getSecurityType());
        setSecurityName(security.getInstrument().getSymbol());
        
        // customBs mirrors the type raw value that update(ContextSettings) has just set.
        setCustomBs(getType().getRaw());
        String bidRefPriceFormula = custom.getSecurity().getBidRefPriceFormula();
        if (bidRefPriceFormula == null) {

        } else {
            
            // Example: "[X].BID_1-0.0002" gives add -1 and sub 9. So indexBid is 9, attackBuy is
            // true, the formula becomes "[X].BID_1", and bidSpread becomes 0.02.
            int add = bidRefPriceFormula.lastIndexOf("+");
            int sub = bidRefPriceFormula.lastIndexOf("-");
            int indexBid = add > sub ? add : sub;
            // With no sign at all, both indexes are -1, so attackBuy becomes false while the
            // formula and spread keep their old values.
            setAttackBuy(sub>add);
            if (indexBid > -1) {
                setBidRefPriceFormula(bidRefPriceFormula.substring(0, indexBid));
                setBidSpread(Double.parseDouble(bidRefPriceFormula.substring(indexBid + 1)) * 100);
            }

        }

        String offerRefPriceFormula = custom.getSecurity().getOfferRefPriceFormula();
        if (offerRefPriceFormula == null) {
        } else {
            
            // Example: "[X].ASK_1+0.0003" gives indexOffer at the "+". attackSell becomes true,
            // the formula becomes "[X].ASK_1", and askSpread becomes 0.03.
            int add = offerRefPriceFormula.lastIndexOf("+");
            int sub = offerRefPriceFormula.lastIndexOf("-");
            int indexOffer = add > sub ? add : sub;
            // The test is the reverse of the bid side: on offers, a last "+" means attack.
            setAttackSell(add>sub);
            if (indexOffer > -1) {
                setOfferRefPriceFormula(offerRefPriceFormula.substring(0, indexOffer));
                setAskSpread(Double.parseDouble(offerRefPriceFormula.substring(indexOffer + 1))*100);
            }

        }
        
        // Slips are stored times 100. For example, 0.0005 becomes 0.05.
        setBidPriceSlip(custom.getSecurity().getBidPriceSlip()*100);
        setOfferPriceSlip(custom.getSecurity().getOfferPriceSlip()*100);
        // maxDeal and dealLimit (set further down) come from the same source value with the same
        // division. For example, 50,000,000 gives 5.0.
        setMaxDeal(custom.getSecurity().getMaxAllowFilledQty()/base);
        setBidQty(custom.getSecurity().getBidQty()/base);
        setAskQty(custom.getSecurity().getOfferQty()/base);
        
        String bidUpLimit = custom.getSecurity().getBidUpLimit();
        if(bidUpLimit!=null){
            setBidUpLimit(bidUpLimit);
        }
        
        String bidFloorLimit = custom.getSecurity().getBidFloorLimit();
        if(bidFloorLimit!=null){
            setBidFloorLimit(bidFloorLimit);
        }
        
        String offerUpLimit = custom.getSecurity().getOfferUpLimit();
        if(offerUpLimit!=null){
            setOfferUpLimit(offerUpLimit);
        }
        
        String offerFloorLimit = custom.getSecurity().getOfferFloorLimit();
        if(offerFloorLimit!=null){
            setOfferFloorLimit(offerFloorLimit);
        }
        
        // The hedge contract is always replaced, even when the hedge section has no formulas.
        XBond xbond = new XBond();
        xbond.update(custom.getHedge().getHedgeInstrument());
        this.setHedgeContract(xbond);
        String bidFormula = custom.getHedge().getBidHedgePriceFormula();
        String offerFormula = custom.getHedge().getOfferHedgePriceFormula();
        // Counts, timeout and stop loss are read only when at least one hedge formula exists. A
        // missing formula is stored as "" so both fields stay non-null.
        if(bidFormula!=null||offerFormula!=null){
            setBidHedgePriceFormula(bidFormula==null?"":bidFormula);
            setOfferHedgePriceFormula(offerFormula==null?"":offerFormula);
            setMarketMakingCount(custom.getHedge().getAlgoContractQtyScale());
            setHedgeCount(custom.getHedge().getHedgeContractQtyScale());
            if(custom.getHedge().getTimeoutFill()!=null){
                // The timeout is integer-divided by 1000. For example, 5500 gives 5.
                setTimeoutFill(custom.getHedge().getTimeoutFill().intValue()/1000);
            }
            if(custom.getHedge().getStoplossFill()!=null){
                setStoplossFill(custom.getHedge().getStoplossFill()*100);
            }
        }
        
        setDealLimit(custom.getSecurity().getMaxAllowFilledQty()/base);
        // Dividing by 10000 and then by 1000 is integer division by 10,000,000. For example,
        // 25,000,000 gives 2500, then 2.
        setFilledQty(custom.getSecurity().getMaxHaveFilledQty()/10000/1000);
        // The boolean is stored as "true" or "false" text in the cancel type node.
        getCancelType().setRaw(String.valueOf(custom.getSecurity().isFullFilledCancel()));
    }

    /**
     * Parses XBond settings. Book conditions are matched by formula text, base prices and spreads
     * are taken from the bid formulas (mirrored offer formulas serve as a fallback for type "13"),
     * and quantities are integer-divided by 10,000,000.
     */
    private void xbondParamParse(XbondContextSettings xbond) {
        
        final int base = 10000000;//1000万
        setExtFundAccntId(xbond.getAccount().getExtFundAccntId());
        setExtSecAccntId(xbond.getAccount().getExtSecAccntId());
        setParentExtAccntId(xbond.getAccount().getParentExtAccntId());

        setMarket(xbond.getSecurity().getInstrument().getMarket());
        setSecurityId(xbond.getSecurity().getInstrument().getSecurityId());
        setSecurityType(xbond.getSecurity().getInstrument().getSecurityType());
        setSecurityName(xbond.getSecurity().getInstrument().getSymbol());

        // This builds the "[securityId]." prefix so a formula such as "[S].ASK_QTY_1" reduces to
        // the bare key "ASK_QTY_1" before the switch.
        String code = new StringBuilder("[").append(xbond.getSecurity().getInstrument().getSecurityId()).append("].").toString();
        for (StrategyCondition condition : xbond.getSecurity().getStrategyCondition()) {

            // Formulas matching no case are skipped. If a key occurs twice, the later condition
            // wins.
            switch (condition.getFormula().replace(code, "")) {
                case "ASK_1-BID_1":
                    setAsk1MinusBid1(condition.getRefValue());
                    break;
                case "ASK_2-BID_2":
                    setAsk2MinusBid2(condition.getRefValue());
                    break;
                case "ASK_QTY_1":
                    setAskQty1(condition.getRefValue()/base);
                    break;
                case "BID_QTY_1":
                    setBidQty1(condition.getRefValue()/base);
                    break;
                case "ASK_QTY_1+ASK_QTY_2":
                    setAskQty1PlusAskQty2(condition.getRefValue()/base);
                    break;
            }

        }

        // A null bid formula makes getBasePriceByFormula log and return "", and makes the spread
        // 0.0.
        String formula = xbond.getSecurity().getBidRefPriceFormula();
       
        getBasePrice().setRaw(getBasePriceByFormula(formula));
        setSpread(getSpreadByFormula(formula));
        // spread逻辑考虑：
        if (getType().getRaw().equals("13") && StringUtils.isEmpty(formula)) {
            formula = xbond.getSecurity().getOfferRefPriceFormula(); //添加差值考虑添加相反的基础价格(买⟷卖) 
            if (formula!=null) {
                String priceType = "";
                if (getBasePriceByFormula(formula).contains("ASK")) {
                    priceType = getBasePriceByFormula(formula).replace("ASK", "BID");
                } else {
                    priceType = getBasePriceByFormula(formula).replace("BID", "ASK");
                }
                getBasePrice().setRaw(priceType);  //set 基础价格(买⟷卖)
                setSpread(getSpreadByFormula(formula));
            }
        }

        // Unlike the main bid formula, the hedge base price is always stored with ASK and BID
        // swapped. For example, "[S].BID_2-0.0001" gives "ASK_2".
        formula = xbond.getSecurity().getBidHedgePriceFormula(); 
        if(formula != null)
        {
        	String priceType = "";
        	if(getBasePriceByFormula(formula).contains("ASK")) {
        		priceType = getBasePriceByFormula(formula).replace("ASK", "BID");
        	}else {
        		priceType = getBasePriceByFormula(formula).replace("BID", "ASK");
        	}
        	getBasePriceHedge().setRaw(priceType);        	
        	setSpreadHedge(getSpreadByFormula(formula));
        }
        // This tests the bid hedge formula still held in formula. The fallback sets only the hedge
        // spread from the offer hedge formula and leaves the hedge base price unchanged.
        if (getType().getRaw().equals("13") && StringUtils.isEmpty(formula)) {
            formula = xbond.getSecurity().getOfferHedgePriceFormula(); //添加差值考虑添加相反的基础价格(买⟷卖) 
            if (formula!=null) {
                setSpreadHedge(getSpreadByFormula(formula));
            }
        }
        
        // Integer division drops any remainder. For example, 25,000,000 gives 2.
        setQty(xbond.getSecurity().getQty().intValue()/base);
        setDealLimit(xbond.getSecurity().getMaxAllowFilledQty().intValue()/base);
        // Only filledQty is guarded against null; qty and dealLimit expect values present.
        if (xbond.getSecurity().getMaxHaveFilledQty() != null) {
            setFilledQty(xbond.getSecurity().getMaxHaveFilledQty().intValue()/base);
        }
    }

    /**
     * Returns the price term between the first "." and the first "+", or the first "-" when there
     * is no "+". For example, "[S].ASK_2+[S].BID_2-0.0001" gives "ASK_2". A null formula or bad
     * indexes are logged and give "".
     */
    private String getBasePriceByFormula(String formula) {

        try {
            int begin = formula.indexOf('.');
            // The first "+" is preferred over any "-", so in a two-term formula the cut falls
            // after the first term.
            int end = formula.indexOf('+');
            if (end < 0) {
                end = formula.indexOf('-');
            }

            // When the sign is missing or sits at index 0, everything after the dot is returned.
            if (end > 0) {
                return formula.substring(begin+1, end).trim();
            } else {
                return formula.substring(begin+1).trim();
            }
        }

        catch (Exception e) {
            logger.error(e.getMessage());
            return "";
        }
    }

    /**
     * Uses the last sign, like customParamParse. Example: "[1].BID_1-0.0002" gives 0.0002: the
     * spread is a size, as XBondStrategyModel writes it with "+" on one side and "-" on the
     * mirrored side. Thousand commas are removed before parsing. A sign at position 0, or no sign
     * at all, gives 0.0.
     */
    private double getSpreadByFormula(String formula) {

        if (formula == null) {
            return 0.0;
        }

        // Taking the larger index means whichever sign appears last wins.
        int index = Math.max(formula.lastIndexOf('+'), formula.lastIndexOf('-'));

        if (index > 0) {
            return Double.valueOf(formula.substring(index+1).trim().replaceAll(",", ""));
        } else {
            return 0.0 ;
        }
    }

    /**
     * The hash uses only the context id text. setContextId changes it, so changing the id while
     * the object is inside a hash-based collection leaves it under its old hash.
     */
    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contextId == null) ? 0 : contextId.get().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        XBondStrategy other = (XBondStrategy) obj;
        if (contextId == null) {
            if (other.contextId != null)
                return false;
        } else if (!contextId.get().equals(other.contextId.get()))
            return false;
        return true;
    }

    public String getParentExtAccntId() {
        return parentExtAccntId;
    }
    public void setParentExtAccntId(String parentExtAccntId) {
        this.parentExtAccntId = parentExtAccntId;
    }
    public final StringProperty nameProperty() {
        return this.name;
    }
    public final String getName() {
        return this.nameProperty().get();
    }
    public final void setName(final String name) {
        this.nameProperty().set(name);
    }
    public final StringProperty contextIdProperty() {
        return this.contextId;
    }
    public final String getContextId() {
        return this.contextIdProperty().get();
    }
    /**
     * Changing the id also changes equals and hashCode.
     */
    public final void setContextId(final String contextId) {
        this.contextIdProperty().set(contextId);
    }
    public final ObjectProperty<MxNode> statusProperty() {
        return this.status;
    }
    /**
     * Returns the node itself, so setRaw on the result updates the bound status in place.
     */
    public final MxNode getStatus() {
        return this.statusProperty().get();
    }
    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public final void setStatus(final MxNode status) {
        this.statusProperty().set(status);
    }
    public final StringProperty errorMsgProperty() {
        return this.errorMsg;
    }
    public final String getErrorMsg() {
        return this.errorMsgProperty().get();
    }
    public final void setErrorMsg(final String errorMsg) {
        this.errorMsgProperty().set(errorMsg);
    }

    public final StringProperty securityIdProperty() {
        return this.securityId;
    }
    public final String getSecurityId() {
        return this.securityIdProperty().get();
    }
    public final void setSecurityId(final String securityId) {
        this.securityIdProperty().set(securityId);
    }
    public final StringProperty securityNameProperty() {
        return this.securityName;
    }
    public final String getSecurityName() {
        return this.securityNameProperty().get();
    }
    public final void setSecurityName(final String securityName) {
        this.securityNameProperty().set(securityName);
    }
    public final ObjectProperty<MxNode> typeProperty() {
        return this.type;
    }
    /**
     * The raw text of this node drives both parsers: customBs copies it, and xbondParamParse
     * branches on "13".
     */
    public final MxNode getType() {
        return this.typeProperty().get();
    }
    public final void setType(final MxNode type) {
        this.typeProperty().set(type);
    }
    public final ObjectProperty<MxNode> basePriceProperty() {
        return this.basePrice;
    }
    /**
     * update(XBondStrategy) and the parsers change the raw text of this node rather than replacing
     * it.
     */
    public final MxNode getBasePrice() {
        return this.basePriceProperty().get();
    }
    public final void setBasePrice(final MxNode basePrice) {
        this.basePriceProperty().set(basePrice);
    }
    public final ObjectProperty<MxNode> basePriceHedgeProperty() {
        return this.basePriceHedge;
    }
    /**
     * Holds the bid/ask-swapped term of the bid hedge formula after an XBond parse.
     */
    public final MxNode getBasePriceHedge() {
        return this.basePriceHedgeProperty().get();
    }
    public final void setBasePriceHedge(final MxNode basePriceHedge) {
        this.basePriceHedgeProperty().set(basePriceHedge);
    }
    public final IntegerProperty qtyProperty() {
        return this.qty;
    }
    /**
     * This is an int, so quantities set here are whole units after division by 10,000,000.
     */
    public final int getQty() {
        return this.qtyProperty().get();
    }
    public final void setQty(final int qty) {
        this.qtyProperty().set(qty);
    }
    public final DoubleProperty spreadProperty() {
        return this.spread;
    }
    public final double getSpread() {
        return this.spreadProperty().get();
    }
    public final void setSpread(final double spread) {
        this.spreadProperty().set(spread);
    }
    public final DoubleProperty spreadHedgeProperty() {
        return this.spreadHedge;
    }
    public final double getSpreadHedge() {
        return this.spreadHedgeProperty().get();
    }
    public final void setSpreadHedge(final double spreadHedge) {
        this.spreadHedgeProperty().set(spreadHedge);
    }
    public final BooleanProperty showUpdateBtnProperty() {
        return this.showUpdateBtn;
    }
    /**
     * Read and written on JavaFX properties, so a button bound to this flag follows status
     * updates.
     */
    public final boolean isShowUpdateBtn() {
        return this.showUpdateBtnProperty().get();
    }
    public final void setShowUpdateBtn(final boolean showUpdateBtn) {
        this.showUpdateBtnProperty().set(showUpdateBtn);
    }
    public double getAsk1MinusBid1() {
        return ask1MinusBid1;
    }
    public void setAsk1MinusBid1(double ask1MinusBid1) {
        this.ask1MinusBid1 = ask1MinusBid1;
    }
    public double getAsk2MinusBid2() {
        return ask2MinusBid2;
    }
    public void setAsk2MinusBid2(double ask2MinusBid2) {
        this.ask2MinusBid2 = ask2MinusBid2;
    }
    public double getAskQty1() {
        return askQty1;
    }
    public void setAskQty1(double askQty1) {
        this.askQty1 = askQty1;
    }
    public double getAskQty1PlusAskQty2() {
        return askQty1PlusAskQty2;
    }
    public void setAskQty1PlusAskQty2(double askQty1PlusAskQty2) {
        this.askQty1PlusAskQty2 = askQty1PlusAskQty2;
    }


    public boolean isTemplate()
    {
        return template;
    }

    public void setTemplate(boolean template)
    {
        this.template = template;
    }

    public String getExtFundAccntId()
    {
        return extFundAccntId;
    }

    public void setExtFundAccntId(String extFundAccntId)
    {
        this.extFundAccntId = extFundAccntId;
    }

    public String getExtSecAccntId()
    {
        return extSecAccntId;
    }

    public void setExtSecAccntId(String extSecAccntId)
    {
        this.extSecAccntId = extSecAccntId;
    }

    public String getMarket()
    {
        return market;
    }

    public void setMarket(String market)
    {
        this.market = market;
    }

    public final IntegerProperty filledQtyProperty() {
        return this.filledQty;
    }
    /**
     * For XBond contexts, this is the source value divided by 10,000,000 with the remainder
     * dropped.
     */
    public final int getFilledQty() {
        return this.filledQtyProperty().get();
    }
    public final void setFilledQty(final int filledQty) {
        this.filledQtyProperty().set(filledQty);
    }

    public double getBidQty1() {
        return bidQty1;
    }

    public void setBidQty1(double bidQty1) {
        this.bidQty1 = bidQty1;
    }


    /**
     * Holds the type raw text copied during custom parsing or copying, except on serialized loads,
     * which take the stored customBs.
     */
    public String getCustomBs() {
        return customBs;
    }

    public void setCustomBs(String customBs) {
        this.customBs = customBs;
    }

    /**
     * Holds the custom bid formula's trailing number times 100.
     */
    public double getBidSpread() {
        return bidSpread;
    }

    public void setBidSpread(double bidSpread) {
        this.bidSpread = bidSpread;
    }

    public double getAskSpread() {
        return askSpread;
    }

    public void setAskSpread(double askSpread) {
        this.askSpread = askSpread;
    }

    /**
     * Holds the custom bid slip times 100.
     */
    public double getBidPriceSlip() {
        return bidPriceSlip;
    }

    public void setBidPriceSlip(double bidPriceSlip) {
        this.bidPriceSlip = bidPriceSlip;
    }

    public double getOfferPriceSlip() {
        return offerPriceSlip;
    }

    public void setOfferPriceSlip(double offerPriceSlip) {
        this.offerPriceSlip = offerPriceSlip;
    }

    /**
     * Holds the custom maximum fill divided by 1E7, the same value dealLimit receives.
     */
    public double getMaxDeal() {
        return maxDeal;
    }

    public void setMaxDeal(double maxDeal) {
        this.maxDeal = maxDeal;
    }

    public double getBidQty() {
        return bidQty;
    }

    public void setBidQty(double bidQty) {
        this.bidQty = bidQty;
    }

    public double getAskQty() {
        return askQty;
    }

    public void setAskQty(double askQty) {
        this.askQty = askQty;
    }

    public XBond getHedgeContract() {
        return hedgeContract;
    }

    public void setHedgeContract(XBond hedgeContract) {
        this.hedgeContract = hedgeContract;
    }

    public String getBidHedgePriceFormula() {
        return bidHedgePriceFormula;
    }

    public void setBidHedgePriceFormula(String bidHedgePriceFormula) {
        this.bidHedgePriceFormula = bidHedgePriceFormula;
    }

    public String getOfferHedgePriceFormula() {
        return offerHedgePriceFormula;
    }

    public void setOfferHedgePriceFormula(String offerHedgePriceFormula) {
        this.offerHedgePriceFormula = offerHedgePriceFormula;
    }

    public int getMarketMakingCount() {
        return marketMakingCount;
    }

    public void setMarketMakingCount(int marketMakingCount) {
        this.marketMakingCount = marketMakingCount;
    }

    public int getHedgeCount() {
        return hedgeCount;
    }

    public void setHedgeCount(int hedgeCount) {
        this.hedgeCount = hedgeCount;
    }

    /**
     * Holds the hedge timeout divided by 1000 with the remainder dropped.
     */
    public int getTimeoutFill() {
        return timeoutFill;
    }

    public void setTimeoutFill(int timeoutFill) {
        this.timeoutFill = timeoutFill;
    }

    /**
     * Holds the hedge stop-loss value times 100.
     */
    public double getStoplossFill() {
        return stoplossFill;
    }

    public void setStoplossFill(double stoplossFill) {
        this.stoplossFill = stoplossFill;
    }
    
    
    public final DoubleProperty dealLimitProperty() {
	return this.dealLimit;
    }
    
    
    /**
     * This is a double, unlike qty: the custom parser stores a fractional value here, while the
     * XBond parser stores a whole number.
     */
    public final double getDealLimit() {
	return this.dealLimitProperty().get();
    }
    
    
    public final void setDealLimit(final double dealLimit) {
	this.dealLimitProperty().set(dealLimit);
    }

    /**
     * True when the last sign in the custom bid formula is "-". False when it is "+" or when there
     * is no sign.
     */
    public boolean isAttackBuy() {
        return attackBuy;
    }

    public void setAttackBuy(boolean attackBuy) {
        this.attackBuy = attackBuy;
    }

    /**
     * True when the last sign in the custom offer formula is "+". False when it is "-" or when
     * there is no sign.
     */
    public boolean isAttackSell() {
        return attackSell;
    }

    public void setAttackSell(boolean attackSell) {
        this.attackSell = attackSell;
    }

    

    public String getBidRefPriceFormula() {
        return bidRefPriceFormula;
    }

    public void setBidRefPriceFormula(String bidRefPriceFormula) {
        this.bidRefPriceFormula = bidRefPriceFormula;
    }

    public String getOfferRefPriceFormula() {
        return offerRefPriceFormula;
    }

    public void setOfferRefPriceFormula(String offerRefPriceFormula) {
        this.offerRefPriceFormula = offerRefPriceFormula;
    }
    public final ObjectProperty<MxNode> cancelTypeProperty() {
	return this.cancelType;
    }
    /**
     * Returns the node whose raw text is "true" or "false" after a custom parse.
     */
    public final MxNode getCancelType() {
	return this.cancelTypeProperty().get();
    }
    public final void setCancelType(final MxNode cancelType) {
	this.cancelTypeProperty().set(cancelType);
    }

    public String getBidUpLimit() {
        return bidUpLimit;
    }

    public void setBidUpLimit(String bidUpLimit) {
        this.bidUpLimit = bidUpLimit;
    }

    public String getBidFloorLimit() {
        return bidFloorLimit;
    }

    public void setBidFloorLimit(String bidFloorLimit) {
        this.bidFloorLimit = bidFloorLimit;
    }

    public String getOfferUpLimit() {
        return offerUpLimit;
    }

    public void setOfferUpLimit(String offerUpLimit) {
        this.offerUpLimit = offerUpLimit;
    }

    public String getOfferFloorLimit() {
        return offerFloorLimit;
    }

    public void setOfferFloorLimit(String offerFloorLimit) {
        this.offerFloorLimit = offerFloorLimit;
    }
    
    
    

    public static void main(String[] args) {
        String formula = "[180021].ASK_2+[180021].BID_2-0.0001";
        int index = formula.lastIndexOf("[+]|[-]");
        System.out.println(index);
    }
    /**
     * Bid and offer yield and price are display strings that only update(XBondStrategy) copies in.
     */
    public final StringProperty yieldBidProperty() {
	return this.yieldBid;
    }
    public final String getYieldBid() {
	return this.yieldBidProperty().get();
    }
    public final void setYieldBid(final String yieldBid) {
	this.yieldBidProperty().set(yieldBid);
    }
    public final StringProperty yieldOfferProperty() {
	return this.yieldOffer;
    }
    public final String getYieldOffer() {
	return this.yieldOfferProperty().get();
    }
    public final void setYieldOffer(final String yieldOffer) {
	this.yieldOfferProperty().set(yieldOffer);
    }
    public final StringProperty priceBidProperty() {
	return this.priceBid;
    }
    public final String getPriceBid() {
	return this.priceBidProperty().get();
    }
    public final void setPriceBid(final String priceBid) {
	this.priceBidProperty().set(priceBid);
    }
    public final StringProperty priceOfferProperty() {
	return this.priceOffer;
    }
    public final String getPriceOffer() {
	return this.priceOfferProperty().get();
    }
    public final void setPriceOffer(final String priceOffer) {
	this.priceOfferProperty().set(priceOffer);
    }

}
