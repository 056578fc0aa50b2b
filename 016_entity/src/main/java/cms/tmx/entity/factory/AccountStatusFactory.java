/*
 * Builds AccountStatus objects whose status is a fresh clone of one "accnt_flag" prototype with
 * default "0", created in init once the singleton is injected.
 */
package cms.tmx.entity.factory;

import cms.tmx.entity.AccountStatus;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AccountStatusFactory {
	private MxNode nodeStatus;

	@PostConstruct
	public void init() {
		nodeStatus = MxNodeFactory.create("accnt_flag", "0");
	}

	public AccountStatus create() {
		AccountStatus accnt = new AccountStatus();
		accnt.setStatus(nodeStatus.clone());
		return accnt;
	}
}
