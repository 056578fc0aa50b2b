/*
 * Builds and drives a two-level JavaFX tree for choosing OTC fund and security accounts. fillTree
 * turns the account map into one node per fund account, with its security accounts as children,
 * and preselects nodes whose ids match the remembered subFundAcc and subSecAcc. selectFundAccount
 * then walks that tree for a counter id: it enables and disables nodes, picks one fund account and
 * its first security account, and stores the chosen objects and ids back into the fields. So
 * fillTree must run first, and the ids stored by one selection steer preselection in the next
 * rebuild.
 */
package cms.tmx.instructions.http.models;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TreeItem;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionOtcFundAccSetModel {

	@Inject
	private MObjFactory of;

	/**
	 * Keys are fund accounts and values are their security accounts; setAccSecMap replaces the
	 * whole map, and fillTree reads it on each call.
	 */
	private Map<CcsFundAccount, List<SecAccount>> accSecMap = new HashMap<CcsFundAccount, List<SecAccount>>();
	private TreeItem<CcsAccountDistribution> root = new TreeItem<CcsAccountDistribution>();
	private CcsSubFundAccount subFund = null;
	private String subFundAcc = "";
	private String subSecAcc = "";

	@SuppressWarnings("unchecked")
	public void fillTree() {
		// Clearing first lets repeated calls rebuild rather than append, and the root gets a fresh
		// empty distribution value each time.
		root.getChildren().clear();
		root.setValue(of.create(CcsAccountDistribution.class));
		List<CcsAccountDistribution> accList = new LinkedList<>();
		for (CcsFundAccount ccsFundAccount : getAccountMap().keySet()) {
			// Fund accounts whose list is null or empty get no node at all, so they cannot be
			// selected later.
			if (getAccountMap().get(ccsFundAccount) != null
					&& !getAccountMap().get(ccsFundAccount).isEmpty()) {
				CcsAccountDistribution ccsAccountDistribution = of
						.create(CcsAccountDistribution.class);
				TreeItem<CcsAccountDistribution> accountItem = new TreeItem<>();
				ccsAccountDistribution.setAcc(ccsFundAccount);
				// A sub fund account whose id equals the stored subFundAcc starts out selected,
				// which restores an earlier choice after a rebuild.
				if (ccsFundAccount instanceof CcsSubFundAccount
						&& CcsSubFundAccount.class.cast(ccsFundAccount).getSubAccntId().equals(subFundAcc)) {
					ccsAccountDistribution.setSelected(true);
				}
				accList.add(ccsAccountDistribution);
				accountItem.setValue(ccsAccountDistribution);
				root.getChildren().add(accountItem);
				List<SecAccount> srcSecList = getAccountMap().get(
						ccsFundAccount);
				for (SecAccount secAccount : srcSecList) {
					CcsAccountDistribution dstSecAccount = of
							.create(CcsAccountDistribution.class);
					TreeItem<CcsAccountDistribution> secAccountItem = new TreeItem<>();
					// The same restore rule applies to security accounts, matched against the
					// stored subSecAcc.
					if (secAccount instanceof CcsSubSecAccount
							&& CcsSubSecAccount.class.cast(secAccount).getSubSecAccntId().equals(subSecAcc)) {
						dstSecAccount.setSelected(true);
					}
					dstSecAccount.setSecAcc(secAccount);
					dstSecAccount.setIsSecAcc(true);
					secAccountItem.setValue(dstSecAccount);
					accountItem.getChildren().add(secAccountItem);

				}
			}
		}
		// The root is marked selected only after all children are attached.
		root.getValue().setSelected(true);
	}

	/**
	 * Works in two passes over the fund nodes: the first enables nodes with this counter id and
	 * disables all others, and the second deselects nodes of other investors. For example, if two
	 * nodes have counter id "A" and a third has "B", both "A" nodes are enabled, only the first
	 * becomes the selection, and the "B" node is disabled.
	 */
	public void selectFundAccount(String counterId) {
		// An empty counter id returns at once and leaves every node and field unchanged.
		if(counterId.isEmpty()) return;
		String selectedId = "";
		for (TreeItem<CcsAccountDistribution> subAcc : root.getChildren()) {
			if (subAcc != null
					&& subAcc.getValue() != null
					&& subAcc.getValue().getAcc() != null
					&& counterId
							.equals(subAcc.getValue().getAcc().getCounterId())) {
				subAcc.getValue().setDisable(false);
				// Only the first match becomes the selection; its investor id then decides which
				// nodes the second pass keeps.
				if (selectedId.isEmpty()) {
					subAcc.getValue().setSelected(true);
					setSubFund(CcsSubFundAccount.class.cast(subAcc.getValue()
							.getAcc()));
					setSubFundAcc(CcsSubFundAccount.class.cast(
							subAcc.getValue().getAcc()).getSubAccntId());
					selectedId = subAcc.getValue().getAcc().getInvestId();
					if(!subAcc.getChildren().isEmpty()){

						// The first security child is selected, and its sub security id is
						// remembered for later rebuilds.
						CcsAccountDistribution secAcc = subAcc.getChildren().get(0).getValue();
						if(secAcc != null){
							secAcc.setSelected(true);
							setSubSecAcc(CcsSubSecAccount.class.cast(secAcc.getSecAcc()).getSubSecAccntId());
						}
					}
				}
			} else {
				if (subAcc != null && subAcc.getValue() != null
						&& subAcc.getValue().getAcc() != null) {
					subAcc.getValue().setDisable(true);
				}
			}
		}
		// If nothing matched, non-matching nodes stay disabled, but no selection is cleared.
		if (selectedId.isEmpty()) {
			return;
		}
		// Nodes that share the chosen investor id keep any selection they had; all other fund
		// nodes and their first security child are deselected.
		for (TreeItem<CcsAccountDistribution> subAcc : root.getChildren()) {
			if (subAcc != null
					&& subAcc.getValue() != null
					&& subAcc.getValue().getAcc() != null
					&& !selectedId.equals(subAcc.getValue().getAcc()
							.getInvestId())) {
				subAcc.getValue().setSelected(false);
				CcsAccountDistribution secAcc = subAcc.getChildren().get(0).getValue();
				if(secAcc != null){
					secAcc.setSelected(false);
				}
			}
		}

	}

	public Map<CcsFundAccount, List<SecAccount>> getAccountMap() {
		return accSecMap;
	}

	public TreeItem<CcsAccountDistribution> getRoot() {
		return root;
	}

	public void setRoot(TreeItem<CcsAccountDistribution> root) {
		this.root = root;
	}

	public CcsSubFundAccount getSubFund() {
		return subFund;
	}

	public void setSubFund(CcsSubFundAccount subFund) {
		this.subFund = subFund;
	}

	public String getSubFundAcc() {
		return subFundAcc;
	}

	public void setSubFundAcc(String subFundAcc) {
		this.subFundAcc = subFundAcc;
	}

	public String getSubSecAcc() {
		return subSecAcc;
	}

	public void setSubSecAcc(String subSecAcc) {
		this.subSecAcc = subSecAcc;
	}

	public void setAccSecMap(Map<CcsFundAccount, List<SecAccount>> accSecMap) {
		this.accSecMap = accSecMap;
	}

	
}
