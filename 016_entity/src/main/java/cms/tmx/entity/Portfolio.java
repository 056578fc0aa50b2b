/*
 * Holds one investment portfolio as JavaFX observable properties so views can bind to its fields,
 * and fills them either from another Portfolio or from a protobuf PortfolioDetails message.
 * update(Object) picks the source by runtime type, copies every mapped field, then calls the
 * inherited changed() once; update(Portfolio, boolean) copies one of two field subsets without
 * that call. Coded fields such as status, financing category, type, validity period, non-tradable
 * assets and data source are MxNode objects built by MxNodeFactory from the key constants at the
 * bottom and written through setRaw. init must therefore have run before any update. Equality,
 * hashing and ordering depend on the id alone.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 组合
 */
@Creatable
public class Portfolio extends MxChgSelObj implements Comparable<Object> {

	/**
	 * Runs after injection and creates the status, financing category, type and validity period
	 * nodes from their keys and default constants; the constructor leaves these four null. It also
	 * replaces the non-tradable-asset and data-source nodes the constructor built. A Portfolio
	 * made with plain new and never passed through this method has null status, fType, type and
	 * toPeriod, so every update path that calls setRaw on them throws a NullPointerException.
	 */
	@PostConstruct
	public void init() {
		// 状态
		MxNode node = MxNodeFactory.create(PORTFOLIO_STATUS, PORTFOLIO_STATUS_Q);
		setStatus(node);
		// 精细化
		MxNode fTypeNode = MxNodeFactory.create(FINANCINGCATEGORY, "");
		setFtype(fTypeNode);
		// 组合类型
		MxNode typeNode = MxNodeFactory.create(PORTFOLIOTYPE, PORTFOLIOTYPE_DEFAULT);
		setType(typeNode);

		// 组合有效期
		MxNode period = MxNodeFactory.create(PORTFOLIOVALPERIOD, VALPERIOD_DEFAULT);
		setToPeriod(period);

		// 非交易性资产
		node = MxNodeFactory.create(NON_TRADABLE_ASSETS, NON_TRADABLE_ASSETS_NO);
		setNonTradableAsset(node);

		// 数据来源
		node = MxNodeFactory.create(DATA_SOURCE);
		setDataSource(node);
	}

	/**
	 * Builds only the two nodes that need no injection: non-tradable assets with the "0" default
	 * and a data-source node created from its key alone. They are therefore non-null even for an
	 * object created with new.
	 */
	public Portfolio() {
		// 非交易性资产
		MxNode node = MxNodeFactory.create(NON_TRADABLE_ASSETS, NON_TRADABLE_ASSETS_NO);
		setNonTradableAsset(node);

		// 数据来源
		node = MxNodeFactory.create(DATA_SOURCE);
		setDataSource(node);
	}

	/**
	 * Entry point for refreshes: a Portfolio is copied field by field and a PortfolioDetails
	 * message is mapped, and each is followed by one changed() call after all fields are set. Any
	 * other type, including null, is ignored and raises no change.
	 */
	public void update(Object obj) {
		if (obj instanceof Portfolio) {
			Portfolio portfolio = Portfolio.class.cast(obj);
			update(portfolio);
			changed();
		} else if (obj instanceof PPortfolio.PortfolioDetails) {
			PPortfolio.PortfolioDetails portfolio = PPortfolio.PortfolioDetails.class.cast(obj);
			update(portfolio);
			changed();
		}
	}

	/**
	 * Copies a chosen subset and, unlike update(Object), does not call changed(). With partial
	 * true only type, validity period, total and validity durations and benchmark settings are
	 * taken. With false, identity, party, audit, description, financing category, status, shares,
	 * verification flags, export flag, asset amount and available amount are taken. Neither branch
	 * copies carry-over, Hong Kong amounts or external-portfolio fields.
	 */
	public void update(Portfolio portfolio, boolean partial) {
		if (partial) {
			// setRaw writes the other portfolio's raw code into this object's own node rather than
			// sharing that node.
			getType().setRaw(portfolio.getType().getRaw());
			getToPeriod().setRaw(portfolio.getToPeriod().getRaw());
			setTotalPeriod(portfolio.getTotalPeriod());
			setValPeriod(portfolio.getValPeriod());
			setBenchmarkList(portfolio.getBenchmarkList());
			setBenchmarkType(portfolio.getBenchmarkType());
		} else {
			setId(portfolio.getId());
			setName(portfolio.getName());
			setPartyId(portfolio.getPartyId());
			setPartyName(portfolio.getPartyName());
			setCreator(portfolio.getCreator());
			setCreateTime(portfolio.getCreateTime());
			setUpdater(portfolio.getUpdater());
			setUpdateTime(portfolio.getUpdateTime());
			setDes(portfolio.getDes());
			getFtype().setRaw(portfolio.getFtype().getRaw());
			getStatus().setRaw(portfolio.getStatus().getRaw());
			setShares(portfolio.getShares());
			setIsVerifyFund(portfolio.getIsVerifyFund());
			setIsVerifySecu(portfolio.getIsVerifySecu());
			setExportSettlement(portfolio.getExportSettlement());
			setAssetAmt(portfolio.getAssetAmt());
			setAvailable(portfolio.getAvailable());
		}
	}

	/**
	 * Maps the wire message onto the properties, turning integer codes into decimal strings for
	 * the MxNode raw values and text properties. Asset amount, available and Hong Kong available
	 * are not set here, so they keep their earlier values.
	 */
	private void update(PPortfolio.PortfolioDetails portfolioParties) {
		PPortfolio.Portfolio portfolio = portfolioParties.getPortfolio();
		setId(portfolio.getPortfolioId());
		setName(portfolio.getPortfolioName());
		setPartyId(portfolioParties.getPartyId());
		setPartyName(portfolioParties.getPartyName());
		setCreator(portfolio.getCreator());
		setCreateTime(portfolio.getCreateTime());
		setUpdater(portfolio.getLastUpdater());
		setUpdateTime(portfolio.getLastUpdateTime());
		setDes(portfolio.getDescription());
		getFtype().setRaw(Integer.toString(portfolio.getFinancingCategory()));
		getStatus().setRaw(Integer.toString(portfolio.getStatus()));
		getType().setRaw(Integer.toString(portfolio.getType()));
		// Shares are held as text, produced here by formatting the message's numeric share count
		// through StringUtils.toStr with 4 as its second argument.
		setShares(StringUtils.toStr(portfolio.getShares(), 4));
		setTotalPeriod(Integer.toString(portfolio.getTotalPeriod()));

		setValPeriod(Integer.toString(portfolio.getValidityPeriod()));

		// The validity-period node only tells unlimited from limited. A total period of -1 yields
		// raw "-1", the same as VALPERIOD_DEFAULT, and any other value, e.g. 12, yields "1"; the
		// actual length goes to totalPeriod.
		getToPeriod().setRaw(Integer.toString(portfolio.getTotalPeriod() == -1 ? -1 : 1));
		setBenchmarkList(portfolio.getBenchmarkList());
		setBenchmarkType(portfolio.getBenchmarkType());
		setIsVerifyFund(portfolio.getIsVerifyFund());
		setIsVerifySecu(portfolio.getIsVerifySecu());
		setExportSettlement(portfolio.getExportSettlementFlag());

		// A carry type of 0 is stored as code 1, while other values pass through (e.g. 0 becomes
		// 1, 2 stays 2), so carryCode is not 0 after this mapping.
		int carryType = portfolio.getCarryOver().getCarryTypeValue();
		setCarryCode(carryType == 0 ? 1 : carryType);
		// The value is cast to int before it becomes text, so the stored string carries no
		// fractional part or decimal point.
		setCarryYears(String.valueOf((int) portfolio.getCarryOver().getCarryYears()));
		setCarryDay(portfolio.getCarryOver().getFirstCarryDay());
		setExternalAsset(portfolio.getIsExternalPortfolio());
		// Only the first non-tradable-asset entry is used. An empty first entry maps to "0", and
		// when the message has no entries the node keeps whatever raw value it already held.
		if (portfolio.getNonTradableAssetsCount() > 0) {
			String nta = portfolio.getNonTradableAssets(0);
			getNonTradableAsset().setRaw(nta.isEmpty() ? NON_TRADABLE_ASSETS_NO : nta);
		}
		// A data-source value of 0 leaves the node unchanged; any other value is stored as its
		// decimal text, e.g. 2 becomes "2", which matches DATA_SOURCE_MANUAL.
		if (portfolio.getExtPortfolio().getDataSourceValue() != 0) {
			getDataSource().setRaw(String.valueOf(portfolio.getExtPortfolio().getDataSourceValue()));

		}

		String exter = portfolio.getExtPortfolio().getExternalPortfolioId();
		String name = portfolio.getExtPortfolio().getExternalPortfolioName();
		String investor = portfolio.getExtPortfolio().getExternalPortfolioInvestorId();

		// The linked-portfolio text joins id, name and investor id with single spaces, e.g. "P01",
		// "Alpha" and "88" give "P01 Alpha 88". Empty parts still keep their separators, so three
		// empty parts give two spaces.
		setExternalAccnt(exter + " " + name + " " + investor);

		// Manually entered external id and name go to plain fields that are not observable.
		setExternalId(portfolio.getExtPortfolio().getManualPortfolioId());
		setExternalName(portfolio.getExtPortfolio().getManualPortfolioName());

	}

	/**
	 * Full copy from another Portfolio, including the carry-over, Hong Kong, external and
	 * data-source fields that update(Portfolio, boolean) leaves out. Coded fields are copied as
	 * raw values into this object's existing nodes, so both portfolios must have had init run. The
	 * benchmark list is assigned by reference, so the two objects then share one list.
	 */
	@SuppressWarnings("restriction")
	private void update(Portfolio portfolio) {
		setId(portfolio.getId());
		setName(portfolio.getName());
		setPartyId(portfolio.getPartyId());
		setPartyName(portfolio.getPartyName());
		setCreator(portfolio.getCreator());
		setCreateTime(portfolio.getCreateTime());
		setUpdater(portfolio.getUpdater());
		setUpdateTime(portfolio.getUpdateTime());
		setDes(portfolio.getDes());
		getFtype().setRaw(portfolio.getFtype().getRaw());
		getStatus().setRaw(portfolio.getStatus().getRaw());
		getType().setRaw(portfolio.getType().getRaw());
		setShares(portfolio.getShares());

		getToPeriod().setRaw(portfolio.getToPeriod().getRaw());
		setTotalPeriod(portfolio.getTotalPeriod());

		setValPeriod(portfolio.getValPeriod());
		setBenchmarkList(portfolio.getBenchmarkList());
		setBenchmarkType(portfolio.getBenchmarkType());
		setIsVerifyFund(portfolio.getIsVerifyFund());
		setIsVerifySecu(portfolio.getIsVerifySecu());
		setExportSettlement(portfolio.getExportSettlement());
		setValPeriod(portfolio.getValPeriod());
		setAssetAmt(portfolio.getAssetAmt());
		setAvailable(portfolio.getAvailable());
		setHkAvailable(portfolio.getHkAvailable());
		setCarryCode(portfolio.getCarryCode());
		setCarryYears(portfolio.getCarryYears());
		setCarryDay(portfolio.getCarryDay());
		setExternalAsset(portfolio.isExternalAsset());
		getNonTradableAsset().setRaw(portfolio.getNonTradableAsset().getRaw());
		getNonTradableAsset().setRaw(portfolio.getNonTradableAsset().getRaw());
		getDataSource().setRaw(portfolio.getDataSource().getRaw());
		setExternalAccnt(portfolio.getExternalAccnt());
		setExternalId(portfolio.getExternalId());
		setExternalName(portfolio.getExternalName());

	}

	/**
	 * Returns the name, so controls that render items with toString show the portfolio name.
	 */
	@Override
	public String toString() {
		return name.get();
	}

	/**
	 * 组合ID
	 */
	private StringProperty id = new SimpleStringProperty("");

	public final StringProperty idProperty() {
		return this.id;
	}

	public final String getId() {
		return this.idProperty().get();
	}

	public final void setId(final String id) {
		this.idProperty().set(id);
	}

	/**
	 * 组合名字
	 */
	private StringProperty name = new SimpleStringProperty("");

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	/**
	 * 客户ID
	 */
	private StringProperty partyId = new SimpleStringProperty("");

	public final StringProperty partyIdProperty() {
		return this.partyId;
	}

	public final String getPartyId() {
		return this.partyIdProperty().get();
	}

	public final void setPartyId(final String partyId) {
		this.partyIdProperty().set(partyId);
	}

	/**
	 * 组合状态
	 */
	private ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>();

	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	public final MxNode getStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	/**
	 * 创建人
	 */
	private StringProperty creator = new SimpleStringProperty("");

	public final StringProperty creatorProperty() {
		return this.creator;
	}

	public final String getCreator() {
		return this.creatorProperty().get();
	}

	public final void setCreator(final String creator) {
		this.creatorProperty().set(creator);
	}

	/**
	 * 创建时间
	 */
	private StringProperty createTime = new SimpleStringProperty("");

	public final StringProperty createTimeProperty() {
		return this.createTime;
	}

	public final String getCreateTime() {
		return this.createTimeProperty().get();
	}

	public final void setCreateTime(final String createTime) {
		this.createTimeProperty().set(createTime);
	}

	/**
	 * 修改人
	 */
	private StringProperty updater = new SimpleStringProperty("");

	public final StringProperty updaterProperty() {
		return this.updater;
	}

	public final String getUpdater() {
		return this.updaterProperty().get();
	}

	public final void setUpdater(final String updater) {
		this.updaterProperty().set(updater);
	}

	/**
	 * 更新时间
	 */
	private StringProperty updateTime = new SimpleStringProperty("");

	public final StringProperty updateTimeProperty() {
		return this.updateTime;
	}

	public final String getUpdateTime() {
		return this.updateTimeProperty().get();
	}

	public final void setUpdateTime(final String updateTime) {
		this.updateTimeProperty().set(updateTime);
	}

	/**
	 * 描述
	 */
	private StringProperty des = new SimpleStringProperty("");

	public final StringProperty desProperty() {
		return this.des;
	}

	public final String getDes() {
		return this.desProperty().get();
	}

	public final void setDes(final String des) {
		this.desProperty().set(des);
	}

	/**
	 * 客户名
	 */
	private StringProperty partyName = new SimpleStringProperty("");

	public final String getPartyName() {
		return this.partyNameProperty().get();
	}

	public final void setPartyName(final String partyName) {
		this.partyNameProperty().set(partyName);
	}

	public final StringProperty partyNameProperty() {
		return this.partyName;
	}

	/**
	 * 类型
	 */
	private ObjectProperty<MxNode> fType = new SimpleObjectProperty<MxNode>();

	public final ObjectProperty<MxNode> fTypeProperty() {
		return this.fType;
	}

	public final MxNode getFtype() {
		return this.fTypeProperty().get();
	}

	public final void setFtype(final MxNode fType) {
		this.fTypeProperty().set(fType);
	}

	/**
	 * Returns 0 for the same instance or for two portfolios whose ids have the same number after
	 * their first character.
	 */
	@Override
	public int compareTo(Object o) {
		if (this == o) {
			return 0;
		}
		if (o == null || !(o instanceof Portfolio)) {
			return -1;
		}
		Portfolio u = (Portfolio) o;

		// Ids are compared by the integer after their first character. For example, "P10" against
		// "P9" compares 10 with 9 and returns a positive value, which keeps numeric order where
		// string order would put "P10" first. An empty id throws StringIndexOutOfBoundsException,
		// and an id whose remainder is not an integer throws NumberFormatException.
		return Integer.compare(Integer.parseInt(getId().substring(1)), Integer.parseInt(u.getId().substring(1)));
	}

	/**
	 * Uses only the id, matching equals. Because id is a mutable property, changing it while the
	 * portfolio is stored in a hash set, or used as a map key, leaves it under the old hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id.get() == null) ? 0 : id.get().hashCode());
		return result;
	}

	/**
	 * Two portfolios are equal when their ids are equal, with two null ids also counting as equal.
	 * A subclass instance is never equal to a plain Portfolio, because the classes must match
	 * exactly.
	 */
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
		Portfolio other = (Portfolio) obj;
		if (id.get() == null) {
			if (other.id.get() != null) {
				return false;
			}
		} else if (!id.get().equals(other.id.get())) {
			return false;
		}
		return true;
	}

	/**
	 * 组合类型（资产组合）
	 */
	private ObjectProperty<MxNode> type = new SimpleObjectProperty<MxNode>();

	public final ObjectProperty<MxNode> typeProperty() {
		return this.type;
	}

	public final MxNode getType() {
		return this.typeProperty().get();
	}

	public final void setType(final MxNode type) {
		this.typeProperty().set(type);
	}

	/**
	 * 有效期限
	 */
	private ObjectProperty<MxNode> toPeriod = new SimpleObjectProperty<MxNode>();

	public final ObjectProperty<MxNode> toPeriodProperty() {
		return this.toPeriod;
	}

	public final MxNode getToPeriod() {
		return this.toPeriodProperty().get();
	}

	public final void setToPeriod(final MxNode validityPeriod) {
		this.toPeriodProperty().set(validityPeriod);
	}

	/**
	 * 业绩基准证券代码
	 */
	private List<String> benchmarkList = new LinkedList<String>();

	public List<String> getBenchmarkList() {
		return benchmarkList;
	}

	/**
	 * Stores the given list itself, not a copy, so changes through either reference are seen by
	 * both holders; passing null makes getBenchmarkList return null.
	 */
	public void setBenchmarkList(List<String> benchmarkList) {
		this.benchmarkList = benchmarkList;
	}

	private StringProperty shares = new SimpleStringProperty("");

	public final StringProperty sharesProperty() {
		return this.shares;
	}

	public final String getShares() {
		return this.sharesProperty().get();
	}

	public final void setShares(final String shares) {
		this.sharesProperty().set(shares);
	}

	/**
	 * 是否验证资金
	 */
	private IntegerProperty isVerifyFund = new SimpleIntegerProperty();

	public final IntegerProperty isVerifyFundProperty() {
		return this.isVerifyFund;
	}

	public final int getIsVerifyFund() {
		return this.isVerifyFundProperty().get();
	}

	public final void setIsVerifyFund(final int isVerifyFund) {
		this.isVerifyFundProperty().set(isVerifyFund);
	}

	/**
	 * 是否验证证券
	 */
	private IntegerProperty isVerifySecu = new SimpleIntegerProperty();

	public final IntegerProperty isVerifySecuProperty() {
		return this.isVerifySecu;
	}

	public final int getIsVerifySecu() {
		return this.isVerifySecuProperty().get();
	}

	public final void setIsVerifySecu(final int isVerifySecu) {
		this.isVerifySecuProperty().set(isVerifySecu);
	}

	/**
	 * 资产金额
	 */
	private DoubleProperty assetAmt = new SimpleDoubleProperty();

	public DoubleProperty assetAmtProperty() {
		return assetAmt;
	}

	public double getAssetAmt() {
		return assetAmtProperty().get();
	}

	public void setAssetAmt(double assetAmt) {
		this.assetAmtProperty().set(assetAmt);
	}
	/**
	 * 可扩募份额
	 */
	private DoubleProperty available = new SimpleDoubleProperty();

	public DoubleProperty availableProperty() {
		return available;
	}

	public double getAvailable() {
		return availableProperty().get();
	}

	public void setAvailable(double available) {
		this.availableProperty().set(available);
	}

	/**
	 * 总时长
	 */
	private StringProperty totalPeriod = new SimpleStringProperty("-1");

	/**
	 * Defaults to "-1", the same value that the message mapping turns into an unlimited
	 * validity-period node.
	 */
	public final StringProperty totalPeriodProperty() {
		return this.totalPeriod;
	}

	public final String getTotalPeriod() {
		return this.totalPeriodProperty().get();
	}

	public final void setTotalPeriod(final String totalPeriod) {
		this.totalPeriodProperty().set(totalPeriod);
	}

	/**
	 * 有效期
	 */
	private StringProperty valPeriod = new SimpleStringProperty("0");

	/**
	 * Defaults to "0" and is filled from the message's validity period, separately from the
	 * toPeriod node, which only records limited or unlimited.
	 */
	public final StringProperty valPeriodProperty() {
		return this.valPeriod;
	}

	public final String getValPeriod() {
		return this.valPeriodProperty().get();
	}

	public final void setValPeriod(final String valPeriod) {
		this.valPeriodProperty().set(valPeriod);
	}

	/**
	 * 基准类别
	 */
	private IntegerProperty benchmarkType = new SimpleIntegerProperty(1);

	public final IntegerProperty benchmarkTypeProperty() {
		return this.benchmarkType;
	}

	public final int getBenchmarkType() {
		return this.benchmarkTypeProperty().get();
	}

	public final void setBenchmarkType(final int benchmarkType) {
		this.benchmarkTypeProperty().set(benchmarkType);
	}

	/**
	 * Defaults to 0 before any update; the message mapping replaces a 0 carry type with 1.
	 */
	private IntegerProperty carryCode = new SimpleIntegerProperty();

	public final IntegerProperty carryCodeProperty() {
		return this.carryCode;
	}

	public final int getCarryCode() {
		return this.carryCodeProperty().get();
	}

	public final void setCarryCode(final int carryCode) {
		this.carryCodeProperty().set(carryCode);
	}

	/**
	 * First carry-over day, stored as the message supplies it without reformatting.
	 */
	private StringProperty carryDay = new SimpleStringProperty("");

	public final StringProperty carryDayProperty() {
		return this.carryDay;
	}

	public final String getCarryDay() {
		return this.carryDayProperty().get();
	}

	public final void setCarryDay(final String carryDay) {
		this.carryDayProperty().set(carryDay);
	}

	private StringProperty carryYears = new SimpleStringProperty("");

	public final StringProperty carryYearsProperty() {
		return this.carryYears;
	}

	public final String getCarryYears() {
		return this.carryYearsProperty().get();
	}

	public final void setCarryYears(final String carryYears) {
		this.carryYearsProperty().set(carryYears);
	}

	/**
	 * 港股通可用总额
	 */
	private DoubleProperty hkAvailable = new SimpleDoubleProperty();

	/**
	 * Copied only by the full Portfolio-to-Portfolio update; neither the message mapping nor
	 * update(Portfolio, boolean) sets it.
	 */
	public final DoubleProperty hkAvailableProperty() {
		return this.hkAvailable;
	}

	public final double getHkAvailable() {
		return this.hkAvailableProperty().get();
	}

	public final void setHkAvailable(final double hkAvailable) {
		this.hkAvailableProperty().set(hkAvailable);
	}

	/**
	 * 导出清算标志
	 */
	private IntegerProperty exportSettlement = new SimpleIntegerProperty();

	public final IntegerProperty exportSettlementProperty() {
		return this.exportSettlement;
	}

	public final int getExportSettlement() {
		return this.exportSettlementProperty().get();
	}

	public final void setExportSettlement(final int exportSettlement) {
		this.exportSettlementProperty().set(exportSettlement);
	}

	/**
	 * 非交易性资产
	 */
	private ObjectProperty<MxNode> nonTradableAsset = new SimpleObjectProperty<MxNode>();

	public final ObjectProperty<MxNode> nonTradableAssetProperty() {
		return this.nonTradableAsset;
	}

	public final MxNode getNonTradableAsset() {
		return this.nonTradableAssetProperty().get();
	}

	public final void setNonTradableAsset(final MxNode nonTradableAsset) {
		this.nonTradableAssetProperty().set(nonTradableAsset);
	}

	/**
	 * 数据来源
	 */
	private ObjectProperty<MxNode> dataSource = new SimpleObjectProperty<MxNode>();

	public final ObjectProperty<MxNode> dataSourceProperty() {
		return this.dataSource;
	}

	public final MxNode getDataSource() {
		return this.dataSourceProperty().get();
	}

	public final void setDataSource(final MxNode dataSource) {
		this.dataSourceProperty().set(dataSource);
	}

	/**
	 * Manual external portfolio name, held in a plain field that is not observable, unlike the
	 * linked-portfolio text kept in externalPort.
	 */
	private String externalName;

	/**
	 * 关联组合
	 */
	private StringProperty externalPort = new SimpleStringProperty("");

	/**
	 * The externalAccnt accessors read and write the externalPort property, which holds the
	 * space-joined id, name and investor text.
	 */
	public final StringProperty externalAccntProperty() {
		return this.externalPort;
	}

	public final String getExternalAccnt() {
		return this.externalAccntProperty().get();
	}

	public final void setExternalAccnt(final String externalAccnt) {
		this.externalAccntProperty().set(externalAccnt);
	}

	/**
	 * 是否外部组合
	 */
	private boolean externalAsset;

	public boolean isExternalAsset() {
		return externalAsset;
	}

	public void setExternalAsset(boolean externalAsset) {
		this.externalAsset = externalAsset;
	}

	/**
	 * Returns a new property holding the current name on each call. It is not bound to name, so a
	 * later setName does not reach a view that kept an earlier returned property.
	 */
	public StringProperty showNameProperty() {
		return new SimpleStringProperty(this.getName());
	}

	/**
	 * 可扩募总额
	 */
	private DoubleProperty extAvailable = new SimpleDoubleProperty();

	/**
	 * None of the update methods here set this amount, so it changes only through its own setter.
	 */
	public DoubleProperty extAvailableProperty() {
		return extAvailable;
	}

	public double getExtAvailable() {
		return extAvailableProperty().get();
	}

	public void setExtAvailable(double extAvailable) {
		this.extAvailableProperty().set(extAvailable);
	}

	/**
	 * 港股通可扩募总额
	 */
	private DoubleProperty hkExtAvailable = new SimpleDoubleProperty();

	/**
	 * Like extAvailable, this is left untouched by every update method and changes only through
	 * its setter.
	 */
	public DoubleProperty hkExtAvailableProperty() {
		return this.hkExtAvailable;
	}

	public double getHkExtAvailable() {
		return this.hkExtAvailableProperty().get();
	}

	public void setHkExtAvailable(double hkExtAvailable) {
		this.hkExtAvailableProperty().set(hkExtAvailable);
	}

	private String externalId;

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExternalName() {
		return externalName;
	}

	public void setExternalName(String externalName) {
		this.externalName = externalName;
	}

	/**
	 * 状态
	 */
	public static final String PORTFOLIO_STATUS = "post_status";

	/**
	 * Default passed with the status key when init creates the status node.
	 */
	public static final String PORTFOLIO_STATUS_Q = "1";

	/**
	 * 组合精细化
	 */
	public static final String FINANCINGCATEGORY = "financingCategory";

	/**
	 * 组合类型
	 */
	public static final String PORTFOLIOTYPE = "portfolioType";

	public static final String PORTFOLIOTYPE_DEFAULT = "1";

	/**
	 * 组合有效期
	 */
	public static final String PORTFOLIOVALPERIOD = "portfolioValidityPeriod";

	public static final String VALPERIOD_DEFAULT = "-1";// 无限期

	/**
	 * 基准类别
	 */
	public static final String PORTFOLIOTYPE_BENCH = "benchmark";

	public static final String PORTFOLIO_BENCH_DEFAILT = "1";

	/**
	 * 非交易性资产
	 */
	public static final String NON_TRADABLE_ASSETS = "non_tradable_assets";
	/**
	 * Default used by init and the constructor for non-tradable assets, and the substitute for an
	 * empty first entry in the message.
	 */
	public static final String NON_TRADABLE_ASSETS_NO = "0";

	/**
	 * 数据来源
	 */
	public static final String DATA_SOURCE = "accnt_data_source";
	/**
	 * These match the raw text the message mapping stores for data-source values 1 and 2.
	 */
	public static final String DATA_SOURCE_AUTO = "1";
	public static final String DATA_SOURCE_MANUAL = "2";

}
