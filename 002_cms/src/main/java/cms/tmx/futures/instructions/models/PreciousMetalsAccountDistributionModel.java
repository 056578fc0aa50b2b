/*
 * Keeps the SGE account rows for a precious-metals trading panel. It builds one distribution row
 * per cash account from the SGE account map, fills each row's available cash from the cash model,
 * and derives close and open quantities for the current reference instrument from the position
 * model. It also splits a total order count over the selected rows. init wires listeners so that
 * price changes recompute open quantities, hedge-type and position changes rerun filterAcc, fund
 * changes refresh cash, and count, strategy, weight or selection changes rerun the split. Rows
 * live in accList and are published to the observable accMxList.
 */
package cms.tmx.futures.instructions.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.factory.FundAccountFactory;
import cms.tmx.futures.models.CtpAccountDistribution;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.query.sge.ObSgeCash;
import cms.tmx.http.query.sge.ObSgePosition;
import cms.tmx.http.query.sge.SgePosition;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.SgeAccountMap;
import cms.tmx.query.current.models.sge.SgeCashModel;
import cms.tmx.query.current.models.sge.SgePositionModel;
import cms.tmx.utils.MathUtils;

import cmx.tmx.data.IContractService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PreciousMetalsAccountDistributionModel extends MxModel {
	@Inject
	private MObjFactory of;

	@Inject
	private SgeAccountMap sgeMap;

	@Inject
	protected SgePositionModel sgeModel;

	@Inject
	private IContractService contractService;

	@Inject
	private IFundAccountService fundAccMng;
	
	@Inject
	private ExecutorService exe;
	
	@Inject
	private FundAccountFactory fAcc;
	
	@Inject
	private SgeCashModel cashModel;
	

	@Inject
	protected MScheduler sdFullQuery;

	private final static int FULL_QUERY_INTERVAL = 3000;

	/**
	 * Cash account to its securities accounts, as last read in createTableList; null until then,
	 * and both getSecAcc and selectSecAcc search it.
	 */
	private Map<CashAccnt, List<SecAccnt>> accountMap;

	/**
	 * Backing list of every row; filterAcc and createTableList publish its rows into accMxList, so
	 * cash and quantity updates made here reach the displayed rows as the same objects.
	 */
	private List<CtpAccountDistribution> accList = new LinkedList<>();
	private MxList<CtpAccountDistribution> accMxList = new MxList<>();
	/**
	 * Instrument whose code calCanOpen matches positions against; while it is null, calCanOpen and
	 * calPosition stop early.
	 */
	private CtpRefItem ctpRefItem;

	private StringProperty security = new SimpleStringProperty("");
	private BooleanProperty multiAccount = new SimpleBooleanProperty(true);
	private StringProperty countStg = new SimpleStringProperty("");
	private StringProperty distStg = new SimpleStringProperty("");
	private DoubleProperty percent = new SimpleDoubleProperty();
	private DoubleProperty money = new SimpleDoubleProperty();
	private DoubleProperty price = new SimpleDoubleProperty();

	/**
	 * Lot size passed to MathUtils.calCount for every selected row but the last in the split.
	 */
	private IntegerProperty unit = new SimpleIntegerProperty(1);
	private StringProperty hedgeType = new SimpleStringProperty("");
	private BooleanProperty permission = new SimpleBooleanProperty(true);
	/**
	 * Total quantity to split over the selected rows; any change reruns the allocation.
	 */
	private IntegerProperty count = new SimpleIntegerProperty(0);
	private StringProperty instructType = new SimpleStringProperty("");

	/**
	 * Initial selection given to each row that createTableList builds.
	 */
	private boolean selected = false;
	MxList<SgePosition> sgePosiList = new MxList<>();

	@PostConstruct
	public void init() {

		sdFullQuery.setInterval(3000);
		price.addListener((InvalidationListener) ob -> onPriceChange());
		hedgeType.addListener((InvalidationListener) ob -> onHedgeChange());

		// These two listeners sit on shared injected services, so close removes them; the other
		// listeners sit on this model's own properties.
		fundAccMng.changedProperty().addListener(fundListLst);
		sgeModel.changedProperty().addListener(lstnPosition);

		// Runs on the executor so initialisation does not wait for the position query; any change
		// the position model reports arrives later through lstnPosition.
		queryPostition();
		count.addListener((InvalidationListener) ob -> calCount());
		distStgProperty().addListener((InvalidationListener) ob -> calCount());
		
		// Refreshes cash for rows already shown, then copies available cash from the cash model.
		accMxList.getList().forEach(acc -> {
			updateFund(acc.getCtpAcc());
		});
		calCash();
	}

	@PreDestroy
	private void close() {
		fundAccMng.changedProperty().removeListener(fundListLst);
		sgeModel.changedProperty().removeListener(lstnPosition);
	}

	private void queryPostition(){
		exe.execute(() ->{
			// Takes a snapshot of the positions held before the new query is issued.
			this.sgePosiList.addAll(sgeModel.getSgeList().getList());
			sgeModel.query();
		});
	}

	/**
	 * Any position change reruns filterAcc, which resets and then recomputes cash, open and close
	 * quantities and the split.
	 */
	protected InvalidationListener lstnPosition = ob -> {
		filterAcc();
	};

	/**
	 * Exceptions from a fund refresh are logged here, so a failure does not propagate into the
	 * fund service's listener notification.
	 */
	private InvalidationListener fundListLst = ob -> {
		try {
			onFundChange();
		} catch (Exception e) {
			logger.error("交易面板中期货账号刷新出错", e);
		}

	};

	public void onFundChange() {
		accMxList.getList().forEach(acc -> {
			updateFund(acc.getCtpAcc());
		});
		calCanOpen();
	}

	/**
	 * Rebuilds cash for each row whose external account id matches praAcc: a fresh SGE account is
	 * filled from the mapped cash record and copied into the row's account.
	 */
	public void updateFund(CtpFundAccount praAcc) {
		accList.forEach(each -> {
			if (each.getCtpAcc().getExtAccntId().equals(praAcc.getExtAccntId())) {
				FundAccount acc = fAcc.createFundAccount("SGE");
				CashAccnt cashAccnt = sgeMap.getCashAccnt(praAcc.getExtAccntId(), "SGE");
				if( null == cashAccnt ){
					// Returning from the lambda skips only this row; with no mapped cash record
					// the row keeps its old values.
					return ;
				}
				acc.updateCash(cashAccnt);
				// The cash record holds no available cash: the row keeps the cash model's.
				acc.setAvailable(each.getCtpAcc().getAvailable());
				// acc is built by the SGE account factory, so this update runs when it is a
				// CtpFundAccount.
				if (acc instanceof CtpFundAccount) {
					each.getCtpAcc().update(CtpFundAccount.class.cast(acc));
				}
			}
		});
	}

	public void onPriceChange() {
		calCanOpen();
	}

	private void onHedgeChange() {
		filterAcc();
	}

	/**
	 * Synchronized so two rebuilds cannot clear and refill the lists at the same time.
	 */
	public synchronized void create() throws MException {
		createTableList();
	}

	private void createTableList() throws MException {
		accountMap = sgeMap.getAccountMap();
		
		// Both lists are cleared before the null check, so a null map leaves the panel with no
		// rows.
		accMxList.clear();
		accList.clear();
		if (accountMap == null)
			return;
		for (CashAccnt acc : accountMap.keySet()) {
			// The cast assumes the SGE factory returns a CtpFundAccount; any other type fails here
			// with ClassCastException.
			FundAccount fund = (CtpFundAccount)fAcc.createFundAccount("SGE");
			fund.updateCash(acc);
			CtpFundAccount fundAcc = CtpFundAccount.class.cast(fund);
			fundAcc.update(fund);
			CtpAccountDistribution accDst = of.create(CtpAccountDistribution.class);
			accDst.setCtpAcc(fundAcc);
			accDst.setSelected(isSelected());
			// Selection and weight changes rerun the split, and attaching the listeners here
			// covers every row this model builds.
			accDst.selectedProperty().addListener((InvalidationListener) ob -> onAccSelectChange());
			accDst.weightProperty().addListener((InvalidationListener) ob -> calCount());
			accList.add(accDst);
		}
		accMxList.update(accList);
		filterAcc();
		// Runs after filterAcc, so with a single account that row becomes selected and its
		// selection listener recomputes the split.
		selectedOne();
	}

	/**
	 * Zeroes every row's quantities, republishes all rows, then computes cash before open counts
	 * so calCanOpen divides fresh available cash. Permission is true only when at least one
	 * account row exists.
	 */
	public void filterAcc() {
		clearLongShort();
		clearCount();
		List<CtpAccountDistribution> newList = new LinkedList<>();
		newList.addAll(accList);
		newList.forEach(each ->{
			calPosition(each);
		});
		accMxList.update(newList);

		if (newList.size() != 0) {
			setPermission(true);
		} else {
			setPermission(false);
		}
		calCash();
		calCanOpen();
		calCount();
	}

	/**
	 * With exactly one account, that row is selected; with more, only the first is cleared and the
	 * others keep the flag they were created with.
	 */
	private void selectedOne() {
		if (accList.isEmpty())
			return;
		if (accList.size() == 1)
			accList.get(0).setSelected(true);
		else
			accList.get(0).setSelected(false);
	}

	/**
	 * Needs both the cash list and its map to be non-empty; a row with no entry under its new cash
	 * account id keeps its previous available cash.
	 */
	private void calCash() {
		Map<String, ObSgeCash> mapList = cashModel.getMapList();
		if( cashModel.getList().isEmpty() || mapList.isEmpty() ){
			return ;
		}
		for(CtpAccountDistribution acc : accList ){
			ObSgeCash sgeCash = mapList.get( acc.getCtpAcc().getNewCashAccntId() );
			if( sgeCash == null ){
				continue;
			}
			acc.getCtpAcc().setAvailable( sgeCash.getAvailable() );
		}
	}

	/**
	 * clearCanOpen zeroes only open counts; close quantities stay until clearLongShort runs. For
	 * each row, positions under its external account id that match the reference code set long
	 * close values for direction 1 and short ones for direction 2. The open count is available
	 * cash divided by price, truncated: 10000 available at 400.5 gives 24.97, so 24 for both long
	 * and short, and a zero price gives 0.
	 */
	private void calCanOpen() {
		clearCanOpen();
		if( sgeModel.getList().isEmpty() || ctpRefItem == null ){
			return ;
		}
		Map<String, List<ObSgePosition>> posiMap = getPosiMap();

		for (CtpAccountDistribution acc : accList) {
			String key = getKey(acc);
			List<ObSgePosition> list = posiMap.get(key);
			if (list != null) {
				for (ObSgePosition each : list) {
					if (!ctpRefItem.getCode().equals(each.getInstrument().getSecId())){
						continue;
					}
					if (each.getDirection() == 1) {
						acc.setCanCloseLong( (long) each.getAvailable() );
						acc.setCanCloseTdLong(each.getCanCloseTdLong());
						acc.setCanCloseYdLong(each.getCanCloseYdLong());
					}
					else if ( each.getDirection() == 2) {
						acc.setCanCloseShort( (long) each.getAvailable() );
						acc.setCanCloseTdShort( each.getCanCloseTdShort() );
						acc.setCanCloseYdShort( each.getCanCloseYdShort() );
					}
				}
			}
			acc.setLongCount( getPrice() == 0 ? 0 : (long)(acc.getCtpAcc().getAvailable() / getPrice() ));
			acc.setShortCount( getPrice() == 0 ? 0 : (long)(acc.getCtpAcc().getAvailable() / getPrice() ));
		}
	}

	private String getKey(CtpAccountDistribution acc) {

		return acc.getCtpAcc().getExtAccntId();
	}


	/**
	 * Groups positions by account id in the model's order; several positions for one account all
	 * go into that account's list.
	 */
	private Map<String, List<ObSgePosition>> getPosiMap() {
		Map<String, List<ObSgePosition>> posiMap = new HashMap<>();
		ObservableList<ObSgePosition> list = sgeModel.getList();
		for (ObSgePosition data : list) {
			List<ObSgePosition> posiList = posiMap.get(data.getAccntId());
			if (posiList == null) {
				posiList = new ArrayList<>();
				posiMap.put(data.getAccntId(), posiList);
			}
			posiList.add(data);
		}
		return posiMap;
	}

	private void clearCanOpen() {
		for (CtpAccountDistribution acc : accList) {
			acc.setLongCount(0);
			acc.setShortCount(0);
		}
	}

	private void calPosition( CtpAccountDistribution accDis ){
		if( ctpRefItem == null ){
			return ;
		}
		List<SgePosition> positionList = sgeModel.getSgeList().getList();
		positionList.forEach(each ->{
		});
	}

	/**
	 * Returns the first securities account in the given market under the cash account whose id
	 * equals fundAcc's external id, or null. accountMap must already be set by createTableList.
	 */
	public SecAccnt getSecAcc(CtpFundAccount fundAcc, String market) {
		Set<CashAccnt> keySet = accountMap.keySet();
		if (keySet.isEmpty()) {
			return null;
		}
		for (CashAccnt acc : keySet) {
			if (fundAcc.getExtAccntId().equals(acc.getAccntId())) {
				for (SecAccnt secAcc : accountMap.get(acc)) {
					if (!secAcc.getMarket().equals(market))
						continue;
					return secAcc;
				}
			}
		}

		return null;
	}

	/**
	 * Order matters: quantities are zeroed, cash is refreshed, and open counts use that cash
	 * before positions are queried again.
	 */
	public void refreshAll() {
		clearLongShort();
		refreshFunds();
		calCanOpen();
		refreshPosition();
	}

	public void refreshFunds(){
		sgeMap.getAccountMap();
		accList.forEach(each ->{
			updateFund( each.getCtpAcc() );
		});
	}

	private void refreshPosition(){
		sgeModel.query();
		accMxList.getList().forEach(each ->{
			calPosition(each);
		});
	}

	private void clearLongShort() {
		for (CtpAccountDistribution acc : accList) {
			acc.setCanCloseLong(0);
			acc.setCanCloseShort(0);
			acc.setLongCount(0);
			acc.setShortCount(0);
		}
	}

	/**
	 * Each deselection fires that row's selection listener, so the split reruns once per row.
	 */
	public void clearSelect(){
		if( accMxList != null ){
			accMxList.getList().forEach(each ->{
				each.setSelected(false);
			});
		}
	}
	/**
	 * Selects the rows of every cash account that owns a securities account with this id and
	 * market; other rows keep their state. The break ends the scan of one cash account's list
	 * after its first match.
	 */
	public void selectSecAcc(String secAcc, String mkt){

		if( accountMap == null ){
			return ;
		}
		accountMap.forEach( (each,secAccnts) ->{

			for(SecAccnt sub : secAccnts ){
				if( sub.getSecAccntId().equals( secAcc ) && sub.getMarket().equals( mkt ) ){
					accMxList.getList().forEach( accEach ->{
						if( accEach.getCtpAcc().getNewCashAccntId().equals(each.getCashAccntId()) ){
							accEach.setSelected(true);
						}
					});
					break;
				}
			}

		});

	}


	private void onAccSelectChange() {

		calCount();
	}

	/**
	 * The split's results live in each row's count.
	 */
	private void calCount() {
		calByCount(getCount());
	}

	private long calByCount(long totalCount) {
		totalCount = doQuantityAllocate(totalCount);
		return totalCount;
	}

	// Splits the total over the selected accounts; the last one takes the remainder
	private long doQuantityAllocate(long pTotal) {
		clearCount();
		int totalWeight = 0;
		long totalCount = pTotal;
		// Selected rows are taken in list order; with none selected, nothing is assigned and 0 is
		// returned.
		int countAcc = accMxList.getList().filtered(ad1 -> ad1.isSelected()).size();
		for (CtpAccountDistribution ad : accMxList.getList().filtered(ad1 -> ad1.isSelected())) {
			// Weights are scaled by 100 both here and in the weighted target, so the factor
			// cancels.
			totalWeight += 100 * ad.getWeight();
		}
		long assigned = 0;
		Iterator<CtpAccountDistribution> it = accMxList.getList().filtered(ad1 -> ad1.isSelected()).iterator();
		while (it.hasNext()) {
			CtpAccountDistribution ad = it.next();
			// The last selected row takes the remainder, passed to calCount with unit 1 rather
			// than the lot size.
			if (!it.hasNext()) {
				long count = MathUtils.calCount(totalCount - assigned, 1);
				ad.setCount(count);
				assigned += count;
				break;
			}
			long target = 0;
			// Strategy "1" splits evenly, "2" splits by weight, and any other value gives a target
			// of 0 for every row but the last. Example: a total of 10 over three rows under
			// strategy 1 targets 10/3 = 3 for each of the first two. With weights 1 and 3 under
			// strategy 2 and a total of 100, the first row targets 100*1*100/400 = 25 and the last
			// gets what remains. Strategy 2 needs a non-zero total weight when two or more rows
			// are selected.
			if (getDistStg().equals("1"))
				target = totalCount / countAcc;
			else if (getDistStg().equals("2"))
				target = totalCount * ad.getWeight() * 100 / totalWeight;
			long count = MathUtils.calCount(target, getUnit());
			assigned += count;
			ad.setCount(count);
		}
		return assigned;

	}

	/**
	 * Clears counts on the displayed rows, which after filterAcc are the same objects as those in
	 * accList.
	 */
	public void clearCount() {
		for (CtpAccountDistribution acc : getAccList()) {
			acc.setCount(0);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final IntegerProperty countProperty() {
		return this.count;
	}

	public final int getCount() {
		return this.countProperty().get();
	}

	public final void setCount(final int count) {
		this.countProperty().set(count);
	}

	/**
	 * Returns the displayed rows from accMxList, while setAccList replaces the backing list; the
	 * two can differ until the next filterAcc or rebuild.
	 */
	public ObservableList<CtpAccountDistribution> getAccList() {
		return accMxListProperty().getList();
	}

	public void setAccList(List<CtpAccountDistribution> accList) {
		this.accList = accList;
	}

	public final MxList<CtpAccountDistribution> accMxListProperty() {
		return this.accMxList;
	}

	public MxList<CtpAccountDistribution> getAccMxList() {
		return this.accMxListProperty();
	}

	public void setAccMxList(final MxList<CtpAccountDistribution> accMxList) {
		this.accMxList = accMxList;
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

	public final BooleanProperty multiAccountProperty() {
		return this.multiAccount;
	}

	public final boolean isMultiAccount() {
		return this.multiAccountProperty().get();
	}

	public final void setMultiAccount(final boolean multiAccount) {
		this.multiAccountProperty().set(multiAccount);
	}

	public final StringProperty countStgProperty() {
		return this.countStg;
	}

	public final String getCountStg() {
		return this.countStgProperty().get();
	}

	public final void setCountStg(final String countStg) {
		this.countStgProperty().set(countStg);
	}

	public final StringProperty distStgProperty() {
		return this.distStg;
	}

	public final String getDistStg() {
		return this.distStgProperty().get();
	}

	public final void setDistStg(final String distStg) {
		this.distStgProperty().set(distStg);
	}

	public final DoubleProperty percentProperty() {
		return this.percent;
	}

	public final double getPercent() {
		return this.percentProperty().get();
	}

	public final void setPercent(final double percent) {
		this.percentProperty().set(percent);
	}

	public final DoubleProperty moneyProperty() {
		return this.money;
	}

	public final double getMoney() {
		return this.moneyProperty().get();
	}

	public final void setMoney(final double money) {
		this.moneyProperty().set(money);
	}

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final IntegerProperty unitProperty() {
		return this.unit;
	}

	public final int getUnit() {
		return this.unitProperty().get();
	}

	public final void setUnit(final int unit) {
		this.unitProperty().set(unit);
	}

	public final StringProperty hedgeTypeProperty() {
		return this.hedgeType;
	}

	public final String getHedgeType() {
		return this.hedgeTypeProperty().get();
	}

	public final void setHedgeType(final String hedgeType) {
		this.hedgeTypeProperty().set(hedgeType);
	}

	public final BooleanProperty permissionProperty() {
		return this.permission;
	}

	public final boolean isPermission() {
		return this.permissionProperty().get();
	}

	public final void setPermission(final boolean permission) {
		this.permissionProperty().set(permission);
	}

	/**
	 * Sets the instrument used by calCanOpen and calPosition; setting it does not trigger a
	 * recompute by itself.
	 */
	public void setRefItem(CtpRefItem item) {
		this.ctpRefItem = item;
	}

	public final StringProperty instructTypeProperty() {
		return this.instructType;
	}

	public final String getInstructType() {
		return this.instructTypeProperty().get();
	}

	public final void setInstructPanelType(final String instructType) {
		this.instructTypeProperty().set(instructType);
	}

}
