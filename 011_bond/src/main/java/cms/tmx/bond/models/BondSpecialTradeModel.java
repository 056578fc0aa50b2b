/*
 * Trade model variant whose buy distribution uses node "2" and whose sell distribution uses node
 * "3". Its security-account selection is reset whenever buy/sell changes.
 */
package cms.tmx.bond.models;

import cms.tmx.javafx.MxNode;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class BondSpecialTradeModel extends BondTradeModel {
	
	/**
	 * Calls removeOthers with "2" before marking and selecting node 2, whereas distStgSell only
	 * adds node 3.
	 */
	public void distStgBuy(MxNode node) {
		removeOthers(node, "2");
		node.setRaw("2");
		setDistStg(node.getNode("2"));
	}
	
	protected void distStgSell(MxNode node) {
		node.addNode("3");
		setDistStg(node.getNode("3"));
	}
	
	@Override
	protected void onBsChange() {
		super.onBsChange();
		selectSecAcc();
	}
	
	/**
	 * Buying picks one fixed account under XSHE, or for any other market one fixed account under
	 * XSHG. Selling selects all accounts. Without a reference item the selection stays cleared.
	 */
	public void selectSecAcc() {
		getAccDisModel().clearSelect();
		if (mktItem.getRefItem() == null) return;
		String market = mktItem.getRefItem().getMarket();
		if (isBuy()) {
			if (market.equals("XSHE")) {
				getAccDisModel().selectSecAcc("0899038536_CNY", "XSHE");
			} else {
				getAccDisModel().selectSecAcc("D890034021_CNY", "XSHG");
			}
		} else {
			getAccDisModel().selectAllSecAcc();
		}
	}
}
