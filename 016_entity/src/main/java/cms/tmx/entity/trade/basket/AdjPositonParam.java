/*
 * Holds the settings for a basket position adjustment and fills them from a trading event. update
 * reads the account from biz_acct and parses extra_fields as JSON. The remark member of that JSON
 * is itself a JSON string, so it is parsed a second time to get the adjustment, impact and basket
 * fields. Timing, slicing, depth and fund-control values come straight from the outer object. Keys
 * missing from remark keep their current values, with three exceptions: adj_way_value falls back
 * to 1, and basket and algoParam are replaced with new objects on every call.
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.core.MEvent;
import cms.tmx.entity.trade.AlgoParam;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class AdjPositonParam{

    /**
     * Defaults to 1; update overwrites it from remark.adj_type only when that key is present.
     */
    private int adjType = 1;
    
    /**
     * Can only still be 0 after update if remark had no adj_way key, because update turns an
     * incoming 0 into 1.
     */
    private int adjWay = 0;
    
    private double adjWayValue = 0;
    
    private Basket basket = null;
    
    private int adjScale = 0;
    
    private AlgoParam algoParam = null;
    
    private boolean controlMoney = false;
    
    private double money = 0; 
    
    private boolean controlImpact = false;
    
    /**
     * Filled from remark.control_impact, while the matching flag controlImpact comes from
     * remark.control_boolean.
     */
    private double percent = 0;
    
    private String accntId = "";
    
    private String portfolioId = "";

    public int getAdjType() {
        return adjType;
    }

    public void setAdjType(int adjType) {
        this.adjType = adjType;
    }

    public int getAdjWay() {
        return adjWay;
    }

    public void setAdjWay(int adjWay) {
        this.adjWay = adjWay;
    }

    public Basket getBasket() {
        return basket;
    }

    public void setBasket(Basket basket) {
        this.basket = basket;
    }

    public int getAdjScale() {
        return adjScale;
    }

    public void setAdjScale(int adjScale) {
        this.adjScale = adjScale;
    }

    public AlgoParam getAlgoParam() {
        return algoParam;
    }

    public void setAlgoParam(AlgoParam algoParam) {
        this.algoParam = algoParam;
    }


    public boolean isControlMoney() {
        return controlMoney;
    }

    public void setControlMoney(boolean controlMoney) {
        this.controlMoney = controlMoney;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public boolean isControlImpact() {
        return controlImpact;
    }

    public void setControlImpact(boolean controlImpact) {
        this.controlImpact = controlImpact;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public String getAccntId() {
        return accntId;
    }

    public void setAccntId(String accntId) {
        this.accntId = accntId;
    }

    
    public String getPortfolioId() {
        return portfolioId;
    }

    /**
     * Sets the value returned by getPortfolioId; update writes the same field from
     * remark.portfolio_name.
     */
    public void setPortfolio_id(String portfolio_id) {
        this.portfolioId = portfolio_id;
    }

    public double getAdjWayValue() {
        return adjWayValue;
    }

    public void setAdjWayValue(double adjWayValue) {
        this.adjWayValue = adjWayValue;
    }

    /**
     * extra_fields must parse to a JSON object holding a string remark plus start_time, end_time,
     * numSlice, order_depth, sweep_ratio, withdraw_interval, fund_control and extra_fund. A
     * missing key makes get return null and the chained call throw NullPointerException, and
     * fields assigned before that point stay changed.
     */
    public void update(MEvent event){
        accntId = event.getStr("biz_acct");
        String extra = event.getStr("extra_fields");
        JsonObject json = new Gson().fromJson(extra, JsonObject.class);
        
        String p = json.get("remark").getAsString();
        
        // Every read from the parsed remark below checks it for null first, so a null parse result
        // only skips those fields.
        JsonObject remark = new Gson().fromJson(p, JsonObject.class);
        
        if(remark != null && remark.get("portfolio_name") != null){
            portfolioId = remark.get("portfolio_name").getAsString();
        }
        
        if(remark != null && remark.get("adj_type") != null){
            adjType = remark.get("adj_type").getAsInt();
        }
        
        if(remark != null && remark.get("adj_way") != null){
            // A zero adj_way is stored as 1, so adjWay never receives 0 from an event; any other
            // value, negatives included, passes through unchanged.
            if(remark.get("adj_way").getAsInt() == 0){
                adjWay =  1 ;
            }else{
                adjWay = remark.get("adj_way").getAsInt();
            }
        }
        
        // Unlike the other keys, a missing adj_way_value resets the value to 1 instead of keeping
        // the previous one; with no remark at all it stays as it was.
        if(remark != null){
            if(remark.get("adj_way_value") != null){
                adjWayValue =  remark.get("adj_way_value").getAsDouble();
            }else if(remark.get("adj_way_value") == null){
                adjWayValue =  1;
            }
        }
        
        if(remark != null && remark.get("adj_scale") != null){
            adjScale = remark.get("adj_scale").getAsInt();
        }
        if(remark != null && remark.get("control_impact") != null){
            percent = remark.get("control_impact").getAsDouble();
        }
        if(remark != null && remark.get("control_boolean") != null){
            controlImpact = remark.get("control_boolean").getAsBoolean();
        }
        
        // A fresh Basket is built on every call, so any basket set earlier is dropped even when
        // remark has no basket keys; the new one carries only id and name.
        basket = new Basket();
        if(remark != null && remark.get("basket_id") != null){
            String basketId = remark.get("basket_id").getAsString();
            basket.setId(basketId);
        }
        if(remark != null && remark.get("basket_name") != null){
            String basketName = remark.get("basket_name").getAsString();
            basket.setName(basketName);
        }        
        
        algoParam = new AlgoParam();
        // Times are cut by position: characters 0–2 give the hour and 2–4 the minute, so "0930"
        // gives 9 and 30. A string shorter than four characters throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String startTime = json.get("start_time").getAsString();
        String endTime = json.get("end_time").getAsString();
        algoParam.setStartHour(Integer.parseInt(startTime.substring(0, 2)));
        algoParam.setStartMinute(Integer.parseInt(startTime.substring(2, 4)));
        algoParam.setEndHour(Integer.parseInt(endTime.substring(0, 2)));
        algoParam.setEndMinute(Integer.parseInt(endTime.substring(2, 4)));
        algoParam.setSlice(json.get("numSlice").getAsInt());
        algoParam.setDepth(json.get("order_depth").getAsInt());
        algoParam.setPercentDepth(json.get("sweep_ratio").getAsDouble());
        algoParam.setDelay(json.get("withdraw_interval").getAsInt());
        
        // fund_control and extra_fund are read from the outer object, not from remark, and both
        // must be present.
        controlMoney = json.get("fund_control").getAsBoolean();
        money = json.get("extra_fund").getAsDouble();
    }
    

}
