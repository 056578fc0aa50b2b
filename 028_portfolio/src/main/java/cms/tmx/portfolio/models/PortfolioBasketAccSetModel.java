/*
 * Holds the portfolio, fund account and security account selection tree for basket trading as one
 * shared instance. After injection it builds the tree from PortfolioBasketDistributionModel and
 * drops portfolios with no accounts. createTree marks each portfolio in portfolioList selected,
 * then restores earlier account choices from selectedMap or picks defaults. getSelectedMap
 * collects the checked nodes into selectedMap and keeps returning that cached map until
 * clearSelect empties it.
 */
package cms.tmx.portfolio.models;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.javafx.MxTreeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class PortfolioBasketAccSetModel {

    @Inject
    private PortfolioBasketDistributionModel portfDistModel;
    
    /*
     * 已选账户
     */
    private Map<CcsFundAccount, List<SecAccount>> selectedMap = new HashMap<>();
    
    /**
     * Portfolios that createTree marks selected, matched by id; replaced wholesale by
     * setPortfolioList.
     */
    private List<Portfolio> portfolioList = new ArrayList<Portfolio>();
    
    /*
     * 已选投组
     */
    private List<Portfolio> selectedPortfolioList = new ArrayList<Portfolio>();

    @PostConstruct
    private void init() {
        try {
            // Replaces the placeholder root; if create() throws, the empty root from the field
            // initializer stays in use.
            root = getPortfDistModel().create();
            filterEmptyPortfolio();
        } catch (MException e) {
            logger.error("初始化投组账号树失败", e);
        }
    }
    
    /**
     * 过滤掉没有账号的投组
     */
    private void filterEmptyPortfolio() {
        // Removing through the iterator deletes portfolio nodes while traversing without a
        // concurrent-modification error.
        Iterator<TreeItem<PortfolioAccountDistribution>> iterator = root.getChildren().iterator();
        while(iterator.hasNext()) {
            TreeItem<PortfolioAccountDistribution> next = iterator.next();
            if (next.getChildren().size() == 0) {
                iterator.remove();
            }
        }
    }
    
    public void setPortfolioList(List<Portfolio> list) {
        this.portfolioList = list;
    }
    
    /**
     * 收集已选投组下已选的资金账号及其已选二级账户
     * @return
     */
    public Map<CcsFundAccount, List<SecAccount>> getSelectedMap() {
        // Once filled, the map is returned as is, so later checkbox changes are not seen until
        // clearSelect; an empty map is recomputed on every call.
        if (!selectedMap.isEmpty()) {
            return selectedMap;
        }
        
        // Only selected accounts under selected portfolios are collected; a selected account with
        // no selected security accounts maps to an empty list.
        root.getChildren().forEach(portItem -> {
            if (portItem.getValue().isSelected()) {
                portItem.getChildren().forEach(accItem -> {
                    if (accItem.getValue().isSelected()) {
                        List<SecAccount> secList = new LinkedList<>();
                        accItem.getChildren().forEach(secItem -> {
                            if (secItem.getValue().isSelected()) {
                                secList.add(secItem.getValue().getSecAcc());
                            }
                        });
                        selectedMap.put(accItem.getValue().getAcc(), secList);
                    }
                });
            }
        });
        return selectedMap;    
    }
    
    protected TreeItem<PortfolioAccountDistribution> root = new TreeItem<>(new PortfolioAccountDistribution());
    protected MxTreeList<PortfolioAccountDistribution> accMxList;
    protected Map<String, MxTreeList<PortfolioAccountDistribution>> mapSecDisMxList;

    public TreeItem<PortfolioAccountDistribution> getRoot() {
        return root;
    }

    private static final Logger logger = LogManager.getLogger(PortfolioBasketAccSetModel.class); 
    
    /**
     * Initial capacity for mapAccount.
     */
    private final int MAP_CAP = 100;
    private Map<CcsFundAccount, List<SecAccount>> mapAccount = new HashMap<>(MAP_CAP);
    //账号二级账号产品树
    public void createTree() throws MException {
        // Clears the parent's selection and mapAccount before marking nodes again.
        getPortfDistModel().clearSelect();
        getMapAccount().clear();
        
        root.getChildren().forEach(item -> {
            portfolioList.forEach(portfolio -> {
                if (item.getValue().getPortfolio().getId().equals(portfolio.getId())) {
                    item.getValue().setSelected(true);
                    // A matched portfolio with no account children gets only its own node
                    // selected.
                    if (!item.getChildren().isEmpty()) {
                        //若之前已经选择过账号-产品
                        if (!selectedMap.isEmpty() && !selectedPortfolioList.isEmpty()) {
                            //若之前未选过该投组，需要重新选择第一个
                            if (!selectedPortfolioList.contains(portfolio)) {
                                // Membership here uses Portfolio.equals, while the match above
                                // compares ids.
                                pickTwoDefault(item);
                            } else {
                                reSelected(item);
                            }
                        } else {
                            //若之前未选过账号，则给定默认账号
                            pickTwoDefault(item);
                        }
                    }
                }
            });

        });
    }

    /**
     * Selects each account node found as a key in selectedMap, and under it each security account
     * present in the stored list.
     */
    private void reSelected(TreeItem<PortfolioAccountDistribution> item) {
        item.getChildren().forEach(accItem -> {
            if (selectedMap.containsKey(accItem.getValue().getAcc())) {
                accItem.getValue().setSelected(true);
                List<SecAccount> secAccntList = selectedMap.get(accItem.getValue().getAcc());
                accItem.getChildren().forEach(secItem -> {
                    if (secAccntList.contains(secItem.getValue().getSecAcc())) {
                        secItem.getValue().setSelected(true);
                    }
                });
            }
        });
    }

    /**
     * Selects the first account and, under it, the first XSHG and first XSHE security accounts;
     * e.g. children [XSHE a, XSHG b, XSHE c] select a and b. Callers ensure the portfolio has at
     * least one account child.
     */
    private void pickTwoDefault(TreeItem<PortfolioAccountDistribution> item) {
        item.getChildren().get(0).getValue().setSelected(true);
        boolean xshg = true;
        boolean xshe = true;
        for (TreeItem<PortfolioAccountDistribution> secAccItem : item.getChildren().get(0).getChildren()) {
            if (xshg && "XSHG".equals(secAccItem.getValue().getSecAcc().getExchange().getRaw())) {
                secAccItem.getValue().setSelected(true);
                xshg = false;
            }
            if (xshe && "XSHE".equals(secAccItem.getValue().getSecAcc().getExchange().getRaw())) {
                secAccItem.getValue().setSelected(true);
                xshe = false;
            }
        }
    }

    public Map<CcsFundAccount, List<SecAccount>> getMapAccount() {
        return mapAccount;
    }

    public void setMapAccount(Map<CcsFundAccount, List<SecAccount>> mapAccount) {
        this.mapAccount = mapAccount;
    }

    public PortfolioDistributionModel getPortfDistModel() {
        return portfDistModel;
    }

    public void setPortfDistModel(PortfolioBasketDistributionModel portfDistModel) {
        this.portfDistModel = portfDistModel;
    }

    /**
     * @return the selectedPortfolioList
     */
    public List<Portfolio> getSelectedPortfolioList() {
        return selectedPortfolioList;
    }

    /**
     * @param selectedPortfolioList the selectedPortfolioList to set
     */
    public void setSelectedPortfolioList(List<Portfolio> selectedPortfolioList) {
        this.selectedPortfolioList = selectedPortfolioList;
    }
    
    /**
     * Emptying the cache makes the next getSelectedMap rebuild from the tree.
     */
    public void clearSelect() {
        selectedMap.clear();
    }
}
