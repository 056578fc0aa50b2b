/*
 * Holds one fund account as a set of JavaFX observable properties plus a few plain fields, and
 * refreshes them from several server and local sources. The public update(Object) checks the
 * runtime type of its argument and hands it to a private overload for that source: an external
 * account record, another FundAccount, Sofp, Position, XtSofp or CashAccnt. Each overload writes
 * only its own subset of fields, and every branch except CashAccnt then calls the inherited
 * changed(). The separate public updateCash fills identity fields from a CashAccnt and replaces
 * the status node. Equality and hashing depend on extAccntId alone, and isNewFrame classifies
 * accounts by counterId.
 */
package cms.tmx.entity;

import cms.tmx.datatype.message.PAccount;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.query.Sofp;
import cms.tmx.http.query.marginxt.XtSofp;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.CounterNameUtils;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 资金账户.
 */
public class FundAccount extends MxChgSelObj {
    /** 协议状态：已同意. */
    public static final int ACCEPTED_RISK_AGREEMENT = 1;
    /**
     * Only this field takes part in equals and hashCode, so it serves as the account's identity;
     * it starts as the empty string.
     */
    private StringProperty extAccntId = new SimpleStringProperty("");
    /**
     * A plain String, not a property, so nothing can bind to it; the external-record update sets
     * it equal to extAccntId, while the copy path carries over the source's own value, so the two
     * can differ after a copy.
     */
    private String oldExtAccntId = "";
    /**
     * Set to true by both CashAccnt paths, and otherwise changed only by its setter or by copying
     * from another FundAccount.
     */
    private boolean newAccntIdFlag = false; //是否使用新账号
    private StringProperty parentId = new SimpleStringProperty("");
    private StringProperty currencyId = new SimpleStringProperty("");
    private StringProperty market = new SimpleStringProperty("");
    private StringProperty marketGrp = new SimpleStringProperty("");
    /**
     * The status node starts out null. It must be set, for example through setStatus or
     * updateCash, before the FundAccount copy path that calls getStatus().setRaw runs.
     */
    private ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>();
    /**
     * Stored exactly as received from ExtFundAccnt or CashAccnt; no bit of it is read or tested
     * anywhere in this class.
     */
    private IntegerProperty flags = new SimpleIntegerProperty();
    private StringProperty brokerId = new SimpleStringProperty("");
    private StringProperty pwd = new SimpleStringProperty("");
    private StringProperty investmarkets = new SimpleStringProperty("");
    private StringProperty investId = new SimpleStringProperty("");
    private DoubleProperty assetAmt = new SimpleDoubleProperty(); //资产金额
    private DoubleProperty newAssetAmt = new SimpleDoubleProperty(); //新资产金额
    private StringProperty accountName = new SimpleStringProperty("");
    private DoubleProperty available = new SimpleDoubleProperty(); // 可用资金
    private DoubleProperty hkAvailable = new SimpleDoubleProperty();
    private DoubleProperty withdrawQuota = new SimpleDoubleProperty(); // 可取资金
    private StringProperty productName = new SimpleStringProperty("");
    /**
     * Kept as a plain String, unlike productName, so UI bindings see productName changes but not
     * productId changes.
     */
    private String productId = "";
    private StringProperty counterId = new SimpleStringProperty("");
    private StringProperty counterName = new SimpleStringProperty("");
    /**
     * A plain int with no property wrapper; it is written from the external record and by the copy
     * path, and can be compared with ACCEPTED_RISK_AGREEMENT.
     */
    private int riskAgreement; // 协议状态
    /**
     * A plain flag that only its setter and the copy from another FundAccount change.
     */
    private boolean isNew = false;
    private boolean neeqEnable = false; // NEEQ 使能
    private boolean otcEnable = false; // 场外使能
    private boolean externalAsset = false; // 是否外部资产
    /**
     * Written by both CashAccnt paths and by the copy path; the ExtFundAccnt update leaves it
     * untouched.
     */
    private String newCashAccntId = ""; // 现金账号
    /**
     * Defaults to true, so a new object has this setting on until a copy from another FundAccount
     * or the setter turns it off.
     */
    private boolean fileOrderManualConfirm = true; // 文件下单手动确认
    //-------融资融券账户-----------
    private DoubleProperty balanceNew = new SimpleDoubleProperty();
    private DoubleProperty availableNew = new SimpleDoubleProperty();
    private DoubleProperty marginAvlNew = new SimpleDoubleProperty();
    private DoubleProperty fcreditAvlNew = new SimpleDoubleProperty();
    private DoubleProperty dcreditAvlNew = new SimpleDoubleProperty();
    private DoubleProperty ftotalDebtsNew = new SimpleDoubleProperty();
    private DoubleProperty dtotalDebtsNew = new SimpleDoubleProperty();
    private DoubleProperty totalAssetNew = new SimpleDoubleProperty();
    private DoubleProperty repayCashAvl = new SimpleDoubleProperty();
    private DoubleProperty dsaleAmtBal = new SimpleDoubleProperty();
    private DoubleProperty posBuyAvl = new SimpleDoubleProperty();

    /**
     * Fields in this group are filled by the XtSofp update and copied by the FundAccount copy
     * path.
     */
    private DoubleProperty balanceNewXt = new SimpleDoubleProperty();
    private DoubleProperty availableNewXt = new SimpleDoubleProperty();
    private DoubleProperty marginAvlNewXt = new SimpleDoubleProperty();
    private DoubleProperty fcreditAvlNewXt = new SimpleDoubleProperty();
    private DoubleProperty dcreditAvlNewXt = new SimpleDoubleProperty();
    private DoubleProperty ftotalDebtsNewXt = new SimpleDoubleProperty();
    private DoubleProperty dtotalDebtsNewXt = new SimpleDoubleProperty();
    private DoubleProperty totalAssetNewXt = new SimpleDoubleProperty();
    private DoubleProperty repayCashAvlXt = new SimpleDoubleProperty();
    private DoubleProperty dsaleAmtBalXt = new SimpleDoubleProperty();
    private DoubleProperty posBuyAvlXt = new SimpleDoubleProperty();

    /**
     * Credit fee amounts and their repayable parts, filled from XtSofp together with the org-debt
     * fields below.
     */
    private DoubleProperty creditFundFee = new SimpleDoubleProperty();
    private DoubleProperty creditStockFee = new SimpleDoubleProperty();
    private DoubleProperty creditFundFeeCanReturn = new SimpleDoubleProperty();
    private DoubleProperty creditStockFeeCanReturn = new SimpleDoubleProperty();
    private DoubleProperty ftotalOrgDebtsNewXt = new SimpleDoubleProperty();
    private DoubleProperty dtotalOrgDebtsNewXt = new SimpleDoubleProperty();

    // 盈亏查询.
    private DoubleProperty capitalization = new SimpleDoubleProperty(); //资产价值
    private DoubleProperty buyCostAmt = new SimpleDoubleProperty(); //证券买入成本
    private DoubleProperty floatPl = new SimpleDoubleProperty(); //浮动盈亏
    private DoubleProperty realPl = new SimpleDoubleProperty(); //实际盈亏
    private DoubleProperty totalPl = new SimpleDoubleProperty(); //集合总盈亏

    private StringProperty email = new SimpleStringProperty("");
    /**
     * A boxed Long, so it stays null until set, and the copy path carries a null across unchanged.
     */
    private Long emailId;

    /**
     * Uses instanceof checks in a fixed order, and only the first match runs; an argument of any
     * other type, or null, falls through every branch and leaves the account unchanged without
     * calling changed().
     */
    public void update(final Object obj) {
        if (obj instanceof PAccount.ExtFundAccnt) {
            final PAccount.ExtFundAccnt fundAccnt = PAccount.ExtFundAccnt.class.cast(obj);
            update(fundAccnt);
            changed();
        } else if (obj instanceof FundAccount) {
            final FundAccount fundAccnt = FundAccount.class.cast(obj);
            update(fundAccnt);
            changed();
        } else if (obj instanceof Sofp) {
            final Sofp sofp = Sofp.class.cast(obj);
            update(sofp);
            changed();
        } else if (obj instanceof Position) {
            final Position position = Position.class.cast(obj);
            update(position);
            changed();
        } else if (obj instanceof CashAccnt) {
            // Unlike the other branches this one does not call changed() after updating.
            update(CashAccnt.class.cast(obj));
        } else if (obj instanceof XtSofp) {
            final XtSofp sofp = XtSofp.class.cast(obj);
            update(sofp);
            changed();
        }
    }

    /**
     * Touches only the new-account flag and cash account id; every other field keeps its earlier
     * value.
     */
    private void update(final CashAccnt fundAccnt) {
        this.setNewAccntIdFlag(true);
        this.setNewCashAccntId(fundAccnt.getCashAccntId());
    }

    /**
     * Copies identity and connection fields from the cash record, including password and flags,
     * and marks the account as using a new account id; unlike update(Object) it never calls
     * changed().
     */
    public void updateCash(final CashAccnt cash) {
        this.setExtAccntId(cash.getAccntId());
        this.setNewCashAccntId(cash.getCashAccntId());
        this.setAccountName(cash.getCashAccntName());
        this.setCurrencyId(cash.getCurrencyId());
        this.setMarket(cash.getMarket());
        this.setMarketGrp(cash.getMarketGroup());
        this.setBrokerId(cash.getBrokerId());
        this.setInvestId(cash.getInvestorId());
        this.setFlags(cash.getFlags());
        this.setPwd(cash.getPassword());
        this.setNewAccntIdFlag(true);
        // Builds a fresh status node from the cash record's status, so any earlier node is swapped
        // out rather than changed in place, and bindings to the old node object keep the old
        // value.
        MxNode createNew = MxNodeFactory.createNew(
                "accnt_status", String.valueOf(cash.getStatus()));
        createNew.removeOthers(String.valueOf(cash.getStatus()));
        // After this the status is non-null, which lets a later copy from this object into another
        // FundAccount read getStatus().getRaw().
        this.setStatus(createNew);

    }

    /**
     * Updates just the two cash figures from a strategy position and leaves the margin and
     * identity fields as they were.
     */
    private void update(Position position) {
        this.setAvailable(position.getCashAvail());
        this.setWithdrawQuota(position.getCashWithDraw());
    }

    /**
     * 更新融资融券账户信息.
     * @param sofp 来自服务器的查询信息
     */
    private void update(Sofp sofp) {
        // Each field here is copied directly from the query result, apart from posBuyAvl below.
        this.setBalanceNew(sofp.getBalance());
        this.setAvailableNew(sofp.getAvailable());
        this.setMarginAvlNew(sofp.getMarginAvl());
        this.setFcreditAvlNew(sofp.getFcreditAvl());
        this.setDcreditAvlNew(sofp.getDcreditAvl());
        this.setFtotalDebtsNew(sofp.getFtotalDebts());
        this.setDtotalDebtsNew(sofp.getDtotalDebts());
        this.setTotalAssetNew(sofp.getTotalAsset());
        this.setRepayCashAvl(sofp.getRepayCashAvl());
        this.setDsaleAmtBal(sofp.getDsaleAmtBal());
        // The buyable amount is the available short-sell balance plus available funds, for example
        // 2000 + 5000 = 7000.
        this.setPosBuyAvl(sofp.getDsaleAmtBal() + sofp.getAvailable());
    }

    /**
     * Copies margin query values into the Xt field group; balanceNewXt is not among them.
     */
    private void update(XtSofp sofp) {
        this.setAvailableNewXt(sofp.getFundAvail());
        this.setMarginAvlNewXt(sofp.getMarginAvail());
        this.setFcreditAvlNewXt(sofp.getCreditFundAvailQuota());
        this.setDcreditAvlNewXt(sofp.getCreditStockAvailQuota());
        this.setFtotalDebtsNewXt(sofp.getCreditFundDebt());
        this.setDtotalDebtsNewXt(sofp.getCreditStockDebt());
        this.setFtotalOrgDebtsNewXt(sofp.getCreditFundOrgDebt());
        this.setDtotalOrgDebtsNewXt(sofp.getCreditStockOrgDebt());
        this.setTotalAssetNewXt(sofp.getTotalAsset());
        this.setRepayCashAvlXt(sofp.getRepayFundAvail());
        this.setDsaleAmtBalXt(sofp.getAvailSellBalance());
        // This sum uses the total sell balance, not the available sell balance stored in
        // dsaleAmtBalXt, plus available funds, for example 3000 + 10000 = 13000.
        this.setPosBuyAvlXt(sofp.getTotalSellBalance() + sofp.getFundAvail());

        this.setCreditFundFee(sofp.getCreditFundFee());
        this.setCreditStockFee(sofp.getCreditStockFee());
        this.setCreditFundFeeCanReturn(sofp.getCreditFundRepayableFee());
        this.setCreditStockFeeCanReturn(sofp.getCreditStockRepayableFee());
    }

    /**
     * 根据外部系统中传入的{@link PAccount.ExtFundAccnt}更新内部资金账户相应值.
     * @param fundAccnt          外部系统中资金记录
     */
    private void update(final PAccount.ExtFundAccnt fundAccnt) {
        // Both the current and the old account id receive the same incoming value, so right after
        // this update they match.
        setExtAccntId(fundAccnt.getExtAccntId());
        setOldExtAccntId(fundAccnt.getExtAccntId());
        setParentId(fundAccnt.getParentAccntId());
        setCurrencyId(fundAccnt.getCurrencyId());
        setMarket(fundAccnt.getMarket());
        setMarketGrp(fundAccnt.getMarketGrp());
        // When no status node exists yet one is created from the record's status; an existing node
        // is reused, so objects bound to it see the new value.
        if (getStatus() == null) {
            setStatus(MxNodeFactory.createNew("accnt_status", Integer.toString(fundAccnt.getStatus())));
        }
        // Runs in both cases, so the raw status always ends up equal to the record's status,
        // whether the node is new or reused.
        getStatus().setRaw(Integer.toString(fundAccnt.getStatus()));
        setFlags(fundAccnt.getFlags());
        setBrokerId(fundAccnt.getBrokerId());
        setPwd(fundAccnt.getPassword());
        setInvestmarkets(fundAccnt.getInvestableMarkets());
        setInvestId(fundAccnt.getInvestorId());
        // The display account name comes from the settlement bank name in the external record.
        setAccountName(fundAccnt.getSettlementBankName());
        setRiskAgreement(fundAccnt.getRiskAgreement());
        setProductName(fundAccnt.getProductName());
        setProductId(fundAccnt.getProductId());
        setCounterId(fundAccnt.getCounterId());
        // Must follow setInvestId and setCounterId, because the counter name is looked up from
        // those two values just written; moving it earlier would use stale ids.
        setCounterName(CounterNameUtils.getCounterName(this.getInvestId(),
                this.getCounterId()));
    }

    /**
     * Copies every listed field from another account into this one and keeps this object's
     * identity, so listeners on this object's properties see the new values.
     */
    private void update(FundAccount fundAccnt) {
        this.setNewAccntIdFlag(fundAccnt.isNewAccntIdFlag());
        this.setNeeqEnable(fundAccnt.isNeeqEnable());
        this.setOtcEnable(fundAccnt.isOtcEnable());
        this.setFileOrderManualConfirm(fundAccnt.isFileOrderManualConfirm());
        this.setNewCashAccntId(fundAccnt.getNewCashAccntId());
        this.setExtAccntId(fundAccnt.getExtAccntId());
        this.setOldExtAccntId(fundAccnt.getOldExtAccntId());
        this.setParentId(fundAccnt.getParentId());
        this.setCurrencyId(fundAccnt.getCurrencyId());
        this.setMarket(fundAccnt.getMarket());
        this.setMarketGrp(fundAccnt.getMarketGrp());
        // Only the raw value is copied into this object's existing status node, so both this
        // object and the source must already have a non-null status node.
        this.getStatus().setRaw(fundAccnt.getStatus().getRaw());
        this.setFlags(fundAccnt.getFlags());
        this.setBrokerId(fundAccnt.getBrokerId());
        this.setPwd(fundAccnt.getPwd());
        this.setInvestmarkets(fundAccnt.getInvestmarkets());
        this.setInvestId(fundAccnt.getInvestId());
        this.setAssetAmt(fundAccnt.getAssetAmt()); // 资产金额
        this.setAccountName(fundAccnt.getAccountName());
        this.setExternalAsset(fundAccnt.isExternalAsset());
        this.setRiskAgreement(fundAccnt.getRiskAgreement());
        this.setProductName(fundAccnt.getProductName());
        this.setProductId(fundAccnt.getProductId());
        this.setCounterId(fundAccnt.getCounterId());
        this.setCounterName(fundAccnt.getCounterName());
        this.setNew(fundAccnt.isNew());
        this.setAvailable(fundAccnt.getAvailable());
        this.setHkAvailable(fundAccnt.getHkAvailable());
        this.setWithdrawQuota(fundAccnt.getWithdrawQuota());
        this.setBalanceNew(fundAccnt.getBalanceNew());
        this.setAvailableNew(fundAccnt.getAvailableNew());
        this.setMarginAvlNew(fundAccnt.getMarginAvlNew());
        this.setFcreditAvlNew(fundAccnt.getFcreditAvlNew());
        this.setDcreditAvlNew(fundAccnt.getDcreditAvlNew());
        this.setFtotalDebtsNew(fundAccnt.getFtotalDebtsNew());
        this.setDtotalDebtsNew(fundAccnt.getDtotalDebtsNew());
        this.setTotalAssetNew(fundAccnt.getTotalAssetNew());
        this.setRepayCashAvl(fundAccnt.getRepayCashAvl());
        this.setCapitalization(fundAccnt.getCapitalization());
        this.setBuyCostAmt(fundAccnt.getBuyCostAmt());
        this.setFloatPl(fundAccnt.getFloatPl());
        this.setRealPl(fundAccnt.getRealPl());
        this.setTotalPl(fundAccnt.getTotalPl());
        this.setAvailableNewXt(fundAccnt.getAvailableNewXt());
        this.setMarginAvlNewXt(fundAccnt.getMarginAvlNewXt());
        this.setFcreditAvlNewXt(fundAccnt.getFcreditAvlNewXt());
        this.setDcreditAvlNewXt(fundAccnt.getDcreditAvlNewXt());
        this.setFtotalDebtsNewXt(fundAccnt.getFtotalDebtsNewXt());
        this.setDtotalDebtsNewXt(fundAccnt.getDtotalDebtsNewXt());
        this.setTotalAssetNewXt(fundAccnt.getTotalAssetNewXt());
        this.setRepayCashAvlXt(fundAccnt.getRepayCashAvlXt());
        this.setDsaleAmtBalXt(fundAccnt.getDsaleAmtBalXt());
        this.setPosBuyAvlXt(fundAccnt.getPosBuyAvlXt());
        this.setCreditFundFee(fundAccnt.getCreditFundFee());
        this.setCreditStockFee(fundAccnt.getCreditStockFee());
        this.setCreditFundFeeCanReturn(fundAccnt.getCreditFundFeeCanReturn());
        this.setCreditStockFeeCanReturn(fundAccnt.getCreditStockFeeCanReturn());
        this.setFtotalOrgDebtsNewXt(fundAccnt.getFtotalOrgDebtsNewXt());
        this.setDtotalOrgDebtsNewXt(fundAccnt.getDtotalOrgDebtsNewXt());
        this.setEmail(fundAccnt.getEmail());
        this.setEmailId(fundAccnt.getEmailId());
    }
    /**
     * 判断资金账户的柜台是否属于新框架.
     * @param fund fund
     * @return true表示属于新框架
     */
    public static boolean isNewFrame(FundAccount fund){
        // Returns true only when fund is non-null and its counterId equals one of the listed
        // strings exactly; a null fund, a null counterId or any other value gives false.
        if (fund != null && (("99999-02-01".equals(fund.getCounterId()))
                || ("99999-04-01".equals(fund.getCounterId()))
                || ("55555-04-01".equals(fund.getCounterId()))
                || ("99999-03-01".equals(fund.getCounterId()))
                || ("99999-02-02".equals(fund.getCounterId()))
                || ("55555-04-01".equals(fund.getCounterId()))
                || ("99988-01-01".equals(fund.getCounterId()))
                || "99988-01-02".equals(fund.getCounterId())
                || "66668-01-01".equals(fund.getCounterId())
                || "99999-02-03".equals(fund.getCounterId()))){
            return true;
        }
        return false;
    }
    
    /**
     * Every getter and setter for a property-backed field below goes through its xxxProperty()
     * accessor, so a value set through the setter reaches anything bound to that property.
     */
    public final StringProperty extAccntIdProperty() {
        return extAccntId;
    }

    public final String getExtAccntId() {
        return extAccntIdProperty().get();
    }

    public final void setExtAccntId(final String extAccntId) {
        extAccntIdProperty().set(extAccntId);
    }

    public final StringProperty parentIdProperty() {
        return parentId;
    }

    public final String getParentId() {
        return parentIdProperty().get();
    }

    public final void setParentId(final String parentId) {
        parentIdProperty().set(parentId);
    }

    public final StringProperty currencyIdProperty() {
        return currencyId;
    }

    public final String getCurrencyId() {
        return currencyIdProperty().get();
    }

    public final void setCurrencyId(final String currencyId) {
        currencyIdProperty().set(currencyId);
    }

    public final StringProperty marketProperty() {
        return market;
    }

    public final String getMarket() {
        return marketProperty().get();
    }

    public final void setMarket(final String market) {
        marketProperty().set(market);
    }

    public final StringProperty marketGrpProperty() {
        return marketGrp;
    }

    public final String getMarketGrp() {
        return marketGrpProperty().get();
    }

    public final void setMarketGrp(final String marketGrp) {
        marketGrpProperty().set(marketGrp);
    }

    public final IntegerProperty flagsProperty() {
        return flags;
    }

    public final int getFlags() {
        return flagsProperty().get();
    }

    public final void setFlags(final int flags) {
        flagsProperty().set(flags);
    }

    public final StringProperty brokerIdProperty() {
        return brokerId;
    }

    public final String getBrokerId() {
        return brokerIdProperty().get();
    }

    public final void setBrokerId(final String brokerId) {
        brokerIdProperty().set(brokerId);
    }

    public final StringProperty pwdProperty() {
        return pwd;
    }

    public final String getPwd() {
        return pwdProperty().get();
    }

    public final void setPwd(final String pwd) {
        pwdProperty().set(pwd);
    }

    public final StringProperty investmarketsProperty() {
        return investmarkets;
    }

    public final String getInvestmarkets() {
        return investmarketsProperty().get();
    }

    public final void setInvestmarkets(final String investmarkets) {
        investmarketsProperty().set(investmarkets);
    }

    public final StringProperty investIdProperty() {
        return investId;
    }

    public final String getInvestId() {
        return investIdProperty().get();
    }

    public final void setInvestId(final String investId) {
        investIdProperty().set(investId);
    }

    /**
     * Gives the investor id, so list and combo displays that rely on toString show that id and not
     * the account name.
     */
    @Override
    public String toString() {
        return this.getInvestId();
    }

    /**
     * Hashes extAccntId alone: 31 * 1 + its hash, or 31 when it is null. Changing extAccntId while
     * the object sits in a hash set or map key moves its bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((extAccntId.get() == null) ? 0 : extAccntId.get().hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) { return true;}
        if (obj == null) { return false;}
        // Compares exact classes, so an instance of a subclass never equals a plain FundAccount
        // even with the same account id.
        if (getClass() != obj.getClass()) { return false;}
        FundAccount other = (FundAccount)obj;
        if (extAccntId.get() == null) {if (other.extAccntId.get() != null) { return false;}
        } else if (!extAccntId.get().equals(other.extAccntId.get())) { return false;}
        return true;
    }

    /**
     * Not final, unlike getStatus and setStatus, so a subclass may return a different property
     * object.
     */
    public ObjectProperty<MxNode> statusProperty() {
        return status;
    }

    final public MxNode getStatus() {
        return statusProperty().get();
    }

    final public void setStatus(final MxNode status) {
        statusProperty().set(status);
    }

    final public DoubleProperty assetAmtProperty() {
        return assetAmt;
    }

    final public double getAssetAmt() {
        return assetAmtProperty().get();
    }

    final public void setAssetAmt(final double assetAmt) {
        assetAmtProperty().set(assetAmt);
    }

    public final StringProperty accountNameProperty() {
        return accountName;
    }

    public final String getAccountName() {
        return accountNameProperty().get();
    }

    public final void setAccountName(final String accountName) {
        accountNameProperty().set(accountName);
    }

    public final DoubleProperty availableProperty() {
        return available;
    }

    public final double getAvailable() {
        return availableProperty().get();
    }

    public final void setAvailable(final double available) {
        availableProperty().set(available);
    }

    /**
     * A plain int getter; there is no property, so changes here do not notify bound UI elements.
     */
    public int getRiskAgreement() {
        return riskAgreement;
    }

    public void setRiskAgreement(final int riskAgreement) {
        this.riskAgreement = riskAgreement;
    }

    // 可取资金
    public DoubleProperty withdrawQuotaProperty() {
        return withdrawQuota;
    }

    public double getWithdrawQuota() {
        return withdrawQuotaProperty().get();
    }

    public void setWithdrawQuota(final double withdrawQuota) {
        withdrawQuotaProperty().set(withdrawQuota);
    }

    public StringProperty productNameProperty() {
        return productName;
    }

    public String getProductName() {
        return productNameProperty().get();
    }

    public void setProductName(final String productName) {
        productNameProperty().set(productName);
    }

    /**
     * Plain field access, with no observable property behind it.
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(final String productId) {
        this.productId = productId;
    }

    public final StringProperty counterIdProperty() {
        return counterId;
    }

    public final String getCounterId() {
        return counterIdProperty().get();
    }

    public final void setCounterId(final String counterId) {
        counterIdProperty().set(counterId);
    }

    /**
     * A plain boolean accessor; only its setter and the copy path change it.
     */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(final boolean isNew) {
        this.isNew = isNew;
    }

    final public DoubleProperty balanceNewProperty() {
        return balanceNew;
    }

    final public double getBalanceNew() {
        return balanceNewProperty().get();
    }

    final public void setBalanceNew(final double balanceNew) {
        balanceNewProperty().set(balanceNew);
    }

    final public DoubleProperty availableNewProperty() {
        return availableNew;
    }

    final public double getAvailableNew() {
        return availableNewProperty().get();
    }

    final public void setAvailableNew(final double availableNew) {
        availableNewProperty().set(availableNew);
    }

    final public DoubleProperty marginAvlNewProperty() {
        return marginAvlNew;
    }

    final public double getMarginAvlNew() {
        return marginAvlNewProperty().get();
    }

    final public void setMarginAvlNew(final double marginAvlNew) {
        marginAvlNewProperty().set(marginAvlNew);
    }

    final public DoubleProperty fcreditAvlNewProperty() {
        return fcreditAvlNew;
    }

    final public double getFcreditAvlNew() {
        return fcreditAvlNewProperty().get();
    }

    final public void setFcreditAvlNew(final double fcreditAvlNew) {
        fcreditAvlNewProperty().set(fcreditAvlNew);
    }

    final public DoubleProperty dcreditAvlNewProperty() {
        return dcreditAvlNew;
    }

    final public double getDcreditAvlNew() {
        return dcreditAvlNewProperty().get();
    }

    final public void setDcreditAvlNew(final double dcreditAvlNew) {
        dcreditAvlNewProperty().set(dcreditAvlNew);
    }

    final public DoubleProperty ftotalDebtsNewProperty() {
        return ftotalDebtsNew;
    }

    final public double getFtotalDebtsNew() {
        return ftotalDebtsNewProperty().get();
    }

    final public void setFtotalDebtsNew(final double ftotalDebtsNew) {
        ftotalDebtsNewProperty().set(ftotalDebtsNew);
    }

    final public DoubleProperty dtotalDebtsNewProperty() {
        return dtotalDebtsNew;
    }

    final public double getDtotalDebtsNew() {
        return dtotalDebtsNewProperty().get();
    }

    final public void setDtotalDebtsNew(final double dtotalDebtsNew) {
        dtotalDebtsNewProperty().set(dtotalDebtsNew);
    }

    final public DoubleProperty totalAssetNewProperty() {
        return totalAssetNew;
    }

    final public double getTotalAssetNew() {
        return totalAssetNewProperty().get();
    }

    final public void setTotalAssetNew(final double totalAssetNew) {
        totalAssetNewProperty().set(totalAssetNew);
    }

    final public DoubleProperty repayCashAvlProperty() {
        return repayCashAvl;
    }

    final public double getRepayCashAvl() {
        return repayCashAvlProperty().get();
    }

    final public void setRepayCashAvl(final double repayCashAvl) {
        repayCashAvlProperty().set(repayCashAvl);
    }

    /**
     * Returns the account id as recorded at the last ExtFundAccnt update or copy; it does not
     * follow later setExtAccntId calls.
     */
    public String getOldExtAccntId() {
        return oldExtAccntId;
    }

    public void setOldExtAccntId(final String oldExtAccntId) {
        this.oldExtAccntId = oldExtAccntId;
    }

    /**
     * True once either CashAccnt path has run, unless the copy path or the setter has reset it.
     */
    public boolean isNewAccntIdFlag() {
        return newAccntIdFlag;
    }

    public void setNewAccntIdFlag(final boolean newAccntIdFlag) {
        this.newAccntIdFlag = newAccntIdFlag;
    }

    public final DoubleProperty buyCostAmtProperty() {
        return buyCostAmt;
    }

    public final double getBuyCostAmt() {
        return buyCostAmtProperty().get();
    }

    public final void setBuyCostAmt(final double buyCostAmt) {
        buyCostAmtProperty().set(buyCostAmt);
    }

    public final DoubleProperty floatPlProperty() {
        return floatPl;
    }

    public final double getFloatPl() {
        return floatPlProperty().get();
    }

    public final void setFloatPl(final double floatPl) {
        floatPlProperty().set(floatPl);
    }

    public final DoubleProperty realPlProperty() {
        return realPl;
    }

    public final double getRealPl() {
        return realPlProperty().get();
    }

    public final void setRealPl(final double realPl) {
        realPlProperty().set(realPl);
    }

    public final DoubleProperty totalPlProperty() {
        return totalPl;
    }

    public final double getTotalPl() {
        return totalPlProperty().get();
    }

    public final void setTotalPl(final double totalPl) {
        totalPlProperty().set(totalPl);
    }

    public final DoubleProperty capitalizationProperty() {
        return capitalization;
    }

    public final double getCapitalization() {
        return capitalizationProperty().get();
    }

    public final void setCapitalization(final double capitalization) {
        capitalizationProperty().set(capitalization);
    }

    public final DoubleProperty hkAvailableProperty() {
        return hkAvailable;
    }

    public final double getHkAvailable() {
        return hkAvailableProperty().get();
    }

    public final void setHkAvailable(final double hkAvailable) {
        hkAvailableProperty().set(hkAvailable);
    }

    public boolean isNeeqEnable() {
        return neeqEnable;
    }

    public void setNeeqEnable(final boolean neeqEnable) {
        this.neeqEnable = neeqEnable;
    }

    /**
     * Empty until a CashAccnt path or the copy path writes a value.
     */
    public String getNewCashAccntId() {
        return newCashAccntId;
    }

    public void setNewCashAccntId(final String newCashAccntId) {
        this.newCashAccntId = newCashAccntId;
    }

    /**
     * None of the update overloads in this class write this amount; only its setter does.
     */
    public DoubleProperty newAssetAmtProperty() {
        return newAssetAmt;
    }

    public double getNewAssetAmt() {
        return newAssetAmtProperty().get();
    }

    public void setNewAssetAmt(final double newAssetAmt) {
        newAssetAmtProperty().set(newAssetAmt);
    }

    public final DoubleProperty dsaleAmtBalProperty() {
        return dsaleAmtBal;
    }

    public final double getDsaleAmtBal() {
        return dsaleAmtBalProperty().get();
    }

    public final void setDsaleAmtBal(final double dsaleAmtBal) {
        dsaleAmtBalProperty().set(dsaleAmtBal);
    }

    /**
     * Holds the derived sum written by the Sofp update (short-sell balance plus available funds),
     * not a value read directly from the server.
     */
    public final DoubleProperty posBuyAvlProperty() {
        return posBuyAvl;
    }

    public final double getPosBuyAvl() {
        return posBuyAvlProperty().get();
    }

    public final void setPosBuyAvl(final double posBuyAvl) {
        posBuyAvlProperty().set(posBuyAvl);
    }

    public boolean isExternalAsset() {
        return externalAsset;
    }

    public void setExternalAsset(final boolean externalAsset) {
        this.externalAsset = externalAsset;
    }

    public boolean isOtcEnable() {
        return otcEnable;
    }

    public void setOtcEnable(final boolean otcEnable) {
        this.otcEnable = otcEnable;
    }

    public boolean isFileOrderManualConfirm() {
        return fileOrderManualConfirm;
    }

    public void setFileOrderManualConfirm(
            final boolean fileOrderManualConfirm) {
        this.fileOrderManualConfirm = fileOrderManualConfirm;
    }

    /**
     * Written from CounterNameUtils by the ExtFundAccnt update, or copied from another account, so
     * it can lag if counterId is later changed on its own.
     */
    public StringProperty counterNameProperty() {
        return counterName;
    }

    public String getCounterName() {
        return counterNameProperty().get();
    }

    public void setCounterName(String counterName) {
        this.counterNameProperty().set(counterName);
    }

    public final DoubleProperty balanceNewXtProperty() {
        return balanceNewXt;
    }

    public final double getBalanceNewXt() {
        return balanceNewXtProperty().get();
    }

    public final void setBalanceNewXt(final double balanceNewXt) {
        balanceNewXtProperty().set(balanceNewXt);
    }

    public final DoubleProperty availableNewXtProperty() {
        return availableNewXt;
    }

    public final double getAvailableNewXt() {
        return availableNewXtProperty().get();
    }

    public final void setAvailableNewXt(final double availableNewXt) {
        availableNewXtProperty().set(availableNewXt);
    }

    public final DoubleProperty marginAvlNewXtProperty() {
        return marginAvlNewXt;
    }

    public final double getMarginAvlNewXt() {
        return marginAvlNewXtProperty().get();
    }

    public final void setMarginAvlNewXt(final double marginAvlNewXt) {
        marginAvlNewXtProperty().set(marginAvlNewXt);
    }

    public final DoubleProperty fcreditAvlNewXtProperty() {
        return fcreditAvlNewXt;
    }

    public final double getFcreditAvlNewXt() {
        return fcreditAvlNewXtProperty().get();
    }

    public final void setFcreditAvlNewXt(final double fcreditAvlNewXt) {
        fcreditAvlNewXtProperty().set(fcreditAvlNewXt);
    }

    public final DoubleProperty dcreditAvlNewXtProperty() {
        return dcreditAvlNewXt;
    }

    public final double getDcreditAvlNewXt() {
        return dcreditAvlNewXtProperty().get();
    }

    public final void setDcreditAvlNewXt(final double dcreditAvlNewXt) {
        dcreditAvlNewXtProperty().set(dcreditAvlNewXt);
    }

    public final DoubleProperty ftotalDebtsNewXtProperty() {
        return ftotalDebtsNewXt;
    }

    public final double getFtotalDebtsNewXt() {
        return ftotalDebtsNewXtProperty().get();
    }

    public final void setFtotalDebtsNewXt(final double ftotalDebtsNewXt) {
        ftotalDebtsNewXtProperty().set(ftotalDebtsNewXt);
    }

    public final DoubleProperty dtotalDebtsNewXtProperty() {
        return dtotalDebtsNewXt;
    }

    public final double getDtotalDebtsNewXt() {
        return dtotalDebtsNewXtProperty().get();
    }

    public final void setDtotalDebtsNewXt(final double dtotalDebtsNewXt) {
        dtotalDebtsNewXtProperty().set(dtotalDebtsNewXt);
    }

    public final DoubleProperty totalAssetNewXtProperty() {
        return totalAssetNewXt;
    }

    public final double getTotalAssetNewXt() {
        return totalAssetNewXtProperty().get();
    }

    public final void setTotalAssetNewXt(final double totalAssetNewXt) {
        totalAssetNewXtProperty().set(totalAssetNewXt);
    }

    public final DoubleProperty repayCashAvlXtProperty() {
        return repayCashAvlXt;
    }

    public final double getRepayCashAvlXt() {
        return repayCashAvlXtProperty().get();
    }

    public final void setRepayCashAvlXt(final double repayCashAvlXt) {
        repayCashAvlXtProperty().set(repayCashAvlXt);
    }

    public final DoubleProperty dsaleAmtBalXtProperty() {
        return dsaleAmtBalXt;
    }

    public final double getDsaleAmtBalXt() {
        return dsaleAmtBalXtProperty().get();
    }

    public final void setDsaleAmtBalXt(final double dsaleAmtBalXt) {
        dsaleAmtBalXtProperty().set(dsaleAmtBalXt);
    }

    /**
     * Holds the total sell balance plus available funds, as computed in the XtSofp update.
     */
    public final DoubleProperty posBuyAvlXtProperty() {
        return posBuyAvlXt;
    }

    public final double getPosBuyAvlXt() {
        return posBuyAvlXtProperty().get();
    }

    public final void setPosBuyAvlXt(final double posBuyAvlXt) {
        posBuyAvlXtProperty().set(posBuyAvlXt);
    }

    public final DoubleProperty creditFundFeeProperty() {
        return creditFundFee;
    }

    public final double getCreditFundFee() {
        return creditFundFeeProperty().get();
    }

    public final void setCreditFundFee(final double creditFundFee) {
        creditFundFeeProperty().set(creditFundFee);
    }

    public final DoubleProperty creditStockFeeProperty() {
        return creditStockFee;
    }

    public final double getCreditStockFee() {
        return creditStockFeeProperty().get();
    }

    public final void setCreditStockFee(final double creditStockFee) {
        creditStockFeeProperty().set(creditStockFee);
    }

    /**
     * Filled from the repayable credit fund fee reported by XtSofp.
     */
    public final DoubleProperty creditFundFeeCanReturnProperty() {
        return creditFundFeeCanReturn;
    }

    public final double getCreditFundFeeCanReturn() {
        return creditFundFeeCanReturnProperty().get();
    }

    public final void setCreditFundFeeCanReturn(final double creditFundFeeCanReturn) {
        creditFundFeeCanReturnProperty().set(creditFundFeeCanReturn);
    }

    public final DoubleProperty creditStockFeeCanReturnProperty() {
        return creditStockFeeCanReturn;
    }

    public final double getCreditStockFeeCanReturn() {
        return creditStockFeeCanReturnProperty().get();
    }

    public final void setCreditStockFeeCanReturn(final double creditStockFeeCanReturn) {
        creditStockFeeCanReturnProperty().set(creditStockFeeCanReturn);
    }

    public final DoubleProperty ftotalOrgDebtsNewXtProperty() {
        return ftotalOrgDebtsNewXt;
    }

    public final double getFtotalOrgDebtsNewXt() {
        return ftotalOrgDebtsNewXtProperty().get();
    }

    public final void setFtotalOrgDebtsNewXt(final double ftotalOrgDebtsNewXt) {
        ftotalOrgDebtsNewXtProperty().set(ftotalOrgDebtsNewXt);
    }

    public final DoubleProperty dtotalOrgDebtsNewXtProperty() {
        return dtotalOrgDebtsNewXt;
    }

    public final double getDtotalOrgDebtsNewXt() {
        return dtotalOrgDebtsNewXtProperty().get();
    }

    public final void setDtotalOrgDebtsNewXt(final double dtotalOrgDebtsNewXt) {
        dtotalOrgDebtsNewXtProperty().set(dtotalOrgDebtsNewXt);
    }

    /**
     * Copied only by the FundAccount copy path or set directly; no server update here writes it.
     */
    public final StringProperty emailProperty() {
        return email;
    }

    public final String getEmail() {
        return emailProperty().get();
    }

    public final void setEmail(final String email) {
        emailProperty().set(email);
    }

    /**
     * May return null, since the field is a boxed Long that starts unset.
     */
    public Long getEmailId() {
        return emailId;
    }

    public void setEmailId(final Long emailId) {
        this.emailId = emailId;
    }

    /**
     * Builds a new unbound property on each call, so later edits to the investor id or account
     * name do not show in a value already returned. With investor id "A1" and name "Main" it gives
     * "A1-Main"; with an empty investor id it gives just "Main".
     */
    public StringProperty showNameProperty() {
        if (getInvestId().isEmpty()) { return new SimpleStringProperty(getAccountName());}
        return new SimpleStringProperty(getInvestId() + "-" + getAccountName());
    }
    
    /**
     * Returns the investor id, the same value toString gives, and not extAccntId, which equals and
     * hashCode use.
     */
    public String getId() {
        return getInvestId();
    }
}
