/*
 * Sets show flags on the distribution entries of a PortfolioDistributionModel at three levels
 * (portfolios, the fund accounts under each portfolio, and the security accounts under each fund
 * account), then hands each MxTreeList the same flag predicate to filter by. doFilter runs the
 * levels bottom-up, and the order matters. Security accounts are filtered first. A fund account is
 * hidden when its security-account observable list is empty. A portfolio is hidden when none of
 * its fund accounts is still flagged as shown.
 */
package cms.tmx.portfolio.models;

import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;

import java.util.function.Predicate;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 
 * The Class FilterAccountModel.
 */
@Creatable
public class FilterAccountModel extends MxModel {

    /**
     * Supplies all lists and maps used here; setDistModel must run before any filter call.
     */
    private PortfolioDistributionModel model;
    
    /**
     * Sets the dist model.
     *
     * @param model the new dist model
     */
    public void setDistModel(PortfolioDistributionModel model) {
        this.model = model;
    }
    
    /**
     * Do filter.
     */
    public void doFilter() {
        // Without a reference item there is no market to match, so every list at every level is
        // set to shown.
        if (model.getRefItem() == null) { // Refresh all section
            showAll(model.getPortfolioMxList());
            
            model.getMapAccSec().keySet().forEach(each -> {
                showAll(model.getMapAccSec().get(each));
            });
            model.getMapPortFolioAcc().keySet().forEach(each -> {
                showAll(model.getMapPortFolioAcc().get(each));
            });
        } else { //Refresh secacc
            filterSecAcc();
        }
        
        //Refresh fundacc
        filterFundAcc();
        
        //Refresh portfolio
        filterPortfolio();
    }

    /**
     * Filter sec acc.
     */
    private void filterSecAcc() {
        String exchange = model.getRefItem().getMarket();
        
        // An empty market string shows all security accounts, the same as having no reference
        // item.
        if ("".equals(exchange)) {
            model.getMapAccSec().keySet().forEach(each -> {
                showAll(model.getMapAccSec().get(each));
            });
        } else {
            model.getMapAccSec().keySet().forEach(each -> {
                showSec(model.getMapAccSec().get(each), exchange);
            });
        }
    }
    
    /**
     * Keeps only entries whose show flag is set; every list here is filtered with this one
     * predicate after its flags change.
     */
    private Predicate<PortfolioAccountDistribution> pdShow
    = dist -> {
        if (!dist.isShow()) {
            return false;
        }
        return true;
    };
    
    /**
     * Show sec.
     *
     * @param mxTreeList the mx tree list
     * @param market the market
     */
    private void showSec(final MxTreeList<PortfolioAccountDistribution> mxTreeList, String market) {
        for (CcsAccountDistribution dist : mxTreeList.getOrList()) {
            // A security account whose exchange raw code differs from the reference market is
            // hidden before any other check.
            if (!dist.getSecAcc().getExchange().getRaw().equals(market)) {
                dist.setShow(false);
                continue;
            }
            
            // When the model is not in mail, buy or repo mode, an account with zero sellable
            // quantity is hidden. For example, in buy mode it stays shown even with canSell 0.
            if (!model.isMail() 
                    && !model.isBuy() 
                    && dist.getCanSell() == 0
                    && !model.isRepo()) {
                dist.setShow(false);
                continue;
            }
            
            dist.setShow(true);
        }
        mxTreeList.filter(this.pdShow);
    }
    
    /**
     * Show all.
     *
     * @param distList the dist list
     */
    private void showAll(final MxTreeList<PortfolioAccountDistribution> distList) {
        distList.getOrList().forEach(each -> {
            each.setShow(true);
        });
        distList.filter(this.pdShow);
    }

    /**
     * Filter fund acc.
     */
    public void filterFundAcc() {
        // Every fund account is first flagged shown again, so accounts hidden by an earlier run
        // can come back.
        model.getMapPortFolioAcc().keySet().stream().forEach(each -> {
            this.showAll(model.getMapPortFolioAcc().get(each));
        });
        
        model.getMapAccSec().keySet().stream().forEach(each -> {
            // The keys are fund-account entries. When one has no visible security accounts, each
            // entry equal to it is hidden in every portfolio's list.
            if (model.getMapAccSec().get(each).getObList().size() == 0) {
                //Hide fundacc when none of its subaccs is shown
                each.getAcc().getInvestId();
                model.getMapPortFolioAcc().keySet().forEach(portfo -> {
                    model.getMapPortFolioAcc().get(portfo)
                    .getOrList().forEach(acc -> {
                        if (acc.equals(each)) {
                            acc.setShow(false);
                        }
                    });
                });
            }
        });
        
        model.getMapPortFolioAcc().keySet().stream().forEach(each -> {
            model.getMapPortFolioAcc().get(each).filter(this.pdShow);
        });
    }
    
    /**
     * Filter portfolio.
     */
    public void filterPortfolio() {
        // Portfolios are reset to shown first. A portfolio is then hidden only if none of its fund
        // accounts carries a set show flag, which relies on the flags filterFundAcc has just set.
        showAll(model.getPortfolioMxList());
        
        model.getMapPortFolioAcc().keySet().stream().forEach(each -> {
            if (model.getMapPortFolioAcc().get(each).getOrList().filtered(pd -> pd.isShow()).size() == 0) {
                each.setShow(false);
            }
        });
        
        model.getPortfolioMxList().filter(this.pdShow);
    }
}
