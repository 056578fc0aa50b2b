/*
 * Models one security row of an algorithmic order's execution detail and keeps most values in
 * JavaFX properties so table cells can bind to them. update(Object) picks an overload by runtime
 * type. Another instance supplies the trade figures; a JsonArray is parsed column by column into
 * market, accounts, side, volumes, ratios and status; an MEvent supplies portfolio and account
 * data from its extra_fields. The MEvent path sets evaluationVersion, which the JsonArray path
 * reads to choose how columns 7 and 8 are laid out, so applying the event first changes how later
 * rows are parsed. Equality and hashing use only id and secId.
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.core.MEvent;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class AlgoStrategyDetails extends MxObject {

    private StringProperty id = new SimpleStringProperty("");

    private StringProperty secId = new SimpleStringProperty("");
    
    /**
     * Plain field, not a property; it is set only from the first '#' part of column 8 when
     * evaluationVersion is "2".
     */
    private String secType = "";

    private StringProperty secName = new SimpleStringProperty("");

    private StringProperty market = new SimpleStringProperty("");
    
    /**
     * Created without an initial value, so getSide returns null until an update or setSide runs.
     */
    private StringProperty side = new SimpleStringProperty();

    private DoubleProperty orderVol = new SimpleDoubleProperty(0);

    private DoubleProperty deal = new SimpleDoubleProperty(0);

    private DoubleProperty avgPrice = new SimpleDoubleProperty(0);

    /**
     * Holds the execution ratio as text, already scaled to a percentage by update(JsonElement).
     */
    private StringProperty exeDeal = new SimpleStringProperty("");

    private StringProperty investorId = new SimpleStringProperty("");
    
    private DoubleProperty priceLmt = new SimpleDoubleProperty(0);
    
    /**
     * Starts as a bare MxNode. Only the no-argument constructor swaps in one from MxNodeFactory,
     * and the JSON update writes the raw status text into whichever node is current.
     */
    private ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>(new MxNode());
    
    private StringProperty remark = new SimpleStringProperty("");
    
    private StringProperty fundAccntId = new SimpleStringProperty("");
    
    private StringProperty secAccntId = new SimpleStringProperty("");
    // 子基金账户代码
    private String subFundId = "";
    
    // 子证券账户代码
    private String subSecId = "";
    
    private String portfolioId = "";
    
    private StringProperty portfolioName = new SimpleStringProperty("");
    
    /**
     * The value "2" selects the layout where column 7 is a '#'-marked price limit and column 8 may
     * carry a separate security account. Any other value, including the default empty string,
     * reads column 7 as '#'-separated account and portfolio fields.
     */
    private String evaluationVersion = "";
    
    /**
     * True when column 4 is "01"; side holds the display label while this holds the flag.
     */
    private boolean isBuy = true;
    
    private StringProperty other = new SimpleStringProperty("");

    public AlgoStrategyDetails() {
        MxNode node = MxNodeFactory.create("algo_exec_status");
        setStatus(node);
    }
    /**
     * Leaves status as the plain MxNode from the field initializer, unlike the no-argument
     * constructor.
     */
    public AlgoStrategyDetails(String orderId) {
        setId(orderId);
    }

    public final StringProperty idProperty() {
        return id;
    }

    public final String getId() {
        return idProperty().get();
    }

    public final void setId(String id) {
        idProperty().set(id);
    }

    public final StringProperty secIdProperty() {
        return secId;
    }

    public final String getSecId() {
        return secIdProperty().get();
    }

    public final void setSecId(String secId) {
        secIdProperty().set(secId);
    }

    public final StringProperty secNameProperty() {
        return secName;
    }

    public final String getSecName() {
        return secNameProperty().get();
    }

    public final void setSecName(String secName) {
        secNameProperty().set(secName);
    }

    public final DoubleProperty dealProperty() {
        return deal;
    }

    public final double getDeal() {
        return dealProperty().get();
    }

    public final void setDeal(double deal) {
        dealProperty().set(deal);
    }

    /**
     * 用于在UI上显示其他描述性信息
     * 
     * @return
     */
    public final StringProperty otherProperty() {
        return other;
    }

    /**
     * 用于在UI上显示其他描述性信息
     * 
     * @return
     */
    public final String getOther() {
        return otherProperty().get();
    }

    /**
     * 用于在UI上显示其他描述性信息
     */
    public final void setOther(String other) {
        otherProperty().set(other);
    }

    /**
     * Dispatches on the runtime type; an object of any other type, or null, is ignored without
     * error.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void update(Object obj) {
        if (obj instanceof AlgoStrategyDetails) {
            AlgoStrategyDetails details = AlgoStrategyDetails.class.cast(obj);
            update(details);
        } else if (obj instanceof JsonElement) {
            JsonElement bsk = JsonElement.class.cast(obj);
            update(bsk);
        }else if(obj instanceof MEvent){
            update(MEvent.class.cast(obj));
        }
    }

    /**
     * Copies only the trade figures, the side and the buy flag; id, market, accounts, portfolio,
     * price limit, status and remark keep their current values.
     */
    private void update(AlgoStrategyDetails obj) {
        secId.set(obj.getSecId());
        side.set(obj.getSide());
        orderVol.set(obj.getOrderVol());
        deal.set(obj.getDeal());
        exeDeal.set(obj.getExeDeal());
        avgPrice.set(obj.getAvgPrice());
        setBuy(obj.isBuy());
    }

    /** 更新单元格值  **/
    private void update(JsonElement json) {

        // Reads a positional row: 0 market code, 1 security id, 2 security account, 3 order
        // volume, 4 side code, 7 and 8 '#'-joined strings, 9 deal, 10 execution ratio, 12 average
        // price, and optionally 15 status and 16 remark. A non-array element throws
        // IllegalStateException, and a row shorter than 13 entries throws
        // IndexOutOfBoundsException.
        JsonArray arr = json.getAsJsonArray();

        // Only "1" maps to XSHG; every other code becomes XSHE.
        String market = arr.get(0).getAsString().equals("1") ? "XSHG" : "XSHE";
        String secId = arr.get(1).getAsString();

        setMarket(market);
        setSecId(secId);
        
        String secAccntId = arr.get(2).getAsString();
        
        // Split once here because the version branch and the repo check below both use it. split
        // drops trailing empty parts, so "A#110#" yields two parts, and an empty string still
        // yields one part.
        String[] reserved2 = arr.get(8).getAsString().split("#");
        if(getEvaluationVersion().equals("2")) {
            // A non-empty third part becomes the security account and column 2 is kept as the sub
            // account; otherwise column 2 is the security account.
            if (reserved2.length>=3 && !reserved2[2].isEmpty()){
                setSubSecId(secAccntId);
                setSecAccntId(reserved2[2]);
            } else {
                setSecAccntId(secAccntId);
            }
            
            if (reserved2.length >=1) {
                setSecType(reserved2[0]);
            }
            
            String price_lmt = arr.get(7).getAsString();
            
            // Column 7 holds the limit price marked with '#'. For side code "02" the text must
            // start with '#', and for any other code it must end with it, so "10.5#" with code
            // "01" gives 10.5. Without the expected mark, priceLmt is left unchanged; replace
            // strips every '#', not only the mark.
            if("02".equals(arr.get(4).getAsString())) {
                if(price_lmt != null && price_lmt.startsWith("#")) {
                    price_lmt = price_lmt.replace("#", "");
                    setPriceLmt(StringUtils.parseDouble(price_lmt));
                }
            } else {
                if(price_lmt != null && price_lmt.endsWith("#")) {
                    price_lmt = price_lmt.replace("#", "");
                    setPriceLmt(StringUtils.parseDouble(price_lmt));
                }
            }
            
        } else {
            
            // 除出资人外的账户信息
            String fund_sec = arr.get(7).getAsString();
            // Parts are taken in pairs, so "F#S#SF" (three parts) sets only fundAccntId and
            // secAccntId; fields whose pair is incomplete keep their previous values.
            String[] fs = fund_sec.split("#");
            if(fs.length >= 2) {
                setFundAccntId(fs[0]);
                setSecAccntId(fs[1]);
            }
            if(fs.length >= 4) {
                setSubFundId(fs[2]);
                setSubSecId(fs[3]);
            }
            if(fs.length >= 6) {
                setPortfolioId(fs[4]);
                setPortfolioName(fs[5]);
            }
        }
        
        // 业务类型 110 表示回购
        boolean isRepo = reserved2.length >= 2 && reserved2[1].equals("110");
        
        // Any side code other than "01" counts as a sell.
        boolean isBuy = "01".equals(arr.get(4).getAsString());
        
        // Combines the repo flag with isBuy to pick one of four side labels.
        if(isRepo) {
            side.set(isBuy?"正回购":"逆回购");
        } else {
            side.set(isBuy?"买入":"卖出");
        }
        setBuy(isBuy);
        orderVol.set(arr.get(3).getAsDouble());
        deal.set(arr.get(9).getAsDouble());
        
        // The ratio arrives as a fraction and is multiplied by 100, then rounded half-up to two
        // places by convert; 0.5 becomes 50.0 before formatting.
        double exe = arr.get(10).getAsDouble();
        
        // 统一表示百分比数值
        exeDeal.set(convert(exe*100.0, 2));
        
        // Rounds by scaling: 12.34567 × 10000 = 123456.7, Math.round gives 123457, and dividing
        // back gives 12.3457.
        double avg = arr.get(12).getAsDouble();
        // 保留四位小数
        avgPrice.set(Math.round(avg * 10000) / 10000.0); 
        
        // Status and remark are optional trailing columns, read only when the row is long enough;
        // otherwise they keep their prior values.
        if(arr.size() >= 16) {
            String status = arr.get(15).getAsString();
            getStatus().setRaw(status);
        }
        if(arr.size() >= 17) {
            String remark = arr.get(16).getAsString();
            setRemark(remark);
        }
    }
    
    /**
     * A null parse of extra_fields skips both JSON blocks, and only the final biz_acct assignment
     * still runs.
     */
    private void update(MEvent event) {
        String extra = event.getStr("extra_fields");
        JsonObject json = new Gson().fromJson(extra, JsonObject.class);
        
        if(json != null && json.get("gateway_data") != null) {
            // Only parts 3 and 4 of gateway_data are used; a shorter list leaves portfolioId and
            // subFundId as they were.
            String[] temp = json.get("gateway_data").getAsString().split("#");
            // 组合ID
            if(temp.length >= 4) {
                setPortfolioId(temp[3]);
            }
            // 组合子账户代码
            if(temp.length >= 5) {
                setSubFundId(temp[4]);
            }
        }
        
        if(json != null && json.get("remark") != null) {
            String remark = json.get("remark").getAsString();
            if(!remark.isEmpty()) {
                JsonObject jsonRemark = new Gson().fromJson(remark, JsonObject.class);
                if(jsonRemark.get("portfolio_name") != null) {
                    setPortfolioName(jsonRemark.get("portfolio_name").getAsString());
                }
                // investorId in remark fills fundAccntId. evaluation_version is the only input in
                // this class that sets the version used by the row parser.
                if(jsonRemark.get("investorId") != null) {
                    setFundAccntId(jsonRemark.get("investorId").getAsString());
                }
                if(jsonRemark.get("evaluation_version") != null) {
                    setEvaluationVersion(jsonRemark.get("evaluation_version").getAsString());
                }
            }
        }
        
        // Runs last, so biz_acct overrides earlier values. With both portfolio id and name present
        // it replaces the subFundId taken from gateway_data; otherwise it replaces the fundAccntId
        // taken from investorId.
        if(!getPortfolioId().isEmpty() && !getPortfolioName().isEmpty()) {
            setSubFundId(event.getStr("biz_acct"));
        } else {
            setFundAccntId(event.getStr("biz_acct"));
        }
        
    }
    
    /**
     * Rounds num half-up to scale places through BigDecimal, then formats the double with
     * StringUtils.toStr at the same scale.
     */
    private String convert(double num, int scale) {
        BigDecimal big = new BigDecimal(num);
        // 四舍五入保留 scale 位小数
        double decimal = big.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
        return StringUtils.toStr((decimal), (scale));
    }

    public final StringProperty sideProperty() {
        return side;
    }

    public final String getSide() {
        return sideProperty().get();
    }

    public final void setSide(String side) {
        sideProperty().set(side);
    }

    public final DoubleProperty orderVolProperty() {
        return orderVol;
    }

    public final double getOrderVol() {
        return orderVolProperty().get();
    }

    public final void setOrderVol(double orderVol) {
        orderVolProperty().set(orderVol);
    }

    public final StringProperty exeDealProperty() {
        return exeDeal;
    }

    public final String getExeDeal() {
        return exeDealProperty().get();
    }

    public final void setExeDeal(String exeDeal) {
        exeDealProperty().set(exeDeal);
    }

    public final StringProperty investorIdProperty() {
        return investorId;
    }

    public final String getInvestorId() {
        return investorIdProperty().get();
    }

    public final void setInvestorId(String investorId) {
        investorIdProperty().set(investorId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
        result = prime * result + ((secId.get() == null) ? 0 : secId.get().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AlgoStrategyDetails other = (AlgoStrategyDetails) obj;
        if (id.get() == null) {
            if (other.id.get() != null) return false;
        } else if (!id.get().equals(other.id.get())) return false;
        if (secId.get() == null) {
            if (other.secId.get() != null) return false;
        } else if (!secId.get().equals(other.secId.get())) return false;
        return true;
    }

    public final DoubleProperty avgPriceProperty() {
        return avgPrice;
    }

    public final double getAvgPrice() {
        return avgPriceProperty().get();
    }

    public final void setAvgPrice(double avgPrice) {
        avgPriceProperty().set(avgPrice);
    }

    public final StringProperty marketProperty() {
        return market;
    }

    public final String getMarket() {
        return marketProperty().get();
    }

    public final void setMarket(String market) {
        marketProperty().set(market);
    }

    public final StringProperty fundAccntIdProperty() {
        return fundAccntId;
    }

    public final String getFundAccntId() {
        return fundAccntIdProperty().get();
    }

    public final void setFundAccntId(String fundAccntId) {
        this.fundAccntIdProperty().set(fundAccntId);
    }

    public final StringProperty secAccntIdProperty() {
        return secAccntId;
    }

    public final String getSecAccntId() {
        return secAccntIdProperty().get();
    }

    public final void setSecAccntId(String secAccntId) {
        this.secAccntIdProperty().set(secAccntId);
    }

    /**
     * subFundId, subSecId, portfolioId, evaluationVersion and secType are plain fields, so UI
     * bindings do not observe changes to them.
     */
    public String getSubFundId() {
        return subFundId;
    }

    public void setSubFundId(String subFundId) {
        this.subFundId = subFundId;
    }

    public String getSubSecId() {
        return subSecId;
    }

    public void setSubSecId(String subSecId) {
        this.subSecId = subSecId;
    }
    
    
    public final String getPortfolioId() {
        return portfolioId;
    }

    public final void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    
    public final StringProperty portfolioNameProperty() {
        return portfolioName;
    }

    public final String getPortfolioName() {
        return portfolioNameProperty().get();
    }

    public final void setPortfolioName(String portfolioName) {
        this.portfolioNameProperty().set(portfolioName);
    }

    public String getEvaluationVersion() {
        return evaluationVersion;
    }

    public void setEvaluationVersion(String evaluationVersion) {
        this.evaluationVersion = evaluationVersion;
    }

    /**
     * Set only by the version "2" row layout when column 7 carries the expected '#' mark;
     * otherwise it stays at its last value, initially 0.
     */
    public DoubleProperty priceLmtProperty() {
        return priceLmt;
    }

    public double getPriceLmt() {
        return priceLmtProperty().get();
    }

    public void setPriceLmt(double priceLmt) {
        priceLmtProperty().set(priceLmt);
    }

    public String getSecType() {
        return secType;
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    public final ObjectProperty<MxNode> statusProperty() {
        return status;
    }

    public final MxNode getStatus() {
        return statusProperty().get();
    }

    public final void setStatus(MxNode status) {
        statusProperty().set(status);
    }

    public final StringProperty remarkProperty() {
        return remark;
    }

    public final String getRemark() {
        return remarkProperty().get();
    }

    public final void setRemark(String remark) {
        remarkProperty().set(remark);
    }

    public boolean isBuy() {
        return isBuy;
    }

    public void setBuy(boolean isBuy) {
        this.isBuy = isBuy;
    }
    
    
}
