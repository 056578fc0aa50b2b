/*
 * Holds the state of one futures order ticket and turns it into entrusts to submit. init binds the
 * ticket's security, price and count into the account distribution model and seeds the price,
 * hedge, count and distribution choice nodes. The hedge and distribution listeners copy each
 * selection's raw value into that distribution model. onSecChange resets the ticket after the
 * market item's instrument changes. getPreOrderList builds one entrust per selected account with
 * lots and passes each through the split model, and submit sends the results; both need
 * setPreModel to have been called first.
 */
package cms.tmx.futures.models;

import cms.tmx.core.MException;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.futures.entrust.EntrustFactory;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IMarketDataMng;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class FutureTradeModel extends MxModel {
	private StringProperty security = new SimpleStringProperty("");
	private ObjectProperty<MarketItem> item = new SimpleObjectProperty<>();
	private StringProperty name = new SimpleStringProperty("");// 名称
	private DoubleProperty price = new SimpleDoubleProperty();// 价格
	private LongProperty count = new SimpleLongProperty(); // 委托数量
	private DoubleProperty money = new SimpleDoubleProperty(); // 委托金额
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>(); // 定价策略
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>(); // 委托数量策略
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>(); // 分配策略
	private ObjectProperty<MxNode> hedgeType = new SimpleObjectProperty<>();// 投机套保
	private StringProperty bs = new SimpleStringProperty("");// 买卖方向
	private StringProperty oc = new SimpleStringProperty("");// 开平方向
	/**
	 * Market item whose ref identifies the current instrument; most checks and the order fields
	 * read from it.
	 */
	private MarketItem mktItem;
	@Inject
	private CtpAccountDistributionModel accModel;
	@Inject
	private IMarketDataMng mktMng;
	@Inject
	private EntrustFactory ef;
	/**
	 * Supplied through setPreModel, not injected; getPreOrderList reads its close setting.
	 */
	private UserPreCtrlFuture preModel;
	@Inject
	protected CtpEntrustSplitModel entrustSplit;

	/**
	 * init model
	 */
	@PostConstruct
	public void init() {
		// Bindings below make the distribution model follow this ticket's security, price and
		// count without explicit copying.
		mktItem = mktMng.createItem(5);
		accModel.securityProperty().bind(security);
		accModel.priceProperty().bind(price);
		 // The node starts from the default raw value "50"; initPriceType keeps only that child
		 // and appends the four other price choices.
		 MxNode node = MxNodeFactory.create("futures_price_type", "50");
		 initPriceType(node);
		 setPriceStg(node);
		 node = MxNodeFactory.create("sh_flag", "1");
		 // The listener is added before the first set so that initial value also reaches the
		 // distribution model.
		 hedgeType.addListener(observable->onHedgeChange());
		 setHedgeType(node);
		 node = MxNodeFactory.create("futures_count_stg", "1");
		 setCountStg(node);
		 node = MxNodeFactory.create("acc_dist_mode", "1");
		 distStg.addListener(observable->onDistStgChange());
		 // Removes the child with raw "3" from the choices before the node is installed as the
		 // distribution strategy.
		 distStg(node);
		 setDistStg(node);
		 // Swaps the displayed name for a no-permission message while the distribution model
		 // reports no permission.
		 accModel.permissionProperty().addListener((observableValue, oldValue, newValue) -> onPermissionChange((boolean) newValue));
		 getAccDis().countProperty().bind(countProperty());
	}

	
	/**
	 * Re-assigning the ref through getValidRef turns it into null when the current instrument is
	 * not a futures CtpRefItem, and the same value is passed to the distribution model.
	 */
	public void onSecChange() {
		setCount( 0L);
		setPrice(0);
		mktItem.setRefItem(getValidRef());
		getAccDis().setRefItem(getValidRef());
		mktMng.dye(mktItem);
		setName(isValidRef() ? getValidRef().getName() : "");
		accModel.filterAcc();
	}
	
	public final MarketItem getMI() {
		return mktItem;
	}

	public StringProperty securityProperty() {
		return security;
	}
	
	public String getSecurity() {
		return securityProperty().get();
	}
	
	public void setSecurity(String security) {
		securityProperty().set(security);
	}
	
	public StringProperty nameProperty() {
		return name;
	}
	
	public String getName() {
		return nameProperty().get();
	}
	
	public void setName(String name) {
		nameProperty().set(name);
	}
	
	public ObjectProperty<MarketItem> itemProperty() {
		return item;
	}
	
	public MarketItem getItem() {
		return itemProperty().get();
	}
	
	public void setItem(MarketItem item) {
		itemProperty().set(item);
	}
	
	public DoubleProperty priceProperty() {
		return price;
	}
	
	public double getPrice() {
		return priceProperty().get();
	}
	
	public void setPrice(double price) {
		priceProperty().set(price);
	}
	
	/**
	 * For the "opp" strategy the price comes from the first level of the book, the opposite side
	 * of the order's direction; every other strategy uses the entered price.
	 */
	public double getOrderPrice() {
		// 对手价：买入取卖一价，卖出取买一价
		if (getPriceStg().getRaw().equals("opp")) {
			if (getBs().equals("买入")) {
				return mktItem.getListSellHandicap().get(0).getPrice();
			} else {
				return mktItem.getListBuyHandicap().get(0).getPrice();
			}
		} else
			return getPrice();
	}

	public LongProperty countProperty() {
		return count;
	}

	public long getCount() {
		return countProperty().get();
	}
	
	public void setCount(long count) {
		countProperty().set(count);
	}

	public ObjectProperty<MxNode> priceStgProperty() {
		return priceStg;
	}

	public MxNode getPriceStg() {
		return priceStgProperty().get();
	}

	public void setPriceStg(MxNode priceStg) {
		priceStgProperty().set(priceStg);
	}
	
	public ObjectProperty<MxNode> countStgProperty() {
		return countStg;
	}
	
	public MxNode getCountStg() {
		return countStgProperty().get();
	}
	
	public void setCountStg(MxNode countStg) {
		countStgProperty().set(countStg);
	}
	
	public ObjectProperty<MxNode> distStgProperty() {
		return distStg;
	}
	
	public MxNode getDistStg() {
		return distStgProperty().get();
	}
	
	public void setDistStg(MxNode distStg) {
		distStgProperty().set(distStg);
	}
	
	public ObjectProperty<MxNode> hedgeTypeProperty() {
		return hedgeType;
	}
	
	public MxNode getHedgeType() {
		return hedgeTypeProperty().get();
	}
	
	public void setHedgeType(MxNode hedgeType) {
		hedgeTypeProperty().set(hedgeType);
	}

	public CtpAccountDistributionModel getAccDis() {
		return accModel;
	}
	
	public DoubleProperty moneyProperty() {
		return money;
	}
		
	public double getMoney() {
		return moneyProperty().get();
	}
	
	public void setMoney(double money) {
		moneyProperty().set(money);
	}
	
	private void initPriceType(MxNode node) {
		removeOthers(node, "50");
		node.addNode("sell1");
		node.addNode("newp");
		node.addNode("buy1");
		node.addNode("opp");
	}
	
	private void distStg(MxNode node) {
		node.removeNode("3");
	}

	/**
	 * One Boolean per entrust in split order: an MException records false and moves on, while any
	 * other exception stops the loop and propagates.
	 */
	public synchronized ObservableList<Boolean> submit(String type) throws Exception {
		ObservableList<Boolean> returnList = FxUtils.newList();
		for (FutureSingleEntrust en : getPreOrderList(type)) {
			try {
				en.submit();
				returnList.add(true);
			} catch (MException e) {
				returnList.add(false);
			}
		}
		return returnList;
	}

	public List<FutureSingleEntrust> getPreOrderList(String type) throws Exception {
		List<FutureSingleEntrust> enList = new LinkedList<>();
		// Only accounts that are selected and have a positive count produce entrusts; for example,
		// selected accounts with counts 3 and 0 yield entrusts for the first only.
		for (CtpAccountDistribution accDis : accModel.getAccList().filtered(each -> each.isSelected() && each.getCount() > 0L)) {
			CtpSecAccount secAcc = accModel.getSecAcc(accDis.getCtpAcc(), mktItem.getRefItem().getMarket());
			// A missing securities account for this market aborts the whole list, not just this
			// account.
			if (secAcc == null) {
				throw new Exception("无证券账号");
			}
			FutureSingleEntrust en = ef.createSingle(accDis.getCtpAcc().getExtAccntId(), secAcc.getExtSecAccntId());
			en.setQuantity(accDis.getCount());
			// 持仓信息: the closable lots, which the split (卖出/买入 close within them) and the confirm check
			en.setCanCloseLong(accDis.getCanCloseLong());
			en.setCanCloseShort(accDis.getCanCloseShort());
			en.setCanCloseYdLong(accDis.getCanCloseYdLong());
			en.setCanCloseTdLong(accDis.getCanCloseTdLong());
			en.setCanCloseYdShort(accDis.getCanCloseYdShort());
			en.setCanCloseTdShort(accDis.getCanCloseTdShort());
			en.setMarket(mktItem.getRefItem().getMarket());
			en.setMarketGrp(MarketUtils.getMarketGroup(en.getMarket()));
			en.setSecType("FUT");
			en.setOrderType(50);
			en.setPrice(getOrderPrice());
			en.setSec(mktItem.getRefItem().getCode());
			en.setSecName(mktItem.getRefItem().getName());
			// The hedge node's raw value must be numeric, otherwise parseInt throws and the list
			// is not built.
			en.setHedgeFlag(Integer.parseInt(getHedgeType().getRaw()));
			en.setBrokerId(accDis.getCtpAcc().getBrokerId());
			en.setInvestorId(secAcc.getInverstorId());
			en.setInvestorSecId(secAcc.getInverstorSecId());
			en.setSecAccount(secAcc);
			en.setFundAccount(accDis.getCtpAcc());
			// The split model is shared, so it is reconfigured for each account before its split;
			// the today flag is true only when the pre-model's close setting is "1".
			entrustSplit.setRefItem(getValidRef());
			entrustSplit.setToday("1".equals(preModel.getClose()));
			entrustSplit.setInstructionType("0");
			entrustSplit.setAccDis(accDis);
			// The split may turn one entrust into several, and all of them are appended in order.
			List<FutureSingleEntrust> splitList = entrustSplit.split(en, type, null);
			enList.addAll(splitList);
		}
		return enList;
	}
	
	private void onHedgeChange() {
		accModel.setHedgeType(getHedgeType().getRaw());
	}

	/**
	 * Restores the instrument name, or an empty name when there is no valid futures ref.
	 */
	private void onPermissionChange(boolean isPermit) {
		if (!isPermit)
			setName("账号无权限");
		else
			setName(isValidRef() ? getValidRef().getName() : "");
	}
	
	/**
	 * True only for a valid futures ref whose market is "XSGE".
	 */
	public Boolean isXSGE(){
		if(!isValidRef()){
			return false;
		}
		if (mktItem.getRefItem().getMarket().equals("XSGE")){
			return true;
		}
		return false;
	}

	/**
	 * Checks only for a non-null ref of type "FUT"; getValidRef additionally requires a
	 * CtpRefItem, so it can still return null when this is true.
	 */
	public boolean isValidRef() {
		if (mktItem.getRefItem() == null) {
			return false;
		}
		if (!mktItem.getRefItem().getType().equals("FUT")) {
			return false;
		}
		return true;
	}
	
	public final StringProperty bsProperty() {
		return bs;
	}
	
	public final String getBs() {
		return bsProperty().get();
	}
	
	public final void setBs(String bs) {
		bsProperty().set(bs);
	}

	public final StringProperty ocProperty() {
		return oc;
	}
	
	public final String getOc() {
		return ocProperty().get();
	}
	
	public final void setOc(String oc) {
		ocProperty().set(oc);
	}
	
	/**
	 * Only the "opp" strategy counts as not fixed, since its price is read from the book at order
	 * time.
	 */
	public boolean isFixedPrice() {
		if (getPriceStg().getRaw().equals("opp")) {
			return false;
		}
		return true;
	}
	
	private void onDistStgChange() {
		getAccDis().setDistStg(getDistStg().getRaw());
	}
	
	/**
	 * Uses the iterator's remove so children can be deleted during the traversal without a
	 * concurrent modification error.
	 */
	public void removeOthers(MxNode rowNode, String raw) {
		Iterator<MxNode> it = rowNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}
	
	/**
	 * Null unless the ref is a CtpRefItem of type "FUT".
	 */
	public CtpRefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if (item != null && item instanceof CtpRefItem && item.getType().equals("FUT")) {
			return CtpRefItem.class.cast(item);
		} else {
			return null;
		}
	}
	
	public void setPreModel(UserPreCtrlFuture preModel) {
		this.preModel = preModel;
	}

}
