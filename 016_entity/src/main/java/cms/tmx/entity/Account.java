/*
 * Holds one trading account as JavaFX observable properties plus a few plain fields. It fills them
 * either from a PExtAccnt.ExtAccntDetails message or by copying another Account, and converts them
 * into Accnt and CashAccnt objects. Code-valued fields such as status, flags, non-tradable asset
 * and data source are MxNode objects whose raw code is set with setRaw. The market and currency
 * display strings come from pushing each raw code through the nodeMarket and nodeCurrency nodes
 * and reading back getValue. Equality and hashing use only investorId and brokerId, and static
 * helpers classify an account by its trade platform id.
 */
package cms.tmx.entity;

import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.account.PExtAccnt;
import cms.tmx.http.accnt.Accnt;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class Account extends MxChgSelObj{
	// 帐户信息
	private StringProperty id = new SimpleStringProperty("");			// 帐户名
	private StringProperty investorId = new SimpleStringProperty("");	// 交易账号
	private StringProperty name = new SimpleStringProperty("");			// 帐户
	private StringProperty pwd = new SimpleStringProperty("");			// 交易密码
	private StringProperty openTime = new SimpleStringProperty("");		// 开户时间
	private StringProperty closeTime = new SimpleStringProperty("");	// 销户时间
	private StringProperty closeReason = new SimpleStringProperty("");	// 销户原因
	private StringProperty creator = new SimpleStringProperty("");		// 创建者
	private StringProperty createTime = new SimpleStringProperty("");	// 创建时间
	private StringProperty updater = new SimpleStringProperty("");		// 更新者
	private StringProperty updateTime = new SimpleStringProperty("");	// 更新时间
	private StringProperty brokerId= new SimpleStringProperty("");	// 经纪商id
	private StringProperty tradePlatformId = new SimpleStringProperty("");	// 柜台系统

	// 经纪商信息
	private StringProperty partyId = new SimpleStringProperty("");		// 代理ID
	private StringProperty partyName = new SimpleStringProperty("");	// 经纪商

	// 币种
	private StringProperty curCode = new SimpleStringProperty(""); 		//  币种Code 
	private StringProperty curStr= new SimpleStringProperty("");		//  币种

	// 结转年限代号
	private IntegerProperty carryCode = new SimpleIntegerProperty();			// 结转信息
	private StringProperty carryYears = new SimpleStringProperty("");	// 结转年限
	private StringProperty carryDay = new SimpleStringProperty("");		// 首次结转日

	// 帐户状态
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<>();

	// 帐户标志
	private ObjectProperty<MxNode> flag = new SimpleObjectProperty<>();

	// 新三板帐户开户标志
	private ObjectProperty<MxNode> neeqFlag = new SimpleObjectProperty<>();

	// 场外资产帐户开户标志
	private ObjectProperty<MxNode> otcFlag = new SimpleObjectProperty<>();

	//	 交易权限
	private StringProperty secExchange = new SimpleStringProperty("");
	/**
	 * Raw exchange codes as received; secExchange above holds the display text derived from this
	 * list by marketParse, and toAccnt, toCashAccnt and getExtAccntId read the raw codes, not the
	 * display text.
	 */
	private List<String> secExc = new LinkedList<String>();
	//	 币种信息
	private List<String> currency = new LinkedList<String>();
	// 交易所
	private ObjectProperty<MxNode> nodeMarket = new SimpleObjectProperty<>();
	// 币种
	private ObjectProperty<MxNode> nodeCurrency = new SimpleObjectProperty<>();

	// 提示信息
	private StringProperty loginErrorInfo = new SimpleStringProperty("");// 登录错误信息
	/**
	 * Plain strings rather than properties, so nothing observes changes to these two messages;
	 * only loginErrorInfo is observable.
	 */
	private String newLoginErrorInfo = "";//新三板登录错误信息
	private String otcLoginErrorInfo = "";//场外资产登录错误信息

	// 产品
	private StringProperty productId = new SimpleStringProperty("");

	private StringProperty productName = new SimpleStringProperty("");

	// 账户开通新三板 true：开通 false：未开通
	private boolean neeqEnable = false;
	
	//开通多柜台
	private boolean multiCenter = false;
	// 账户开通otc业务标志
	private boolean otcEnable = false;

	// 外部指令标志
	private boolean externalOrderFlags = false;

	// 文件委托手工确认 true：自动确认（false：手工确认）
	private boolean fileOrderManualConfirmation = true;

	// 非交易资产
	private ObjectProperty<MxNode> nonTradableAsset = new SimpleObjectProperty<>();

	// 外部账户
	private boolean externalAsset ;

	// 数据来源(1.自动 2.手工)
	private ObjectProperty<MxNode> dataSource = new SimpleObjectProperty<>();

	// 关联账户
	private StringProperty externalAccnt = new SimpleStringProperty("");
	
	// 币种
	public static final String CURRENCY_TYPE = "currency_type";

	// 市场
	public static final String MARKET_CODE = "market_code";
	// 开通市场Q
	public static final String MARKET_Q = "XSHG";

	// 开通新三板
	public static final String MARKET_NEEQ = "NEEQ";
	
	//持有币种
	public static final String CURRENCY_TYPE_RMB="CNY";
	public static final String CURRENCY_TYPE_USD="USD";
	public static final String CURRENCY_TYPE_HKD="HKD";
	
	// 帐户状态
	public static final String STATUS = "accnt_status";
	
	// 帐户状态默认值
	public static final String STATUS_Q = "1";
	
	// 结转标志
	public static final String CARRY_TYPE = "carry_type";
	
	// 不结转不记录年限
	public static final String CARRY_OVER_NOT_AND_YEARS = "1";
	
	// 记录结余一年
	public static final String CARRY_OVER_SINGLE_YEARS = "2";
	
	// 记录结转多年
	public static final String CARRY_OVER_MANY_YEARS = "3";
	
	// 非交易资产
	public static final String NON_TRADABLE_ASSETS = "non_tradable_assets";
	
	// 非交易资产 否
	public static final String NON_TRADABLE_ASSETS_NO = "0";
	
	// 数据来源
	public static final String DATA_SOURCE = "accnt_data_source";
	
	// 数据来源 1自动
	public static final String DATA_SOURCE_AUTO = "1";
	
	// 数据来源 2手工
	public static final String DATA_SOURCE_MANUAL = "2";

	@Inject
	private MObjFactory of;

	private static MxNode nodeMar;
	private static MxNode nodeCur;
	private static MxNode nodeCar;

	@PostConstruct
	public void init(){

		// Status starts at STATUS_Q ("1"), the same code toAccnt and toCashAccnt send as status
		// and flags.
		MxNode node = MxNodeFactory.create(Account.STATUS, Account.STATUS_Q);
		this.setStatus(node);

		node = MxNodeFactory.create("accnt_flag", "1");
		this.setFlag(node);
		// flag, neeqFlag and otcFlag all receive the same MxNode instance, so a setRaw on one is
		// seen through the others until a setter replaces one of them.
		this.setNeeqFlag(node);
		this.setOtcFlag(node);

		nodeMar = MxNodeFactory.create(Account.MARKET_CODE, "");
		nodeCur = MxNodeFactory.create(Account.CURRENCY_TYPE, "");
		nodeCar = MxNodeFactory.create(Account.CARRY_TYPE, "");

		// 非交易资产
		node = MxNodeFactory.create(NON_TRADABLE_ASSETS, NON_TRADABLE_ASSETS_NO);
		// Repeats the constructor's assignments with fresh nodes, so an injected instance ends up
		// with the nodes made here, not those from the constructor.
		this.setNonTradableAsset(node);

		// 数据来源
		node = MxNodeFactory.create(DATA_SOURCE);
		this.setDataSource(node);
	}

	/**
	 * Gives every instance, injected or not, a non-tradable asset node defaulting to
	 * NON_TRADABLE_ASSETS_NO ("0") and a data source node with no raw value, because both update
	 * overloads call setRaw on these nodes.
	 */
	public Account() {
		// 非交易资产
		MxNode node = MxNodeFactory.create(NON_TRADABLE_ASSETS, NON_TRADABLE_ASSETS_NO);
		this.setNonTradableAsset(node);

		// 数据来源
		node = MxNodeFactory.create(DATA_SOURCE);
		this.setDataSource(node);
	}

	/**
	 * Picks the overload by runtime type; any other type, including null, is ignored without
	 * error. Only the proto branch calls the inherited changed(), so copying another Account does
	 * not trigger it.
	 */
	public void update(Object obj) {
		if (obj instanceof PExtAccnt.ExtAccntDetails) {
			PExtAccnt.ExtAccntDetails accntParties = PExtAccnt.ExtAccntDetails.class.cast(obj);
			update(accntParties);
			this.changed();
		} else if (obj instanceof Account) {
			Account account = Account.class.cast(obj);
			update(account);
		}
	}

	/**
	 * Needs status, nonTradableAsset and dataSource to be non-null, and needs nodeMarket and
	 * nodeCurrency to have been set, because marketParse and currencyParse call setRaw on them.
	 */
	private void update(PExtAccnt.ExtAccntDetails accntParties) {

		PExtAccnt.ExtAccnt extAccnt = accntParties.getExtAccnt();

		this.setId(accntParties.getExtAccnt().getAccntId());
		this.setInvestorId(accntParties.getExtAccnt().getInvestorId());
		this.setName(accntParties.getExtAccnt().getAccntName());
		this.setPwd(accntParties.getExtAccnt().getPassword());
		this.setOpenTime(accntParties.getExtAccnt().getOpenTime());

		this.setCloseReason(accntParties.getExtAccnt().getCloseReason());

		// The numeric status is turned into its decimal string, e.g. 2 becomes "2", because MxNode
		// takes raw codes as strings.
		this.getStatus().setRaw(Integer.toString(accntParties.getExtAccnt().getStatus()));
		this.setSecExc(accntParties.getExtAccnt().getSecExchangeList());
		// Must follow setSecExc, since marketParse reads the list just stored.
		this.setSecExchange(this.marketParse());

		// 新三版是否开通
		this.setNeeqEnable(accntParties.getExtAccnt().getNeeqEnable() > 0 ? true : false);

		// otc是否开通
		this.setOtcEnable(accntParties.getExtAccnt().getOtcEnable() > 0 ? true : false);
		// Stores true when the message's flag is 0 and false for any other value, the same mapping
		// used for externalOrderFlags below.
		this.setFileOrderManualConfirmation(accntParties.getExtAccnt().getFileorderManualConfirmEnable() == 0 ? true : false);

		// 外部指令是否开通
		this.setExternalOrderFlags(accntParties.getExtAccnt().getExternalOrderFlags() == 0 ? true : false);

		// 外部账户
		this.setExternalAsset(extAccnt.getIsExternalAccnt());

		// 非交易资产
		if (extAccnt.getNonTradableAssetsCount() > 0) {
			String nta = extAccnt.getNonTradableAssets(0);
			// Only the first entry of the repeated field is used; an empty string falls back to
			// "0", and with no entries at all the current raw value is kept.
			this.getNonTradableAsset().setRaw(nta.isEmpty() ? NON_TRADABLE_ASSETS_NO : nta);
		}

		// 数据来源
		if(extAccnt.getExternalAccnt().getDataSourceValue() != 0){
			// A data source value of 0 leaves the node's current raw value untouched; other values
			// are stored as strings, e.g. 2 becomes "2".
			this.getDataSource().setRaw(String.valueOf(extAccnt.getExternalAccnt().getDataSourceValue()));
		}

		// 关联账户
		String exter = extAccnt.getExternalAccnt().getRelatedAccntId();
		String name = extAccnt.getExternalAccnt().getRelatedAccntName();
		String investor = extAccnt.getExternalAccnt().getRelatedInvestorId();
		// Joined with single spaces, so if all three parts are empty the result is two spaces
		// rather than an empty string.
		this.setExternalAccnt( exter + " " + name + " " + investor);

		this.setCurrency(accntParties.getExtAccnt().getCurrencyList());
		// Must follow setCurrency, since currencyParse reads the list just stored.
		this.setCurStr(this.currencyParse());
		this.setPartyId(accntParties.getPartyId());
		this.setPartyName(accntParties.getPartyName());
		this.setCloseTime(accntParties.getExtAccnt().getCloseTime());
		this.setCreator(accntParties.getExtAccnt().getCreator());
		this.setBrokerId(accntParties.getExtAccnt().getBrokerId());
		this.setTradePlatformId(accntParties.getExtAccnt().getTradePlatformId());
		this.setCreateTime(accntParties.getExtAccnt().getCreateTime());
		this.setUpdater(accntParties.getExtAccnt().getLastUpdater());
		this.setUpdateTime(accntParties.getExtAccnt().getLastUpdateTime());
		this.setProductId(accntParties.getProductId());
		this.setProductName(accntParties.getProductName());

 		int carryType = accntParties.getExtAccnt().getCarryOver().getCarryTypeValue();
		// A carry type of 0 is stored as 1, the code of CARRY_OVER_NOT_AND_YEARS, so the carry
		// code never stays 0 after this update.
		this.setCarryCode(carryType == 0 ? 1 : carryType);
		// Cast to int before formatting so the string carries no fractional part, e.g. a value of
		// 3 gives "3", not "3.0".
		this.setCarryYears(String.valueOf((int) accntParties.getExtAccnt().getCarryOver().getCarryYears()));
		this.setCarryDay(accntParties.getExtAccnt().getCarryOver().getFirstCarryDay());

		this.setMultiCenter(accntParties.getExtAccnt().getMultiCenterEnable() > 0 ? true : false);

	}

	/**
	 * Needs this instance's status, nonTradableAsset, dataSource and otcFlag nodes to be non-null,
	 * since their raw codes are copied with setRaw rather than the nodes being replaced.
	 */
	private void update(Account account) {

		this.setId(account.getId());
		this.setInvestorId(account.getInvestorId());
		this.setName(account.getName());
		this.setPwd(account.getPwd());
		this.setOpenTime(account.getOpenTime());

		this.setCloseReason(account.getCloseReason());

		this.getStatus().setRaw(account.getStatus().getRaw());

		// The list reference is shared, not copied, so later changes to the source's list also
		// show here; the same applies to currency below.
		this.setSecExc(account.getSecExc());

		// 开通新三板、otc、多柜台、外部指令
		this.setNeeqEnable(account.isNeeqEnable());
		this.setOtcEnable(account.isOtcEnable());
		this.setMultiCenter(account.isMultiCenter());
		this.setExternalOrderFlags(account.isExternalOrderFlags());

		this.setCurrency(account.getCurrency());
		this.setSecExchange(account.getSecExchange());

		// 非交易资产
		this.getNonTradableAsset().setRaw(account.getNonTradableAsset().getRaw());
		// 外部账户
		this.setExternalAsset(account.isExternalAsset());
		// 数据来源
		this.getDataSource().setRaw(account.getDataSource().getRaw());
		// 关联账户
		this.setExternalAccnt(account.getExternalAccnt());

		// curStr is rebuilt through nodeCurrency rather than copied, while secExchange above is
		// copied as text; this needs nodeCurrency to be set.
		this.setCurStr(this.currencyParse());
		this.setPartyId(account.getPartyId());
		// flag and neeqFlag take over the source's MxNode objects, so later setRaw calls on either
		// account affect both. otcFlag instead copies only the raw code into this account's own
		// node.
		this.setFlag(account.getFlag());
		this.setNeeqFlag(account.getNeeqFlag());
		this.getOtcFlag().setRaw(account.getOtcFlag().getRaw());
		this.setFileOrderManualConfirmation(account.isFileOrderManualConfirmation());
		this.setPartyName(account.getPartyName());
		this.setCloseTime(account.getCloseTime());
		this.setCreator(account.getCreator());
		this.setBrokerId(account.getBrokerId());
		this.setTradePlatformId(account.getTradePlatformId());
		this.setCreateTime(account.getCreateTime());
		this.setUpdater(account.getUpdater());
		this.setUpdateTime(account.getUpdateTime());
		this.setProductId(account.getProductId());
		this.setProductName(account.getProductName());

		// A carry code of 0 is the IntegerProperty default, so the carry fields are copied only
		// when the source has a carry setting. Otherwise this account keeps its own.
		if(account.getCarryCode() != 0) {
			this.setCarryCode(account.getCarryCode());
			this.setCarryYears(account.getCarryYears());
			this.setCarryDay(account.getCarryDay());
		}

	}

	/**
	 * The account id comes from the argument, not from this.id. Exchanges are joined with
	 * semicolons, e.g. ["XSHG","NEEQ"] gives "XSHG;NEEQ", and flags and status are both
	 * Integer.valueOf("1"), i.e. 1.
	 */
	public Accnt toAccnt(String accntId) {
		Accnt accnt = new Accnt();
		accnt.setAccntId(accntId);
		accnt.setPlatformId(this.getTradePlatformId());
		accnt.setExchanges(StringUtils.join(this.getSecExc().toArray(),";"));
		accnt.setPartyId(this.getPartyId());
		accnt.setInvestorId(this.getInvestorId());
		accnt.setFlags(Integer.valueOf(Account.STATUS_Q));
		accnt.setStatus(Integer.valueOf(Account.STATUS_Q));
		accnt.setAccntName(this.getName());
		accnt.setPassword(this.getPwd());
		return accnt;
	}
	
	public CashAccnt toCashAccnt() {
		CashAccnt accnt = new CashAccnt();
		accnt.setAccntId(this.getId());
		// The market group comes from the first exchange code only, so an empty secExc list makes
		// get(0) throw IndexOutOfBoundsException.
		String type = MarketUtils.getMarketGroup(this.getSecExc().get(0));
		accnt.setMarketGroup(type);
		// The external reference id depends on that group; see getExtAccntId.
		accnt.setRefExtId(this.getExtAccntId(type));
		accnt.setBrokerId(this.getBrokerId());
		accnt.setPassword(this.getPwd());
		accnt.setFlags(Integer.valueOf(Account.STATUS_Q));
		accnt.setStatus(Integer.valueOf(Account.STATUS_Q));
		accnt.setInvestorId(this.getInvestorId());
		// 将交易权限列表变成展示列表
		String excStr = getSecExc().toString();
		// List.toString gives "[XSHG, NEEQ]", and cutting the first and last characters leaves
		// "XSHG, NEEQ"; an empty list gives "[]" and so "".
		excStr = excStr.substring(1, excStr.length()-1);
		accnt.setInvestableMarkets(excStr);
		accnt.setCurrencyId(this.getCurCode());
		// The investor id is sent both as investorId and as investorCashId.
		accnt.setInvestorCashId(this.getInvestorId());
		accnt.setPlatformId(this.getTradePlatformId());
		return accnt;
	}

	/**
	 * Builds the external id from underscore-joined parts. With investorId "A1", brokerId "B2" and
	 * curCode "CNY", IB, CCS and OTC give "A1_CNY", FUTURES gives "A1_B2_CNY", and GOLD or any
	 * other group gives "". A null marketGroup makes the switch throw NullPointerException.
	 */
	public String getExtAccntId(String marketGroup) {
		String extId = "";
		switch (marketGroup) {
			case "IB":// 银行间
			case "CCS":
			case "OTC":// otc
				extId = this.getInvestorId()+"_"+this.getCurCode();
				break;
			case "GOLD":
				break;
			case "FUTURES":// 期货
				extId = this.getInvestorId()+"_"+this.getBrokerId()+"_"+this.getCurCode();
				break;
			default:
					break;
		}
		return extId;
	}
	/**
	 * Uses nodeCurrency as a lookup table by setting each code as raw and reading its value. The
	 * node is therefore left holding the last code in the list. Display values X and Y give "[X,
	 * Y]" and so "X, Y", and an empty list gives "".
	 */
	private String currencyParse() {
		List<String> list = this.getCurrency();
		List<String> listName = new LinkedList<>();

		for (String english : list) {
			this.getNodeCurrency().setRaw(english);
			listName.add(this.getNodeCurrency().getValue());
		}

		String strName = listName.toString();
		strName = strName.substring(1, strName.length()-1);
		return strName;
	}

	/**
	 * Same lookup as currencyParse but through nodeMarket and the secExc list. Afterwards
	 * nodeMarket holds the last exchange code.
	 */
	private String marketParse() {

		List<String> list = this.getSecExc();
		List<String> listName = new LinkedList<>();

		for (String english : list) {
			this.getNodeMarket().setRaw(english);
			listName.add(this.getNodeMarket().getValue());
		}

		String strName = listName.toString();
		strName = strName.substring(1, strName.length()-1);
		return strName;
	}

	@Override
	public String toString() {
		// Returns only the investor id, so two accounts with different names but the same investor
		// id print the same.
		return investorId.get();
	}

	public final StringProperty idProperty() {
		return this.id;
	}

	public final String getId() {
		return this.idProperty().get();
	}

	public final void setId(final String id) {
		this.idProperty().set(id);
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

	public final StringProperty openTimeProperty() {
		return this.openTime;
	}

	public final String getOpenTime() {
		return this.openTimeProperty().get();
	}

	public final void setOpenTime(final String openTime) {
		this.openTimeProperty().set(openTime);
	}

	public final StringProperty closeTimeProperty() {
		return this.closeTime;
	}

	public final String getCloseTime() {
		return this.closeTimeProperty().get();
	}

	public final void setCloseTime(final String closeTime) {
		this.closeTimeProperty().set(closeTime);
	}

	public final StringProperty closeReasonProperty() {
		return this.closeReason;
	}

	public final String getCloseReason() {
		return this.closeReasonProperty().get();
	}

	public final void setCloseReason(final String closeReason) {
		this.closeReasonProperty().set(closeReason);
	}

	public final StringProperty creatorProperty() {
		return this.creator;
	}

	public final String getCreator() {
		return this.creatorProperty().get();
	}

	public final void setCreator(final String creator) {
		this.creatorProperty().set(creator);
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

	public final StringProperty updaterProperty() {
		return this.updater;
	}

	public final String getUpdater() {
		return this.updaterProperty().get();
	}

	public final void setUpdater(final String updater) {
		this.updaterProperty().set(updater);
	}

	public final StringProperty updateTimeProperty() {
		return this.updateTime;
	}

	public final String getUpdateTime() {
		return this.updateTimeProperty().get();
	}

	public final void setUpdateTime(final String updateTime) {
		this.updateTimeProperty().set(updateTime);
	}

	public final StringProperty secExchangeProperty() {
		return this.secExchange;
	}

	public final String getSecExchange() {
		return this.secExchangeProperty().get();
	}

	public final void setSecExchange(final String secExchange) {
		this.secExchangeProperty().set(secExchange);
	}

	/**
	 * Returns the live list, not a copy, so callers that change it also change what toAccnt and
	 * toCashAccnt send.
	 */
	public List<String> getSecExc() {
		return secExc;
	}

	/**
	 * Stores the reference as given; secExchange is not recomputed here, so callers must refresh
	 * it themselves if the display text matters.
	 */
	public void setSecExc(List<String> secExc) {
		this.secExc = secExc;
	}

	public final StringProperty brokerIdProperty() {
		return this.brokerId;
	}

	public final String getBrokerId() {
		return this.brokerIdProperty().get();
	}

	public final void setBrokerId(final String brokerId) {
		this.brokerIdProperty().set(brokerId);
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

	public final StringProperty pwdProperty() {
		return this.pwd;
	}

	public final String getPwd() {
		return this.pwdProperty().get();
	}

	public final void setPwd(final String pwd) {
		this.pwdProperty().set(pwd);
	}

	public List<String> getCurrency() {
		return currency;
	}

	/**
	 * Stores the reference as given without refreshing curStr; only the update methods rebuild
	 * curStr through currencyParse.
	 */
	public void setCurrency(List<String> currency) {
		this.currency = currency;
	}

	public StringProperty partyNameProperty() {
		return partyName;
	}

	public String getPartyName() {
		return this.partyNameProperty().get();
	}

	public void setPartyName(final String partyName) {
		this.partyNameProperty().set(partyName);
	}

	/**
	 * Only investorId and brokerId feed the hash, matching equals. Both are mutable properties, so
	 * changing either changes the hash of an instance already held in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((investorId.get() == null) ? 0 : investorId.get().hashCode());
		result = prime * result + ((brokerId.get() == null) ? 0 : brokerId.get().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Account other = (Account) obj;
		if (investorId.get() == null) {
			if (other.investorId.get() != null) {
				return false;
			}
		} else if (!investorId.get().equals(other.investorId.get())) {
			return false;
		}
		if (brokerId.get() == null) {
			if (other.brokerId.get() != null) {
				return false;
			}
		} else if (!brokerId.get().equals(other.brokerId.get())) {
			return false;
		}
		return true;
	}

	public StringProperty curCodeProperty() {
		return curCode;
	}

	public String getCurCode() {
		return this.curCodeProperty().get();
	}

	public void setCurCode(final String curCode) {
		this.curCodeProperty().set(curCode);
	}

	public StringProperty curStrProperty() {
		return curStr;
	}

	public String getCurStr() {
		return this.curStrProperty().get();
	}

	public void setCurStr(final String curStr) {
		this.curStrProperty().set(curStr);
	}

	public final StringProperty investorIdProperty() {
		return this.investorId;
	}

	public final String getInvestorId() {
		return this.investorIdProperty().get();
	}

	public final void setInvestorId(final String investorId) {
		this.investorIdProperty().set(investorId);
	}

	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	public final MxNode getStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	public final ObjectProperty<MxNode> flagProperty() {
		return this.flag;
	}

	public final MxNode getFlag() {
		return this.flagProperty().get();
	}

	public final void setFlag(final MxNode flag) {
		this.flagProperty().set(flag);
	}

	public final StringProperty loginErrorInfoProperty() {
		return this.loginErrorInfo;
	}

	public final String getLoginErrorInfo() {
		return this.loginErrorInfoProperty().get();
	}

	public final void setLoginErrorInfo(final String loginErrorInfo) {
		this.loginErrorInfoProperty().set(loginErrorInfo);
	}

	public final StringProperty tradePlatformIdProperty() {
		return this.tradePlatformId;
	}

	public final String getTradePlatformId() {
		return this.tradePlatformIdProperty().get();
	}

	public final void setTradePlatformId(final String tradePlatformId) {
		this.tradePlatformIdProperty().set(tradePlatformId);
	}

	public final ObjectProperty<MxNode> nodeMarketProperty() {
		return this.nodeMarket;
	}

	public final MxNode getNodeMarket() {
		return this.nodeMarketProperty().get();
	}

	public final void setNodeMarket(final MxNode nodeMarket) {
		this.nodeMarketProperty().set(nodeMarket);
	}

	public final ObjectProperty<MxNode> nodeCurrencyProperty() {
		return this.nodeCurrency;
	}

	public final MxNode getNodeCurrency() {
		return this.nodeCurrencyProperty().get();
	}

	public final void setNodeCurrency(final MxNode nodeCurrency) {
		this.nodeCurrencyProperty().set(nodeCurrency);
	}

	public final StringProperty productIdProperty() {
		return this.productId;
	}


	public final String getProductId() {
		return this.productIdProperty().get();
	}


	public final void setProductId(final String productId) {
		this.productIdProperty().set(productId);
	}


	public final StringProperty productNameProperty() {
		return this.productName;
	}


	public final String getProductName() {
		return this.productNameProperty().get();
	}


	public final void setProductName(final String productName) {
		this.productNameProperty().set(productName);
	}

	/**
	 * Returns true only for a non-null account whose trade platform id equals one of the nine
	 * listed strings; a null account or a null platform id gives false.
	 */
	public static boolean isNewFrame(Account account) {
		if(account != null
				&& (("99999-02-01").equals(account.getTradePlatformId()) 
				|| ("99999-04-01").equals(account.getTradePlatformId()) 
				|| ("55555-04-01").equals(account.getTradePlatformId())
				|| ("66668-01-01").equals(account.getTradePlatformId())
				|| ("99988-01-01").equals(account.getTradePlatformId())
				|| ("99988-01-02").equals(account.getTradePlatformId())
				|| ("99999-03-01").equals(account.getTradePlatformId())
				|| ("99999-02-02").equals(account.getTradePlatformId())
				|| ("99999-02-03").equals(account.getTradePlatformId()))
				)
			return true;
		return false;
	}

	/**
	 * Both ids here also appear in isNewFrame's list, so an account for which this returns true
	 * also passes isNewFrame. No null check is made, so a null account throws
	 * NullPointerException.
	 */
	public static boolean isOtc(Account accnt) {
		if(("99999-04-01").equals(accnt.getTradePlatformId()) 
				|| ("55555-04-01").equals(accnt.getTradePlatformId())){
			return true;
		} 
		
		return false;
	}

	public final IntegerProperty carryCodeProperty() {
		return this.carryCode;
	}


	public final int getCarryCode() {
		return this.carryCodeProperty().get();
	}


	public final void setCarryCode(final int carryCode) {
		this.carryCodeProperty().set(carryCode);
	}

	public final StringProperty carryDayProperty() {
		return this.carryDay;
	}


	public final String getCarryDay() {
		return this.carryDayProperty().get();
	}


	public final void setCarryDay(final String carryDay) {
		this.carryDayProperty().set(carryDay);
	}


	public final StringProperty carryYearsProperty() {
		return this.carryYears;
	}


	public final String getCarryYears() {
		return this.carryYearsProperty().get();
	}


	public final void setCarryYears(final String carryYears) {
		this.carryYearsProperty().set(carryYears);
	}

	public boolean isNeeqEnable() {
		return this.neeqEnable;
	}

	public void setNeeqEnable(final boolean neeqEnable) {
		this.neeqEnable = neeqEnable;
	}

	public ObjectProperty<MxNode> neeqFlagProperty() {
		return neeqFlag;
	}

	public MxNode getNeeqFlag() {
		return this.neeqFlagProperty().get();
	}

	public void setNeeqFlag(final MxNode neeqFlag) {
		this.neeqFlagProperty().set(neeqFlag);
	}

	public boolean isExternalAsset() {
		return this.externalAsset;
	}

	public void setExternalAsset(final boolean externalAsset) {
		this.externalAsset = externalAsset;
	}

	public final ObjectProperty<MxNode> dataSourceProperty() {
		return this.dataSource;
	}


	public final MxNode getDataSource() {
		return this.dataSourceProperty().get();
	}


	public final void setDataSource(final MxNode dataSource) {
		this.dataSourceProperty().set(dataSource);
	}


	public final StringProperty externalAccntProperty() {
		return this.externalAccnt;
	}


	public final String getExternalAccnt() {
		return this.externalAccntProperty().get();
	}


	public final void setExternalAccnt(final String externalAccnt) {
		this.externalAccntProperty().set(externalAccnt);
	}


	public final ObjectProperty<MxNode> nonTradableAssetProperty() {
		return this.nonTradableAsset;
	}


	public final MxNode getNonTradableAsset() {
		return this.nonTradableAssetProperty().get();
	}


	public final void setNonTradableAsset(final MxNode nonTradableAsset) {
		this.nonTradableAssetProperty().set(nonTradableAsset);
	}

	public boolean isOtcEnable() {
		return otcEnable;
	}

	public void setOtcEnable(boolean otcEnable) {
		this.otcEnable = otcEnable;
	}

	public ObjectProperty<MxNode> otcFlagProperty() {
		return otcFlag;
	}

	public MxNode getOtcFlag() {
		return this.otcFlagProperty().get();
	}

	public void setOtcFlag(final MxNode otcFlag) {
		this.otcFlagProperty().set(otcFlag);
	}

	public boolean isExternalOrderFlags() {
		return externalOrderFlags;
	}

	public void setExternalOrderFlags(boolean externalOrderFlags) {
		this.externalOrderFlags = externalOrderFlags;
	}

	public String getNewLoginErrorInfo() {
		return newLoginErrorInfo;
	}

	public String getOtcLoginErrorInfo() {
		return otcLoginErrorInfo;
	}

	public void setNewLoginErrorInfo(String newLoginErrorInfo) {
		this.newLoginErrorInfo = newLoginErrorInfo;
	}

	public void setOtcLoginErrorInfo(String otcLoginErrorInfo) {
		this.otcLoginErrorInfo = otcLoginErrorInfo;
	}

	public boolean isFileOrderManualConfirmation() {
		return fileOrderManualConfirmation;
	}

	public void setFileOrderManualConfirmation(boolean fileOrderManualConfirmation) {
		this.fileOrderManualConfirmation = fileOrderManualConfirmation;
	}

	public boolean isMultiCenter() {
		return multiCenter;
	}

	public void setMultiCenter(boolean multiCenter) {
		this.multiCenter = multiCenter;
	}

	/**
	 * Builds a new, unbound property on each call, so it does not follow later changes to
	 * investorId or name. With investorId "A1" and name "Fund" it gives "A1-Fund"; with an empty
	 * investorId just "Fund".
	 */
	public StringProperty showNameProperty() {
		if(getInvestorId().isEmpty()){
			return new SimpleStringProperty(getName());
		} else {
			return new SimpleStringProperty(getInvestorId() + "-" + getName());
		}
	}
}
