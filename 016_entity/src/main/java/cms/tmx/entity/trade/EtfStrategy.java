/*
 * Represents one strategy context as a selectable row of JavaFX properties, created by injection
 * and filled by update. init must run first: it installs the MxNode values for reference price,
 * status, strategy type and the two flags, which the protobuf path later writes into with setRaw.
 * update(Object) either copies from a PStrategy.ContextSettings, taking the common header and, for
 * market-making details, the account and security settings, or copies another EtfStrategy. equals
 * and hashCode look only at the context id, so two objects with the same id are equal whatever
 * else they hold.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.strategy.PMarketMaking;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class EtfStrategy extends MxSelObj {

    /**
     * These properties are package-private, so other classes in this package can reach them
     * directly, around the final accessors.
     */
    StringProperty name = new SimpleStringProperty(""); //名称
    StringProperty contextId = new SimpleStringProperty(""); //策略ID
    StringProperty userId = new SimpleStringProperty(""); //用户ID
    StringProperty partyId = new SimpleStringProperty(""); //组织ID
    StringProperty createTime = new SimpleStringProperty(""); //创建时间
    /**
     * Holds a node rather than a code; the protobuf update writes the state value into it, so init
     * must have installed it by then.
     */
    ObjectProperty<MxNode> status = new SimpleObjectProperty<>(); //状态
    StringProperty errorMsg = new SimpleStringProperty(""); //异常信息
    StringProperty postId = new SimpleStringProperty(""); // 岗位ID
    StringProperty extFundAccntId = new SimpleStringProperty(""); //资金账号
    StringProperty extSecAccntId = new SimpleStringProperty(""); //证券账号
    StringProperty investorId = new SimpleStringProperty(""); //投资者ID
    StringProperty investorSecId = new SimpleStringProperty(""); //投资者证券ID
    StringProperty market = new SimpleStringProperty(""); // 交易所
    StringProperty security = new SimpleStringProperty(""); // 证券代码
    StringProperty secName = new SimpleStringProperty(""); // 证券名称
    StringProperty securityType = new SimpleStringProperty(""); // 证券类型
    ObjectProperty<MxNode> refPriceCustom = new SimpleObjectProperty<>(); // 挂单基准价格
    DoubleProperty priceSlip = new SimpleDoubleProperty(); //价格滑点
    DoubleProperty bidSpread = new SimpleDoubleProperty(); //买价差
    DoubleProperty askSpread = new SimpleDoubleProperty(); //卖价差
    DoubleProperty maxSpread = new SimpleDoubleProperty(); //最大价差
    IntegerProperty bidQty = new SimpleIntegerProperty(); //买数量
    IntegerProperty askQty = new SimpleIntegerProperty(); //卖数量
    /**
     * None of the hedge fields, the two counts, the two flags, the timeout or the stop loss is
     * filled from the protobuf settings; they change only through their setters or a copy from
     * another EtfStrategy.
     */
    StringProperty hedgeContract = new SimpleStringProperty(""); //对冲合约ID
    StringProperty hedgePriceCustom = new SimpleStringProperty(""); // 对冲报单基准价格
    IntegerProperty marketMakingCount = new SimpleIntegerProperty(); // 挂单数量
    IntegerProperty hedgeCount = new SimpleIntegerProperty(); // 对冲数量
    ObjectProperty<MxNode> tacticsType = new SimpleObjectProperty<>(); //策略类型
    ObjectProperty<MxNode> shFlag = new SimpleObjectProperty<>();    //上下交易方向
    ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<>(); //报单种类
    IntegerProperty timeoutFill = new SimpleIntegerProperty(); //限定时间
    DoubleProperty stoplossFill = new SimpleDoubleProperty(); //止损

    /**
     * A scratch reference reused by init; reassigning it changes only this field, each property
     * keeps the node it was given, and afterwards it points at the oc_flag node.
     */
    private MxNode node;

    @Inject
    private MObjFactory of;

    /**
     * Runs after injection; each node is built from a name and a default raw value, and a new
     * strategy shows those defaults until update or a setter changes them.
     */
    @PostConstruct
    public void init() {
        node = MxNodeFactory.create("ref_price_custom", "BID_1");
        setRefPriceCustom(node);

        node = MxNodeFactory.create("status_strategy", "0");
        setStatus(node);

        node = MxNodeFactory.create("type_strategy", "1");
        setTacticsType(node);

        node = MxNodeFactory.create("sh_flag", "1");
        setShFlag(node);

        node = MxNodeFactory.create("oc_flag", "79");
        setOcFlag(node);

    }

    /**
     * Follows the context id only, matching equals. For contextId "A": 31 * 1 + 65 = 96.
     * setContextId and update change the id and so the hash, so a HashSet or HashMap holding the
     * object must remove it before the id changes and add it again after.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The contextId property is set at declaration, so the null branch is taken only if the
        // field itself has been reassigned to null; otherwise the hash is that of the string it
        // holds.
        result = prime * result + ((contextId == null) ? 0 : contextId.get().hashCode());
        return result;
    }

    /**
     * Demands the exact same class, so a subclass instance never equals a plain EtfStrategy; past
     * that check, only the context id strings are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EtfStrategy other = (EtfStrategy) obj;
        if (contextId == null) {
            if (other.contextId != null)
                return false;
        } else if (!contextId.get().equals(other.contextId.get()))
            return false;
        return true;
    }


    /**
     * Dispatches on runtime type and ignores null and other types. A protobuf parse failure is
     * printed and swallowed, and fields set before it keep their new values while later ones keep
     * their old values.
     */
    public void update(Object obj) {
        if (obj instanceof PStrategy.ContextSettings) {
            PStrategy.ContextSettings temp = PStrategy.ContextSettings.class.cast(obj);
            try {
                update(temp);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }

        } else if (obj instanceof EtfStrategy) {
            EtfStrategy temp = EtfStrategy.class.cast(obj);
            update(temp);
        }
    }

    /**
     * Copies every value from other. Strings and numbers are copied, but the MxNode values are
     * shared references, so a later setRaw through either object, as the protobuf update does,
     * changes both.
     */
    public void update(EtfStrategy other) {

        setName(other.getName());
        setContextId(other.getContextId());
        setUserId(other.getUserId());
        setPartyId(other.getPartyId());
        setCreateTime(other.getCreateTime());
        setStatus(other.getStatus());
        setErrorMsg(other.getErrorMsg());
        setPostId(other.getPostId());

        setExtFundAccntId(other.getExtFundAccntId());
        setExtSecAccntId(other.getExtSecAccntId());
        setInvestorId(other.getInvestorId());
        setInvestorSecId(other.getInvestorSecId());
        setMarket(other.getMarket());
        setSecurity(other.getSecurity());
        setSecName(other.getSecName());
        setSecurityType(other.getSecurityType());
        setRefPriceCustom(other.getRefPriceCustom());
        setPriceSlip(other.getPriceSlip());
        setBidSpread(other.getBidSpread());
        setAskSpread(other.getAskSpread());
        setMaxSpread(other.getMaxSpread());
        setBidQty(other.getBidQty());
        setAskQty(other.getAskQty());
        setHedgeContract(other.getHedgeContract());
        setHedgePriceCustom(other.getHedgePriceCustom());
        setMarketMakingCount(other.getMarketMakingCount());
        setHedgeCount(other.getHedgeCount());
        setTacticsType(other.getTacticsType());
        setShFlag(other.getShFlag());
        setOcFlag(other.getOcFlag());
        setTimeoutFill(other.getTimeoutFill());
        setStoplossFill(other.getStoplossFill());

    }

    /**
     * Copies the header, then the market-making details if they are present. Status and strategy
     * type are stored as their enum numbers in text, so a value of 2 becomes raw "2"; those nodes
     * must already exist.
     */
    public void update(PStrategy.ContextSettings settings) throws InvalidProtocolBufferException {

        // The name arrives as bytes and is decoded as UTF-8.
        setName(settings.getName().toStringUtf8());
        setContextId(settings.getContextId());
        setUserId(settings.getUserId());
        setPartyId(settings.getPartyId());
        setPostId(settings.getPostId());
        setCreateTime(settings.getCreateTime());
        getStatus().setRaw(String.valueOf(settings.getCtxStateValue()));
        getTacticsType().setRaw(String.valueOf(settings.getStrategyTypeValue()));
        setErrorMsg(settings.getErrorMsg());
        // The details are packed in a protobuf Any: is() checks the packed type, and unpack can
        // throw InvalidProtocolBufferException, which update(Object) catches.
        Any any = settings.getDetails();
        // For any other details type, the account and security fields keep their previous values
        // and are not cleared.
        if (any.is(PMarketMaking.MarketMakingContextSettings.class)) {
            PMarketMaking.MarketMakingContextSettings m = any.unpack(PMarketMaking.MarketMakingContextSettings.class);
            setExtFundAccntId(m.getAccount().getExtFundAccntId());
            setExtSecAccntId(m.getAccount().getExtSecAccntId());
            setMarket(m.getSecurity().getInstrument().getMarket());
            setSecurity(m.getSecurity().getInstrument().getSecurityId());
            setSecurityType(m.getSecurity().getInstrument().getSecurityType());
            // Written into the existing node, as with status, so listeners on
            // refPriceCustomProperty() see no new value.
            getRefPriceCustom().setRaw(m.getSecurity().getRefPriceCustom());
            setPriceSlip(m.getSecurity().getPriceSlip());
            setBidSpread(m.getSecurity().getBidSpread());
            setAskSpread(m.getSecurity().getAskSpread());
            setMaxSpread(m.getSecurity().getMaxSpread());
            setBidQty(m.getSecurity().getBidQty());
            setAskQty(m.getSecurity().getAskQty());
        }

    }

    /**
     * The accessors are final, so subclasses cannot change how update and the UI read and write
     * these properties; each property method returns the live property object for binding.
     */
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


    public final void setContextId(final String contextId) {
        this.contextIdProperty().set(contextId);
    }


    public final StringProperty userIdProperty() {
        return this.userId;
    }


    public final String getUserId() {
        return this.userIdProperty().get();
    }


    public final void setUserId(final String userId) {
        this.userIdProperty().set(userId);
    }


    public final StringProperty partyIdProperty() {
        return this.partyId;
    }


    public final String getPartyId() {
        return this.partyIdProperty().get();
    }


    public final void setPartyId(final String partyId) {
        this.partyIdProperty().set(partyId);
    }


    public final StringProperty createTimeProperty() {
        return this.createTime;
    }

    public final String getCreateTime() {
        return this.createTimeProperty().get();
    }


    public final void setCreateTime(final String createTime) {
        this.createTimeProperty().set(createTime);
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


    public final StringProperty postIdProperty() {
        return this.postId;
    }


    public final String getPostId() {
        return this.postIdProperty().get();
    }


    public final void setPostId(final String postId) {
        this.postIdProperty().set(postId);
    }


    public final StringProperty extFundAccntIdProperty() {
        return this.extFundAccntId;
    }


    public final String getExtFundAccntId() {
        return this.extFundAccntIdProperty().get();
    }


    public final void setExtFundAccntId(final String extFundAccntId) {
        this.extFundAccntIdProperty().set(extFundAccntId);
    }


    public final StringProperty extSecAccntIdProperty() {
        return this.extSecAccntId;
    }


    public final String getExtSecAccntId() {
        return this.extSecAccntIdProperty().get();
    }


    public final void setExtSecAccntId(final String extSecAccntId) {
        this.extSecAccntIdProperty().set(extSecAccntId);
    }


    public final StringProperty marketProperty() {
        return this.market;
    }


    public final String getMarket() {
        return this.marketProperty().get();
    }


    public final void setMarket(final String market) {
        this.marketProperty().set(market);
    }


    public final StringProperty securityProperty() {
        return this.security;
    }


    public final String getSecurity() {
        return this.securityProperty().get();
    }


    public final void setSecurity(final String security) {
        this.securityProperty().set(security);
    }


    public final DoubleProperty priceSlipProperty() {
        return this.priceSlip;
    }


    public final double getPriceSlip() {
        return this.priceSlipProperty().get();
    }


    public final void setPriceSlip(final double priceSlip) {
        this.priceSlipProperty().set(priceSlip);
    }


    public final DoubleProperty bidSpreadProperty() {
        return this.bidSpread;
    }


    public final double getBidSpread() {
        return this.bidSpreadProperty().get();
    }


    public final void setBidSpread(final double bidSpread) {
        this.bidSpreadProperty().set(bidSpread);
    }


    public final DoubleProperty askSpreadProperty() {
        return this.askSpread;
    }


    public final double getAskSpread() {
        return this.askSpreadProperty().get();
    }


    public final void setAskSpread(final double askSpread) {
        this.askSpreadProperty().set(askSpread);
    }


    public final DoubleProperty maxSpreadProperty() {
        return this.maxSpread;
    }


    public final double getMaxSpread() {
        return this.maxSpreadProperty().get();
    }


    public final void setMaxSpread(final double maxSpread) {
        this.maxSpreadProperty().set(maxSpread);
    }


    /**
     * Defaults to 0 and is set only by the market-making branch of the protobuf update, a copy or
     * a caller.
     */
    public final IntegerProperty bidQtyProperty() {
        return this.bidQty;
    }


    public final int getBidQty() {
        return this.bidQtyProperty().get();
    }


    public final void setBidQty(final int bidQty) {
        this.bidQtyProperty().set(bidQty);
    }


    public final IntegerProperty askQtyProperty() {
        return this.askQty;
    }


    public final int getAskQty() {
        return this.askQtyProperty().get();
    }


    public final void setAskQty(final int askQty) {
        this.askQtyProperty().set(askQty);
    }


    public final StringProperty hedgeContractProperty() {
        return this.hedgeContract;
    }


    public final String getHedgeContract() {
        return this.hedgeContractProperty().get();
    }


    public final void setHedgeContract(final String hedgeContract) {
        this.hedgeContractProperty().set(hedgeContract);
    }


    public final StringProperty hedgePriceCustomProperty() {
        return this.hedgePriceCustom;
    }


    public final String getHedgePriceCustom() {
        return this.hedgePriceCustomProperty().get();
    }


    public final void setHedgePriceCustom(final String hedgePriceCustom) {
        this.hedgePriceCustomProperty().set(hedgePriceCustom);
    }


    /**
     * Defaults to 0; the protobuf update leaves it unchanged.
     */
    public final IntegerProperty timeoutFillProperty() {
        return this.timeoutFill;
    }


    public final int getTimeoutFill() {
        return this.timeoutFillProperty().get();
    }


    public final void setTimeoutFill(final int timeoutFill) {
        this.timeoutFillProperty().set(timeoutFill);
    }


    /**
     * Never taken from the protobuf settings; only a copy from another EtfStrategy or a caller
     * sets it.
     */
    public final StringProperty investorIdProperty() {
        return this.investorId;
    }


    public final String getInvestorId() {
        return this.investorIdProperty().get();
    }


    public final void setInvestorId(final String investorId) {
        this.investorIdProperty().set(investorId);
    }


    public final StringProperty investorSecIdProperty() {
        return this.investorSecId;
    }


    public final String getInvestorSecId() {
        return this.investorSecIdProperty().get();
    }


    public final void setInvestorSecId(final String investorSecId) {
        this.investorSecIdProperty().set(investorSecId);
    }


    public final ObjectProperty<MxNode> tacticsTypeProperty() {
        return this.tacticsType;
    }


    public final MxNode getTacticsType() {
        return this.tacticsTypeProperty().get();
    }


    public final void setTacticsType(final MxNode tacticsType) {
        this.tacticsTypeProperty().set(tacticsType);
    }



    /**
     * setStatus replaces the node itself; the protobuf update later writes into whichever node is
     * installed at that time.
     */
    public final ObjectProperty<MxNode> statusProperty() {
        return this.status;
    }



    public final MxNode getStatus() {
        return statusProperty().get();
    }


    public final void setStatus(final MxNode status) {
        this.statusProperty().set(status);
    }


    public final ObjectProperty<MxNode> shFlagProperty() {
        return this.shFlag;
    }


    public final MxNode getShFlag() {
        return this.shFlagProperty().get();
    }

    public final void setShFlag(final MxNode shFlag) {
        this.shFlagProperty().set(shFlag);
    }

    /**
     * Starts as the node that init creates with raw "79"; only setOcFlag or a copy replaces it.
     */
    public final ObjectProperty<MxNode> ocFlagProperty() {
        return this.ocFlag;
    }

    public final MxNode getOcFlag() {
        return this.ocFlagProperty().get();
    }

    public final void setOcFlag(final MxNode ocFlag) {
        this.ocFlagProperty().set(ocFlag);
    }

    public final DoubleProperty stoplossFillProperty() {
        return this.stoplossFill;
    }

    public final double getStoplossFill() {
        return this.stoplossFillProperty().get();
    }

    public final void setStoplossFill(final double stoplossFill) {
        this.stoplossFillProperty().set(stoplossFill);
    }

    /**
     * Defaults to 0 and changes only through a caller or a copy; nothing here counts orders.
     */
    public final IntegerProperty marketMakingCountProperty() {
        return this.marketMakingCount;
    }

    public final int getMarketMakingCount() {
        return this.marketMakingCountProperty().get();
    }

    public final void setMarketMakingCount(final int marketMakingCount) {
        this.marketMakingCountProperty().set(marketMakingCount);
    }

    public final IntegerProperty hedgeCountProperty() {
        return this.hedgeCount;
    }

    public final int getHedgeCount() {
        return this.hedgeCountProperty().get();
    }

    public final void setHedgeCount(final int hedgeCount) {
        this.hedgeCountProperty().set(hedgeCount);
    }

    public final StringProperty securityTypeProperty() {
        return this.securityType;
    }

    public final String getSecurityType() {
        return this.securityTypeProperty().get();
    }

    public final void setSecurityType(final String securityType) {
        this.securityTypeProperty().set(securityType);
    }

    public final StringProperty secNameProperty() {
        return this.secName;
    }

    public final String getSecName() {
        return this.secNameProperty().get();
    }

    public final void setSecName(final String secName) {
        this.secNameProperty().set(secName);
    }

    /**
     * Starts as the node init created with raw "BID_1"; the market-making update rewrites it in
     * place, while a copy replaces the reference.
     */
    public final ObjectProperty<MxNode> refPriceCustomProperty() {
        return this.refPriceCustom;
    }

    public final MxNode getRefPriceCustom() {
        return this.refPriceCustomProperty().get();
    }

    public final void setRefPriceCustom(final MxNode refPriceCustom) {
        this.refPriceCustomProperty().set(refPriceCustom);
    }
}
