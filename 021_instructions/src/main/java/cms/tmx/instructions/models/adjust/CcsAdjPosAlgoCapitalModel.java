/*
 * Holds the fund and securities accounts for the adjust-position algorithm and tracks which fund
 * account, Shanghai (XSHG) account and Shenzhen (XSHE) account are selected. init loads the
 * accounts from the basket distribution model and builds a two-level tree, with fund accounts
 * above their securities accounts, keeping maps from each account to its node. Selecting a fund
 * picks its securities accounts, and reset copies the selection onto each node's selected flag so
 * the tree's check boxes follow it. init must run first, because selectedFund reads the account
 * map that init fills.
 */
package cms.tmx.instructions.models.adjust;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.instructions.models.basket.InstructionBasketDistributionModel;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.trade.utils.CcsAccountDistTreeList;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * @function 调仓算法的资金模型
 *
 */
@Creatable
public class CcsAdjPosAlgoCapitalModel implements IAdjPosAlgoCapitalModel {
	private static final Logger logger = LogManager.getLogger(CcsAdjPosAlgoCapitalModel.class);
	
	/** 账户数据模型 */
	@Inject
	private InstructionBasketDistributionModel instAccDistModel;
	@Inject
	private MObjFactory of;
	/** 根树 */
	protected TreeItem<CcsAccountDistribution> root;

	/** 资金账编号map */
	private Map<CcsFundAccount, CcsAccountDistribution> mapFund;
	/** 证券账编号map */
	private Map<SecAccount, CcsAccountDistribution> mapSec;
	/** 资金账下拉 */
	private ObservableList<CcsFundAccount> listFund;
	/** 帐户对象 */
	private Map<CcsFundAccount, List<SecAccount>> mapAccount;
	/** 选中的账户 */
	private CcsFundAccount selectedFund;
	/** 选中的沪账户 */
	private SecAccount secXshg;
	/** 选中的深账户 */
	private SecAccount secXshe;
	/** 树列表 */
	protected MxTreeList<CcsAccountDistribution> accMxList;

	/** 用来避免map扩容默认map大小 */
	private final int MAP_CAP = 100;
	/** 通过map维护多棵树的对应关系 */
	protected Map<String, MxTreeList<CcsAccountDistribution>> mapSecDisMxList;

	public CcsAdjPosAlgoCapitalModel() {
		root = new TreeItem<>(new CcsAccountDistribution());
		mapFund = new HashMap<>();
		mapSec = new HashMap<>();
		listFund = FxUtils.newList();
		mapAccount = new HashMap<>();
		mapSecDisMxList = new HashMap<>(MAP_CAP);
	}

	/**
	 * Load errors are logged, not thrown. The model keeps whatever accounts were loaded before the
	 * failure, and createTree is skipped.
	 */
	@Override
	public void init(String instructionPanelType) {
		try {
			initAcc(instructionPanelType);
			createTree();
		} catch (MException e) {
			logger.error(e, e);
		}
	}

	/**
	 * 获取所有账户
	 * @param instructionPanelType
	 * @throws MException 
	 */
	private void initAcc(String instructionPanelType) throws MException {
		
		instAccDistModel.setInstructPanelType(instructionPanelType);
		instAccDistModel.create();
		instAccDistModel.getAccountMap();
		Map<CcsFundAccount, List<SecAccount>> map =  instAccDistModel.getAccountMap();
		if (map == null) {
			return;
		}
		// Fund accounts with a null or empty securities list are dropped here, so they never reach
		// the tree or the selection.
		for (CcsFundAccount fund : map.keySet()) {
			List<SecAccount> list = map.get(fund);
			if (list != null && !list.isEmpty()) {
				getMapAccount().put(fund, list);
			}
		}
	}

	public TreeItem<CcsAccountDistribution> getRoot() {
		return root;
	}

	/**
	 * 初始化组合派发
	 */
	public void createTree() {
		
		// Marks the root selected, then adds a node for each fund account that has at least one
		// XSHG or XSHE securities account. Accounts on other exchanges get no node and no map
		// entry, and a fund left with none is neither shown nor listed.
		root.getValue().setSelected(true);
		List<CcsAccountDistribution> accList = new LinkedList<>();
		accMxList = new CcsAccountDistTreeList(root, root.getChildren(), accList);
		
		for (CcsFundAccount fundAcc : getMapAccount().keySet()) {
			// 若证券账户下列表为空， 则不显示资金账户
			List<CcsAccountDistribution> listSec = new LinkedList<>();
			for (SecAccount secAcc : getMapAccount().get(fundAcc)) {
				String market = secAcc.getExchange().getRaw();
				if(!("XSHE".equals(market) || "XSHG".equals(market))) {
					continue;
				}
				CcsAccountDistribution secDst = of.create(CcsAccountDistribution.class);
				mapSec.put(secAcc, secDst);
				secDst.setSecAcc(secAcc);
				listSec.add(secDst);
				secDst.setIsSecAcc(true);
			}
			if (!listSec.isEmpty()) {
				CcsAccountDistribution accDst = of.create(CcsAccountDistribution.class);
				accDst.setAcc(fundAcc);
				accList.add(accDst);
				listFund.add(fundAcc);
				accMxList.update(accList);
				mapFund.put(fundAcc, accDst);
				
				// The new fund's node is the root child at accList.size() - 1, which matches its
				// place in accList after update. A child list stored under the fund's external
				// account id then holds its securities nodes.
				TreeItem<CcsAccountDistribution> tiFund = root.getChildren().get(accList.size() - 1);
				MxTreeList<CcsAccountDistribution> listMtSec = new CcsAccountDistTreeList(tiFund, tiFund.getChildren(), listSec);
				mapSecDisMxList.put(fundAcc.getExtAccntId(), listMtSec);
			}
		}
	}

	/**
	 * 选中某个资金账户
	 * 
	 * @param fund
	 */
	public void selectedFund(CcsFundAccount fund) {
		// Passing null, or the fund object that is already selected, keeps the current securities
		// choice. Any other fund clears both markets and picks them again.
		if(fund == null || selectedFund == fund) {
			return;
		}
		// 选中别的账号的时候才进行reset，否则直接返回
		selectedFund = fund;
		secXshg = null;
		secXshe = null;
		boolean xshg = true;
		boolean xshe = true;
		// Takes the first XSHG account and the first XSHE account. A market with no account is left
		// with no selection. The fund must be in mapAccount, or this throws.
		for(SecAccount sec : getMapAccount().get(fund)) {
			String market = sec.getExchange().getRaw();
			if (xshg && "XSHG".equals(market)) {
				secXshg = sec;
				xshg = false;
			}
			if (xshe && "XSHE".equals(market)) {
				secXshe = sec;
				xshe = false;
			}
		}
		reset();

	}

	/**
	 * 选中某个证券账户
	 * 
	 * @param fund
	 * @param xshg
	 * @param xshe
	 */
	public void selectedCapital(CcsFundAccount fund, SecAccount xshg, SecAccount xshe) {
		// Sets the selection directly, without checking that the accounts belong to the fund and
		// without calling reset. The tree flags stay as they were until reset runs.
		selectedFund = fund;
		secXshg = xshg;
		secXshe = xshe;
		
	}

	/**
	 * 重置并拉动主账户、持仓的checkbox选择
	 */
	@Override
	public void reset() {
		// Example: with fund A selected and its XSHG account S1 chosen, the nodes for A and S1
		// become selected and every other fund and securities node is cleared.
		for (CcsAccountDistribution dist : mapFund.values()) {
			boolean selected = dist.getAcc().equals(selectedFund);
			dist.setSelected(selected);
		}
		for (CcsAccountDistribution dist : mapSec.values()) {
			SecAccount sec = dist.getSecAcc();
			boolean selected = sec.equals(secXshe) || dist.getSecAcc().equals(secXshg);
			dist.setSelected(selected);
		}
	}

	/**
	 * Needs a selected fund. Returns true only when available funds are strictly greater than
	 * money: with 1000 available, 999.99 passes but 1000 fails.
	 */
	public boolean checkCapital(double money) {
		double available = selectedFund.getAvailable();
		if (available > money) {
			return true;
		} else {
			return false;
		}
	}

	
	@Override
	public CcsFundAccount getSelectedFund() {
		return selectedFund;
	}

	public Map<CcsFundAccount, List<SecAccount>> getMapAccount() {
		return mapAccount;
	}

	public ObservableList<CcsFundAccount> getListFund() {
		return listFund;
	}

	/**
	 * Gives null for any market other than XSHG or XSHE, and for a market with no selected
	 * account.
	 */
	@Override
	public SecAccount getSelectedSec(String market) {
		if ("XSHG".equals(market)) {
			return secXshg;
		} else if ("XSHE".equals(market)) {
			return secXshe;
		}
		return null;
	}
}
