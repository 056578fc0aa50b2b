/*
 * Builds Account, ProductAccount and AccountAssignDetail objects whose six code-list fields
 * (status, three flags, market, currency) start from prototype MxNode values prepared once in
 * init. The container makes one shared instance and runs init after injection. Each create method
 * then gives every new object its own clone of each prototype, so editing a field on one object
 * leaves the prototypes and other objects untouched. The create methods need init to have run
 * first, because until then the prototype fields are null.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.Account;
import cms.tmx.entity.AccountAssignDetail;
import cms.tmx.entity.ProductAccount;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AccountFactory {
	/**
	 * Prototypes that are only ever cloned, never handed out directly.
	 */
	private MxNode nodeStatus;
	private MxNode nodeFlag;
	private MxNode nodeNeeqFlag;
	private MxNode nodeOtcFlag;
	private MxNode nodeMar;
	private MxNode nodeCur;
	
	@Inject private MObjFactory of;
	
	@PostConstruct
	public void init() {
		nodeStatus = MxNodeFactory.create("accnt_status", "1");
		nodeFlag = MxNodeFactory.create("accnt_flag", "1");
		// The flag, neeq flag and otc flag prototypes all come from the same "accnt_flag" list
		// with default "1", but they are kept as separate nodes.
		nodeNeeqFlag = MxNodeFactory.create("accnt_flag", "1");
		nodeOtcFlag = MxNodeFactory.create("accnt_flag", "1");
		
		// Market and currency start with an empty default instead of a preset code.
		nodeMar = MxNodeFactory.create("market_code", "");
		nodeCur = MxNodeFactory.create("currency_type", "");
	}
	
	public Account create() {
		Account accnt = new Account();
		accnt.setStatus(nodeStatus.clone());
		accnt.setFlag(nodeFlag.clone());
		accnt.setNeeqFlag(nodeNeeqFlag.clone());
		accnt.setOtcFlag(nodeOtcFlag.clone());
		accnt.setNodeMarket(nodeMar.clone());
		accnt.setNodeCurrency(nodeCur.clone());
		return accnt;
	}
	
	public ProductAccount createProductAccount() {
		ProductAccount accnt = new ProductAccount();
		accnt.setStatus(nodeStatus.clone());
		accnt.setFlag(nodeFlag.clone());
		accnt.setNeeqFlag(nodeNeeqFlag.clone());
		accnt.setOtcFlag(nodeOtcFlag.clone());
		accnt.setNodeMarket(nodeMar.clone());
		accnt.setNodeCurrency(nodeCur.clone());
		return accnt;
	}
	
	public AccountAssignDetail createAccountAssignDetail() {
		AccountAssignDetail accnt = new AccountAssignDetail();
		accnt.setStatus(nodeStatus.clone());
		accnt.setFlag(nodeFlag.clone());
		accnt.setNeeqFlag(nodeNeeqFlag.clone());
		accnt.setOtcFlag(nodeOtcFlag.clone());
		accnt.setNodeMarket(nodeMar.clone());
		accnt.setNodeCurrency(nodeCur.clone());
		return accnt;
	}
}
