/*
 * Maps a market group string to a concrete FundAccount subtype and attaches a clone of one status
 * template built in init. createFundAccount is the dispatch path, and the per-type creators can
 * also be called directly.
 */
package cms.tmx.entity.factory;

import cms.tmx.core.MObjFactory;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.MarginFundAccount;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class FundAccountFactory {
	private MxNode nodeStatus;
	@Inject
	private MObjFactory of;
 
	@PostConstruct
	public void init() {
		nodeStatus = MxNodeFactory.create("accnt_status", "1");
	}
	/**
	 * Exact, case-sensitive match: "CCS" and "OTC" both give a CcsFundAccount, "FUTURES" a
	 * CtpFundAccount, "IB" a CfetsFundAccount and "SGE" a CtpFundAccount through createSge. Any
	 * other group returns null, and a null group throws NullPointerException.
	 */
	public FundAccount createFundAccount(String marketGroup) {
		FundAccount acc = null;
		if (marketGroup.equals("CCS") 
				|| marketGroup.equals("OTC")) {
			acc = this.createCCS();
		} else if (marketGroup.equals("FUTURES")) {
			acc = this.createCTP();
		} else if (marketGroup.equals("IB")) {
			acc = this.createCFETS();
		} else if (marketGroup.equals("SGE")) {
            acc = this.createSge();
        }
		
		// The status clone is attached here because createCCS, createCTP and createCFETS leave it
		// unset when called directly.
		if (acc != null ) {
			acc.setStatus(nodeStatus.clone());
		}
		return acc;
	}
	
    public FundAccount createMargin() {
    	MarginFundAccount account = new MarginFundAccount();
		account.setStatus(nodeStatus.clone());
		return account;
	}
    public FundAccount createSge() {
    	CtpFundAccount account = new CtpFundAccount();
    	account.setStatus(nodeStatus.clone());
    	return account;
    }

	public FundAccount createCCS() {
		return new CcsFundAccount();
	}

	public FundAccount createCTP() {
		return new CtpFundAccount();
	}

	public FundAccount createCFETS() {
		return new CfetsFundAccount();
	}
}
