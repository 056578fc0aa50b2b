/*
 * Injected singleton that holds the account and owning party selected for account management, so
 * views can share them; it only stores and returns the two references, without checks.
 */
package cms.tmx.manage.models;

import cms.tmx.entity.Account;
import cms.tmx.entity.Party;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 账户管理数据模型
 *
 */
@Creatable
@Singleton
public class AccountMngModel {
	/**账户*/
	private Account commonAccount;
	
	/**主体*/
	private Party parentParty;

	public Account getCommonAccount() {
		return commonAccount;
	}

	public void setCommonAccount(Account commonAccount) {
		this.commonAccount = commonAccount;
	}

	public Party getParentParty() {
		return parentParty;
	}

	public void setParentParty(Party parentParty) {
		this.parentParty = parentParty;
	}
	
	
	
}
