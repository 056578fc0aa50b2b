/*
 * Builds a three-level tree of portfolio, then fund account, then securities account, and tracks
 * which nodes are ticked. The tree comes from the injected basket distribution model. createTree
 * requests a fresh tree, drops portfolios with no accounts, and ticks the portfolios listed in
 * portfolioList. Inside each ticked portfolio it either picks default accounts or restores an
 * earlier pick. getSelectedMap turns the ticked nodes into a map and caches it in selectedMap
 * until clearSelect empties it. That cache, together with selectedPortfolioList, decides whether
 * createTree restores an earlier pick.
 */
package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.core.MException;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.instructions.models.portfolio.InstrPortfoDistributionModel;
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

/**
 * 组合篮子指令树形菜单
 */

@Creatable
@Singleton
public class InstructionPortfBasketAccSetModel {
    @Inject
    private InstrPortfoBsktDistributionModel portfDistModel;
    //缓存数据
    private Map<CcsFundAccount, List<SecAccount>> selectedMap = new HashMap<CcsFundAccount, List<SecAccount>>();
    private List<Portfolio> portfolioList = new ArrayList<Portfolio>();
    /**
     * Portfolios chosen before the current rebuild; createTree compares portfolioList against this
     * list to tell new portfolios from kept ones.
     */
    private List<Portfolio> selectedPortfolioList = new ArrayList<Portfolio>();

    /**
     * portfolioList is still empty here, so the first tree has no portfolio ticked.
     */
    @PostConstruct
    private void init() throws MException {
        createTree();
    }

    /**
     * @param list 组合列表
     */
    public void setPortfolioList(List<Portfolio> list) {
        // Stores the reference as given; it only takes effect on the next createTree call.
        portfolioList = list;
    }

    /**
     * 选中的 股东+证券账户 集合
     */
    public Map<CcsFundAccount, List<SecAccount>> getSelectedMap() {
        // Cached result: once the map is non-empty it is returned unchanged even if ticks in the
        // tree have changed since, so call clearSelect to rebuild it. If nothing is ticked, the
        // map stays empty and every call rescans.
        if (!selectedMap.isEmpty())
            return selectedMap;
        // Only accounts that are ticked under a ticked portfolio are added. A ticked account whose
        // securities accounts are all unticked still gets an entry with an empty list.
        root.getChildren().forEach(portItem -> {
            if (portItem.getValue().isSelected()) {
                portItem.getChildren().forEach(accItem -> {
                    if (accItem.getValue().isSelected()) {
                        List<SecAccount> secList = new LinkedList<SecAccount>();
                        accItem.getChildren().forEach(secItem -> {
                                    if (secItem.getValue().isSelected())
                                        secList.add(secItem.getValue().getSecAcc());
                                }
                        );
                        //ccsAcc对应的secList直接set，而不做累加
                        selectedMap.put(accItem.getValue().getAcc(), secList);
                    }
                });

            }
        });

        return selectedMap;
    }

    /**
     * Placeholder root; init replaces it through createTree, so references taken from getRoot
     * earlier point to a discarded tree.
     */
    protected TreeItem<PortfolioAccountDistribution> root = new TreeItem(new PortfolioAccountDistribution());
    protected MxTreeList<PortfolioAccountDistribution> accMxList;
    protected Map<String, MxTreeList<PortfolioAccountDistribution>> mapSecDisMxList;

    public TreeItem<PortfolioAccountDistribution> getRoot() {
        return root;
    }

    private static final Logger logger = LogManager.getLogger(InstructionPortfBasketAccSetModel.class);

    private String instructType = "";

    //构建组合-股东-证券账户树
    public void createTree() throws MException {
        getPortfDistModel().clearSelect();
        // Only "1" and "2" are passed through; any other value, including the initial empty
        // string, is sent as "0".
        if ("1".equals(instructType) || "2".equals(instructType)) {
            getPortfDistModel().setInstructType(instructType);
        } else {
            getPortfDistModel().setInstructType("0");
        }
        // Replaces the whole tree; earlier tick states live only in selectedMap from here on.
        root = getPortfDistModel().create();
        //过滤掉空组合
        filterEmptyPortfolio();
        root.getChildren().forEach(item -> {

                    // Portfolio nodes are matched to portfolioList by id, and every match is
                    // ticked. A matched portfolio with no children gets no account selection.
                    for (Portfolio portfolio : portfolioList) {
                        if (item.getValue().getPortfolio().getId().equals(portfolio.getId())) {
                            item.getValue().setSelected(true);
                            if (!item.getChildren().isEmpty()) {
                                // If either cache is empty, every matched portfolio falls back to
                                // default picks rather than a restore.
                                if (selectedMap.isEmpty() || selectedPortfolioList.isEmpty()) {
                                    //首次默认选中
                                    pickTwoDefault(item);
                                } else {//更新后只选中变过的
                                    // A portfolio not in the previous list (List.contains, so
                                    // equals) gets defaults. The continue then skips reSelected
                                    // for it.
                                    if (!selectedPortfolioList.contains(portfolio)) {
                                        //存在变化的组合 选中默认第一个股东的 第一个上海账户和第一个深圳账户
                                        pickTwoDefault(item);
                                        continue;
                                    }
                                    //仍然选中的组合内部只选中原有的
                                    reSelected(item);
                                }
                            }
                        }
                    }

                }
        );

    }

    /**
     * Removes through the iterator so the child list can be changed while it is being walked.
     * After this, every remaining portfolio node has at least one account child.
     */
    private void filterEmptyPortfolio() {
        for (Iterator<TreeItem<PortfolioAccountDistribution>> iterator = root.getChildren().iterator(); iterator.hasNext();) {
            TreeItem<PortfolioAccountDistribution> next = iterator.next();
            if (next.getChildren().size() == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * 选中原有的
     *
     * @param item 组合节点
     */
    private void reSelected(TreeItem<PortfolioAccountDistribution> item) {

        // Re-ticks each account that has a key in selectedMap. Within such an account, only
        // securities accounts contained in its cached list are re-ticked. Nodes not matched keep
        // the state the new tree gave them.
        for (TreeItem<PortfolioAccountDistribution> accItem : item.getChildren()) {
            if (selectedMap.containsKey(accItem.getValue().getAcc())) {
                accItem.getValue().setSelected(true);
                accItem.getChildren().forEach(secItem -> {
                    if (selectedMap.get(accItem.getValue().getAcc()).contains(secItem.getValue().getSecAcc())) {
                        secItem.getValue().setSelected(true);
                    }
                });
            }

        }
    }

    /**
     * 默认第一个股东的 第一个上海账户和第一个深圳账户
     *
     * @param item 组合节点
     */
    private void pickTwoDefault(TreeItem<PortfolioAccountDistribution> item) {
        // Always ticks the first account. The two flags then tick at most one XSHG and one XSHE
        // securities account under it, each the first in child order. For example, children [XSHE
        // a, XSHG b, XSHG c] tick a and b.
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

    public InstrPortfoDistributionModel getPortfDistModel() {
        return portfDistModel;
    }

    public List<Portfolio> getSelectedPortfolioList() {
        return selectedPortfolioList;
    }

    public void setSelectedPortfolioList(List<Portfolio> selectedPortfolioList) {
        this.selectedPortfolioList = selectedPortfolioList;
    }

    public void setPortfDistModel(InstrPortfoBsktDistributionModel portfDistModel) {
        this.portfDistModel = portfDistModel;
    }

    public String getInstructType() {
        return instructType;
    }

    public void setInstructType(String instructType) {
        this.instructType = instructType;
    }

    /**
     * Empties only the cached map; the tree and selectedPortfolioList are untouched, so the next
     * getSelectedMap rescans the tree.
     */
    public void clearSelect() {
        selectedMap.clear();
    }
}
