/*
 * Specialises the inherited account-distribution model for repo trades. It decides which
 * security-account rows are visible, fills their can-buy figures from holdings of the reference
 * item's standard security, and splits an order quantity over selected tree rows by
 * smallest-first, percentage or available-funds rules. It works on the inherited flat lists
 * accMxList and mapSecDisMxList and on a tree of distribution items whose children carry the
 * per-account counts. calAccountCanSell runs calAccountCanStandard before calMaxNum, and refresh
 * reruns the standard calculation only after funds and positions are requeried.
 */
package cms.tmx.bond.models;

import cms.tmx.control.utils.ConsumerModel;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RepoRefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.trade.models.CcsAccountDistributionModel;
import cms.tmx.utils.MathUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class RepoAccountDistributionModel extends CcsAccountDistributionModel {

	@Inject
	private CcsPositionModel ccsPosModel;
	/**
	 * Overwritten for every account in calMaxNum, so it ends holding the last account's figure, or
	 * 0 when price or unit is not positive.
	 */
	private long             maxNum;

	@Inject
	private ConsumerModel    consumer;

	@Override
	protected void filterSecAcc() {

		// Each per-key list is filtered in place by repoShow.
		mapSecDisMxList.keySet().forEach(each -> {
			repoShow(mapSecDisMxList.get(each));
		});

	}

	private void repoShow(MxTreeList<CcsAccountDistribution> distList) {
		for (CcsAccountDistribution dist : distList.getOrList()) {
			// A row must be in the reference item's market to be shown: selling shows every such
			// row, while buying also needs a non-zero canBuy.
			boolean sameMarket = dist.getSecAcc().getExchange().getRaw()
			        .equals(refItem.getMarket());
			if (sameMarket && isBuy() && dist.getCanBuy() != 0) {
				// 显示 可买
				dist.setShow(true);
			} else if (sameMarket && !isBuy()) {
				// 显示 可卖
				dist.setShow(true);
			} else {
				// 其他为 不显示
				dist.setShow(false);
			}
		}
		// Keeps only the rows flagged as shown just above.
		distList.filter(dist -> dist.isShow());
	}

	@Override
	public void calAccountCanBuy() {
		// 正回购 canBuy由canbuyRepo赋予值，不需要在这里再算。
	}

	/**
	 * For each account row, every row with the same external account id, the row itself included,
	 * is refreshed from the fund manager's "CCS" account; the return below only skips that inner
	 * element, because it returns from the lambda.
	 */
	public void onFundChange() {
		// canbuy 由accAvailable计算而得 这里dis对应的fundAcc需要更新.
		accMxList.getOrList().forEach(acc -> {
			accMxList.getOrList().forEach(each -> {
				if (each.getAcc().getExtAccntId().equals(acc.getAcc()
				        .getExtAccntId())) {
					FundAccount fundAcc = this.fundAccMng.getFundAccount(
					        acc.getAcc().getExtAccntId(), "CCS");
					if (fundAcc == null) {
						return;
					}
					each.getAcc().update(CcsFundAccount.class.cast(fundAcc));
				}
			});
		});
	}

	/**
	 * 协议回购可回购数量由 标的券可回购数量得出.
	 */
	public void calAccountCanStandard() {

		// Keys are matched against external account ids, so each key groups one account's security
		// rows. Each security row gets its own standard holding, and the account row gets their
		// sum, e.g. 300 + 200 gives 500.
		for (String strEach : mapSecDisMxList.keySet()) {
			long standerSum = 0;
			for (CcsAccountDistribution accItem : mapSecDisMxList.get(strEach)
			        .getOrList()) {
				// 从现有持仓中找寻
				int standerNum = getStandard(accItem.getSecAcc()
				        .getExtSecAccntId());

				accItem.setCanBuy(standerNum);
				standerSum += standerNum;
			}

			for (CcsAccountDistribution accItem : accMxList.getOrList()) {
				if (accItem.getAcc().getExtAccntId().equals(strEach)) {
					accItem.setCanBuy(standerSum);
				}
			}
		}
	}

	/**
	 * Returns 0 without a reference item; otherwise it sums canVol over CcsPosition entries for
	 * this security account whose security id and market match the repo's standard security. The
	 * cast below requires refItem to be a RepoRefItem.
	 */
	private int getStandard(String secAccntId) {

		int count = 0;

		if (refItem == null) {
			return count;
		}

		ObservableList<CcsPosition> list = this.ccsPosModel.getList();

		RepoRefItem item = RepoRefItem.class.cast(refItem);

		// Match secAsset.refItem
		for (Position pos : list) {
			if (pos.getExtSecAccId().equals(secAccntId)) {
				if (pos.getSecId().equals(item.getStdSecId())
				        && pos.getMarket().getRaw()
				                .equals(item.getMarket())) {
					// canvol 数量
					if (pos instanceof CcsPosition) {
						CcsPosition ccsPos = CcsPosition.class.cast(pos);
						count += ccsPos.getCanVol();
					}
				}
			}
		}

		return count;

	}

	/**
	 * Collects the selected grandchildren under selected children that have selected children,
	 * then fills them from smallest canBuy upward. Each row takes its full canBuy while enough
	 * remains, and the last row takes the rest. Example: total 1000, canBuy 300, 500, 800 gives
	 * 300, 500, then MathUtils.calCount(200, 1). Each assignment is added to the parent's existing
	 * count, and an empty list returns 0.
	 */
	@Override
	protected long doAllocateByMin(TreeItem<CcsAccountDistribution> parent,
	        long totalCount) {
		long assigned = 0;
		List<TreeItem<CcsAccountDistribution>> list = new LinkedList<>();

		parent.getChildren().filtered(ad -> ad.getValue().isSelected()
		        && hasSelectedChd(ad)).forEach(each -> {
			        each.getChildren().filtered(ad -> ad.getValue().isSelected())
			                .forEach(subEach -> {
				                list.add(subEach);
			                });

		        });

		// 可回购的由小到大的排序
		list.sort((o1, o2) -> (int) (o1.getValue().getCanBuy() - o2.getValue()
		        .getCanBuy()));

		Iterator<TreeItem<CcsAccountDistribution>> it = list.iterator();

		// 可回购的从小到大分配
		while (it.hasNext()) {

			TreeItem<CcsAccountDistribution> ad = it.next();
			// The last row ignores its own canBuy and receives the whole remainder.
			if (!it.hasNext()) {
				long count = MathUtils.calCount(totalCount - assigned, 1);
				ad.getValue().setCount(count);
				assigned += count;

				// 父母值做相应处理
				long prCount = ad.getParent().getValue().getCount()
				        + ad.getValue().getCount();
				ad.getParent().getValue().setCount(prCount);

				break;
			}

			if (totalCount - assigned >= ad.getValue().getCanBuy()) {
				ad.getValue().setCount(ad.getValue().getCanBuy());
			} else {
				ad.getValue().setCount(totalCount - assigned);
			}

			assigned += ad.getValue().getCount();

			// 父母值做相应处理
			long prCount = ad.getParent().getValue().getCount()
			        + ad.getValue().getCount();
			ad.getParent().getValue().setCount(prCount);

			// Rows after the point where the total is used up keep whatever count they had.
			if (assigned == totalCount) {
				break;
			}
		}

		return assigned;
	}

	/**
	 * Returns 0 when the price is not positive; otherwise each selected fund row gets the sum of
	 * its children's percentage counts, and the value returned is the last fund's sum, not a grand
	 * total.
	 */
	@Override
	protected long calByCanBuy(long totalCount) {

		// 由canBuy 按百分比计算
		if (getPrice() <= 0) {
			return 0;
		}

		// 选中基金 分配或者按 比例计算.
		List<TreeItem<CcsAccountDistribution>> list = getRoot().getChildren()
		        .filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad));

		for (TreeItem<CcsAccountDistribution> each : list) {
			totalCount = calByCanBuyRatio(each);
			each.getValue().setCount(totalCount);
		}

		return totalCount;
	}

	/**
	 * Counts are cleared first; each selected child then gets canBuy × percent truncated to long
	 * and passed through MathUtils.calCount with the unit, e.g. 1234 × 0.5 gives calCount(617,
	 * unit).
	 */
	private long calByCanBuyRatio(TreeItem<CcsAccountDistribution> parent) {
		clearCount(parent);

		long sum = 0;

		List<TreeItem<CcsAccountDistribution>> list = parent.getChildren()
		        .filtered(ad -> ad.getValue().isSelected()
		                && hasSelectedChd(ad));

		for (TreeItem<CcsAccountDistribution> ad : list) {
			long count = (long) (ad.getValue().getCanBuy()
			        * this.getPercent());

			count = MathUtils.calCount(count, this.getUnit());
			ad.getValue().setCount(count);

			sum += count;
		}

		return sum;
	}

	/**
	 * Per fund, the amount is available × percent divided by 1000 on XSHG or 100 elsewhere, e.g.
	 * 2,000,000 × 0.5 / 1000 = 1000 before unit rounding; it is then split evenly over the
	 * children, and the last fund's amount is returned.
	 */
	@Override
	protected long calByCanSell(long totalCount) {
		// 由可卖按 百分比计算
		List<TreeItem<CcsAccountDistribution>> list = getRoot().getChildren()
		        .filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad));

		for (TreeItem<CcsAccountDistribution> each : list) {
			double availble = each.getValue().getAcc().getAvailable();
			int base = refItem.getMarket().equals("XSHG") ? 1000 : 100;
			long sum = (long) ((availble * this.getPercent()) / base);

			sum = MathUtils.calCount(sum, this.getUnit());

			calByCanSellRatio(each, sum);
			each.getValue().setCount(sum);

			totalCount = sum;
		}

		return totalCount;
	}

	/**
	 * The requested total is used up fund by fund, each fund capped at available / base. Example:
	 * request 500 with caps 300 and 400 gives 300 then 200, and later funds get 0.
	 */
	@Override
	protected long calByCanSellMax(long totalCount) {
		// 按可卖最大 计算
		List<TreeItem<CcsAccountDistribution>> list = getRoot().getChildren()
		        .filtered(ad -> ad.getValue().isSelected() && hasSelectedChd(ad));

		long total = totalCount;
		for (TreeItem<CcsAccountDistribution> each : list) {
			double availble = each.getValue().getAcc().getAvailable();
			int base = refItem.getMarket().equals("XSHG") ? 1000 : 100;
			long sum = (long) ((availble) / base);
			sum = MathUtils.calCount(sum, this.getUnit());

			if (total > sum) {
				each.getValue().setCount(sum);
				// The return value is updated only here, so it is the last capped amount, or the
				// original request if no fund was capped.
				totalCount = sum;
				total -= (sum);

				// 根据可买总数量，按比例分配
				calByCanSellRatio(each, sum);
			} else {
				each.getValue().setCount(total);

				// 根据可买总数量，按比例分配
				calByCanSellRatio(each, total);
				total = 0;
			}
		}

		return totalCount;
	}

	/**
	 * Requires at least one selected child, since the even share divides by the list size. All but
	 * the last child get calCount(avg, unit) and the last takes the remainder, e.g. 1000 over
	 * three gives calCount(333, unit) twice and 1000 minus those.
	 */
	private void calByCanSellRatio(TreeItem<CcsAccountDistribution> parent,
	        long totalCount) {
		clearCount(parent);

		List<TreeItem<CcsAccountDistribution>> list = parent.getChildren()
		        .filtered(ad -> ad.getValue().isSelected()
		                && hasSelectedChd(ad));

		int unit = this.getUnit();
		long assigned = 0;
		long avg = totalCount / list.size();

		Iterator<TreeItem<CcsAccountDistribution>> it = list.iterator();
		while (it.hasNext()) {
			TreeItem<CcsAccountDistribution> ad = it.next();

			if (it.hasNext()) {
				long count = MathUtils.calCount(avg, unit);
				ad.getValue().setCount(count);
				assigned += count;
			} else {
				// 最后一个取剩余数量
				long count = totalCount - assigned;
				count = MathUtils.calCount(count, 1);
				ad.getValue().setCount(count);
			}
		} // while
	}

	/**
	 * Runs through the consumer with argument 5; funds and positions are requeried before canBuy
	 * is rebuilt so the standard amounts use fresh holdings.
	 */
	public void refresh() {
		consumer.consume(() -> {
			this.fundAccMng.queryFundAccountList();
			this.getPosModel().query();

			this.calAccountCanStandard();
		}, 5);
	}

	@Override
	public void calAccountCanSell() {

		this.calAccountCanStandard();

		this.calMaxNum();

	}

	/**
	 * Per account, available / base is truncated to a multiple of 100 on XSHG or 10 elsewhere:
	 * 1,234,567 gives 1234 → 1200 on XSHG and 12345 → 12340 otherwise.
	 */
	public void calMaxNum() {
		// 重新计算可买最大张数.
		for (CcsAccountDistribution accItem : accMxList.getOrList()) {
			if (getPrice() <= 0 || getUnit() <= 0) {
				// 当前价格为0
				// 可可买张数为0
				accItem.setMaxNumber(0);
				this.setMaxNum(0);
				accItem.setCanBuy(0);
				continue;
			}

			int base = refItem.getMarket().equals("XSHG") ? 1000 : 100;

			long canBuy = (long) (getAvailable(accItem) / base);

			// 根据市场 确定单位
			if (refItem.getMarket().equals("XSHG")) {
				canBuy = canBuy / 100 * 100;
			} else {
				canBuy = canBuy / 10 * 10;
			}

			this.setMaxNum(canBuy);

			// accItem对应的maxNum是对 当前机构所有的.
			// 需选中具体账户才计算可卖
			accItem.setMaxNumber(canBuy);
		}
	}

	/**
	 * Returns the number of selected top-level rows; can-buy is shown only when exactly one is
	 * selected, and for repo buys or non-repo sells only when that row has exactly one selected
	 * child. Strategy "6" on a sell always shows it.
	 */
	@Override
	protected int calSelectedFundAcc() {
		// 基金和标的券(考虑隐藏) 考虑

		int num = root.getChildren()
				.filtered(ad -> ad.getValue().isSelected()).size();
		if (num !=  1) { // 选中等于1
			setShowCanBuy(false);
		} else if ((isRepo() && !isBuy()) || (!isRepo() && isBuy())) {
			// 等于1 && 卖逆回购
			setShowCanBuy(true);
		} else if ((isRepo() && isBuy()) || (!isRepo() && !isBuy())) {
			// 等于1 && (买正回购 || 买现券)
			// 标的券选中数大于1 不显示
			int secNum = root.getChildren().filtered(ad -> ad.getValue().isSelected()).get(0)
					.getChildren().filtered(ad -> ad.getValue().isSelected()).size();
			setShowCanBuy(secNum == 1);
		} else {
			setShowCanBuy(false);
		}
		if (!isBuy() && "6".equals(getDistStg())) {
			setShowCanBuy(true);
		}
		return num;
	}

	/**
	 * Under strategy "6", can-buy is the sum of maxNumber over the selected siblings of item, item
	 * included if selected; other strategies use the base calculation.
	 */
	@Override
	protected void calCanBuyRepoByAvailable(
	        TreeItem<CcsAccountDistribution> item) {

		List<TreeItem<CcsAccountDistribution>> subItemList = item.getParent()
		        .getChildren()
		        .filtered(ad -> ad.getValue().isSelected());
		if (getDistStg().equals("6")) {
			long canBuy = 0;
			for (TreeItem<CcsAccountDistribution> tree : subItemList) {
				canBuy += tree.getValue().getMaxNumber();
			}
			setCanBuy(canBuy);
			return;
		}
		super.calCanBuyRepoByAvailable(item);
	}

	public long getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(long maxNum) {
		this.maxNum = maxNum;
	}

}
