/*
 * Builds and maintains a two-level selection tree for splitting an order across NEEQ accounts:
 * fund accounts hang under the shared root, and each fund's NEEQ securities accounts hang under
 * that fund. create() subscribes to rights-reload events, hooks position and fund listeners,
 * starts a background position query and builds the tree. fillAccount() instead rebuilds the tree
 * from an existing instruction in passive mode, prefilling per-account quantities and weights.
 * Rows are shown or hidden from their exchange, sellable quantity, the securities account's
 * instrument pool and agreement weights compared with the instrument's level. The superclass
 * fields root, accMxList, mapSecDisMxList, mapWeight and mapQuantiy hold the state these methods
 * share.
 */
package cms.tmx.neeq.model;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.accnt.dto.AccntAggreement;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.query.current.models.InstructionAccountModelNew;
import cms.tmx.trade.models.CcsAccountDistributionModel;
import cms.tmx.trade.utils.CcsAccountDistTreeList;

import com.alibaba.druid.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.TreeItem;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class NeeqAccountDistributionModel extends CcsAccountDistributionModel {
    /**
     * Set only by fillAccount; while non-null, getAccountMap reads the passive map for it and the
     * agreement-error alerts are suppressed.
     */
    private ObSimpleInstruction instruction;
    
    @Inject
    private NeeqPositionModel posModel;
    @Inject
    protected NeeqAccntAggreementQueryModel agreementModel;
    @Inject
    private MxAlert alert;
    @Inject
    private InstructionAccountModelNew instructionAccModel;
    @Inject
    private MEventService es;
    /**
     * 新三板权限重载的应答，销毁时取消订阅
     */
    private final MEventHandler reloadRights = e -> reloadNeeqRights();
    /**
     * createTree calls this twice, once for the null check and once to copy, so both calls should
     * return the same map.
     */
    public Map<CcsFundAccount, List<SecAccount>> getAccountMap(){
        if(isActive())
            return instructionAccModel.getActiveAccMap(getInstructType());
        return instructionAccModel.getPassiveAccMap(instruction);
    }
    @Override
    public void filterAcc(){
        // In passive mode the superclass filter is skipped and only counts are recomputed, so
        // every account prefilled by fillAccount stays in place.
        if(isActive()){
            super.filterAcc();
        } else {
            calCount();
        }
    }
    // A single fund account with at most one NEEQ sec account each gets everything preselected
    protected void checkSingle() {
    	// Example: one fund row with two NEEQ securities accounts passes this check but fails the
    	// loop below, so nothing is preselected.
    	setSingle(accMxList.getObList().size() == 1);
		if (!isSingle()) {
			return;
		}
		for (MxTreeList<CcsAccountDistribution> secMxList : mapSecDisMxList.values()) {
			int neeq=secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals("NEEQ")).size();
			setSingle(neeq < 2);
			if (!isSingle()) {
				return;
			}
		}
		// Securities rows are selected before fund rows, which also fires their selection
		// listeners in that order.
		mapSecDisMxList.values().forEach(each -> each.getOrList().forEach(sec -> sec.setSelected(true)));
		accMxList.getObList().forEach(each -> each.getValue().setSelected(true));
    }

    protected void filterSecAcc(){
        String exchange = refItem.getMarket();
        // For any other market the show flags are left as they were.
        if (exchange.equals("NEEQ")){
            mapSecDisMxList.keySet().forEach(each -> showNEEQ(mapSecDisMxList.get(each)));
        }
    }
    /**
     * Checks run in order and the first match decides, so a non-NEEQ row is hidden before any
     * agreement query is made for it.
     */
    protected void showNEEQ(MxTreeList<CcsAccountDistribution> distList){
        for (CcsAccountDistribution dist : distList.getOrList()){
            if (!dist.getSecAcc().getExchange().getRaw().equals("NEEQ")){
                dist.setShow(false);
            } else if (!isBuy() && dist.getCanSell() == 0L && !isRepo()) {
                dist.setShow(false);
            } else if (!dist.isHasAgreementsException() && refItem != null && !checkAcc(dist, refItem)) {
                dist.setShow(false);
            } else {
                dist.setShow(true);
            }
        }
        // Only the show flags set above decide what the filter keeps.
        distList.filter(pdShow);
    }
    
    protected void createTree(){
    	root.getValue().setSelected(isSelected());
        List<CcsAccountDistribution> accList = new LinkedList<>();
        // A fresh map on every build, keyed by the fund's external account id; calAccountCanSell
        // matches fund rows on that same key.
        mapSecDisMxList = new ConcurrentHashMap<>(100);
        accMxList = new CcsAccountDistTreeList(root, root.getChildren(), accList);
        
        // With no account map, the root is left without children, and the filters and
        // single-account check are not run.
        if(getAccountMap() == null) return;
        mapAccount = new HashMap<>(getAccountMap());

        Set<CcsFundAccount> accSet = new HashSet<>(mapAccount.keySet());
        StringBuilder sb = new StringBuilder("");
        for (FundAccount acc : accSet){
            // Fund accounts without NEEQ enabled get no row and no securities list.
            if (!acc.isNeeqEnable()){
                continue;
            }
            CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);

            CcsAccountDistribution accDst = new CcsAccountDistribution();
            accDst.setAcc(fundAcc);
            accDst.setSelected(isSelected());
            accDst.selectedProperty().addListener(ob -> onAccSelectChange());


            // Fund rows read weight and count by new cash account id, the key fillAccount writes,
            // and default to 0 when absent.
            accDst.setWeight(mapWeight.get(fundAcc.getNewCashAccntId()) == null ? 0 : mapWeight.get(fundAcc.getNewCashAccntId()));
            accDst.setCount(mapQuantiy.get(fundAcc.getNewCashAccntId()) == null ? 0L : mapQuantiy.get(fundAcc.getNewCashAccntId()));

            accList.add(accDst);
            logger.info("accList size "+accList.size());
            // Updating after every add makes the new fund row the root's last child, which the
            // securities list below depends on.
            accMxList.update(accList);
            logger.info("accMxList size "+accMxList.getObList().size());
            logger.info("children size "+root.getChildren().size());
            List<CcsAccountDistribution> secAccList = new LinkedList<>();
            for (SecAccount secAcc : mapAccount.get(acc)){
                if (!"NEEQ".equals(secAcc.getExchange().getRaw())) {
                    continue;
                }
                CcsAccountDistribution secDst = new CcsAccountDistribution();
                // 查询新三板权限
                try {
                    // A failed agreement query is collected for the alert, and the row is still
                    // added without agreements.
                    secDst.setAgreements(agreementModel.getAccntAggreement(fundAcc.getNewCashAccntId(), secAcc.getExtSecAccntId())); // 查询新三板权限
                } catch (MException  | Exception e) {
                    sb.append(fundAcc.getInvestId() + " " + secAcc.getInverstorSecId() + " 查询新三板协议出错" + " \r\n");
                    logger.error(secAcc.getInverstorSecId() + "查询新三板协议出错:" , e);
                }
                secAccList.add(secDst);

                secDst.setAccParentId(fundAcc.getParentId());
                secDst.setAccParentCashId(fundAcc.getNewCashAccntId());
                secDst.setIsSecAcc(true);
                secDst.setSecAcc(secAcc);
                // Securities rows use ext securities id plus raw exchange as the key, for example
                // "A1" and "NEEQ" give "A1NEEQ"; the weight defaults to 1 and the count to 0.
                secDst.setWeight(mapWeight.get(secAcc.getExtSecAccntId()+secAcc.getExchange().getRaw()) == null ? 1 : mapWeight.get(secAcc.getExtSecAccntId()+secAcc.getExchange().getRaw()));
                // A weight change on any securities row recomputes the distribution counts.
                secDst.weightProperty().addListener(ob -> calCount());
                secDst.setSelected(isSelected());
                secDst.selectedProperty().addListener(ob -> onSecAccSelectChange());
                secDst.setCount(mapQuantiy.get(secAcc.getExtSecAccntId()+secAcc.getExchange().getRaw()) == null ? 0L: mapQuantiy.get(secAcc.getExtSecAccntId()+secAcc.getExchange().getRaw()));


            }
            logger.info("children size "+root.getChildren().size());
            // The securities subtree is attached to child index accList.size()-1, the fund row
            // added in this iteration.
            MxTreeList<CcsAccountDistribution> secMxList =
                    new CcsAccountDistTreeList(root.getChildren().get(accList.size() - 1), root.getChildren().get(accList.size() - 1).getChildren(), secAccList);
            mapSecDisMxList.put(fundAcc.getExtAccntId(), secMxList);
        }
        // Errors are shown only when not building from an instruction; runLater puts the dialog on
        // the JavaFX thread.
        if(instruction == null &&!"".equals(sb.toString())){
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, sb.toString()));
        }
        // The single-account check runs last so it sees the rows left after fund filtering.
        filterFundAcc();
		calEffectiveSecAccCount();
		checkSingle();
    }
	
	protected void onSecAccSelectChange() {
		calCount();
	}
  
	@SuppressWarnings("unchecked")
    public synchronized TreeItem<CcsAccountDistribution> create() throws MException {
        es.subscribe(MxTopic.RELOAD_NEEQ_RIGHTS, reloadRights);
        posModel.changedProperty().addListener(new WeakInvalidationListener(lstPosition));
        fundAccMng.changedProperty().addListener(new WeakInvalidationListener(lstFund));
        queryPostition();
        buy.addListener(ob->calCanBuy());
        customSecAccCount.addListener(ob -> onCtmSecAccCountChange());
        effectiveSecAccCount.addListener(ob -> onEfSecAccCountChange());
        searchSec.addListener(ob -> onCtmSecAccCountChange());
        createTree();

        return root;
    }
    
    @PreDestroy
    private void closeReloadRights() {
        es.unSubscribe(MxTopic.RELOAD_NEEQ_RIGHTS, reloadRights);
    }

    /**
     * Re-queries both sources whose changed properties create() listens to.
     */
    public void refresh(){
        fundAccMng.queryFundAccountList();
        posModel.query();
    }
    
    protected void queryPostition() {
        // Runs the initial position query on the executor, so create() does not wait for it.
        exe.execute(()->{posModel.initQuery();});
    }
	
	@SuppressWarnings("unchecked")
    protected void reloadNeeqRights(){
        StringBuilder sb = new StringBuilder("");

        ObservableList<TreeItem<CcsAccountDistribution>> accounts = root.getChildren();
        for (TreeItem<CcsAccountDistribution> account : accounts){
            ObservableList<TreeItem<CcsAccountDistribution>> secAccounts = account.getChildren();
            for (TreeItem<CcsAccountDistribution> secAccount : secAccounts){
                try {
                    List<AccntAggreement> aggrements = agreementModel.getAccntAggreement(
                            account.getValue().getAcc().getNewCashAccntId(),
                            secAccount.getValue().getSecAcc().getExtSecAccntId()); // 查询新三板权限
                    secAccount.getValue().setAgreements(aggrements);
                } catch (MException  | Exception e) {
                    sb.append(account.getValue().getAcc().getInvestId() + " " + secAccount.getValue().getSecAcc().getInverstorSecId() + " 查询新三板协议出错" + " \r\n");
                    logger.error(secAccount.getValue().getSecAcc().getInverstorSecId() + "查询新三板协议出错:" , e);
                }
            }
        }
        if(instruction == null &&!"".equals(sb.toString())){
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, sb.toString()));
        }
    }
    
    @SuppressWarnings("unchecked")
	public void calCanBuy() {
        // A can-buy value is given only when exactly one fund row is selected; otherwise it is 0.
        if (calSelectedFundAcc() != 1) {
            setCanBuy(0L);
            return;
        }
        TreeItem<CcsAccountDistribution> item = root.getChildren().filtered(ad -> ad.getValue().isSelected()).get(0);
        if (item == null){return;}
        if (isBuy()) {
            if (getPrice() > 0 && getUnitConvert() > 0 && getUnit() > 0){
                // Example: available 10000, price 3, unit 100, unitConvert 1 gives 3333, then 33
                // units, then 3300.
                long canBuy = (long) (item.getValue().getAcc().getAvailable() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                setCanBuy(canBuy);
            } else {
                setCanBuy(0l);
            }

        } else {
            // When selling, the value comes from exactly one selected securities account, with its
            // can-sell truncated to a long.
            List<TreeItem<CcsAccountDistribution>> subItemList = item.getChildren().filtered(ad -> ad.getValue().isSelected());
            if(subItemList.size() == 1) {
                long cansell = new Double(posModel.getCanSell(subItemList.get(0).getValue().getSecAcc(), getSecurity())).longValue();
                setCanBuy(cansell);
            } else {
                setCanBuy(0L);
            }
        }
    }

    public void calAccountCanSell(){
        if (mapSecDisMxList == null){
            return;
        }
        // Sums can-sell over each fund's securities rows and writes the total to the fund row
        // whose external account id matches the key.
        for (String strEach : mapSecDisMxList.keySet()){
            long canSellTotal = 0L;
            for (CcsAccountDistribution subItem : mapSecDisMxList.get(strEach).getOrList()){
                long canSell = new Double(posModel.getCanSell(subItem.getSecAcc(), getSecurity())).longValue();
                subItem.setCanSell(canSell);
                canSellTotal += canSell;
            }
            for(CcsAccountDistribution accItem: accMxList.getOrList()){
                if (accItem.getAcc().getExtAccntId().equals(strEach)){
                    accItem.setCanSell(canSellTotal);
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    protected long calByCanSell(long totalCount){
        for(TreeItem<CcsAccountDistribution> each : root.getChildren().filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad))){
            long count = 0L;
            for(TreeItem<CcsAccountDistribution> eachSub : each.getChildren().filtered(ad -> ad.getValue().isSelected())){
                CcsAccountDistribution secAccItem = eachSub.getValue();
                long cansell = new Double(posModel.getCanSell(secAccItem.getSecAcc(), getSecurity())).longValue();

                // At exactly 100% the full can-sell is kept; any other percent is rounded down to
                // whole units. For example, can-sell 1234 at 0.5 with unit 100 gives 617, then
                // 600.
                if (getPercent() == 1d){
                    secAccItem.setCount(new Double(cansell * getPercent()).longValue());
                } else {
                    secAccItem.setCount(new Double(cansell * getPercent()).longValue() / getUnit() * getUnit());
                }
                count += secAccItem.getCount();
                totalCount += secAccItem.getCount();
            }
            each.getValue().setCount(count);
        }
        return totalCount;
    }
    
    public void updateFund(){
        // Each fund row is refreshed from the manager by new cash account id; rows with an empty
        // id or no match keep their old values.
        for (CcsAccountDistribution each : accMxList.getOrList()){
            if(StringUtils.isEmpty(each.getAcc().getNewCashAccntId())) {
            	continue;
            }
            
            FundAccount acc = fundAccMng.getFundAccountNew(each.getAcc().getNewCashAccntId(), "CCS");
            if(acc == null) continue;
            each.getAcc().update(CcsFundAccount.class.cast(acc));

            if (getPrice() > 0 && getUnit() != 0){
                // Same rounding as calCanBuy: cash over price, down to whole units, then divided
                // by unitConvert.
                long canBuy = (long) (each.getAcc().getAvailable() / getPrice()) / getUnit() * getUnit() / getUnitConvert();
                each.setCanBuy(canBuy);
            } else {
                each.setCanBuy(0L);
            }
        }
    }

    /**
     * A sell with positive can-sell passes first; then the instrument pool; then any agreement
     * weight strictly above the instrument's level weight. A failed query marks the row and lets
     * it pass.
     */
    protected boolean checkAcc(CcsAccountDistribution dist, RefItem refItem){
        if (!this.isBuy() && posModel.getCanSell(dist.getSecAcc(), getSecurity()) > 0d){
            return true;
        }

        String accId = dist.getAccParentCashId();//资金账户
        String extSecAccntId = dist.getSecAcc().getExtSecAccntId();
        try {
            List<Instrument> secAccountPool = agreementModel.getSecAccountPool(dist.getSecAcc().getExtSecAccntId()); //查询证券账号标的池
            if (secAccountPool != null) { //查询证券账号标的池
                for (Instrument instrument : secAccountPool) {
                    if (instrument.getSecurityId().equals(refItem.getCode())){
                        return true;
                    }
                }
            }
            List<AccntAggreement> accntAggreement = agreementModel.getAccntAggreement(accId, extSecAccntId);//查询证券账号协议
            for (AccntAggreement agrmt : accntAggreement){
                // Example: agreement "D" gives 80 against level "创新层" at 85 and fails, while "B"
                // gives 90 and passes. An unknown level gives 100, and no agreement weight exceeds
                // 100.
                if (getWeight(agrmt) > getWeight(refItem)){
                    return true;
                }
            }
            return false;
        } catch (MException | Exception e) {
            dist.setHasAgreementsException(true);
            logger.error("校验账号新三板投资权限失败：", e);
            return true;
        }
    }

    /**
     * Unlisted agreement ids fall to the default weight of 100.
     */
    protected int getWeight(AccntAggreement agrmt){
        switch (agrmt.getAggreementId()){
            case "1":
                return 100;
            case "2":
                return 100;
            case "3":
                return 70;
            case "4":
                return 70;
            case "5":
                return 70;
            case "6":
                return 70;
            case "B":
                return 90;
            case "C":
                return 90;
            case "D":
                return 80;
            case "E":
                return 80;
            case "Z":
                return 70;
            default:
                return 100;
        }
    }
    /**
     * Any level text not listed, including an empty one, weighs 100.
     */
    protected int getWeight(RefItem refItem){
        switch (refItem.getLevelInfo()){
            case "基础层":
                return 95;
            case "创新层":
                return 85;
            case "精选层":
                return 75;
            default:
                return 100;
        }
    }

    /**
     * Clears the tree and both maps, then sums quantities and weights per cash account before
     * rebuilding in passive mode.
     */
    public void fillAccount(ObSimpleInstruction instruction){

        removeTree();

        mapQuantiy.clear();
        mapWeight.clear();

        this.instruction = instruction;
        List<AccntSecInfo> list = instruction.getOrderDetail().getAccntSecInfo();

        // Order-step instructions use the available quantity; others use the order quantity.
        if (instruction.getIsOrderStep()){
            list.forEach(accSec -> {
                long oldCount = 0l;
                int oldWeight = 0;
                // Example: two entries for one cash account with 300 and 200 give that account a
                // quantity of 500 and a weight of 2, while each securities id gets its own
                // quantity and a weight of 1.
                if (mapQuantiy.get(accSec.getAccountId().getCashAccntId()) != null){
                    oldCount = mapQuantiy.get(accSec.getAccountId().getCashAccntId());
                }
                if (mapWeight.get(accSec.getAccountId().getCashAccntId()) != null){
                    oldWeight = mapWeight.get(accSec.getAccountId().getCashAccntId());
                }
                mapQuantiy.put(accSec.getAccountId().getSecAccntId(), (long)accSec.getAvailableQty());
                mapQuantiy.put(accSec.getAccountId().getCashAccntId(), (long)(accSec.getAvailableQty() + oldCount ));
                mapWeight.put(accSec.getAccountId().getSecAccntId(), 1);
                mapWeight.put(accSec.getAccountId().getCashAccntId(), 1 + oldWeight );

            });
        } else {
            list.forEach(accSec -> {
                long oldCount = 0l;
                int oldWeight = 0;
                if (mapQuantiy.get(accSec.getAccountId().getCashAccntId()) != null){
                    oldCount = mapQuantiy.get(accSec.getAccountId().getCashAccntId());
                }
                if (mapWeight.get(accSec.getAccountId().getCashAccntId()) != null){
                    oldWeight = mapWeight.get(accSec.getAccountId().getCashAccntId());
                }
                mapQuantiy.put(accSec.getAccountId().getSecAccntId(), (long)accSec.getOrderQty());
                mapQuantiy.put(accSec.getAccountId().getCashAccntId(), (long)(accSec.getOrderQty() + oldCount ));

                mapWeight.put(accSec.getAccountId().getSecAccntId(), 1);
                mapWeight.put(accSec.getAccountId().getCashAccntId(), 1 + oldWeight );
            });
        }

        // Passive mode must be set before createTree, because getAccountMap chooses its source
        // from isActive.
        setActive(false);
        setSelected(true);
        createTree();
    }

    /**
     * Starts true, so create() uses the active map keyed by instruct type.
     */
    private BooleanProperty active = new SimpleBooleanProperty(true);

    public final BooleanProperty activeProperty() {
        return this.active;
    }

    public final boolean isActive() {
        return this.activeProperty().get();
    }

    public final void setActive(final boolean active) {
        this.activeProperty().set(active);
    }
    
    /**
     * Passed as the key to getActiveAccMap in active mode; starts empty.
     */
    private StringProperty instructType = new SimpleStringProperty("");
 
    public final StringProperty instructTypeProperty() {
        return this.instructType;
    }
    
    public final String getInstructType() {
        return this.instructTypeProperty().get();
    }
    
    public final void setInstructType(final String instructType) {
        this.instructTypeProperty().set(instructType);
    }
    
    public void removeTree(){
        // Removes every fund row together with its securities children; the root itself stays.
        root.getChildren().remove(0, root.getChildren().size());
    }

    public InstructionAccountModelNew getInstructionAccModel() {
        return instructionAccModel;
    }



    public void setInstructionAccModel(InstructionAccountModelNew instructionAccModel) {
        this.instructionAccModel = instructionAccModel;
    }
}
