/*
 * Builds basket trade items for portfolio accounts and keeps them in step with the list of chosen
 * portfolios. After injection it points the parent at the shared PortfolioBasketInfo.
 * onPortfolioChange adds accounts when portfolios are added and drops them when portfolios are
 * removed. addAccSecs creates one trade item per basket line for a sub-fund account, picking a
 * security account whose exchange matches the line's market. It draws that account from the user's
 * saved selections or from the portfolio's account map, and removeAccSecs undoes the additions.
 * entrust submits the basket and posts one event per accepted list id.
 */
package cms.tmx.portfolio.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.query.current.models.CcsPortfPositionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.trade.models.basket.BasketTradeModel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PortfolioBasketTradeModel extends BasketTradeModel {

    @Inject
    private CcsPortfPositionModel posModel;
    
    @Inject
    private PortfolioAccountModel portfAccntModel;
    
    @Inject
    private PortfolioBasketInfo portfolioInfo;
   
    @Inject
    private PortfolioBasketAccSetModel portfolioBsktAccModel;
    
    @Inject
    protected MEventService es;
    
    @PostConstruct
    @Override
    public void init() {
        // The basket info is set before super.init so the parent's initialisation works on the
        // portfolio basket.
        setBi(portfolioInfo);
        super.init();
    }


    public void addAccSecs(CcsFundAccount acc) {
        // Only sub-fund accounts are handled, because the fallback lookup needs their portfolio
        // id.
        if (!(acc instanceof CcsSubFundAccount)) {
            return;
        }
        CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(acc);
        List<BasketTradeItem> listTmp = new LinkedList<>();
        if (getBi().getItemShowList() == null) {
            return;
        }

        // A non-empty item list for the account means it was already built, so returning avoids
        // duplicates; an empty entry lets the build run again.
        if (getMapItem().get(acc) != null) {
            if (!getMapItem().get(acc).isEmpty()) {
                return;
            }

        }

        for (BasketItem info : getBi().getItemShowList()) {
            // Lines without a referenced item produce no trade item.
            if (info.getRefItem() == null) {
                continue;
            }

            BasketTradeItem item = bskTradeItemFactory.create();
            item.setAcc(acc);
            ObservableList<SecAccount> secList = null;
            // The first source is the user's saved selection; getSelectedMap may build it from the
            // tree on this call.
            List<SecAccount> selectList = getPortfolioBsktAccModel().getSelectedMap().get(acc);
            if (getPortfolioBsktAccModel().getSelectedMap() != null && selectList != null) {
                secList = FXCollections.observableList(selectList);
            }

            // Fallback to the portfolio's full account map when no portfolio was saved, or when
            // this account's portfolio is not among the saved ones; a saved portfolio without this
            // account leaves secList null.
            if (secList == null) {
                if (!getPortfolioBsktAccModel().getSelectedPortfolioList().isEmpty()) {
                    boolean newPortfolio = true;
                    for (Portfolio portfolio : getPortfolioBsktAccModel().getSelectedPortfolioList()) {
                        if (portfolio.getId().equals(subAcc.getPortfolioId())) {
                            newPortfolio = false;
                            break;
                        }
                    }
                    
                    if (newPortfolio) {
                        CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc);
                        Map<CcsFundAccount, List<SecAccount>> map = portfAccntModel.getMap(subFundAcc.getPortfolioId());
                        secList = map.get(subFundAcc) == null ? null : FXCollections.observableList(map.get(subFundAcc));
                    }
                } else {
                    CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc);
                    Map<CcsFundAccount, List<SecAccount>> map = portfAccntModel.getMap(subFundAcc.getPortfolioId());
                    secList = map.get(subFundAcc) == null ? null : FXCollections.observableList(map.get(subFundAcc));
                }
                
            }

            if (secList != null && !secList.isEmpty()) {
                // Keeps security accounts whose exchange raw code equals the line's market raw
                // code and takes the first; e.g. [XSHE, XSHG] for an XSHG line yields the second.
                List<SecAccount> validSecs = secList.filtered(fd -> {
                    return fd.getExchange().getRaw().equals(info.getMarket().getRaw());
                });
                // No security account on the line's market means the line is skipped for this
                // account.
                if (validSecs.isEmpty()) {
                    continue;
                }
                item.setSecAcc(validSecs.get(0));
            }
            item.setItem(info);
            // Sets the raw buy/sell code from isBuyItem.
            item.getBsTrade().setRaw(isBuyItem(item) ? "49" : "50");
            // Only items with a security account are kept, but every item still goes through
            // checkItemDisable and gets the listener.
            if (item.getSecAcc() != null) {
                listTmp.add(item);
            }
            checkItemDisable(item);

            // Toggling any item's selection recomputes via calSecs.
            item.selectedProperty().addListener(ob -> {
                calSecs();
            });
        }

        getItems().addAll(listTmp);
        // The per-account entry holds the same items that removeAccSecs later removes from
        // getItems().
        getMapItem().put(acc, FXCollections.observableList(listTmp));
        calSecs();
    }
    
    private void addAcc(CcsFundAccount subAccnt) {
        // Keeps each account at most once in the account list.
        if (!getAccList().contains(subAccnt)) {
            getAccList().add(subAccnt);
        }
    }
    
    public void removeAccSecs(CcsFundAccount acc) {
        // Does nothing for an account that was never added, and leaves the account list to the
        // caller.
        List<BasketTradeItem> accItemList = getMapItem().get(acc);
        
        if (accItemList != null) {
            getItems().removeAll(accItemList);
            getMapItem().remove(acc);
        }
    }

    public PositionModel<CcsPortfPosition> getPostModel() {
        // Raw cast to expose the portfolio position model under the PositionModel type.
        return (PositionModel) posModel;
    }
    
    public void onPortfolioChange(ListChangeListener.Change<? extends Portfolio> change) {
        while (change.next()) {
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(each -> {
                    // With no saved portfolios, only the first account in the map's key order is
                    // added.
                    if (getPortfolioBsktAccModel().getSelectedPortfolioList().isEmpty()) {
                        final Map<CcsFundAccount, List<SecAccount>> accntMap = portfAccntModel.getMap(each);
                        boolean first = true;
                        for (CcsFundAccount accnt : accntMap.keySet()) {
                            if (first) {
                                addAcc(accnt);
                                addAccSecs(accnt);
                                first = false;
                            }
                        }
                        return;
                    }
                    // Compares by id whether the added portfolio was among the saved ones.
                    boolean newPortfolio = true;
                    for (Portfolio portfolio : getPortfolioBsktAccModel().getSelectedPortfolioList()) {
                        if (portfolio.getId().equals(each.getId())) {
                            newPortfolio = false;
                            break;
                        }
                    }
                    if (newPortfolio) {
                        final Map<CcsFundAccount, List<SecAccount>> accntMap = portfAccntModel.getMap(each);
                        boolean first = true;
                        for (CcsFundAccount accnt : accntMap.keySet()) {
                            if (first) {
                                addAcc(accnt);
                                addAccSecs(accnt);
                                first = false;
                            }
                        }                        
                    } else {
                        // For a saved portfolio, every saved sub-fund account belonging to it is
                        // added, each with its items.
                        getPortfolioBsktAccModel().getSelectedMap().keySet().forEach(subAccnt -> {
                            if (subAccnt instanceof CcsSubFundAccount) {
                                CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(subAccnt);
                                if (subAcc.getPortfolioId().equals(each.getId())) {
                                    addAcc(subAccnt);
                                    addAccSecs(subAccnt);
                                    
                                }
                            }
                            
                        });
                    }

                });
            }
            if (change.wasRemoved()) {
                change.getRemoved().forEach(each -> {
                    // Removal drops every account in the portfolio's map, whether or not it was
                    // selected.
                    final Map<CcsFundAccount, List<SecAccount>> accntMap = portfAccntModel.getMap(each);
                    accntMap.keySet().forEach(subFundAccnt -> {
                        getAccList().remove(subFundAccnt);
                        removeAccSecs(subFundAccnt);

                    });
                });
            }

        }
    }

    /**
     * 篮子提交
     * @throws MException 
     */
    public void entrust() throws MException {
        // Submits the entrust list with the current basket, passing null and an empty string for
        // the other arguments.
        BasketSubmitResult result = this.getBatchEntrust().submit(null, getEntrustList(), getBi().getBasket(), "");
        for (String id : result.getSuccessedIds()) {
            MEvent event = new MEvent();
            event.put("listId", id);
            event.put("isPortfolio", true);
            // Posts one BASKET_SUBMIT event per accepted list id, flagged as a portfolio
            // submission.
            es.postEvent(MxTopic.BASKET_SUBMIT, event);
        }
        // Always ends by throwing MException with code 0 and a success message, even when no ids
        // were accepted, so callers learn of completion by catching it.
        throw new MException(0, "篮子提交成功");
    }

    public PortfolioBasketAccSetModel getPortfolioBsktAccModel() {
        return portfolioBsktAccModel;
    }

    public void setPortfolioBsktAccModel(PortfolioBasketAccSetModel portfolioBsktAccModel) {
        this.portfolioBsktAccModel = portfolioBsktAccModel;
    }

}
