/*
 * Keeps the fund-account and security-account distribution lists for a NEEQ issue and reports the
 * current selection. filterAcc sets visibility: with an issue set, showNEEQ keeps NEEQ accounts
 * that pass checkAcc's agreement-weight test, and the shared filters and counts follow.
 * checkSingle auto-selects when there is only one candidate. The one-key-check event handler,
 * subscribed in init and removed in close, copies the selections into the event. The secChange
 * property flips on each security-account selection change, and the two getSelect methods read
 * back the first selected investor and investor security id.
 */
package cms.tmx.neeq.model;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.http.accnt.dto.AccntAggreement;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.javafx.MxTreeList;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class NeeqIssueAccountDistributionModel extends NeeqAccountDistributionModel {
	@Inject
	private MEventService es;
	protected IssueInfo info;
	/**
	 * Compared with the event type by the one-key-check handler. The empty default matches only an
	 * event whose type is the empty string.
	 */
	protected String issueType = "";

	public String getIssueType() {
		return issueType;
	}

	public void setIssueType(String issueType) {
		this.issueType = issueType;
	}

	/**
	 * 一键校验账户的应答，销毁时取消订阅
	 */
	private MEventHandler oneKeyCheck;

	@PostConstruct
	private void init() {
		// Replies by writing into the incoming event itself: selected fund accounts under "data"
		// and selected security accounts from all lists under "para".
		oneKeyCheck = event -> {
			String str = event.getStr("type");

			// An event without a type, or for another issue type, is ignored.
			if (str == null) {
				return;
			} else if (!issueType.equals(str)) {
				return;
			}

			List<CcsFundAccount> list = new LinkedList<>();
			for (CcsAccountDistribution item : accMxList.getOrList()) {
				if (item.isSelected()) {
					list.add(item.getAcc());
				}
			}
			event.put("data", list);
			List<SecAccount> secAccounts = new LinkedList<>();
			for (String each : mapSecDisMxList.keySet()) {
				for (CcsAccountDistribution sub : mapSecDisMxList.get(each).getOrList()) {
					if (sub.isSelected()) {
						secAccounts.add(sub.getSecAcc());
					}
				}
			}
			event.put("para", secAccounts);
		};
		es.subscribe(MxTopic.NEEQ_ONE_KEY_CHECK_ACCNT, oneKeyCheck);
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxTopic.NEEQ_ONE_KEY_CHECK_ACCNT, oneKeyCheck);
	}

	/**
	 * Map keys are fund-account external ids. Per key, the first security account matching
	 * investorSec and mkt is selected together with its fund account, but only if that fund
	 * account is currently visible.
	 */
	public void selectInvestorSec(String investorSec, String mkt) {
		mapSecDisMxList.keySet().forEach(each -> {
			for (CcsAccountDistribution sub : mapSecDisMxList.get(each).getOrList()) {
				if (sub.getSecAcc().getInverstorSecId().equals(investorSec)
						&& sub.getSecAcc().getExchange().getRaw().equals(mkt)) {
					accMxList.getOrList().filtered(pd -> pd.isShow()).forEach(acc -> {
						if (acc.getAcc().getExtAccntId().equals(each)) {
							sub.setSelected(true);
							acc.setSelected(true);
						}
					});
					// Only the first matching security account per key is considered.
					break;
				}
			}
		});
	}

	/**
	 * 证券账户选择变化时翻转，供外部监听
	 */
	private BooleanProperty secChange = new SimpleBooleanProperty(true);

	@Override
	protected void onSecAccSelectChange() {
		super.onSecAccSelectChange();
		// Toggles instead of storing a state, so a listener sees a change on every selection
		// event. The value itself, starting at true, carries no meaning.
		secChange.set(!secChange.get());
	}

	/**
	 * 获取当前选中的投资者
	 */
	public String getSelectInvestorId() {
		// Returns the investor of the first selected fund account in list order, or "" when none
		// is selected or the list is absent.
		if (accMxList != null) {
			ObservableList<CcsAccountDistribution> orList = accMxList.getOrList();
			for (CcsAccountDistribution ad : orList) {
				if (ad.isSelected()) {
					return ad.getAcc().getInvestId();
				}
			}
		} else
			return "";
		return "";
	}

	/**
	 * 获取当前选中证券账户的投资者证券账户id
	 */
	public String getSelectInvestorSecId() {
		ObservableList<TreeItem<CcsAccountDistribution>> clist = root.getChildren();
		// Walks the tree rather than the lists. Only children of selected top-level items are
		// searched, and the first selected child wins; "" if none.
		List<TreeItem<CcsAccountDistribution>> slist = clist.filtered(ad -> ad.getValue().isSelected());
		for (TreeItem<CcsAccountDistribution> item : slist) {
			for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
				if (subItem.getValue().isSelected()) {
					return subItem.getValue().getSecAcc().getInverstorSecId();
				}
			}
		}
		return "";
	}

	@Override
	protected void checkSingle() {
		// Auto-selection needs exactly one fund account and fewer than two NEEQ entries in every
		// security list. For example, two NEEQ entries in any list make the model not single, and
		// nothing is selected.
		setSingle(accMxList.getObList().size() == 1);
		if (!isSingle())
			return;

		for (MxTreeList<CcsAccountDistribution> secMxList : mapSecDisMxList.values()) {
			int neeq = secMxList.getOrList().filtered(pd -> pd.getSecAcc().getExchange().getRaw().equals("NEEQ"))
					.size();
			setSingle(neeq < 2);
			if (!isSingle())
				return;
		}

		// Every security account in every list is selected, including non-NEEQ ones, along with
		// the single fund account.
		mapSecDisMxList.values().forEach(each -> each.getOrList().forEach(sec -> sec.setSelected(true)));
		accMxList.getObList().forEach(each -> each.getValue().setSelected(true));

	}

	@Override
	protected void filterSecAcc() {
		// info must be non-null here; filterAcc guarantees this. For markets other than NEEQ, this
		// step changes nothing.
		String exchange = info.getSecurity().getInstrument().getMarket();
		if (exchange.equals("NEEQ")) {
			mapSecDisMxList.keySet().forEach(each -> showNEEQ(mapSecDisMxList.get(each)));
		}
	}

	@Override
	protected void showNEEQ(MxTreeList<CcsAccountDistribution> distList) {
		for (CcsAccountDistribution dist : distList.getOrList()) {
			// Non-NEEQ accounts are always hidden for a NEEQ issue.
			if (!dist.getSecAcc().getExchange().getRaw().equals("NEEQ")) {
				dist.setShow(false);
				continue;
			}
			// A prior lookup failure shows the account without querying again.
			if (dist.isHasAgreementsException() || checkAcc(dist, refItem)) {
				dist.setShow(true);
			} else {
				dist.setShow(false);
			}
		}
		distList.filter(pdShow);
	}

	@Override
	protected boolean checkAcc(CcsAccountDistribution dist, RefItem refItem) {
		String accId = dist.getAccParentCashId();
		String extSecAccntId = dist.getSecAcc().getExtSecAccntId();
		try {
			// True when any agreement's weight exceeds 75. Weights 50 and 90 give true; a single
			// 75 gives false.
			List<AccntAggreement> agrmts = agreementModel.getAccntAggreement(accId, extSecAccntId);
			for (AccntAggreement agrmt : agrmts) {
				if (getWeight(agrmt) > 75) {
					return true;
				}
			}
		} catch (MException | Exception e) {
			// Failure is treated as permitted: the account stays visible and is flagged so
			// showNEEQ skips the lookup later.
			dist.setHasAgreementsException(true);
			logger.error("校验账号新三板投资权限失败：", e);
			return true;
		}

		return false;
	}

	@Override
	public synchronized void filterAcc() {
		if (mapSecDisMxList == null) {
			return;
		}
		// With no issue, all fund and security accounts are shown before the shared filters.
		if (info == null) {
			mapSecDisMxList.keySet().forEach(each -> {
				MxTreeList<CcsAccountDistribution> distList = mapSecDisMxList.get(each);
				showAll(distList);
			});

			showAll(accMxList);
		} else {
			filterSecAcc();
		}
		// filterFundAcc runs both before calEffectiveSecAccCount and after the custom and search
		// filters. Moving either call changes what the counts see.
		filterFundAcc();
		calEffectiveSecAccCount();
		filterCtmSec();
		filterSearchSec();
		filterFundAcc();
		calCount();
	}

	public IssueInfo getInfo() {
		return info;
	}

	public void setInfo(IssueInfo info) {
		this.info = info;
	}

	public final BooleanProperty secChangeProperty() {
		return this.secChange;
	}

	public final boolean isSecChange() {
		return this.secChangeProperty().get();
	}

	public final void setSecChange(final boolean secChange) {
		this.secChangeProperty().set(secChange);
	}

}
