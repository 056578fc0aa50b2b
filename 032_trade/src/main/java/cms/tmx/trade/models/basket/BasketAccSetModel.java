/*
 * Builds a two-level selection tree for a basket: one node per fund account, with its security
 * accounts as children. createTree first loads each fund in fundList into mapAccount through
 * accMng. It then decides which nodes start selected, from the previous picks in selectedMap and
 * from selectedFundList. getSelectedMap reads the checked nodes back into selectedMap. createTree
 * clears selectedMap when it finishes, so picks read before a rebuild carry into the new tree, and
 * the next read rescans it.
 */
package cms.tmx.trade.models.basket;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.utils.CcsAccountDistTreeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * [篮子账户设置 Model]
 */
@Singleton
@Creatable
public class BasketAccSetModel {

    @Inject
    private CcsAccountMap accMng;

    /**
     * Fund account to its checked security accounts. It serves as both getSelectedMap's cached
     * result and createTree's record of earlier picks.
     */
    private Map<CcsFundAccount, List<SecAccount>> selectedMap = new HashMap<>();


    /**
     * Funds that createTree builds nodes for; it must be set before createTree, and the list is
     * kept by reference.
     */
    private List<CcsFundAccount> fundList = new ArrayList<>();

    public void setFundList(List<CcsFundAccount> list) {
        this.fundList = list;
    }

    /**
     * While the map has entries it is returned as is and the tree is not rescanned. A checked fund
     * with no checked children is stored with an empty list; an unchecked fund is left out even if
     * some of its children are checked.
     */
    public Map<CcsFundAccount, List<SecAccount>> getSelectedMap() {
        if (!selectedMap.isEmpty()) {
            return selectedMap;
        }

        root.getChildren().forEach(accItem -> {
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
        return selectedMap;
    }

    protected TreeItem<CcsAccountDistribution> root = new TreeItem<>(new CcsAccountDistribution());

    /**
     * The same root item is reused across rebuilds; createTree attaches fund nodes under it
     * through accMxList.
     */
    public TreeItem<CcsAccountDistribution> getRoot() {
        return root;
    }

    protected MxTreeList<CcsAccountDistribution> accMxList;
    /**
     * Rebuilt by each createTree, keyed by each fund's external account id; a repeated id keeps
     * only the last fund's list.
     */
    protected Map<String, MxTreeList<CcsAccountDistribution>> mapSecDisMxList;


    private final int MAP_CAP = 100;
    @Inject
    private MObjFactory of;
    /**
     * Fund to all its security accounts; createTree refills it from accMng on every call.
     */
    private Map<CcsFundAccount, List<SecAccount>> mapAccount = new HashMap<>();

    public void createTree() throws MException {
        // Clearing first drops funds no longer in fundList; it clears whatever map was last passed
        // to setMapAccount.
        getMapAccount().clear();
        for (CcsFundAccount item : fundList) {
            getMapAccount().put(item, accMng.getAccountMap().get(item));
        }

        root.getValue().setSelected(true);
        List<CcsAccountDistribution> accList = new LinkedList<>();
        mapSecDisMxList = new HashMap<>(MAP_CAP);
        accMxList = new CcsAccountDistTreeList(root, root.getChildren(), accList);


        // Funds are visited in HashMap key order, not fundList order.
        for (CcsFundAccount fundAcc : getMapAccount().keySet()) {
            CcsAccountDistribution accDst = of.create(CcsAccountDistribution.class);
            accDst.setAcc(fundAcc);
            accList.add(accDst);
            accMxList.update(accList);

            List<CcsAccountDistribution> secAccList = new LinkedList<>();
            // With no earlier picks, defaults apply. A fund that was picked before and is still in
            // selectedFundList gets its picks restored. A fund in selectedFundList that was not
            // picked before gets defaults.
            if (selectedMap.isEmpty()) {
                pickTwoDefault(fundAcc, accDst, secAccList);
            } else if (!selectedMap.isEmpty() && selectedMap.keySet().contains(fundAcc) && getSelectedFundList().contains(fundAcc)) {//若原选择的选项在现在的并集选项之内，则代替改原选项
                reSelected(fundAcc, accDst, secAccList);
            } else if (!selectedMap.isEmpty() && !selectedMap.keySet().contains(fundAcc) && getSelectedFundList().contains(fundAcc)) {//若原选择的选项在现在的并集选项之内，则原选项直接缺省选择两个默认项
                pickTwoDefault(fundAcc, accDst, secAccList);
            } else {//不属于并集和交集范围
                // Funds outside selectedFundList stay unchecked; only accounts whose exchange code
                // is XSHE or XSHG are listed, and they are not flagged with setIsSecAcc.
                for (SecAccount secAcc : getMapAccount().get(fundAcc)) {
                    if ("XSHE".equals(secAcc.getExchange().getRaw()) || "XSHG".equals(secAcc.getExchange().getRaw())) {
                        CcsAccountDistribution secDst = of.create(CcsAccountDistribution.class);
                        secAccList.add(secDst);
                        secDst.setSecAcc(secAcc);
                    }
                }
            }

            // Fetching index accList.size() - 1 relies on accMxList.update having added one child
            // per accList entry, in order, so the last child is this fund's node.
            MxTreeList<CcsAccountDistribution> secMxList =
                    new CcsAccountDistTreeList(root.getChildren().get(accList.size() - 1),
                            root.getChildren().get(accList.size() - 1).getChildren(), secAccList);
            mapSecDisMxList.put(fundAcc.getExtAccntId(), secMxList);
        }
        // Emptied so the next getSelectedMap rescans the new tree instead of returning the earlier
        // picks.
        selectedMap.clear();
    }

    /**
     * Checks the fund and lists all of its security accounts, checking each one found in its
     * earlier list. For example, if it had accounts a, b and c and only b was picked before, only
     * b starts checked.
     */
    private void reSelected(CcsFundAccount fundAcc, CcsAccountDistribution accDst,
                            List<CcsAccountDistribution> secAccList) {
        accDst.setSelected(true);
        List<SecAccount> secList = selectedMap.get(fundAcc);
        for (SecAccount secAcc : getMapAccount().get(fundAcc)) {
            CcsAccountDistribution secDst = of.create(CcsAccountDistribution.class);
            secAccList.add(secDst);
            secDst.setIsSecAcc(true);
            secDst.setSecAcc(secAcc);
            if (secList.contains(secAcc)) {
                secDst.setSelected(true);
            }
        }
    }

    /**
     * Lists every security account under the fund. Only when the fund is in selectedFundList does
     * it check the fund, the first XSHG account and the first XSHE account. For example, with
     * accounts XSHG a, XSHG b and XSHE c, a and c are checked.
     */
    private void pickTwoDefault(CcsFundAccount fundAcc,
                                CcsAccountDistribution accDst,
                                List<CcsAccountDistribution> secAccList) {

        if (getSelectedFundList().contains(fundAcc)) {
            accDst.setSelected(true);
        }

        boolean xshg = true;
        boolean xshe = true;
        for (SecAccount secAcc : getMapAccount().get(fundAcc)) {
            CcsAccountDistribution secDst = of.create(CcsAccountDistribution.class);
            secAccList.add(secDst);
            secDst.setIsSecAcc(true);
            secDst.setSecAcc(secAcc);

            if (getSelectedFundList().contains(fundAcc)) {
                if (xshg && "XSHG".equals(secAcc.getExchange().getRaw())) {
                    secDst.setSelected(true);
                    xshg = false;
                }
                if (xshe && "XSHE".equals(secAcc.getExchange().getRaw())) {
                    secDst.setSelected(true);
                    xshe = false;
                }
            }
        }
    }

    public Map<CcsFundAccount, List<SecAccount>> getMapAccount() {
        return mapAccount;
    }

    public void setMapAccount(Map<CcsFundAccount, List<SecAccount>> mapAccount) {
        this.mapAccount = mapAccount;
    }

    /**
     * Decides which funds start checked in createTree.
     */
    private List<CcsFundAccount> selectedFundList = new ArrayList<>();

    public List<CcsFundAccount> getSelectedFundList() {
        return selectedFundList;
    }

    public void setSelectedFundList(List<CcsFundAccount> selectedFundList) {
        this.selectedFundList = selectedFundList;
    }

}
