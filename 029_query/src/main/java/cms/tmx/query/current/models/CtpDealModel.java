/*
 * Holds futures deals for the workbench. Raw deals are narrowed to CtpDeal, priced and given
 * profit values, then either replace the whole list or are merged into it. At init it also
 * collects the fund accounts whose market group matches this model's.
 */
package cms.tmx.query.current.models;

import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.Deal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class CtpDealModel extends DealQueryModel<CtpDeal> {

    private List<FundAccount> fundsList = new ArrayList<>();

    @Override
    @PostConstruct
    public void init() {
        // The market group is set before super.init(), and initFundsAcc runs after it, filtering
        // on the marketGroup field.
        setMarketGrp("FUTURES");

        super.init();
        initFundsAcc();
    }

    private void initFundsAcc() {
        ObservableList<FundAccount> accList = serviceFundAcc.getFundAccountList();
        List<FundAccount> accs = new ArrayList<>(accList);
        // Copies the observable list first and keeps only accounts whose market group equals
        // marketGroup.
        getFundsList().addAll(accs.stream()
                .filter(item -> item.getMarketGrp().equals(marketGroup))
                .collect(Collectors.toList()));
    }

    @Override
    protected synchronized void updateList(List<Deal> listDeal) {
        List<CtpDeal> list = updateDeal(listDeal);

        // A full refresh replaces every entry while holding the list's own lock.
        synchronized (this.list.getList()) {
            this.list.setAll(list);
        }

        changed();
    }

    @Override
    protected synchronized void updateDirty(List<Deal> listDeal) {
        List<CtpDeal> list = updateDeal(listDeal);

        // A dirty update merges only the priced deals into the existing list instead of replacing
        // it.
        this.list.updatePart(list);

        changed();
    }

    protected List<CtpDeal> updateDeal(List<Deal> listDeal) {

        List<CtpDeal> list = new LinkedList<>();
        for (Deal deal : listDeal) {
            // Deals that are not CtpDeal instances are dropped and never reach the list.
            if (deal instanceof CtpDeal) {

                CtpDeal ctp = CtpDeal.class.cast(deal);

                //获取最新价, 包括自定义或者chart
                queryModel.getDealPrice(deal);

                //利润
                queryModel.afterUpdate(ctp);

                list.add(ctp);
            }
        }
        return list;
    }

    public List<FundAccount> getFundsList() {
        return fundsList;
    }

}
