/*
 * Holds the account selection for one product and pushes its changes. setAccnts is the wanted set,
 * oldAccnts the currently assigned set, and m looks accounts up by id. Callers set the product,
 * the map and both sets before calling submit. submit first assigns accounts found only in
 * setAccnts, then unassigns accounts found only in oldAccnts; on success it updates account fields
 * and the fund account service. Failures from either step are gathered into one MEvent and thrown
 * once at the end.
 */
package cms.tmx.manage.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.common.PCommon;
import cms.tmx.entity.Account;
import cms.tmx.entity.Product;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ProductRelateAccntModel {
	@Inject
	private ProductMngServiceImpl productMng;
	
	@Inject
	private FundAccountMngServiceImpl fundAccntService;
	
	private static final Logger logger = LogManager.getLogger(ProductRelateAccntModel.class);
	
	private Product selectProduct;
	/**
	 * Membership tests on both sets rely on the Account equals and hashCode.
	 */
	private Set<Account> setAccnts = new HashSet<Account>();
	private Set<Account> oldAccnts = new HashSet<Account>();
	private Map<String, Account> m = new HashMap<String, Account>();
	
	private static final int ERROR_ASSIGN = 3181;
	private static final int ERROR_DELASSIGN = 3182;

	public void submit() throws MException {
		boolean k = false;
		
		// Collects one line per failure, starting from an empty description.
		MEvent event = new MEvent(1999, "");

		List<String> needAdd = new LinkedList<String>();
		for (Account account : setAccnts) {
			if (!oldAccnts.contains(account)) {
				needAdd.add(account.getId());
			}
		}
		if (needAdd.size() > 0) {
			try {
				productMng.assignAccountToProduct(needAdd, selectProduct.getId(), PCommon.Operation.OP_ADD);
				LinkedList<Account> addList = new LinkedList<Account>();
				for (String id : needAdd) {
					Account a = m.get(id);
					if (a != null) {
						a.setProductId(selectProduct.getId());
						a.setProductName(selectProduct.getName());
						oldAccnts.add(a);
						addList.add(a);
					}
				}
				
				fundAccntService.updateFundAccountProduct(addList);
			} catch (MException e) {
				logger.error(e, e);
				// For ERROR_ASSIGN the event carries a pipe-separated id string. All of needAdd is
				// first treated as assigned, then the listed ids are rolled back. With needAdd
				// a1,a2,a3 and ids "a2|a3", a1 stays in oldAccnts while a2 and a3 are deselected
				// and dropped from both sets. The fund account service is not updated on this
				// path.
				if (e.getCode() == ERROR_ASSIGN) {
					String ids = e.getEvent().getObj(String.class);
					if (ids != null && !ids.isEmpty()) {
						for (String id : needAdd) {
							Account a = m.get(id);
							if (a != null) {
								a.setProductId(selectProduct.getId());
								a.setProductName(selectProduct.getName());
								oldAccnts.add(a);
							}
						}

						// the listed accounts failed to be assigned, so undo them
						String[] idArr = ids.split("\\|");
						for (String id : idArr) {
							Account a = m.get(id);
							String s = "";
							if (a != null) {
								s = a.getInvestorId();
								a.setSelected(false);
								a.setProductId("");
								a.setProductName("");
								setAccnts.remove(a);
								oldAccnts.remove(a);
							}
							event.setDesc(event.getDesc() + s + " " + e.getDesc() + "\n");
						}
					}
				} else {
					// Any other error code changes no account state and only records the message.
					event.setDesc(event.getDesc() + e.getDesc() + "\n");
				}
				k = true;
			}
		}
		
		// Computed after the add step, so accounts rolled back there are no longer in either set
		// and are not also unassigned.
		List<String> needDel = new LinkedList<String>();
		for (Account account : oldAccnts) {
			if (!setAccnts.contains(account)) {
				needDel.add(account.getId());
			}
		}
		if (needDel.size() > 0) {
			try {
				productMng.assignAccountToProduct(needDel, selectProduct.getId(), PCommon.Operation.OP_DELETE);
				LinkedList<Account> removeList = new LinkedList<Account>();
				for (String id : needDel) {
					Account a = m.get(id);
					if (a != null) {
						a.setProductId("");
						a.setProductName("");
						oldAccnts.remove(a);
						removeList.add(a);
					}
				}
				
				fundAccntService.updateFundAccountProduct(removeList);
			} catch (MException e) {
				logger.error(e, e);
				// Mirrors the add case: all of needDel is treated as removed, then each listed id
				// is restored as selected and assigned in both sets.
				if(e.getCode() == ERROR_DELASSIGN) {
					String ids = e.getEvent().getObj(String.class);
					if (ids != null && !ids.isEmpty()) {
						for (String id : needDel) {
							Account a = m.get(id);
							if (a != null) {
								a.setProductId("");
								a.setProductName("");
								oldAccnts.remove(a);
							}
						}

						// the listed accounts failed to be unassigned, so restore them
						String[] idArr = ids.split("\\|");
						for (String id : idArr) {
							Account a = m.get(id);
							String s = "";
							if (a != null) {
								s = a.getInvestorId();
								a.setSelected(true);
								a.setProductId(selectProduct.getId());
								a.setProductName(selectProduct.getName());
								oldAccnts.add(a);
								setAccnts.add(a);
							}
							event.setDesc(event.getDesc() + s + " " + e.getDesc() + "\n");
						}
					}
				}else {
					event.setDesc(event.getDesc() + e.getDesc() + "\n");
				}
				k = true;
			}
		}
		
		// Throwing only here lets the unassign step run even when the assign step failed.
		if(k) {
			throw new MException(event);
		}
	}

	public Map<String, Account> getM() {
		return m;
	}

	public void setM(Map<String, Account> m) {
		this.m = m;
	}

	public Product getSelectProduct() {
		return selectProduct;
	}

	public void setSelectProduct(Product selectProduct) {
		this.selectProduct = selectProduct;
	}

	/**
	 * Returns the live set, so callers change the selection by editing it directly.
	 */
	public Set<Account> getSetAccnts() {
		return setAccnts;
	}

	public void setSetAccnts(Set<Account> setAccnts) {
		this.setAccnts = setAccnts;
	}

	public Set<Account> getOldAccnts() {
		return oldAccnts;
	}

	public void setOldAccnts(Set<Account> oldAccnts) {
		this.oldAccnts = oldAccnts;
	}
}
