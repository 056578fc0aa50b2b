/*
 * Keeps a two-level JavaFX tree for spreading a pledge order over accounts: the root holds one row
 * per fund account from the account map, and each fund row holds one leaf per securities account.
 * createTree builds the rows and their MxTreeLists; create() then hooks listeners so that position
 * changes refresh each leaf's can-in, can-out and total and sum them into the fund row. The filter
 * chain (exchange, custom count, code search) then sets show flags and applies pdShow.
 * allocateCount clears old counts and splits a quantity by a strategy chosen from countStg and
 * distStg. calCount keeps each fund row's weight equal to the sum of its selected leaves' weights
 * and fires changed().
 */
package cms.tmx.bond.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PledgeAcctDist;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPostService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PledgePositionModel;
import cms.tmx.utils.MathUtils;
import cms.tmx.utils.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PledgeAcctDistModel extends MxModel {
   @Inject
   private CcsAccountMap                          accMng;
   @Inject
   protected IFundAccountService                     fundAccMng;
   @Inject
   private PledgePositionModel                          posModel;
   @Inject
   private MObjFactory                            of;
   @Inject
   protected IPostService                         postMng;
   /**
    * Fund-account rows shown directly under root; its original list holds every fund row, hidden
    * or not.
    */
   protected MxTreeList<PledgeAcctDist>       accMxList;
   /**
    * One MxTreeList of securities-account leaves per fund row, keyed by the fund's extAccntId; the
    * same key matches fund rows in accMxList throughout this class.
    */
   protected Map<String, MxTreeList<PledgeAcctDist>> mapSecDisMxList;

   /**
    * Sorts leaves by ascending canIn, so doAllocateByMin fills the smallest capacities first; e.g.
    * canIn 300, 100, 200 sorts to 100, 200, 300.
    */
   private class CanInComparator implements Comparator<TreeItem<PledgeAcctDist>> {

   @Override
   public int compare(TreeItem<PledgeAcctDist> o1, TreeItem<PledgeAcctDist> o2) {
      if (o1.getValue().getCanIn() == o2.getValue().getCanIn()) {
         return 0;
      } else {
         return o1.getValue().getCanIn() > o2.getValue().getCanIn() ? 1 : -1;
         }
      }
   }

   /**
    * Root value is a blank PledgeAcctDist; its own count is the quantity that calByCount splits,
    * and clearCount never resets it because it only touches children and grandchildren.
    */
   private TreeItem<PledgeAcctDist> root = new TreeItem(new PledgeAcctDist());
   private final int   INIT_UNIT     = 1;
   private BooleanProperty          showCanBuy   = new SimpleBooleanProperty(true);
   private LongProperty          canBuy      = new SimpleLongProperty();
   /**
    * True means the out direction (can-out figures); false means the in direction (can-in
    * figures). It picks which figure showSH, showSZ, calCanBuy and calSelectedFundAcc use.
    */
   private BooleanProperty          out         = new SimpleBooleanProperty(true);
   /**
    * Strategy for allocateCount: "1" splits the root count, "2" uses each leaf's can-in and "3"
    * uses its can-out, both scaled by percent.
    */
   private StringProperty           countStg    = new SimpleStringProperty("");
   /**
    * Split rule for calByCount: "1" equal shares, "2" by weight, "3" fills leaves in ascending
    * can-in order.
    */
   private StringProperty           distStg     = new SimpleStringProperty("");
   /**
    * When "1", onEfSecAccCountChange makes the custom count always follow the effective count.
    */
   private StringProperty           accFilterStg= new SimpleStringProperty("");
   private StringProperty           code        = new SimpleStringProperty("");
   private StringProperty           security    = new SimpleStringProperty("");
   /**
    * Share of can-in or can-out taken by calByCanIn and calByCanOut; exactly 1 takes the whole
    * amount without rounding to unit.
    */
   private DoubleProperty         percent     = new SimpleDoubleProperty();
   /**
    * Trading unit; shares other than the last are passed with it to MathUtils.calCount, and
    * percentage counts are floored to a multiple of it.
    */
   private IntegerProperty          unit     = new SimpleIntegerProperty(INIT_UNIT);
   private IntegerProperty          unitConvert = new SimpleIntegerProperty(INIT_UNIT);
   /**
    * Set by getValidSecAcc to false when the selected leaves' counts sum to zero.
    */
   private boolean countValid = true;

   /*
    * 此账户信息包括当前足券账户以及对应的上海，深圳的股东号
    */
   private Map<CcsFundAccount, List<SecAccount>> mapAccount;
   /**
    * Initial capacity for mapSecDisMxList.
    */
   private final int                                    MAP_CAP = 100;

   /* 允许展示的足券账户的最大个数 */
   private IntegerProperty                            effectiveSecAccCount = new SimpleIntegerProperty();
   /**
    * Loads positions once if the position model is still empty, so the can-in and can-out lookups
    * have data.
    */
   @PostConstruct
   public void init() {
      if (posModel.getList().size() == 0) {
         posModel.query();
      }
   }

   /* 自定义展示的足券账户的最大个数 */
   private IntegerProperty                            customSecAccCount = new SimpleIntegerProperty();
   /* 搜索证券代码 */
   private StringProperty                             searchSec         = new SimpleStringProperty("");
   /* 是否只有一个足券账户 */
   private BooleanProperty single = new SimpleBooleanProperty(false);
   protected RefItem          refItem;
   @PreDestroy
   private void close() {
      // Detaches the listener added in create(); the fund-account list is held by the service and
      // lives longer than this model.
      fundAccMng.getFundAccountList().removeListener(fundListLst);
   }

   public void setRefItem(RefItem item) {
      this.refItem = item;
   }

   public TreeItem<PledgeAcctDist> getRoot() {
      return root;
   }

   /**
    * Builds the tree and wires listeners; the account map must be taken before createTree, which
    * iterates it. Changing out recomputes canBuy; a change to the custom count or the search text
    * reruns the filters; a change to the effective count adjusts the custom count.
    */
   public synchronized TreeItem<PledgeAcctDist> create() throws MException {
      // The weak wrapper holds lstPosition only weakly, so the field keeps that listener alive for
      // as long as this model exists.
      posModel.changedProperty().addListener(new WeakInvalidationListener(lstPosition));
      this.mapAccount = accMng.getAccountMap();
      createTree();
      fundAccMng.getFundAccountList().addListener(fundListLst);
      out.addListener((InvalidationListener) ob -> {
         calCanBuy();
      });
      customSecAccCount.addListener(ob -> {
         onCtmSecAccCountChange();
      });
      effectiveSecAccCount.addListener(ob -> {
         onEfSecAccCountChange();
      });
      searchSec.addListener((InvalidationListener) ob -> {
         onCtmSecAccCountChange();
      });
      return root;
   }

   /**
    * Reacts only to replacement changes, and then refreshes every CcsFundAccount in the whole
    * list, not just the replaced entries.
    */
   private ListChangeListener<FundAccount> fundListLst = new ListChangeListener<FundAccount>() {

   @Override
   public void onChanged(Change<? extends FundAccount> change) {
      while (change.next()) {
         if (change.wasReplaced()) {
            for (FundAccount acc : change.getList()) {
               if (acc instanceof CcsFundAccount) {
                  onFundChange(CcsFundAccount.class.cast(acc));
                  }
               }
            }
         }
      }
   };
   /**
    * Recomputes leaf and fund figures from positions before filtering, because showSH and showSZ
    * hide leaves whose can-in or can-out is zero.
    */
   protected InvalidationListener lstPosition = ob -> {
      calAccountCanIn();
      calAccountCanOut();
      calAccountTotal();
      filterAcc();
   };

   /**
    * For each fund account, adds a fund row and then a child MxTreeList of its securities-account
    * leaves. Each leaf starts with weight 1, and both its weight and its selection feed calCount.
    */
   protected void createTree() throws MException {
      root.getValue().setSelected(true);
      List<PledgeAcctDist> accList = new LinkedList<>();
      this.mapSecDisMxList = new HashMap<>(MAP_CAP);
      this.accMxList = new PledgeAccountDistTreeList(root, root.getChildren(), accList);
      for (FundAccount acc : mapAccount.keySet()) {
         CcsFundAccount fundAcc = CcsFundAccount.class.cast(acc);
         PledgeAcctDist accDst = of.create(PledgeAcctDist.class);
         accDst.setAcc(fundAcc);
         accDst.selectedProperty().addListener((InvalidationListener) ob -> {
            onAccSelectChange();
         });
         accList.add(accDst);
         // The lookup by accList.size() - 1 below expects the fund row just added to be the last
         // child of root after this update.
         this.accMxList.update(accList);
         List<PledgeAcctDist> secAccList = new LinkedList<>();
         for (SecAccount secAcc : mapAccount.get(acc)) {
            PledgeAcctDist secDst = of.create(PledgeAcctDist.class);
            secAccList.add(secDst);
            secDst.setIsSecAcc(true);
            secDst.setSecAcc(secAcc);
            secDst.weightProperty().addListener(ob -> {
               calCount();
            });
            // Set after the weight listener is added, so calCount runs and the fund row's weight
            // is brought up to date at once.
            secDst.setWeight(1);
            secDst.selectedProperty().addListener((InvalidationListener) ob -> {
               calCount();
            });
         }
         MxTreeList<PledgeAcctDist> secMxList = new PledgeAccountDistTreeList(
               root.getChildren().get(accList.size() - 1),
               root.getChildren().get(accList.size() - 1).getChildren(), secAccList);
         mapSecDisMxList.put(fundAcc.getExtAccntId(), secMxList);
      }
      // 先进行一次账户的筛选
      filterFundAcc();
      // 计算有效足券账户的个数
      calEffectiveSecAccCount();
      checkSingle();
   }

   /**
    * single ends true only when exactly one fund row is listed and no fund has two or more XSHG
    * leaves or two or more XSHE leaves. In that case every fund row and every leaf is selected;
    * otherwise selections are left unchanged.
    */
   private void checkSingle() {
      setSingle(accMxList.getObList().size() == 1);
      if (!isSingle()) {
         return;
      }
      for (MxTreeList<PledgeAcctDist> secMxList : mapSecDisMxList.values()) {
         int sh = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw()
               .equals("XSHG")).size();
         int sz = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw()
               .equals("XSHE")).size();
         setSingle(sh < 2);
         if (!isSingle()) {
            return;
         }
         setSingle(sz < 2);
         if (!isSingle()) {
            return;
         }
      }
      // 进行默认的显示的处理，主及主下所有足券账户均显示
      mapSecDisMxList.values().forEach(each -> {
         each.getOrList().forEach(sec -> sec.setSelected(true));
      });
      accMxList.getObList().forEach(each -> {
         each.getValue().setSelected(true);
      });
   }

   /**
    * 按交易所、自定义个数及搜索代码筛选显示的足券账户
    */
   public void filterAcc() {
      // With no RefItem every leaf and fund row is shown; with one, leaves are limited to its
      // market. Later steps can only hide more, and calCount runs last so fund weights match the
      // current selection.
      if (null == refItem) {
         mapSecDisMxList.keySet().forEach((each) -> {
            showAll(mapSecDisMxList.get(each));
         });
         showAll(accMxList);
      } else {
         filterSecAcc();
      }
      filterFundAcc();
      // 计算有效户头个数
      calEffectiveSecAccCount();
      // 客户按证券账户来进行显示
      filterCtmSec();
      // 根据搜索的代码来进行显示
      filterSearchSec();
      calCount();
   }

   /**
    * 处理显示用户选择的交易所的足券账户
    */
   protected void filterSecAcc() {
      // Markets other than XSHE and XSHG show every leaf, without the zero can-in or can-out check
      // that showSZ and showSH make.
      String exchange = refItem.getMarket();
      if (exchange.equals("XSHE")) {
         mapSecDisMxList.keySet().forEach((each) -> {
            showSZ(mapSecDisMxList.get(each));
         });
      } else if (exchange.equals("XSHG")) {
         mapSecDisMxList.keySet().forEach((each) -> {
            showSH(mapSecDisMxList.get(each));
         });
      } else {
         mapSecDisMxList.keySet().forEach((each) -> {
            showAll(mapSecDisMxList.get(each));
         });
      }
   }

   /**
    * Shows all fund rows, then hides any fund whose leaf list has no visible items left, so empty
    * funds drop out of the tree.
    */
   private void filterFundAcc() {
      // 将显示所有的
      showAll(accMxList);
      // 基于不显示的主下
      mapSecDisMxList.keySet().forEach((each) -> {
         if (mapSecDisMxList.get(each).getObList().size() == 0) {
            accMxList.getOrList().forEach((accEach -> {
               if (accEach.getAcc().getExtAccntId().equals(each)) {
                  accEach.setShow(false);
               }
            }));
         }
      });
      accMxList.filter(pdShow);
   }

   /**
    * Sums the leaf counts of all fund items under root; the result drives onEfSecAccCountChange
    * through its listener.
    */
   private void calEffectiveSecAccCount() {
      int count = 0;
      for (TreeItem<PledgeAcctDist> item : root.getChildren()) {
         count += item.getChildren().size();
      }
      setEffectiveSecAccCount(count);
   }

   /**
    * filterAcc already runs the custom-count and search filters; running them again here before
    * the fund filter applies them to the flags left after that pass.
    */
   private void onCtmSecAccCountChange() {
      filterAcc();
      // 基于客户选择的主的个数
      filterCtmSec();
      filterSearchSec();
      filterFundAcc();
      calCount();
   }

   /**
    * Shares one budget, the custom count, across funds in key order, keeping at most that many
    * shown leaves in total. Example with count 5: a fund with 3 shown keeps all and leaves 2; the
    * next with 4 shown hides indices 2 and 3 and leaves -2; every later fund has count <= 0 and
    * hides all its leaves. Funds that are hidden do not use the budget.
    */
   private void filterCtmSec() {
      int count = getCustomSecAccCount();
      for (String strEach : mapSecDisMxList.keySet()) {
         boolean accShow = false;
         for (PledgeAcctDist dist : accMxList.getOrList()) {
            if (dist.isShow() && dist.getAcc().getExtAccntId().equals(strEach)) {
               accShow = true;
               break;
            }
         }
         // 首先判断主是否需要显示，若显示则进行如下操作，否则不进行处理
         if (accShow) {
            int size = mapSecDisMxList.get(strEach).getOrList().filtered(pd -> pd.isShow()).size();
            List<PledgeAcctDist> showList = mapSecDisMxList.get(strEach).getOrList()
                  .filtered(pd -> pd.isShow());
            if (count <= 0) {
               showList.forEach(each -> {
                  each.setShow(false);
               });
            } else if (count - size < 0) {
               for (int i = count; i < size; i++) {
                  showList.get(i).setShow(false);
               }
            }
            count -= size;
         }
         mapSecDisMxList.get(strEach).filter(pdShow);
      }
   }

   /**
    * Empty search text changes nothing; otherwise, under shown funds, leaves whose investor
    * securities id does not contain the text are hidden, and each leaf list is refiltered.
    */
   private void filterSearchSec() {
      String search = getSearchSec();
      if (StringUtils.isEmpty(search)) {
         return;
      }
      for (String strEach : mapSecDisMxList.keySet()) {
         boolean accShow = false;
         for (PledgeAcctDist dist : accMxList.getOrList()) {
            if (dist.isShow() && dist.getAcc().getExtAccntId().equals(strEach)) {
               accShow = true;
               break;
            }
         }
         if (accShow) {
            List<PledgeAcctDist> showList = mapSecDisMxList.get(strEach).getOrList()
                  .filtered(pd -> pd.isShow());
            showList.forEach(each -> {
               if (!each.getSecAcc().getInverstorSecId().contains(search)) {
                  each.setShow(false);
               }
            });
         }
         mapSecDisMxList.get(strEach).filter(pdShow);
      }

   }


   /**
    * Otherwise the custom count is only lowered, to the effective count, when it exceeds it; e.g.
    * effective 4 and custom 6 gives 4, while custom 3 stays 3.
    */
   private void onEfSecAccCountChange() {
      if (getAccFilterStg().equals("1")) {
         setCustomSecAccCount(getEffectiveSecAccCount());
         return;
      }
      if (getEffectiveSecAccCount() < getCustomSecAccCount()) {
         setCustomSecAccCount(getEffectiveSecAccCount());
      }
   }

   /**
    * Keeps rows whose show flag is set; every filter step writes show flags first and then applies
    * this predicate.
    */
   private Predicate<PledgeAcctDist> pdShow = (dist) -> {
      if (!dist.isShow()) {
         return false;
      }
      return true;
   };

   /**
    * 显示深圳股东
    */
   private void showSZ(MxTreeList<PledgeAcctDist> distList) {
      for (PledgeAcctDist dist : distList.getOrList()) {
         // 是否出入库维度
         if (!dist.getSecAcc().getExchange().getRaw().equals("XSHE")) {
            dist.setShow(false);
         } else if (!isOut() && dist.getCanIn() == 0) {
            dist.setShow(false);
         } else if (isOut() && dist.getCanOut() == 0) {
            dist.setShow(false);
         } else {
            dist.setShow(true);
         }
      }
      distList.filter(pdShow);
   }

   /**
    * 显示上海股东
    */
   private void showSH(MxTreeList<PledgeAcctDist> distList) {
      for (PledgeAcctDist dist : distList.getOrList()) {
         // 是否出入库维度
         if (!dist.getSecAcc().getExchange().getRaw().equals("XSHG")) {
            dist.setShow(false);
         } else if (!isOut() && dist.getCanIn() == 0) {
            dist.setShow(false);
         } else if (isOut() && dist.getCanOut() == 0) {
            dist.setShow(false);
         } else {
            dist.setShow(true);
         }
      }
      distList.filter(pdShow);
   }

   private void showAll(MxTreeList<PledgeAcctDist> distList) {
      distList.getOrList().forEach(each -> {
         each.setShow(true);
      });
      distList.filter(pdShow);
   }

   /**
    * Refreshes each fund row whose extAccntId matches by fetching the "CCS" account from the
    * service; if the service has none, that row is left as it is.
    */
   public void updateFund(CcsFundAccount praAcc) {
      accMxList.getOrList().forEach(each -> {
         if (each.getAcc().getExtAccntId().equals(praAcc.getExtAccntId())) {
            FundAccount acc = fundAccMng.getFundAccount(praAcc.getExtAccntId(), "CCS");
            if (acc == null) {
               return;
            }
            each.getAcc().update(CcsFundAccount.class.cast(acc));
         }
      });
   }

   /**
    * Asks the services to reload accounts and positions, then recomputes canBuy from the data
    * already held.
    */
   public void refresh() {
      fundAccMng.queryFundAccountList();
      posModel.query();
      calCanBuy();
   }

   public void onFundChange(CcsFundAccount acc) {
      updateFund(acc);
      // Deferred with Platform.runLater so canBuy, a JavaFX property, is updated on the FX
      // application thread.
      Platform.runLater(() -> {
         calCanBuy();
      });
   }

   /**
    * Counts selected leaves under selected fund rows only; a selected leaf under an unselected
    * fund does not count.
    */
   public int getSelectedNum() {
      int i = 0;
      for (TreeItem<PledgeAcctDist> item : root.getChildren().filtered((ad) -> {
         return ad.getValue().isSelected();
      })) {
         for (TreeItem<PledgeAcctDist> subItem : item.getChildren()) {
            if (subItem.getValue().isSelected()) {
               i ++;
            }
         }
      }
      return i;
   }

   /**
    * 获得所有被选中的并且分配数量不为0的足券账户的信息
    */
   public List<PledgeAcctDist> getValidSecAcc() {
      List<PledgeAcctDist> list = new LinkedList<>();
      int totalcount = 0;
      this.countValid = true;
      for (TreeItem<PledgeAcctDist> item : root.getChildren().filtered((ad) -> {
         return ad.getValue().isSelected();
      })) {
         for (TreeItem<PledgeAcctDist> each : item.getChildren()) {
            if (each.getValue().isSelected()) {
               if (each.getValue().getCount() != 0) {
                  list.add(each.getValue());
                  totalcount += each.getValue().getCount();
               }
            }
         }
      }
      if (totalcount == 0) {
         countValid = false;
      }
      return list;
   }

   private void onAccSelectChange() {
      calSelectedFundAcc();
      calCount();
      calCanBuy();
   }

   /**
    * In the in direction, showCanBuy needs exactly one selected fund with exactly one selected
    * leaf; in the out direction, exactly one selected fund is enough. Returns the number of
    * selected fund rows.
    */
   private int calSelectedFundAcc() {
      int num = root.getChildren().filtered((ad) -> {
         return ad.getValue().isSelected();
      }).size();
      if (!isOut() && num <= 1) {
         if (!isOut() && num == 1) {
            int secNum = root.getChildren().filtered((ad) -> {
               return ad.getValue().isSelected();
            }).get(0).getChildren().filtered((ad1) -> {
               return ad1.getValue().isSelected();
            }).size();
            setShowCanBuy(secNum == 1);
         } else {
            setShowCanBuy(false);
         }
      } else {
         setShowCanBuy(num == 1);
      }
      return num;
   }

  /**
   * canBuy is nonzero only when one fund and exactly one of its leaves are selected; it is then
   * that leaf's can-out (using code and security) or can-in (using security), with any fraction
   * dropped.
   */
  public void calCanBuy() {
     // 计算选中的主的个数
      if (calSelectedFundAcc() != 1) {
         setCanBuy(0);
         return;
      }
      TreeItem<PledgeAcctDist> item = root.getChildren().filtered((ad) -> {
         return ad.getValue().isSelected();
      }).get(0);
      if (null == item) {
         return;
      }
      if (isOut()) {
         List<TreeItem<PledgeAcctDist>> subItemList = item.getChildren().filtered((ad) -> {
            return ad.getValue().isSelected();
         });
         if (subItemList.size() == 1) {
            long canout = new Double(
                  posModel.getCcsCanOut(subItemList.get(0).getValue().getSecAcc(), getCode(), getSecurity())).longValue();
            setCanBuy(canout);
         } else {
            setCanBuy(0);
         }
      } else {
         List<TreeItem<PledgeAcctDist>> subItemList = item.getChildren().filtered((ad) -> {
            return ad.getValue().isSelected();
         });
         if (subItemList.size() == 1) {
            long canin = new Double(
                  posModel.getCcsCanIn(subItemList.get(0).getValue().getSecAcc(), getSecurity())).longValue();
            setCanBuy(canin);
         } else {
            setCanBuy(0);
         }
      }
   }

   /**
    * Each leaf gets its can-in from the position model with the fraction dropped by longValue, and
    * the fund row with the same key gets the sum, e.g. leaves 100 and 250 give 350.
    */
   public void calAccountCanIn() {
      for (String strEach : mapSecDisMxList.keySet()) {
         long canSellTotal = 0;
         for (PledgeAcctDist subItem : mapSecDisMxList.get(strEach).getOrList()) {
            long canSell = new Double(posModel.getCcsCanIn(subItem.getSecAcc(), getSecurity())).longValue();
            subItem.setCanIn(canSell);
            canSellTotal += canSell;
         }
         for (PledgeAcctDist accItem : accMxList.getOrList()) {
            if (accItem.getAcc().getExtAccntId().equals(strEach)) {
               accItem.setCanIn(canSellTotal);
            }
         }
      }
   }

   /**
    * Same as calAccountCanIn, but can-out also depends on code.
    */
   public void calAccountCanOut() {
      for (String strEach : mapSecDisMxList.keySet()) {
         long canOutTotal = 0;
         for (PledgeAcctDist subItem : mapSecDisMxList.get(strEach).getOrList()) {
            long canOut = new Double(posModel.getCcsCanOut(subItem.getSecAcc(), getCode(), getSecurity())).longValue();
            subItem.setCanOut(canOut);
            canOutTotal += canOut;
         }
         for (PledgeAcctDist accItem : accMxList.getOrList()) {
            if (accItem.getAcc().getExtAccntId().equals(strEach)) {
               accItem.setCanOut(canOutTotal);
            }
         }
      }
   }

   /**
    * Same summing pattern for each account's total holding.
    */
   public void calAccountTotal() {
      for (String strEach : mapSecDisMxList.keySet()) {
         long total = 0;
         for (PledgeAcctDist subItem : mapSecDisMxList.get(strEach).getOrList()) {
            long canOut = new Double(posModel.getCcsTotal(subItem.getSecAcc(), getSecurity())).longValue();
            subItem.setTotal(canOut);
            total += canOut;
         }
         for (PledgeAcctDist accItem : accMxList.getOrList()) {
            if (accItem.getAcc().getExtAccntId().equals(strEach)) {
               accItem.setTotal(total);
            }
         }
      }
   }

   /**
    * Sets each fund's weight to the sum of its selected leaves' weights, e.g. selected leaves of
    * weight 1 and 2 give 3; leaves that are not selected add nothing.
    */
   private void calCount() {
      for (TreeItem<PledgeAcctDist> accItem : root.getChildren()) {
         int weight = 0;
         for (TreeItem<PledgeAcctDist> secAccItem : accItem.getChildren().filtered(ad -> {
            return ad.getValue().isSelected();
         })) {
            weight += secAccItem.getValue().getWeight();
         }
         accItem.getValue().setWeight(weight);
      }
      super.changed();
   }

  /**
   * Counts are cleared first so rows outside the new split keep no stale amount. A null countStg
   * returns 0, and an unknown value clears again and returns 0. canBuy is refreshed here before
   * any split.
   */
  public long allocateCount() {
     this.clearCount(root);
     calCanBuy();
     long totalCount = 0;
     if (null == getCountStg()) {
        return 0;
     }
     switch (getCountStg()) {
     // 根据份额进行分配
     case "1":
        totalCount = calByCount(totalCount);
        return totalCount;
     // 根据可入分配
     case "2":
        totalCount = calByCanIn(totalCount);
        return totalCount;
     // 根据可出分配
     case "3":
        totalCount = calByCanOut(totalCount);
        return totalCount;
        default:
     }
     this.clearCount(root);
     return totalCount;
  }

  /**
   * Splits the root count among selected funds that have a selected leaf. With distStg "3" that
   * one call already fills the leaves; otherwise each selected fund's new count is split among its
   * leaves by the same rule.
   */
  private long calByCount(long totalCount) {
     totalCount = doQuantityAllocate(root);
     if (getDistStg().equals("3")) {
        return totalCount;
     }
     root.getChildren().filtered(ad -> {
        return ad.getValue().isSelected();
     }).forEach((each) -> {
        doQuantityAllocate(each);
     });
     return totalCount;
  }

  /**
   * Each selected leaf gets its can-in times percent; e.g. can-in 1234, percent 0.5, unit 100
   * gives 617 and then 600, while percent 1 gives 1234. The fund row gets the sum of its leaves,
   * and the return value is the total over all funds.
   */
  private long calByCanIn(long totalCount) {
     for (TreeItem<PledgeAcctDist> each : root.getChildren().filtered(ad -> {
        return ad.getValue().isSelected() && hasSelectedChd(ad);
     })) {
        long count = 0;
        for (TreeItem<PledgeAcctDist> eachSub : each.getChildren().filtered(ad -> {
           return ad.getValue().isSelected();
        })) {
           PledgeAcctDist secAccItem = eachSub.getValue();
           long canin = new Double(posModel.getCcsCanIn(secAccItem.getSecAcc(), getSecurity())).longValue();
           if (getPercent() == 1) {
              secAccItem.setCount((long) (canin * getPercent()));
           } else {
              secAccItem.setCount((long) (canin * getPercent()) / getUnit() * getUnit());
           }
           count += secAccItem.getCount();
           totalCount += secAccItem.getCount();
        }
        each.getValue().setCount(count);
     }
     return totalCount;
  }

  /**
   * Same as calByCanIn but based on can-out, which also depends on code.
   */
  private long calByCanOut(long totalCount) {
     for (TreeItem<PledgeAcctDist> each : root.getChildren().filtered(ad -> {
        return ad.getValue().isSelected() && hasSelectedChd(ad);
     })) {
        long count = 0;
        for (TreeItem<PledgeAcctDist> eachSub : each.getChildren().filtered(ad -> {
           return ad.getValue().isSelected();
        })) {
           PledgeAcctDist secAccItem = eachSub.getValue();
           long canout = new Double(posModel.getCcsCanOut(secAccItem.getSecAcc(), getCode(), getSecurity())).longValue();
           if (getPercent() == 1) {
              secAccItem.setCount((long) (canout * getPercent()));
           } else {
              secAccItem.setCount((long) (canout * getPercent()) / getUnit() * getUnit());
           }
           count += secAccItem.getCount();
           totalCount += secAccItem.getCount();
        }
        each.getValue().setCount(count);
     }
     return totalCount;
  }

   /**
    * 基于权重来更新子节点的份额，不改变父节点的数值 根据策略确定
    */
   private long doQuantityAllocate(TreeItem<PledgeAcctDist> parent, long pTotal) {
      // 总的权重的个数
      int totalWeight = 0;
      long totalCount = pTotal;
      clearCount(parent);
      int countAcc = parent.getChildren().filtered((ad1) -> {
         return ad1.getValue().isSelected() && hasSelectedChd(ad1);
      }).size();
      // 根据选中的足券账户计算出总权重
      for (TreeItem<PledgeAcctDist> ad : parent.getChildren().filtered((ad1) -> {
         return ad1.getValue().isSelected() && hasSelectedChd(ad1);
      })) {
         totalWeight += 100 * ad.getValue().getWeight();
      }
      long assigned = 0;
      if (getDistStg().equals("3")) {
         // Minimum-fill mode skips the equal and weighted shares below and fills the grandchildren
         // directly.
         return doAllocateByMin(parent, totalCount);
      }
      Iterator<TreeItem<PledgeAcctDist>> it = parent.getChildren().filtered((ad1) -> {
         return ad1.getValue().isSelected() && hasSelectedChd(ad1);
      }).iterator();
      while (it.hasNext()) {
         TreeItem<PledgeAcctDist> ad = it.next();
         // The last eligible child gets what remains, totalCount - assigned, passed with a unit of
         // 1 instead of the trading unit.
         if (!it.hasNext()) {
            long count = MathUtils.calCount((totalCount - assigned), 1);
            ad.getValue().setCount(count);
            assigned += count;
            break;
         }
         long target = 0;
         if (getDistStg().equals("1")) {
            // Equal share, truncated; e.g. 1000 across 3 gives 333 each to the first two.
            target = (totalCount / countAcc);
         } else if (getDistStg().equals("2")) {
            target = (totalCount * ad.getValue().getWeight() * 100 / totalWeight);
         }
         long count = MathUtils.calCount(target, getUnit());
         assigned += count;
         ad.getValue().setCount(count);
      }
      return assigned;
   }

   private long doQuantityAllocate(TreeItem<PledgeAcctDist> parent) {
      return doQuantityAllocate(parent, parent.getValue().getCount());
   }

   /**
    * Gathers the selected leaves of selected funds, sorts them by ascending can-in, and gives each
    * the smaller of its can-in and the remainder. Each amount is also added to its fund's count.
    * Example for 500 with can-in 100, 200, 300: 100, then 200, then the last leaf gets the
    * remaining 200. The loop stops early once the total is reached.
    */
   private long doAllocateByMin(TreeItem<PledgeAcctDist> parent, long totalCount) {
      long assigned = 0;
      // 收集所有子节点的元素
      List<TreeItem<PledgeAcctDist>> list = new LinkedList<>();
      parent.getChildren().filtered(ad1 -> ad1.getValue().isSelected() && hasSelectedChd(ad1)).forEach(each -> {
         each.getChildren().filtered(ad1 -> ad1.getValue().isSelected()).forEach(subEach -> {
            list.add(subEach);
         });
      });
      list.sort(new CanInComparator());
      Iterator<TreeItem<PledgeAcctDist>> it = list.iterator();
      while (it.hasNext()) {
         TreeItem<PledgeAcctDist> ad = it.next();
         if (!it.hasNext()) {
            long count = MathUtils.calCount((totalCount - assigned), 1);
            ad.getValue().setCount(count);
            assigned += count;
            long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
            ad.getParent().getValue().setCount(prCount);
            break;
         }
         // 订单量的大小大于等于
         if ((totalCount - assigned) >= ad.getValue().getCanIn()) {
            ad.getValue().setCount(ad.getValue().getCanIn());
         }
         else{
           ad.getValue().setCount((totalCount - assigned));
         }
         assigned += ad.getValue().getCount();
         long prCount = ad.getParent().getValue().getCount() + ad.getValue().getCount();
         ad.getParent().getValue().setCount(prCount);
         if (assigned == totalCount) {
            break;
         }
      }
      return assigned;
   }

   /**
    * Zeroes the count of children and grandchildren only; the parent's own count is kept.
    */
   public void clearCount(TreeItem<PledgeAcctDist> parent) {
      parent.getChildren().forEach((each) -> {
         each.getValue().setCount(0);
         for (TreeItem<PledgeAcctDist> sub : each.getChildren()) {
            if (sub != null) {
               sub.getValue().setCount(0);
            }
         }
      });
   }

   /**
    * Zeroes canOut, total and canIn in the same two levels that clearCount covers.
    */
   public void clearCanBuySell(TreeItem<PledgeAcctDist> parent) {
   parent.getChildren().forEach((each) -> {
      each.getValue().setCanOut(0);
      each.getValue().setTotal(0);
      each.getValue().setCanIn(0);
      for (TreeItem<PledgeAcctDist> sub : each.getChildren()) {
         if (sub != null) {
            sub.getValue().setCanOut(0);
            sub.getValue().setTotal(0);
            sub.getValue().setCanIn(0);
         }
      }
   });
   }

   /**
    * 取消所有的选择
    */
   public void clearSelect() {
      accMxList.getOrList().forEach(each -> {
         each.setSelected(false);
      });
      mapSecDisMxList.keySet().forEach(each -> {
         mapSecDisMxList.get(each).getOrList().forEach(subEach -> {
            subEach.setSelected(false);
         });
      });
   }

    /**
     * Selects the first leaf in each fund whose external id and market both match, together with
     * its fund row, but only when that fund row is shown.
     */
    public void selectSecAcc(String secAcc, String mkt) {
       mapSecDisMxList.keySet().forEach(each -> {
          for (PledgeAcctDist sub : mapSecDisMxList.get(each).getOrList()) {
           if (sub.getSecAcc().getExtSecAccntId().equals(secAcc)
                 && sub.getSecAcc().getExchange().getRaw().equals(mkt)) {
                // 首先进行主的选择处理
                accMxList.getOrList().filtered(pd -> pd.isShow()).forEach(accEach -> {
                   if (accEach.getAcc().getExtAccntId().equals(each)) {
                      sub.setSelected(true);
                      accEach.setSelected(true);
                   }
                });
                break;
             }
          }
       });
    }

   /**
    * A non-securities row with no children returns false; any row with children needs at least one
    * selected child; a leaf securities row returns true.
    */
   private Boolean hasSelectedChd(TreeItem<PledgeAcctDist> parent) {
      if (!parent.getValue().isIsSecAcc()) {
         if (parent.isLeaf()) {
            return false;
         }
      }
      if (!parent.isLeaf()) {
         if (parent.getChildren().filtered((each) -> {
            return each.getValue().isSelected();
         }).size() == 0) {
            return false;
         }
      }
      return true;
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

   public final StringProperty countStgProperty() {
      return this.countStg;
   }

   public final String getCountStg() {
      return this.countStgProperty().get();
   }

   public final void setCountStg(final String countStg) {
      this.countStgProperty().set(countStg);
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

   public final DoubleProperty percentProperty() {
      return this.percent;
   }

   public final double getPercent() {
      return this.percentProperty().get();
   }

   public final void setPercent(final double percent) {
      this.percentProperty().set(percent);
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

   public final LongProperty canBuyProperty() {
      return this.canBuy;
   }

   public final long getCanBuy() {
      return this.canBuyProperty().get();
   }

   public final void setCanBuy(final long canBuy) {
      this.canBuyProperty().set(canBuy);
   }

   public final BooleanProperty outProperty() {
      return this.out;
   }

   public final boolean isOut() {
      return this.outProperty().get();
   }

   public final void setOut(final boolean out) {
      this.outProperty().set(out);
   }

   /**
    * Reflects the last getValidSecAcc call; it stays true until that method has run.
    */
   public Boolean isCountValid() {
      return countValid;
   }

   public final BooleanProperty showCanBuyProperty() {
      return this.showCanBuy;
   }

   public final boolean isShowCanBuy() {
      return this.showCanBuyProperty().get();
   }

   public final void setShowCanBuy(final boolean showCanBuy) {
      this.showCanBuyProperty().set(showCanBuy);
   }

   public final IntegerProperty unitConvertProperty() {
      return this.unitConvert;
   }

   public final int getUnitConvert() {
      return this.unitConvertProperty().get();
   }

   public final void setUnitConvert(final int unitConvert) {
      this.unitConvertProperty().set(unitConvert);
   }

   public final IntegerProperty effectiveSecAccCountProperty() {
      return this.effectiveSecAccCount;
   }

   public final int getEffectiveSecAccCount() {
      return this.effectiveSecAccCountProperty().get();
   }

   public final void setEffectiveSecAccCount(final int effectiveSecAccCount) {
      this.effectiveSecAccCountProperty().set(effectiveSecAccCount);
   }

   public final IntegerProperty customSecAccCountProperty() {
      return this.customSecAccCount;
   }

   public final int getCustomSecAccCount() {
      return this.customSecAccCountProperty().get();
   }

   public final void setCustomSecAccCount(final int customSecAccCount) {
      this.customSecAccCountProperty().set(customSecAccCount);
   }

   public final StringProperty accFilterStgProperty() {
      return this.accFilterStg;
   }

   public final String getAccFilterStg() {
      return this.accFilterStgProperty().get();
   }

   public final void setAccFilterStg(final String accFilterStg) {
      this.accFilterStgProperty().set(accFilterStg);
   }

   public final StringProperty codeProperty() {
      return this.code;
   }

   public final String getCode() {
      return this.codeProperty().get();
   }

   public final void setCode(final String code) {
      this.codeProperty().set(code);
   }

   public final BooleanProperty singleProperty() {
      return this.single;
   }

   public final boolean isSingle() {
      return this.singleProperty().get();
   }

   public final void setSingle(final boolean single) {
      this.singleProperty().set(single);
   }

   public final StringProperty searchSecProperty() {
      return this.searchSec;
   }

   public final String getSearchSec() {
      return this.searchSecProperty().get();
   }

   public final void setSearchSec(final String searchSec) {
      this.searchSecProperty().set(searchSec);
   }

   }
